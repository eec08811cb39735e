package com.talnora.android.followme;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * The "Android" object of a template page; screens add their own calls in subclasses.
 */
public class GenericJavascriptInterface {

	protected Activity activity;
	protected WebView webview;

	public GenericJavascriptInterface(Activity activity, WebView webview) {
		this.activity = activity;
		this.webview = webview;
	}

	/**
	 * The theme's content stored under the path, or null.
	 */
	@JavascriptInterface
	public String getThemeResourceData(String path) {
		return SyncEngine.getThemeVariableContents(activity, path);
	}
}
