/*
 * Returns the directory for app files, using the cache directory when getExternalFilesDir gives
 * null.
 */
package com.talnora.android.followme;

import android.content.Context;

import java.io.File;

/**
 * The app's own folder on the shared (external) storage: files there can be reached by the user
 * and shared through the FileProvider, but go when the app is removed.
 */
public class WeakExternalStorage {

	public static File getExternalStorage(Context ctx) {
		File dir = ctx.getExternalFilesDir(null);
		if (dir == null) {
			// no shared storage mounted: the app's cache, which the FileProvider shares too
			dir = ctx.getCacheDir();
		}
		// The folder is created if it is missing; the boolean result is not checked, and it is
		// also false when the folder already exists.
		dir.mkdirs();
		return dir;
	}
}
