/*
 * Row type whose text columns are copied into matching fields.
 */
package com.talnora.android.followme.DataClasses;

public class Book {
	public String serverId;
	public String name;
	public String type;
	public String description;
	public String imageUrl;
}
