/*
 * A plain time span with an optional attendee id; the constructor leaves attendeeId null until a
 * caller sets it.
 */
package com.talnora.android.followme.DataTypes;

import java.util.Date;

/**
 * A free meeting slot of an attendee, or of several once merged (attendeeId null).
 */
public class MeetingBlock {
	public Date start;
	public Date end;
	public String attendeeId;

	public MeetingBlock(Date start, Date end) {
		this.start = start;
		this.end = end;
	}
}
