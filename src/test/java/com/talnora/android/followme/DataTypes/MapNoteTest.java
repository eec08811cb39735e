/*
 * Tests that MapNote.getMapNotes returns one place's notes, split by whether they are linked to
 * Evernote through evernoteRef, and that getMapNote finds a note by id and returns null for an
 * unknown one. The fm_abbreviation preference is set before the user database is first opened.
 */
package com.talnora.android.followme.DataTypes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.talnora.android.followme.UserDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class MapNoteTest {

	@Test
	public void evernoteAndInAppNotesOfAPlaceStayApart() {
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("Prefs", 0).edit().putString("fm_abbreviation", "demo").commit();
		SQLiteDatabase db = UserDatabase.getDatabase(context);
		// Two rows share the place "hall" and differ only in evernoteRef; the third belongs to
		// another place and must appear in neither map.
		db.execSQL("INSERT INTO userMapNotes (placeId, notes, x, y, evernoteRef) VALUES ('hall', 'in app', 1.5, 2.5, NULL)");
		db.execSQL("INSERT INTO userMapNotes (placeId, notes, x, y, evernoteRef) VALUES ('hall', 'evernote', 3, 4, 'guid-1')");
		db.execSQL("INSERT INTO userMapNotes (placeId, notes, x, y, evernoteRef) VALUES ('lobby', 'elsewhere', 0, 0, NULL)");

		HashMap<String, MapNote> inApp = MapNote.getMapNotes(context, "hall", false);
		HashMap<String, MapNote> evernote = MapNote.getMapNotes(context, "hall", true);
		assertEquals(1, inApp.size());
		assertEquals(1, evernote.size());
		MapNote note = inApp.values().iterator().next();
		assertEquals("in app", note.notes);
		// 2.5 is exact as a float, so a zero delta holds.
		assertEquals(2.5f, note.y, 0f);
		assertEquals("evernote", MapNote.getMapNote(context, evernote.values().iterator().next().id).notes);
		// No row has id 999, so the lookup returns null.
		assertNull(MapNote.getMapNote(context, 999L));
	}
}
