package com.talnora.android.followme;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves completed downloads as read-only PDF files by row id. Writes and queries are not
 * supported.
 */
public class DownloadsContentProvider extends ContentProvider {

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return "application/pdf";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {

		Cursor c = null;
		try {

			// Pull out the downloadId from the URI and get the path
			// The first path segment is the row id. userDownloads is checked first, then
			// userPremiumDownloads.
			String downloadId = uri.getPathSegments().get(0);
			c = UserDatabase.getDatabase(getContext()).rawQuery("SELECT localPath FROM userDownloads WHERE rowid = ? AND completed = 1", new String[] { downloadId });
			
			// If its not in userDownloads check the premium table for the requested docId
			if (!c.moveToFirst() || c.isNull(0)) {
				c.close();
				c = UserDatabase.getDatabase(getContext()).rawQuery("SELECT localPath FROM userPremiumDownloads WHERE rowid = ? AND completed = 1", new String[] { downloadId });
			}
			
			// A missing completed row or a null stored path gives null.
			if (!c.moveToFirst()) {
				return null;
			} else if (c.isNull(0)) {
				return null;
			}
			String path = c.getString(0);

			// Return the new fd for the file
			return ParcelFileDescriptor.open((new File(path)), ParcelFileDescriptor.MODE_READ_ONLY | ParcelFileDescriptor.MODE_WORLD_READABLE);

		} catch (Exception e) {
			// Any failure falls back to ContentProvider.openFile, which throws
			// FileNotFoundException.
			return super.openFile(uri, mode);
		} finally {
			if (c != null) c.close();
		}

	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

}
