/*
 * Runs one HTTP request against the given host with a fresh Apache DefaultHttpClient set to
 * 30-second timeouts, and returns the response to the caller.
 */
package com.bravatro.thanks.touch.net;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;

/**
 * Sends API requests. Each call gets its own client, so requests from several threads do not
 * share a connection; the caller reads and consumes the response entity.
 */
public class HttpManager {
	private static final int TIMEOUT_MSEC = 30 * 1000;

	public static HttpResponse execute(HttpHost host, HttpRequest request) throws IOException {
		HttpParams params = new BasicHttpParams();
		// 30 * 1000 = 30000 ms, used both to open the connection and as the socket read timeout,
		// so a silent server ends the call with an IOException instead of blocking it.
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MSEC);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT_MSEC);
		return new DefaultHttpClient(params).execute(host, request);
	}
}
