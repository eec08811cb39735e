/*
 * A meeting record moved between a local SQLite row, server JSON and the app, along with its
 * participants. It can be built from a cursor with fixed column order, from server JSON, from
 * another meeting, or from fields, with times stored externally as whole seconds. getContentValues
 * produces the row to write, and toJson produces a server request shaped by action. getMeetingId
 * prefers the server id and falls back to a locally generated UUID client id. The meeting's status
 * is derived from the participants' responses.
 */
package com.talnora.android.followme.DataTypes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.SyncEngine;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingObject {
	/**
	 * Null until the meeting has a database row; getContentValues only writes it when set.
	 */
	public Long rowid;
	public String serverId;
	public String clientId;
	public String conversationId;
	public String subject;
	public String description;
	public String location;
	public Date start;
	public double duration;
	public Date lastUpdated;
	public String status;
	public String action;
	public List<MeetingParticipant> participants;
	
	public MeetingObject() {
		super();
		participants = new ArrayList<>();
	}
	
	public MeetingObject(String subject, String description, String location,
			Date date, double duration) {
		super();
		this.subject = subject;
		this.description = description;
		this.location = location;
		this.start = date;
		this.duration = duration;
		participants = new ArrayList<>();
	}
	
	/**
	 * The copy gets a new participant list but shares the participant and Date objects.
	 */
	public MeetingObject(MeetingObject obj) {
		super();
		this.rowid = obj.rowid;
		this.serverId = obj.serverId;
		this.clientId = obj.clientId;
		this.conversationId = obj.conversationId;
		this.subject = obj.subject;
		this.description = obj.description;
		this.location = obj.location;
		this.start = obj.start;
		this.duration = obj.duration;
		this.lastUpdated = obj.lastUpdated;
		this.status = obj.status;
		this.action = obj.action;
		participants = new ArrayList<>();
		participants.addAll(obj.participants);
	}
	
	/**
	 * Expects columns in this order: rowid, serverId, clientId, conversationId, subject,
	 * description, location, start, duration, lastUpdated. Times are seconds multiplied by 1000 to
	 * get milliseconds. Participants are not loaded here.
	 */
	public MeetingObject(Cursor cursor) {
		super();
		this.rowid = cursor.getLong(0);
		if(!cursor.isNull(1)) {
			this.serverId = cursor.getString(1);
		} else {
			this.serverId = null;
		}
		if(!cursor.isNull(2)) {
			this.clientId = cursor.getString(2);
		} else {
			this.clientId = null;
		}
		if(!cursor.isNull(3)) {
			this.conversationId = cursor.getString(3);
		} else {
			this.conversationId = null;
		}
		this.subject = cursor.getString(4);
		if(!cursor.isNull(5)) {
			this.description = cursor.getString(5);
		} else {
			this.description = null;
		}
		if(!cursor.isNull(6)) {
			this.location = cursor.getString(6);
		} else {
			this.location = null;
		}
		this.start = new Date(cursor.getLong(7) * 1000L);
		this.duration = cursor.getFloat(8);
		this.lastUpdated = new Date(cursor.getLong(9) * 1000L);
		participants = new ArrayList<>();
	}

	public MeetingObject(JSONObject object) {
		// A missing key yields null through the fallback.
		this.serverId = object.optString("meeting_id", null);
		this.clientId = object.optString("client_id", null);
		this.conversationId =  object.optString("conversation_id", null);
		this.subject = object.optString("subject", null);
		this.description = object.optString("description", null);
		this.location = object.optString("location", null);
		// A missing start or last_updated becomes 0, i.e. epoch 0; a missing duration becomes NaN.
		this.start = new Date(object.optLong("start") * 1000L);
		this.duration = object.optDouble("duration");
		this.lastUpdated = new Date(object.optLong("last_updated") * 1000L);
		participants = new ArrayList<>();
		JSONArray participantsJson = object.optJSONArray("participants");
		// An absent or empty participants array leaves the list empty.
		if(participantsJson != null && participantsJson.length() > 0) {
			for(int i = 0; i < participantsJson.length(); i++) {
				participants.add(new MeetingParticipant(participantsJson.optJSONObject(i)));
			}
		}
	}

	/**
	 * With fromServer true, null fields are left out, so an update keeps their current column
	 * values. With fromServer false, they are written as explicit NULLs. A missing client id is
	 * generated and stored on this object.
	 */
	public ContentValues getContentValues(boolean fromServer) {
		ContentValues values = new ContentValues();
		if(rowid != null) {
			values.put("rowid", rowid);
		}
		if(serverId != null) {
			values.put("serverId", serverId);
		} else if(!fromServer) {
			values.putNull("serverId");
		}
		if(clientId != null && clientId.length() > 0) {
			values.put("clientId", clientId);
		} else if(!fromServer) {
			generateClientId();
			values.put("clientId", clientId);
		}
		if(conversationId != null) {
			values.put("conversationId", conversationId);
		} else if(!fromServer) {
			values.putNull("conversationId");
		}
		values.put("subject", subject);
		if(description != null) {
			values.put("description", description);
		} else if(!fromServer) {
			values.putNull("description");
		}
		if(location != null) {
			values.put("location", location);
		} else if(!fromServer) {
			values.putNull("location");
		}
		// start must be set; milliseconds are truncated to seconds, e.g. 90500 becomes 90.
		values.put("start", start.getTime() / 1000L); // get seconds from date
		values.put("duration", duration);
		// The default is assigned to the field too, so later calls reuse the same time.
		if(lastUpdated == null) {
			lastUpdated = new Date();
		}
		values.put("lastUpdated", lastUpdated.getTime() / 1000L);
		return values;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject object = new JSONObject();
		if(serverId != null) {
			object.put("meeting_id", serverId);
		}
		if(clientId != null) {
			object.put("client_id", clientId);
		}
		// With a null action, JSONObject.put removes the key, so no action is sent and neither is
		// any meeting detail.
		object.put("action", action);
		if("create".equals(action) || "update".equals(action)) {
			object.put("subject", subject);
			object.put("description", description);
			object.put("location", location);
			object.put("start", (int) (start.getTime() / 1000L)); // get seconds from date
			object.put("duration", duration);
			JSONArray participantsJson = new JSONArray();
			for(MeetingParticipant participant : participants) {
				// An update sends the participants to add and to remove, a create only those to add.
				if(!(("update".equals(action) && (!"add".equals(participant.action) && !"remove".equals(participant.action))) 
					|| ("create".equals(action) && !"add".equals(participant.action)))) {
					// E.g. participants with actions add, remove and null: an update sends the
					// first two, a create sends only the add.
					participantsJson.put(participant.toJson());
				}
			}
			object.put("participants", participantsJson);
		}
		return object;
	}

	public String getMeetingId() {
		return serverId == null ? clientId : serverId;
	}

	public void generateClientId() {
		clientId = UUID.randomUUID().toString();
	}

	/**
	 * Recomputes the status from the participants on every call rather than returning a stored
	 * value.
	 */
	public String getMeetingStatus(Context context) {
		status = null;
		updateMeetingStatus(context);
		return status;
	}

	public void updateMeetingStatus(Context context) {
		boolean isAccepted = true;
		boolean userAttending = false;
		for(MeetingParticipant participant : participants) {
			// The first declined participant decides the status at once, whatever the others say.
			if("declined".equals(participant.status)) {
				status = "declined";
				return;
			}
			if(!"accepted".equals(participant.status)){
				isAccepted = false;
			} else if(SyncEngine.getMdsId(context).equals(participant.participantObjectId) || SyncEngine.getFmid(context).equals(participant.participantObjectId)){
				userAttending = true;
			}
		}
		// An empty list counts as accepted. E.g. [accepted by the user, pending] gives "awaiting";
		// [pending, accepted by someone else] gives "pending".
		if(isAccepted) {
			status = "accepted";
		} else if(userAttending) {
			status = "awaiting";
		} else {
			status = "pending";
		}
	}
}
