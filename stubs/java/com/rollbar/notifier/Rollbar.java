// Stand-in for the error reporting service (Rollbar), which can't be had here: each report goes to
// the log instead of the network, and only when the permission handler allows it. With
// handleUncaughtErrors, uncaught errors are reported before the app's own handler runs.
// See README "Stand-ins".
package com.rollbar.notifier;

import android.util.Log;

import com.rollbar.notifier.config.Config;

public class Rollbar {

	private static final String TAG = "Rollbar";

	private volatile Config config;
	private volatile RollbarPermissionHandler permissionHandler;

	private Rollbar(Config config) {
		configure(config);
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable error) {
				if (Rollbar.this.config.handleUncaughtErrors()) {
					log(error);
				}
				if (previous != null) {
					previous.uncaughtException(thread, error);
				}
			}
		});
	}

	public static Rollbar init(Config config) {
		return new Rollbar(config);
	}

	public void configure(Config config) {
		this.config = config;
	}

	public void setPermissionHandler(RollbarPermissionHandler handler) {
		this.permissionHandler = handler;
	}

	public void log(Throwable error) {
		report(Log.getStackTraceString(error));
	}

	public void log(String message) {
		report(message);
	}

	private void report(final String text) {
		RollbarPermissionHandler handler = permissionHandler;
		if (handler == null || handler.canReport()) {
			send(text);
			return;
		}
		handler.requestPermission(new PermissionResponseHandler() {
			@Override
			public void onGranted() {
				send(text);
			}

			@Override
			public void onDenied() {
				Log.i(TAG, "Report dropped: the user did not allow error reporting");
			}
		});
	}

	private void send(String text) {
		Log.e(TAG, "Report (" + config.describe() + "): " + text);
	}
}
