package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks for runtime permissions for an activity; the activity hands the answers to
 * handleRequestResponse.
 */
public class PermissionHandler {

	public interface PermissionCallback {
		void onPermissionGranted();

		void onPermissionDenied();
	}

	private static int requests = 0;

	private Activity activity;
	private Map<Integer, PermissionCallback> pending = new HashMap<Integer, PermissionCallback>();

	public PermissionHandler(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Granted at once when the app holds every permission. With explain set, the rationale is shown
	 * first when the system says the user should be told why.
	 */
	public void requestPermission(String rationale, final String[] permissions, PermissionCallback callback, boolean explain) {
		boolean granted = true;
		boolean shouldExplain = false;
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
				granted = false;
				shouldExplain |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
			}
		}
		if (granted) {
			callback.onPermissionGranted();
			return;
		}
		final int requestCode;
		// request codes must fit in 16 bits
		synchronized (PermissionHandler.class) {
			requestCode = 4200 + requests++ % 1000;
		}
		pending.put(requestCode, callback);
		if (explain && shouldExplain && rationale != null) {
			new AlertDialog.Builder(activity)
					.setMessage(rationale)
					.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ActivityCompat.requestPermissions(activity, permissions, requestCode);
						}
					})
					.setCancelable(false)
					.show();
		} else {
			ActivityCompat.requestPermissions(activity, permissions, requestCode);
		}
	}

	/**
	 * Answers the request's callback; requests made elsewhere are left alone.
	 */
	public void handleRequestResponse(int requestCode, String[] permissions, int[] grantResults) {
		PermissionCallback callback = pending.remove(requestCode);
		if (callback == null) {
			return;
		}
		boolean granted = grantResults.length > 0;
		for (int result : grantResults) {
			granted &= result == PackageManager.PERMISSION_GRANTED;
		}
		if (granted) {
			callback.onPermissionGranted();
		} else {
			callback.onPermissionDenied();
		}
	}
}
