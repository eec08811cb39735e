/*
 * Robolectric tests for the alert detail screen, against a stub server synced with the demo show.
 * Opening an alert by link must render its title, send time in the show's zone, text and link, and
 * record it as read. An unknown alert opened outside the menu must not stay the active fragment.
 * tearDown stops the stub server and resets TestShows, so each test starts from a fresh sync.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.talnora.android.followme.test_show.R;
import com.talnora.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AlertDetailFragmentTest {

	private StubServer server;

	@After
	public void tearDown() {
		server.stop();
		TestShows.reset();
	}

	/** The page the fragment renders, once its background load has finished. */
	static String pageOf(Fragment fragment) throws InterruptedException {
		ShadowWebView webView = shadowOf((WebView) fragment.getView().findViewById(R.id.webview));
		// At most 250 passes of 20 ms, about 5 s, each idling the main looper so posted UI work
		// runs while the background load finishes. If nothing ever loads, the return line throws
		// NullPointerException.
		for (int i = 0; i < 250 && webView.getLastLoadDataWithBaseURL() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return webView.getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void aConferenceAlertOpenedByLinkShowsTitleTimeAndTextAndIsMarkedRead() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		server = TestShows.syncDemo(context);
		ScreenRendererActivity activity = TestShows.start(ScreenRendererActivity.class,
				new Intent(context, ScreenRendererActivity.class).putExtra("name", "dashboard")).get();
		// Lets the dashboard finish starting before a link is launched from it.
		shadowOf(Looper.getMainLooper()).idle();

		PanesURILauncher.launchUri(activity, Uri.parse("demo://alert?alert=AL2"), activity.getActiveFragment());
		shadowOf(Looper.getMainLooper()).idle();
		// The link opens the alert in the menu frame, so that is where the page is read from.
		String page = pageOf(activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame));
		assertTrue(page.contains("Live demo at booth 101"));
		// sent 12:15 in the show's time zone, once
		assertTrue(page, page.contains("Sent at Monday Jun 10 <br> at 12:15 PM"));
		// Catches the "Sent at" label being added twice.
		assertFalse(page.contains("Sent at Sent at"));
		assertTrue(page.contains("Acme shows its new gripper at 2 pm."));
		assertTrue(page.contains("demo://exhibitor?exhibitor=EX1"));

		// Opening the alert must have recorded exactly one read row, for AL2.
		Cursor read = UserDatabase.getDatabase(context).rawQuery("SELECT serverId FROM userReadAlerts", null);
		assertTrue(read.moveToFirst());
		assertTrue("AL2".equals(read.getString(0)) && read.getCount() == 1);
		read.close();
	}

	@Test
	public void anAlertThatFailsToLoadOutsideTheMenuGoesBack() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		server = TestShows.syncDemo(context);
		ScreenRendererActivity activity = TestShows.start(ScreenRendererActivity.class,
				new Intent(context, ScreenRendererActivity.class).putExtra("name", "dashboard")).get();
		shadowOf(Looper.getMainLooper()).idle();

		HashMap<String, String> link = new HashMap<String, String>();
		link.put("alert", "AL404");
		TimedFragment alert = AlertDetailFragment.handleAlertFragmentAction(link);
		// Clearing inSidebar sends the fragment down the non-menu path this test is about.
		alert.getArguments().putBoolean("inSidebar", false);
		PanesURILauncher.launchFragment(activity, alert, activity.getActiveFragment());
		// settle lets the failed load and the navigation that follows it run.
		TestShows.settle();
		// Were it still active, the failed alert would have stayed on screen.
		assertNotSame(alert, activity.getActiveFragment());
	}
}
