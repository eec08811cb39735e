/*
 * A plain holder for one stroke: its tool type, its colour and its flat list of coordinates.
 */
package com.talnora.android.followme.DataTypes;

/**
 * A stroke drawn on a presentation slide; toolType 2 is the arrow.
 */
public class SlideAnnotation {
	public int toolType;
	public int color;
	/** x, y, x, y, ... as fractions of the slide's width and height. */
	public float[] points;
}
