package com.talnora.android.followme.Sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.StatFs;
import android.text.format.DateUtils;

import com.talnora.android.followme.ConnectivityCheck;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;

/**
 * The checks made before a sync: whether one is due, whether the device is online and has room.
 */
public class SyncConveniences {

	// a sync is due when the last one is older than this, in minutes, unless the show says otherwise
	private static final float AUTO_SYNC_MINUTES = 60;
	// the room a show's data needs, in bytes
	private static final long REQUIRED_SPACE = 20L * 1024 * 1024;

	public interface SyncCheckCallback {
		void onContinue();

		void onSkip();

		void onAbort();
	}

	/**
	 * onContinue when the show's data is due for a sync, onSkip when it is recent enough.
	 */
	public static void performAutoSyncCheck(Context ctx, SyncCheckCallback callback) {
		long last = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getLong("last_sync_date", 0);
		float minutes = SyncEngine.positiveFloatNamed(ctx, "autoSyncInterval", AUTO_SYNC_MINUTES);
		if (System.currentTimeMillis() - last >= minutes * DateUtils.MINUTE_IN_MILLIS) {
			callback.onContinue();
		} else {
			callback.onSkip();
		}
	}

	/**
	 * Online: onContinue. Offline with a show to open (and no sync forced): onSkip. Otherwise the
	 * user is told and onAbort.
	 */
	public static void performSyncConnectivityCheck(final Activity activity, final boolean force, final SyncCheckCallback callback) {
		ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
			@Override
			public void onConnectionDetermined(boolean isConnected, boolean isCaptiveNetwork) {
				if (isConnected && !isCaptiveNetwork) {
					callback.onContinue();
				} else if (!force && FMDatabase.isValidDatabase(activity) && SyncEngine.hasValidThemeJson(activity)) {
					callback.onSkip();
				} else {
					new AlertDialog.Builder(activity)
							.setTitle(SyncEngine.localizeString(activity, "noConnectionTitle", "No Connection"))
							.setMessage(SyncEngine.localizeString(activity, "noConnectionBody", "Please check your internet connection and try again."))
							.setCancelable(false)
							.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									callback.onAbort();
								}
							}).show();
				}
			}
		});
	}

	/**
	 * onContinue when the device has room for the show's data; otherwise the user is told and,
	 * when canSkip, may go on (onSkip) or stop (onAbort).
	 */
	public static void performDeviceStorageCheck(Activity activity, final SyncCheckCallback callback, boolean canSkip) {
		StatFs stat = new StatFs(activity.getFilesDir().getPath());
		if (stat.getAvailableBytes() >= REQUIRED_SPACE) {
			callback.onContinue();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(SyncEngine.localizeString(activity, "lowStorageTitle", "Low Storage"))
				.setMessage(SyncEngine.localizeString(activity, "lowStorageBody", "Your device is running out of space. Please free some space and try again."))
				.setCancelable(false)
				.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callback.onAbort();
					}
				});
		if (canSkip) {
			builder.setPositiveButton(SyncEngine.localizeString(activity, "Continue"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					callback.onSkip();
				}
			});
		}
		builder.show();
	}

	/**
	 * onContinue when this app version may go on; the show names the lowest version it supports
	 * as minimumAppVersion, and an older app is told to update (onSkip when canSkip, else onAbort).
	 */
	public static void performAppUpdateCheck(Activity activity, final SyncCheckCallback callback, final boolean canSkip) {
		int minimum = SyncEngine.getFeatureIntNamed(activity, "minimumAppVersion", 0);
		if (minimum <= com.talnora.android.followme.test_show.BuildConfig.VERSION_CODE) {
			callback.onContinue();
			return;
		}
		new AlertDialog.Builder(activity)
				.setTitle(SyncEngine.localizeString(activity, "updateRequiredTitle", "Update Available"))
				.setMessage(SyncEngine.localizeString(activity, "updateRequiredBody", "A newer version of this app is available. Please update it."))
				.setCancelable(false)
				.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (canSkip) {
							callback.onSkip();
						} else {
							callback.onAbort();
						}
					}
				}).show();
	}
}
