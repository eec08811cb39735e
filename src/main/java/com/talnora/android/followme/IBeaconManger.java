package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.Conveniences.AlertConveniences;
import com.talnora.android.followme.DataClasses.Beacon;
import com.talnora.android.followme.DataClasses.BeaconAlert;
import com.talnora.android.followme.DataTypes.IBeacon;
import com.talnora.android.followme.DataTypes.IBeaconAlert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The show's beacons (show database tables beacons and beaconAlerts) and the alerts a ranged
 * beacon triggers (user database table triggeredBeaconAlerts). Ranging runs between the app's
 * "startMonitoring" and "stopMonitoring" broadcasts.
 */
public class IBeaconManger {

	private static final String TAG = "IBeaconManger";
	// iBeacon proximities, nearest first
	private static final List<String> PROXIMITIES = Arrays.asList("immediate", "near", "far");
	private static final String BEACON_COLUMNS = "b.serverId, b.guid, b.name, b.physicalLabel, b.majorVersion, b.minorVersion, b.groupName, b.deleted, b.activated";

	private static final Map<String, Date> lastDetected = new HashMap<String, Date>();
	private static BroadcastReceiver monitoringReceiver;

	private static final BeaconRanging.Listener rangingListener = new BeaconRanging.Listener() {
		@Override
		public void beaconRanged(Context ctx, String uuid, int major, int minor, String proximity) {
			triggerAlerts(ctx, uuid, major, minor, proximity);
		}
	};

	/**
	 * True when the device can see beacons (Bluetooth LE) and the show has an active one; then the
	 * monitoring broadcasts are listened for.
	 */
	public static boolean shouldStartBeaconMonitoring(Context context) {
		boolean should = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
				&& SyncEngine.hasOpenShow(context)
				&& FMDatabase.queryHasResults(context, "SELECT serverId FROM beacons WHERE deleted = 0 AND activated = 1", null);
		if (should) {
			listenForMonitoring(context);
		}
		return should;
	}

	private static synchronized void listenForMonitoring(Context context) {
		if (monitoringReceiver != null) {
			return;
		}
		monitoringReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				if ("startMonitoring".equals(intent.getAction())) {
					Log.d(TAG, "Ranging beacons " + (intent.hasExtra("message") ? intent.getStringExtra("message") : "background"));
					BeaconRanging.start(rangingListener);
				} else {
					BeaconRanging.stop();
				}
			}
		};
		IntentFilter filter = new IntentFilter("startMonitoring");
		filter.addAction("stopMonitoring");
		LocalBroadcastManager.getInstance(context).registerReceiver(monitoringReceiver, filter);
	}

	/**
	 * Every beacon of the show, by name.
	 */
	public static List<IBeacon> getAllBeacons(Context context) {
		List<IBeacon> beacons = new ArrayList<IBeacon>();
		Cursor cursor = FMDatabase.getDatabase(context).rawQuery("SELECT " + BEACON_COLUMNS + " FROM beacons b ORDER BY b.name", null);
		while (cursor.moveToNext()) {
			beacons.add(readBeacon(cursor));
		}
		cursor.close();
		return beacons;
	}

	/**
	 * The beacon whose sighting triggers the beacon alert with this server id, or null.
	 */
	public static IBeacon getBeacon(Context context, String alertServerId) {
		Cursor cursor = FMDatabase.getDatabase(context).rawQuery("SELECT " + BEACON_COLUMNS
				+ " FROM beacons b JOIN beaconAlerts a ON a.beaconId = b.serverId WHERE a.serverId = ?", new String[] { alertServerId });
		IBeacon beacon = cursor.moveToFirst() ? readBeacon(cursor) : null;
		cursor.close();
		return beacon;
	}

	/**
	 * The alerts of the beacon with this server id that are not deleted.
	 */
	public static List<IBeaconAlert> getBeaconAlertsById(Context context, String beaconServerId) {
		return loadAlerts(context, beaconServerId, true, false, System.currentTimeMillis());
	}

	/**
	 * The show's beacon alerts; activeOnly leaves out deleted ones and those of a deleted or
	 * inactive beacon, currentOnly those outside their start and end times.
	 */
	public static List<IBeaconAlert> getAllBeaconAlerts(Context context, boolean activeOnly, boolean currentOnly) {
		return loadAlerts(context, null, activeOnly, currentOnly, System.currentTimeMillis());
	}

	/**
	 * A ranged beacon: the show's active beacon with this UUID, major and minor triggers each of
	 * its current alerts whose triggerDistance it is within and that was not triggered in the last
	 * repeatDuration minutes (0: triggers once). A triggered alert is stored, keyed by its server id
	 * and trigger time, and shown as a notification.
	 */
	static void triggerAlerts(Context ctx, String uuid, int major, int minor, String proximity) {
		Cursor found = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM beacons WHERE guid = ? COLLATE NOCASE AND majorVersion = ? AND minorVersion = ? AND deleted = 0 AND activated = 1",
				new String[] { uuid, Integer.toString(major), Integer.toString(minor) });
		String beaconId = found.moveToFirst() ? found.getString(0) : null;
		found.close();
		if (beaconId == null) {
			return;
		}
		long now = System.currentTimeMillis();
		lastDetected.put(beaconId, new Date(now));
		SQLiteDatabase userDb = UserDatabase.getDatabase(ctx);
		for (IBeaconAlert alert : loadAlerts(ctx, beaconId, true, true, now)) {
			if (!isWithin(proximity, alert.triggerDistance) || triggeredRecently(userDb, alert, now)) {
				continue;
			}
			ContentValues values = new ContentValues();
			values.put("serverId", alert.serverId);
			values.put("triggerDate", now);
			userDb.insert("triggeredBeaconAlerts", null, values);
			alert.date = new Date(now);
			String type = AlertConveniences.getAlertType(alert);
			Log.d(TAG, "Beacon " + beaconId + " triggered " + alert.serverId);
			alert.pushNotification(ctx, type);
			ScreenRendererActivity.updateNotifications(ctx, alert, type);
		}
	}

	// no triggerDistance: any distance
	private static boolean isWithin(String proximity, String triggerDistance) {
		int seen = proximity == null ? -1 : PROXIMITIES.indexOf(proximity.toLowerCase());
		if (triggerDistance == null || !PROXIMITIES.contains(triggerDistance.toLowerCase())) {
			return seen >= 0;
		}
		return seen >= 0 && seen <= PROXIMITIES.indexOf(triggerDistance.toLowerCase());
	}

	private static boolean triggeredRecently(SQLiteDatabase userDb, IBeaconAlert alert, long now) {
		Cursor last = userDb.rawQuery("SELECT MAX(triggerDate) FROM triggeredBeaconAlerts WHERE serverId = ?", new String[] { alert.serverId });
		boolean recently = last.moveToFirst() && !last.isNull(0)
				&& (alert.repeatDuration <= 0 || now - last.getLong(0) < alert.repeatDuration * 60000L);
		last.close();
		return recently;
	}

	private static List<IBeaconAlert> loadAlerts(Context ctx, String beaconId, boolean activeOnly, boolean currentOnly, long now) {
		StringBuilder sql = new StringBuilder("SELECT a.serverId, a.subject, a.description, a.exhibitorId, a.triggerDistance, a.startTime, a.endTime, a.repeatDuration, a.type, a.actionUrl, a.deleted, b.groupName"
				+ " FROM beaconAlerts a LEFT JOIN beacons b ON b.serverId = a.beaconId WHERE 1 = 1");
		List<String> args = new ArrayList<String>();
		if (beaconId != null) {
			sql.append(" AND a.beaconId = ?");
			args.add(beaconId);
		}
		if (activeOnly) {
			sql.append(" AND a.deleted = 0 AND b.deleted = 0 AND b.activated = 1");
		}
		if (currentOnly) {
			sql.append(" AND (a.startTime IS NULL OR a.startTime <= ?) AND (a.endTime IS NULL OR a.endTime >= ?)");
			args.add(Long.toString(now / 1000L));
			args.add(Long.toString(now / 1000L));
		}
		sql.append(" ORDER BY a.startTime");
		List<IBeaconAlert> alerts = new ArrayList<IBeaconAlert>();
		Cursor cursor = FMDatabase.getDatabase(ctx).rawQuery(sql.toString(), args.toArray(new String[args.size()]));
		while (cursor.moveToNext()) {
			IBeaconAlert alert = new IBeaconAlert();
			alert.serverId = cursor.getString(0);
			alert.subject = cursor.getString(1);
			alert.title = alert.subject;
			alert.description = cursor.getString(2);
			alert.exhibitorId = cursor.getString(3);
			alert.triggerDistance = cursor.getString(4);
			alert.startTime = cursor.isNull(5) ? null : new Date(cursor.getLong(5) * 1000L);
			alert.endTime = cursor.isNull(6) ? null : new Date(cursor.getLong(6) * 1000L);
			alert.repeatDuration = cursor.getInt(7);
			alert.type = cursor.getString(8);
			// an empty link is no link: the notification opens the alert itself
			alert.actionUrl = cursor.isNull(9) || cursor.getString(9).length() == 0 ? null : cursor.getString(9);
			alert.deleted = cursor.getInt(10) != 0;
			alert.groupName = cursor.getString(11);
			alert.data = new BeaconAlert();
			alert.data.serverId = alert.serverId;
			alerts.add(alert);
		}
		cursor.close();
		return alerts;
	}

	private static IBeacon readBeacon(Cursor cursor) {
		IBeacon beacon = new IBeacon();
		beacon.serverId = cursor.getString(0);
		beacon.guid = cursor.getString(1);
		beacon.name = cursor.getString(2);
		beacon.physicalLabel = cursor.getString(3);
		beacon.majorVersion = cursor.getInt(4);
		beacon.minorVersion = cursor.getInt(5);
		beacon.groupName = cursor.getString(6);
		beacon.deleted = cursor.getInt(7) != 0;
		beacon.activated = cursor.getInt(8) != 0;
		beacon.lastDetected = lastDetected.get(beacon.serverId);
		beacon.data = new Beacon();
		beacon.data.serverId = beacon.serverId;
		return beacon;
	}
}
