package com.talnora.android.followme;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.talnora.android.followme.DataTypes.IBeaconAlert;

import java.util.Date;

/**
 * Opened from the notification of a triggered beacon alert that has a link (extras url, id =
 * serverId_triggerMillis, type): marks the alert read and hands the link to the app, which opens
 * it as its "beaconurl".
 */
public class IBeaconLauncher extends Activity {

	private static final String TAG = "IBeaconLauncher";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String id = getIntent().getStringExtra("id");
		int separator = id == null ? -1 : id.lastIndexOf('_');
		if (separator > 0) {
			try {
				IBeaconAlert alert = new IBeaconAlert();
				alert.serverId = id.substring(0, separator);
				alert.date = new Date(Long.parseLong(id.substring(separator + 1)));
				alert.markAsRead(this);
			} catch (NumberFormatException e) {
				Log.w(TAG, "Not an alert id: " + id);
			}
		}

		String url = getIntent().getStringExtra("url");
		if (url != null && url.length() > 0) {
			Intent intent = new Intent(this, ScreenRendererActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("beaconurl", url);
			startActivity(intent);
		}
		finish();
	}
}
