/*
 * Robolectric's per-test application clears FMApplication's static "rollbar" and "handler" fields
 * by reflection, then runs the app's own onCreate. Last, it installs a default uncaught exception
 * handler that only prints.
 */
package com.talnora.android.followme;

/**
 * The app under Robolectric (which picks Test + the manifest's application class): the error
 * reporter is made once per process with the application of its time, and each test has an
 * application of its own, so a test starts without the last test's reporter. The test JVM is not
 * the app's process: an error left in a background thread is printed, and does not end the JVM
 * (and with it every test) as the app's crash handler ends the app.
 */
public class TestFMApplication extends FMApplication {

	@Override
	public void onCreate() {
		try {
			// Both fields are static, so set(null, null) clears them. This must happen before
			// super.onCreate, which runs with whatever these fields hold.
			for (String name : new String[] { "rollbar", "handler" }) {
				java.lang.reflect.Field field = FMApplication.class.getDeclaredField(name);
				field.setAccessible(true);
				field.set(null, null);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
		// Set after super.onCreate, so it replaces any handler the app's startup installed.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable error) {
				error.printStackTrace();
			}
		});
	}
}
