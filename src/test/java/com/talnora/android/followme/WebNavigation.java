/*
 * Test helpers for a WebView's navigation. redirectOf asks the server directly and returns where
 * its redirect points. navigate hands a URL to the view's WebViewClient as a main-frame redirect
 * and reports whether the client took it over. Tests use them together: fetch the redirect, then
 * see whether the app intercepts it.
 */
package com.talnora.android.followme;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/**
 * A WebView loads no pages under Robolectric: the test asks the server as the page would and hands
 * the navigation it leads to to the view's WebViewClient, as the WebView would.
 */
class WebNavigation {

	/** Where the server's answer to the request sends the page (its redirect); form is a POST body. */
	static String redirectOf(String url, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so the 3xx status and its Location header stay visible.
		connection.setInstanceFollowRedirects(false);
		// A null form sends a GET with no body.
		if (form != null) {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.getBytes(StandardCharsets.UTF_8));
			out.close();
		}
		int status = connection.getResponseCode();
		String location = connection.getHeaderField("Location");
		connection.disconnect();
		// Any status outside 300-399 fails; a 200, for example, gives "no redirect but 200 from"
		// and the URL. A 3xx without a Location header returns null.
		if (status / 100 != 3) {
			throw new AssertionError("no redirect but " + status + " from " + url);
		}
		return location;
	}

	/** The redirect reaching the page's WebViewClient; true when the app takes it over. */
	static boolean navigate(WebView view, final String url) {
		// The request is a main-frame GET redirect with no user gesture and no headers; the
		// client's return value is passed back as is.
		return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, new WebResourceRequest() {
			public Uri getUrl() {
				return Uri.parse(url);
			}

			public boolean isForMainFrame() {
				return true;
			}

			public boolean isRedirect() {
				return true;
			}

			public boolean hasGesture() {
				return false;
			}

			public String getMethod() {
				return "GET";
			}

			public Map<String, String> getRequestHeaders() {
				return Collections.emptyMap();
			}
		});
	}
}
