/*
 * A beacon-triggered alert that adds schedule, targeting and action fields to the inherited Alert
 * fields and can record itself as read or post itself as a system notification. markAsRead finds
 * the triggeredBeaconAlerts row by the inherited serverId plus the trigger time in milliseconds,
 * marks it read, then tells SyncEngine that user info changed. pushNotification picks a tap
 * target: the in-app alert screen when there is no action URL, or IBeaconLauncher with that URL
 * otherwise. It wraps the target in a PendingIntent and posts it on a channel named after the
 * app's slug. The notification's tag and id come from serverId and the trigger time, so each
 * triggering gets its own entry.
 */
package com.talnora.android.followme.DataTypes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.talnora.android.followme.DataClasses.BeaconAlert;
import com.talnora.android.followme.IBeaconLauncher;
import com.talnora.android.followme.IBeaconManger;
import com.talnora.android.followme.ScreenRendererActivity;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Device;
import com.talnora.android.followme.test_show.R;

import java.util.Date;

import org.json.JSONArray;

public class IBeaconAlert extends Alert {
	public String code;
	public String exhibitorId;
	public String subject;
	public String triggerDistance;
	public Date startTime;
	public Date endTime;
	public int minutesLong;
	public String groupName;
	public String externalId;
	public int repeatDuration;
	public String type;
	public String rev;
	public String actionUrl;
	public JSONArray filterList;
	public String extendedAttributes;
	public boolean deleted;
	public long version;
	public BeaconAlert data;

	private static final String GROUP_KEY_BEACONS = "group_key_beacons";

	public IBeaconAlert() {
		deleted = false;
	}

	public void markAsRead(Context context) {
		// The trigger time is bound as its decimal millisecond string, e.g. a date of 5000 ms
		// binds "5000", so it only matches rows whose triggerDate holds that same value.
		String sql = "SELECT rowId FROM triggeredBeaconAlerts WHERE serverId = ? AND triggerDate = ?";
		Cursor cursor = UserDatabase.getDatabase(context).rawQuery(sql, new String[] { serverId, Long.toString(date.getTime()) });
		// The update runs only when a matching row exists; with no row, nothing is inserted.
		if(cursor.moveToFirst()) {
			String sqlUpdate = "UPDATE triggeredBeaconAlerts SET read = 1 WHERE serverId = ? AND triggerDate = ?"; 
            UserDatabase.getDatabase(context).execSQL(sqlUpdate, new String[] {serverId, Long.toString(date.getTime())});
		}
		cursor.close();
		// This runs whether or not a row was updated.
		SyncEngine.userInfoUpdated(context);
	}

	/**
	 * The arguments are reversed, so newer dates sort first: if this alert is later,
	 * another.date.compareTo(date) is negative.
	 */
	public int compareTo(FMUserData another) {
		return another.date.compareTo(date);
	}

	public IBeacon getBeacon(Context context) {
		return IBeaconManger.getBeacon(context, this.serverId);
	}

	public void pushNotification(Context context, String type) {
		Intent intent;
		// The literal text "null" is treated the same as a missing URL.
		if (actionUrl == null || actionUrl.equals("null")) {
			intent = new Intent(context, ScreenRendererActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// This branch builds the id from data.serverId rather than this.serverId, so data must
			// be set here.
			intent.putExtra("alerturl", SyncEngine.urlscheme(context) + "://alert?alert=" + data.serverId + "_" + date.getTime() + "&type=" + type + "&fromNotification=true");
		} else {
			intent = new Intent(context, IBeaconLauncher.class);
			intent.putExtra("url", actionUrl);
			// The id has the form serverId_millis, the same shape as the alert parameter above.
			intent.putExtra("id", serverId + "_" + date.getTime());
			intent.putExtra("type", type);
		}
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	
		String slug = SyncEngine.slug(context);
		// The slug falls back to the abbreviation when it is null or empty.
		if (slug == null || slug.length() <= 0) slug = SyncEngine.abbreviation(context);
		Date time = new Date();
		// PendingIntents are matched by action, component and data but not by extras. With request
		// code 0 for every alert, the current time in the action keeps a new intent from resolving
		// to an older PendingIntent that carries stale extras.
		intent.setAction("com.talnora.android.followme." + slug + "_pushnotification_" + Long.toString(time.getTime()));
		intent.setFlags(intent.getFlags() | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		
		int smallIcon = R.drawable.notification;
		// The channel id carries no timestamp, so every alert for the same slug shares one
		// channel.
		String channelId = "com.talnora.android.followme." + slug + "_pushnotification";
		// Channels exist from API 26. Calling createNotificationChannel again with the same id
		// does not create a second channel.
		if (Device.apiLevelCheck(Build.VERSION_CODES.O)) {
			CharSequence mNotificationChannelName = "Scheduled Notifications";
			NotificationChannel mChannel =
					new NotificationChannel(channelId,
											mNotificationChannelName, NotificationManager.IMPORTANCE_DEFAULT);
			mChannel.enableLights(true);
			mChannel.enableVibration(true);
			notificationManager.createNotificationChannel(mChannel);
		}

		// Before Lollipop, the app icon is used as the small icon. The API 26+ branch below sets
		// its own icon and ignores this value.
		if (!Device.apiLevelCheck(Build.VERSION_CODES.LOLLIPOP)) smallIcon = R.drawable.icon;
		Notification notification;		
		if (Device.apiLevelCheck(Build.VERSION_CODES.O)) {
			Notification.Builder notificationBuilder = new Notification.Builder(context, channelId)
				.setAutoCancel(true)
				.setSmallIcon(R.drawable.notification)
				.setContentTitle(title)
				.setContentText(description);
			notificationBuilder.setContentIntent(pendingIntent);
			notification = notificationBuilder.build();
		} else {
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
				.setAutoCancel(true)
				.setSmallIcon(smallIcon)
				.setContentTitle(title)
				.setContentText(description);

			notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
			notificationBuilder.setContentIntent(pendingIntent);
			notificationBuilder.setVibrate(new long[] { 500, 1000 });
			notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);

			notification = notificationBuilder.build();
		}
		// The tag is the alert's serverId and the id the trigger time in millis cast to int, as
		// AlertDetailFragment cancels, so each alert shows separately instead of replacing another.
		notificationManager.notify(serverId, (int) date.getTime(), notification);
	}
}
