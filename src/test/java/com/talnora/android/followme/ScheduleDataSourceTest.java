/*
 * Checks ScheduleDataSource against rows written straight into the user database. Each test
 * inserts items or bookmarks, builds a source, sets meeting slots and a current date, calls
 * updateLists and reads the adapter or entry list it produced. setUp shifts the JVM's default time
 * zone so that the current instant falls near local noon, and installs a show from an empty JSON
 * object. tearDown restores both, so items a few hours from now stay on the same day.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.MeetingBlock;
import com.talnora.android.followme.test_show.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ScheduleDataSourceTest {

	private Context context;
	/**
	 * The zone in force before setUp. TimeZone.setDefault is JVM-wide, so without restoring it the
	 * shifted zone would leak into later tests.
	 */
	private TimeZone deviceZone;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// a show without a time zone keeps the device's: one where it is about noon now
		deviceZone = TimeZone.getDefault();
		// Picks the offset that puts local time at hour 12. At 07:xx UTC the offset is +5,
		// formatted "GMT+05:00"; at 20:xx UTC it is -8, "GMT-08:00". The range runs from +12 down
		// to -11, and %+03d always gives a sign and two digits.
		int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - hour)));
		TestShows.install(context, new JSONObject());
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(deviceZone);
		TestShows.reset();
	}

	/**
	 * The date column holds seconds, so the millisecond start is divided by 1000; duration is in
	 * minutes.
	 */
	private void item(String name, long start, int minutes) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("date", start / 1000);
		values.put("duration", minutes);
		UserDatabase.getDatabase(context).insert("userScheduleItems", null, values);
	}

	/**
	 * A hidden label reads as "", so a test can compare an absent field with an empty string.
	 */
	private static String text(View row, int id) {
		TextView view = (TextView) row.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	@Test
	public void agendaListsTheDayWithTimeUntilLabels() {
		long now = System.currentTimeMillis();
		// Started 10 minutes ago and runs 30, so the item is in progress and is labelled "Now".
		item("Coffee", now - 10 * 60000, 30);
		// Starts 95.5 minutes ahead; the extra 30 s keeps the count at 95 whole minutes, "1 hr, 35
		// min", while the test runs.
		item("Demo", now + 95 * 60000 + 30000, 30);
		ScheduleDataSource schedule = new ScheduleDataSource(context);
		// The slot starts 3 h ahead, so it sorts last; its expected times come from the source's
		// own timeFormatter, so the test does not fix a time format.
		Date slotStart = new Date(now + 3 * 3600000);
		schedule.setMeetingSlots(Arrays.asList(new MeetingBlock(slotStart, new Date(slotStart.getTime() + 30 * 60000))));
		schedule.setCurrentDate(0, new Date(now));
		schedule.updateLists();

		ListAdapter agenda = schedule.getAdapter();
		// The four rows are the day header, Coffee, Demo and the slot, in start order.
		assertEquals("a day's header and its three rows", 4, agenda.getCount());
		View coffee = agenda.getView(1, null, null);
		assertEquals("Coffee", text(coffee, R.id.title));
		assertEquals("Now", text(coffee, R.id.time_until));
		assertEquals("in 1 hr, 35 min", text(agenda.getView(2, null, null), R.id.time_until));
		View slot = agenda.getView(3, null, null);
		assertEquals(schedule.timeFormatter.format(slotStart), text(slot, R.id.start_time));
		assertEquals(schedule.timeFormatter.format(new Date(slotStart.getTime() + 30 * 60000)), text(slot, R.id.end_time));
	}

	@Test
	public void aBookmarkedSessionWithoutAnOnDemandFlagIsScheduled() {
		SQLiteDatabase show = FMDatabase.getDatabase(context).getSQLiteDatabase();
		// The table is created by hand with only the two columns read, and the row leaves onDemand
		// NULL, which is the case under test.
		show.execSQL("CREATE TABLE events (serverId TEXT, onDemand INTEGER)");
		show.execSQL("INSERT INTO events (serverId) VALUES ('E1')");
		ContentValues bookmark = new ContentValues();
		bookmark.put("scheduleServerId", "E1");
		UserDatabase.getDatabase(context).insert("userScheduleItems", null, bookmark);
		assertTrue(new ScheduleDataSource(context).hasScheduledBookmarks());
	}

	@Test
	public void theOnDemandListKeepsItsEntriesWhenItsAgendaIsBuilt() {
		long now = System.currentTimeMillis();
		item("Coffee", now, 30);
		ScheduleDataSource schedule = new ScheduleDataSource(context);
		schedule.setMeetingSlots(Arrays.asList(new MeetingBlock(new Date(now), new Date(now + 30 * 60000))));
		schedule.setCurrentDate(1, new Date(now));
		schedule.updateLists();
		// The entry list is checked before and after getAdapter builds the agenda, which shows
		// that building it leaves the list unchanged; the three agenda rows are the header, the
		// item and the slot.
		assertEquals(0, schedule.getCurrentEntries().size());
		assertEquals("a day's header, the item and the slot", 3, schedule.getAdapter().getCount());
		assertEquals("no on-demand bookmarks", 0, schedule.getCurrentEntries().size());
	}
}
