/*
 * Row type: date is read from epoch seconds, duration as a Double.
 */
package com.talnora.android.followme.DataClasses;

import java.util.Date;

public class Event {
	public String serverId;
	public String title;
	public Date date;
	public Number duration;
	public Integer onDemand;
	public String locationDescription;
}
