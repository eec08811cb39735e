/*
 * Plain holder for a track's server id and title; both are public and null until filled.
 */
package com.talnora.android.followme.tracks;

public class TrackData {
	public String serverId;
	public String title;
}
