/*
 * Clears local show and user state. checkUserDeleted acts only when the Prefs flag is set: it
 * resets the user database before deleting its file, removes the flag and the stored ids in one
 * commit, reloads the dashboard and, if the activity is still showing, tells the user.
 * deactivateShow drops both open databases and the stored show abbreviation.
 */
package com.talnora.android.followme.Conveniences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.ScreenRendererActivity;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;

/**
 * The show's data on the device and the user's place in it.
 */
public class ShowManagement {

	/**
	 * Runs after a sync. Once the server has deleted the user's data (Prefs userDeleted, stored when
	 * the server confirms the deletion through the app's deleteUser link), the device's copy goes
	 * too: the user database and the user's ids. The user is told.
	 */
	public static void checkUserDeleted(Activity activity) {
		SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
		if (!prefs.getBoolean("userDeleted", false)) {
			return;
		}
		// Reset before the delete, so the file is not removed under the open database.
		UserDatabase.resetDatabase();
		SQLiteDatabase.deleteDatabase(ShellUtils.getDatabasePath(activity, "user.sqlite3"));
		// commit writes synchronously, so the flag is gone before the dashboard reloads and a
		// repeat call does nothing.
		prefs.edit().remove("userDeleted").remove("FMID").remove("secure_id").remove("OnlineUsername").commit();
		ScreenRendererActivity.reloadDashboard(activity);

		// No dialog is shown on an activity that is already closing.
		if (!activity.isFinishing()) {
			new AlertDialog.Builder(activity)
					.setTitle(SyncEngine.localizeString(activity, "Data Deleted"))
					.setMessage(SyncEngine.localizeString(activity, "Your data has been deleted from this device and from the server."))
					.setPositiveButton(SyncEngine.localizeString(activity, "OK"), null)
					.show();
		}
	}

	/**
	 * Closes the group's open show, so that the next start shows the group's show picker; its
	 * data stays on the device.
	 */
	public static void deactivateShow(Context ctx) {
		FMDatabase.resetDatabase();
		UserDatabase.resetDatabase();
		// Only fm_abbreviation is removed, and from the shell preferences rather than Prefs; the
		// downloaded files are left in place.
		ShellUtils.getShellSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().remove("fm_abbreviation").commit();
	}
}
