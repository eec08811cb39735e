/*
 * Row type; eventId links the presentation to an events row.
 */
package com.talnora.android.followme.DataClasses;

public class Presentation {
	public String serverId;
	public String eventId;
	public String title;
}
