/*
 * Wraps the downloaded SQLite database so that each query returns an in-memory QueryResults.
 */
package com.talnora.android.followme.DataClasses;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * The downloaded show database; every query answers with rows held in memory, an empty result
 * when the query fails.
 */
public class ShowDatabase {

	private static final String TAG = "ShowDatabase";

	private final SQLiteDatabase database;

	public ShowDatabase(SQLiteDatabase database) {
		this.database = database;
	}

	public SQLiteDatabase getSQLiteDatabase() {
		return database;
	}

	public QueryResults rawQuery(String sql, String[] args) {
		try {
			return new QueryResults(database.rawQuery(sql, args));
		} catch (Exception e) {
			Log.e(TAG, "Query failed: " + sql, e);
			return new QueryResults();
		}
	}

	public boolean queryHasResults(String sql, String[] args) {
		// True when at least one row came back; a failed query counts as none.
		return rawQuery(sql, args).getCount() > 0;
	}
}
