/*
 * A user's note pinned at an x,y spot on a place's map, with static loaders that read the
 * userMapNotes table through UserDatabase. getMapNotes returns all notes for one place, limited to
 * either Evernote-linked or unlinked notes and keyed by rowid. getMapNote fetches one note by
 * rowid, or null.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.UserDatabase;

import java.util.HashMap;

public class MapNote {
	public long id;
	public String placeId;
	public float x;
	public float y;
	public String notes;
	
	public static HashMap<String, MapNote> getMapNotes(Context context, String placeId, boolean isEvernoteNote){
					
		HashMap<String, MapNote> notes = new HashMap<String, MapNote>();
		// The flag picks rows with evernoteRef set or rows with it unset, so one call never
		// returns both kinds.
		String sql = (isEvernoteNote) ? "SELECT rowid, placeId, x, y, notes from userMapNotes WHERE placeId = ?  AND evernoteRef IS NOT NULL " : "SELECT rowid, placeId, x, y, notes from userMapNotes WHERE placeId = ?  AND evernoteRef IS NULL ";
		Cursor cursor = UserDatabase.getDatabase(context).rawQuery(sql, new String[] { placeId });
		while(cursor.moveToNext()) {
			MapNote n= new MapNote();
			n.id = cursor.getLong(0);
			n.placeId = cursor.getString(1);
			n.x = cursor.getFloat(2);
			n.y = cursor.getFloat(3);
			n.notes = cursor.getString(4);
			// Keys are the decimal rowid, e.g. 42 becomes "42"; rowids are unique, so no entry is
			// overwritten.
			notes.put(Long.toString(n.id), n);
		}
		
		cursor.close();
		return notes;
	}
	
	public static MapNote getMapNote(Context context, Long userNoteId){
		MapNote note = null;					
		String sql = "SELECT rowid, placeId, x, y, notes from userMapNotes WHERE rowid = ? ";
		// A null userNoteId throws when it is unboxed for Long.toString.
		Cursor cursor = UserDatabase.getDatabase(context).rawQuery(sql, new String[] { Long.toString(userNoteId)});
		// Stays null when no row has this rowid.
		if(cursor.moveToFirst()) {
			note= new MapNote();
			note.id = cursor.getLong(0);
			note.placeId = cursor.getString(1);
			note.x = cursor.getFloat(2);
			note.y = cursor.getFloat(3);
			note.notes = cursor.getString(4);	
		}
		
		cursor.close();
		return note;
	}
}
