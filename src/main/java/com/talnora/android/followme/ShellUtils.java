/*
 * Helpers for a group ("shell") app, meaning one where SyncEngine.slug is non-empty. Preference
 * files and databases can be namespaced per show abbreviation, but only inside a group. The group
 * data file is written by updateShellData and parsed again on every read by getShellData,
 * getAllShows and the show picker. Stats uploads send the logged user actions and remove them once
 * posted. The error-reporting consent dialog stores its answer in the shell GlobalPrefs file.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.rollbar.notifier.PermissionResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Preferences, database paths and the shows of the group (the "shell"). Every preference file is
 * the plain named one; only a show of a group opened by abbreviation gets its own file.
 */
public class ShellUtils {

	private static final String TAG = "ShellUtils";

	public static SharedPreferences getSharedPreferences(Context ctx, String name, int mode) {
		return ctx.getSharedPreferences(name, mode);
	}

	public static SharedPreferences getSharedPreferences(Context ctx, String name, int mode, String abbr) {
		// Inside a group with an abbreviation, name "Prefs" and abbr "abc" give the file
		// "Prefs_abc". Otherwise the plain name is used.
		if (abbr == null || abbr.length() == 0 || SyncEngine.slug(ctx).length() == 0) {
			return ctx.getSharedPreferences(name, mode);
		}
		return ctx.getSharedPreferences(name + "_" + abbr, mode);
	}

	/**
	 * Shell and app preferences always use the plain name, so all shows of the group share them.
	 */
	public static SharedPreferences getShellSharedPreferences(Context ctx, String name, int mode) {
		return ctx.getSharedPreferences(name, mode);
	}

	public static SharedPreferences getAppPreferences(Context ctx, String name, int mode) {
		return ctx.getSharedPreferences(name, mode);
	}

	public static File getDatabasePath(Context ctx, String name) {
		// Uses the abbreviation of the open show.
		return getDatabasePath(ctx, name, SyncEngine.abbreviation(ctx));
	}

	public static File getDatabasePath(Context ctx, String name, String abbr) {
		if (abbr == null || abbr.length() == 0 || SyncEngine.slug(ctx).length() == 0) {
			return ctx.getDatabasePath(name);
		}
		// Per-show databases live in a directory named after the abbreviation inside the app's
		// database directory. For example, abbr "abc" and "user.sqlite3" give
		// databases/abc/user.sqlite3.
		File dir = ctx.getDatabasePath(abbr);
		// Creates the directory so a database can be opened there; the result is not checked.
		dir.mkdirs();
		return new File(dir, name);
	}

	/**
	 * The group's data as the server gave it (settings and shows); an empty object outside a group.
	 */
	public static JSONObject getShellData(Context ctx) {
		try {
			File file = getShellDataFile(ctx);
			if (file.exists()) {
				// The file is read and parsed on every call, with no in-memory copy.
				return new JSONObject(SyncEngine.readFile(file));
			}
		} catch (Exception e) {
			// An unreadable or malformed file is logged and gives the same empty object as no
			// file.
			Log.e(TAG, "Could not read the shell data", e);
		}
		return new JSONObject();
	}

	/**
	 * Fetches the group's data (GET {server}/groups/{slug}) and keeps it for getShellData;
	 * blocking. A failed fetch throws and keeps the data there was.
	 */
	public static void updateShellData(Context ctx) throws Exception {
		// A blocking network call, so callers run it off the main thread, as the show picker does
		// with its AsyncTask.
		String json = SyncEngine.httpGet(SyncEngine.getServerUrl(ctx) + "/groups/" + Uri.encode(SyncEngine.slug(ctx)));
		new JSONObject(json); // only well-formed data is kept
		// Written only after the parse above succeeds, so a failed request or malformed reply
		// leaves the old file in place.
		SyncEngine.writeFile(getShellDataFile(ctx), json);
	}

	static File getShellDataFile(Context ctx) {
		// One file per slug in the app's files directory: "shell_" + slug + ".json".
		return new File(ctx.getFilesDir(), "shell_" + SyncEngine.slug(ctx) + ".json");
	}

	public static List<FMShow> getAllShows(Context ctx) {
		List<FMShow> shows = new ArrayList<FMShow>();
		JSONArray list = getShellData(ctx).optJSONArray("shows");
		if (list != null) {
			for (int i = 0; i < list.length(); i++) {
				JSONObject show = list.optJSONObject(i);
				// Entries of "shows" that are not objects are skipped.
				if (show != null) {
					shows.add(new FMShow(show));
				}
			}
		} else if (SyncEngine.abbreviation(ctx) != null) {
			// With no "shows" list but an open show, a single entry is built from that show, so
			// the picker still lists it.
			FMShow show = new FMShow(new JSONObject());
			show.abbreviation = SyncEngine.abbreviation(ctx);
			show.name = SyncEngine.getShowName(ctx);
			shows.add(show);
		}
		return shows;
	}

	public static boolean isShowInstalled(Context ctx, FMShow show) {
		// Installed means the show's database file exists at its path. Inside a group, abbr "abc"
		// gives abc/abc_db.sqlite3; outside one, abc_db.sqlite3 at the default path.
		return show != null && show.abbreviation != null
				&& getDatabasePath(ctx, show.abbreviation + "_db.sqlite3", show.abbreviation).exists();
	}

	public static String localizeString(Context ctx, String key) {
		return SyncEngine.localizeString(ctx, key);
	}

	/**
	 * Whether this group's app was a single show's app before: that show's databases stayed at the
	 * app's default paths (isAbbrMSAUpgrade tells which show).
	 */
	public static boolean isMSAUpgrade(Context ctx) {
		// Only a group app qualifies, and only while a user.sqlite3 still sits at the default,
		// un-namespaced path.
		return SyncEngine.slug(ctx).length() > 0 && ctx.getDatabasePath("user.sqlite3").exists();
	}

	public static boolean isAbbrMSAUpgrade(Context ctx, String abbr) {
		// Checks the default path without the group check that getDatabasePath applies.
		return ctx.getDatabasePath(abbr + "_db.sqlite3").exists();
	}

	public static String getSecureId(Context ctx) {
		return getShellSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getString("secure_id", null);
	}

	public static String getMSAId(Context ctx) {
		return getShellSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getString("msa_id", null);
	}

	public interface SyncStatsListener {
		void onStatsSynced(boolean sent);
	}

	/**
	 * Sends, in the background, the user's logged actions and this device's push token to the
	 * server of the open show (POST /api/{abbr}/stats), else of the group (POST
	 * /groups/{slug}/stats); the actions sent are then removed. The listener (may be null) hears
	 * of it on that thread.
	 */
	public static void syncStats(Context ctx, final SyncStatsListener listener) {
		// The thread holds only the application context.
		final Context app = ctx.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean sent = sendStats(app);
				if (listener != null) {
					listener.onStatsSynced(sent);
				}
			}
		}, "syncStats").start();
	}

	/**
	 * synchronized, so overlapping uploads run one at a time.
	 */
	static synchronized boolean sendStats(Context ctx) {
		String abbr = SyncEngine.abbreviation(ctx);
		String url;
		// An open show takes precedence; a group upload needs isMSA. Otherwise nothing is sent and
		// the result is false.
		if (abbr != null) {
			url = SyncEngine.getServerUrl(ctx) + "/api/" + Uri.encode(abbr) + "/stats";
		} else if (SyncEngine.isMSA(ctx)) {
			url = SyncEngine.getServerUrl(ctx) + "/groups/" + Uri.encode(SyncEngine.slug(ctx)) + "/stats";
		} else {
			return false;
		}
		url += "?fmid=" + Uri.encode(SyncEngine.getFmid(ctx));
		SQLiteDatabase db = UserDatabase.getDatabase(ctx);
		try {
			JSONObject request = new JSONObject();
			request.put("install_id", Installation.id(ctx));
			request.put("token", PushNotificationService.getRegistrationId(ctx, ""));
			JSONArray actions = new JSONArray();
			// Stays 0 when there are no actions; the request still carries the install id and the
			// token.
			long lastAction = 0;
			Cursor cursor = db.rawQuery("SELECT rowid, action, extra1, extra2, date FROM userActions ORDER BY rowid", null);
			while (cursor.moveToNext()) {
				// Rows are read in rowid order, so this ends as the highest rowid sent.
				lastAction = cursor.getLong(0);
				JSONObject action = new JSONObject();
				action.put("action", cursor.getString(1));
				action.put("extra1", cursor.getString(2));
				action.put("extra2", cursor.getString(3));
				action.put("date", cursor.getLong(4));
				actions.put(action);
			}
			cursor.close();
			request.put("actions", actions);
			// If the request throws, the delete below is skipped and the actions are kept for the
			// next upload.
			SyncEngine.http("POST", url, request.toString());
			// Deletes only rows up to the last one sent. For example, if rows 1 to 5 are read and
			// row 6 is logged during the POST, rows 1 to 5 go and row 6 stays.
			db.delete("userActions", "rowid <= ?", new String[] { Long.toString(lastAction) });
			return true;
		} catch (Exception e) {
			// Any failure, in building the request or sending it, is logged and reported as false.
			Log.e(TAG, "Stats not sent to " + url, e);
			return false;
		}
	}

	/**
	 * Asks the user whether errors may be reported, keeps the answer in GlobalPrefs
	 * acceptErrorReporting and passes it on. Without an activity to ask in, nothing is reported.
	 */
	public static void requestErrorReporting(final Activity activity, final PermissionResponseHandler handler) {
		if (activity == null || activity.isFinishing()) {
			// Denied straight away on the caller's thread, with nothing stored.
			handler.onDenied();
			return;
		}
		// The dialog is built on the UI thread, whatever thread the caller is on.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final SharedPreferences prefs = getShellSharedPreferences(activity, "GlobalPrefs", Context.MODE_PRIVATE);
				// Not cancelable, so the dialog closes only through a button and the handler
				// always hears yes or no.
				new AlertDialog.Builder(activity)
						.setTitle(SyncEngine.localizeString(activity, "errorReportingTitle", "Send Error Reports?"))
						.setMessage(SyncEngine.localizeString(activity, "errorReportingBody", "May the app send a report when something goes wrong, to help us fix it?"))
						.setCancelable(false)
						.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The answer is stored before the handler is told.
								prefs.edit().putBoolean("acceptErrorReporting", true).apply();
								handler.onGranted();
							}
						})
						.setNegativeButton(SyncEngine.localizeString(activity, "No"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								prefs.edit().putBoolean("acceptErrorReporting", false).apply();
								handler.onDenied();
							}
						}).show();
			}
		});
	}
}
