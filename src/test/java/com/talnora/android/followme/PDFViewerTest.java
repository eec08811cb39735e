/*
 * Tests the handout PDF viewer against a demo show that a stub server syncs into the app. Each
 * test starts from the dashboard and follows a handout link to launch the viewer. It waits for the
 * page fragment, then drives bookmarks, notes and the email action and checks what UserDatabase
 * stored. The @Before opens the dashboard and the @After stops the server and resets shared state,
 * so every test begins with a fresh show. viewerController is kept so a test can run the viewer's
 * lifecycle down and then open the handout again.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talnora.android.followme.test_show.R;
import com.talnora.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PDFViewerTest {

	private Application context;
	private StubServer server;
	private ScreenRendererActivity main;
	/**
	 * Set by openHandout, so a test can pause, stop and destroy the viewer it last opened before
	 * opening a new one.
	 */
	private ActivityController<PDFViewer> viewerController;

	@Before
	public void openDashboard() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// syncDemo gives back the running stub server. It is kept so tearDown can stop it and the
		// tests can compare page URLs against its url.
		server = TestShows.syncDemo(context);
		Intent intent = new Intent(context, ScreenRendererActivity.class).putExtra("name", "dashboard");
		main = TestShows.start(ScreenRendererActivity.class, intent).get();
		// Runs the main looper's pending tasks so the dashboard is set up before a test launches a
		// link from its active fragment.
		idle();
	}

	@After
	public void tearDown() {
		// The image loader is a process-wide singleton. Destroying it keeps one test's loader
		// state out of the next.
		ImageLoader.getInstance().destroy();
		server.stop();
		TestShows.reset();
	}

	private static void idle() {
		// Robolectric's paused looper runs queued main-thread work only when told to. This drains
		// what is due now without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The demo handout H1 opened from its link, once the server's split of the PDF gave its pages.
	 */
	private PDFViewer openHandout() throws Exception {
		// Launching the link only records the PDFViewer intent on the shadow application. The test
		// then starts that intent itself and keeps its controller.
		PanesURILauncher.launchUri(main, Uri.parse("demo://pdf?handoutId=H1&type=exhibitor"), main.getActiveFragment());
		Intent started = shadowOf(context).getNextStartedActivity();
		assertEquals(PDFViewer.class.getName(), started.getComponent().getClassName());
		viewerController = TestShows.start(PDFViewer.class, started);
		PDFViewer viewer = viewerController.get();
		// The page fragment appears only after the viewer's background work ends. This polls up to
		// 400 times with 50 ms sleeps, about 20 s, sleeping off the main thread and then draining
		// the looper. If the fragment never appears, the loop just ends and the caller's
		// assertions fail.
		for (int i = 0; i < 400 && viewer.getSupportFragmentManager().findFragmentByTag(PDFViewer.PDFViewerFragment.TAG) == null; i++) {
			Thread.sleep(50);
			idle();
		}
		return viewer;
	}

	/** The bar's buttons: email notes, bookmark page, take notes (or save notes). */
	private static View barButton(PDFViewer viewer, int offsetFromBookmark) {
		// The bar's buttons are siblings in one ViewGroup, so they are found by position relative
		// to the bookmark button: -1 is email notes and +1 is the notes button. getChildAt returns
		// null past the last child, which the removal-date test relies on.
		ViewGroup bar = (ViewGroup) viewer.favoriteMenuItem.getParent();
		return bar.getChildAt(bar.indexOfChild(viewer.favoriteMenuItem) + offsetFromBookmark);
	}

	@Test
	public void handoutPagesComeFromTheServersSplitOfThePdf() throws Exception {
		PDFViewer viewer = openHandout();

		assertEquals(2, viewer.handoutWrapper.handoutPages.size());
		// Stripping the trailing P-number folder and 2.png leaves the server's pages path. This
		// shows the second page's image came from the stub server's split.
		assertEquals(server.url() + "/pdf/pages/", viewer.handoutWrapper.handoutPages.get(1).url.replaceAll("P\\d+/2\\.png$", ""));
		ViewPager pager = viewer.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		// the bar's title is the handout's name, which the page fragments keep
		assertEquals("Acme Product Sheet", ((TextView) viewer.findViewById(R.id.default_module_title)).getText().toString());
	}

	@Test
	public void bookmarkTogglesOnThePageShown() throws Exception {
		PDFViewer viewer = openHandout();
		ViewPager pager = viewer.findViewById(R.id.pager);
		// Index 1 is the second page. The bookmark goes to whichever page the pager shows, so page
		// 0 must stay unmarked.
		pager.setCurrentItem(1);
		idle();

		viewer.favoriteMenuItem.performClick();
		assertTrue(UserDatabase.isHandoutPageBookmarked(context, viewer.handoutWrapper, 1));
		assertFalse(UserDatabase.isHandoutPageBookmarked(context, viewer.handoutWrapper, 0));
		assertTrue(UserDatabase.handoutHasPageBookmark(context, "H1", "exhibitor"));

		// A second click on the same page removes the bookmark, so the button toggles rather than
		// only adding.
		viewer.favoriteMenuItem.performClick();
		assertFalse(UserDatabase.isHandoutPageBookmarked(context, viewer.handoutWrapper, 1));
	}

	@Test
	public void pageNoteAutosavesAndIsThereOnReopening() throws Exception {
		PDFViewer viewer = openHandout();
		barButton(viewer, 1).performClick();
		idle();
		EditText note = viewer.findViewById(R.id.noteEditText);
		note.setText("Ask about gripper prices");
		// the show's noteSaveInterval is 10 s
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		// Only the timed autosave can have stored the note at this point, because the note field
		// is still open and no page change or Back has happened.
		assertEquals("Ask about gripper prices", UserDatabase.getHandoutNoteText(context, viewer.handoutWrapper, 0));

		// Back plus a full lifecycle teardown close this viewer, so openHandout builds a fresh one
		// that must read the note back from the database.
		viewer.onBackPressed();
		idle();
		viewerController.pause().stop().destroy();

		viewer = openHandout();
		barButton(viewer, 1).performClick();
		idle();
		assertEquals("Ask about gripper prices", ((EditText) viewer.findViewById(R.id.noteEditText)).getText().toString());
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void onATabletANoteTypedBeforeASwipeIsKeptForItsPage() throws Exception {
		PDFViewer viewer = openHandout();
		barButton(viewer, 1).performClick();
		idle();
		((EditText) viewer.findViewById(R.id.noteEditText)).setText("Ask about gripper prices");
		((ViewPager) viewer.findViewById(R.id.pager)).setCurrentItem(1);
		idle();
		// On an xlarge screen the swipe to page 1 alone must save page 0's note. No clock time is
		// advanced, so the autosave interval plays no part.
		assertEquals("Ask about gripper prices", UserDatabase.getHandoutNoteText(context, viewer.handoutWrapper, 0));
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void onATabletTheArrowKeepsEachPagesNote() throws Exception {
		PDFViewer viewer = openHandout();
		// Page two gets a stored note first, so the test can check that moving with the arrow
		// neither overwrites it with page one's text nor loses page one's.
		UserDatabase.saveHandoutNotes(context, viewer.handoutWrapper, 1, "Page two", viewer.handoutWrapper.handoutPages.get(1).url);
		barButton(viewer, 1).performClick();
		idle();
		((EditText) viewer.findViewById(R.id.noteEditText)).setText("Ask about gripper prices");
		// The right arrow is simulated as an options item titled rightActive, passed to the
		// viewer's menu handler.
		viewer.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem().setTitle("rightActive"));
		idle();
		assertEquals(1, ((ViewPager) viewer.findViewById(R.id.pager)).getCurrentItem());
		assertEquals("Ask about gripper prices", UserDatabase.getHandoutNoteText(context, viewer.handoutWrapper, 0));
		assertEquals("Page two", UserDatabase.getHandoutNoteText(context, viewer.handoutWrapper, 1));
	}

	@Test
	public void aHandoutWithARemovalDateOffersNoNotes() throws Exception {
		// removeAfter is written straight into the handouts table, one day (86400 s) ahead in
		// epoch seconds, before the viewer opens and reads the row.
		FMDatabase.getDatabase(context).getSQLiteDatabase().execSQL("UPDATE handouts SET removeAfter = ? WHERE serverId = 'H1'",
				new Object[] { System.currentTimeMillis() / 1000L + 86400 });
		PDFViewer viewer = openHandout();
		assertFalse(viewer.handoutWrapper.canTakeNotes);
		// With no notes button the bookmark is the bar's last child, so the child after it is
		// null.
		assertEquals(null, barButton(viewer, 1));
	}

	@Test
	public void emailNotesListsTheBookmarkedAndNotedPages() throws Exception {
		PDFViewer viewer = openHandout();
		UserDatabase.saveHandoutNotes(context, viewer.handoutWrapper, 0, "Price list on page one", viewer.handoutWrapper.handoutPages.get(0).url);
		// Page 0 has a note and page 1 only a bookmark. The email must list both, with an empty
		// paragraph for the page with no note.
		UserDatabase.toggleHandoutPageBookmark(context, viewer.handoutWrapper, 1);

		barButton(viewer, -1).performClick();

		Intent chooser = shadowOf(context).getNextStartedActivity();
		// The started activity is a chooser, and the email intent it wraps sits in EXTRA_INTENT.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// Newlines are dropped so the checks can match adjacent tags as one string.
		String html = email.getStringExtra(Intent.EXTRA_HTML_TEXT).replaceAll("\\n+", "");
		assertTrue(html, html.contains("<h1>Acme Product Sheet</h1><h3>Acme Robotics</h3>"));
		assertTrue(html, html.contains(">Acme Product Sheet page 1</a><p>Price list on page one</p>"));
		assertTrue(html, html.contains(">Acme Product Sheet page 2</a><p></p>"));
	}

	@Test
	public void numericHandoutIdReachesTheViewerAsText() {
		// The id goes in as the long 7, and the viewer's intent must carry it as the string "7".
		PDFViewer.handlePDFAction(main, 7L, PDFViewer.TYPE_DOCUMENT);

		Intent started = shadowOf(context).getNextStartedActivity();
		assertEquals("7", started.getStringExtra("handoutId"));
	}
}
