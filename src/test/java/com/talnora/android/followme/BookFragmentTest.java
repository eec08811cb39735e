/*
 * Tests that a book link, on a device that can resolve a view intent, opens BookFragment with a
 * WebView page listing the book's title and links, hiding the deleted one and offering sharing. It
 * checks that the page's WebViewClient turns the share scheme into a chooser around a mail intent
 * and turns a web link into InternalBrowserFragment. Each test syncs the demo show first and stops
 * the server and resets TestShows afterwards.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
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
public class BookFragmentTest {

	private StubServer server;

	@Before
	public void syncTheShow() throws Exception {
		// The server is kept so that its url() can build the expected image address and so that
		// tearDown can stop it.
		server = TestShows.syncDemo(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		server.stop();
		TestShows.reset();
	}

	/**
	 * The single-argument getParcelableExtra used below is deprecated in the platform, which is
	 * why the warning is silenced.
	 */
	@SuppressWarnings("deprecation")
	@Test
	public void aBookLinkShowsTheBooksLinksAndShareSendsThemUnderItsName() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// a device with a browser, so the book offers to share itself
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "Browser";
		// With one activity registered for ACTION_VIEW, package manager queries for view intents
		// find a match, and the book then includes its share link.
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW), browser);

		ScreenRendererActivity activity = TestShows.start(ScreenRendererActivity.class,
				new Intent(context, ScreenRendererActivity.class).putExtra("name", "dashboard")).get();
		// The launcher opens the book from the dashboard's active fragment, and the idle commits
		// the fragment transaction before the fragment is read.
		PanesURILauncher.launchUri(activity, Uri.parse("demo://book?book=BK1"), activity.getActiveFragment());
		shadowOf(Looper.getMainLooper()).idle();
		BookFragment book = (BookFragment) activity.getActiveFragment();
		WebView web = book.getView().findViewById(R.id.webview);
		ShadowWebView page = shadowOf(web);
		// The page HTML is loaded asynchronously, so the loop polls up to 300 times, sleeping 10
		// ms each time (about three seconds), until loadDataWithBaseURL has been called.
		for (int i = 0; i < 300 && page.getLastLoadDataWithBaseURL() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		String html = page.getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("Robots at Work"));
		assertTrue(html.contains("https://books.example/robots-at-work\""));
		assertTrue(html.contains("https://books.example/robots-at-work-ebook"));
		assertFalse("a deleted link is not shown", html.contains("Old edition"));
		assertTrue(html.contains("Share this Book"));
		assertEquals("Book", book.getActionBarTitle());

		// A true return means the client handled the URL itself instead of letting the WebView
		// load it. For the share scheme, that starts a chooser whose EXTRA_INTENT is the mail
		// intent.
		assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, "sharebook://"));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Robots at Work", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getStringExtra(Intent.EXTRA_HTML_TEXT);
		assertTrue(body.contains("Check out this Book"));
		assertTrue(body.contains("Paperback - <a href=\"https://books.example/robots-at-work\">"));
		assertTrue(body.contains("E-book - "));
		assertFalse(body.contains("books.example/old"));
		// The body opens with an image tag built from the server's own address plus
		// /files/book.png, so the expected text depends on where the server runs.
		assertTrue(body.startsWith("<img src=\"" + server.url() + "/files/book.png\"/>"));

		// a web link in the page opens the in-app browser
		assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, "https://books.example/robots-at-work"));
		// Handling the web link queues a fragment change, and this idle commits it so the in-app
		// browser becomes the active fragment with the URL in its "url" argument.
		shadowOf(Looper.getMainLooper()).idle();
		InternalBrowserFragment inApp = (InternalBrowserFragment) activity.getActiveFragment();
		assertEquals("https://books.example/robots-at-work", inApp.getArguments().getString("url"));
	}
}
