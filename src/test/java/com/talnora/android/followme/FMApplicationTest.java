/*
 * Tests FMApplication's consent to error reporting and its queueing of the splash screen when the
 * app goes to the background. Reports are observed through Robolectric's log for the Rollbar tag:
 * reported looks for a message that contains both Report and the given text. The first exception
 * raises a consent alert, and nothing is reported until its positive button is clicked. That click
 * also stores acceptErrorReporting in GlobalPrefs. Later reports then go out without a prompt,
 * while a network exception is not reported.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FMApplicationTest {

	@After
	public void tearDown() {
		TestShows.reset();
	}

	private static boolean reported(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Rollbar")) {
			if (item.msg.contains("Report") && item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	private static void awaitDialog() throws InterruptedException {
		// Polls up to 200 times, 10 ms apart (about 2 s), running the main looper until any alert
		// exists.
		for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void anErrorIsReportedOnlyAfterTheUserConsents() throws Exception {
		FragmentActivity activity = TestShows.start(FragmentActivity.class, null).get();
		FMApplication.initRollbar(activity);
		FMApplication.setActivity(activity);

		FMApplication.handleSilentException(new IllegalStateException("first failure"));
		awaitDialog();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("the user is asked first", prompt);
		assertFalse(reported("first failure"));

		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(reported("first failure"));
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("GlobalPrefs", 0).getBoolean("acceptErrorReporting", false));

		// once allowed, reports go out without asking, but network failures never do
		FMApplication.handleSilentException(new java.net.UnknownHostException("offline"));
		FMApplication.reportMessage("plain message");
		// The plain message reaches the log asynchronously, so this waits up to about 1 s for it.
		// The unknown-host exception, handled before it, is then checked as never reported.
		for (int i = 0; i < 100 && !reported("plain message"); i++) {
			Thread.sleep(10);
		}
		assertTrue(reported("plain message"));
		assertFalse(reported("offline"));
	}

	@Test
	public void goingToTheBackgroundQueuesTheSplash() {
		android.content.Context ctx = RuntimeEnvironment.getApplication();
		SplashScreenFragment.Queue.clear(ctx);
		// A resume with true leaves the flag unset; only the stop that follows queues the splash.
		FMApplication.activityResumed(ctx, true);
		assertFalse(ctx.getSharedPreferences("Prefs", 0).getBoolean("splashScreenQueued", false));
		FMApplication.activityStopped(ctx);
		assertTrue(ctx.getSharedPreferences("Prefs", 0).getBoolean("splashScreenQueued", false));
	}
}
