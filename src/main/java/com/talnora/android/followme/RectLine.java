package com.talnora.android.followme;

import android.graphics.RectF;

/**
 * A 45 degree line going down over a rect, to the right (dir 1) or to the left (dir -1), for
 * cross-hatching.
 */
public class RectLine {

	private RectF rect;
	private int dir;

	public RectLine(RectF rect, int dir) {
		this.rect = rect;
		this.dir = dir;
	}

	/**
	 * The line from (x, top) towards bottom, cut to the part over the rect: {x1, y1, x2, y2}. A line
	 * that misses the rect has no length.
	 */
	public float[] points(float x, float top, float bottom) {
		float a = top + dir * (rect.left - x);
		float b = top + dir * (rect.right - x);
		float y1 = Math.max(top, Math.min(a, b));
		float y2 = Math.min(bottom, Math.max(a, b));
		if (y2 < y1) {
			y2 = y1;
		}
		return new float[] { x + dir * (y1 - top), y1, x + dir * (y2 - top), y2 };
	}
}
