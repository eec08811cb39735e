/*
 * Keeps downloaded images as files in the app cache's images folder, one file per URL. cacheFile
 * names the file, and localURLForURL fetches it through SyncEngine.download when asked, then
 * reports it only if it exists. imageForURL decodes that file, and cacheURL runs the same lookup
 * in the background and tells a listener.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Images of the show kept in the cache folder, one file per URL.
 */
public class ImageCaching {

	private static final String TAG = "ImageCaching";

	public interface CacheListener {
		void onImageCached(String url, Uri localUri);
	}

	/**
	 * The name is the URL's hash in hex, an underscore and its length: "abc" hashes to 96354,
	 * giving "17862_3". mkdirs runs on every call, so the folder comes back after the cache is
	 * cleared.
	 */
	static File cacheFile(Context ctx, String url) {
		File dir = new File(ctx.getCacheDir(), "images");
		dir.mkdirs();
		return new File(dir, Integer.toHexString(url.hashCode()) + "_" + url.length());
	}

	/**
	 * The cached image, fetched first when download is set and it is not cached; null otherwise.
	 */
	public static Bitmap imageForURL(Context ctx, String url, boolean download) {
		Uri local = localURLForURL(ctx, url, download);
		return local == null ? null : BitmapFactory.decodeFile(local.getPath());
	}

	/**
	 * The file URI of the cached copy, fetched first when download is set; null when not cached.
	 */
	public static Uri localURLForURL(Context ctx, String url, boolean download) {
		if (url == null || url.length() == 0) {
			return null;
		}
		File file = cacheFile(ctx, url);
		// A failed fetch is only logged; the exists check below then decides the result.
		if (!file.exists() && download) {
			try {
				SyncEngine.download(url, file);
			} catch (IOException e) {
				Log.e(TAG, "Cannot fetch " + url, e);
			}
		}
		return file.exists() ? Uri.fromFile(file) : null;
	}

	/**
	 * Fetches the image into the cache in the background; the listener (may be null) hears of it.
	 */
	public static void cacheURL(final Context ctx, final String url, final CacheListener listener) {
		if (url == null || url.length() == 0) {
			return;
		}
		new AsyncTask<Void, Void, Uri>() {
			@Override
			protected Uri doInBackground(Void... params) {
				return localURLForURL(ctx, url, true);
			}

			@Override
			protected void onPostExecute(Uri localUri) {
				// Only fetches that leave a file reach the listener, and it runs on the main
				// thread after the background lookup.
				if (listener != null && localUri != null) {
					listener.onImageCached(url, localUri);
				}
			}
		}.execute();
	}
}
