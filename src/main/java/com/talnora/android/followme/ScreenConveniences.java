/*
 * Keeps the show's graphics on disk ahead of need. A single static receiver, registered with the
 * activity's local broadcast manager, reruns backgroundCache after every SyncEngine.SYNC_COMPLETE
 * broadcast. backgroundCache walks the "graphics" object of the show record and asks ImageCaching
 * to fetch each URL whose cache file is missing. startCacheReceiver and stopCacheReceiver should
 * be paired over one activity's lifetime, because the static field holds only one receiver at a
 * time.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Keeps the show's graphics (splash, sponsor, logo) in the image cache, so that screens and the
 * splash can show them without waiting for the network.
 */
public class ScreenConveniences {

	private static BroadcastReceiver cacheReceiver;

	/**
	 * While the activity lives, every finished sync caches the graphics it may have brought.
	 */
	public static void startCacheReceiver(Activity activity) {
		// Any earlier receiver is unregistered first, so calling start twice leaves one
		// registration and not two.
		stopCacheReceiver(activity);
		cacheReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				backgroundCache(context.getApplicationContext());
			}
		};
		LocalBroadcastManager.getInstance(activity).registerReceiver(cacheReceiver, new IntentFilter(SyncEngine.SYNC_COMPLETE));
	}

	public static void stopCacheReceiver(Activity activity) {
		if (cacheReceiver != null) {
			LocalBroadcastManager.getInstance(activity).unregisterReceiver(cacheReceiver);
			// Clearing the field makes a second stop call do nothing.
			cacheReceiver = null;
		}
	}

	/**
	 * Fetches, in the background, the show's graphics that are not cached yet.
	 */
	public static void backgroundCache(Context ctx) {
		JSONObject graphics = SyncEngine.getShowRecord(ctx).optJSONObject("graphics");
		if (graphics == null) {
			return;
		}
		// Only the values matter here; the key names are ignored and each value is read as a URL.
		Iterator<String> names = graphics.keys();
		while (names.hasNext()) {
			String url = graphics.optString(names.next(), "");
			// The existence check skips URLs already cached, so a repeated sync does not refetch
			// them; empty values are skipped too.
			if (url.length() > 0 && !ImageCaching.cacheFile(ctx, url).exists()) {
				ImageCaching.cacheURL(ctx, url, null);
			}
		}
	}
}
