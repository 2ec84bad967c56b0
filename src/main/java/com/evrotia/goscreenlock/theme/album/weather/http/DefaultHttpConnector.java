/*
 * Implements HttpConnector on HttpURLConnection. checkNetwork asks the ConnectivityManager for the
 * active network. openStream connects with 10-second timeouts and returns the reply body.
 * disconnect closes the connection kept from the latest openStream call.
 */
package com.evrotia.goscreenlock.theme.album.weather.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * 基于HttpURLConnection的网络连接
 */
public class DefaultHttpConnector implements HttpConnector {
	/**
	 * In milliseconds, used for both the connect timeout and the read timeout.
	 */
	private static final int TIMEOUT = 10000;
	/**
	 * Only the latest connection is kept, so a second openStream replaces it and disconnect closes
	 * just that one.
	 */
	private HttpURLConnection connection;

	public boolean checkNetwork(RequestResult result, Context context) {
		final ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = manager.getActiveNetworkInfo();
		// A null NetworkInfo means there is no active network, which gives false.
		return info != null && info.isConnected();
	}

	public InputStream openStream(String url, HttpRequest request,
			RequestResult result) {
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			return connection.getInputStream();
		} catch (SocketTimeoutException e) {
			// A timeout sets status 6, as HttpConnector documents; any other IOException sets 8.
			// Both paths return null.
			result.setStatus(6);
		} catch (IOException e) {
			result.setStatus(8);
		}
		return null;
	}

	public void disconnect() {
		if (connection != null)
			connection.disconnect();
	}
}
