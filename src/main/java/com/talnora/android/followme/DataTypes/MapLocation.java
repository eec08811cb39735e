/*
 * Plain holder; callers set the place, point, accuracy and technology directly.
 */
package com.talnora.android.followme.DataTypes;

import com.talnora.android.followme.DataClasses.Place;

/**
 * A position on a place's map; accuracy in feet, technology "gps", "network" or "wifi".
 */
public class MapLocation {
	public Place place;
	public Point location;
	public float accuracy;
	public String technology;
}
