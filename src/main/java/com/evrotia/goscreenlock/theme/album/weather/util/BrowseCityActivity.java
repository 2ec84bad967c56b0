/*
 * Lets the user drill down from continents to countries, states and finally cities fetched as JSON
 * from a remote service, and hands the chosen city to CityHelper.addCity before closing. The int
 * field level and the selected continent, country and state form the shared navigation state. A
 * list tap sets level and the selection first, then starts a LoadCitiesTask whose background step
 * reads level to pick the endpoint and parses the reply into the selected model object.
 * onPostExecute rebuilds displayItems from those model lists, and CityListAdapter renders
 * displayItems. Back, by button or key, steps one level up from the cached model lists without a
 * new request.
 */
package com.evrotia.goscreenlock.theme.album.weather.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrotia.goscreenlock.theme.album.R;
import com.evrotia.goscreenlock.theme.album.tools.AppUtils;
import com.evrotia.goscreenlock.theme.album.weather.common.RequestUtils;
import com.evrotia.goscreenlock.theme.album.weather.http.DefaultHttpConnector;
import com.evrotia.goscreenlock.theme.album.weather.http.HttpConnector;
import com.evrotia.goscreenlock.theme.album.weather.http.HttpRequest;
import com.evrotia.goscreenlock.theme.album.weather.http.RequestResult;
import com.evrotia.goscreenlock.theme.album.weather.model.City;
import com.evrotia.goscreenlock.theme.album.weather.model.Continent;
import com.evrotia.goscreenlock.theme.album.weather.model.Country;
import com.evrotia.goscreenlock.theme.album.weather.model.State;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择城市Activity
 */
public class BrowseCityActivity extends Activity implements
		OnDismissListener, OnClickListener, OnItemClickListener {
	/**
	 * 字母表
	 */
	private final static String[] letters = { "A", "B", "C", "D", "E", "F",
			"G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
			"T", "U", "V", "W", "X", "Y", "Z" };

	/**
	 * inflater
	 */
	private LayoutInflater inflater;
	private ImageView backButton;
	private TextView titleText;
	private ListView cityList;
	/**
	 * 浏览城市对话框
	 */
	private ProgressDialog progressDialog;

	private CityQueryHandler queryHandler;
	/**
	 * Set in onDestroy. The show calls and the dismiss in onPostExecute check it, so a reply
	 * arriving after onDestroy leaves the dialog alone.
	 */
	private boolean destroyed = false;
	/**
	 * Cleared by CityQueryHandler when a duplicate is found, when the query fails or returns no
	 * cursor, and when an insert completes.
	 */
	private boolean cityAddPending = false;
	/**
	 * 等级4：已选州，显示城市列表
	 */
	private static final int LEVEL_CITIES = 4;
	/**
	 * 等级3：已选国家，显示州列表
	 */
	private static final int LEVEL_STATES = 3;
	/**
	 * 等级2：已选大洲，显示国家列表
	 */
	private static final int LEVEL_COUNTRIES = 2;
	/**
	 * 等级1：显示大洲列表
	 */
	private static final int LEVEL_CONTINENTS = 1;
	/**
	 * 当前等级
	 */
	private int level;
	/**
	 * 所选大洲
	 */
	private Continent selectedContinent;
	/**
	 * 选择国家
	 */
	private Country selectedCountry;
	/**
	 * 选择州
	 */
	private State selectedState;
	/**
	 * 当前显示的列表
	 */
	private ArrayList displayItems;
	/**
	 * 显示列表子项的Adapter
	 */
	private CityListAdapter cityAdapter;
	/**
	 * 显示字母表的提示TextView
	 */
	private TextView alphabetTip;
	/**
	 * 显示字母表的GridView
	 */
	private GridView alphabetGrid;
	/**
	 * 显示字母表GridView数据
	 */
	private AlphabetAdapter alphabetAdapter;

	/**
	 * 保存大洲列表 从网络拿到
	 */
	private ArrayList continents;
	/**
	 * The newest load. A newer load or going back a level cancels it, so its reply never reaches
	 * a level it was not started for.
	 */
	private LoadCitiesTask loadTask;
	// 点击广告条广告
	View adView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because a window feature cannot be requested once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.inflater = getLayoutInflater();

		setContentView(R.layout.weather_browsecity_layout);

		backButton = (ImageView) findViewById(R.id.add_city_title_back);
		backButton.setOnClickListener(this);

		cityList = (ListView) findViewById(R.id.add_city_browse_list);

		titleText = (TextView) findViewById(R.id.browse_title_label);

		titleText.setText(R.string.addcity_browse_city_label);

		alphabetTip = (TextView) findViewById(R.id.browse_alphabet_tip);
		alphabetGrid = (GridView) findViewById(R.id.browse_city_alphabet_grid);
		alphabetAdapter = new AlphabetAdapter();
		alphabetGrid.setAdapter(alphabetAdapter);
		alphabetGrid.setOnItemClickListener(this);

		displayItems = new ArrayList();
		continents = new ArrayList();

		cityAdapter = new CityListAdapter();
		cityList.setAdapter(cityAdapter);
		cityList.setOnItemClickListener(this);
		// 初始化浏览城市等待对话框
		if (progressDialog == null) {
			String title = getResources().getString(
					R.string.browse_locations_title);
			String message = getResources()
					.getString(R.string.addcity_serach_dialog_content);
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setTitle(title);
			dialog.setMessage(message);
			// onDismiss is empty, so dismissing the dialog triggers nothing further.
			dialog.setOnDismissListener(this);
			progressDialog = dialog;
		}

		queryHandler = new CityQueryHandler(getContentResolver());
		// 等级焕新初始化
		level = LEVEL_CONTINENTS;
		// level is set first because doInBackground reads it to choose the endpoint. Id 0 is not
		// the -10000 value that skips the request, so the continent endpoint is called, and at
		// LEVEL_CONTINENTS no id parameter is added.
		new LoadCitiesTask().execute(0, null);

		// Shown after execute; onPostExecute dismisses it when the reply arrives.
		if (!destroyed && progressDialog != null)
			progressDialog.show();
		adView = findViewById(R.id.weather_guanggao_browser);
		adView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tries the store listing first and falls back to the web page only when
				// openMarket returns false.
				if (!AppUtils.openMarket(
						BrowseCityActivity.this,
						"market://details?id=com.example.forecastapp&referrer=utm_source%3Dweatherinfo%26utm_medium%3DHyperlink%26utm_campaign%3DSampleCampaign")) {
					AppUtils.openBrowser(BrowseCityActivity.this,
							"https://play.google.com/store/apps/details?id=com.example.forecastapp");
				}
			}
		});

	}

	protected void onResume() {
		super.onResume();
		// Checked on each resume, so the promotion view is hidden as soon as AppUtils reports the
		// package installed.
		if (adView != null
				&& AppUtils.isAppInstalled(this, "com.example.forecastapp")) {
			adView.setVisibility(View.GONE);
		}
	}

	public void onClick(View v) {
		// Only the title back button is handled here; it performs the same one-level step as the
		// back key in onKeyDown, and the two are written alike.
		if (backButton == v) {
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			// cancel(false) lets the request finish, but per AsyncTask the result goes to
			// onCancelled instead of onPostExecute.
			if (loadTask != null)
				loadTask.cancel(false);
			displayItems.clear();
			switch (level) {
			case LEVEL_CONTINENTS:
				// At the top level there is nothing to go back to, so the page closes.
				finish();
				break;
			case LEVEL_COUNTRIES:
				level = LEVEL_CONTINENTS;
				if (selectedContinent != null) {
					// The continent's country list is emptied so the next visit refetches it, and
					// the continent labels come from the cached continents list with no request.
					selectedContinent.getCountries().clear();
					selectedCountry = null;
					for (Continent continent : (ArrayList<Continent>) continents)
						displayItems.add(continent.getLabel());
					titleText.setText(R.string.addcity_browse_city_label);
				}
				break;
			case LEVEL_STATES:
				level = LEVEL_COUNTRIES;
				if (selectedCountry != null) {
					selectedCountry.getStates().clear();
					selectedState = null;
					for (final Country country : (ArrayList<Country>) selectedContinent
							.getCountries())
						displayItems.add(country.getLabel());
					titleText.setText(selectedContinent.getName());
				}
				break;
			case LEVEL_CITIES:
				level = LEVEL_STATES;
				if (selectedState != null) {
					alphabetGrid.setVisibility(View.GONE);
					alphabetTip.setVisibility(View.GONE);
					// Leaving the cities drops the state's cities and letters, and the alphabet
					// cache is marked stale so the next state's letters are recomputed.
					selectedState.getCities().clear();
					selectedState.getLetters().clear();
					for (final State state : (ArrayList<State>) selectedCountry
							.getStates())
						displayItems.add(state.getLabel());
					titleText.setText(selectedCountry.getName());
					alphabetAdapter.cacheValid = false;
				}
				break;
			default:
			}
			// Rebuilt labels are pushed to the list, which then scrolls to the top.
			cityAdapter.notifyDataSetChanged();
			cityList.setSelection(0);
		}
	}

	/**
	 * 选择城市Item
	 */
	public void onItemClick(AdapterView parent, View view, final int position,
			long id) {
		// 列表项点击
		if (parent instanceof ListView) {
			// Each list position maps to the same index in the model list for the level, because
			// displayItems is rebuilt from that list in the same order. The bounds check guards
			// against taps on a stale list.
			switch (level) {
			case LEVEL_CONTINENTS:
				if (continents != null && position >= 0
						&& position < continents.size()) {
					// level changes before the task starts, so doInBackground sends the countries
					// request. Example: tapping row 2 picks continents.get(2) and sends
					// continentid equal to its id.
					level = LEVEL_COUNTRIES;
					selectedContinent = (Continent) continents
							.get(position);
					new LoadCitiesTask().execute(selectedContinent.getId(), null);
					titleText.setText(selectedContinent.getLabel());
					if (!destroyed && progressDialog != null) {
						progressDialog.show();
					}
				}
				break;
			case LEVEL_COUNTRIES:
				if (selectedContinent != null && position >= 0
						&& position < selectedContinent.getCountries().size()) {
					level = LEVEL_STATES;
					selectedCountry = (Country) selectedContinent
							.getCountries().get(position);
					new LoadCitiesTask().execute(selectedCountry.getId(), null);
					titleText.setText(selectedCountry.getLabel());
					if (!destroyed && progressDialog != null)
						progressDialog.show();
				}
				break;
			case LEVEL_STATES:
				if (selectedCountry != null && position >= 0
						&& position < selectedCountry.getStates().size()) {
					level = LEVEL_CITIES;
					selectedState = (State) selectedCountry
							.getStates().get(position);
					new LoadCitiesTask().execute(selectedState.getId(), null);
					titleText.setText(selectedState.getLabel());
					if (!destroyed && progressDialog != null)
						progressDialog.show();
				}
				break;
			case LEVEL_CITIES:
				if (selectedState != null && position >= 0
						&& position < selectedState.getCities().size()) {
					// A city row is a leaf: the city goes to CityHelper.addCity and the page
					// closes without another request.
					CityHelper.addCity(
							this,
							(City) selectedState
									.getCities().get(
									position));
					finish();
				}
				break;
			default:
			}
		} else if (parent instanceof GridView
				&& (null != selectedState && position >= 0
						&& position < letters.length)) {
			// 按所选字母加载该州的城市
			final String letter = letters[position];

			// level stays LEVEL_CITIES, so the request adds the alphabet parameter. Example: grid
			// position 2 sends letter C with the selected state's id.
			new LoadCitiesTask()
					.execute(selectedState.getId(), letter);

			if (!destroyed && progressDialog != null)
				progressDialog.show();
		}
	}

	public void onDismiss(DialogInterface dialog) {
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// handled starts true for back and is reset only at LEVEL_CONTINENTS, so at deeper levels
		// the method returns true and the key does not reach the default handling.
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handled = true;
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (loadTask != null)
				loadTask.cancel(false);
			// displayItems 当前显示的列表
			displayItems.clear();

			switch (level) {
			case LEVEL_CONTINENTS:
				handled = false;
				break;
			case LEVEL_COUNTRIES:
				level = LEVEL_CONTINENTS;
				if (selectedContinent != null) {
					selectedContinent.getCountries().clear();
					selectedCountry = null;
					for (Continent continent : (ArrayList<Continent>) continents)
						displayItems.add(continent.getLabel());
					titleText.setText(R.string.addcity_browse_city_label);
				}
				break;
			case LEVEL_STATES:
				level = LEVEL_COUNTRIES;
				if (selectedCountry != null) {
					selectedCountry.getStates().clear();
					selectedState = null;
					for (Country country : (ArrayList<Country>) selectedContinent
							.getCountries())
						displayItems.add(country.getLabel());
					titleText.setText(selectedContinent.getName());
				}
				break;
			case LEVEL_CITIES:
				level = LEVEL_STATES;
				if (selectedState != null) {
					alphabetGrid.setVisibility(View.GONE);
					alphabetTip.setVisibility(View.GONE);
					alphabetAdapter.cacheValid = false;
					selectedState.getCities().clear();
					selectedState.getLetters().clear();
					for (State state : (ArrayList<State>) selectedCountry
							.getStates())
						displayItems.add(state.getLabel());
					titleText.setText(selectedCountry.getName());
				}
				break;
			default:
			}
			cityAdapter.notifyDataSetChanged();
			cityList.setSelection(0);
		}
		if (!handled) {
			// Only back at the top level closes the page. Other keys get the default handling.
			if (keyCode == KeyEvent.KEYCODE_BACK)
				finish();
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		// The flag is set first so a task completing during teardown skips its dismiss, and a
		// showing dialog is closed before the window goes away.
		destroyed = true;
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * 按当前等级加载大洲、国家、州或城市列表的AsyncTask
	 */
	final class LoadCitiesTask extends AsyncTask {
		/**
		 * Registration happens in the constructor, so creating a task is enough to supersede the
		 * previous one. It must be constructed on the UI thread, as it is at each call site here.
		 */
		LoadCitiesTask() {
			if (loadTask != null)
				loadTask.cancel(false);
			loadTask = this;
		}

		/**
		 * Args are (id, letter). Id -10000 skips any request and returns the starting status 8,
		 * which onPostExecute shows as a server error. A missing letter leaves the city request
		 * unfiltered.
		 */
		protected final Object doInBackground(Object... args) {
			// 判断数组大小是否大于0
			int id = -10000;
			String letter = null;
			// id = 大洲id、国家id或者州id
			if (args.length > 0)
				id = (Integer) args[0];
			if (args.length > 1)
				letter = (String) args[1];

			final RequestResult result = new RequestResult();
			result.setStatus(8);
			// 当ID不等于-10000的时候 ==》 请求大洲 或者 国家 或者 州属 或者 城市
			if (id != -10000) {
				final StringBuilder urlBuilder = new StringBuilder();
				urlBuilder.append("http://cityguide.example");
				HttpRequest request = null;
				// level is read from the background thread, so callers set it before execute. The
				// switch picks the path and the single id parameter for that level.
				switch (level) {
				case LEVEL_CONTINENTS:
					urlBuilder.append("/api/guide/continent");
					request = new HttpRequest(urlBuilder.toString());
					break;
				case LEVEL_COUNTRIES:
					urlBuilder.append("/api/guide/country");
					request = new HttpRequest(urlBuilder.toString());
					request.addParam("continentid", String.valueOf(id));
					break;
				case LEVEL_STATES:
					urlBuilder.append("/api/guide/state");
					request = new HttpRequest(urlBuilder.toString());
					request.addParam("countryid", String.valueOf(id));
					break;
				case LEVEL_CITIES:
					urlBuilder.append("/api/guide/cities");
					request = new HttpRequest(urlBuilder.toString());
					request.addParam("stateid", String.valueOf(id));
					if (letter != null)
						request.addParam("alphabet", letter);
					break;
				default:
					request = new HttpRequest(urlBuilder.toString());
					break;
				}

				// Common parameters built by RequestUtils are added to the request whatever the
				// level.
				request.addCommonParams(
						BrowseCityActivity.this,
						RequestUtils.buildCommonParams(BrowseCityActivity.this));

				final HttpConnector connector = new DefaultHttpConnector();

				// true 为网络可用
				if (connector.checkNetwork(result, BrowseCityActivity.this)) {

					InputStream stream = null;
					try {
						final String url = request.getUrl();
						// Only the start time is recorded here. The end time is set only for a
						// result code of 1, so failed calls carry a start without an end.
						result.setStartTime(SystemClock.elapsedRealtime());
						stream = connector.openStream(
								url, request, result);
					} catch (UnsupportedEncodingException e) {
						result.setStatus(8);
						e.printStackTrace();
					}
					// A null stream skips parsing and leaves the status result already holds, 8
					// unless the connector changed it.
					if (stream != null) {
						try {
							final String body = RequestUtils
									.readString(stream);

							// create jsonobject from input string
							final JSONObject resultObject = new JSONObject(
									body);

							// The body must hold head.result; a missing key or a non-JSON body
							// throws JSONException and ends in status 7.
							final String resultcode = resultObject
									.getJSONObject("head")
									.getString("result");
							// 搜索成功
							if (resultcode.equalsIgnoreCase("1") && !isCancelled()) {
								// Parsing runs before the status is set. A malformed body ends in
								// status 7 even when the code is "1", and the model lists are
								// filled from this background thread. A cancelled task parses
								// nothing, and onPostExecute is not called for it.
								switch (level) {
								case LEVEL_CONTINENTS:
									parseContinents(resultObject);
									break;
								case LEVEL_COUNTRIES:
									parseCountries(resultObject);
									break;
								case LEVEL_STATES:
									parseStates(resultObject);
									break;
								case LEVEL_CITIES:
									parseCities(resultObject);
									break;
								default:
								}
							}
							// Any code other than 1, including 0, becomes status 0, which
							// onPostExecute shows as the no-result toast.
							if (resultcode.equals("1")) {
								result.setEndTime(SystemClock.elapsedRealtime());
								result.setStatus(1);
							} else if (resultcode.equals("0"))
								result.setStatus(0);
							else {
								result.setStatus(0);
							}
						} catch (IOException e) {
							e.printStackTrace();
							result.setStatus(7);
						} catch (JSONException e) {
							e.printStackTrace();
							result.setStatus(7);
						} finally {
							// stream is non-null inside this block, so it can be closed here; a
							// close failure is only logged.
							try {
								stream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					// disconnect runs whenever the network check passed, even when no stream was
					// opened.
					connector.disconnect();
				} else {
					// Status 3 maps to the network error toast in onPostExecute.
					result.setStatus(3);
				}
			}
			return result;
		}

		/**
		 * Status drives the outcome: 1 rebuilds displayItems from the model list of the current
		 * level, 0, 3 and 6 show their own toasts, and any other value, such as 7 or 8, shows the
		 * server error toast. displayItems is cleared first, so every non-success status leaves
		 * the list empty.
		 */
		protected final void onPostExecute(Object requestResult) {
			final RequestResult result = (RequestResult) requestResult;
			super.onPostExecute(result);
			if (!destroyed && progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			displayItems.clear();
			switch (result.getStatus()) {
			case 1:
				// 根据当前等级填充列表
				switch (level) {
				case LEVEL_CONTINENTS:
					for (Continent continent : (ArrayList<Continent>) continents)
						displayItems.add(continent.getLabel());
					break;
				case LEVEL_COUNTRIES:
					for (Country country : (ArrayList<Country>) selectedContinent
							.getCountries())
						displayItems.add(country.getLabel());
					break;
				case LEVEL_STATES:
					for (State state : (ArrayList<State>) selectedCountry
							.getStates())
						displayItems.add(state.getLabel());
					break;
				case LEVEL_CITIES:
					for (final City city : (ArrayList<City>) selectedState
							.getCities())
						displayItems.add(city.getLabel());
					// A state that answered with a letter list shows the alphabet grid and tip;
					// otherwise only the grid is hidden.
					if (selectedState.hasFilterList()) {
						alphabetGrid.setVisibility(View.VISIBLE);
						alphabetTip.setVisibility(View.VISIBLE);
						alphabetAdapter.notifyDataSetChanged();
					} else
						alphabetGrid.setVisibility(View.GONE);
					break;
				default:
				}
				// An empty city list is reported only when there is no letter list, since a
				// letter-list reply carries no cities of its own.
				if (level == LEVEL_CITIES && displayItems.isEmpty()
						&& !selectedState.hasFilterList()) {
					Toast.makeText(BrowseCityActivity.this,
							R.string.no_result_list, Toast.LENGTH_SHORT).show();
				}
				break;
			case 0: {
				// 无结果
				Toast toast = Toast.makeText(BrowseCityActivity.this,
						R.string.no_result_list, Toast.LENGTH_SHORT);
				toast.show();
				break;
			}
			case 3: {
				Toast toast = Toast.makeText(BrowseCityActivity.this,
						R.string.network_excepiton, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				break;
			}
			case 6: {
				Toast toast = Toast.makeText(BrowseCityActivity.this,
						R.string.network_timeout, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				break;
			}

			default: {
				Toast toast = Toast.makeText(BrowseCityActivity.this,
						R.string.server_error_result, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				break;
			}
			}
			cityAdapter.notifyDataSetChanged();
			cityList.setSelection(0);
		}

	}

	/**
	 * Adapter for alphabet grid view.
	 */
	private final class AlphabetAdapter extends BaseAdapter {
		/**
		 * false makes isEnabled and getView rebuild letterEnabled from selectedState's letters;
		 * both back paths reset it when leaving a state.
		 */
		public boolean cacheValid = false;
		/**
		 * One flag per entry of letters, at the same index as the grid position.
		 */
		private boolean[] letterEnabled = new boolean[letters.length];

		public final int getCount() {
			return letters.length;
		}

		public final Object getItem(int position) {
			return letters[position];
		}

		public final long getItemId(int position) {
			return position;
		}

		/**
		 * 只有当前州的字母列表中包含的字母可点击.
		 */
		public final boolean isEnabled(int position) {
			// Rebuild: clear all flags, then enable each position whose letter matches any of the
			// state's letters ignoring case. Example: letters [a, C] enable positions 0 and 2.
			// selectedState must be non-null whenever this runs with a stale cache.
			if (!cacheValid) {
				for (int i = 0; i < letters.length; ++i)
					letterEnabled[i] = false;

				for (int i = 0; i < letters.length; ++i) {
					for (String letter : (ArrayList<String>) selectedState
							.getLetters()) {
						if (letter.equalsIgnoreCase(letters[i])) {
							letterEnabled[i] = true;
						}
					}
				}
			}

			return letterEnabled[position];
		}

		public final View getView(int position, View convertView,
				ViewGroup parent) {
			// Same rebuild as in isEnabled, so whichever runs first after the cache goes stale
			// refreshes the flags.
			if (!cacheValid) {
				for (int i = 0; i < letters.length; ++i)
					letterEnabled[i] = false;

				for (int i = 0; i < letters.length; ++i) {
					for (String letter : (ArrayList<String>) selectedState
							.getLetters()) {
						if (letter.equalsIgnoreCase(letters[i])) {
							letterEnabled[i] = true;
						}
					}
				}
			}

			final TextView item;

			// New cells are inflated once and keep their TextView in the tag; recycled cells reuse
			// it.
			if (convertView == null) {

				convertView = inflater.inflate(
						R.layout.weather_grid_city_item, parent, false);
				item = (TextView) convertView.findViewById(R.id.text);
				convertView.setTag(item);
			} else {
				item = (TextView) convertView.getTag();
			}

			// Letters in the state's list are black and the rest gray.
			if (letterEnabled[position])
				item.setTextColor(Color.BLACK);
			else
				item.setTextColor(Color.GRAY);

			item.setText(letters[position]);

			return convertView;
		}
	}

	/**
	 * Adapter for city list view.
	 */
	private final class CityListAdapter extends BaseAdapter {
		public final int getCount() {
			// Sized from displayItems, so the empty list left by a failed load shows no rows.
			return displayItems.size();
		}

		public final Object getItem(int position) {
			if (position >= 0 && position < displayItems.size()) {
				return displayItems.get(position);
			}
			// An out-of-range position yields the Integer 0 instead of throwing.
			return 0;
		}

		public final long getItemId(int position) {
			return position;
		}

		public final View getView(int position, View convertView,
				ViewGroup parent) {
			final View itemView;
			final ViewHolder viewHolder;

			if (convertView == null) {
				itemView = inflater.inflate(
						R.layout.weather_addcity_list_item_layout, parent,
						false);

				viewHolder = new ViewHolder();
				viewHolder.titleView = (TextView) itemView
						.findViewById(R.id.addcity_list_item_title);
				viewHolder.moreView = (ImageView) itemView
						.findViewById(R.id.addcity_list_item_more);
				itemView.setTag(viewHolder);
			} else {
				itemView = convertView;
				viewHolder = (ViewHolder) convertView.getTag();
			}

			if (position >= 0 && position < displayItems.size()) {
				viewHolder.titleView.setText((CharSequence) displayItems
						.get(position));

				// The more arrow is hidden only for city rows, the one level where a tap adds a
				// city instead of drilling further.
				if (level == LEVEL_CITIES) {
					viewHolder.moreView.setVisibility(View.GONE);
				} else {
					viewHolder.moreView.setVisibility(View.VISIBLE);
				}
			}
			return itemView;
		}
	}

	/**
	 * Holds the two child views of a list row so reuse skips findViewById.
	 */
	private final class ViewHolder {
		TextView titleView;
		ImageView moreView;
	}

	/**
	 * 异步查询城市数据库
	 */
	final class CityQueryHandler extends AsyncQueryHandler {

		public CityQueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected final void onQueryComplete(int token, Object cookie,
				Cursor cursor) {
			super.onQueryComplete(token, cookie, cursor);
			// Token 0 is ignored; token 1 treats any returned row as the city already being
			// stored.
			switch (token) {
			case 0: {
				break;
			}
			case 1: {
				if (cursor != null) {
					try {
						// Only a non-empty cursor clears cityAddPending in this branch; an empty
						// one leaves it set.
						if (cursor.getCount() > 0) {
							Toast.makeText(BrowseCityActivity.this,
									R.string.cityexists, Toast.LENGTH_SHORT)
									.show();
							cityAddPending = false;
						}
					} catch (Exception e) {
						e.printStackTrace();
						cityAddPending = false;
					} finally {
						// The cursor is closed whatever happened above.
						cursor.close();
					}
				} else {
					cityAddPending = false;
				}
				break;
			}
			default:
			}
		}

		@Override
		protected final void onInsertComplete(int token, Object cookie, Uri uri) {
			super.onInsertComplete(token, cookie, uri);
			cityAddPending = false;
			// cookie must be a City; its name fills the success message.
			final City city = (City) cookie;
			Toast.makeText(BrowseCityActivity.this,
					getString(R.string.add_city_successfully, city.getName()),
					Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED, new Intent());
			finish();
		}
	}

	// JSON 解析
	private void parseContinents(final JSONObject resultObject)
			throws JSONException {

		// jsonArray 相当于一个个对象
		final JSONArray continents = resultObject.getJSONArray("continents");
		// 清空旧数据
		if (!this.continents.isEmpty())
			this.continents.clear();
		// Continents are rebuilt on each reply. The continent text is passed as both of the last
		// two constructor arguments, and a missing continent or continentId key throws
		// JSONException, which gives status 7.
		for (int i = 0; i < continents.length(); i++) {
			final JSONObject continentObject = continents.getJSONObject(i);
			final String continent = continentObject
					.getString("continent");
			final int continentId = continentObject.getInt("continentId");

			if (this.continents != null) // sanity
				this.continents
						.add(new Continent(continentId,
								continent, continent));
		}
	}

	private void parseCountries(final JSONObject resultObject)
			throws JSONException {
		final JSONArray countries = resultObject.getJSONArray("countries");
		// Fills the selected continent's country list in place, so onPostExecute and later back
		// steps read from it; old entries are cleared first.
		if (!this.selectedContinent.getCountries().isEmpty())
			this.selectedContinent.getCountries().clear();
		for (int i = 0; i < countries.length(); i++) {
			final JSONObject countryObject = countries.getJSONObject(i);
			final String country = countryObject.getString("country");
			final int countryId = countryObject.getInt("countryId");
			if (this.selectedContinent != null)
				this.selectedContinent.getCountries().add(
						new Country(countryId, country, country));
		}
	}

	private void parseStates(final JSONObject resultObject)
			throws JSONException {
		final JSONArray states = resultObject.getJSONArray("states");
		// Same shape as parseCountries: the selected country's states are replaced in place from
		// each entry's state and stateId.
		if (!selectedCountry.getStates().isEmpty())
			selectedCountry.getStates().clear();
		for (int i = 0; i < states.length(); i++) {
			final JSONObject stateObject = states.getJSONObject(i);
			final String state = stateObject.getString("state");
			final int stateId = stateObject.getInt("stateId");
			if (selectedCountry != null)
				selectedCountry.getStates().add(
						new State(stateId, state, state));
		}
	}

	/**
	 * 
	 * Call this method only if 'level' is {@link #LEVEL_CITIES}.
	 */
	private void parseCities(final JSONObject resultObject)
			throws JSONException {
		// filterList is required, and getString throws when the key is missing. An empty value or
		// the text null means the reply carries cities; any other value means it carries a letter
		// list instead.
		final String filterList = resultObject.getString("filterList");
		if (TextUtils.isEmpty(filterList) || filterList.equalsIgnoreCase("null")) {
			// Each city needs city, cityId, state, country and timeZone, and the city text is
			// passed twice. This branch leaves hasFilterList and the letters untouched, so after a
			// letter tap the grid stays visible alongside the cities.
			final JSONArray cities = resultObject.getJSONArray("cities");
			if (!selectedState.getCities().isEmpty())
				selectedState.getCities().clear();

			for (int i = 0; i < cities.length(); i++) {
				final JSONObject cityObject = cities.getJSONObject(i);
				final String city = cityObject.getString("city");
				final String cityId = cityObject.getString("cityId");
				final String stateStr = cityObject.getString("state");
				final String countryStr = cityObject.getString("country");
				final String timeZoneString = cityObject
						.getString("timeZone");
				if (selectedState != null) {
					selectedState.getCities().add(
							new City(cityId, city,
									stateStr, countryStr, timeZoneString, city));
				}
			}
		} else {

			// Letters must be separated by comma and space: "A, B, K" yields three entries, while
			// "A,B" yields one token that matches no letter and fails.
			final String[] allLetters = filterList.split(", ");
			final int count = allLetters.length;
			this.selectedState.setHasFilterList(true);
			if (!this.selectedState.getLetters().isEmpty())
				this.selectedState.getLetters().clear();
			for (int i = 0; i < count; i++) {
				boolean found = false;
				for (int j = 0; j < letters.length; j++) {
					if (allLetters[i].equalsIgnoreCase(letters[j])) {
						found = true;
					}
				}
				// A single token that matches none of the 26 letters discards the letters added so
				// far, resets hasFilterList and throws, which doInBackground turns into status 7.
				if (!found) {
					if (!this.selectedState.getLetters().isEmpty())
						this.selectedState.getLetters().clear();
					this.selectedState.setHasFilterList(false);
					throw new JSONException("字母表格式不正确: " + filterList);
				}
				this.selectedState.getLetters().add(allLetters[i]);
			}

		}
	}
}
