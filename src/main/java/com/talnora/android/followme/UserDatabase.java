package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talnora.android.followme.DataTypes.MapLocation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * The user's own data, user.sqlite3: schedule, notes, bookmarks, meetings, downloads and logs.
 * The tables are created here when the file is opened.
 */
public class UserDatabase {

	private static final String[] TABLES = {
			"userScheduleItems (name TEXT, date INTEGER, duration REAL, color INTEGER, serverId TEXT, location TEXT, scheduleServerId TEXT, isDeleted INTEGER DEFAULT 0)",
			"friendScheduleItems (friendId TEXT, name TEXT, date INTEGER, duration REAL, color INTEGER, serverId TEXT, location TEXT, scheduleServerId TEXT, deleted INTEGER DEFAULT 0)",
			"meetings (serverId TEXT, name TEXT, date INTEGER, duration REAL, status TEXT, location TEXT, hidden INTEGER DEFAULT 0)",
			"meetingAttendees (meetingServerId TEXT, attendeeId TEXT, accepted INTEGER DEFAULT 0, name TEXT, title TEXT, company TEXT, phone TEXT, email TEXT, pictureUrl TEXT)",
			"userMeetingObjects (rowid INTEGER PRIMARY KEY, serverId TEXT, clientId TEXT, conversationId TEXT, subject TEXT, description TEXT, location TEXT, start INTEGER, duration REAL, lastUpdated INTEGER)",
			"userMeetingParticipants (meetingObjectId INTEGER, status TEXT, participantObjectId TEXT, action TEXT, name TEXT, company TEXT, image TEXT)",
			"userMeetingRequests (meetingObjectId INTEGER, request TEXT)",
			"userAbstractTags (serverId TEXT, deleted INTEGER DEFAULT 0)",
			"userNotes (linkedId TEXT, noteType TEXT, linkedName TEXT, notes TEXT, synced INTEGER DEFAULT 0, date INTEGER, evernoteRef TEXT)",
			"userMapNotes (date INTEGER, placeId TEXT, notes TEXT, x REAL, y REAL, evernoteRef TEXT)",
			"userHandoutNotes (handoutId TEXT, handoutPage INTEGER, type TEXT, notes TEXT, url TEXT)",
			"userHandoutBookmarks (handoutId TEXT, type TEXT, page INTEGER, isDeleted INTEGER DEFAULT 0)",
			"userExhibitorTags (exhibitorServerId TEXT, isDeleted INTEGER DEFAULT 0)",
			"userExhibitorVisits (exhibitorServerId TEXT, isDeleted INTEGER DEFAULT 0)",
			"userProductBookmarks (serverId TEXT, isDeleted INTEGER DEFAULT 0)",
			"userDownloads (id TEXT, owningServerId TEXT, url TEXT, name TEXT, localPath TEXT, completed INTEGER DEFAULT 0)",
			"userPremiumDownloads (id TEXT, url TEXT, localPath TEXT, completed INTEGER DEFAULT 0)",
			"userScannedCodes (fullUri TEXT, date INTEGER, type TEXT)",
			"userReadAlerts (serverId TEXT, date INTEGER)",
			"triggeredBeaconAlerts (serverId TEXT, triggerDate INTEGER, read INTEGER DEFAULT 0)",
			"userActions (action TEXT, extra1 TEXT, extra2 TEXT, date INTEGER)",
			"userLocations (placeId TEXT, x REAL, y REAL, accuracy REAL, technology TEXT, date INTEGER)"
	};

	private static File openFile;
	private static SQLiteDatabase openDatabase;

	public static synchronized SQLiteDatabase getDatabase(Context ctx) {
		File file = ShellUtils.getDatabasePath(ctx, "user.sqlite3");
		if (openDatabase == null || !file.equals(openFile) || !openDatabase.isOpen()) {
			resetDatabase();
			openDatabase = getDatabase(ctx, file, false);
			openFile = file;
		}
		return openDatabase;
	}

	/**
	 * Another user database file (another show's, or a backup); read-only files are not changed.
	 */
	public static SQLiteDatabase getDatabase(Context ctx, File file, boolean readOnly) {
		if (readOnly) {
			return SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		}
		file.getParentFile().mkdirs();
		SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(file, null);
		for (String table : TABLES) {
			database.execSQL("CREATE TABLE IF NOT EXISTS " + table);
		}
		return database;
	}

	public static synchronized void resetDatabase() {
		if (openDatabase != null) {
			openDatabase.close();
		}
		openDatabase = null;
		openFile = null;
	}

	public static void logAction(Context ctx, String action, String... extras) {
		ContentValues values = new ContentValues();
		values.put("action", action);
		if (extras.length > 0) {
			values.put("extra1", extras[0]);
		}
		if (extras.length > 1) {
			values.put("extra2", extras[1]);
		}
		values.put("date", System.currentTimeMillis() / 1000L);
		getDatabase(ctx).insert("userActions", null, values);
	}

	public static List<String> getBookmarkedAbstractIds(Context ctx) {
		List<String> ids = new ArrayList<String>();
		Cursor cursor = getDatabase(ctx).rawQuery("SELECT serverId FROM userAbstractTags WHERE deleted = 0", null);
		while (cursor.moveToNext()) {
			ids.add(cursor.getString(0));
		}
		cursor.close();
		return ids;
	}

	/**
	 * Ids of the items that have notes, those kept in Evernote or those kept in the app.
	 */
	public static Collection<String> fetchAllNoteLinkedIds(Context ctx, boolean evernote) {
		Collection<String> ids = new HashSet<String>();
		Cursor cursor = getDatabase(ctx).rawQuery("SELECT linkedId FROM userNotes WHERE evernoteRef IS " + (evernote ? "NOT NULL" : "NULL"), null);
		while (cursor.moveToNext()) {
			ids.add(cursor.getString(0));
		}
		cursor.close();
		return ids;
	}

	public static void addUserLocation(Context ctx, MapLocation location) {
		ContentValues values = new ContentValues();
		values.put("placeId", location.place == null ? null : location.place.serverId);
		values.put("x", location.location.x);
		values.put("y", location.location.y);
		values.put("accuracy", location.accuracy);
		values.put("technology", location.technology);
		values.put("date", System.currentTimeMillis() / 1000L);
		getDatabase(ctx).insert("userLocations", null, values);
	}
}
