/*
 * Tests whole show syncs against a stub server. Each test points the preferences at the server and
 * a show abbreviation, runs a sync through sync(boolean) and then reads the databases, preferences
 * and theme it left behind. Recorder collects what the engine reports, and its await polls the
 * main looper until syncDone. tearDown stops the server, resets both databases and forgets the
 * loaded show document, so each test starts from an empty device.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.Utils.FileSys;
import com.talnora.stubserver.StubServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncEngineTest {

	private Context context;
	private StubServer server;

	/** Records what the sync reports, as LaunchScreen would show it. */
	static class Recorder implements SyncEngine.Delegate, SyncEngine.ProgressDelegate {
		final List<String> statuses = new ArrayList<String>();
		/**
		 * -1 marks a value never reported, so a sync that sets no maximum fails the max > 0 check.
		 */
		int max = -1;
		int current = -1;
		boolean done;

		public void syncDone() { done = true; }
		public void initDialog() { }
		public void updateStatus(String message) { statuses.add(message); }
		public void setMaxProgress(int max) { this.max = max; }
		public void setCurrentProgress(int progress) { current = progress; }

		/**
		 * Waits up to 400 × 25 ms, about 10 s, idling the main looper so callbacks posted there
		 * run; it fails the test if syncDone never arrives.
		 */
		void await() throws InterruptedException {
			for (int i = 0; i < 400 && !done; i++) {
				ShadowLooper.idleMainLooper();
				Thread.sleep(25);
			}
			assertTrue("the sync ends", done);
		}
	}

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = StubServer.start(0);
		pointAt(server.url(), "demo");
	}

	@After
	public void tearDown() {
		server.stop();
		FMDatabase.resetDatabase();
		UserDatabase.resetDatabase();
		SyncEngine.forgetShowDocument();
	}

	/**
	 * Staging mode with a custom URL sends the app's requests to the given server, as in the other
	 * tests.
	 */
	void pointAt(String url, String abbreviation) {
		context.getSharedPreferences("Prefs", 0).edit().putString("fm_abbreviation", abbreviation)
				.putBoolean("staging", true).putString("customStagingAPIUrl", url).commit();
	}

	private Recorder sync(boolean auto) throws InterruptedException {
		Recorder recorder = new Recorder();
		// Registered before the sync starts so the first progress report is not missed.
		SyncEngine.setProgressDelegate(context, recorder);
		if (auto) {
			SyncEngine.autosync(context, recorder, false, false, false);
		} else {
			SyncEngine.sync(context, recorder, false, false, false);
		}
		recorder.await();
		return recorder;
	}

	@Test
	public void firstSyncFillsTheShowAndASecondOneDownloadsNothing() throws Exception {
		Recorder first = sync(false);
		assertTrue(SyncEngine.downloadedUpdates());
		assertTrue(first.max > 0);
		// Progress ends exactly at its maximum.
		assertEquals(first.max, first.current);
		assertTrue(FMDatabase.isValidDatabase(context));
		QueryResults events = FMDatabase.getDatabase(context).rawQuery("SELECT title FROM events WHERE serverId = ?", new String[] { "E1" });
		assertTrue(events.moveToFirst());
		assertEquals("Demo Show", SyncEngine.getShowName(context));
		// Version 3 matches the "version": 3 in demo/show.json that the next test edits.
		assertEquals(3, SyncEngine.getCurrentShowVersion(context));
		assertTrue(SyncEngine.hasValidThemeJson(context));
		assertEquals("#224488", SyncEngine.getThemeVariables(context).get("secondary-theme-color").value);
		// The %%Event%% placeholder is replaced by the show's own term for events.
		assertEquals("Session Bookmarks", SyncEngine.localizeString(context, "%%Event%% Bookmarks"));
		assertEquals("America/New_York", FMDatabase.getTimeZone(context).getID());
		assertFalse(context.getSharedPreferences("Prefs", 0).getBoolean("sync_incomplete", true));

		sync(true);
		assertFalse(SyncEngine.downloadedUpdates());
		assertTrue(FMDatabase.isValidDatabase(context));
	}

	@Test
	public void aNewVersionFetchesTheThemeFilesAgain() throws Exception {
		// a copy of the server's data, where the show gets a new version with a changed theme file
		Path data = Files.createTempDirectory("showdata");
		// A temporary copy lets the test change show data without touching the shared files. The
		// server is restarted after stubserver.data is set so it serves the copy, and the property
		// is cleared in finally.
		FileSys.copyDirectory(new File("stubs/server/data"), data.toFile());
		server.stop();
		System.setProperty("stubserver.data", data.toString());
		try {
			server = StubServer.start(0);
			pointAt(server.url(), "demo");
			sync(false);
			File css = new File(SyncEngine.themeDirectory(context), "theme.css");

			Files.write(data.resolve("files/theme.css"), "body { color: red; }".getBytes());
			Path show = data.resolve("demo/show.json");
			// The version goes from 3 to 4 on top of the theme.css change, so the autosync
			// downloads again and the file on the device takes the new content.
			Files.write(show, new String(Files.readAllBytes(show)).replace("\"version\": 3", "\"version\": 4").getBytes());
			sync(true);
			assertTrue(SyncEngine.downloadedUpdates());
			assertEquals("body { color: red; }", new String(Files.readAllBytes(css.toPath())));
		} finally {
			System.clearProperty("stubserver.data");
		}
	}

	@Test
	public void serverDownKeepsTheOldDataAndReportsTheFailure() throws Exception {
		sync(false);
		server.stop();
		// A second sync with the server down reports "Sync failed" and sets sync_incomplete, yet
		// the data from the first sync is kept.
		Recorder failed = sync(false);
		assertTrue(failed.statuses.contains("Sync failed"));
		assertTrue(context.getSharedPreferences("Prefs", 0).getBoolean("sync_incomplete", false));
		assertTrue(FMDatabase.isValidDatabase(context));
		assertEquals("Demo Show", SyncEngine.getShowName(context));
	}

	@Test
	public void unknownShowAndCancelledSyncStoreNothing() throws Exception {
		pointAt(server.url(), "nosuchshow");
		Recorder unknown = sync(false);
		assertTrue(unknown.statuses.contains("Sync failed"));
		assertFalse(FMDatabase.isValidDatabase(context));

		pointAt(server.url(), "demo");
		// cancelled is a static flag, cleared right after the sync so it cannot affect later
		// tests; a cancelled first sync stores no database and no show record.
		SyncEngine.cancelled = true;
		SyncEngine.runSync(context, null, true);
		SyncEngine.cancelled = false;
		assertFalse(FMDatabase.isValidDatabase(context));
		assertNull(SyncEngine.getShowRecord(context, false, false));
	}

	@Test
	public void meetingSlotsComeFromTheServer() throws Exception {
		sync(false);
		JSONArray staff = SyncEngine.getMeetingJSON(context, "EX1");
		// Exhibitor EX1 has three staff entries, and the first one carries meeting slots.
		assertEquals(3, staff.length());
		assertTrue(staff.getJSONObject(0).getJSONArray("meeting_slots").length() > 0);
	}
}
