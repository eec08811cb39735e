/*
 * Shared test fixture for the "demo" show. install writes a show document where SyncEngine reads
 * it, syncDemo runs a real sync against a stub server, and start builds activities and records
 * their controllers. reset, called from each test's @After, closes those activities, waits for
 * background work, and clears the static state the app keeps. The started list is static, so reset
 * is what keeps one test's activities out of the next.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.talnora.stubserver.StubServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Puts a synced show "demo" in place for a test, as a sync stores it (design.md).
 */
public class TestShows {

	/**
	 * Controllers returned by start, in start order; reset empties the list.
	 */
	private static final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	/**
	 * Builds an activity and takes it to the screen, as the system starts it; reset() ends it through
	 * its controller.
	 */
	public static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start and resume, as a launch would.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		started.add(controller);
		return controller;
	}

	public static void install(Context ctx, JSONObject theme) throws Exception {
		// Marks "demo" as the current show; commit writes it synchronously, before the document is
		// written.
		ctx.getSharedPreferences("Prefs", 0).edit().putString("fm_abbreviation", "demo").commit();
		JSONObject document = new JSONObject()
				.put("version", 1)
				.put("show", new JSONObject().put("name", "Demo Show").put("urlscheme", "demo"))
				.put("theme", theme)
				.put("strings", new JSONObject().put("en", new JSONObject()));
		File file = SyncEngine.showDocumentFile(ctx, "demo");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(document.toString().getBytes(StandardCharsets.UTF_8));
		out.close();
		// Drops any show document already cached, so the next read loads the file just written.
		SyncEngine.forgetShowDocument();
	}

	/**
	 * Starts the stub server and syncs its demo show into the app, as LaunchScreen's first sync
	 * does; the caller stops the server.
	 */
	public static StubServer syncDemo(Context ctx) throws Exception {
		// Port 0 lets the server take any free port; the staging API URL is then pointed at it.
		StubServer server = StubServer.start(0);
		ctx.getSharedPreferences("Prefs", 0).edit().putString("fm_abbreviation", "demo")
				.putBoolean("staging", true).putString("customStagingAPIUrl", server.url()).commit();
		SyncEngine.runSync(ctx, null, true);
		return server;
	}

	/**
	 * Ends the activities the test started, the last first (their screens unregister their receivers
	 * as the app's own do), lets their background tasks finish, then forgets the open databases, the
	 * cached show, the route graph, the location updates, the current activity and the shared folders
	 * between tests.
	 */
	public static void reset() {
		while (!started.isEmpty()) {
			// Closing through the controller drives the activity through pause, stop and destroy.
			started.remove(started.size() - 1).close();
		}
		try {
			// Runs before the databases and caches are cleared, so work started by the closed
			// activities is finished first.
			settle();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		FMApplication.setActivity(null);
		// Stops updates before dropping the instance, so no update arrives from a provider the
		// next test no longer holds.
		if (MapsLocationProvider.instance != null) {
			MapsLocationProvider.instance.stopUpdatingLocation();
			MapsLocationProvider.instance = null;
		}
		FMDatabase.resetDatabase();
		UserDatabase.resetDatabase();
		SyncEngine.forgetShowDocument();
		// MapRouter's collections are static, so they are emptied in place.
		MapRouter.nodes.clear();
		MapRouter.boothNodes.clear();
		MapRouter.connections.clear();
		// the error-reporting prompt would ask in the activity a finished test left behind
		FMApplication.setActivity(null);
		// FileProvider keeps the folders it shares for the process; each test has its own folders
		try {
			// sCache is a static map on FileProvider, reachable only by reflection.
			Field cache = FileProvider.class.getDeclaredField("sCache");
			cache.setAccessible(true);
			((Map<?, ?>) cache.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Lets the app's background tasks (AsyncTask, run one after the other) and what they post to the
	 * main thread finish, a few rounds deep.
	 */
	public static void settle() throws InterruptedException {
		// Each round queues a marker on the serial executor, which runs only after every task
		// queued before it. While waiting, the main looper is idled, so a task waiting on the main
		// thread can go on. A final idle runs what the last task posted. A posted result may queue
		// a new task, so six rounds follow such chains.
		for (int round = 0; round < 6; round++) {
			final CountDownLatch done = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					done.countDown();
				}
			});
			// The 10 ms wait keeps the main looper pumping between checks.
			while (!done.await(10, TimeUnit.MILLISECONDS)) {
				Shadows.shadowOf(Looper.getMainLooper()).idle();
			}
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
