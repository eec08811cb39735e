package com.talnora.android.followme;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;

import com.talnora.android.followme.DataClasses.Beacon;
import com.talnora.android.followme.DataTypes.IBeacon;

/**
 * The show's beacons (show database tables beacons and beaconAlerts).
 */
public class IBeaconManger {

	/**
	 * True when the device can see beacons (Bluetooth LE) and the show has an active one.
	 */
	public static boolean shouldStartBeaconMonitoring(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
				&& SyncEngine.hasOpenShow(context)
				&& FMDatabase.queryHasResults(context, "SELECT serverId FROM beacons WHERE deleted = 0 AND activated = 1", null);
	}

	/**
	 * The beacon whose sighting triggers the beacon alert with this server id, or null.
	 */
	public static IBeacon getBeacon(Context context, String alertServerId) {
		Cursor cursor = FMDatabase.getDatabase(context).rawQuery("SELECT b.serverId, b.guid, b.name, b.physicalLabel, b.majorVersion, b.minorVersion, b.groupName, b.deleted, b.activated"
				+ " FROM beacons b JOIN beaconAlerts a ON a.beaconId = b.serverId WHERE a.serverId = ?", new String[] { alertServerId });
		IBeacon beacon = null;
		if (cursor.moveToFirst()) {
			beacon = new IBeacon();
			beacon.serverId = cursor.getString(0);
			beacon.guid = cursor.getString(1);
			beacon.name = cursor.getString(2);
			beacon.physicalLabel = cursor.getString(3);
			beacon.majorVersion = cursor.getInt(4);
			beacon.minorVersion = cursor.getInt(5);
			beacon.groupName = cursor.getString(6);
			beacon.deleted = cursor.getInt(7) != 0;
			beacon.activated = cursor.getInt(8) != 0;
			beacon.data = new Beacon();
			beacon.data.serverId = beacon.serverId;
		}
		cursor.close();
		return beacon;
	}
}
