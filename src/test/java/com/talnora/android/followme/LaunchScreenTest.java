/*
 * Starts the app the way the launcher does and follows LaunchScreen through its paths. These are
 * the first-start show dialog, a sync into the dashboard, a second start, a group's show picker, a
 * full sync after a crash, a cancelled sync, a locked show and a failing group update. A stub
 * server on a free port answers the app, and gate puts a second server in front of it to hold one
 * request. Because work finishes on other threads, the helpers alternate running the main looper
 * with short sleeps.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.talnora.android.followme.test_show.R;
import com.talnora.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The app started from the launcher, as a user starts it (LaunchScreen).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchScreenTest {

	private Context context;
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = StubServer.start(0);
		// the device has room for the show's data
		ShadowStatFs.registerStats(context.getFilesDir(), 100000, 50000, 50000);
	}

	@After
	public void tearDown() {
		server.stop();
		TestShows.reset();
	}

	private ActivityController<LaunchScreen> launch() {
		// Uses the package's launch intent, as the home screen would send it, rather than an
		// intent built for LaunchScreen.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return TestShows.start(LaunchScreen.class, intent);
	}

	/** The next activity the app starts, waiting for the launch screen's sync and delay. */
	static Intent nextStarted() throws InterruptedException {
		// Polls up to 500 times, 20 ms apart (about 10 s). Once a start is seen, the looper runs
		// once more so work posted with it has run before the caller looks at the launch screen.
		// Returns null on timeout.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				shadowOf(Looper.getMainLooper()).idle();
				return next;
			}
			Thread.sleep(20);
		}
		return null;
	}

	private AlertDialog awaitDialog(AlertDialog previous) throws InterruptedException {
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// A dialog counts only if it is showing and is not previous. Passing the dialog just
			// answered therefore waits for a new dialog instance.
			if (dialog != null && dialog != previous && dialog.isShowing()) {
				return dialog;
			}
			Thread.sleep(20);
		}
		return null;
	}

	/** Answers the "Which Show?" dialog: the show, and the server this machine runs as "Custom". */
	private void chooseShow(AlertDialog dialog, String abbreviation, String serverUrl) {
		((EditText) dialog.findViewById(R.id.username)).setText(abbreviation);
		// The click toggles the custom-server option, so the dialog must open with it unchecked
		// for the typed URL to be used.
		dialog.findViewById(R.id.chkCustom).performClick();
		((EditText) dialog.findViewById(R.id.etCustomUrl)).setText(serverUrl);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private void assertOpensDashboard(Intent intent) {
		assertNotNull(intent);
		assertEquals(ScreenRendererActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("dashboard", intent.getStringExtra("name"));
	}

	@Test
	public void firstStartAsksWhichShowAndRefusesOneTheServerDoesNotKnow() throws Exception {
		launch();
		AlertDialog dialog = awaitDialog(null);
		assertNotNull("the first start asks for the show", dialog);
		assertTrue(shadowOf(dialog).getTitle().toString().startsWith("Which Show? FollowMe"));

		chooseShow(dialog, "nosuchshow", server.url());
		// An abbreviation the server does not know shows an error toast and a new dialog, and no
		// abbreviation is stored.
		AlertDialog again = awaitDialog(dialog);
		assertNotNull("the dialog comes back", again);
		assertEquals("Invalid abbreviation", ShadowToast.getTextOfLatestToast());
		assertNull(SyncEngine.abbreviation(context));
	}

	@Test
	public void theDemoShowSyncsWithProgressAndOpensTheDashboard() throws Exception {
		ActivityController<LaunchScreen> controller = launch();
		Activity launchScreen = controller.get();
		// the staging server (server_m_url_staging) is not running: only the typed URL can be checked
		chooseShow(awaitDialog(null), "demo", server.url());
		Intent next = nextStarted();
		assertOpensDashboard(next);

		assertEquals("demo", SyncEngine.abbreviation(context));
		assertEquals(server.url(), SyncEngine.getServerUrl(context));
		assertTrue(FMDatabase.isValidDatabase(context));
		ProgressBar progress = launchScreen.findViewById(R.id.progress);
		// The bar must be full, e.g. max 12 and progress 12, showing that the sync ran to its end
		// before the dashboard was started.
		assertTrue(progress.getMax() > 0);
		assertEquals(progress.getMax(), progress.getProgress());
		assertEquals("Sync complete", ((TextView) launchScreen.findViewById(R.id.status_text_view)).getText().toString());
		assertTrue(launchScreen.isFinishing());

		ScreenRendererActivity dashboard = TestShows.start(ScreenRendererActivity.class, next).get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ScreenRendererFragment_dashboard", dashboard.getActiveFragment().getTag());
		// the launch screen's stop is not the app going to the background: no splash is queued
		controller.pause().stop();
		assertFalse(context.getSharedPreferences("Prefs", 0).getBoolean("splashScreenQueued", false));
	}

	@Test
	public void aSecondStartWithDataReachesTheDashboardThroughTheAutoSyncCheck() throws Exception {
		TestShows.syncDemo(context).stop();
		// the stored data is older than the auto-sync interval: the dashboard opens and syncs
		context.getSharedPreferences("Prefs", 0).edit().putLong("last_sync_date", 0).commit();
		launch();
		Intent next = nextStarted();
		assertOpensDashboard(next);
		// The old sync date makes the dashboard intent carry startBgSync; no show dialog appears
		// because a show is already stored.
		assertTrue(next.getBooleanExtra("startBgSync", false));
		assertNull("no show dialog", ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aNewGroupListsItsShowsFromTheServerAndOpensTheChosenOne() throws Exception {
		launch();
		AlertDialog dialog = awaitDialog(null);
		((EditText) dialog.findViewById(R.id.unlock_code)).setText("demogroup");
		chooseShow(dialog, "", server.url());
		Intent picker = nextStarted();
		assertEquals(ShellFragmentActivity.class.getName(), picker.getComponent().getClassName());

		ShellFragmentActivity shell = TestShows.start(ShellFragmentActivity.class, picker).get();
		TestShows.settle();
		ListView list = (ListView) ((ViewGroup) shell.findViewById(R.id.activity_content_wrapper)).getChildAt(0);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Demo Show", list.getAdapter().getItem(0));

		// Choosing the only show restarts LaunchScreen, which then syncs it and opens the
		// dashboard with demo stored.
		list.performItemClick(null, 0, 0);
		Intent restart = nextStarted();
		assertEquals(LaunchScreen.class.getName(), restart.getComponent().getClassName());
		TestShows.start(LaunchScreen.class, restart);
		assertOpensDashboard(nextStarted());
		assertEquals("demo", SyncEngine.abbreviation(context));
	}

	@Test
	public void aCrashMakesTheNextStartSyncFully() throws Exception {
		// The server started in setUp is replaced by the one syncDemo starts, so this launch talks
		// to the synced show's server.
		server.stop();
		server = TestShows.syncDemo(context);
		// what FMApplication's crash handler commits before the process ends
		context.getSharedPreferences("State_Prefs", Context.MODE_PRIVATE).edit().putBoolean("force_sync", true).commit();
		launch();
		assertOpensDashboard(nextStarted());
		assertTrue("the unchanged show was downloaded again", SyncEngine.downloadedUpdates());
		// The flag is used up by this launch: the unchanged show is downloaded again and the key
		// is removed.
		assertFalse(context.getSharedPreferences("State_Prefs", Context.MODE_PRIVATE).contains("force_sync"));
	}

	/**
	 * A server in front of the stub server: holds a request whose path ends with held until release,
	 * or answers 504 after 10 s.
	 */
	private HttpServer gate(final String held, final CountDownLatch arrived, final CountDownLatch release) throws IOException {
		HttpServer gate = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		gate.setExecutor(Executors.newCachedThreadPool());
		gate.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				// The request URI includes any query, so only a URI whose very end is held gets
				// stopped; e.g. /demo/data matches /data, but /demo/data?x does not.
				String path = ex.getRequestURI().toString();
				boolean released = true;
				if (path.endsWith(held)) {
					arrived.countDown();
					try {
						// await returns false after 10 s without a release, which leaves released
						// false and the answer 504. An interrupt leaves released true and sends
						// the request on.
						released = release.await(10, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
				int status = 504;
				byte[] body = "held too long".getBytes();
				if (released) {
					// A released request is replayed against the stub server with the same path
					// and query. The status is copied, and the body is read from the error stream
					// for 400 and above, since getInputStream throws for those.
					HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
					status = connection.getResponseCode();
					InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
					body = in.readAllBytes();
				}
				ex.sendResponseHeaders(status, body.length);
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		gate.start();
		return gate;
	}

	@Test
	public void cancelDuringTheSyncStopsIt() throws Exception {
		final CountDownLatch downloading = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		// holds the show's data until the user has cancelled
		HttpServer gate = gate("/data", downloading, release);
		try {
			Activity launchScreen = launch().get();
			chooseShow(awaitDialog(null), "demo", "http://127.0.0.1:" + gate.getAddress().getPort());
			// Waits up to about 5 s for the data request to reach the gate, so the cancel happens
			// while the download is held.
			for (int i = 0; i < 250 && downloading.getCount() > 0; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			launchScreen.findViewById(R.id.cancel_button).performClick();
			assertEquals("Cancelling...", ((TextView) launchScreen.findViewById(R.id.status_text_view)).getText().toString());
			// The held request is released only after the cancel, so the sync meets the cancel
			// once its data arrives.
			release.countDown();

			// The current latest alert is passed as previous, so only an alert raised after the
			// cancel counts.
			AlertDialog error = awaitDialog(ShadowAlertDialog.getLatestAlertDialog());
			assertNotNull(error);
			assertEquals("Sync cancelled", ((TextView) launchScreen.findViewById(R.id.status_text_view)).getText().toString());
			assertFalse(FMDatabase.isValidDatabase(context));
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		} finally {
			gate.stop(0);
			// the user's cancel stays set for the process until the next launch sync starts
			SyncEngine.cancelled = false;
		}
	}

	@Test
	public void aLockedShowOpensOnlyWithItsUnlockCode() throws Exception {
		launch();
		AlertDialog dialog = awaitDialog(null);
		// Switches the dialog to a locked show before it is answered; the launch then goes to the
		// unlock screen without syncing.
		dialog.findViewById(R.id.toggleLocked).performClick();
		chooseShow(dialog, "demo", server.url());
		Intent unlockIntent = nextStarted();
		assertEquals(UnlockActivity.class.getName(), unlockIntent.getComponent().getClassName());
		assertFalse("nothing synced before the unlock", FMDatabase.isValidDatabase(context));

		Activity unlock = TestShows.start(UnlockActivity.class, unlockIntent).get();
		TextView message = unlock.findViewById(R.id.unlock_message);
		// The unlock message is filled in asynchronously, so this polls until it is non-empty, up
		// to about 5 s.
		for (int i = 0; i < 250 && message.getText().length() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(message.getText().toString().contains("Enter the code"));

		EditText code = unlock.findViewById(R.id.unlock_code);
		code.setText("1111");
		unlock.findViewById(R.id.unlock_button).performClick();
		// A wrong code shows the toast and starts no activity; the loop waits up to about 5 s for
		// the toast.
		for (int i = 0; i < 250 && !"Invalid unlock code".equals(ShadowToast.getTextOfLatestToast()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals("Invalid unlock code", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		code.setText("2468");
		unlock.findViewById(R.id.unlock_button).performClick();
		// The right code restarts LaunchScreen with unlocked set, and that start syncs and opens
		// the dashboard.
		Intent restart = nextStarted();
		assertEquals(LaunchScreen.class.getName(), restart.getComponent().getClassName());
		assertTrue(restart.getBooleanExtra("unlocked", false));

		TestShows.start(LaunchScreen.class, restart);
		assertOpensDashboard(nextStarted());
	}

	@Test
	public void theShowIsCheckedWhileTheScreenStaysResponsive() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		// Only the currentVersion request is held; its arrival latch is never awaited here.
		HttpServer gate = gate("/currentVersion", new CountDownLatch(1), release);
		try {
			launch();
			// a slow network: the check is answered only after the dialog's OK has returned
			chooseShow(awaitDialog(null), "demo", "http://127.0.0.1:" + gate.getAddress().getPort());
			// The looper runs while the check is still held, and only then is the gate released.
			// Had the check blocked the main thread, chooseShow would not have returned until the
			// gate timed out and answered 504.
			shadowOf(Looper.getMainLooper()).idle();
			release.countDown();
			assertOpensDashboard(nextStarted());
		} finally {
			gate.stop(0);
		}
	}

	@Test
	public void aGroupUpdateThatFailsGoesOnToTheShowPicker() throws Exception {
		TestShows.syncDemo(context).stop();
		// a group's app, last opened long ago, and its server does not answer
		context.getSharedPreferences("Prefs", 0).edit().putString("fm_slug", "demogroup").commit();
		// A lastOpenedTime of 1 ms puts the last open far in the past, and the syncDemo server is
		// already stopped. The update therefore fails, yet the launch still moves on to the show
		// picker.
		context.getSharedPreferences("forcedShowData", 0).edit().putLong("lastOpenedTime", 1).commit();
		launch();
		Intent next = nextStarted();
		assertNotNull(next);
		assertEquals(ShellFragmentActivity.class.getName(), next.getComponent().getClassName());
	}
}
