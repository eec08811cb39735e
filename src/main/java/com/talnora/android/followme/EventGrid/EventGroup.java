package com.talnora.android.followme.EventGrid;

/**
 * A row of the event grid: a track or a room of one day. boothId is the room's booth.
 */
public class EventGroup {
	public String title;
	public String serverId;
	public String groupType;
	public String boothId;
}
