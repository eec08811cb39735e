/*
 * Row type: holdUntil and removeAfter are read from epoch seconds.
 */
package com.talnora.android.followme.DataClasses;

import java.util.Date;

public class Handout {
	public String serverId;
	public String title;
	public String url;
	public String assignedId;
	public Date holdUntil;
	public Date removeAfter;
}
