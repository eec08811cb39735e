/*
 * Tests the client sync against a stub server. setUp starts the server and points the demo show's
 * preferences at it; tearDown stops it and resets both databases so no meeting carries over. One
 * test queues a meeting create request, syncs and checks what is stored. The other fetches common
 * meeting times on a background thread, polling the main looper until the listener is called, once
 * with the server up and once after it has stopped.
 */
package com.talnora.android.followme.Sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talnora.android.followme.DataTypes.MeetingObject;
import com.talnora.android.followme.DataTypes.MeetingParticipant;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.MeetingManager;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;
import com.talnora.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClientSyncManagerTest {

	private Context context;
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = StubServer.start(0);
		context.getSharedPreferences("Prefs", 0).edit().putString("fm_abbreviation", "demo")
				.putBoolean("staging", true).putString("customStagingAPIUrl", server.url()).commit();
	}

	@After
	public void tearDown() {
		server.stop();
		FMDatabase.resetDatabase();
		UserDatabase.resetDatabase();
	}

	@Test
	public void createdMeetingIsSentAndTheServersAnswerStored() throws Exception {
		MeetingObject meeting = MeetingManager.createMeetingObject(context, "A101");
		meeting.subject = "Robot demo";
		meeting.start = new Date(1907330400000L);
		meeting.action = "create";
		MeetingManager.saveMeetingObject(context, meeting);
		// The meeting is saved before its request is created, so the request refers to a stored
		// meeting.
		MeetingManager.createMeetingRequest(context, meeting);

		ClientSyncManager.sync(context);

		String fmid = SyncEngine.getFmid(context);
		// The sync leaves a non-empty FMID in the preferences, read back here.
		assertFalse(fmid.isEmpty());
		List<MeetingObject> meetings = MeetingManager.getAllMeetingObjects(context);
		assertEquals(1, meetings.size());
		MeetingObject stored = meetings.get(0);
		assertNotNull(stored.serverId);
		// The client id survives the round trip, so the server's answer updates the local meeting
		// instead of adding a second one; the size of 1 confirms this.
		assertEquals(meeting.clientId, stored.clientId);
		assertEquals("Robot demo", stored.subject);
		MeetingParticipant lee = null;
		for (MeetingParticipant participant : stored.participants) {
			if ("A101".equals(participant.participantObjectId)) {
				lee = participant;
			}
		}
		assertEquals("Lee", lee.attendeeData.name.split(" ")[0]);
		// A status of "pending" for attendee A101 shows that participant data came back from the
		// server.
		assertEquals("pending", lee.status);

		// the request was sent once: a second sync changes nothing
		ClientSyncManager.sync(context);
		assertEquals(1, MeetingManager.getAllMeetingObjects(context).size());
	}

	@Test
	public void commonTimesArriveOnTheUiThreadAndNullOnFailure() throws Exception {
		// Sets the user id the fetch is made as.
		context.getSharedPreferences("Prefs", 0).edit().putString("FMID", "A100").commit();
		// The "nothing" marker tells "not yet called" apart from a null result, and the array lets
		// the anonymous listener write to it.
		final Object[] received = { "nothing" };
		CommonMeetingTimes.TimeListener listener = new CommonMeetingTimes.TimeListener() {
			public void onTimesReceived(List<Date> times) {
				received[0] = times;
			}
		};
		CommonMeetingTimes.backgroundFetch(context, "A101", listener);
		// Polls up to 200 × 25 ms, about 5 s, idling the main looper so a result posted to the UI
		// thread is delivered; it stops as soon as the marker is replaced.
		for (int i = 0; i < 200 && "nothing".equals(received[0]); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(25);
		}
		List<?> times = (List<?>) received[0];
		assertTrue(times.size() > 0);

		server.stop();
		received[0] = "nothing";
		CommonMeetingTimes.backgroundFetch(context, "A101", listener);
		for (int i = 0; i < 200 && "nothing".equals(received[0]); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(25);
		}
		// With the server stopped, the listener is still called, with null, rather than never.
		assertEquals(null, received[0]);
	}
}
