/*
 * Turns the newest alert from SyncEngine into a system notification each time the service handles
 * an intent; with no alert, nothing is posted. Tapping the notification opens LaunchScreen with
 * force_sync set. The fixed id 0 makes each new alert replace the previous notification rather
 * than stack.
 */
package com.talnora.android.followme;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.talnora.android.followme.Utils.Device;
import com.talnora.android.followme.test_show.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertService extends IntentService {

	private static final String CHANNEL_ID = "com.talnora.android.followme.alerts";

	public AlertService() {
		super("Follow Me Alerter");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		JSONObject alert = SyncEngine.getNewestAlert(AlertService.this);
	
		if (alert != null) {
	
			try {
				NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				
				Intent launchLauncher = new Intent(AlertService.this, LaunchScreen.class);
				launchLauncher.putExtra("force_sync", true);
				
				// from API 26 a notification shows only on a channel
				if (Device.apiLevelCheck(Build.VERSION_CODES.O)) {
					mNM.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Alerts", NotificationManager.IMPORTANCE_DEFAULT));
				}
				// getString throws JSONException when title or description is missing, and the
				// empty catch then posts nothing.
				NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
					.setSmallIcon(R.drawable.icon)
					.setContentTitle(alert.getString("title"))
					.setContentText(alert.getString("description"));
				
				// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so
				// the tap carries the current extras; FLAG_IMMUTABLE stops the receiver from
				// changing them.
				builder.setContentIntent(PendingIntent.getActivity(this, 0, launchLauncher, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE));
				
				Notification noti = builder.build();
				
				noti.defaults = Notification.DEFAULT_ALL;
				noti.flags = Notification.FLAG_AUTO_CANCEL;
				mNM.notify(0, noti);
			} catch (JSONException e) {
			}
		}
	}
}
