/*
 * Styles list rows and search bars from the theme's "default" list metrics, which it reads again
 * on every call. rowMetrics gives the row object, or an empty one so lookups simply miss, and
 * rowBackground derives the optional color that rows, search bars and search layouts share. It
 * also clamps text sizes to a sp range, collates titles by their base letters and reads the search
 * auto-start settings from localized strings with numeric defaults.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.test_show.R;

import org.json.JSONObject;

import java.text.Collator;

/**
 * List rows and search bars styled from the theme's list metrics ("default": table.padding,
 * row.background-color, row.separator).
 */
public class ListUtils {

	private static final float MIN_TEXT_SP = 12;
	private static final float MAX_TEXT_SP = 32;

	/**
	 * A row with list_complex_title, list_complex_caption (hidden) and arrow.
	 */
	public static View getListLayout(Context ctx) {
		View row = LayoutInflater.from(ctx).inflate(R.layout.list_row_complex, null);
		// Without a background-color in the metrics, the layout keeps its own background.
		Integer background = rowBackground(ctx);
		if (background != null) {
			row.setBackgroundColor(background);
		}
		return row;
	}

	/**
	 * The title fills the row's width, in at most two lines.
	 */
	public static void setTitleViewParams(TextView title) {
		ViewGroup.LayoutParams params = title.getLayoutParams();
		// The width and height are set only when the view already has layout params; the line
		// limit and ellipsis apply either way.
		if (params != null) {
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			title.setLayoutParams(params);
		}
		title.setMaxLines(2);
		title.setEllipsize(TextUtils.TruncateAt.END);
	}

	/**
	 * Keeps the text between 12 and 32 sp at the user's font scale.
	 */
	public static void enforceTextSizeLimits(Context ctx, TextView view) {
		// Sizes are compared in pixels: at a scaled density of 2 the limits are 24 and 64 px, so
		// 20 px text becomes 24 px and 40 px text is kept.
		float min = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SP, ctx.getResources().getDisplayMetrics());
		float max = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MAX_TEXT_SP, ctx.getResources().getDisplayMetrics());
		float size = view.getTextSize();
		if (size < min) {
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, min);
		} else if (size > max) {
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, max);
		}
	}

	/**
	 * Compares section titles by their letters alone: case and accents do not start a new section.
	 */
	public static Collator getCollator() {
		Collator collator = Collator.getInstance();
		// PRIMARY strength makes "e", "E" and "é" compare equal.
		collator.setStrength(Collator.PRIMARY);
		return collator;
	}

	public static Drawable getListSeparatorImage(Context ctx) {
		JSONObject separator = rowMetrics(ctx).optJSONObject("separator");
		// With no separator object or no color in it, #dddddd is passed as the fallback.
		int color = Theming.parseColor(separator == null ? null : separator.optString("color", null), Color.parseColor("#dddddd"));
		return new ColorDrawable(color);
	}

	public static void applySearchBarMetrics(Context ctx, LinearLayout searchBar) {
		Integer background = rowBackground(ctx);
		if (background != null) {
			searchBar.setBackgroundColor(background);
		}
		JSONObject metrics = SyncEngine.getListMetrics(ctx, "default");
		JSONObject table = metrics == null ? null : metrics.optJSONObject("table");
		JSONObject padding = table == null ? null : table.optJSONObject("padding");
		// Only top and bottom are replaced, from dp values in table.padding; a missing side counts
		// as 0 dp, and left and right keep their padding.
		if (padding != null) {
			searchBar.setPadding(searchBar.getPaddingLeft(), Graphics.dpToPx(ctx, padding.optInt("top")),
					searchBar.getPaddingRight(), Graphics.dpToPx(ctx, padding.optInt("bottom")));
		}
	}

	public static void applySearchLayoutMetrics(Context ctx, RelativeLayout searchLayout, LinearLayout.LayoutParams params) {
		searchLayout.setLayoutParams(params);
		Integer background = rowBackground(ctx);
		if (background != null) {
			searchLayout.setBackgroundColor(background);
		}
	}

	/**
	 * Characters typed before a search starts by itself (the show's string "searchAutoStartLength").
	 */
	public static int getSearchAutoStartLength(Context ctx) {
		return localizedInt(ctx, "searchAutoStartLength", 3);
	}

	/**
	 * Milliseconds after the last key before a search starts by itself ("searchAutoStartDelay").
	 */
	public static int getSearchAutoStartDelay(Context ctx) {
		return localizedInt(ctx, "searchAutoStartDelay", 500);
	}

	private static int localizedInt(Context ctx, String key, int defaultValue) {
		try {
			// The default goes in as text and the answer is trimmed before parsing, so " 5" means
			// 5, while "5.5" or "abc" gives back the default.
			return Integer.parseInt(SyncEngine.localizeString(ctx, key, Integer.toString(defaultValue)).trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	private static JSONObject rowMetrics(Context ctx) {
		JSONObject metrics = SyncEngine.getListMetrics(ctx, "default");
		JSONObject row = metrics == null ? null : metrics.optJSONObject("row");
		// Missing metrics or a missing row give an empty object, so callers can use opt methods
		// without null checks.
		return row == null ? new JSONObject() : row;
	}

	private static Integer rowBackground(Context ctx) {
		String color = rowMetrics(ctx).optString("background-color", null);
		// Null means no background-color is set, and callers then skip setBackgroundColor.
		return color == null ? null : Theming.parseColor(color, Color.WHITE);
	}
}
