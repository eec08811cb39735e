/*
 * Robolectric test of the boot-to-notification path. BootReceiver schedules an alarm, the alarm's
 * saved intent runs AlertService, and the test checks the posted notification's channel, title,
 * text and tap intent. The demo show is synced from a stub server first; tearDown stops the server
 * and resets TestShows.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.talnora.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlertServiceTest {

	private StubServer server;

	@After
	public void tearDown() {
		server.stop();
		TestShows.reset();
	}

	@Test
	public void theBootAlarmShowsTheNewestAlertWhichOpensTheApp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		server = TestShows.syncDemo(context);
		// the welcome alert went out a minute ago, the others are still to come
		FMDatabase.getDatabase(context).getSQLiteDatabase().execSQL("UPDATE conferenceAlerts SET date = ? WHERE serverId = 'AL1'",
				new Object[] { System.currentTimeMillis() / 1000L - 60 });

		new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The alarm's PendingIntent is unwrapped twice: the AlarmManager shadow gives the next
		// alarm, and the shadow of its operation gives the Intent it would fire.
		Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(AlertService.class.getName(), alarm.getComponent().getClassName());
		// The service runs directly with that intent instead of waiting for the alarm time.
		Robolectric.buildIntentService(AlertService.class, alarm).handleIntent();

		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The alert notification is expected under id 0.
		Notification notification = shadowOf(notifications).getNotification(0);
		// on a channel, without which Android 8 and later show nothing
		assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));
		assertEquals("Welcome to the Demo Show", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Badges are at the north entrance.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The tap must open LaunchScreen with force_sync set to true.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(LaunchScreen.class.getName(), tap.getComponent().getClassName());
		assertTrue(tap.getBooleanExtra("force_sync", false));
	}
}
