package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Place;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.UserDatabase;

import java.util.HashMap;
import java.util.List;

public class PlaceConveniences {

	/**
	 * The place's map in scaled units (map coordinates times place.scale): from 0, 0 to the
	 * map's width and height. A place without a size has empty bounds.
	 */
	public static HashMap<String, Float> getPlaceBounds(Context context, Place place) {
		float width = 0;
		float height = 0;
		QueryResults results = FMDatabase.getDatabase(context).rawQuery("SELECT width, height FROM places WHERE serverId = ?", new String[] { place.serverId });
		if (results.moveToFirst()) {
			width = results.getFloat(0);
			height = results.getFloat(1);
		}
		HashMap<String, Float> bounds = new HashMap<String, Float>();
		bounds.put("left", 0f);
		bounds.put("top", 0f);
		bounds.put("right", width);
		bounds.put("bottom", height);
		return bounds;
	}

	public static List<Place> getPlacesMatching(Context context, String where, String[] args) {
		return CoreAppsDatabase.getInstance(context).query(Place.class, where, args, null, null);
	}

	/**
	 * The first place matching, or null; the condition may start with WHERE.
	 */
	public static Place getPlaceMatching(Context context, String where, String[] args) {
		if (where != null && where.trim().toUpperCase().startsWith("WHERE ")) {
			where = where.trim().substring(6);
		}
		return CoreAppsDatabase.getInstance(context).load(Place.class, where, args);
	}

	/**
	 * The text (column 0) of the user's in-app map notes on the place, oldest first. The rows are
	 * held in memory, so callers need not close the cursor.
	 */
	public static Cursor getMapNotesCursor(Context context, Place place) {
		return new QueryResults(UserDatabase.getDatabase(context).rawQuery("SELECT notes FROM userMapNotes WHERE placeId = ? AND evernoteRef IS NULL ORDER BY date", new String[] { place.serverId }));
	}
}
