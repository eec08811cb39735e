/*
 * Row of the tracks table, separate from the tracks.Track tree.
 */
package com.talnora.android.followme.DataClasses;

public class Track {
	public String serverId;
	public String trackType;
}
