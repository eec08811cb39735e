/*
 * Tests the history of scanned codes kept in the userScannedCodes table. Setup installs an empty
 * show and inserts three rows with out-of-order dates. The list's order and titles then show how
 * the history sorts and names entries: a row with a type is titled by its type, and the others by
 * their URI. The tests open, remove and leave entries, and check that the history closes every
 * cursor it replaces.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.talnora.android.followme.test_show.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class QRHistoryTest {

	private Context context;

	@Before
	public void openTheShow() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// An empty show is enough. No server is started, so tearDown only resets.
		TestShows.install(context, new org.json.JSONObject());
		scanned("https://demo.example/welcome", 100, null);
		scanned("demo://schedule", 300, "Schedule");
		scanned("mailto:info@demo.example", 200, null);
	}

	@After
	public void tearDown() {
		TestShows.reset();
	}

	/**
	 * The date is a plain number here, and only its order matters, with the newest being the
	 * largest.
	 */
	private void scanned(String uri, long date, String type) {
		ContentValues row = new ContentValues();
		row.put("fullUri", uri);
		row.put("date", date);
		row.put("type", type);
		UserDatabase.getDatabase(context).insert("userScannedCodes", null, row);
	}

	private static String title(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.list_complex_title)).getText().toString();
	}

	@Test
	public void theHistoryListsScannedCodesNewestFirstOpensAndRemovesThem() {
		// The link is launched from a bare FragmentActivity with no parent fragment. It records a
		// QRHistory intent, which the test then starts.
		PanesURILauncher.launchUri(TestShows.start(FragmentActivity.class, null).get(), Uri.parse("demo://qrHistory"), null);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		QRHistory history = TestShows.start(QRHistory.class, started).get();
		ListView list = history.getListView();
		assertEquals(3, list.getAdapter().getCount());
		// With dates 300, 200, 100 the list runs newest first, and the typed row is titled
		// Schedule.
		assertEquals("Schedule", title(list, 0));
		assertEquals("mailto:info@demo.example", title(list, 1));
		assertEquals("https://demo.example/welcome", title(list, 2));

		// The https row opens in the in-app browser with its URI passed as url.
		list.performItemClick(null, 2, list.getAdapter().getItemId(2));
		Intent opened = shadowOf(history).getNextStartedActivity();
		assertEquals(InternalBrowserActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("https://demo.example/welcome", opened.getStringExtra("url"));

		// long press on the newest, Remove, Yes
		ContextMenuBuilder menu = new ContextMenuBuilder(history);
		history.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(null, 0, list.getAdapter().getItemId(0)));
		// Remove is the second item of the row's context menu.
		MenuItem remove = menu.getItem(1);
		assertEquals("Remove", remove.getTitle().toString());
		history.onContextItemSelected(remove);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After Yes the list is read again and shows the two older rows.
		list = history.getListView();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("mailto:info@demo.example", title(list, 0));

		// The history finishes on the Back key's release, not its press.
		history.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(history.isFinishing());
		history.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue("the Back key leaves the history", history.isFinishing());
	}

	@Test
	public void theHistoryClosesEachListItReplacesAndTheLastWhenItEnds() {
		ActivityController<QRHistory> controller = TestShows.start(QRHistory.class, null);
		// The cursor is a field of the activity. Each resume replaces it and must close the one
		// before.
		Cursor shown = controller.get().history;
		controller.pause().resume();
		assertTrue(shown.isClosed());
		shown = controller.get().history;
		// Destroying the activity must close the last cursor too.
		controller.pause().stop().destroy();
		assertTrue(shown.isClosed());
	}
}
