/*
 * Checks that a UrlPage shown before its view exists keeps the load, and performs it on the
 * WebView that initView then creates.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.talnora.android.followme.test_show.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UrlPageTest {

	@After
	public void tearDown() {
		TestShows.reset();
	}

	@Test
	public void aReloadingPageShownBeforeItsViewLoadsItsTargetOnceTheViewIsMade() {
		UrlPage page = new UrlPage(null, "News", "https://example.org/news", false, true);
		// onShow runs while the page has no view, so it cannot load anything yet.
		page.onShow();
		View view = page.initView(RuntimeEnvironment.getApplication());
		// Robolectric records the last URL handed to the WebView, which shows the held load ran
		// once the view was made.
		assertEquals("https://example.org/news", shadowOf((WebView) view.findViewById(R.id.webview)).getLastLoadedUrl());
	}
}
