/*
 * Runs EventDataSource's queries on the demo show synced from a stub server before each test.
 * Tests add rows straight into the show or user database, or flip features in the show record,
 * then compare event ids, group titles or flags. Changes made through feature stay in the show
 * record the queries read, and reset's forgetShowDocument drops it after the test.
 */
package com.talnora.android.followme.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.DataClasses.Event;
import com.talnora.android.followme.EventGrid.EventGroup;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TestShows;
import com.talnora.android.followme.UserDatabase;
import com.talnora.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The event queries over the synced demo show: E1-E4 on 10 June 2030, E5 and the on-demand E6 on
 * the 11th (America/New_York); E4 is a subsession of E3.
 */
@RunWith(RobolectricTestRunner.class)
public class EventDataSourceTest {

	private Context context;
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = TestShows.syncDemo(context);
	}

	@After
	public void tearDown() {
		server.stop();
		TestShows.reset();
	}

	private void showDb(String sql) {
		// Runs raw SQL on the synced show database.
		FMDatabase.getDatabase(context).getSQLiteDatabase().execSQL(sql);
	}

	private void feature(String name, boolean on) throws Exception {
		// Edits the features object of the show record in place; the queries see the change
		// because they read that same record.
		SyncEngine.getShowRecord(context).getJSONObject("features").put(name, on);
	}

	private static List<String> ids(Cursor cursor) {
		List<String> ids = new ArrayList<String>();
		// Reads the first column of each row until the cursor runs out.
		while (cursor.moveToNext()) {
			ids.add(cursor.getString(0));
		}
		return ids;
	}

	private static List<String> titles(List<EventGroup> groups) {
		List<String> titles = new ArrayList<String>();
		for (EventGroup group : groups) {
			titles.add(group.title);
		}
		return titles;
	}

	private Calendar firstDay() {
		// The first of the session days, the 10th in the show's time zone.
		return EventDataSource.getEventDays(context, null, null, "session", null).get(0);
	}

	@Test
	public void daysAreTheShowsMidnightsInItsTimeZone() {
		// 22:30 on the 11th in New York is already the 12th in UTC
		showDb("INSERT INTO events (serverId, title, date, duration, type) VALUES ('E7', 'Late Mixer', 1907461800, 60, 'session')");
		List<Calendar> days = EventDataSource.getEventDays(context, null, null, "session", null);
		// E7 still falls on the 11th in the show's zone, so it adds no third day.
		assertEquals(2, days.size());
		assertEquals(1907294400001L, days.get(0).getTimeInMillis());
		assertEquals(1907380800001L, days.get(1).getTimeInMillis());
		// The query given B11 also finds both days.
		assertEquals(2, EventDataSource.getEventDays(context, "B11", null, null, null).size());
		// the days of the events that overlap E5
		assertEquals(1, EventDataSource.getEventDays(context, null, "E5", null, null).size());
	}

	@Test
	public void eventsOfADayByTrackAndByRoom() {
		Calendar day = firstDay();
		List<String> none = Collections.emptyList();
		// AI (T1) takes in its sub-track Vision (T3)
		assertEquals(Arrays.asList("E2"), ids(EventDataSource.eventsOnDay(context, day.getTime(), Arrays.asList("T1"), "session", null, null, null)));
		// Tracks T2 and null together give E3.
		assertEquals(Arrays.asList("E3"), ids(EventDataSource.eventsOnDay(context, day.getTime(), Arrays.asList("T2", null), "session", null, null, null)));
		// With no track or type given, B10 holds E1 and E3.
		assertEquals(Arrays.asList("E1", "E3"), ids(EventDataSource.eventsOnDay(context, day.getTime(), none, null, null, "B10", null)));
		// EventFiltering is on in the demo: no type means events without one
		assertEquals(none, ids(EventDataSource.eventsOnDay(context, day.getTime(), none, null, null, null, null)));
	}

	@Test
	public void onDemandEvents() {
		// E6 is the only on-demand session; narrowing to B11 leaves none.
		assertEquals(Arrays.asList("E6"), ids(EventDataSource.eventsOnDemand(context, new ArrayList<String>(), "session", null, null)));
		assertEquals(Collections.emptyList(), ids(EventDataSource.eventsOnDemand(context, new ArrayList<String>(), "session", null, "B11")));
		Map<String, String> tracks = new HashMap<String, String>();
		tracks.put("track", "T4");
		// T4 has an on-demand session and T1 has none; by booth, B10 has one and B11 does not.
		assertTrue(EventDataSource.hasOnDemand(context, null, "session", tracks));
		tracks.put("track", "T1");
		assertFalse(EventDataSource.hasOnDemand(context, null, "session", tracks));
		assertTrue(EventDataSource.hasOnDemand(context, "B10", null, null));
		assertFalse(EventDataSource.hasOnDemand(context, "B11", null, null));
	}

	@Test
	public void groupsOfADayByTrackAndByRoom() {
		Calendar day = firstDay();
		assertEquals(Arrays.asList("Keynotes", "Robotics", "Vision"), titles(EventDataSource.getGroupsForDay(context, day, "track", null)));
		List<EventGroup> rooms = EventDataSource.getGroupsForDay(context, day, "room", null);
		assertEquals(Arrays.asList("Room A", "Room B"), titles(rooms));
		// Room groups carry their booth, and Room A's booth is B10.
		assertEquals("B10", rooms.get(0).boothId);
		// a type with no track chosen does not narrow the groups
		Map<String, String> selected = new HashMap<String, String>();
		selected.put("Topic", "T2");
		selected.put("track", null);
		// Topic T2 narrows the track groups to Robotics and the location groups to Room A. With
		// Topic set to null, the rooms go back to both.
		assertEquals(Arrays.asList("Robotics"), titles(EventDataSource.getGroupsForDay(context, day, "track", selected)));
		assertEquals(Arrays.asList("Room A"), titles(EventDataSource.getLocationGroupsForDay(context, day, selected)));
		selected.put("Topic", null);
		assertEquals(Arrays.asList("Room A", "Room B"), titles(EventDataSource.getGroupsForDay(context, day, "room", selected)));
	}

	@Test
	public void bookmarkedEventsLeaveOutDeletedAndOwnItems() {
		// Four rows: a live bookmark of E5, a deleted bookmark of E1, an own item with no server
		// id, and a live bookmark of E2. Only E5 and E2 come back, in row order.
		UserDatabase.getDatabase(context).execSQL("INSERT INTO userScheduleItems (name, scheduleServerId, isDeleted) VALUES ('a', 'E5', 0), ('b', 'E1', 1), ('c', NULL, 0), ('d', 'E2', 0)");
		List<Event> events = EventDataSource.getBookmarkedEvent(context);
		assertEquals(2, events.size());
		assertEquals("Intro to Machine Vision", events.get(0).title);
		assertEquals("Data for Shows", events.get(1).title);
		assertEquals(Arrays.asList("E5", "E2"), EventDataSource.getBookmarkedEventIds(context));
	}

	@Test
	public void ratingFollowsTheRatableAttributeAndTheFlags() throws Exception {
		// A ratable attribute with a NULL value still leaves E1 rateable; E6 is not rateable here.
		showDb("INSERT INTO objectAttributes (objectId, objectType, name, value) VALUES ('E1', 'event', 'ratable', NULL)");
		assertTrue(EventDataSource.eventIsRateable(context, "E1"));
		assertTrue(EventDataSource.eventIsRateable(context, "E3"));
		assertFalse(EventDataSource.eventIsRateable(context, "E6"));
		// Each flag is checked in turn. The parent-sessions flag turns off E3, which has E4 as a
		// subsession. The subsessions flag turns off E4, rateSubsessionSpeakersAtSessionLevel
		// makes E4 rateable again, and sessionRating false turns off E1.
		feature("disableRatingsOnParentSessions", true);
		assertFalse(EventDataSource.eventIsRateable(context, "E3"));
		feature("disableRatingsOnSubsessions", true);
		assertFalse(EventDataSource.eventIsRateable(context, "E4"));
		feature("rateSubsessionSpeakersAtSessionLevel", true);
		assertTrue(EventDataSource.eventIsRateable(context, "E4"));
		feature("sessionRating", false);
		assertFalse(EventDataSource.eventIsRateable(context, "E1"));
	}

	@Test
	public void customSurveysNeedALiveSurveyAndARateableEvent() throws Exception {
		List<String> all = Arrays.asList("E1", "E2", "E3", "E4", "E5", "E6");
		// the show's live survey covers every rateable event
		assertEquals(Arrays.asList("E1", "E2", "E3", "E4", "E5"), EventDataSource.eventsWithCustomSurveys(context, all));
		assertTrue(EventDataSource.hasCustomSurvey(context, "E1", null));
		assertFalse(EventDataSource.hasCustomSurvey(context, "E6", null));
		assertEquals("SV1", EventDataSource.getSurveyId(context, "E5"));
		feature("disableRatingsOnSubsessions", true);
		// Turning off subsession ratings drops E4 from the survey list as well.
		assertEquals(Arrays.asList("E1", "E2", "E3", "E5"), EventDataSource.eventsWithCustomSurveys(context, all));
		// E4, given with E3, has no survey while subsession ratings are off.
		assertFalse(EventDataSource.hasCustomSurvey(context, "E4", "E3"));

		// without a show survey only E2's own survey counts, and only while it is live
		SyncEngine.getShowRecord(context).remove("session_survey_id");
		// Once the show's survey id is removed, only E2's own survey remains.
		assertEquals(Arrays.asList("E2"), EventDataSource.eventsWithCustomSurveys(context, all));
		assertFalse(EventDataSource.hasCustomSurvey(context, "E1", null));
		// With every survey marked not live, E2 has no survey id and no custom survey.
		showDb("UPDATE surveys SET live = 0");
		assertNull(EventDataSource.getSurveyId(context, "E2"));
		assertFalse(EventDataSource.hasCustomSurvey(context, "E2", null));
	}
}
