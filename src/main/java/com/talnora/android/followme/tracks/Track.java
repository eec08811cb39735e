/*
 * Plain holder for one track: server id, parent id (null at construction), title, level, and a set
 * of event strings that starts empty.
 */
package com.talnora.android.followme.tracks;

import java.util.HashSet;
import java.util.Set;

public class Track {
	public String serverId;
	public String parentId;
	public String title;
	public Set<String> events;
	public int level;
	
	public Track(String newServerId, int newLevel) {
		parentId = null;
		serverId = newServerId;
		level = newLevel;
		events = new HashSet<String>();
	}
}
