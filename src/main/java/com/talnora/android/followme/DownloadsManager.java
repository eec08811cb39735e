/*
 * Runs one background thread that walks both download tables. It fetches each incomplete row's url
 * into files/downloads and marks the row completed with its local path. A static running flag,
 * guarded by the class lock, turns repeated start calls into no-ops while a pass is under way. The
 * thread clears the flag in finally, so a later call can start another pass. A row whose fetch
 * throws IOException stays incomplete and is tried again on the next pass.
 */
package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Fetches the user's downloads (userDownloads, userPremiumDownloads) that are not complete yet
 * into the app's files; DownloadsContentProvider serves the completed ones.
 */
public class DownloadsManager {

	private static final String TAG = "DownloadsManager";
	private static final String[] TABLES = { "userDownloads", "userPremiumDownloads" };

	private static boolean running = false;

	/**
	 * Starts fetching in the background unless a fetch is running already.
	 */
	public static synchronized void startServiceIfNeeded(Context ctx) {
		if (running) {
			return;
		}
		running = true;
		// The application context is kept, so the thread does not hold on to an activity.
		final Context app = ctx.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					for (String table : TABLES) {
						fetchPending(app, table);
					}
				} catch (RuntimeException e) {
					// e.g. the user database closed by a restore: the next start tries again
					Log.e(TAG, "Downloads stopped", e);
				} finally {
					// running is cleared under the same class lock that startServiceIfNeeded
					// holds, so a start never sees a stale value.
					synchronized (DownloadsManager.class) {
						running = false;
					}
				}
			}
		}, TAG).start();
	}

	static void fetchPending(Context ctx, String table) {
		SQLiteDatabase db = UserDatabase.getDatabase(ctx);
		File dir = new File(ctx.getFilesDir(), "downloads");
		dir.mkdirs();
		// startServiceIfNeeded passes only TABLES entries here; a table name cannot be bound as a
		// ? parameter, hence the concatenation.
		Cursor pending = db.rawQuery("SELECT rowid, url FROM " + table + " WHERE completed = 0 AND url IS NOT NULL", null);
		try {
			while (pending.moveToNext()) {
				// File names combine the table and the rowid, e.g. userDownloads_12, so rows of
				// the two tables never share a file.
				File file = new File(dir, table + "_" + pending.getLong(0));
				try {
					SyncEngine.download(pending.getString(1), file);
					ContentValues values = new ContentValues();
					values.put("localPath", file.getPath());
					values.put("completed", 1);
					// The row is marked completed only after download returned without an
					// exception, so a failed row is picked up again on the next pass.
					db.update(table, values, "rowid = ?", new String[] { Long.toString(pending.getLong(0)) });
				} catch (IOException e) {
					Log.e(TAG, "Cannot fetch " + pending.getString(1), e);
				}
			}
		} finally {
			pending.close();
		}
	}
}
