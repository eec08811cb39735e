package com.talnora.android.followme.Sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.talnora.android.followme.DataTypes.MeetingObject;
import com.talnora.android.followme.MeetingManager;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the user's own data and queued meeting requests to the show's server, and stores the
 * user's meetings that it answers with.
 */
public class ClientSyncManager {

	private static final String TAG = "ClientSyncManager";

	// the user's own tables sent along with each sync
	private static final String[] USER_TABLES = { "userScheduleItems", "userNotes", "userAbstractTags", "userExhibitorTags",
			"userExhibitorVisits", "userProductBookmarks" };

	public static synchronized void sync(Context ctx) {
		if (SyncEngine.abbreviation(ctx) == null) {
			return;
		}
		SQLiteDatabase db = UserDatabase.getDatabase(ctx);
		try {
			JSONObject request = new JSONObject();
			JSONArray meetingRequests = new JSONArray();
			long lastRequest = 0;
			Cursor queued = db.rawQuery("SELECT rowid, request FROM userMeetingRequests ORDER BY rowid", null);
			while (queued.moveToNext()) {
				lastRequest = queued.getLong(0);
				meetingRequests.put(new JSONObject(queued.getString(1)));
			}
			queued.close();
			request.put("meetingRequests", meetingRequests);
			JSONObject userData = new JSONObject();
			for (String table : USER_TABLES) {
				userData.put(table, rows(db, table));
			}
			request.put("userData", userData);
			request.put("token", ctx.getSharedPreferences("FCM_FOLLOWME_PREFERENCES", Context.MODE_PRIVATE).getString("FCM_TOKEN", ""));

			String url = SyncEngine.getServerUrl(ctx) + "/api/" + SyncEngine.abbreviation(ctx) + "/clientSync?fmid=" + Uri.encode(SyncEngine.getFmid(ctx));
			JSONObject answer = new JSONObject(SyncEngine.http("POST", url, request.toString()));

			if (SyncEngine.getFmid(ctx).length() == 0 && answer.optString("fmid", "").length() > 0) {
				SyncEngine.setFmid(ctx, answer.getString("fmid"));
			}
			ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit()
					.putBoolean("exhibitorDevice", answer.optBoolean("exhibitor_device", false))
					.putBoolean("userInfoUpdated", false).apply();
			db.delete("userMeetingRequests", "rowid <= ?", new String[] { Long.toString(lastRequest) });
			storeMeetings(ctx, db, answer.optJSONArray("meetings"));
			MeetingManager.broadcastMeetingUpdated(ctx);
		} catch (Exception e) {
			Log.e(TAG, "Client sync failed", e);
		}
	}

	private static JSONArray rows(SQLiteDatabase db, String table) throws Exception {
		JSONArray rows = new JSONArray();
		Cursor cursor = db.rawQuery("SELECT * FROM " + table, null);
		while (cursor.moveToNext()) {
			JSONObject row = new JSONObject();
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				if (!cursor.isNull(i)) {
					row.put(cursor.getColumnName(i), cursor.getString(i));
				}
			}
			rows.put(row);
		}
		cursor.close();
		return rows;
	}

	/**
	 * Meetings booked with an exhibitor go to meetings and meetingAttendees; the others are the
	 * user's meeting objects, matched by server id or by the client id that created them.
	 */
	private static void storeMeetings(Context ctx, SQLiteDatabase db, JSONArray meetings) {
		if (meetings == null) {
			return;
		}
		for (int i = 0; i < meetings.length(); i++) {
			JSONObject json = meetings.optJSONObject(i);
			if (json.has("exhibitor_id")) {
				storeExhibitorMeeting(db, json);
				continue;
			}
			MeetingObject meeting = new MeetingObject(json);
			MeetingObject stored = MeetingManager.getMeetingObject(ctx, meeting.serverId);
			if (stored == null && meeting.clientId != null) {
				stored = MeetingManager.getMeetingObject(ctx, meeting.clientId);
			}
			if (stored != null) {
				meeting.rowid = stored.rowid;
			}
			MeetingManager.saveMeetingObject(ctx, meeting, true);
		}
	}

	private static void storeExhibitorMeeting(SQLiteDatabase db, JSONObject json) {
		String serverId = json.optString("meeting_id");
		ContentValues values = new ContentValues();
		values.put("serverId", serverId);
		values.put("name", json.optString("subject"));
		values.put("date", json.optLong("start"));
		values.put("duration", json.optDouble("duration"));
		values.put("status", json.optString("status"));
		values.put("location", json.optString("location"));
		if (db.update("meetings", values, "serverId = ?", new String[] { serverId }) == 0) {
			db.insert("meetings", null, values);
		}
		db.delete("meetingAttendees", "meetingServerId = ?", new String[] { serverId });
		JSONArray participants = json.optJSONArray("participants");
		for (int i = 0; participants != null && i < participants.length(); i++) {
			JSONObject participant = participants.optJSONObject(i);
			JSONObject card = participant.optJSONObject("attendee");
			ContentValues row = new ContentValues();
			row.put("meetingServerId", serverId);
			row.put("attendeeId", participant.optString("participant_object_id"));
			row.put("accepted", "accepted".equals(participant.optString("status")) ? 1 : 0);
			if (card != null) {
				for (String key : new String[] { "name", "title", "company", "phone", "email", "pictureUrl" }) {
					row.put(key, card.optString(key));
				}
			}
			db.insert("meetingAttendees", null, row);
		}
	}
}
