/*
 * Tests how NotesConveniences opens a note in Evernote when sign-in fails. A failure writes a
 * userNotes row marked pending upload, broadcasts invalidateList for the note's list and shows an
 * error dialog. After ScreenRendererActivity.onLoginFinished(true) the pending note is tried
 * again, and the dialog's negative button discards it. A second test covers when useEvernote
 * chooses Evernote. All AsyncTasks are routed to a PausedExecutorService, so they run only when
 * runNoteTask calls runAll between two drains of the main looper.
 */
package com.talnora.android.followme.Conveniences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.ScreenRendererActivity;
import com.talnora.android.followme.TestShows;
import com.talnora.android.followme.UserDatabase;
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

import java.util.ArrayList;
import java.util.List;

/**
 * The Evernote service can't be had: its stand-in never signs in, so a note to open in Evernote
 * waits for a login, and the logged-in branches are followed through the code only.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesConveniencesTest {

	private Context context;
	private StubServer server;
	private ScreenRendererActivity main;
	/**
	 * Holds the "list" extra of each invalidateList broadcast in the order received, so both the
	 * count and the first list name can be checked.
	 */
	private final List<String> invalidatedLists = new ArrayList<String>();
	/**
	 * Tasks submitted here wait, without running, until runAll is called.
	 */
	private final PausedExecutorService backgroundTasks = new PausedExecutorService();

	@Before
	public void openDashboard() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// The executor is replaced before the sync and the activity start, so every AsyncTask the
		// test starts waits in backgroundTasks.
		ShadowPausedAsyncTask.overrideExecutor(backgroundTasks);
		server = TestShows.syncDemo(context);
		Intent intent = new Intent(context, ScreenRendererActivity.class).putExtra("name", "dashboard");
		main = TestShows.start(ScreenRendererActivity.class, intent).get();
		// Registered on LocalBroadcastManager, so it hears only this app's in-process
		// "invalidateList" broadcasts.
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent broadcast) {
				invalidatedLists.add(broadcast.getStringExtra("list"));
			}
		}, new IntentFilter("invalidateList"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		server.stop();
		TestShows.reset();
	}

	/** Runs the note task, then the main looper: the dialog shown last. */
	private AlertDialog runNoteTask() {
		// The first idle runs the main-thread work that submits the task, runAll runs its
		// background part, and the second idle delivers the result that shows the dialog.
		// getLatestDialog returns the last dialog shown, so it can be an older one if no new
		// dialog appeared.
		shadowOf(Looper.getMainLooper()).idle();
		backgroundTasks.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private int count(String sql) {
		Cursor cursor = UserDatabase.getDatabase(context).rawQuery(sql, null);
		// This expects a single-row result such as count(*), and the result of moveToFirst is not
		// checked.
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	@Test
	public void noteWaitsForTheLoginAndIsOpenedAgainAfterIt() {
		// The exhibitor's type, id and name are stored on the note, which the userNotes query
		// below matches on.
		NotesConveniences.openEvernote(main, null, "exhibitor", "EX1", "Acme Robotics", null, null, null);

		AlertDialog failed = runNoteTask();
		assertEquals("Authentication with Evernote failed.", shadowOf(failed).getMessage().toString());
		// A failed sign-in must leave exactly one row for this exhibitor marked as waiting for
		// upload.
		assertEquals(1, count("SELECT count(*) FROM userNotes WHERE linkedId = 'EX1' AND noteType = 'exhibitor' AND linkedName = 'Acme Robotics' AND evernoteRef = 'EVERNOTE_PENDING_UPLOAD'"));
		// The first broadcast names the exhibitor list, so screens showing that list can reload.
		assertEquals("exhibitor", invalidatedLists.get(0));

		// a login that worked opens the pending note again; the service still answers "not
		// authorised", so it waits again for a login
		main.onLoginFinished(true);
		AlertDialog failedAgain = runNoteTask();
		// A different dialog object proves the retry showed a new failure dialog and that the
		// stale one was not simply returned again.
		assertNotSame(failed, failedAgain);
		assertEquals("Authentication with Evernote failed.", shadowOf(failedAgain).getMessage().toString());
		// The link action is logged once per attempt, and the first attempt plus the retry give 2.
		assertEquals(2, count("SELECT count(*) FROM userActions WHERE action = 'Evernote Linked to UserNote' AND extra1 = 'EX1'"));
		// The retry reuses the pending row and adds no duplicate, so the count stays at 1.
		assertEquals(1, count("SELECT count(*) FROM userNotes WHERE linkedId = 'EX1' AND evernoteRef = 'EVERNOTE_PENDING_UPLOAD'"));

		// The negative button discards the pending note; this removes every pending row and sends
		// a second invalidate broadcast.
		failedAgain.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, count("SELECT count(*) FROM userNotes WHERE evernoteRef = 'EVERNOTE_PENDING_UPLOAD'"));
		assertEquals(2, invalidatedLists.size());
	}

	@Test
	public void evernoteTakesNotesWhenInstalledAndChosenAndNoneWereWrittenInTheApp() {
		// With no Evernote package installed, the answer is false.
		assertFalse(NotesConveniences.useEvernote(context));
		PackageInfo evernote = new PackageInfo();
		evernote.packageName = NotesConveniences.EVERNOTE_PACKAGE_NAME;
		shadowOf(context.getPackageManager()).installPackage(evernote);
		// Being installed is not enough while the takeNotesInEvernote preference is unset.
		assertFalse(NotesConveniences.useEvernote(context));

		// commit writes synchronously, so the very next call already sees the preference.
		context.getSharedPreferences("Prefs", 0).edit().putBoolean("takeNotesInEvernote", true).commit();
		assertTrue(NotesConveniences.useEvernote(context, "EX1"));
		UserDatabase.getDatabase(context).execSQL("INSERT INTO userNotes (linkedId, noteType, notes) VALUES ('EX1', 'exhibitor', 'In the app')");
		// Once an in-app note exists for EX1, that exhibitor's notes stay in the app.
		assertFalse(NotesConveniences.useEvernote(context, "EX1"));
	}
}
