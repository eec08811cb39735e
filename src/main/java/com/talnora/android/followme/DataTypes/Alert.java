/*
 * Holds a sent alert and its read state; markAsRead records the read once in the user database and
 * flags the user's data as changed.
 */
package com.talnora.android.followme.DataTypes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;

/**
 * An alert the show sent (conferenceAlerts); date is when it was sent.
 */
public class Alert extends FMUserData {
	public String serverId;
	public String title;
	public String description;
	public boolean read;

	/**
	 * The show database is replaced on every sync, so the alerts read are kept in the user
	 * database.
	 */
	public void markAsRead(Context context) {
		SQLiteDatabase db = UserDatabase.getDatabase(context);
		Cursor cursor = db.rawQuery("SELECT rowid FROM userReadAlerts WHERE serverId = ?", new String[] { serverId });
		// Inserts only when no row exists, so marking twice keeps one row and its first read time,
		// in epoch seconds.
		if (!cursor.moveToFirst()) {
			ContentValues values = new ContentValues();
			values.put("serverId", serverId);
			values.put("date", System.currentTimeMillis() / 1000L);
			db.insert("userReadAlerts", null, values);
		}
		cursor.close();
		read = true;
		// Runs even when the row already existed, after the in-memory flag is set.
		SyncEngine.userInfoUpdated(context);
	}
}
