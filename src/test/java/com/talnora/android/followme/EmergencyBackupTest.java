/*
 * Covers the emergency backup in three parts. The user database is written to a dated file in
 * external storage and shared by mail. EmergencyBackup claims view intents for files named as
 * backups. A backup is restored from the app's file URI or from a file manager's content URI. A
 * restore is driven as a user would: EmergencyBackup is started with a view intent, the
 * confirmation alert's positive button is clicked, the main looper is run, and the latest toast
 * tells success or failure. The userActions table is the witness, counted per action text by
 * logged.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.talnora.android.followme.Utils.FileSys;
import com.talnora.android.followme.Utils.Links;
import com.talnora.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class EmergencyBackupTest {

	/** A file manager's documents: they answer their file's path (MediaStore's DATA column). */
	public static class FileManagerProvider extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			File file = new File(uri.getPath());
			MatrixCursor cursor = new MatrixCursor(projection);
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				row[i] = MediaStore.MediaColumns.DATA.equals(projection[i]) ? file.getPath() : file.getName();
			}
			cursor.addRow(row);
			return cursor;
		}

		/**
		 * Opens the file read-only whatever mode is asked.
		 */
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		public String getType(Uri uri) {
			return "application/octet-stream";
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private Context context;
	private StubServer server;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// External storage reports as mounted, and the fake file manager is registered under
		// files.test, the authority that inFileManager builds its URIs on.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(FileManagerProvider.class, "files.test");
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
		TestShows.reset();
	}

	private static Uri inFileManager(File file) {
		return Uri.parse("content://files.test" + file.getPath());
	}

	private Intent viewIntent(Uri backup) {
		return new Intent(Intent.ACTION_VIEW).setDataAndType(backup, "application/octet-stream");
	}

	/** The user opens the backup file and confirms the restore. */
	private void restore(Uri backup) {
		TestShows.start(EmergencyBackup.class, viewIntent(backup));
		// Takes the latest alert as the confirmation, so no other alert may appear between the
		// start and this lookup.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int logged(String action) {
		Cursor cursor = UserDatabase.getDatabase(context).rawQuery("SELECT * FROM userActions WHERE action = ?", new String[] { action });
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/** A copy of the user database as it is now, named as a backup. */
	private File backupFile(String name) throws Exception {
		// The logged action is what a later restore must bring back. UserDatabase is reset before
		// its sqlite file is copied into external storage under the given name.
		UserDatabase.logAction(context, "in the backup");
		UserDatabase.resetDatabase();
		File file = new File(WeakExternalStorage.getExternalStorage(context), name);
		FileSys.copyDirectory(ShellUtils.getDatabasePath(context, "user.sqlite3"), file);
		return file;
	}

	@Test
	public void aBackupIsWrittenAndSharedAndRestoringItReplacesTheUserDatabase() throws Exception {
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "Browser";
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW), browser);
		server = TestShows.syncDemo(context);
		SyncEngine.setFmid(context, "A101");
		UserDatabase.logAction(context, "in the backup");
		ScreenRendererActivity activity = TestShows.start(ScreenRendererActivity.class,
				new Intent(context, ScreenRendererActivity.class).putExtra("name", "dashboard")).get();

		PanesURILauncher.launchUri(activity, Uri.parse("demo://emergencyBackup"), null);
		Intent chooser = null;
		// The chooser is started asynchronously. Up to 250 polls, 20 ms apart (about 5 s), run the
		// looper and look for it among the started activities.
		for (int i = 0; i < 250 && chooser == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			chooser = shadowOf(activity).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@core-apps.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("FMID: A101", send.getStringExtra(Intent.EXTRA_TEXT));
		Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The expected name is today's date followed by the show abbreviation, e.g.
		// 20240301.demo-android-backup, and the shared URI must be the app's file URI for that
		// file.
		String name = new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".demo-android-backup";
		assertEquals(Links.createFileUri(context, new File(WeakExternalStorage.getExternalStorage(context), name)), shared);

		// Logged after the backup was written, so a restore that replaced the database leaves no
		// such row.
		UserDatabase.logAction(context, "after the backup");
		// the mail with the backup, opened on the device
		assertEquals(EmergencyBackup.class.getName(),
				context.getPackageManager().resolveActivity(viewIntent(shared), 0).activityInfo.name);
		restore(shared);
		assertEquals("Backup restored", ShadowToast.getTextOfLatestToast());
		assertEquals(1, logged("in the backup"));
		assertEquals(0, logged("after the backup"));
	}

	@Test
	public void aBackupRestoredFromStorageIsKeptAfterAnEarlierRestoreFromMail() throws Exception {
		// The first restore uses the app's own file URI for the backup, as a mail attachment
		// would. The second restores the same file through the file manager, and the file must
		// still exist afterwards.
		File backup = backupFile("20240301.demo-android-backup");
		restore(Links.createFileUri(context, backup));
		assertEquals("Backup restored", ShadowToast.getTextOfLatestToast());

		restore(inFileManager(backup));
		assertEquals("Backup restored", ShadowToast.getTextOfLatestToast());
		assertTrue(backup.exists());
	}

	@Test
	public void aBackupNamedWithDashesOpensTheRestore() {
		// A backup name may contain dashes in its show and group parts as long as it ends in
		// -android-backup. A name ending only in -backup resolves to no activity at all.
		Intent backup = viewIntent(Uri.parse("content://files.test/my-files/20261215.my-show.my-group-android-backup"));
		assertEquals(EmergencyBackup.class.getName(), context.getPackageManager().resolveActivity(backup, 0).activityInfo.name);
		assertTrue(context.getPackageManager().queryIntentActivities(viewIntent(Uri.parse("content://files.test/my-show-backup")), 0).isEmpty());
	}

	@Test
	public void inAGroupABackupNameWithoutTheShowIsRefused() throws Exception {
		// fm_slug marks the app as a group's app. The backup file name carries no show part, so
		// the restore ends with the error toast.
		context.getSharedPreferences("Prefs", 0).edit().putString("fm_slug", "demogroup").putString("fm_abbreviation", "demo").commit();
		restore(inFileManager(backupFile("emergency-android-backup")));
		assertEquals("Error restoring data", ShadowToast.getTextOfLatestToast());
	}
}
