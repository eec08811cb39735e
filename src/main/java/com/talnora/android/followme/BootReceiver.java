/*
 * Schedules AlertService to run about hourly through AlarmManager; onReceive installs the schedule
 * again after a boot, because alarms do not survive a restart, and installAlarm can also be called
 * directly at the app's start.
 */
package com.talnora.android.followme;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Keeps the alarm that looks for the show's newest alert (AlertService) once an hour, set up at
 * the app's start and again after the device boots.
 */
public class BootReceiver extends BroadcastReceiver {

	/**
	 * Set once installAlarm has run in this process; nothing in this class clears it.
	 */
	public static boolean installed = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the boot broadcast is handled; any other action is ignored.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			installAlarm(context);
		}
	}

	public static void installAlarm(Context ctx) {
		Intent service = new Intent(ctx, AlertService.class);
		// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, so
		// installing again replaces the existing alarm instead of adding a second one.
		PendingIntent pending = PendingIntent.getService(ctx, 0, service, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME does not wake the device; the first run comes an hour after install,
		// and the system may shift runs to batch them.
		alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR,
				AlarmManager.INTERVAL_HOUR, pending);
		installed = true;
	}
}
