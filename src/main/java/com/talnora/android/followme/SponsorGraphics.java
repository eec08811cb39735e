package com.talnora.android.followme;

import android.content.Context;

/**
 * The show's sponsor graphics and what is logged about them.
 */
public class SponsorGraphics {

	/**
	 * Logs an opening of the app (it came to the foreground) in the user's actions, which
	 * ShellUtils.syncStats sends to the server.
	 */
	public static void logAppOpen(Context ctx) {
		UserDatabase.logAction(ctx, "App Open");
	}
}
