/*
 * Row type for CoreAppsDatabase, filled from the beacons table.
 */
package com.talnora.android.followme.DataClasses;

public class Beacon {
	public String serverId;
}
