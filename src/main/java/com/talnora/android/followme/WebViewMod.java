/*
 * A WebView subclass whose only change is reporting itself as a text editor, so the input method
 * system treats it as taking text. The three constructors pass straight through for creation in
 * code and by XML inflation.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that takes text input wherever it is shown, dialogs included: the soft keyboard opens
 * for the page's fields.
 */
public class WebViewMod extends WebView {

	public WebViewMod(Context context) {
		super(context);
	}

	public WebViewMod(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WebViewMod(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public boolean onCheckIsTextEditor() {
		// Answers true at all times, whether or not the page has focused a field.
		return true;
	}
}
