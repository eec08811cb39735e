/*
 * Caches two derived views of the show database under the class lock: the track tree, where each
 * track knows its depth and the events of its whole subtree, and one set of event ids per session
 * type. Before every lookup checkDatabase compares the current show database object by identity
 * and drops both caches when a sync has swapped it, so callers need not reset them by hand.
 * schedulesMatchingTracks intersects these cached sets.
 */
package com.talnora.android.followme.Conveniences;

import android.content.Context;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.tracks.Track;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Track and session-type lookups over the show database, cached until the next sync: a track's
 * schedules are the events tagged with it or with any track below it.
 */
public class FMDatabaseConveniences {

	/**
	 * Database the caches were built from; null after a reset, which makes the next lookup
	 * rebuild.
	 */
	private static ShowDatabase cachedDatabase;
	private static Map<String, Object> trackHierarchy;
	private static final Map<String, Set<String>> sessionTypeSchedules = new HashMap<String, Set<String>>();

	/**
	 * The ids of the events that are in every one of the tracks (an empty list matches none), of
	 * the session type when one is given.
	 */
	@SuppressWarnings("unchecked")
	public static Set<String> schedulesMatchingTracks(Context ctx, List<String> trackIds, String sessionType) {
		Set<String> schedules = new HashSet<String>();
		// No tracks gives an empty set, not every event.
		if (trackIds == null || trackIds.isEmpty()) {
			return schedules;
		}
		Map<String, Track> tracks = (Map<String, Track>) cachedTrackHierarchy(ctx).get("tracks");
		for (int i = 0; i < trackIds.size(); i++) {
			Track track = tracks.get(trackIds.get(i));
			// One unknown track id makes the whole intersection empty.
			if (track == null) {
				return new HashSet<String>();
			}
			// The first track seeds the set and later ones narrow it: tracks holding events
			// {1,2,3} and {2,3,4} leave {2,3}.
			if (i == 0) {
				schedules.addAll(track.events);
			} else {
				schedules.retainAll(track.events);
			}
		}
		if (sessionType != null && sessionType.length() > 0) {
			schedules.retainAll(cachedSchedulesForSessionType(ctx, sessionType));
		}
		return schedules;
	}

	/**
	 * The ids of the events whose type is the session type.
	 */
	public static synchronized Collection<String> cachedSchedulesForSessionType(Context ctx, String sessionType) {
		checkDatabase(ctx);
		Set<String> schedules = sessionTypeSchedules.get(sessionType);
		if (schedules == null) {
			schedules = new HashSet<String>();
			QueryResults rs = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM events WHERE type = ?", new String[] { sessionType });
			while (rs.moveToNext()) {
				schedules.add(rs.getString(0));
			}
			// Stored unmodifiable so callers cannot alter the shared cache; the stored set is what
			// gets returned.
			sessionTypeSchedules.put(sessionType, Collections.unmodifiableSet(schedules));
			schedules = sessionTypeSchedules.get(sessionType);
		}
		return schedules;
	}

	/**
	 * "roots": the ids of the top-level tracks (ArrayList&lt;String&gt;); "tracks": every Track by
	 * id, with its level and the events of it and of the tracks below it.
	 */
	public static synchronized Map<String, ?> cachedTrackHierarchy(Context ctx) {
		checkDatabase(ctx);
		if (trackHierarchy == null) {
			ShowDatabase db = FMDatabase.getDatabase(ctx);
			Map<String, Track> tracks = new HashMap<String, Track>();
			QueryResults rs = db.rawQuery("SELECT serverId, parentId FROM tracks", null);
			while (rs.moveToNext()) {
				Track track = new Track(rs.getString(0), 0);
				// An empty parentId is treated like NULL, making the track a root.
				track.parentId = rs.isNull(1) || rs.getString(1).length() == 0 ? null : rs.getString(1);
				tracks.put(track.serverId, track);
			}
			ArrayList<String> roots = new ArrayList<String>();
			for (Track track : tracks.values()) {
				if (track.parentId == null) {
					roots.add(track.serverId);
				}
				// Level counts ancestors: a track under B under root A gets 2; the tracks.size()
				// bound ends the walk if parent links loop.
				for (Track parent = tracks.get(track.parentId); parent != null && track.level < tracks.size(); parent = tracks.get(parent.parentId)) {
					track.level++;
				}
			}
			rs = db.rawQuery("SELECT eventId, trackId FROM eventTracks", null);
			while (rs.moveToNext()) {
				// the event counts for its track and each track above it
				Track track = tracks.get(rs.getString(1));
				// Each event is added to its own track and to every ancestor, with the same bound;
				// an unknown trackId adds nothing.
				for (int depth = 0; track != null && depth <= tracks.size(); depth++) {
					track.events.add(rs.getString(0));
					track = tracks.get(track.parentId);
				}
			}
			Map<String, Object> hierarchy = new HashMap<String, Object>();
			hierarchy.put("roots", roots);
			hierarchy.put("tracks", tracks);
			// Assigned only once complete, so a half-built map is never cached.
			trackHierarchy = hierarchy;
		}
		return trackHierarchy;
	}

	/**
	 * Also clears cachedDatabase, so the next lookup records the current database afresh.
	 */
	public static synchronized void resetTrackCache() {
		trackHierarchy = null;
		sessionTypeSchedules.clear();
		cachedDatabase = null;
	}

	/**
	 * A sync puts a new database in place, which the caches must follow.
	 */
	private static void checkDatabase(Context ctx) {
		ShowDatabase db = FMDatabase.getDatabase(ctx);
		// Identity check: any new ShowDatabase object, even over the same file, clears the caches.
		if (db != cachedDatabase) {
			resetTrackCache();
			cachedDatabase = db;
		}
	}
}
