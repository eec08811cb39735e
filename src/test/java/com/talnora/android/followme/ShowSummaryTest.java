/*
 * Tests the e-mail export of a user's show data. The @Before method syncs the demo show, opens the
 * dashboard and fills the user database with a note, an exhibitor bookmark and visit, a meeting, a
 * handout page bookmark and slide notes with one stroke. Each test launches the showsummary or
 * emailnotes link and calls sentEmail. That method runs the queued background task and reads the
 * HTML body and attachment from the chooser intent the app started. AsyncTask work goes to a
 * paused executor, so the e-mail is built only when sentEmail calls runAll.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.talnora.android.followme.DataTypes.MeetingObject;
import com.talnora.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ShowSummaryTest {

	private Application context;
	private StubServer server;
	private ScreenRendererActivity main;
	/**
	 * Holds submitted tasks until runAll. JUnit creates a new instance per test, so each test has
	 * its own queue.
	 */
	private final PausedExecutorService backgroundTasks = new PausedExecutorService();

	@Before
	public void openDashboardWithUserData() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Must run before any AsyncTask is started, so that the summary task lands in the paused
		// queue.
		ShadowPausedAsyncTask.overrideExecutor(backgroundTasks);
		// attachments are written to the temporary directory, the cache directory on Android
		System.setProperty("java.io.tmpdir", context.getCacheDir().getPath());
		// FileProvider keeps the first test's directories for good; each test has its own
		Field paths = FileProvider.class.getDeclaredField("sCache");
		// FileProvider caches its path setup statically per authority; clearing the map makes it
		// use this test's cache directory. getDeclaredField throws NoSuchFieldException if
		// androidx renames sCache.
		paths.setAccessible(true);
		((Map<?, ?>) paths.get(null)).clear();
		server = TestShows.syncDemo(context);
		Intent intent = new Intent(context, ScreenRendererActivity.class).putExtra("name", "dashboard");
		main = TestShows.start(ScreenRendererActivity.class, intent).get();
		// Lets the dashboard finish opening before user rows are added behind it.
		idle();

		SQLiteDatabase user = UserDatabase.getDatabase(context);
		user.execSQL("INSERT INTO userNotes (linkedId, noteType, linkedName, notes) VALUES ('EX1', 'exhibitor', 'Acme Robotics', 'Ask for a demo unit')");
		user.execSQL("INSERT INTO userExhibitorTags (exhibitorServerId) VALUES ('EX1')");
		user.execSQL("INSERT INTO userExhibitorVisits (exhibitorServerId) VALUES ('EX2')");
		MeetingObject meeting = new MeetingObject("Gripper follow-up", null, null, new Date(1907330400000L), 30);
		meeting.generateClientId();
		MeetingManager.saveMeetingObject(context, meeting);
		// Stored page 0 appears in the mail as "page 1", so pages are zero-based in the table and
		// one-based in the text.
		user.execSQL("INSERT INTO userHandoutBookmarks (handoutId, type, page, url) VALUES ('H1', 'exhibitor', 0, 'http://pages/1.png')");
		ContentValues slide = new ContentValues();
		slide.put("slideId", "PSS1");
		slide.put("notes", "Key numbers");
		// This stroke is drawn onto the slide image that the summary attaches as a JPEG.
		slide.put("annotations", "[{\"toolType\":2,\"color\":-65536,\"points\":[0.1,0.1,0.9,0.5]}]");
		user.insert("userSlideNotes", null, slide);
	}

	@After
	public void tearDown() {
		server.stop();
		TestShows.reset();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Registers an activity for plain ACTION_VIEW intents so the app finds a mail app.
	 * withoutAMailApp... skips this call, so no activity resolves there.
	 */
	private void deviceHasAMailApp() {
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "com.example.mail";
		mail.activityInfo.name = "com.example.mail.Compose";
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW), mail);
	}

	/** The email the app hands to the mail app chooser, once the background task made it. */
	private Intent sentEmail() {
		idle();
		backgroundTasks.runAll();
		idle();
		Intent chooser = shadowOf(context).getNextStartedActivity();
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void showSummaryHoldsNotesBookmarksVisitsAndMeetings() {
		deviceHasAMailApp();
		PanesURILauncher.launchUri(main, Uri.parse("demo://showsummary"), main.getActiveFragment());

		Intent email = sentEmail();
		// Newlines are stripped so the contains checks below can match across element boundaries.
		String html = email.getStringExtra(Intent.EXTRA_HTML_TEXT).replaceAll("\n+", "");
		assertTrue(html, html.contains("<h1>Demo Show</h1>"));
		// Each note is laid out as the section h2, then the note div with the linked name in h4,
		// its type in h5 and the text in p.
		assertTrue(html, html.contains("<h2>Show Notes</h2><div class=\"note\"><div class=\"note_regular\"><h4>Acme Robotics</h4><h5>Exhibitor</h5><p>Ask for a demo unit</p>"));
		assertTrue(html, html.contains(">Acme Product Sheet page 1</a>"));
		assertTrue(html, html.contains("<h4>Opening Keynote Slides</h4>") && html.contains("<p>Key numbers</p>"));
		assertTrue(html, html.contains("<h2>Exhibitor Bookmarks & Visits</h2>"));
		// "Bookmarked" comes from userExhibitorTags and "Visited" from userExhibitorVisits. The
		// names are looked up in the synced show by server id, so EX2 is named even though it has
		// no note.
		assertTrue(html, html.contains("<p>Acme Robotics - Bookmarked</p>") && html.contains("<p>Blue Harbor Foods - Visited</p>"));
		assertTrue(html, html.contains("<h2>Meetings</h2>") && html.contains("<p>Gripper follow-up - "));

		// the slide with the user's strokes drawn on it is attached
		Uri attachment = email.getParcelableExtra(Intent.EXTRA_STREAM);
		// Checks both the URI and the file under the cache directory, which shows the image was
		// written where FileProvider serves it from.
		assertTrue(attachment.toString(), attachment.toString().endsWith("/PS1_PSS1.jpeg"));
		assertTrue(new File(context.getCacheDir(), "PS1_PSS1.jpeg").length() > 0);
	}

	@Test
	public void eventsOfBookmarkedAbstractsComeUnderTheBookmarksHeader() {
		// The abstract's event appears under "Session Bookmarks", the localized form of "%%Event%%
		// Bookmarks" that SyncEngineTest checks.
		UserDatabase.getDatabase(context).execSQL("INSERT INTO userAbstractTags (serverId) VALUES ('AB1')");
		deviceHasAMailApp();
		PanesURILauncher.launchUri(main, Uri.parse("demo://showsummary"), main.getActiveFragment());

		String html = sentEmail().getStringExtra(Intent.EXTRA_HTML_TEXT).replaceAll("\n+", "");
		assertTrue(html, html.contains("<h2>Session Bookmarks</h2><div class=\"note\"><div class=\"note_regular\"><p>Intro to Machine Vision - "));
	}

	@Test
	public void notesEmailHoldsOnlyTheNotesLedByTheAppName() {
		deviceHasAMailApp();
		PanesURILauncher.launchUri(main, Uri.parse("demo://emailnotes"), main.getActiveFragment());

		String html = sentEmail().getStringExtra(Intent.EXTRA_HTML_TEXT);
		// Unlike the summary, which opens with an h1, this mail starts with the app name and two
		// line breaks.
		assertTrue(html, html.startsWith("FollowMe<br/><br/>"));
		assertTrue(html, html.contains("<p>Ask for a demo unit</p>"));
		assertFalse(html, html.contains("Bookmarked") || html.contains("Gripper follow-up"));
	}

	@Test
	public void groupNotesEmailHoldsEachShowsOwnNotes() throws Exception {
		// the demo show synced again as a show of a group, with a note and slide notes
		context.getSharedPreferences("Prefs", 0).edit().putString("fm_slug", "demogroup").commit();
		SyncEngine.writeFile(ShellUtils.getShellDataFile(context), "{\"shows\": [{\"abbreviation\": \"demo\", \"name\": \"Demo Show\"},"
				+ " {\"abbreviation\": \"other\", \"name\": \"Other Show\"}]}");
		SyncEngine.runSync(context, null, true);
		UserDatabase.getDatabase(context).execSQL("INSERT INTO userNotes (linkedId, noteType, linkedName, notes) VALUES ('EX1', 'exhibitor', 'Acme Robotics', 'Ask for a demo unit')");
		UserDatabase.getDatabase(context).execSQL("INSERT INTO userSlideNotes (slideId, notes) VALUES ('PSS1', 'Key numbers')");
		// the group's other show on the device: its own hall, a note and a map note there
		File otherShow = ShellUtils.getDatabasePath(context, "other_db.sqlite3", "other");
		// The other show's database starts as a copy of the demo's, so only the added hall tells
		// the two apart.
		Files.copy(FMDatabase.getDatabaseFile(context).toPath(), otherShow.toPath());
		SQLiteDatabase other = SQLiteDatabase.openDatabase(otherShow.getPath(), null, 0);
		other.execSQL("INSERT INTO places (serverId, name) VALUES ('PL9', 'Other Hall')");
		other.close();
		// Opens the other show's user database by its path. UserDatabase.resetDatabase follows
		// before the mail is built.
		other = UserDatabase.getDatabase(context, ShellUtils.getDatabasePath(context, "user.sqlite3", "other"), false);
		other.execSQL("INSERT INTO userNotes (linkedId, noteType, linkedName, notes) VALUES ('EX2', 'exhibitor', 'Blue Harbor Foods', 'Bring the samples')");
		other.execSQL("INSERT INTO userMapNotes (placeId, notes) VALUES ('PL9', 'Meet at the door')");
		UserDatabase.resetDatabase();

		deviceHasAMailApp();
		PanesURILauncher.launchUri(main, Uri.parse("demo://emailnotes"), main.getActiveFragment());
		String html = sentEmail().getStringExtra(Intent.EXTRA_HTML_TEXT);
		assertTrue(html, html.contains("Other Show") && html.contains("<p>Bring the samples</p>"));
		assertTrue(html, html.contains("Other Hall") && html.contains("Meet at the door"));
		// A split with limit -1 keeps trailing empty pieces, so pieces minus one counts
		// occurrences even at the end of the text. For example, "aXbX" gives three pieces, which
		// is two matches; a result of 1 means the current show's note is not listed again as a
		// group member.
		assertEquals(html, 1, html.split("Ask for a demo unit", -1).length - 1);
		assertEquals(html, 1, html.split("Key numbers", -1).length - 1);
		// back on the current show
		assertFalse(FMDatabase.getDatabase(context).queryHasResults("SELECT 1 FROM places WHERE serverId = ?", new String[] { "PL9" }));
	}

	@Test
	public void withoutAMailAppTheUserIsToldAndNoEmailStarts() {
		// Called directly without deviceHasAMailApp, so no activity resolves; the app shows a
		// dialog and starts nothing.
		ShowSummary.emailShowSummary(main);
		idle();

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Email Account Needed", shadowOf(dialog).getTitle().toString());
		assertNull(shadowOf(context).getNextStartedActivity());
	}
}
