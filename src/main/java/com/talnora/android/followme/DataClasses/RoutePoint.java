package com.talnora.android.followme.DataClasses;

public class RoutePoint {
	public float x;
	public float y;
}
