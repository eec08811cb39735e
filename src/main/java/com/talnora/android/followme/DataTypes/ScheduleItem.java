/*
 * A plain holder for one schedule row; rowid is a boxed Long and may be null, and nothing here
 * checks that type, date or duration lie in the documented ranges.
 */
package com.talnora.android.followme.DataTypes;

/**
 * One entry of the user's schedule: date in epoch seconds, duration in minutes. type 0 is a user
 * item, 1 and 2 events, 3 a friend's item, 4 an exhibitor meeting, 5 an arbitrary meeting.
 */
public class ScheduleItem {
	public Long rowid;
	public String serverId;
	public String scheduleServerId;
	public String title;
	public String location;
	public String meetingStatus;
	public double date;
	public double duration;
	public int color;
	public int type;
	public boolean onDemand;
}
