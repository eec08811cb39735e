/*
 * Robolectric tests for beacon alerts. They check that ranging the demo show's beacon through
 * BeaconRanging.beaconInRange records a row in triggeredBeaconAlerts and posts a notification, and
 * that this happens only inside the alert's time window, at or under its trigger distance and
 * outside its repeat period. Opening that notification or an alert link shows AlertDetailFragment,
 * marks the trigger read and clears only that alert's notification. The debug list screens show
 * the beacon and its alert. setUp syncs the demo show, declares Bluetooth LE and starts the
 * dashboard. tearDown stops beacon monitoring before it stops the server and resets TestShows, and
 * the helpers read results from the notification shadow and the user database.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talnora.android.followme.test_show.R;
import com.talnora.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The demo show's beacon "Booth 101" (alert BA1, triggered near or nearer, again after 60
 * minutes) heard by the device while the app is open.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconAlertsTest {

	/**
	 * Every ranging call passes this UUID with major 1 and minor 101, which is the beacon identity
	 * the tests expect to reach alert BA1.
	 */
	private static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

	private Context context;
	private StubServer server;
	private ActivityController<ScreenRendererActivity> controller;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// The server is kept so that tearDown can stop it after each test.
		server = TestShows.syncDemo(context);
		// the device has Bluetooth LE
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// The controller is kept so tests can deliver new intents to the running activity and
		// reach its fragment manager.
		controller = TestShows.start(ScreenRendererActivity.class,
				new Intent(context, ScreenRendererActivity.class).putExtra("name", "dashboard"));
		// Under the paused looper, queued main-thread work such as fragment transactions runs only
		// when idled, so the dashboard is fully built here.
		idle();
	}

	@After
	public void tearDown() {
		// Monitoring is stopped and the looper drained first, so that its queued main-thread work
		// runs before the server stops and the shared show state is reset.
		FMApplication.stopMonitoringBeacons(context);
		idle();
		server.stop();
		TestShows.reset();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The show is on: the alert's time has come. */
	private void duringTheAlert() {
		// Times are epoch seconds, and the window spans one hour either side of now: if now is
		// 5000000, it runs from 4996400 to 5003600. The UPDATE has no WHERE clause, so it moves
		// every alert row, including one inserted earlier in the same test.
		long now = System.currentTimeMillis() / 1000L;
		FMDatabase.getDatabase(context).getSQLiteDatabase().execSQL("UPDATE beaconAlerts SET startTime = ?, endTime = ?",
				new Object[] { now - 3600, now + 3600 });
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private List<Long> triggerDates() {
		List<Long> dates = new ArrayList<Long>();
		// Each row is one firing of BA1, so the list size is the number of triggers; the cursor is
		// closed before returning.
		Cursor triggered = UserDatabase.getDatabase(context).rawQuery("SELECT triggerDate FROM triggeredBeaconAlerts WHERE serverId = 'BA1'", null);
		while (triggered.moveToNext()) {
			dates.add(triggered.getLong(0));
		}
		triggered.close();
		return dates;
	}

	private Fragment menuFragment() {
		// Alert details open in the menu_frame container, so the fragment found there is what the
		// user sees.
		return controller.get().getSupportFragmentManager().findFragmentById(R.id.menu_frame);
	}

	@Test
	public void aRangedBeaconTriggersItsAlertWhoseNotificationOpensTheAlert() throws Exception {
		duringTheAlert();
		// A range of "near" meets the near-or-nearer distance while the window covers now.
		BeaconRanging.beaconInRange(context, UUID, 1, 101, "near");

		assertEquals(1, triggerDates().size());
		assertEquals(1, notifications().size());
		Notification notification = notifications().get(0);
		assertEquals("Welcome to Acme", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		// The PendingIntent's saved intent is handed to the live activity, as a tap on the
		// notification would do, and the idle lets the resulting fragment transaction commit.
		controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
		idle();
		assertTrue(menuFragment() instanceof AlertDetailFragment);
		String page = AlertDetailFragmentTest.pageOf(menuFragment());
		assertTrue(page.contains("See the gripper demo at booth 101."));
		assertTrue(page.contains("demo://exhibitor?exhibitor=EX1"));
		// The only trigger row must have its read flag set to 1 once its detail page has been
		// shown.
		Cursor read = UserDatabase.getDatabase(context).rawQuery("SELECT read FROM triggeredBeaconAlerts", null);
		assertTrue(read.moveToFirst());
		assertEquals(1, read.getInt(0));
		read.close();
	}

	@Test
	public void anAlertTriggersOnlyInItsTimeWithinItsDistanceAndNotAgainWithinItsRepeat() {
		// the show's days are still to come
		BeaconRanging.beaconInRange(context, UUID, 1, 101, "immediate");
		// Before duringTheAlert runs, the synced window does not cover now, so even the closest
		// distance records nothing.
		assertTrue(triggerDates().isEmpty());

		duringTheAlert();
		// "far" is beyond near-or-nearer and records nothing. "immediate" then triggers, and a
		// following "near" falls inside the 60-minute repeat, so the counts stay at one trigger
		// and one notification.
		BeaconRanging.beaconInRange(context, UUID, 1, 101, "far");
		assertTrue(triggerDates().isEmpty());
		BeaconRanging.beaconInRange(context, UUID, 1, 101, "immediate");
		assertEquals(1, triggerDates().size());
		BeaconRanging.beaconInRange(context, UUID, 1, 101, "near");
		assertEquals(1, triggerDates().size());
		assertEquals(1, notifications().size());
	}

	@Test
	public void eachAlertOfASightingHasItsOwnNotificationThatOpeningItClears() throws Exception {
		// the beacon has a second alert
		FMDatabase.getDatabase(context).getSQLiteDatabase().execSQL("INSERT INTO beaconAlerts SELECT 'BA2', beaconId, 'Second', description,"
				+ " exhibitorId, triggerDistance, startTime, endTime, repeatDuration, type, actionUrl, deleted FROM beaconAlerts WHERE serverId = 'BA1'");
		duringTheAlert();
		BeaconRanging.beaconInRange(context, UUID, 1, 101, "near");
		assertEquals(2, notifications().size());

		// The alert id in the link is the serverId, an underscore and the stored trigger date, so
		// it names BA1's own trigger; opening it leaves only BA2's notification.
		PanesURILauncher.launchUri(controller.get(), Uri.parse("demo://alert?alert=BA1_" + triggerDates().get(0) + "&type=beaconAlert"),
				controller.get().getActiveFragment());
		idle();
		assertTrue(AlertDetailFragmentTest.pageOf(menuFragment()).contains("Welcome to Acme"));
		assertEquals(1, notifications().size());
		assertEquals("Second", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	/**
	 * The launcher only records the started intent, so the screen is started here by hand with
	 * that intent. Its list adapter arrives asynchronously, so the loop idles the main looper and
	 * sleeps 20 ms up to 250 times (about five seconds) until an adapter is set. The screen must
	 * hold exactly one row, which is built through getView with no view to reuse.
	 */
	private View firstRow(Class<? extends TimedDualPaneActivity> screen, String link) throws InterruptedException {
		PanesURILauncher.launchUri(controller.get(), Uri.parse(link), controller.get().getActiveFragment());
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		ListView list = TestShows.start(screen, started).get().findViewById(android.R.id.list);
		for (int i = 0; i < 250 && list.getAdapter() == null; i++) {
			idle();
			Thread.sleep(20);
		}
		assertEquals(1, list.getAdapter().getCount());
		return list.getAdapter().getView(0, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void theDebugListsShowTheBeaconsAndTheirAlerts() throws Exception {
		// A range at "far" fires no alert, since no window was set, but it still gives the beacon
		// the last-detected time checked below.
		BeaconRanging.beaconInRange(context, UUID, 1, 101, "far");

		View beacon = firstRow(BeaconList.class, "demo://beaconList");
		assertEquals("Name: Booth 101", text(beacon, R.id.tv_4));
		assertEquals("Physical label: A-101", text(beacon, R.id.tv_11));
		assertTrue(text(beacon, R.id.tv_10).matches("Last detected: \\d\\d:\\d\\d:\\d\\d"));
		assertEquals(View.GONE, beacon.findViewById(R.id.tv_9).getVisibility());

		View alert = firstRow(BeaconMessagesList.class, "demo://beaconMessagesList");
		assertEquals("ServerId: BA1", text(alert, R.id.tv_1));
		assertEquals("Title: Welcome to Acme", text(alert, R.id.tv_6));
		assertEquals("Message: See the gripper demo at booth 101.", text(alert, R.id.tv_7));
		assertEquals("Trigger distance: near", text(alert, R.id.tv_11));
		assertTrue(text(alert, R.id.tv_9).matches("Start time: \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void aRowTappedWhileTheListReloadsIsTheBeaconItShows() throws Exception {
		View row = firstRow(BeaconList.class, "demo://beaconList");
		// The row was inflated with the BeaconList activity as its context, which gives the test
		// that screen.
		BeaconList screen = (BeaconList) row.getContext();
		// the beacon leaves the show's data, and the user swipes to reload
		FMDatabase.getDatabase(context).getSQLiteDatabase().execSQL("DELETE FROM beacons");
		// onRefresh starts reading the list again from a database that now holds no beacons.
		screen.onRefresh();
		// the new list is read, not yet shown, when the user taps the row still shown
		CountDownLatch read = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs its tasks one at a time in order, so this countdown runs only after
		// work queued before it. Once the latch opens, the reload's read is done, but its result
		// has not yet been posted to the main looper.
		AsyncTask.SERIAL_EXECUTOR.execute(read::countDown);
		assertTrue(read.await(10, TimeUnit.SECONDS));
		// The click targets position 0 of the list still shown. The idle that follows delivers the
		// new, empty result, which must leave the empty view visible.
		screen.listView.performItemClick(row, 0, 0);
		idle();
		assertEquals(View.VISIBLE, screen.empty.getVisibility());
	}
}
