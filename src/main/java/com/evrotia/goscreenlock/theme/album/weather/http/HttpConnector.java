/*
 * Network step of a request: check connectivity, open the reply stream (or get null plus a status
 * in result), then disconnect.
 */
package com.evrotia.goscreenlock.theme.album.weather.http;

import android.content.Context;

import java.io.InputStream;

/**
 * 网络连接
 */
public interface HttpConnector {
	/**
	 * @return 当前网络是否已连接
	 */
	boolean checkNetwork(RequestResult result, Context context);

	/**
	 * @return 回复的数据流；失败时返回null并设置result的状态，超时为6
	 */
	InputStream openStream(String url, HttpRequest request, RequestResult result);

	void disconnect();
}
