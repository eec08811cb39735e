/*
 * Tests Scheduling's conflict checks against a user schedule. setUp installs an empty show, adds a
 * 30-minute keynote at TEN, a deleted 60-minute item one hour later and a meeting three hours
 * after TEN. The conflict helper takes minute offsets from TEN, and scheduleConflictCheck is
 * judged by the toast it shows or does not show.
 */
package com.talnora.android.followme.Conveniences;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import com.talnora.android.followme.DataTypes.MeetingObject;
import com.talnora.android.followme.MeetingManager;
import com.talnora.android.followme.TestShows;
import com.talnora.android.followme.UserDatabase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SchedulingTest {

	/**
	 * The value is in epoch seconds, so every Date built from it multiplies by 1000.
	 */
	private static final long TEN = 1907330400L; // 10:00 at the show

	private Context context;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		TestShows.install(context, new JSONObject());
		item("Keynote", TEN, 30, 0);
		item("Dropped talk", TEN + 3600, 60, 1);
		MeetingObject meeting = MeetingManager.createMeetingObject(context, "A101");
		meeting.subject = "Robot demo";
		meeting.start = new Date((TEN + 3 * 3600) * 1000);
		MeetingManager.saveMeetingObject(context, meeting);
	}

	@After
	public void tearDown() {
		TestShows.reset();
	}

	/**
	 * The date is stored in epoch seconds and the duration in minutes; isDeleted is 1 for a
	 * removed item.
	 */
	private void item(String name, long start, int minutes, int deleted) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("date", start);
		values.put("duration", minutes);
		values.put("isDeleted", deleted);
		UserDatabase.getDatabase(context).insert("userScheduleItems", null, values);
	}

	private boolean conflict(long fromMinute, long toMinute) {
		// For example, conflict(15, 45) spans TEN+900 s to TEN+2700 s, which overlaps the
		// keynote's TEN to TEN+1800 s.
		return Scheduling.hasScheduleConflict(context, new Date((TEN + fromMinute * 60) * 1000), new Date((TEN + toMinute * 60) * 1000), null, null);
	}

	@Test
	public void overlapsWithItemsAndMeetingsAreConflicts() {
		assertTrue(conflict(15, 45));
		// The range 30 to 60 starts at the exact second the keynote ends.
		assertFalse("touching is no overlap", conflict(30, 60));
		// The range 75 to 90 lies wholly inside the deleted item's 60 to 120.
		assertFalse("a deleted item counts for nothing", conflict(75, 90));
		// The range 185 to 200 starts five minutes after the meeting's start at minute 180.
		assertTrue("the meeting", conflict(185, 200));

		Scheduling.scheduleConflictCheck(new Date((TEN + 30 * 60) * 1000), new Date((TEN + 60 * 60) * 1000), null, context);
		// The range that only touches the keynote shows no toast at all.
		assertNull(ShadowToast.getTextOfLatestToast());
		Scheduling.scheduleConflictCheck(new Date((TEN + 15 * 60) * 1000), new Date((TEN + 45 * 60) * 1000), null, context);
		// The overlapping range shows a toast naming the item it overlaps.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your schedule already contains Keynote between"));
	}
}
