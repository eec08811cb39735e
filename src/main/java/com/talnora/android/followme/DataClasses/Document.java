/*
 * Row type for the documents table; missing columns leave fields null.
 */
package com.talnora.android.followme.DataClasses;

public class Document {
	public String serverId;
	public String name;
	public String url;
}
