/*
 * Works out which track types can still be offered for a session type, given the current
 * selection. The selection maps each track type to a chosen server id, or to null when nothing is
 * chosen in that type. Both constructors run cacheTrackTypes and then cacheUnselectedTracks, and
 * that order is required because the second reads trackTypes and selectedTracks. The static
 * getFilteredTracks lists the candidate track ids at one level that still match at least one
 * schedule when added to the selection. allRemainingTracksHaveSameEvents uses the cached lists to
 * test whether every remaining choice yields the same schedule set.
 */
package com.talnora.android.followme.tracks;

import android.content.Context;

import com.talnora.android.followme.Conveniences.FMDatabaseConveniences;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.QueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TrackCacher {
	public String parentTrack;
	public String sessionType;
	public String trackType;

	/**
	 * Keyed by track type. A null value means no track of that type is selected. Only non-null
	 * values are sent to schedule matching.
	 */
	public HashMap<String, String> selectedTracks;
	public ArrayList<String> trackTypes;
	/**
	 * Sorted list of types that still lead to a schedule, filled by cacheUnselectedTracks.
	 */
	public ArrayList<String> unselectedTrackTypes;
	
	/**
	 * Leaves selectedTracks, parentTrack and sessionType null, so cacheTrackTypes builds a map in
	 * which every type is mapped to null.
	 */
	public TrackCacher(Context cntx) {
		cacheTrackTypes(cntx);
		cacheUnselectedTracks(cntx);
	}
	
	/**
	 * The caller's map is stored by reference, so later changes to it are seen here. If it is
	 * null, cacheTrackTypes builds a map with every type mapped to null.
	 */
	public TrackCacher(Context cntx, HashMap<String, String> selTracks,
			String newParentTrack, String newSessionType, String newTrackType) {
		selectedTracks = selTracks;
		parentTrack = newParentTrack;
		sessionType = newSessionType;
		trackType = newTrackType;
		cacheTrackTypes(cntx);
		cacheUnselectedTracks(cntx);
	}
	
	public void cacheTrackTypes(Context cntx) {
		QueryResults rs = FMDatabase.getDatabase(cntx).rawQuery(
				"SELECT DISTINCT trackType FROM tracks ORDER BY trackType ASC",
				null);
		ArrayList<String> newTypes = new ArrayList<String>();
		if (rs != null) {
			while (rs.moveToNext()) {
				if (rs.isNull(0)) {
					// A NULL trackType column is listed under the shared "track" name so that it
					// can be used as a map key.
					newTypes.add(TrackRepository.NULL_TRACK_TYPE); // Default track type. TODO: globalize?
				} else {
					newTypes.add(rs.getString(0));
				}
			}
		}
		trackTypes = newTypes;
		// A selection given to the constructor is kept as is; the default map is only built when
		// there is none.
		if (selectedTracks == null) {
			cacheSelectedTracks();
		}
	}
	
	public void cacheSelectedTracks() {
		selectedTracks = new HashMap<String, String>();
		for (int i = 0; i < trackTypes.size(); i++) {
			selectedTracks.put(trackTypes.get(i), null);
		}
	}
	
	/**
	 * Collects the selected ids and groups the root tracks' server ids by type. A type with no
	 * selection is kept if any one of its root tracks, added to the selected ids, matches a
	 * schedule. For example, with B selected as b1 and roots r1 (type A) and r2 (type C), A is
	 * kept only if {b1, r1} matches a schedule.
	 */
	public void cacheUnselectedTracks(Context cntx) {
		String inputs = "";
		ArrayList<String> serverIds = new ArrayList<String>();
		for (int i = 0; i < trackTypes.size(); i++) {
			String selectedTrackId = selectedTracks.get(trackTypes.get(i));
			if (selectedTrackId != null) {
				serverIds.add(selectedTrackId);
			}
		}
		
		// Root track ids are read from the cached hierarchy under the "roots" key.
		ArrayList<String> rootTracks = (ArrayList<String>) FMDatabaseConveniences.cachedTrackHierarchy(cntx).get("roots");

		StringBuilder idListBuilder = new StringBuilder();
		for (String rootTrack: rootTracks) {
            if (idListBuilder.length() > 0) {
                idListBuilder.append(",");
            }
            // Single quotes are doubled and each id is wrapped in quotes, so the ids x and o'k
            // become 'x','o''k' in the IN list.
            idListBuilder.append("'").append(rootTrack.replace("'", "''")).append("'");
		}
		inputs = idListBuilder.toString();
		
		String sql = "SELECT trackType, serverId FROM tracks WHERE serverId IN (" + inputs + ")";
		QueryResults rs = FMDatabase.getDatabase(cntx).rawQuery(sql, null);
		HashMap<String, List<String>> trackTypeToServerIds = new HashMap<String, List<String>>();
		while (rs.moveToNext()) {
			String trackType = rs.isNull(0) ? TrackRepository.NULL_TRACK_TYPE : rs.getString(0);	// Default track type. TODO: globalize?
			String serverId = rs.getString(1);
			// Groups the root tracks' server ids under their track type, creating the list the
			// first time a type appears.
			List<String> ids = trackTypeToServerIds.get(trackType);
			if (ids == null) {
				ids = new ArrayList<String>();
			}
			ids.add(serverId);
			trackTypeToServerIds.put(trackType, ids);
		}
		ArrayList<String> newList = new ArrayList<String>();
		for (String trackType: trackTypes) {
			if (selectedTracks.get(trackType) == null) {
				List<String> flattenedTracks = trackTypeToServerIds.get(trackType);
				if (flattenedTracks == null) {
					continue;
				}
				for (String serverId: flattenedTracks) {
					// Each trial works on a fresh copy, so serverIds keeps only the real
					// selection.
					ArrayList<String> newInputs = new ArrayList<String>(serverIds);
					newInputs.add(serverId);
					Set<String> matchingSchedules = FMDatabaseConveniences.schedulesMatchingTracks(cntx, newInputs, sessionType);
					if (matchingSchedules != null && matchingSchedules.size() > 0) {
						newList.add(trackType);
						// One matching root track is enough to keep the type, so the remaining
						// ones are not checked.
						break;
					}
				}
			} else if (parentTrack != null && trackType.equals(this.trackType)) {
				newList.add(trackType);
			}
		}
		Collections.sort(newList);
		unselectedTrackTypes = new ArrayList<String>(newList);
	}
	
	public ArrayList<String> getFilteredTracks(Context cntx, String trackType) {
		return getFilteredTracks(cntx, trackType, sessionType, parentTrack, selectedTracks);
	}
	
	/**
	 * Picks the candidates first. With no parent, it takes root tracks filtered by type, where
	 * "track" means a NULL type. With a parent and a type other than null or "track", it takes
	 * that parent's children of that type. With a parent and a type of null or "track", it takes
	 * all of the parent's children. It then keeps each candidate that matches a schedule together
	 * with the non-null selected ids. selectedTracks must not be null.
	 */
	public static ArrayList<String> getFilteredTracks(Context cntx, String trackType,
			String sessionType, String parentTrack,
			Map<String, String> selectedTracks) {
		ArrayList<String> tracks = new ArrayList<String>();
		QueryResults rs = null;
		if (parentTrack == null || (trackType != null && !trackType.equals("track"))) {
			QueryBuilder builder = new QueryBuilder("SELECT serverId");
			builder.addFrom("tracks");
			
			List<String> args = new ArrayList<String>();

			if (parentTrack == null) {
				// An empty parentId counts as a root track too.
				builder.appendAnd("(parentId IS NULL OR parentId = '')");
			} else {
				builder.appendAnd("parentId = ?");
				args.add(parentTrack);
			}
			
			// This branch is reached only at root level, because a parent with type "track" goes
			// to the unfiltered child query.
			if (trackType != null && trackType.equals("track")) {
				builder.appendAnd("trackType IS NULL");
			} else if (trackType != null) {
				builder.appendAnd("trackType = ?");
				args.add(trackType);
			}
			
			// null is passed when there are no placeholders to bind.
			String[] arguments = args.size() > 0 ? args.toArray(new String[args.size()]) : null;
			builder.addOrder("title ASC");
			
			rs = FMDatabase.getDatabase(cntx).rawQuery(builder.toString(), arguments);
		} else {
			rs = FMDatabase.getDatabase(cntx).rawQuery(
				"SELECT serverId FROM tracks WHERE parentId = ? ORDER BY(title) ASC",
				new String[] { parentTrack });
		}
		List<String> inputs = new ArrayList<String>();

		// Collect the ids of the tracks that are already selected
		for (String trackValue : selectedTracks.values()) {
			if (trackValue != null) {
				inputs.add(trackValue);
			}
		}
		
		while (rs.moveToNext()) {
			String trackServerId = rs.getString(0);
			// A fresh copy is made for each row, so a candidate is never carried into the next
			// trial.
			List<String> arguments = new ArrayList<String>(inputs);
			arguments.add(trackServerId);
			Set<String> matchingSchedules = FMDatabaseConveniences.schedulesMatchingTracks(cntx, arguments, sessionType);
			if (matchingSchedules != null && matchingSchedules.size() > 0) {
				tracks.add(trackServerId);
			}
		}
		return tracks;
	}
	
	/**
	 * Returns true when every unselected type offers the same number of filtered tracks, and
	 * adding any one of those tracks to the selection gives exactly the same schedule set as the
	 * selection alone. For example, if type A offers 2 tracks and type B offers 3, it returns
	 * false as soon as B is reached. It also returns true when no unselected types remain.
	 */
	public boolean allRemainingTracksHaveSameEvents(Context cntx) {
		List<String> inputs = new ArrayList<String>();
		for (int i = 0; i < trackTypes.size(); i++) {
			String selectedTrackId = selectedTracks.get(trackTypes.get(i));
			if (selectedTrackId != null) {
				inputs.add(selectedTrackId);
			}
		}
		Set<String> zeroSchedules = FMDatabaseConveniences.schedulesMatchingTracks(cntx, inputs, sessionType);
		
		Set<String> matchingSchedules = zeroSchedules;
		// -1 means no type has been counted yet.
		int numTracks = -1;
		
		if (unselectedTrackTypes.size() > 0) {
			List<String> usedTracks = new ArrayList<String>();
			for (String trackType: unselectedTrackTypes) {
				List<String> tracks = getFilteredTracks(cntx, trackType);
				if (numTracks == -1) {
					numTracks = tracks.size();
				} else if (numTracks != tracks.size()) {
					return false;
				}
				if (tracks.size() > 0) {
					for (String trackId: tracks) {
						// A track listed under several types is tested only once.
						if (usedTracks.contains(trackId)) {
							continue;
						}
						usedTracks.add(trackId);
						List<String> arguments = new ArrayList<String>();
						arguments.addAll(inputs);
						arguments.add(trackId);
						Set<String> newSchedules = FMDatabaseConveniences.schedulesMatchingTracks(cntx, arguments, sessionType);
						// Containment in both directions means the two sets are equal, so the
						// reassignment keeps the same contents.
						if (newSchedules != null && newSchedules.containsAll(matchingSchedules)
								&& matchingSchedules.containsAll(newSchedules)) {
							matchingSchedules = newSchedules;
						} else {
							return false;
						}
					}
				}
			}
		}
		
		return true;
	}

}
