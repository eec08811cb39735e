/*
 * Rotates through the show record's sponsor_launch_graphics, one per launch. A stored
 * sponsorGraphicIndex in Prefs, taken modulo the list length, picks the next URL.
 * shouldShowGraphic checks whether that graphic is ready. loadNextSponsorBitmap then advances the
 * index, logs the showing and returns the bitmap. Both refer to the same graphic within one
 * launch, because only loadNextSponsorBitmap advances the index.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import org.json.JSONArray;

/**
 * The show's sponsor graphics and what is logged about them. A show with several sponsor launch
 * graphics (show record sponsor_launch_graphics, a list of URLs) shows them in turn, one per
 * launch.
 */
public class SponsorGraphics {

	/**
	 * Logs an opening of the app (it came to the foreground) in the user's actions, which
	 * ShellUtils.syncStats sends to the server.
	 */
	public static void logAppOpen(Context ctx) {
		UserDatabase.logAction(ctx, "App Open");
	}

	private static JSONArray launchGraphics(Context ctx) {
		JSONArray graphics = SyncEngine.getShowRecord(ctx).optJSONArray("sponsor_launch_graphics");
		// A missing list becomes an empty one, so callers see a length of zero.
		return graphics == null ? new JSONArray() : graphics;
	}

	public static boolean hasMultipleSponsorLaunchGraphics(Context ctx) {
		return launchGraphics(ctx).length() > 1;
	}

	private static String nextGraphic(Context ctx) {
		JSONArray graphics = launchGraphics(ctx);
		if (graphics.length() == 0) {
			return null;
		}
		int index = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getInt("sponsorGraphicIndex", 0);
		// The modulo keeps an index stored under a longer list valid. For example, index 5 with 3
		// graphics picks item 2.
		return graphics.optString(index % graphics.length(), null);
	}

	/**
	 * Whether the next sponsor graphic can be shown: it is cached, or fetched now when download is
	 * set. Without download a missing graphic is fetched in the background for a later launch.
	 */
	public static boolean shouldShowGraphic(Context ctx, boolean download) {
		String url = nextGraphic(ctx);
		if (url == null) {
			return false;
		}
		if (download) {
			// With download set, the answer depends on localURLForURL returning a local copy.
			return ImageCaching.localURLForURL(ctx, url, true) != null;
		}
		if (ImageCaching.cacheFile(ctx, url).exists()) {
			return true;
		}
		// Starts a background fetch so a later launch finds the graphic cached.
		ImageCaching.cacheURL(ctx, url, null);
		return false;
	}

	/**
	 * The next sponsor graphic (fetched when not cached), or null; the following launch shows the
	 * one after it.
	 */
	public static Bitmap loadNextSponsorBitmap(Context ctx) {
		String url = nextGraphic(ctx);
		if (url == null) {
			return null;
		}
		SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
		// Example: with 3 graphics and a stored index of 2, (2 + 1) % 3 = 0, so the next launch
		// wraps to the first. The index advances before the bitmap loads, so a failed load still
		// moves on.
		prefs.edit().putInt("sponsorGraphicIndex", (prefs.getInt("sponsorGraphicIndex", 0) + 1) % launchGraphics(ctx).length()).apply();
		UserDatabase.logAction(ctx, "Showing Sponsor Page", url);
		return ImageCaching.imageForURL(ctx, url, true);
	}
}
