/*
 * Exercises ScreenRendererActivity on the demo show's dashboard. The @Before method syncs the show
 * from a stub server through TestShows, starts the activity with the name extra "dashboard" and
 * idles the main looper. Each test then drives navigation, the side menu, the lifecycle or
 * broadcasts and checks the active fragment by its tag, which is "ScreenRendererFragment_" plus
 * the screen name. @After stops the server and resets TestShows, so every test starts from a fresh
 * sync.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mivarix.paneslayout.PanesActivity;
import com.talnora.stubserver.StubServer;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreenRendererActivityTest {

	private Context context;
	private StubServer server;
	/**
	 * Kept so tests can drive later lifecycle steps (pause, resume, close) on the same activity
	 * instance.
	 */
	private ActivityController<ScreenRendererActivity> controller;
	private ScreenRendererActivity activity;

	@Before
	public void openDashboard() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = TestShows.syncDemo(context);
		Intent intent = new Intent(context, ScreenRendererActivity.class).putExtra("name", "dashboard");
		controller = TestShows.start(ScreenRendererActivity.class, intent);
		activity = controller.get();
		idle();
	}

	@After
	public void tearDown() {
		server.stop();
		TestShows.reset();
	}

	/**
	 * Fragment transactions and local broadcasts are delivered on the main looper, so each step
	 * below is followed by idle before its result is read.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String pageOf(Fragment fragment) {
		WebView webView = fragment.getView().findViewById(com.talnora.android.followme.test_show.R.id.webview);
		// This is the HTML last passed to loadDataWithBaseURL, which is how the screen's page is
		// rendered.
		return shadowOf(webView).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void dashboardOpensWithItsScreenAndSideMenu() {
		Fragment dashboard = activity.getActiveFragment();
		assertEquals("ScreenRendererFragment_dashboard", dashboard.getTag());
		assertTrue(pageOf(dashboard).contains("Dashboard"));
		assertTrue(activity.getMenuFragment() instanceof MessageCenterFragment);

		assertFalse(activity.isMenuOpen());
		// The menu state changes only after the looper runs, which is why the assertion follows
		// idle.
		activity.showMenu();
		idle();
		assertTrue(activity.isMenuOpen());
		activity.hideMenu();
		idle();
		assertFalse(activity.isMenuOpen());
	}

	@Test
	public void alertLinkOpensOverTheDashboardAndBackReturns() {
		// An alert link opens its detail in the menu frame instead of replacing the active
		// fragment. Back then only closes the menu, and the dashboard tag is unchanged.
		PanesURILauncher.launchUri(activity, Uri.parse("demo://alert?alert=AL1"), activity.getActiveFragment());
		idle();
		assertTrue(activity.isMenuOpen());
		Fragment alert = activity.getSupportFragmentManager().findFragmentById(com.talnora.android.followme.test_show.R.id.menu_frame);
		assertTrue(alert instanceof AlertDetailFragment);

		// Goes through the OnBackPressedDispatcher, the same path as the system back key.
		activity.getOnBackPressedDispatcher().onBackPressed();
		idle();
		assertFalse(activity.isMenuOpen());
		assertEquals("ScreenRendererFragment_dashboard", activity.getActiveFragment().getTag());
	}

	@Test
	public void syncStripShowsWhileTheShowSyncs() {
		View strip = activity.findViewById(com.talnora.android.followme.test_show.R.id.screen_status);
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(SyncEngine.SYNC_STARTED));
		idle();
		assertEquals(View.VISIBLE, strip.getVisibility());
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(SyncEngine.SYNC_COMPLETE));
		idle();
		// The strip is set to GONE rather than INVISIBLE once the sync completes, so it frees its
		// layout space.
		assertEquals(View.GONE, strip.getVisibility());
	}

	@Test
	public void navigateBackToDashboardActsOnResume() {
		PanesURILauncher.launchUri(activity, Uri.parse("demo://schedule"), activity.getActiveFragment());
		idle();
		assertEquals("ScreenRendererFragment_schedule", activity.getActiveFragment().getTag());

		// The request is only acted on when the activity resumes: the tag stays "schedule" until
		// pause().resume() runs.
		ScreenRendererActivity.navigateBackToDashboard(activity);
		idle();
		assertEquals("ScreenRendererFragment_schedule", activity.getActiveFragment().getTag());
		controller.pause().resume();
		idle();
		assertEquals("ScreenRendererFragment_dashboard", activity.getActiveFragment().getTag());
	}

	@Test
	public void popLastFragmentSyncPopsTheTopScreenAndThenTellsTheCaller() throws Exception {
		PanesURILauncher.launchUri(activity, Uri.parse("demo://schedule"), activity.getActiveFragment());
		idle();
		// A one-element array lets the anonymous listener record the call from inside its method.
		final boolean[] told = new boolean[1];
		activity.popLastFragmentSync(new PanesActivity.PopFragmentListener() {
			@Override
			public void popFragmentComplete() {
				told[0] = true;
			}
		});
		TestShows.settle();
		assertTrue(told[0]);
		assertEquals("ScreenRendererFragment_dashboard", activity.getActiveFragment().getTag());
	}

	@Test
	public void aClosedScreenTakesNoMoreOfTheAppsBroadcasts() {
		controller.close();
		// sendBroadcast returns false when no receiver matches the action, so false proves that
		// closing the activity unregistered its receiver.
		assertFalse(LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ScreenRendererActivity.NAVIGATE_BACK_TO_DASH_ON_RESUME)));
	}

	@Test
	public void aShowWithoutFeaturesOpensTheDashboard() throws Exception {
		// The show document on disk is rewritten without "features", and forgetShowDocument drops
		// the loaded copy so the second activity reads the changed file.
		JSONObject document = SyncEngine.getShowDocument(context, false);
		document.getJSONObject("show").remove("features");
		SyncEngine.writeFile(SyncEngine.showDocumentFile(context, "demo"), document.toString());
		SyncEngine.forgetShowDocument();
		ScreenRendererActivity second = TestShows.start(ScreenRendererActivity.class,
				new Intent(context, ScreenRendererActivity.class).putExtra("name", "dashboard")).get();
		idle();
		assertEquals("ScreenRendererFragment_dashboard", second.getActiveFragment().getTag());
	}
}
