/*
 * Feeds messages straight into the messaging service's onMessageReceived and onNewToken. It checks
 * the notifications posted, the route a tap takes into the app, the stored token and the
 * background sync queued through WorkManager. Setup syncs the demo show from a stub server and
 * installs Play services packages before the service is created. Tests that need WorkManager start
 * it on a single-thread executor. tearDown then shuts that executor down and clears WorkManager's
 * static instance so the next test can initialise it again.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.messaging.RemoteMessage;
import com.talnora.android.followme.test_show.R;
import com.talnora.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Push messages as the messaging service delivers them, on a device with Play services.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationServiceTest {

	private Context context;
	private StubServer server;
	private PushNotificationService service;
	/**
	 * Set only by startWorkManager. tearDown uses null to tell whether WorkManager needs undoing.
	 */
	private ExecutorService workExecutor;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = TestShows.syncDemo(context);
		// The packages must exist before setupService creates the service.
		installPlayServices();
		service = Robolectric.setupService(PushNotificationService.class);
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		TestShows.reset();
		if (workExecutor != null) {
			workExecutor.shutdownNow();
			// WorkManager.initialize refuses a second call while a default instance exists, so the
			// delegate and the static field are both cleared.
			WorkManagerImpl.setDelegate(null);
			Field instance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	/**
	 * Play services and the Play Store as a device has them: signed with Google's certificate,
	 * which the library checks (the certificate is taken from the library's own list).
	 */
	private void installPlayServices() throws Exception {
		// The certificate bytes are read by reflection from the first entry of the library's own
		// list of known certificates, so the installed packages pass its signature check.
		Field known = Class.forName("com.google.android.gms.common.zzm").getDeclaredField("zza");
		known.setAccessible(true);
		Method bytes = Class.forName("com.google.android.gms.common.zzj").getDeclaredMethod("zzf");
		bytes.setAccessible(true);
		byte[] certificate = (byte[]) bytes.invoke(((Object[]) known.get(null))[0]);
		// Both packages are installed enabled, with the same version code and signature.
		for (String name : new String[] { "com.google.android.gms", "com.android.vending" }) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			info.versionCode = 240000000;
			info.signatures = new Signature[] { new Signature(certificate) };
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = name;
			info.applicationInfo.enabled = true;
			shadowOf(context.getPackageManager()).installPackage(info);
		}
	}

	/**
	 * Builds a message from a flat list of key, value pairs. A non-null body adds the notification
	 * keys, and null gives a data-only message. An odd number of data strings throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static RemoteMessage message(String body, String... data) {
		Bundle bundle = new Bundle();
		if (body != null) {
			bundle.putString("gcm.n.e", "1");
			bundle.putString("gcm.n.body", body);
		}
		for (int i = 0; i < data.length; i += 2) {
			bundle.putString(data[i], data[i + 1]);
		}
		return new RemoteMessage(bundle);
	}

	private Notification onlyNotification() {
		// Fails unless exactly one notification was posted.
		List<Notification> posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, posted.size());
		return posted.get(0);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void anAlertShowsANotificationThatOpensTheAlert() throws Exception {
		service.onMessageReceived(message("Live demo at booth 101", "type", "alert", "alert_id", "AL2", "abbreviation", "demo"));
		Notification notification = onlyNotification();
		assertEquals("Live demo at booth 101", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// the tap starts the app from its launcher with the alert's link
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		TestShows.start(LaunchScreen.class, tap);
		Intent main = null;
		// The launch screen hands on to the main activity. This loop picks up that started intent,
		// polling up to 500 times with 20 ms sleeps.
		for (int i = 0; i < 500 && main == null; i++) {
			idle();
			main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			Thread.sleep(20);
		}
		assertNotNull(main);
		ScreenRendererActivity activity = TestShows.start(ScreenRendererActivity.class, main).get();
		// One second of looper time lets the alert fragment settle into the menu frame.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Fragment alert = activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		assertTrue(alert instanceof AlertDetailFragment);
		assertTrue(AlertDetailFragmentTest.pageOf(alert).contains("Acme shows its new gripper at 2 pm."));
	}

	private void startWorkManager() {
		workExecutor = Executors.newSingleThreadExecutor();
		// as androidx.startup would at the app's start, in the app's own process
		WorkManager.initialize(context, new Configuration.Builder().setExecutor(workExecutor).setTaskExecutor(workExecutor)
				.setDefaultProcessName(context.getPackageName()).build());
	}

	@Test
	public void aMessageShowsANotificationAndRunsTheClientSyncThroughTheWorker() throws Exception {
		startWorkManager();
		// the device is online and its battery is not low: the work waits for both
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
		shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		// Attaching the capabilities to the active network makes the device look online with
		// validated internet.
		shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
		// The broadcast is sticky, so a receiver registered later still reads a level of 80 out of
		// 100, discharging.
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
		// There is no user id yet, so only the client sync run by the worker can set one.
		assertEquals("", SyncEngine.getFmid(context));

		service.onMessageReceived(message("Doors open at 9", "type", "message"));
		assertEquals("Message received: Doors open at 9", onlyNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		WorkInfo.State state = null;
		// The worker runs on workExecutor. This polls the state of the first work item with the
		// service's tag for up to 250 rounds of 20 ms until it reaches SUCCEEDED.
		for (int i = 0; i < 250 && state != WorkInfo.State.SUCCEEDED; i++) {
			idle();
			List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosByTag("PushNotificationService").get();
			state = work.isEmpty() ? null : work.get(0).getState();
			Thread.sleep(20);
		}
		assertEquals(WorkInfo.State.SUCCEEDED, state);
		String fmid = SyncEngine.getFmid(context);
		assertFalse("the client sync got the user's id", fmid.isEmpty());
		// The stub server now holds data for the id that the sync received.
		assertNotNull(server.getUserData(fmid));
	}

	@Test
	public void aNewTokenIsStoredAndSentToTheServer() {
		service.onNewToken("token-42");
		assertEquals("token-42", PushNotificationService.getRegistrationId(context, null));
		// The token reaches the stub server under the user's id directly from onNewToken, with no
		// looper idling or worker in between.
		assertEquals("token-42", server.getToken(SyncEngine.getFmid(context)));
	}

	@Test
	public void aDataOnlyMessageQueuesTheBackgroundSyncSilently() throws Exception {
		startWorkManager();
		// content-available with no body makes a data-only message.
		service.onMessageReceived(message(null, "content-available", "1"));
		// Exactly one work item is queued under the service's tag, and no notification is posted.
		assertEquals(1, WorkManager.getInstance(context).getWorkInfosByTag("PushNotificationService").get().size());
		assertTrue(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
	}
}
