/*
 * Keeps at most one open show database in static state (openDatabase, openFile, otherFileOpen),
 * guarded by the class lock. getDatabase(ctx) opens the current show's file on first use and
 * reopens it whenever the file changed or the handle was closed. The three-argument getDatabase
 * pins another file until resetDatabase. The date helpers read the show record from the show
 * document, so the time zone, first day and last day fall back to defaults when the record is
 * missing.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talnora.android.followme.DataClasses.ShowDatabase;

import org.json.JSONObject;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The current show's downloaded database, &lt;abbr&gt;_db.sqlite3, and the show's time zone and days.
 */
public class FMDatabase {

	private static final String TAG = "FMDatabase";

	private static File openFile;
	private static ShowDatabase openDatabase;
	private static boolean otherFileOpen;

	public static File getDatabaseFile(Context ctx) {
		String abbr = SyncEngine.abbreviation(ctx);
		return ShellUtils.getDatabasePath(ctx, abbr + "_db.sqlite3", abbr);
	}

	public static synchronized ShowDatabase getDatabase(Context ctx) {
		// While another file is pinned, openFile is used as the file, so the reopen check below
		// passes and the pinned database is handed out.
		File file = otherFileOpen ? openFile : getDatabaseFile(ctx);
		// Reopening also covers a change of show abbreviation, since the current path changes with
		// it, and a handle closed elsewhere.
		if (openDatabase == null || !file.equals(openFile) || !openDatabase.getSQLiteDatabase().isOpen()) {
			// The old handle is closed first, so this class never holds two files open at once.
			resetDatabase();
			// openOrCreateDatabase needs the parent directory to exist.
			file.getParentFile().mkdirs();
			openDatabase = new ShowDatabase(SQLiteDatabase.openOrCreateDatabase(file, null));
			openFile = file;
		}
		return openDatabase;
	}

	/**
	 * Another show's database file, as the summary of all shows reads it: it is the open database,
	 * which getDatabase(ctx) gives, until resetDatabase returns to the current show's.
	 */
	public static synchronized ShowDatabase getDatabase(Context ctx, File file, boolean readOnly) {
		// Any open database, including the current show's, is closed before the other file opens.
		resetDatabase();
		if (readOnly) {
			// Opening read-only fails on a missing file instead of creating it.
			openDatabase = new ShowDatabase(SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY));
		} else {
			openDatabase = new ShowDatabase(SQLiteDatabase.openOrCreateDatabase(file, null));
		}
		openFile = file;
		otherFileOpen = true;
		return openDatabase;
	}

	public static synchronized void resetDatabase() {
		if (openDatabase != null) {
			openDatabase.getSQLiteDatabase().close();
		}
		openDatabase = null;
		openFile = null;
		otherFileOpen = false;
	}

	/**
	 * True once a sync has filled the show's tables.
	 */
	public static boolean isValidDatabase(Context ctx) {
		if (SyncEngine.abbreviation(ctx) == null || !getDatabaseFile(ctx).exists()) {
			return false;
		}
		// getDatabase creates an empty file if needed, so the presence of the events table, not of
		// the file, marks a synced database.
		return getDatabase(ctx).queryHasResults("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] { "events" });
	}

	public static boolean queryHasResults(Context ctx, String sql, String[] args) {
		return getDatabase(ctx).queryHasResults(sql, args);
	}

	public static TimeZone getTimeZone(Context ctx) {
		return timeZone(SyncEngine.getShowRecord(ctx));
	}

	public static TimeZone getTimeZone(Context ctx, String abbr) {
		return timeZone(showRecord(ctx, abbr));
	}

	private static TimeZone timeZone(JSONObject show) {
		// An absent key gives null and the device's default zone; an unknown id makes
		// TimeZone.getTimeZone fall back to GMT.
		String id = show.optString("timezone", null);
		return id == null ? TimeZone.getDefault() : TimeZone.getTimeZone(id);
	}

	private static JSONObject showRecord(Context ctx, String abbr) {
		try {
			// Any failure reading or parsing the document is logged and yields an empty record.
			JSONObject document = new JSONObject(SyncEngine.readFile(SyncEngine.showDocumentFile(ctx, abbr)));
			JSONObject show = document.optJSONObject("show");
			if (show != null) {
				return show;
			}
		} catch (Exception e) {
			Log.e(TAG, "No show record for " + abbr, e);
		}
		return new JSONObject();
	}

	public static Date getShowStartDate(Context ctx, String abbr) {
		// start and end are epoch seconds; a missing key gives 0, the epoch itself.
		return new Date(showRecord(ctx, abbr).optLong("start") * 1000L);
	}

	public static Date getShowEndDate(Context ctx, String abbr) {
		return new Date(showRecord(ctx, abbr).optLong("end") * 1000L);
	}

	/**
	 * Midnight of the date's day in the show's time zone.
	 */
	public static Date floorDateToDay(Context ctx, Date date) {
		Calendar calendar = Calendar.getInstance(getTimeZone(ctx));
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/**
	 * Where the date's day ends in the show's time zone: the next midnight.
	 */
	public static Date endOfDay(Context ctx, Date date) {
		Calendar calendar = Calendar.getInstance(getTimeZone(ctx));
		calendar.setTime(floorDateToDay(ctx, date));
		// Adding a calendar day rather than 24 hours keeps the next midnight correct on 23- or
		// 25-hour daylight-saving days.
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		return calendar.getTime();
	}
}
