package com.talnora.android.followme;

import android.content.Context;

import com.talnora.stubserver.StubServer;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Puts a synced show "demo" in place for a test, as a sync stores it (design.md).
 */
public class TestShows {

	public static void install(Context ctx, JSONObject theme) throws Exception {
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
		SyncEngine.forgetShowDocument();
	}

	/**
	 * Starts the stub server and syncs its demo show into the app, as LaunchScreen's first sync
	 * does; the caller stops the server.
	 */
	public static StubServer syncDemo(Context ctx) throws Exception {
		StubServer server = StubServer.start(0);
		ctx.getSharedPreferences("Prefs", 0).edit().putString("fm_abbreviation", "demo")
				.putBoolean("staging", true).putString("customStagingAPIUrl", server.url()).commit();
		SyncEngine.runSync(ctx, null, true);
		return server;
	}

	/**
	 * Forgets the open databases, the cached show, the location updates and the activity that error
	 * reports ask in between tests.
	 */
	public static void reset() {
		FMApplication.setActivity(null);
		if (MapsLocationProvider.instance != null) {
			MapsLocationProvider.instance.stopUpdatingLocation();
			MapsLocationProvider.instance = null;
		}
		FMDatabase.resetDatabase();
		UserDatabase.resetDatabase();
		SyncEngine.forgetShowDocument();
	}
}
