/*
 * Reads an attendee's card from JSON and writes it back under the same keys, so a card survives a
 * round trip.
 */
package com.talnora.android.followme.DataTypes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The card of a meeting participant: the "attendee" object of a participant's JSON.
 */
public class AttendeeData {
	public String attendeeId;
	public String name;
	public String company;
	public String image;

	public AttendeeData(JSONObject object) {
		attendeeId = MeetingParticipant.optString(object, "attendee_id");
		name = MeetingParticipant.optString(object, "name");
		company = MeetingParticipant.optString(object, "company");
		image = MeetingParticipant.optString(object, "image");
	}

	public JSONObject toJson() throws JSONException {
		JSONObject object = new JSONObject();
		object.put("attendee_id", attendeeId);
		object.put("name", name);
		object.put("company", company);
		// org.json drops a key whose value is null, so unset fields are left out of the output.
		object.put("image", image);
		return object;
	}
}
