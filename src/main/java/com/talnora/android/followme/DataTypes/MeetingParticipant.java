/*
 * Reads a participant from a JSON object and writes it back under the same keys, so a participant
 * can go from a server response into the next request unchanged. The constructor reads through
 * optString, so absent keys become null fields. A nested attendee object becomes AttendeeData only
 * when it is present, and toJson writes it back only in that case.
 */
package com.talnora.android.followme.DataTypes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One participant of a MeetingObject. status is "pending", "accepted" or "declined"; action
 * ("add", "remove") is what the next request asks the server to do with the participant.
 */
public class MeetingParticipant {
	public String participantObjectId;
	public String status;
	public String action;
	public AttendeeData attendeeData;

	public MeetingParticipant(JSONObject object) {
		participantObjectId = optString(object, "participant_object_id");
		status = optString(object, "status");
		action = optString(object, "action");
		JSONObject attendee = object.optJSONObject("attendee");
		if (attendee != null) {
			attendeeData = new AttendeeData(attendee);
		}
	}

	/**
	 * Null values are left out.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject object = new JSONObject();
		object.put("participant_object_id", participantObjectId);
		object.put("status", status);
		object.put("action", action);
		// Without attendeeData the key is left out, so a participant read without an attendee
		// writes back without one.
		if (attendeeData != null) {
			object.put("attendee", attendeeData.toJson());
		}
		return object;
	}

	// A missing key or a JSON null gives null, not the text "null".
	static String optString(JSONObject object, String key) {
		return object.isNull(key) ? null : object.optString(key);
	}
}
