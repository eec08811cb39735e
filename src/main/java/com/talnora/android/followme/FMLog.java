/*
 * Logs one info line with the app's version name and code, the show abbreviation, the device maker
 * and model, and the API level. The initialized flag, set under the class lock, makes every later
 * init call do nothing for the rest of the process.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.talnora.android.followme.test_show.BuildConfig;

/**
 * Writes, once per run, which app, show and device the log that follows comes from.
 */
public class FMLog {

	private static final String TAG = "FMLog";
	private static boolean initialized = false;

	public static synchronized void init(Context ctx) {
		if (initialized) {
			return;
		}
		initialized = true;
		Log.i(TAG, "FollowMe " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + "), show "
				+ SyncEngine.abbreviation(ctx) + ", " + Build.MANUFACTURER + " " + Build.MODEL + ", API " + Build.VERSION.SDK_INT);
	}
}
