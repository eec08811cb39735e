/*
 * Keeps one shared SQLite connection to the user's database file and offers small read and write
 * helpers over it. When it opens a file for writing, it creates every table listed in TABLES.
 * getDatabase(ctx) reopens the connection when the file has changed or the connection was closed.
 * getDatabase(ctx, file, readOnly) points the shared connection at another file until
 * resetDatabase runs, so every helper that calls getDatabase(ctx) works on that file in the
 * meantime. Handout bookmarks are marked deleted rather than removed, notes are replaced by a
 * delete followed by an insert, and slide strokes are stored as JSON text that is parsed on read.
 */
package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.util.Log;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Handout;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.DataTypes.SlideAnnotation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The user's own data, user.sqlite3: schedule, notes, bookmarks, meetings, downloads and logs.
 * The tables are created here when the file is opened.
 */
public class UserDatabase {

	private static final String TAG = "UserDatabase";

	/**
	 * Each entry is the text that follows CREATE TABLE IF NOT EXISTS. A table appended here is
	 * added to existing files the next time they are opened for writing. A column added to an
	 * existing entry is never added to an old file, because the whole statement is skipped when
	 * the table already exists.
	 */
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
			"userHandoutNotes (handoutId TEXT, handoutPage INTEGER, type TEXT, notes TEXT, url TEXT, name TEXT)",
			"userHandoutBookmarks (handoutId TEXT, type TEXT, page INTEGER, isDeleted INTEGER DEFAULT 0, url TEXT)",
			"userSlideNotes (slideId TEXT, notes TEXT, favorite INTEGER DEFAULT 0, annotations TEXT, serverUrl TEXT)",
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

	/**
	 * The file behind openDatabase. It is null whenever no connection is held.
	 */
	private static File openFile;
	private static SQLiteDatabase openDatabase;
	/**
	 * True only between the three-argument getDatabase and the next resetDatabase. While it is
	 * set, getDatabase(ctx) keeps the other file instead of user.sqlite3.
	 */
	private static boolean otherFileOpen;

	public static synchronized SQLiteDatabase getDatabase(Context ctx) {
		// While another file is open, file equals openFile, so the check below only reopens a
		// closed connection.
		File file = otherFileOpen ? openFile : ShellUtils.getDatabasePath(ctx, "user.sqlite3");
		// It reopens when nothing is open, when the target file differs from the one held, or when
		// the connection was closed elsewhere.
		if (openDatabase == null || !file.equals(openFile) || !openDatabase.isOpen()) {
			// This closes the old connection before it is replaced, so only one connection is ever
			// held.
			resetDatabase();
			openDatabase = open(file, false);
			openFile = file;
		}
		return openDatabase;
	}

	/**
	 * Another user database file (another show's, as the summary of all shows reads it): it is the
	 * open database, which getDatabase(ctx) gives, until resetDatabase returns to the current
	 * show's. Read-only files are not changed.
	 */
	public static synchronized SQLiteDatabase getDatabase(Context ctx, File file, boolean readOnly) {
		// resetDatabase clears otherFileOpen, so the flag has to be set after it, as it is below.
		resetDatabase();
		openDatabase = open(file, readOnly);
		openFile = file;
		otherFileOpen = true;
		return openDatabase;
	}

	/**
	 * A read-only file is opened as it is, with no directory or table creation. Without the create
	 * flag, a missing file fails to open instead of being created.
	 */
	private static SQLiteDatabase open(File file, boolean readOnly) {
		if (readOnly) {
			return SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		}
		// The parent directories are created first, so that openOrCreateDatabase can create the
		// file in a fresh directory.
		file.getParentFile().mkdirs();
		SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(file, null);
		for (String table : TABLES) {
			database.execSQL("CREATE TABLE IF NOT EXISTS " + table);
		}
		return database;
	}

	/**
	 * After this, the next getDatabase(ctx) opens user.sqlite3 again.
	 */
	public static synchronized void resetDatabase() {
		if (openDatabase != null) {
			openDatabase.close();
		}
		openDatabase = null;
		openFile = null;
		otherFileOpen = false;
	}

	/**
	 * Only the first two extras are stored; any further ones are dropped. Extras that are not
	 * given stay NULL.
	 */
	public static void logAction(Context ctx, String action, String... extras) {
		ContentValues values = new ContentValues();
		values.put("action", action);
		if (extras.length > 0) {
			values.put("extra1", extras[0]);
		}
		if (extras.length > 1) {
			values.put("extra2", extras[1]);
		}
		// The date is stored in whole seconds. For example, 1,000,000,999 ms is stored as
		// 1,000,000.
		values.put("date", System.currentTimeMillis() / 1000L);
		getDatabase(ctx).insert("userActions", null, values);
	}

	public static List<String> getBookmarkedAbstractIds(Context ctx) {
		List<String> ids = new ArrayList<String>();
		// Only rows with deleted = 0 match, so a NULL deleted is excluded too. Repeated ids are
		// kept, because the result is a list.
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
		// With evernote true, this selects notes that have an evernoteRef; with false, notes that
		// have none. The HashSet drops repeated linkedIds.
		Cursor cursor = getDatabase(ctx).rawQuery("SELECT linkedId FROM userNotes WHERE evernoteRef IS " + (evernote ? "NOT NULL" : "NULL"), null);
		while (cursor.moveToNext()) {
			ids.add(cursor.getString(0));
		}
		cursor.close();
		return ids;
	}

	public static void addUserLocation(Context ctx, MapLocation location) {
		ContentValues values = new ContentValues();
		// The placeId is NULL when the location has no place.
		values.put("placeId", location.place == null ? null : location.place.serverId);
		values.put("x", location.location.x);
		values.put("y", location.location.y);
		values.put("accuracy", location.accuracy);
		values.put("technology", location.technology);
		values.put("date", System.currentTimeMillis() / 1000L);
		getDatabase(ctx).insert("userLocations", null, values);
	}

	// ---- handout and document pages (PDFViewer): bookmarks and notes, by handout id and type

	private static final String LIVE_BOOKMARK = "(isDeleted IS NULL OR isDeleted = 0)";

	public static boolean isHandoutPageBookmarked(Context ctx, PDFViewer.HandoutWrapper handout, int page) {
		// The page is passed as text. The INTEGER affinity of the page column turns it back into a
		// number for the comparison.
		return hasRows(getDatabase(ctx), "SELECT 1 FROM userHandoutBookmarks WHERE handoutId = ? AND type = ? AND page = ? AND " + LIVE_BOOKMARK,
				new String[] { handout.handoutId, handout.type, Integer.toString(page) });
	}

	/**
	 * A removed bookmark stays as a deleted row.
	 */
	public static void toggleHandoutPageBookmark(Context ctx, PDFViewer.HandoutWrapper handout, int page) {
		// Toggling first checks for a live row. If one exists, every row for the page is marked
		// deleted. If none exists, the page's old rows are replaced with one live row.
		SQLiteDatabase db = getDatabase(ctx);
		String[] args = new String[] { handout.handoutId, handout.type, Integer.toString(page) };
		if (isHandoutPageBookmarked(ctx, handout, page)) {
			// All rows for the page are marked deleted, so duplicate rows are cleared as well.
			db.execSQL("UPDATE userHandoutBookmarks SET isDeleted = 1 WHERE handoutId = ? AND type = ? AND page = ?", args);
			return;
		}
		// Earlier deleted rows for the page are dropped, so after the insert the page has exactly
		// one row.
		db.delete("userHandoutBookmarks", "handoutId = ? AND type = ? AND page = ?", args);
		ContentValues values = new ContentValues();
		values.put("handoutId", handout.handoutId);
		values.put("type", handout.type);
		values.put("page", page);
		values.put("isDeleted", 0);
		// The page is used as an index into handoutPages. An absent list or an index past its end
		// leaves url NULL.
		if (handout.handoutPages != null && page < handout.handoutPages.size()) {
			values.put("url", handout.handoutPages.get(page).url);
		}
		db.insert("userHandoutBookmarks", null, values);
	}

	public static String getHandoutNoteText(Context ctx, PDFViewer.HandoutWrapper handout, int page) {
		Cursor cursor = getDatabase(ctx).rawQuery("SELECT notes FROM userHandoutNotes WHERE handoutId = ? AND handoutPage = ? AND type = ?",
				new String[] { handout.handoutId, Integer.toString(page), handout.type });
		try {
			// This returns the first matching row's text, or null when the page has no note.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * The page's note replaces the one stored, with the page image's url and the handout's name
	 * (which tells the note apart once the handout is gone from the show).
	 */
	public static void saveHandoutNotes(Context ctx, PDFViewer.HandoutWrapper handout, int page, String text, String pageUrl) {
		SQLiteDatabase db = getDatabase(ctx);
		// Deleting before inserting keeps one note per handout, page and type. An empty or null
		// text still leaves a row, which the length(notes) > 0 checks elsewhere ignore.
		db.delete("userHandoutNotes", "handoutId = ? AND handoutPage = ? AND type = ?",
				new String[] { handout.handoutId, Integer.toString(page), handout.type });
		ContentValues values = new ContentValues();
		values.put("handoutId", handout.handoutId);
		values.put("handoutPage", page);
		values.put("type", handout.type);
		values.put("notes", text);
		values.put("url", pageUrl);
		values.put("name", handout.name);
		db.insert("userHandoutNotes", null, values);
	}

	public static boolean handoutHasPageBookmark(Context ctx, String handoutId, String type) {
		return hasRows(getDatabase(ctx), "SELECT 1 FROM userHandoutBookmarks WHERE handoutId = ? AND type = ? AND " + LIVE_BOOKMARK,
				new String[] { handoutId, type });
	}

	public static boolean handoutHasNotes(Context ctx, String handoutId, String type) {
		// length(notes) > 0 rejects both empty notes and NULL ones, since length(NULL) is NULL.
		return hasRows(getDatabase(ctx), "SELECT 1 FROM userHandoutNotes WHERE handoutId = ? AND type = ? AND length(notes) > 0",
				new String[] { handoutId, type });
	}

	/**
	 * The handouts and documents with a bookmarked or noted page in this user database, with id
	 * and type, and a handout's owner as the show database has it (a handout gone from the show is
	 * left out: its owner can't be named).
	 */
	public static List<PDFViewer.HandoutWrapper> getHandoutsWithBookmarksOrNotes(Context ctx, SQLiteDatabase db) {
		List<PDFViewer.HandoutWrapper> handouts = new ArrayList<PDFViewer.HandoutWrapper>();
		Cursor cursor = db.rawQuery("SELECT handoutId, type FROM userHandoutBookmarks WHERE " + LIVE_BOOKMARK
				+ " UNION SELECT handoutId, type FROM userHandoutNotes WHERE length(notes) > 0", null);
		try {
			while (cursor.moveToNext()) {
				PDFViewer.HandoutWrapper handout = new PDFViewer.HandoutWrapper();
				handout.handoutId = cursor.getString(0);
				handout.type = cursor.getString(1);
				if (!PDFViewer.TYPE_DOCUMENT.equals(handout.type)) {
					// The handout row is found by serverId in the app's core database. A missing
					// row makes the loop skip this handout.
					Handout row = CoreAppsDatabase.getInstance(ctx).load(Handout.class, "serverId = ?", new String[] { handout.handoutId });
					if (row == null) {
						continue;
					}
					handout.owningId = row.assignedId;
				}
				handouts.add(handout);
			}
		} finally {
			cursor.close();
		}
		return handouts;
	}

	/**
	 * The title of the handout (the name of the document) in the show database; null when gone.
	 */
	public static String getHandoutName(Context ctx, String handoutId, String type, ShowDatabase showDatabase) {
		// Documents keep their title in the name column of documents, and handouts keep theirs in
		// the title column of handouts.
		QueryResults results = PDFViewer.TYPE_DOCUMENT.equals(type)
				? showDatabase.rawQuery("SELECT name FROM documents WHERE serverId = ?", new String[] { handoutId })
				: showDatabase.rawQuery("SELECT title FROM handouts WHERE serverId = ?", new String[] { handoutId });
		return results.moveToFirst() ? results.getString(0) : null;
	}

	public static String getHandoutNameFromNotes(Context ctx, String handoutId, String type) {
		// Reads the name that saveHandoutNotes stored with each note, taking the first non-null
		// one. This serves when getHandoutName finds nothing.
		Cursor cursor = getDatabase(ctx).rawQuery("SELECT name FROM userHandoutNotes WHERE handoutId = ? AND type = ? AND name IS NOT NULL LIMIT 1",
				new String[] { handoutId, type });
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * The handout's bookmarked or noted pages, in page order; an empty note counts as none.
	 */
	public static ArrayList<PDFViewer.HandoutPage> getHandoutPages(PDFViewer.HandoutWrapper handout, SQLiteDatabase db) {
		TreeMap<Integer, PDFViewer.HandoutPage> pages = new TreeMap<Integer, PDFViewer.HandoutPage>();
		String[] args = new String[] { handout.handoutId, handout.type };
		Cursor cursor = db.rawQuery("SELECT page, url FROM userHandoutBookmarks WHERE handoutId = ? AND type = ? AND " + LIVE_BOOKMARK, args);
		while (cursor.moveToNext()) {
			PDFViewer.HandoutPage page = handoutPage(pages, cursor.getInt(0));
			page.bookmarked = true;
			// A bookmark's url only fills a url that is still missing.
			if (page.url == null) {
				page.url = cursor.getString(1);
			}
		}
		cursor.close();
		cursor = db.rawQuery("SELECT handoutPage, url, notes FROM userHandoutNotes WHERE handoutId = ? AND type = ? AND length(notes) > 0", args);
		while (cursor.moveToNext()) {
			PDFViewer.HandoutPage page = handoutPage(pages, cursor.getInt(0));
			page.noteText = cursor.getString(2);
			if (cursor.getString(1) != null) {
				page.url = cursor.getString(1);
			}
		}
		cursor.close();
		return new ArrayList<PDFViewer.HandoutPage>(pages.values());
	}

	/**
	 * Returns the page's entry, creating and registering it on first use, so both passes above
	 * share one object per page.
	 */
	private static PDFViewer.HandoutPage handoutPage(Map<Integer, PDFViewer.HandoutPage> pages, int number) {
		PDFViewer.HandoutPage page = pages.get(number);
		if (page == null) {
			page = new PDFViewer.HandoutPage();
			page.pageNumber = number;
			pages.put(number, page);
		}
		return page;
	}

	/**
	 * True when the query yields at least one row. The cursor is closed on every path.
	 */
	private static boolean hasRows(SQLiteDatabase db, String sql, String[] args) {
		Cursor cursor = db.rawQuery(sql, args);
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	// ---- presentation slides: the user's note, favourite and strokes on a slide

	public static class PresentationNote {
		public String slideId;
		public String notes;
		/**
		 * False when the stored value is NULL or 0.
		 */
		public boolean favorite;
		/** Null when the slide has no strokes. */
		public List<SlideAnnotation> annotations;
		/** The annotated slide image, where the server keeps one. */
		public String serverUrl;
	}

	/**
	 * Every slide's note by slide id. The strokes are stored as a JSON array of {toolType, color,
	 * points: [x, y, ...]} (points as fractions of the slide's width and height).
	 */
	public static Map<String, PresentationNote> getAllPresentationNotes(Context ctx) {
		// A LinkedHashMap keeps the rows in cursor order. A later row for the same slideId
		// replaces the earlier note but keeps that note's position.
		Map<String, PresentationNote> notes = new LinkedHashMap<String, PresentationNote>();
		Cursor cursor = getDatabase(ctx).rawQuery("SELECT slideId, notes, favorite, annotations, serverUrl FROM userSlideNotes", null);
		try {
			while (cursor.moveToNext()) {
				PresentationNote note = new PresentationNote();
				note.slideId = cursor.getString(0);
				note.notes = cursor.getString(1);
				note.favorite = !cursor.isNull(2) && cursor.getInt(2) != 0;
				// A NULL column gives null. Stored text gives a list, which may be empty.
				note.annotations = cursor.isNull(3) ? null : annotations(cursor.getString(3));
				note.serverUrl = cursor.getString(4);
				notes.put(note.slideId, note);
			}
		} finally {
			cursor.close();
		}
		return notes;
	}

	/**
	 * Strokes parsed before a JSON error are kept and the rest are dropped, with a warning logged.
	 * A stroke without points raises that error. A missing toolType becomes 0, and a missing color
	 * becomes red.
	 */
	private static List<SlideAnnotation> annotations(String json) {
		List<SlideAnnotation> annotations = new ArrayList<SlideAnnotation>();
		try {
			JSONArray strokes = new JSONArray(json);
			for (int i = 0; i < strokes.length(); i++) {
				JSONObject stroke = strokes.getJSONObject(i);
				SlideAnnotation annotation = new SlideAnnotation();
				annotation.toolType = stroke.optInt("toolType");
				annotation.color = stroke.optInt("color", Color.RED);
				JSONArray points = stroke.getJSONArray("points");
				annotation.points = new float[points.length()];
				for (int p = 0; p < points.length(); p++) {
					// points holds flat x, y pairs, so the array is twice the number of points
					// long. For example, [0.5, 0.25] is one point.
					annotation.points[p] = (float) points.getDouble(p);
				}
				annotations.add(annotation);
			}
		} catch (JSONException e) {
			Log.w(TAG, "Unreadable slide strokes", e);
		}
		return annotations;
	}
}
