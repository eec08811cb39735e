/*
 * Keeps a static on/off flag set through setEnabled; reload does nothing while it is off, and
 * otherwise only logs that ads were reloaded for the app's abbreviation.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the ad service, which can't be had here: it keeps whether ads are on and logs when
 * they would be fetched again; no ad is ever shown. See README "Stand-ins".
 */
public class AdEngine {

	private static final String TAG = "AdEngine";

	private static boolean enabled = false;

	public static void setEnabled(boolean isEnabled) {
		enabled = isEnabled;
	}

	public static void reload(Context ctx) {
		if (enabled) {
			Log.i(TAG, "Ads reloaded for " + SyncEngine.abbreviation(ctx) + ": no ad service, none shown");
		}
	}
}
