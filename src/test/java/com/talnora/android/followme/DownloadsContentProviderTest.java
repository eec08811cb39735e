/*
 * Checks that the downloads content provider serves files recorded in the user database by row id.
 * Rows 1 (userDownloads) and 3 (userPremiumDownloads) are marked completed, and both open. Row 2
 * in userDownloads is not completed, and opening it returns null. All three rows point at one
 * small file that starts with a PDF header, and getType for a completed row answers
 * application/pdf.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DownloadsContentProviderTest {

	private static final String AUTHORITY = "com.talnora.android.followme.test_show.downloads";

	@Test
	public void opensACompletedDownloadAndRefusesAnUnfinishedOne() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The show abbreviation is stored before the provider is created under the test show's
		// downloads authority.
		context.getSharedPreferences("Prefs", 0).edit().putString("fm_abbreviation", "demo").commit();
		Robolectric.setupContentProvider(DownloadsContentProvider.class, AUTHORITY);
		File pdf = new File(context.getFilesDir(), "handout.pdf");
		FileOutputStream out = new FileOutputStream(pdf);
		out.write("%PDF-1.4".getBytes("UTF-8"));
		out.close();
		SQLiteDatabase db = UserDatabase.getDatabase(context);
		// Explicit rowids make the numbers in the content URIs below match these rows; localPath
		// is bound as a parameter.
		db.execSQL("INSERT INTO userDownloads (rowid, localPath, completed) VALUES (1, ?, 1)", new Object[] { pdf.getPath() });
		db.execSQL("INSERT INTO userDownloads (rowid, localPath, completed) VALUES (2, ?, 0)", new Object[] { pdf.getPath() });
		db.execSQL("INSERT INTO userPremiumDownloads (rowid, localPath, completed) VALUES (3, ?, 1)", new Object[] { pdf.getPath() });

		ContentResolver resolver = context.getContentResolver();
		assertEquals("application/pdf", resolver.getType(Uri.parse("content://" + AUTHORITY + "/1")));
		assertEquals("%PDF", read(resolver.openFileDescriptor(Uri.parse("content://" + AUTHORITY + "/1"), "r")));
		assertEquals("%PDF", read(resolver.openFileDescriptor(Uri.parse("content://" + AUTHORITY + "/3"), "r")));
		assertNull(resolver.openFileDescriptor(Uri.parse("content://" + AUTHORITY + "/2"), "r"));
	}

	/**
	 * Reads only the first four bytes, which for the file written above are %PDF out of %PDF-1.4,
	 * and closes the stream wrapped around the descriptor.
	 */
	private static String read(ParcelFileDescriptor descriptor) throws Exception {
		FileInputStream in = new FileInputStream(descriptor.getFileDescriptor());
		byte[] buffer = new byte[4];
		in.read(buffer);
		in.close();
		return new String(buffer, "UTF-8");
	}
}
