/*
 * Robolectric tests of TrackRepository against the demo show that TestShows syncs from a stub
 * server in setUp, so each test gets a fresh server, database content and repository. tearDown
 * releases the repository, stops the server and resets TestShows, in that order. The first test
 * checks track types and tracks narrowed by schedule kind and earlier selections. The second test
 * writes eventTracks rows straight into the database and checks when isSingleTrack reports that a
 * browse level has nothing left to choose.
 */
package com.talnora.android.followme.tracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talnora.android.followme.Conveniences.FMDatabaseConveniences;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.TestShows;
import com.talnora.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Track browsing over the synced demo show: "Topic" roots AI (T1, with sub-track Vision T3) and
 * Robotics (T2), and Keynotes (T4) with no type.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackRepositoryTest {

	private Context context;
	private StubServer server;
	private TrackRepository repository;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = TestShows.syncDemo(context);
		repository = new TrackRepository(context);
	}

	@After
	public void tearDown() {
		repository.release();
		server.stop();
		TestShows.reset();
	}

	@Test
	public void trackTypesAndTracksThatStillMatchASchedule() {
		List<String> captions = new ArrayList<String>();
		// All four filters are null here, and the assertion below fixes the order: Keynotes comes
		// before Topic.
		for (TrackType type : repository.getTrackTypes(null, null, null, null)) {
			captions.add(type.displayText);
		}
		// the untyped level holds one track, so its caption names it
		assertEquals(Arrays.asList("Browse by Keynotes", "Browse by Topic"), captions);

		HashMap<String, String> selected = new HashMap<String, String>();
		// The selection map starts empty, so no earlier choice narrows the list. With "subsession"
		// the same call keeps only T2.
		List<TrackData> tracks = repository.getTracks("Topic", null, "session", selected);
		assertEquals("AI", tracks.get(0).title);
		assertEquals("Robotics", tracks.get(1).title);
		// only Robotics holds a subsession
		tracks = repository.getTracks("Topic", null, "subsession", selected);
		assertEquals(1, tracks.size());
		assertEquals("T2", tracks.get(0).serverId);

		assertTrue(repository.hasSubTracks("T1"));
		assertEquals(Arrays.asList("T3"), repository.getSubtracks("T1", "session", "AI", selected));
		// Once T2 is chosen under Topic, AI's sub-track T3 no longer qualifies, so the same call
		// that returned T3 returns an empty list.
		selected.put("Topic", "T2");
		assertTrue(repository.getSubtracks("T1", "session", "AI", selected).isEmpty());
	}

	@Test
	public void aLevelIsSkippedOnlyWhenEachTrackKeepsTheSameSchedules() {
		HashMap<String, String> selected = new HashMap<String, String>();
		selected.put("Topic", "T1");
		// The untyped level is entered with a null value, so it takes part in the selection
		// without naming a track.
		selected.put(TrackRepository.NULL_TRACK_TYPE, null);
		// AI's events (E2, E5) share no keynote: nothing is left to browse
		assertTrue(repository.isSingleTrack("Topic", null, null, selected, false));

		// The raw SQL bypasses the repository, so resetTrackCache follows each insert to make the
		// next check see the new row.
		FMDatabase.getDatabase(context).getSQLiteDatabase().execSQL("INSERT INTO eventTracks (eventId, trackId) VALUES ('E5', 'T4')");
		FMDatabaseConveniences.resetTrackCache();
		// Only E5 is now tied to T4, so AI's events no longer all share the keynote. With the last
		// flag false the result is false, and with it true the result is true.
		assertFalse(repository.isSingleTrack("Topic", null, null, selected, false));
		assertTrue(repository.isSingleTrack("Topic", null, null, selected, true));

		FMDatabase.getDatabase(context).getSQLiteDatabase().execSQL("INSERT INTO eventTracks (eventId, trackId) VALUES ('E2', 'T4')");
		FMDatabaseConveniences.resetTrackCache();
		// With E2 also tied to T4, both AI events share Keynotes, so the level counts as single
		// again.
		assertTrue(repository.isSingleTrack("Topic", null, null, selected, false));
	}
}
