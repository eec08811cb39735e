/*
 * Checks the search delay of TimedSearchableListFragment and TimedSearchableListActivity through
 * subclasses whose filterList records the current filter text. Filtering starts only for text of
 * at least three characters, or empty text, and only 500 ms after the last edit. An edit within
 * that time restarts the wait. Each test syncs the demo show from a stub server first, and the
 * server is stopped and the state reset afterwards.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.talnora.android.followme.test_show.R;
import com.talnora.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app has no searchable list of its own yet; these small ones record each filtering.
 */
@RunWith(RobolectricTestRunner.class)
public class TimedSearchableListTest {

	public static class SearchedFragment extends TimedSearchableListFragment {
		final List<String> searches = new ArrayList<String>();

		@Override
		public void filterList() {
			searches.add(getFilterText());
		}
	}

	public static class SearchedActivity extends TimedSearchableListActivity {
		final List<String> searches = new ArrayList<String>();

		@Override
		public void filterList() {
			searches.add(getFilterText());
		}
	}

	private Context context;
	private StubServer server;

	@Before
	public void syncTheShow() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = TestShows.syncDemo(context);
	}

	@After
	public void tearDown() {
		server.stop();
		TestShows.reset();
	}

	/**
	 * Moves the paused main looper's clock forward and runs the delayed posts that fall due in
	 * that time.
	 */
	private static void waitMs(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void typingFiltersOnlyFromTheMinimumLengthAndAfterThePause() {
		ScreenRendererActivity activity = TestShows.start(ScreenRendererActivity.class,
				new Intent(context, ScreenRendererActivity.class).putExtra("name", "dashboard")).get();
		SearchedFragment list = new SearchedFragment();
		PanesURILauncher.launchFragment(activity, list, activity.getActiveFragment());
		shadowOf(Looper.getMainLooper()).idle();
		EditText box = list.getView().findViewById(R.id.searchText);

		// Two characters are below the minimum, so a full second passes with no filtering.
		box.setText("ro");
		waitMs(1000);
		assertEquals(0, list.searches.size());
		box.setText("rob");
		waitMs(300);
		// Replacing "rob" after 300 ms restarts the wait, so "rob" is never filtered. Nothing runs
		// at 499 ms; at 500 ms "robo" is filtered, once.
		box.setText("robo");
		waitMs(499);
		assertEquals(0, list.searches.size());
		waitMs(1);
		assertEquals("robo", list.searches.get(0));
		assertEquals(1, list.searches.size());

		// Clearing the box filters too, with the empty string, after the same 500 ms.
		box.setText("");
		waitMs(500);
		assertEquals("", list.searches.get(1));

		// a new view of the list (the screen came back) searches too
		activity.getSupportFragmentManager().beginTransaction().detach(list).commitNow();
		// Detach and attach build a new view for the fragment, so the new EditText must get the
		// same text listener.
		activity.getSupportFragmentManager().beginTransaction().attach(list).commitNow();
		((EditText) list.getView().findViewById(R.id.searchText)).setText("arm");
		waitMs(500);
		assertEquals("arm", list.searches.get(2));
	}

	@Test
	public void aSecondSearchableScreenFiltersOncePerEdit() {
		// Two searchable screens are open at once; an edit in the second must filter there exactly
		// once, not once per screen.
		TestShows.start(SearchedActivity.class, null);
		SearchedActivity second = TestShows.start(SearchedActivity.class, null).get();
		((EditText) second.findViewById(R.id.searchText)).setText("robots");
		waitMs(500);
		assertEquals(1, second.searches.size());
		assertEquals("robots", second.searches.get(0));
	}
}
