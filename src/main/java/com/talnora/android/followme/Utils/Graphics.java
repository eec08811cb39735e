/*
 * Converts density-independent pixels to whole screen pixels for the current display. For example,
 * 10 dp at density 2.0 gives 20 px.
 */
package com.talnora.android.followme.Utils;

import android.content.Context;
import android.util.TypedValue;

public class Graphics {

	public static int dpToPx(Context ctx, int dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics()));
	}
}
