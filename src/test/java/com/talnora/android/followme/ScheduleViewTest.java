package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.StrictMode;
import android.os.strictmode.Violation;
import android.widget.Spinner;

import com.talnora.android.followme.test_show.R;
import com.talnora.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class ScheduleViewTest {

	private Context context;
	private StubServer server;
	private ScreenRendererActivity activity;

	@Before
	public void openDashboard() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = TestShows.syncDemo(context);
		context.getSharedPreferences("Prefs", 0).edit().putString("FMID", "A100").commit();
		Intent intent = new Intent(context, ScreenRendererActivity.class).putExtra("name", "dashboard");
		activity = TestShows.start(ScreenRendererActivity.class, intent).get();
		TestShows.settle();
	}

	@After
	public void tearDown() {
		StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
		server.stop();
		TestShows.reset();
	}

	@Test
	public void drawingTheDayLeavesNoQueryOfABookmarkOpen() throws Exception {
		ContentValues bookmark = new ContentValues();
		bookmark.put("scheduleServerId", "E2");
		UserDatabase.getDatabase(context).insert("userScheduleItems", null, bookmark);
		PanesURILauncher.launchUri(activity, Uri.parse("demo://requestMeeting?exhibitor=EX1&attendee=S201"), activity.getActiveFragment());
		TestShows.settle();
		MeetingScheduleFragment schedule = (MeetingScheduleFragment) activity.getActiveFragment();
		((Spinner) schedule.findViewById(R.id.schdaypicker)).setSelection(0);
		TestShows.settle();
		ScheduleView view = (ScheduleView) schedule.findViewById(R.id.schscheduleview);

		// the platform's own report of a cursor that was never closed, made when it is collected
		final List<String> leaked = new ArrayList<String>();
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyListener(new Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		}, new StrictMode.OnVmViolationListener() {
			@Override
			public void onVmViolation(Violation violation) {
				synchronized (leaked) {
					if (violation.getMessage().contains("SELECT status FROM meetings")) leaked.add(violation.getMessage());
				}
			}
		}).build());
		for (int i = 0; i < 3; i++) {
			view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), 10, Bitmap.Config.ARGB_8888)));
		}
		for (int round = 0; round < 20; round++) {
			System.gc();
			System.runFinalization();
			synchronized (leaked) {
				if (!leaked.isEmpty()) break;
			}
		}
		synchronized (leaked) {
			assertEquals("[]", leaked.toString());
		}
	}
}
