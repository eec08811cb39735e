/*
 * Holds a category's server id and name as read from its row.
 */
package com.talnora.android.followme.DataClasses;

public class Category {
	public String serverId;
	public String name;
}
