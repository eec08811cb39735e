/*
 * Tests the personal QR code screen that the qrCode link opens from the dashboard. The user id
 * A100 is set before syncing so the sync runs for that user. A profile stored in the Prefs
 * preferences decides whether the screen opens or a dialog sends the user to fill out and publish
 * the profile. Other tests delete the cached code image to reach the dialog that offers a sync,
 * once from the main thread and once from another thread.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.talnora.android.followme.myprofile.MyProfileFragment;
import com.talnora.android.followme.myprofile.MyProfileRepository;
import com.talnora.android.followme.test_show.R;
import com.talnora.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class QRCodeFragmentTest {

	private Context context;
	private StubServer server;
	private ScreenRendererActivity activity;

	@Before
	public void syncTheShowForAUser() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Set before syncDemo so the sync runs for this user.
		SyncEngine.setFmid(context, "A100");
		server = TestShows.syncDemo(context);
		activity = TestShows.start(ScreenRendererActivity.class,
				new Intent(context, ScreenRendererActivity.class).putExtra("name", "dashboard")).get();
		idle();
	}

	@After
	public void tearDown() {
		server.stop();
		TestShows.reset();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void enterProfile(boolean published) {
		// commit rather than apply, so the values are on disk before the link is launched.
		context.getSharedPreferences("Prefs", 0).edit().putString(MyProfileRepository.FIRST_NAME, "Dana")
				.putString(MyProfileRepository.LAST_NAME, "Demo").putString(MyProfileRepository.EMAIL, "dana@northwind.example")
				.putBoolean(MyProfileRepository.PUBLISHED, published).commit();
	}

	@Test
	public void myQrCodeShowsWhenTheProfileIsPublished() throws Exception {
		enterProfile(true);
		PanesURILauncher.launchUri(activity, Uri.parse("demo://qrCode"), activity.getActiveFragment());
		idle();
		QRCodeFragment qr = (QRCodeFragment) activity.getActiveFragment();
		// Opening the code raises the window's screen brightness to exactly 100.
		assertEquals(100f, activity.getWindow().getAttributes().screenBrightness, 0f);

		// the code the sync fetched from the server, drawn by the image loader
		ImageView code = qr.getView().findViewById(R.id.qrcode);
		// The image loader draws the code asynchronously. This polls up to 300 times with 10 ms
		// sleeps.
		for (int i = 0; i < 300 && code.getDrawable() == null; i++) {
			Thread.sleep(10);
			idle();
		}
		assertNotNull(code.getDrawable());
		assertEquals(240, code.getDrawable().getIntrinsicWidth());
	}

	@Test
	public void myQrCodeAsksForTheProfileWhichMyProfileFillsOutAndPublishes() {
		PanesURILauncher.launchUri(activity, Uri.parse("demo://qrCode"), activity.getActiveFragment());
		idle();
		// Without a published profile the link leaves the active screen unchanged and shows a
		// dialog instead.
		assertFalse(activity.getActiveFragment() instanceof QRCodeFragment);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("You must fill out and publish your profile to use this feature.", shadowOf(dialog).getMessage());
		// The neutral button opens MyProfile as the active fragment.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		View profile = ((MyProfileFragment) activity.getActiveFragment()).getView();
		((EditText) profile.findViewById(R.id.profile_first_name)).setText("Dana");
		((EditText) profile.findViewById(R.id.profile_last_name)).setText("Demo");
		((EditText) profile.findViewById(R.id.profile_email)).setText("dana@northwind.example");
		// Ticking published before saving is what lets the second launch open the code.
		profile.findViewById(R.id.profile_published).performClick();
		profile.findViewById(R.id.profile_save).performClick();
		idle();
		PanesURILauncher.launchUri(activity, Uri.parse("demo://qrCode"), activity.getActiveFragment());
		idle();
		assertTrue(activity.getActiveFragment() instanceof QRCodeFragment);
	}

	@Test
	public void syncInTheNoCodeDialogSyncsTheShowAndStoresTheCode() throws Exception {
		enterProfile(true);
		String code = SyncEngine.getProfileQRCodeUrl(context);
		// Deleting the cached file makes the screen find no code, which brings up the no-code
		// dialog.
		ImageCaching.cacheFile(context, code).delete();
		PanesURILauncher.launchUri(activity, Uri.parse("demo://qrCode"), activity.getActiveFragment());
		idle();
		// The positive button is the sync choice. It starts LaunchScreen instead of syncing in
		// place.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent sync = shadowOf(activity).getNextStartedActivity();
		assertEquals(LaunchScreen.class.getName(), sync.getComponent().getClassName());
		// The files directory reports 50000 free blocks out of 100000 while the launch screen
		// runs.
		ShadowStatFs.registerStats(context.getFilesDir(), 100000, 50000, 50000);
		TestShows.start(LaunchScreen.class, sync);
		// The next activity must be started with user_sync true, and by then the code must be back
		// in the cache.
		assertTrue(LaunchScreenTest.nextStarted().getBooleanExtra("user_sync", false));
		assertNotNull(ImageCaching.localURLForURL(context, code, false));
	}

	@Test
	public void calledOffTheUiThreadWithoutTheCodeTheSyncOfferStillShows() throws Exception {
		enterProfile(true);
		ImageCaching.cacheFile(context, SyncEngine.getProfileQRCodeUrl(context)).delete();
		final Fragment parent = activity.getActiveFragment();
		// The other thread cannot throw into the test, so it hands any failure back through this
		// one-element array.
		final Throwable[] failure = new Throwable[1];
		Thread caller = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					QRCodeFragment.openUserQrCode(activity, parent);
				} catch (Throwable t) {
					failure[0] = t;
				}
			}
		});
		caller.start();
		// join makes the thread's work finish before the looper is drained, so idle shows the
		// dialog that the thread posted.
		caller.join();
		idle();
		assertNull(failure[0]);
		assertEquals("Error Retrieving QR Code", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
