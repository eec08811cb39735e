/*
 * Draws its background through View's normal drawing. When the foreground is enabled, it overlays
 * diagonal stripes in the paint's colour, 2 dp wide and spaced three stroke widths apart. Setting
 * the colour or toggling the foreground invalidates the view, so the next onDraw shows the change.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A colour bar (its background) that can be striped with a foreground colour, e.g. for a meeting
 * that is still pending.
 */
public class DecorativeView extends View {

	private Paint stripePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean foregroundEnabled = false;

	public DecorativeView(Context context) {
		super(context);
		init();
	}

	public DecorativeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		stripePaint.setColor(Color.BLACK);
		// Density times 2 converts 2 dp to pixels, e.g. 6 px at density 3.
		stripePaint.setStrokeWidth(getResources().getDisplayMetrics().density * 2);
	}

	public void setForegroundColor(int color) {
		// This replaces the default black set in init.
		stripePaint.setColor(color);
		invalidate();
	}

	public void enableForeground(boolean enabled) {
		foregroundEnabled = enabled;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!foregroundEnabled) {
			return;
		}
		int width = getWidth();
		int height = getHeight();
		// Stripes repeat every three stroke widths, e.g. every 18 px with a 6 px stroke.
		float gap = stripePaint.getStrokeWidth() * 3;
		// Each line rises at 45 degrees from (x, height) to (x + height, 0); starting at x =
		// -height lets the first lines cover the lower left corner, so the whole area is striped.
		for (float x = -height; x < width; x += gap) {
			canvas.drawLine(x, height, x + height, 0, stripePaint);
		}
	}
}
