/*
 * Row type; x and y stay 0 when their columns are null.
 */
package com.talnora.android.followme.DataClasses;

public class RoutePoint {
	public String serverId;
	public String placeId;
	public String boothId;
	public float x;
	public float y;
}
