package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.test_show.R;

/**
 * A screen that is a web page (the layout's R.id.webview). Links go first to the URLListener;
 * app and web links go to PanesURILauncher (web pages open in the in-app browser), other schemes
 * to the app that opens them. The page's own content (loadDataWithBaseURL) loads in place.
 */
public class HTMLViewFragment extends TimedFragment {

	private static final String TAG = "HTMLViewFragment";

	public interface URLListener {
		/**
		 * True when the link was handled and must not load.
		 */
		boolean overrideUrl(WebView view, String url);
	}

	public WebView webView;
	private URLListener urlListener;
	private ProgressDialog loadingDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.html_view);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutId) {
		View view = super.onCreateView(inflater, container, savedInstanceState, layoutId);
		webView = (WebView) view.findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return HTMLViewFragment.this.shouldOverrideUrlLoading(view, request.getUrl().toString());
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return HTMLViewFragment.this.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				dismissLoadingDialog();
				onLoadFinished(view, url);
			}
		});
		return view;
	}

	public void setURLListener(URLListener listener) {
		urlListener = listener;
	}

	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (urlListener != null && urlListener.overrideUrl(view, url)) {
			return true;
		}
		if (PanesURILauncher.isAppUri(activity, Uri.parse(url)) || FMUriLauncher.isWebUri(Uri.parse(url))) {
			PanesURILauncher.launchUri(activity, Uri.parse(url), this);
			return true;
		}
		String scheme = Uri.parse(url).getScheme();
		if (scheme == null || scheme.equals("file")
				|| scheme.equals("about") || scheme.equals("data") || scheme.equals("javascript")) {
			return false;
		}
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "Nothing opens " + url, e);
		}
		return true;
	}

	@Override
	public void onDestroyView() {
		dismissLoadingDialog();
		super.onDestroyView();
	}

	/**
	 * A "Loading..." dialog until the page has loaded. May be called from any thread.
	 */
	public void showLoadingDialog() {
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (loadingDialog == null && !activity.isFinishing()) {
					loadingDialog = new ProgressDialog(activity);
					loadingDialog.setMessage(SyncEngine.localizeString(activity, "Loading..."));
					loadingDialog.setIndeterminate(true);
					loadingDialog.setCancelable(false);
					loadingDialog.show();
				}
			}
		});
	}

	protected void dismissLoadingDialog() {
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (loadingDialog != null) {
					if (loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					loadingDialog = null;
				}
			}
		});
	}

	/**
	 * The page has loaded.
	 */
	public void onLoadFinished(WebView view, String url) {
	}
}
