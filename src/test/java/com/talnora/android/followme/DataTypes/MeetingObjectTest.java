/*
 * Tests MeetingObject with MeetingManager. A meeting built from server JSON is saved and read
 * back, toJson sends participants by action (all of them for an update, only added ones for a
 * create), getMeetingStatus is derived from participant statuses, and a local save fills a
 * clientId. setUp stores the show abbreviation and FMID "me", the id the first test gives to a
 * participant.
 */
package com.talnora.android.followme.DataTypes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.talnora.android.followme.MeetingManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MeetingObjectTest {

	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("Prefs", 0).edit().putString("fm_abbreviation", "demo").putString("FMID", "me").commit();
	}

	/**
	 * Builds one participant entry with the id, status and action keys that both the meeting and
	 * MeetingParticipant constructors read.
	 */
	private static JSONObject participant(String id, String status, String action) throws Exception {
		return new JSONObject().put("participant_object_id", id).put("status", status).put("action", action);
	}

	@Test
	public void serverMeetingIsStoredAndItsUpdateSendsAddedAndRemovedParticipants() throws Exception {
		JSONObject server = new JSONObject().put("meeting_id", "m1").put("client_id", "c1").put("subject", "Demo talk")
				.put("start", 1780000000L).put("duration", 30).put("last_updated", 1780000100L)
				.put("participants", new JSONArray().put(participant("me", "accepted", "add")).put(participant("a2", "pending", "remove")));
		MeetingObject meeting = new MeetingObject(server);
		MeetingManager.saveMeetingObject(context, meeting);

		MeetingObject stored = MeetingManager.getMeetingObject(context, "m1");
		assertEquals("Demo talk", stored.subject);
		// The server's start in seconds is stored in milliseconds: 1780000000 becomes
		// 1780000000000.
		assertEquals(1780000000000L, stored.start.getTime());
		assertEquals(2, stored.participants.size());
		// After storing, the meeting's status reads "awaiting" rather than either participant's
		// own status.
		assertEquals("awaiting", stored.status);

		stored.action = "update";
		JSONObject request = stored.toJson();
		assertEquals("m1", request.getString("meeting_id"));
		// toJson turns the start back into seconds, 1780000000.
		assertEquals(1780000000, request.getInt("start"));
		JSONArray sent = request.getJSONArray("participants");
		assertEquals(2, sent.length());
		// An update sends both participants, and the second, a2, carries action "remove".
		assertEquals("remove", sent.getJSONObject(1).getString("action"));
		// a new meeting's request sends only the added ones
		stored.action = "create";
		sent = stored.toJson().getJSONArray("participants");
		assertEquals(1, sent.length());
		assertEquals("me", sent.getJSONObject(0).getString("participant_object_id"));
	}

	@Test
	public void statusFollowsTheParticipants() throws Exception {
		MeetingObject meeting = new MeetingObject();
		meeting.participants.add(new MeetingParticipant(participant("a2", "pending", "add")));
		// Adding a declined participant moves the status from pending to declined, and with no
		// participants left the status is accepted.
		assertEquals("pending", meeting.getMeetingStatus(context));
		meeting.participants.add(new MeetingParticipant(participant("a3", "declined", "add")));
		assertEquals("declined", meeting.getMeetingStatus(context));
		meeting.participants.clear();
		assertEquals("accepted", meeting.getMeetingStatus(context));
	}

	@Test
	public void localWriteGetsAClientIdAndNewMeetingsListTheUser() throws Exception {
		MeetingObject meeting = MeetingManager.createMeetingObject(context, "a2");
		meeting.subject = "Coffee";
		MeetingManager.saveMeetingObject(context, meeting);
		List<MeetingObject> all = MeetingManager.getAllMeetingObjects(context);
		assertEquals(1, all.size());
		// The save gives the locally created meeting a non-empty clientId.
		assertFalse(all.get(0).clientId.isEmpty());
		assertEquals("awaiting", all.get(0).status);
		// Passing true to getContentValues includes the clientId column.
		assertTrue(meeting.getContentValues(true).containsKey("clientId"));
	}
}
