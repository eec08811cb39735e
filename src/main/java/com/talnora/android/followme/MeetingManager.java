/*
 * Reads and writes the user's meetings in the user database. queryMeetings is the shared reader:
 * it loads the meeting rows, then each meeting's participants by rowid, and only then has each
 * meeting update its status. createMeetingObject builds an unsaved meeting, and saveMeetingObject
 * writes it with its participants in one transaction, giving it a rowid. createMeetingRequest then
 * records that rowid with the meeting's JSON and notifies SyncEngine, and broadcastMeetingUpdated
 * sends MEETING_UPDATED locally.
 */
package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.DataTypes.MeetingObject;
import com.talnora.android.followme.DataTypes.MeetingParticipant;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The user's meetings with other attendees: userMeetingObjects with their userMeetingParticipants,
 * and the requests waiting in userMeetingRequests for the next client sync.
 */
public class MeetingManager {

	public static final String MEETING_UPDATED = "arbitraryMeetingUpdated";

	/**
	 * The cursor handed to new MeetingObject has these columns in this order.
	 */
	private static final String SELECT_MEETINGS = "SELECT rowid, serverId, clientId, conversationId, subject, description, location, start, duration, lastUpdated FROM userMeetingObjects";

	public static List<MeetingObject> getAllMeetingObjects(Context ctx) {
		return queryMeetings(ctx, SELECT_MEETINGS + " ORDER BY start", null);
	}

	public static MeetingObject getMeetingObject(Context ctx, Long rowid) {
		// rowid must not be null, since Long.toString unboxes it.
		List<MeetingObject> meetings = queryMeetings(ctx, SELECT_MEETINGS + " WHERE rowid = ?", new String[] { Long.toString(rowid) });
		return meetings.isEmpty() ? null : meetings.get(0);
	}

	/**
	 * A meeting by its server id, or by its client id before the server has given one.
	 */
	public static MeetingObject getMeetingObject(Context ctx, String meetingId) {
		// Either column may match, and when several rows do, the first one returned is taken.
		List<MeetingObject> meetings = queryMeetings(ctx, SELECT_MEETINGS + " WHERE serverId = ? OR clientId = ?", new String[] { meetingId, meetingId });
		return meetings.isEmpty() ? null : meetings.get(0);
	}

	private static List<MeetingObject> queryMeetings(Context ctx, String sql, String[] args) {
		SQLiteDatabase db = UserDatabase.getDatabase(ctx);
		List<MeetingObject> meetings = new ArrayList<MeetingObject>();
		Cursor cursor = db.rawQuery(sql, args);
		// The meeting cursor is closed before any participant query runs, so only one cursor is
		// open at a time.
		while (cursor.moveToNext()) {
			meetings.add(new MeetingObject(cursor));
		}
		cursor.close();
		for (MeetingObject meeting : meetings) {
			Cursor participants = db.rawQuery("SELECT participantObjectId, status, action, name, company, image FROM userMeetingParticipants WHERE meetingObjectId = ?",
					new String[] { Long.toString(meeting.rowid) });
			while (participants.moveToNext()) {
				meeting.participants.add(participant(participants));
			}
			participants.close();
			meeting.updateMeetingStatus(ctx);
		}
		return meetings;
	}

	/**
	 * Builds the JSON that MeetingParticipant parses; column 0 serves as both
	 * participant_object_id and attendee_id, and the attendee object is added only when the name
	 * column is non-null.
	 */
	private static MeetingParticipant participant(Cursor cursor) {
		JSONObject json = new JSONObject();
		try {
			json.put("participant_object_id", cursor.getString(0));
			json.put("status", cursor.getString(1));
			json.put("action", cursor.getString(2));
			if (!cursor.isNull(3)) {
				JSONObject attendee = new JSONObject();
				attendee.put("attendee_id", cursor.getString(0));
				attendee.put("name", cursor.getString(3));
				attendee.put("company", cursor.getString(4));
				attendee.put("image", cursor.getString(5));
				json.put("attendee", attendee);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return new MeetingParticipant(json);
	}

	/**
	 * A new meeting of the user with the attendee (none when null), starting now for 30 minutes.
	 */
	public static MeetingObject createMeetingObject(Context ctx, String attendeeId) {
		// Not stored yet: the caller saves it with saveMeetingObject, which assigns the rowid.
		MeetingObject meeting = new MeetingObject(null, null, null, new Date(), 30);
		meeting.generateClientId();
		// The user, found by SyncEngine.getMdsId, is always the first participant and is already
		// accepted.
		meeting.participants.add(newParticipant(SyncEngine.getMdsId(ctx), "accepted"));
		if (attendeeId != null) {
			meeting.participants.add(invitee(ctx, attendeeId));
		}
		return meeting;
	}

	/**
	 * The invitee with the name, company and picture that the user's meetings hold for him.
	 */
	private static MeetingParticipant invitee(Context ctx, String attendeeId) {
		// Both selects return the same six columns, with 'pending' and 'add' as constants, so
		// participant reads either row the same way. The first row returned wins; with no row, the
		// invitee is bare, pending and has no attendee data.
		Cursor cursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT participantObjectId, 'pending', 'add', name, company, image FROM userMeetingParticipants WHERE participantObjectId = ? AND name IS NOT NULL"
				+ " UNION ALL SELECT attendeeId, 'pending', 'add', name, company, pictureUrl FROM meetingAttendees WHERE attendeeId = ? AND name IS NOT NULL", new String[] { attendeeId, attendeeId });
		try {
			return cursor.moveToFirst() ? participant(cursor) : newParticipant(attendeeId, "pending");
		} finally {
			cursor.close();
		}
	}

	private static MeetingParticipant newParticipant(String id, String status) {
		JSONObject json = new JSONObject();
		try {
			json.put("participant_object_id", id);
			json.put("status", status);
			json.put("action", "add");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return new MeetingParticipant(json);
	}

	/**
	 * Stores the meeting and its participants; a new one gets its rowid here.
	 */
	public static void saveMeetingObject(Context ctx, MeetingObject meeting) {
		saveMeetingObject(ctx, meeting, false);
	}

	public static void saveMeetingObject(Context ctx, MeetingObject meeting, boolean fromServer) {
		SQLiteDatabase db = UserDatabase.getDatabase(ctx);
		db.beginTransaction();
		try {
			ContentValues values = meeting.getContentValues(fromServer);
			// A null rowid means the meeting was never stored; insertOrThrow returns the new rowid
			// or throws, which rolls the transaction back.
			if (meeting.rowid == null) {
				meeting.rowid = db.insertOrThrow("userMeetingObjects", null, values);
			} else {
				db.update("userMeetingObjects", values, "rowid = ?", new String[] { Long.toString(meeting.rowid) });
			}
			// Participants are replaced wholesale: all rows for the meeting are deleted and the
			// current list is inserted, so removed participants disappear too.
			db.delete("userMeetingParticipants", "meetingObjectId = ?", new String[] { Long.toString(meeting.rowid) });
			for (MeetingParticipant participant : meeting.participants) {
				ContentValues row = new ContentValues();
				row.put("meetingObjectId", meeting.rowid);
				row.put("participantObjectId", participant.participantObjectId);
				row.put("status", participant.status);
				row.put("action", participant.action);
				// Name, company and image are stored only for participants with attendee data; the
				// others get nulls, which participant reads back as no attendee.
				if (participant.attendeeData != null) {
					row.put("name", participant.attendeeData.name);
					row.put("company", participant.attendeeData.company);
					row.put("image", participant.attendeeData.image);
				}
				db.insert("userMeetingParticipants", null, row);
			}
			db.setTransactionSuccessful();
		} finally {
			// Without setTransactionSuccessful, for example after an exception, endTransaction
			// rolls back every write above.
			db.endTransaction();
		}
	}

	/**
	 * Queues the meeting's create or update for the next client sync.
	 */
	public static void createMeetingRequest(Context ctx, MeetingObject meeting) throws JSONException {
		ContentValues values = new ContentValues();
		// Call this after saveMeetingObject; before that, rowid is null and the request points to
		// no meeting row.
		values.put("meetingObjectId", meeting.rowid);
		values.put("request", meeting.toJson().toString());
		UserDatabase.getDatabase(ctx).insert("userMeetingRequests", null, values);
		SyncEngine.userInfoUpdated(ctx);
	}

	public static void broadcastMeetingUpdated(Context ctx) {
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent(MEETING_UPDATED));
	}
}
