package com.talnora.android.followme;

import android.graphics.RectF;

import com.talnora.android.followme.DataTypes.MeetingBlock;
import com.talnora.android.followme.DataTypes.ScheduleItem;

/**
 * One entry of a schedule day (ScheduleDataSource): a schedule item, or a free meeting slot
 * (meetingBlock). time is the start in epoch seconds and duration is in minutes; scheduleTime is
 * where the entry starts within the day shown (epoch seconds) and, for a meeting slot,
 * scheduleDuration how many seconds of it fall in that day. rect is where ScheduleView drew it.
 */
public class ScheduleEntry {
	public ScheduleItem scheduleItem;
	public MeetingBlock meetingBlock;
	public long time;
	public long duration;
	public long scheduleTime;
	public long scheduleDuration;
	public RectF rect;
}
