/*
 * Row type; the float fields stay 0 when their column is null.
 */
package com.talnora.android.followme.DataClasses;

public class Place {
	public String serverId;
	public String name;
	public float scale;
	public float offsetX;
	public float offsetY;
}
