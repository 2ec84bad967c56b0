/*
 * Robolectric tests that drive BrowseCityActivity through its continent, country, state and city
 * lists, with HTTP requests sent through the JVM proxy properties to local servers. Each test
 * starts a CityGuideServer on a free port and proxies to it, and serve swaps in a one-body server
 * for malformed or held-back replies. AsyncTask work runs inline by default, so a tap's load
 * finishes before idle returns. The helpers read the list adapter and the title to check what is
 * shown, and the tests cover back navigation, the letter grid, saving a city, error toasts and the
 * ad banner.
 */
package com.evrotia.goscreenlock.theme.album.weather.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evrotia.goscreenlock.theme.album.R;
import com.sun.net.httpserver.HttpServer;

import cityguide.CityGuideServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Runs the screen against the stub city guide server, reached through the JVM's HTTP proxy settings. */
@RunWith(RobolectricTestRunner.class)
public class BrowseCityActivityTest {
	/**
	 * Built fresh for each test from the cities file; some tests stop it early to prove no further
	 * requests are made.
	 */
	private CityGuideServer server;
	/**
	 * Set only by serve, so stopServers stops it only when a test created one.
	 */
	private HttpServer replyServer;
	/**
	 * Kept so a test can pause and resume the activity that start created last.
	 */
	private ActivityController<BrowseCityActivity> controller;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back through port().
		server = new CityGuideServer(Paths.get("stubs/cities.csv"), 0);
		proxyTo(server.port());
		// Runs AsyncTask work on the calling thread, so each load completes within the tap or
		// start that began it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopServers() {
		server.stop();
		if (replyServer != null)
			replyServer.stop(0);
	}

	private static void proxyTo(int port) {
		// HttpURLConnection reads these properties for http requests, so the app's requests go to
		// the given local port whatever host they name. The properties outlive a test, which is
		// why startServer sets them again each time.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** Points the app at a server that gives every request this body. */
	private void serve(String body) throws Exception {
		// A latch with count zero is already open, so replies are sent at once.
		serve(body, new CountDownLatch(0));
	}

	/** As {@link #serve(String)}, but each reply waits until release opens. */
	private void serve(String body, CountDownLatch release) throws Exception {
		replyServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Every request under /api/ gets the same body with status 200, whatever its path or
		// query.
		replyServer.createContext("/api/", exchange -> {
			try {
				// Blocks the server thread until the test counts the latch down, which holds the
				// reply back.
				release.await();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		replyServer.start();
		// Later requests reach this server instead of the city guide server until proxyTo is
		// called again.
		proxyTo(replyServer.getAddress().getPort());
	}

	private BrowseCityActivity start() {
		// setup creates, starts, resumes and shows the activity; idle then runs queued main-looper
		// work, such as delivering the first list.
		controller = Robolectric.buildActivity(BrowseCityActivity.class).setup();
		idle();
		return controller.get();
	}

	private static void idle() {
		// Runs all tasks queued on the paused main looper, which is where load results reach the
		// views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void tap(BrowseCityActivity activity, int viewId, String item) {
		final AbsListView view = activity.findViewById(viewId);
		// Finds the item by its text and fails with that text when it is not listed.
		final int position = items(activity, viewId).indexOf(item);
		assertTrue(item, position >= 0);
		// Goes through the view's item click listener without a real touch, passing the position
		// as the id too.
		view.performItemClick(null, position, position);
		idle();
	}

	private static List<String> items(BrowseCityActivity activity, int viewId) {
		// The adapter's items must be Strings, or the cast fails.
		final ListAdapter adapter = ((AbsListView) activity.findViewById(viewId)).getAdapter();
		final List<String> items = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
			items.add((String) adapter.getItem(i));
		return items;
	}

	private static List<String> list(BrowseCityActivity activity) {
		return items(activity, R.id.add_city_browse_list);
	}

	private static String title(BrowseCityActivity activity) {
		return ((TextView) activity.findViewById(R.id.browse_title_label)).getText().toString();
	}

	/**
	 * Starts a fresh activity and taps each name in turn; e.g. "Asia", "China" ends on China's
	 * state list.
	 */
	private BrowseCityActivity drillTo(String... path) {
		final BrowseCityActivity activity = start();
		for (String item : path)
			tap(activity, R.id.add_city_browse_list, item);
		return activity;
	}

	private static void assertToast(int message) {
		// Only the latest toast is compared, so each check must directly follow the step that
		// raises it.
		assertEquals(RuntimeEnvironment.getApplication().getString(message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startShowsProgressThenListsContinents() {
		final BrowseCityActivity activity = start();
		// The progress dialog was created for the load and is hidden again once the list has
		// arrived.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(activity.getString(R.string.addcity_browse_city_label), title(activity));
		// These names and their order come from the cities file the server reads.
		assertEquals(Arrays.asList("Asia", "Europe", "North America"), list(activity));
	}

	@Test
	public void drillDownListsEachLevelFromTheServer() {
		final BrowseCityActivity activity = start();
		tap(activity, R.id.add_city_browse_list, "Europe");
		assertEquals("Europe", title(activity));
		assertEquals(Arrays.asList("France", "Germany"), list(activity));
		tap(activity, R.id.add_city_browse_list, "France");
		assertEquals("France", title(activity));
		assertEquals(Arrays.asList("Ile-de-France"), list(activity));
		tap(activity, R.id.add_city_browse_list, "Ile-de-France");
		assertEquals("Ile-de-France", title(activity));
		assertEquals(Arrays.asList("Paris", "Versailles"), list(activity));
		// A state with few cities lists them straight away, so the letter grid stays hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.browse_city_alphabet_grid).getVisibility());
	}

	@Test
	public void letterGridEnablesListedLettersAndListsTheirCities() {
		final BrowseCityActivity activity = drillTo("North America", "United States", "California");
		final GridView grid = activity.findViewById(R.id.browse_city_alphabet_grid);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.browse_alphabet_tip).getVisibility());
		// A state with many cities shows the grid and tip first, with no cities listed and no
		// toast until a letter is picked.
		assertEquals(Arrays.asList(), list(activity));
		assertNull(ShadowToast.getLatestToast());
		final StringBuilder enabled = new StringBuilder();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			final TextView letter = (TextView) grid.getAdapter().getView(i, null, grid);
			// Enabled letters must be black and the others grey; only the enabled ones are
			// collected, in grid order.
			assertEquals(grid.getAdapter().isEnabled(i) ? Color.BLACK : Color.GRAY, letter.getCurrentTextColor());
			if (grid.getAdapter().isEnabled(i))
				enabled.append(letter.getText());
		}
		// These are the first letters of California's cities in the file.
		assertEquals("ABFLOPS", enabled.toString());
		tap(activity, R.id.browse_city_alphabet_grid, "S");
		// Picking S lists only the cities that start with it, and the grid stays visible for
		// another choice.
		assertEquals(Arrays.asList("Sacramento", "San Diego", "San Francisco", "San Jose"), list(activity));
		assertEquals(View.VISIBLE, grid.getVisibility());
	}

	@Test
	public void pickingACitySavesItAndCloses() throws Exception {
		final BrowseCityActivity activity = drillTo("North America", "United States", "Texas");
		tap(activity, R.id.add_city_browse_list, "Houston");
		// The picked city is stored under its id as JSON and checked field by field; the activity
		// finishes after saving.
		final JSONObject saved = new JSONObject(PreferenceManager
				.getDefaultSharedPreferences(activity).getString("2424766", null));
		assertEquals("Houston", saved.getString("name"));
		assertEquals("Texas", saved.getString("state"));
		assertEquals("United States", saved.getString("country"));
		assertEquals("America/Chicago", saved.getString("timeZone"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backButtonAndKeyMoveUpWithoutRequestsThenClose() {
		final BrowseCityActivity activity = drillTo("North America", "United States", "California");
		tap(activity, R.id.browse_city_alphabet_grid, "B");
		// With the server stopped, the following steps can pass only if going back reuses lists
		// that were already loaded.
		server.stop();
		final View back = activity.findViewById(R.id.add_city_title_back);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The back key leaves the California city list for the United States state list and hides
		// the grid and the tip.
		assertEquals("United States", title(activity));
		assertEquals(Arrays.asList("Texas", "California"), list(activity));
		assertEquals(View.GONE, activity.findViewById(R.id.browse_city_alphabet_grid).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.browse_alphabet_tip).getVisibility());
		// The title bar's back view also goes up one level, here to the country list.
		back.performClick();
		assertEquals("North America", title(activity));
		assertEquals(Arrays.asList("United States"), list(activity));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Arrays.asList("Asia", "Europe", "North America"), list(activity));
		// At the continent level the activity is still open; one more back closes it.
		assertFalse(activity.isFinishing());
		back.performClick();
		assertTrue(activity.isFinishing());
		// No toast shows that the stopped server was never contacted.
		assertNull(ShadowToast.getLatestToast());

		final BrowseCityActivity top = start();
		// On a fresh activity at the top level, other keys such as volume down are ignored and
		// back closes it.
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertFalse(top.isFinishing());
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(top.isFinishing());
	}

	@Test
	public void goingBackWhileALoadRunsDropsItsReply() throws Exception {
		final BrowseCityActivity activity = start();
		final CountDownLatch release = new CountDownLatch(1);
		// Reply for the Asia load, held until release opens.
		serve("{\"head\":{\"result\":\"1\"},\"countries\":[{\"country\":\"China\",\"countryId\":1}]}", release);
		final List<Thread> loads = new ArrayList<>();
		// From here on, each load runs on its own thread, which is recorded so the test can wait
		// for the held load to end.
		ShadowPausedAsyncTask.overrideExecutor(load -> {
			final Thread thread = new Thread(load);
			loads.add(thread);
			thread.start();
		});
		tap(activity, R.id.add_city_browse_list, "Asia");
		// Back is pressed while the country load is still waiting on the latch.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		release.countDown();
		// Once the reply is let through and the thread ends, idle delivers its result; the
		// continents still shown and no toast prove the late reply was dropped.
		loads.get(0).join();
		idle();
		assertEquals(Arrays.asList("Asia", "Europe", "North America"), list(activity));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void connectionFailuresShowTheirMessages() throws Exception {
		final ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo connected = connectivity.getActiveNetworkInfo();
		// With no active network, the first load shows the network error toast and an empty list;
		// the old network is put back afterwards.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertEquals(Arrays.asList(), list(start()));
		assertToast(R.string.network_excepiton);
		shadowOf(connectivity).setActiveNetworkInfo(connected);

		// A socket with backlog 1 that never accepts lets the connection queue, but no reply ever
		// comes, so the read times out after 10 seconds.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			proxyTo(silent.getLocalPort());
			start();
			assertToast(R.string.network_timeout);
		}

		// With the server stopped, its port refuses connections and the app shows the server error
		// message.
		server.stop();
		proxyTo(server.port());
		start();
		assertToast(R.string.server_error_result);
	}

	@Test
	public void badRepliesShowTheirMessages() throws Exception {
		// A reply with result 0 shows the no-results message.
		serve("{\"head\":{\"result\":\"0\"}}");
		start();
		assertToast(R.string.no_result_list);
		replyServer.stop(0);

		// A body that is not JSON shows the server error message.
		serve("<html>busy</html>");
		start();
		assertToast(R.string.server_error_result);
		replyServer.stop(0);

		proxyTo(server.port());
		BrowseCityActivity activity = drillTo("Asia", "China");
		// A city list with an empty filterList and no cities shows the no-results message.
		serve("{\"head\":{\"result\":\"1\"},\"filterList\":\"\",\"cities\":[]}");
		tap(activity, R.id.add_city_browse_list, "Beijing");
		assertToast(R.string.no_result_list);
		replyServer.stop(0);

		proxyTo(server.port());
		activity = drillTo("Asia", "China");
		// A letter list with the entry "1" and no cities shows the server error, leaves the first
		// grid letter disabled and keeps the grid hidden.
		serve("{\"head\":{\"result\":\"1\"},\"filterList\":\"A, 1\"}");
		tap(activity, R.id.add_city_browse_list, "Beijing");
		assertToast(R.string.server_error_result);
		final GridView grid = activity.findViewById(R.id.browse_city_alphabet_grid);
		assertFalse(grid.getAdapter().isEnabled(0));
		assertEquals(View.GONE, grid.getVisibility());
	}

	@Test
	public void adBannerOpensMarketOrElseTheWebPage() {
		final BrowseCityActivity activity = start();
		final View ad = activity.findViewById(R.id.weather_guanggao_browser);
		ad.performClick();
		// Without activity checks the first click starts the market intent, whose id parameter
		// names the advertised package.
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals("market", opened.getData().getScheme());
		assertEquals("com.example.forecastapp", opened.getData().getQueryParameter("id"));

		final Intent web = new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://play.google.com/store/apps/details?id=com.example.forecastapp"));
		// Registering a handler only for the web address and turning on activity checks leaves the
		// market intent unresolved, so the banner falls back to the web page.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ad.performClick();
		opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(web.getData(), opened.getData());
	}

	@Test
	public void adBannerHidesOnResumeOnceTheAppIsInstalled() {
		final BrowseCityActivity activity = start();
		final View ad = activity.findViewById(R.id.weather_guanggao_browser);
		assertEquals(View.VISIBLE, ad.getVisibility());
		final PackageInfo forecast = new PackageInfo();
		forecast.packageName = "com.example.forecastapp";
		shadowOf(activity.getPackageManager()).installPackage(forecast);
		// Pausing and resuming makes the activity check again, now finding the package installed
		// and hiding the banner.
		controller.pause().resume();
		assertEquals(View.GONE, ad.getVisibility());
	}
}
