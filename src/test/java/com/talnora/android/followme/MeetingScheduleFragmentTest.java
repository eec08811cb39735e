package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.StrictMode;
import android.os.SystemClock;
import android.os.strictmode.Violation;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.talnora.android.followme.events.EventDetailFragment;
import com.talnora.android.followme.test_show.R;
import com.talnora.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class MeetingScheduleFragmentTest {

	private Context context;
	private StubServer server;
	private ScreenRendererActivity activity;

	@Before
	public void openDashboard() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = TestShows.syncDemo(context);
		context.getSharedPreferences("Prefs", 0).edit().putString("FMID", "A100").commit();
		Intent intent = new Intent(context, ScreenRendererActivity.class).putExtra("name", "dashboard");
		activity = TestShows.start(ScreenRendererActivity.class, intent).get();
		TestShows.settle();
	}

	@After
	public void tearDown() {
		// Returns the VM policy to LAX so the leak listener set by one test does not run in later
		// ones.
		StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
		server.stop();
		TestShows.reset();
	}

	/**
	 * Follows the link from the active fragment and returns the fragment that becomes active,
	 * which must be the schedule.
	 */
	private MeetingScheduleFragment open(String link) throws Exception {
		PanesURILauncher.launchUri(activity, Uri.parse(link), activity.getActiveFragment());
		TestShows.settle();
		return (MeetingScheduleFragment) activity.getActiveFragment();
	}

	private void showDay(MeetingScheduleFragment schedule, int day) throws Exception {
		((Spinner) schedule.findViewById(R.id.schdaypicker)).setSelection(day);
		TestShows.settle();
	}

	/** The free slots shown, as start-end in the show's time. */
	private static List<String> slotsShown(MeetingScheduleFragment schedule) {
		// Formats in the show's time zone from FMDatabase, so the expected ranges hold whatever
		// zone the test machine uses.
		SimpleDateFormat time = new SimpleDateFormat("HH:mm");
		time.setTimeZone(FMDatabase.getTimeZone(schedule.activity));
		List<String> slots = new ArrayList<String>();
		// Only entries with a meetingBlock count, so bookmarked sessions in the same list are
		// skipped.
		for (ScheduleEntry entry : schedule.dataSource.getCurrentEntries()) {
			if (entry.meetingBlock != null) {
				slots.add(time.format(entry.meetingBlock.start) + "-" + time.format(entry.meetingBlock.end));
			}
		}
		return slots;
	}

	/** Draws the day and taps the entry drawn at that place: x as a share of the width, y a time. */
	private static void tap(ScheduleView view, float xShare, long epochSeconds) {
		// The bitmap is only a drawing target, 10 pixels high, and its pixels are never read.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), 10, Bitmap.Config.ARGB_8888)));
		// One hour's height in pixels. y is the hours since the shown day's start times that
		// height, so 10:15 gives 10.25 × hour.
		float hour = ScheduleView.HOUR_RENDER_HEIGHT * view.getResources().getDisplayMetrics().density;
		float y = (epochSeconds - view.dataSource.getCurrentDate().getTime() / 1000) / 3600f * hour;
		float x = view.getWidth() * xShare;
		long now = SystemClock.uptimeMillis();
		// A down and an up 50 ms later at the same spot make one tap.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private int count(Class<?> type) {
		int found = 0;
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			// Counts the fragments of the type held by the manager, so the tests can insist on
			// exactly one request form.
			found += type.isInstance(fragment) ? 1 : 0;
		}
		return found;
	}

	@Test
	public void exhibitorsFreeSlotsShowByDayAndATappedSlotIsRequested() throws Exception {
		MeetingScheduleFragment schedule = open("demo://requestMeeting?exhibitor=EX1");
		Spinner days = (Spinner) schedule.findViewById(R.id.schdaypicker);
		// The exhibitor has two days.
		assertEquals(2, days.getCount());
		// before the show the schedule opens on its last day
		assertEquals(1, days.getSelectedItemPosition());
		assertEquals("[10:00-11:30]", slotsShown(schedule).toString());

		showDay(schedule, 0);
		// both staff members' slots, the touching ones joined and the busy time cut out
		assertEquals("[10:00-11:00, 14:00-14:20, 15:00-15:30]", slotsShown(schedule).toString());

		// 1907330400 is the start the test later reads back from meetings. Adding 1800 taps half
		// an hour into the first day's 10:00-11:00 block.
		tap((ScheduleView) schedule.findViewById(R.id.schscheduleview), 0.5f, 1907330400L + 1800);
		TestShows.settle();
		assertEquals(1, count(MeetingRequestDetailFragment.class));
		MeetingRequestDetailFragment request = (MeetingRequestDetailFragment) activity.getActiveFragment();
		((EditText) request.findViewById(R.id.request_note)).setText("Grippers for our line");
		((Button) request.findViewById(R.id.request_send)).performClick();
		TestShows.settle();

		// After sending, the toast text is localized through SyncEngine and the screen returns to
		// the dashboard fragment.
		assertEquals(SyncEngine.localizeString(context, "Meeting Request Sent"), ShadowToast.getTextOfLatestToast());
		assertEquals("ScreenRendererFragment_dashboard", activity.getActiveFragment().getTag());
		// The booked row is named for the exhibitor, starts at the block start and spans the whole
		// 60-minute block, with status accepted.
		Cursor meeting = UserDatabase.getDatabase(context).rawQuery("SELECT name, date, duration, status FROM meetings", null);
		assertTrue(meeting.moveToFirst());
		assertEquals("Meeting with Acme Robotics", meeting.getString(0));
		assertEquals(1907330400L, meeting.getLong(1));
		assertEquals(60, meeting.getInt(2));
		assertEquals("accepted", meeting.getString(3));
		meeting.close();
	}

	@Test
	public void slotsShowAtTheirHoursOnTheScreenAndATapThereOpensOneRequest() throws Exception {
		MeetingScheduleFragment schedule = open("demo://requestMeeting?exhibitor=EX1");
		ScheduleView view = (ScheduleView) schedule.findViewById(R.id.schscheduleview);
		View screen = schedule.findViewById(R.id.schscrollview);
		float hour = ScheduleView.HOUR_RENDER_HEIGHT * view.getResources().getDisplayMetrics().density;
		// The view is 24 hours tall at the density-scaled hour height.
		assertEquals((int) (24 * hour), view.getHeight());
		// scrolled to the first slot's hour (10:00); a finger at 10:15 on the screen
		assertEquals((int) hour * 10, screen.getScrollY());
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		long now = SystemClock.uptimeMillis();
		// The view is first drawn at full height. The touches go to the scroll view in screen
		// coordinates, so hour / 4 below the top of a view scrolled to 10:00 is 10:15, inside the
		// first slot.
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, screen.getWidth() / 2f, hour / 4, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, screen.getWidth() / 2f, hour / 4, 0));
		TestShows.settle();
		assertEquals(1, count(MeetingRequestDetailFragment.class));
	}

	@Test
	public void aBlockJoinedFromTwoStaffMembersSlotsIsBookedWithBoth() throws Exception {
		MeetingScheduleFragment schedule = open("demo://requestMeeting?exhibitor=EX1");
		// the last day's 10:00-11:30: Sam's slot, then Robin's two
		tap((ScheduleView) schedule.findViewById(R.id.schscheduleview), 0.5f, 1907416800L + 600);
		TestShows.settle();
		((Button) ((MeetingRequestDetailFragment) activity.getActiveFragment()).findViewById(R.id.request_send)).performClick();
		TestShows.settle();
		assertEquals(SyncEngine.localizeString(context, "Meeting Request Sent"), ShadowToast.getTextOfLatestToast());
		Cursor booked = UserDatabase.getDatabase(context).rawQuery("SELECT duration, (SELECT group_concat(attendeeId) FROM meetingAttendees) FROM meetings", null);
		assertTrue(booked.moveToFirst());
		// 1907416800 is 86400 s, one day, after the first day's block start. Tapping 600 s in hits
		// the joined 10:00-11:30 block, so the booking covers all 90 minutes and lists A100 with
		// both S201 and S202.
		assertEquals(90, booked.getInt(0));
		assertEquals("A100,S201,S202", booked.getString(1));
		booked.close();
	}

	@Test
	public void oneStaffMembersDayShowsBookmarksBesideSlotsAndATakenSlotIsRefused() throws Exception {
		// A bookmark of session E2 puts it in the staff member's day beside the free slots.
		ContentValues bookmark = new ContentValues();
		bookmark.put("scheduleServerId", "E2");
		UserDatabase.getDatabase(context).insert("userScheduleItems", null, bookmark);
		MeetingScheduleFragment schedule = open("demo://requestMeeting?exhibitor=EX1&attendee=S201");
		showDay(schedule, 0);
		// With attendee=S201 only that member's slots show, and the touching 10:00 and 10:30 slots
		// stay separate.
		assertEquals("[10:00-10:30, 10:30-11:00, 14:00-14:20]", slotsShown(schedule).toString());
		ScheduleView view = (ScheduleView) schedule.findViewById(R.id.schscheduleview);

		// the session (10:30-11:15) and the slot at 10:30 share the width
		tap(view, 0.35f, 1907332200L + 600);
		TestShows.settle();
		assertEquals(0, count(MeetingRequestDetailFragment.class));
		assertTrue(activity.getActiveFragment() instanceof EventDetailFragment);
		assertTrue(shadowOf(((EventDetailFragment) activity.getActiveFragment()).webView).getLastLoadDataWithBaseURL().data.contains("Intro to Machine Vision"));

		activity.getOnBackPressedDispatcher().onBackPressed();
		TestShows.settle();
		schedule = (MeetingScheduleFragment) activity.getActiveFragment();
		showDay(schedule, 0);
		// After going back, the schedule is fetched again and day 0 is reselected. At x 0.95 the
		// same time hits the slot.
		tap((ScheduleView) schedule.findViewById(R.id.schscheduleview), 0.95f, 1907332200L + 600);
		TestShows.settle();
		assertEquals(1, count(MeetingRequestDetailFragment.class));

		// someone else books that time first
		SyncEngine.http("POST", server.url() + "/api/demo/meetingRequest?fmid=A101",
				"{\"exhibitor_id\":\"EX1\",\"attendee_id\":\"S201\",\"start\":1907332200,\"end\":1907334000}");
		// The stub request came from device A101 for the same staff member and times, so this send
		// is refused and the form stays open.
		MeetingRequestDetailFragment request = (MeetingRequestDetailFragment) activity.getActiveFragment();
		((Button) request.findViewById(R.id.request_send)).performClick();
		TestShows.settle();
		assertEquals(SyncEngine.localizeString(context, "This time is no longer available."), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.getActiveFragment() instanceof MeetingRequestDetailFragment);
	}

	@Test
	public void aStaffMemberTheExhibitorDoesNotListHasNoDays() throws Exception {
		// A100 is a visitor, no staff member of EX1
		MeetingScheduleFragment schedule = open("demo://requestMeeting?exhibitor=EX1&attendee=A100");
		// With no days the date list is empty and the spinner has nothing to pick.
		assertTrue(schedule.dateList.isEmpty());
		assertEquals(0, ((Spinner) schedule.findViewById(R.id.schdaypicker)).getCount());
	}

	@Test
	public void drawingTheDayLeavesNoQueryOfABookmarkOpen() throws Exception {
		ContentValues bookmark = new ContentValues();
		bookmark.put("scheduleServerId", "E2");
		UserDatabase.getDatabase(context).insert("userScheduleItems", null, bookmark);
		PanesURILauncher.launchUri(activity, Uri.parse("demo://requestMeeting?exhibitor=EX1&attendee=S201"), activity.getActiveFragment());
		TestShows.settle();
		MeetingScheduleFragment schedule = (MeetingScheduleFragment) activity.getActiveFragment();
		((Spinner) schedule.findViewById(R.id.schdaypicker)).setSelection(0);
		TestShows.settle();
		ScheduleView view = (ScheduleView) schedule.findViewById(R.id.schscheduleview);

		// the platform's own report of a cursor that was never closed, made when it is collected
		final List<String> leaked = new ArrayList<String>();
		// The executor runs the listener on the reporting thread. Only leaks whose message
		// contains the status query are kept, under the list's lock, since finalization may report
		// from another thread.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyListener(new Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		}, new StrictMode.OnVmViolationListener() {
			@Override
			public void onVmViolation(Violation violation) {
				synchronized (leaked) {
					if (violation.getMessage().contains("SELECT status FROM meetings")) leaked.add(violation.getMessage());
				}
			}
		}).build());
		for (int i = 0; i < 3; i++) {
			// The day is drawn three times so that any cursor the drawing leaves open has three
			// chances to leak.
			view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), 10, Bitmap.Config.ARGB_8888)));
		}
		for (int round = 0; round < 20; round++) {
			// A leaked cursor is reported only when it is collected and finalized. Collection is
			// forced up to 20 times and stops at the first report.
			System.gc();
			System.runFinalization();
			synchronized (leaked) {
				if (!leaked.isEmpty()) break;
			}
		}
		synchronized (leaked) {
			// Comparing with "[]" puts any leaked message into the failure text.
			assertEquals("[]", leaked.toString());
		}
	}

	@Test
	public void aStaffMemberWhoseSlotsAreAllBusyShowsTheirDayWithNoSlot() throws Exception {
		// S203 has one day whose slots are all busy, so the day stays listed but no block shows.
		MeetingScheduleFragment schedule = open("demo://requestMeeting?exhibitor=EX1&attendee=S203");
		assertEquals(1, ((Spinner) schedule.findViewById(R.id.schdaypicker)).getCount());
		assertTrue(slotsShown(schedule).isEmpty());
	}
}
