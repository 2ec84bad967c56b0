/*
 * Holds one request's status code and its start and end times; only the status can be read back.
 */
package com.evrotia.goscreenlock.theme.album.weather.http;

/**
 * 一次请求的结果：状态码及开始、结束时间
 */
public class RequestResult {
	private int status;
	private long startTime;
	private long endTime;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
}
