/*
 * Reads alerts for display. Conference alerts come from the show database, with their read flag
 * looked up in the user database. Triggered beacon or geofenced alerts start from their
 * user-database record and take their text from the show's beaconAlerts table. getAlert routes by
 * type string and getAlertType maps an alert back to that string, so the two must stay in step.
 */
package com.talnora.android.followme.Conveniences;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.talnora.android.followme.DataClasses.BeaconAlert;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.DataTypes.IBeaconAlert;
import com.talnora.android.followme.DataTypes.UserAlert;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.UserDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The show's alerts (conferenceAlerts in the show database) and the beacon or geofenced alerts
 * the device triggered (triggeredBeaconAlerts in the user database), with what the user read.
 */
public class AlertConveniences {

	public static final String CONFERENCE_ALERT = "conferenceAlert";
	public static final String BEACON_ALERT = "beaconAlert";
	public static final String GEOFENCED_ALERT = "geofencedAlert";

	/**
	 * The alert that the arguments "serverid" and "type" (default conferenceAlert) name, or null. A
	 * triggered alert is named serverId_triggerMillis, as its notification link carries it.
	 */
	public static Alert getAlert(Context context, Bundle args) {
		String serverId = args.getString("serverid");
		String type = args.getString("type", CONFERENCE_ALERT);
		// Without serverid nothing is looked up, whatever the type.
		if (serverId == null) {
			return null;
		}
		// Any type other than the two triggered ones, unknown values included, is treated as a
		// conference alert.
		if (BEACON_ALERT.equals(type) || GEOFENCED_ALERT.equals(type)) {
			return getTriggeredAlert(context, serverId, type);
		}
		QueryResults results = FMDatabase.getDatabase(context).rawQuery("SELECT * FROM conferenceAlerts WHERE serverId = ?", new String[] { serverId });
		if (!results.moveToFirst()) {
			return null;
		}
		return readConferenceAlert(context, results);
	}

	/**
	 * conferenceAlert, or beaconAlert / geofencedAlert for a triggered alert.
	 */
	public static String getAlertType(Alert alert) {
		if (alert instanceof IBeaconAlert) {
			// Only an IBeaconAlert whose type is exactly geofencedAlert maps to that; any other
			// type, null included, gives beaconAlert.
			return GEOFENCED_ALERT.equals(((IBeaconAlert) alert).type) ? GEOFENCED_ALERT : BEACON_ALERT;
		}
		return CONFERENCE_ALERT;
	}

	/**
	 * The show's alerts, newest first.
	 */
	public static List<Alert> getConferenceAlerts(Context context) {
		List<Alert> alerts = new ArrayList<Alert>();
		QueryResults results = FMDatabase.getDatabase(context).rawQuery("SELECT * FROM conferenceAlerts ORDER BY date DESC", null);
		while (results.moveToNext()) {
			alerts.add(readConferenceAlert(context, results));
		}
		return alerts;
	}

	// Columns are read by name: fromExhibitorId is there only when the show's data has it.
	private static UserAlert readConferenceAlert(Context context, QueryResults results) {
		UserAlert alert = new UserAlert();
		alert.serverId = column(results, "serverId");
		alert.title = column(results, "title");
		alert.description = column(results, "description");
		alert.fromExhibitorId = column(results, "fromExhibitorId");
		int dateColumn = results.getColumnIndex("date");
		// A missing or null date column leaves date null; the column holds epoch seconds, so 90
		// becomes 90000 ms.
		if (dateColumn >= 0 && !results.isNull(dateColumn)) {
			alert.date = new Date(results.getLong(dateColumn) * 1000L);
		}
		Cursor read = UserDatabase.getDatabase(context).rawQuery("SELECT rowid FROM userReadAlerts WHERE serverId = ?", new String[] { alert.serverId });
		// Any matching row in userReadAlerts marks the alert read.
		alert.read = read.moveToFirst();
		read.close();
		return alert;
	}

	private static IBeaconAlert getTriggeredAlert(Context context, String id, String type) {
		// The last underscore splits the id, so server ids may contain underscores: "a_b_5000"
		// gives serverId "a_b" and trigger time 5000.
		int split = id.lastIndexOf('_');
		if (split < 0) {
			return null;
		}
		String serverId = id.substring(0, split);
		long triggerDate;
		try {
			// A non-numeric tail, as in "a_x", returns null instead of throwing.
			triggerDate = Long.parseLong(id.substring(split + 1));
		} catch (NumberFormatException e) {
			return null;
		}
		// The alert exists only if the user database recorded this exact trigger; an unknown pair
		// returns null.
		Cursor triggered = UserDatabase.getDatabase(context).rawQuery("SELECT read FROM triggeredBeaconAlerts WHERE serverId = ? AND triggerDate = ?",
				new String[] { serverId, Long.toString(triggerDate) });
		if (!triggered.moveToFirst()) {
			triggered.close();
			return null;
		}
		IBeaconAlert alert = new IBeaconAlert();
		alert.serverId = serverId;
		// Unlike conference dates, triggerDate is used as milliseconds as it stands, with no
		// multiplication by 1000.
		alert.date = new Date(triggerDate);
		alert.read = triggered.getInt(0) == 1;
		alert.type = type;
		alert.data = new BeaconAlert();
		alert.data.serverId = serverId;
		triggered.close();

		// Text comes from the show's beaconAlerts row; if that row is gone the alert is still
		// returned, with id, date, read and type only and null text.
		QueryResults results = FMDatabase.getDatabase(context).rawQuery("SELECT * FROM beaconAlerts WHERE serverId = ?", new String[] { serverId });
		if (results.moveToFirst()) {
			alert.subject = column(results, "subject");
			// The subject doubles as the title, which beaconAlerts rows are not read for.
			alert.title = alert.subject;
			alert.description = column(results, "description");
			alert.exhibitorId = column(results, "exhibitorId");
			alert.actionUrl = column(results, "actionUrl");
		}
		return alert;
	}

	private static String column(QueryResults results, String name) {
		int index = results.getColumnIndex(name);
		// A missing column and an SQL NULL both read as null.
		return index < 0 || results.isNull(index) ? null : results.getString(index);
	}
}
