/*
 * Drives account deletion end to end under Robolectric against a stub server. A demo show is
 * synced with one logged action, then the deleteAccount link is opened from the dashboard. The
 * dialog fragment's WebView must be pointed at the server's delete page for the current fmid, and
 * the server's redirect link is handed back to that WebView. The first test then waits for the
 * device to clear the fmid, the userActions table and the userDeleted preference, and to show a
 * confirmation alert. The second test checks that the dialog loads the same page again after the
 * activity is recreated.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.talnora.android.followme.Sync.ClientSyncManager;
import com.talnora.android.followme.test_show.R;
import com.talnora.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DeleteUserFragmentTest {

	/**
	 * Set by each test from TestShows.syncDemo and stopped in tearDown.
	 */
	private StubServer server;

	@After
	public void tearDown() {
		server.stop();
		TestShows.reset();
	}

	@Test
	public void deletingTheAccountRemovesTheUsersDataOnTheServerAndThenOnTheDevice() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		server = TestShows.syncDemo(context);
		UserDatabase.logAction(context, "Opened the schedule");
		// The sync sends the logged action, so the server holds data for this fmid before the
		// deletion starts.
		ClientSyncManager.sync(context);
		String fmid = SyncEngine.getFmid(context);
		assertNotNull(server.getUserData(fmid));

		Intent intent = new Intent(context, ScreenRendererActivity.class).putExtra("name", "dashboard");
		ScreenRendererActivity activity = TestShows.start(ScreenRendererActivity.class, intent).get();
		PanesURILauncher.launchUri(activity, Uri.parse("demo://deleteAccount"), null);
		// Runs the main-looper work posted by launchUri, so the fragment tagged dialog exists and
		// its WebView has been given a URL.
		shadowOf(Looper.getMainLooper()).idle();
		Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("dialog");
		WebView webView = dialog.getView().findViewById(R.id.webview);
		String page = shadowOf(webView).getLastLoadedUrl();
		// Only the prefix is fixed, because a query follows the fmid, e.g. server URL +
		// /demo/delete/A101?...; the whole URL is passed as the failure message.
		assertTrue(page, page.startsWith(server.url() + "/demo/delete/" + fmid + "?"));

		// the user confirms on the server's page; it deletes the data and sends the app its link
		String redirect = WebNavigation.redirectOf(page, null);
		assertEquals("demo://deleteUser", redirect);
		assertNull(server.getUserData(fmid));
		assertTrue(WebNavigation.navigate(webView, redirect));

		// The device-side deletion completes asynchronously. The loop alternates running the main
		// looper with 20 ms sleeps, up to 500 times (about 10 s), until the stored fmid is empty.
		for (int i = 0; i < 500 && SyncEngine.getFmid(context).length() > 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals("", SyncEngine.getFmid(context));
		assertFalse(context.getSharedPreferences("Prefs", 0).contains("userDeleted"));
		Cursor actions = UserDatabase.getDatabase(context).rawQuery("SELECT * FROM userActions", null);
		assertEquals(0, actions.getCount());
		actions.close();
		AlertDialog told = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Data Deleted", shadowOf(told).getTitle().toString());
	}

	@Test
	public void theDialogShowsItsPageAgainAfterTheScreenIsRecreated() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		server = TestShows.syncDemo(context);
		ActivityController<ScreenRendererActivity> controller = TestShows.start(ScreenRendererActivity.class,
				new Intent(context, ScreenRendererActivity.class).putExtra("name", "dashboard"));
		PanesURILauncher.launchUri(controller.get(), Uri.parse("demo://deleteAccount"), null);
		shadowOf(Looper.getMainLooper()).idle();
		// e.g. the device is turned
		controller.recreate();
		// Runs the work posted by the recreate, so the restored dialog fragment on the new
		// activity has loaded its page again.
		shadowOf(Looper.getMainLooper()).idle();
		Fragment dialog = controller.get().getSupportFragmentManager().findFragmentByTag("dialog");
		WebView webView = dialog.getView().findViewById(R.id.webview);
		String page = shadowOf(webView).getLastLoadedUrl();
		assertTrue(page, page.startsWith(server.url() + "/demo/delete/" + SyncEngine.getFmid(context) + "?"));
	}
}
