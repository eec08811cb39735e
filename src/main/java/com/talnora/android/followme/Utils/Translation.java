/*
 * Looks up translated field values in the show database's objectAttributes table. It can fetch one
 * value for one object, or a map of every object of a type keyed by object id. Empty and missing
 * values both count as untranslated: the single lookup then returns the caller's fallback, and the
 * bulk lookup leaves that object out.
 */
package com.talnora.android.followme.Utils;

import android.content.Context;

import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.DataClasses.QueryResults;

import java.util.HashMap;
import java.util.Map;

/**
 * Translated fields of show objects, from the show database's objectAttributes rows
 * (objectId, objectType, name = field, value, locale).
 */
public class Translation {

	/**
	 * The field's value in lang for the object, else the fallback.
	 */
	public static String getTranslation(Context ctx, String field, String fallback, String lang, String objectId) {
		// objectType is not part of this filter, so objectId, field and locale alone pick the row;
		// when several rows match, the first one returned is used.
		QueryResults results = FMDatabase.getDatabase(ctx).rawQuery(
				"SELECT value FROM objectAttributes WHERE objectId = ? AND name = ? AND locale = ?",
				new String[] { objectId, field, lang });
		String value = null;
		if (results.moveToFirst()) {
			value = results.getString(0);
		}
		// Closed before the fallback decision, so the cursor is released on both the found and the
		// not-found path.
		results.close();
		return value != null && value.length() > 0 ? value : fallback;
	}

	/**
	 * Every translation of the field in lang for objects of the type, by object id.
	 */
	public static Map<String, String> getAllTranslationsForField(Context ctx, String field, String objectType, String lang) {
		Map<String, String> translations = new HashMap<String, String>();
		QueryResults results = FMDatabase.getDatabase(ctx).rawQuery(
				"SELECT objectId, value FROM objectAttributes WHERE objectType = ? AND name = ? AND locale = ?",
				new String[] { objectType, field, lang });
		while (results.moveToNext()) {
			String value = results.getString(1);
			if (value != null && value.length() > 0) {
				// A later row for the same objectId replaces an earlier one in the map.
				translations.put(results.getString(0), value);
			}
		}
		results.close();
		return translations;
	}
}
