/*
 * Answers questions about the device: API level, screen size class, manufacturer, and whether a
 * package is installed. It also posts the app's notifications. pushNotification resolves the tap
 * target, wraps the app's launch intent in a PendingIntent and ensures the channel exists on
 * Android 8 and later. It then posts the notification under an id taken from the current time.
 */
package com.talnora.android.followme.Utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.test_show.R;

public class Device {

	private static final String TAG = "Device";
	private static final String CHANNEL_ID = "com.talnora.android.followme.pushnotification";
	private static final String POPUP_CHANNEL_ID = "com.talnora.android.followme.pushnotification_popup";

	/**
	 * True when the running SDK level is at least level.
	 */
	public static boolean apiLevelCheck(int level) {
		return Build.VERSION.SDK_INT >= level;
	}

	public static boolean isTablet(Context ctx) {
		// Only the large and xlarge screen layout classes count as tablets; small and normal do
		// not.
		int screenSize = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE
				|| screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	public static boolean isBlackBerry(Context ctx) {
		return "BlackBerry".equalsIgnoreCase(Build.MANUFACTURER) || "qnx".equalsIgnoreCase(System.getProperty("os.name"));
	}

	public static boolean isAppInstalled(Context ctx, String packageName) {
		try {
			// getPackageInfo throws NameNotFoundException when the package is absent, which
			// becomes false.
			ctx.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void pushNotification(Context ctx, String message, String target, boolean tray, boolean popup) {
		pushNotification(ctx, message, target, tray, popup, null);
	}

	/**
	 * Tapping opens the app with the uri as the launch intent's data; without a uri, with the
	 * in-app target ({urlscheme}://{target}, as initialAppTarget) when there is one. A popup is a
	 * heads-up notification; one that is not for the tray leaves it after a few seconds.
	 */
	public static void pushNotification(Context ctx, String message, String target, boolean tray, boolean popup, String uri) {
		// A notification that is neither for the tray nor a popup has nowhere to appear, so
		// nothing is posted.
		if (!tray && !popup) {
			return;
		}
		// An explicit uri takes precedence; the target is used only when uri is null and the
		// target is non-empty.
		if (uri == null && target != null && target.length() > 0) {
			uri = SyncEngine.urlscheme(ctx) + "://" + target;
		}
		Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		// Without a launcher activity, a MAIN intent limited to this package stands in for it.
		if (intent == null) {
			intent = new Intent(Intent.ACTION_MAIN);
			intent.setPackage(ctx.getPackageName());
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (uri != null) {
			intent.setData(Uri.parse(uri));
		}
		// The same id is used as the PendingIntent request code and as the notification id, so
		// each post gets its own tap intent.
		int id = (int) System.currentTimeMillis();
		// Android 12 and later require an explicit mutability flag on PendingIntents.
		PendingIntent pendingIntent = PendingIntent.getActivity(ctx, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		String channelId = popup ? POPUP_CHANNEL_ID : CHANNEL_ID;
		// Creating a channel that already exists only updates its name, so the importance chosen
		// on first creation stays.
		if (apiLevelCheck(Build.VERSION_CODES.O)) {
			NotificationChannel channel = popup
					? new NotificationChannel(channelId, SyncEngine.localizeString(ctx, "Alerts"), NotificationManager.IMPORTANCE_HIGH)
					: new NotificationChannel(channelId, SyncEngine.localizeString(ctx, "Notifications"), NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(channel);
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, channelId)
			.setAutoCancel(true)
			.setSmallIcon(R.drawable.notification)
			.setContentTitle(ctx.getString(R.string.app_name))
			.setContentText(message)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
			.setContentIntent(pendingIntent)
			.setPriority(popup ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT)
			.setDefaults(Notification.DEFAULT_ALL);
		if (!tray) {
			// A popup that is not for the tray is removed after 5000 ms.
			builder.setTimeoutAfter(5000);
		}
		Log.d(TAG, "Posting notification " + id + (uri != null ? " for " + uri : ""));
		notificationManager.notify(id, builder.build());
	}
}
