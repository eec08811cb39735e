/*
 * Checks the in-app browser both inside the panes, as InternalBrowserFragment, and on its own, as
 * InternalBrowserActivity. Under Robolectric the WebView only records loads, so two helpers stand
 * in for it. tap asks the WebView's client whether the app takes a link, and load plays the
 * WebView's part for links the client leaves to it. Web links stay in the page, and back and
 * forward walk the recorded history. mailto, tel and demo links go to a send intent, a dial intent
 * and the panes' schedule screen.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.talnora.android.followme.test_show.R;
import com.talnora.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class InternalBrowserTest {

	private Context context;
	private StubServer server;

	@Before
	public void syncTheShow() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = TestShows.syncDemo(context);
	}

	@After
	public void tearDown() {
		server.stop();
		TestShows.reset();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A tap on a link, as the WebView asks its client (true: the app took it).
	 */
	@SuppressWarnings("deprecation")
	private static boolean tap(WebView web, String url) {
		// Uses the String overload of the client callback; false means the WebView is left to load
		// the link itself.
		return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	/**
	 * What the WebView does with a link its client left to it: load it and record it in its history.
	 */
	private static void load(WebView web, String url) {
		web.loadUrl(url);
		// Pushing the URL makes it the current history entry that getUrl, going back and the
		// browser's buttons work from; idle then runs any main-looper work the load posted.
		shadowOf(web).pushEntryToHistory(url);
		idle();
	}

	@Test
	public void aWebLinkOpensInThePanesBrowserAndItsLinksGoWhereTheyBelong() {
		ScreenRendererActivity activity = TestShows.start(ScreenRendererActivity.class,
				new Intent(context, ScreenRendererActivity.class).putExtra("name", "dashboard")).get();
		idle();
		String page = server.url() + "/files/survey.html";
		String next = server.url() + "/files/theme.css";
		PanesURILauncher.launchUri(activity, Uri.parse(page), activity.getActiveFragment());
		idle();
		InternalBrowserFragment browser = (InternalBrowserFragment) activity.getActiveFragment();
		WebView web = browser.getView().findViewById(R.id.webview);
		ShadowWebView shadow = shadowOf(web);
		assertEquals(page, shadow.getLastLoadedUrl());
		// The first page is put into history and the client is told it loaded, so the back and
		// forward buttons start from a known state.
		shadow.pushEntryToHistory(page);
		shadow.performSuccessfulPageLoadClientCallbacks();

		assertFalse("a web link loads in the page", tap(web, next));
		load(web, next);
		assertTrue(browser.backButton.isEnabled());
		assertFalse(browser.forwardButton.isEnabled());

		// With history present, a back press steps back in the page while the browser fragment
		// stays active.
		activity.getOnBackPressedDispatcher().onBackPressed();
		idle();
		assertEquals(page, web.getUrl());
		assertTrue(activity.getActiveFragment() == browser);
		browser.forwardButton.performClick();
		assertEquals(next, web.getUrl());

		// The address in the mailto link becomes the send intent's first recipient, and its
		// subject query becomes the intent's subject.
		assertTrue(tap(web, "mailto:info@demo.example?subject=Hello"));
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("info@demo.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		assertTrue(tap(web, "tel:555-0100"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:555-0100"), dial.getData());

		assertTrue(tap(web, "demo://schedule"));
		idle();
		assertEquals("ScreenRendererFragment_schedule", activity.getActiveFragment().getTag());
	}

	@Test
	public void outsideThePanesAWebLinkOpensTheBrowserActivityWhereBackWalksTheHistoryFirst() {
		String page = server.url() + "/files/survey.html";
		// Launched from the application context, outside any panes, the web link becomes a started
		// InternalBrowserActivity.
		FMUriLauncher.launchUri(context, Uri.parse(page));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(InternalBrowserActivity.class.getName(), started.getComponent().getClassName());

		InternalBrowserActivity browser = TestShows.start(InternalBrowserActivity.class, started).get();
		WebView web = browser.urlPage.webview;
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
		shadowOf(web).pushEntryToHistory(page);
		assertFalse(tap(web, server.url() + "/files/theme.css"));
		load(web, server.url() + "/files/theme.css");

		// The first back press walks back to the first page; with no history left, the second one
		// finishes the activity.
		browser.getOnBackPressedDispatcher().onBackPressed();
		assertEquals(page, web.getUrl());
		assertFalse(browser.isFinishing());
		browser.getOnBackPressedDispatcher().onBackPressed();
		assertTrue(browser.isFinishing());
	}
}
