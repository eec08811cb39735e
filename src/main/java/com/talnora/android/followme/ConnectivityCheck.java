/*
 * Decides whether the device is online and reacts to the answer. The Context form reads the active
 * network once and reports connected and captive-portal flags synchronously. The Activity form
 * builds on it, running the caller's action only on a connection without a captive portal and
 * otherwise showing a localized error dialog. startServiceIfNeeded registers one process-wide
 * default-network callback that sends the user's pending changes when a network appears.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.talnora.android.followme.Sync.ClientSyncManager;

/**
 * Whether the device is online, and the error shown when it is not.
 */
public class ConnectivityCheck {

	public interface ConnectivityDeterminedListener {
		void onConnectionEstablished();
	}

	/**
	 * Receives both flags, for callers that treat a captive portal differently from having no
	 * network.
	 */
	public interface ConnectivityDeterminedListener2 {
		void onConnectionDetermined(boolean isConnected, boolean isCaptiveNetwork);
	}

	/**
	 * Guarded by the class lock; once true, the callback stays registered for the life of the
	 * process.
	 */
	private static boolean watching = false;

	public static void isConnected(Context ctx, ConnectivityDeterminedListener2 listener) {
		ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network, and so null info, counts as offline.
		boolean connected = info != null && info.isConnected();
		boolean captive = false;
		Network network = manager.getActiveNetwork();
		// Without an active network or its capabilities, captive stays false.
		NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
		if (capabilities != null) {
			captive = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
		}
		// Called on the caller's thread before this method returns; nothing here is asynchronous.
		listener.onConnectionDetermined(connected, captive);
	}

	/**
	 * Runs the listener when online; otherwise tells the user.
	 */
	public static void isConnected(final Activity activity, final ConnectivityDeterminedListener listener) {
		isConnected(activity, new ConnectivityDeterminedListener2() {
			@Override
			public void onConnectionDetermined(boolean isConnected, boolean isCaptiveNetwork) {
				// A captive portal counts as offline, since such a network is not yet open to the
				// internet.
				if (isConnected && !isCaptiveNetwork) {
					listener.onConnectionEstablished();
				} else {
					showConnectionError(activity, SyncEngine.localizeString(activity, "noConnectionTitle", "No Connection"),
							SyncEngine.localizeString(activity, "noConnectionBody", "Please check your internet connection and try again."), false, false);
				}
			}
		});
	}

	/**
	 * With finish the activity closes when the message is dismissed; with retry it is offered to
	 * start again.
	 */
	public static void showConnectionError(final Activity activity, String title, String body, final boolean finish, boolean retry) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(body);
		// Not cancelable: the user must press a button, so when finish is set the activity always
		// closes on OK.
		builder.setCancelable(false);
		builder.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (finish) {
					activity.finish();
				}
			}
		});
		if (retry) {
			builder.setNegativeButton(SyncEngine.localizeString(activity, "Retry"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// recreate rebuilds the activity from onCreate, so its startup work runs
					// again.
					activity.recreate();
				}
			});
		}
		builder.show();
	}

	/**
	 * Watches the network once per process, so that the user's changes are sent when the device
	 * comes back online.
	 */
	public static synchronized void startServiceIfNeeded(Context ctx) {
		if (watching) {
			return;
		}
		watching = true;
		// The application context keeps the long-lived callback from holding on to an activity.
		final Context app = ctx.getApplicationContext();
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The callback is never unregistered; onAvailable also fires at registration when a
		// default network already exists.
		manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
			@Override
			public void onAvailable(Network network) {
				// Syncs only with an open show and a pending userInfoUpdated flag in Prefs, so
				// reconnecting with nothing to send does no network work.
				if (SyncEngine.hasOpenShow(app) && ShellUtils.getSharedPreferences(app, "Prefs", Context.MODE_PRIVATE).getBoolean("userInfoUpdated", false)) {
					ClientSyncManager.sync(app);
				}
			}
		});
	}
}
