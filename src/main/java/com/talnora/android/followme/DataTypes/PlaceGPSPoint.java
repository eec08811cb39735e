/*
 * Loads every stored GPS-to-map reference point and attaches the Place it belongs to. Places are
 * loaded once into a map keyed by serverId. Each placeGPSPoints row is then matched by its
 * placeId, so the join costs one map lookup per row rather than one query per point.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.DataClasses.Place;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMDatabase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A reference point of a place known both by GPS (x longitude, y latitude) and on the place's map.
 */
public class PlaceGPSPoint {
	public String placeId;
	public float actualCoordinateX;
	public float actualCoordinateY;
	public float mapCoordinateX;
	public float mapCoordinateY;
	public Place place;

	/**
	 * Points of a place missing from places are left out.
	 */
	public static ArrayList<PlaceGPSPoint> getAllPlaceGPSPoints(Context context) {
		HashMap<String, Place> places = new HashMap<String, Place>();
		for (Place place : PlaceConveniences.getPlacesMatching(context, null, null)) {
			places.put(place.serverId, place);
		}
		ArrayList<PlaceGPSPoint> points = new ArrayList<PlaceGPSPoint>();
		QueryResults results = FMDatabase.getDatabase(context).rawQuery("SELECT placeId, actualCoordinateX, actualCoordinateY, mapCoordinateX, mapCoordinateY FROM placeGPSPoints", null);
		while (results.moveToNext()) {
			// Columns follow the SELECT: 0 is placeId, 1 and 2 the GPS coordinates, 3 and 4 the
			// map coordinates.
			Place place = places.get(results.getString(0));
			if (place == null) {
				continue;
			}
			PlaceGPSPoint point = new PlaceGPSPoint();
			// placeId is taken from the matched place, whose serverId equals the row's placeId.
			point.placeId = place.serverId;
			point.place = place;
			point.actualCoordinateX = results.getFloat(1);
			point.actualCoordinateY = results.getFloat(2);
			point.mapCoordinateX = results.getFloat(3);
			point.mapCoordinateY = results.getFloat(4);
			points.add(point);
		}
		return points;
	}
}
