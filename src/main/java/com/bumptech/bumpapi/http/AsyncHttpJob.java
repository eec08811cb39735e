/*
 * Runs one HTTP request on the calling thread and reports it through two abstract callbacks:
 * perform opens the connection, sends body when there is one, reads the whole response into memory
 * and passes the status with the bytes to onResponse. Any exception along the way goes to onError
 * instead. The cancel flag is only stored here, and the consumer thread reads it before calling
 * perform.
 */
package com.bumptech.bumpapi.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP request for the queue. A consumer thread performs it and hands the response to
 * onResponse, or the failure to onError; a cancelled job is never performed.
 */
public abstract class AsyncHttpJob {

	private final String url;
	private final String method;
	private final byte[] body;
	/**
	 * Volatile so that a cancel set from another thread is seen by the consumer's check.
	 */
	private volatile boolean cancelJob = false;

	public AsyncHttpJob(String url) {
		this(url, "GET", null);
	}

	public AsyncHttpJob(String url, String method, byte[] body) {
		this.url = url;
		this.method = method;
		this.body = body;
	}

	public void setCancelJob(boolean cancelJob) {
		this.cancelJob = cancelJob;
	}

	public boolean isCancelJob() {
		return cancelJob;
	}

	void perform() {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			if (body != null) {
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}
			int status = connection.getResponseCode();
			// A status of 400 or more reads the error stream, so a 404 still reaches onResponse
			// with its body, not onError; a null stream gives an empty array.
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) != -1) {
					response.write(buffer, 0, read);
				}
				in.close();
			}
			onResponse(status, response.toByteArray());
		} catch (Exception e) {
			onError(e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	protected abstract void onResponse(int statusCode, byte[] response);

	protected abstract void onError(Exception e);
}
