/*
 * Reads abbreviation and name from a show's JSON; a missing name falls back to the abbreviation,
 * which may itself be null.
 */
package com.talnora.android.followme;

import org.json.JSONObject;

/**
 * A show of the group, as the group's data lists it.
 */
public class FMShow {
	public String abbreviation;
	public String name;

	public FMShow(JSONObject show) {
		abbreviation = show.optString("abbreviation", null);
		name = show.optString("name", abbreviation);
	}
}
