/*
 * A mutable pair of float coordinates, set at construction and open to change.
 */
package com.talnora.android.followme.DataTypes;

public class Point {
	public float x;
	public float y;

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
