/*
 * Reads the id from the INSTALLATION file in the files folder, writing a random UUID there first
 * if the file is absent, and keeps it in memory; any failure becomes an IllegalStateException.
 */
package com.talnora.android.followme;

import android.content.Context;

import java.io.File;
import java.util.UUID;

/**
 * An id made once per installation of the app.
 */
public class Installation {

	private static String id;

	public static synchronized String id(Context ctx) {
		if (id == null) {
			File file = new File(ctx.getFilesDir(), "INSTALLATION");
			try {
				if (!file.exists()) {
					SyncEngine.writeFile(file, UUID.randomUUID().toString());
				}
				id = SyncEngine.readFile(file).trim();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return id;
	}
}
