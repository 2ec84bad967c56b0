/*
 * Collects a base address and ordered query parameters; getUrl joins them into one URL, with each
 * name and value URL-encoded as UTF-8.
 */
package com.evrotia.goscreenlock.theme.album.weather.http;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 请求地址及其参数
 */
public class HttpRequest {
	private final String url;
	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public HttpRequest(String url) {
		this.url = url;
	}

	public void addParam(String name, String value) {
		// Adding a name again replaces its value but keeps its first position in the order.
		params.put(name, value);
	}

	/**
	 * 加入每个请求都带的公共参数
	 */
	public void addCommonParams(Context context, Map<String, String> commonParams) {
		// putAll overwrites parameters that already have the same name; context is not used.
		params.putAll(commonParams);
	}

	/**
	 * 地址加上URL编码后的参数
	 */
	public String getUrl() throws UnsupportedEncodingException {
		final StringBuilder builder = new StringBuilder(url);
		// If the base already has a query, the first parameter follows '&' instead of '?'; e.g.
		// base a?x=1 with lang=en gives a?x=1&lang=en.
		char separator = url.indexOf('?') < 0 ? '?' : '&';
		for (Map.Entry<String, String> param : params.entrySet()) {
			builder.append(separator)
					.append(URLEncoder.encode(param.getKey(), "UTF-8"))
					.append('=')
					.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			separator = '&';
		}
		return builder.toString();
	}
}
