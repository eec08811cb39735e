/*
 * Walks the category filter as a user would. From the dashboard, the filter link opens a list of
 * top-level categories. A tap stores the choice in the FM_Filters preferences and opens a second
 * list of that category's children, and a tap there stores the secondary choice. A local broadcast
 * receiver counts the filter updates, which must come one per tap.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.DataClasses.Category;
import com.talnora.android.followme.test_show.R;
import com.talnora.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlacesFilterSelectionFragmentTest {

	private StubServer server;
	/**
	 * Counted by the receiver the test registers. It is an instance field so the anonymous
	 * receiver can change it.
	 */
	private int broadcasts = 0;

	@After
	public void tearDown() {
		server.stop();
		TestShows.reset();
	}

	/** The category list of the screen on top, once its task has filled it. */
	private static ListView awaitList(ScreenRendererActivity activity) throws InterruptedException {
		// Polls up to 250 times with 20 ms sleeps, about 5 s. It returns the list only once the
		// active fragment is a filter screen whose list has an adapter, and returns null if that
		// never happens.
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (activity.getActiveFragment() instanceof PlacesFilterSelectionFragment) {
				ListView list = (ListView) activity.getActiveFragment().getView().findViewById(R.id.category_list);
				if (list.getAdapter() != null) {
					return list;
				}
			}
			Thread.sleep(20);
		}
		return null;
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((Category) list.getAdapter().getItem(i)).name);
		}
		return names;
	}

	private static void tap(ListView list, int position) {
		// The row view is built from the adapter so the click has a view, and the position doubles
		// as the id. Idling afterwards runs the work the click posted.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void categoryAndSubcategoryAreStoredAndBroadcast() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		server = TestShows.syncDemo(context);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts++;
			}
		}, new IntentFilter(PlacesFilterSelectionFragment.UPDATE_EXHIBITOR_FILTER));
		Intent intent = new Intent(context, ScreenRendererActivity.class).putExtra("name", "dashboard");
		ScreenRendererActivity activity = TestShows.start(ScreenRendererActivity.class, intent).get();
		PanesURILauncher.launchUri(activity, Uri.parse("demo://categoryFilter"), activity.getActiveFragment());
		ListView categories = awaitList(activity);
		// The first row is a No Category choice, ahead of the show's categories.
		assertEquals(Arrays.asList("No Category", "Food", "Technology"), names(categories));

		// Position 2 is Technology, stored as C1 with no secondary category yet.
		tap(categories, 2);
		SharedPreferences filters = context.getSharedPreferences("FM_Filters", 0);
		assertEquals("C1", filters.getString(PlacesFilterSelectionFragment.PRIMARY_CATEGORY, null));
		assertNull(filters.getString(PlacesFilterSelectionFragment.SECONDARY_CATEGORY, null));

		// The tap replaces the screen with the child list, so a new ListView is awaited instead of
		// reusing the old one.
		ListView children = awaitList(activity);
		assertNotSame(categories, children);
		assertEquals(Arrays.asList("No Category", "Robotics", "Software"), names(children));
		tap(children, 2);
		assertEquals("C3", filters.getString(PlacesFilterSelectionFragment.SECONDARY_CATEGORY, null));
		assertEquals("C1", filters.getString(PlacesFilterSelectionFragment.PRIMARY_CATEGORY, null));
		// One broadcast for the primary pick and one for the secondary pick.
		assertEquals(2, broadcasts);
	}
}
