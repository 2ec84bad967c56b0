/*
 * Builds the query parameters sent with each request and reads a reply stream fully into a UTF-8
 * string.
 */
package com.evrotia.goscreenlock.theme.album.weather.common;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 请求工具
 */
public class RequestUtils {
	/**
	 * 每个请求都带的公共参数：语言、应用包名及版本
	 */
	public static Map<String, String> buildCommonParams(Context context) {
		// A LinkedHashMap keeps insertion order, so the parameters reach the URL as lang, pkg,
		// ver.
		final Map<String, String> params = new LinkedHashMap<String, String>();
		final Locale locale = context.getResources().getConfiguration().locale;
		params.put("lang", locale.getLanguage());
		params.put("pkg", context.getPackageName());
		// If the app's own package cannot be looked up, the error is only printed and ver is left
		// out, while lang and pkg are still returned.
		try {
			params.put("ver", context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return params;
	}

	/**
	 * 按UTF-8读出整个数据流
	 */
	public static String readString(InputStream stream) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[4096];
		int count;
		// Copies 4096-byte chunks until read returns -1; the stream is not closed here, so the
		// caller must close it.
		while ((count = stream.read(buffer)) != -1)
			out.write(buffer, 0, count);
		// Decoding once at the end keeps a multi-byte UTF-8 character whole even when it was split
		// between two chunks.
		return out.toString("UTF-8");
	}
}
