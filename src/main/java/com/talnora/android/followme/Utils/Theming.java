/*
 * Small view and colour helpers. They decide whether the two-pane layout is on, fade a disabled
 * view, and draw action bar icons into bitmaps of a set dp size. They also read theme colours from
 * ThemeVariable maps with a fallback and pick black or white text by brightness. The sized icon
 * overloads all go through scaled(), which rasterises the drawable at the device's pixel size.
 */
package com.talnora.android.followme.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.ShellUtils;

import java.util.Map;

public class Theming {

	/**
	 * Multi-pane layouts are offered on tablet-sized screens only.
	 */
	public static boolean isMultiPaneAllowed(Context ctx) {
		return Device.isTablet(ctx);
	}

	/**
	 * The panes (two-pane) layout runs where it is allowed and the developer dialog's tablet
	 * mode (shell prefs "multiPane") is on.
	 */
	public static boolean isPanesTablet(Context ctx) {
		return isMultiPaneAllowed(ctx) && ShellUtils.getShellSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getBoolean("multiPane", false);
	}

	public static void toggleDisabled(View view, boolean disabled) {
		view.setEnabled(!disabled);
		// A disabled view is both unclickable and faded to 40% opacity; enabling it again restores
		// full opacity.
		view.setAlpha(disabled ? 0.4f : 1.0f);
	}

	public static Drawable getActionBarDrawable(Context ctx, int resId) {
		return ContextCompat.getDrawable(ctx, resId);
	}

	/**
	 * The icon scaled to size dp high, keeping its proportions.
	 */
	public static Drawable getActionBarDrawable(Context ctx, int resId, int size) {
		Drawable drawable = ContextCompat.getDrawable(ctx, resId);
		int width = size;
		// Drawables without an intrinsic size report -1 here, so they keep a square size x size
		// box.
		if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			// Width follows the aspect ratio: a 48x24 icon asked for size 20 gives round(20*48/24)
			// = 40 dp. max(1, …) keeps a very narrow icon at least 1 dp wide.
			width = Math.max(1, Math.round((float) size * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight()));
		}
		return scaled(ctx, drawable, width, size);
	}

	/**
	 * The icon scaled to width x height dp.
	 */
	public static Drawable getActionBarDrawable(Context ctx, int resId, int width, int height) {
		return scaled(ctx, ContextCompat.getDrawable(ctx, resId), width, height);
	}

	private static Drawable scaled(Context ctx, Drawable drawable, int widthDp, int heightDp) {
		// Both dp sizes become pixels before the bitmap is made; Bitmap.createBitmap throws
		// IllegalArgumentException for a width or height of zero or less.
		Bitmap bitmap = Bitmap.createBitmap(Graphics.dpToPx(ctx, widthDp), Graphics.dpToPx(ctx, heightDp), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Bounds cover the whole canvas, so the drawable stretches to the requested box instead of
		// drawing at its own size.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return new BitmapDrawable(ctx.getResources(), bitmap);
	}

	/**
	 * The theme variable as a colour; the fallback when it is missing or not a colour.
	 */
	public static int themeColor(Map<String, ThemeVariable> variables, String name, int fallback) {
		// A null map and an absent name both reach parseColor with null, which returns the
		// fallback.
		ThemeVariable variable = variables == null ? null : variables.get(name);
		return parseColor(variable == null ? null : variable.value, fallback);
	}

	/**
	 * The colour ("#RRGGBB", "#AARRGGBB" or a colour name); the fallback for null or anything else.
	 */
	public static int parseColor(String color, int fallback) {
		if (color == null) {
			return fallback;
		}
		try {
			// Surrounding blanks are trimmed first; Color.parseColor throws
			// IllegalArgumentException for an unknown name or malformed hex, which the catch turns
			// into the fallback.
			return Color.parseColor(color.trim());
		} catch (IllegalArgumentException e) {
			return fallback;
		}
	}

	/**
	 * Black or white, whichever reads better on the background colour.
	 */
	public static int textColorOn(int background) {
		// The weighted channel sum (each channel 0–255) approximates perceived brightness, and
		// alpha is ignored. Pure yellow gives 0.299*255 + 0.587*255 = 224.4 > 150, so black text.
		// Pure blue gives 0.114*255 = 29.07, so white text.
		double luminance = 0.299 * Color.red(background) + 0.587 * Color.green(background) + 0.114 * Color.blue(background);
		return luminance > 150 ? Color.BLACK : Color.WHITE;
	}
}
