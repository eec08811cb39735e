/*
 * Answers the browse screens' questions from the tracks table: which track types to offer and
 * their "Browse by" captions, which tracks at a level still lead to schedules, a track's
 * translated title, whether a track has children, and whether the remaining choice is effectively
 * single. Candidates are kept only if FMDatabaseConveniences.schedulesMatchingTracks, given the
 * selected ids plus that candidate, returns a non-empty set for the session type; most methods
 * reach this through TrackCacher. Titles are replaced with translations for the language
 * SyncEngine reports. The repository holds a Context until release() sets it to null, after which
 * the query methods pass a null context on.
 */
package com.talnora.android.followme.tracks;

import android.content.Context;

import com.talnora.android.followme.Conveniences.FMDatabaseConveniences;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Utils.Translation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class holds the business logic for getting track types, track data, etc
 */

public class TrackRepository {
    /**
     * Passed as the context argument to every localizeString call in getTrackTypes.
     */
    public static final String CAPTION_CONTEXT = "Events";
    /**
     * Name used for tracks whose trackType column is NULL. The literal "track" compared elsewhere
     * in this package must stay equal to it.
     */
    public static final String NULL_TRACK_TYPE = "track"; // TODO: get from strings.

    Context context;


    public TrackRepository(Context context) {
        this.context = context;
    }

    /**
     * Returns the caller's fallback title when no row has this id. Otherwise returns what
     * Translation.getTranslation gives for the stored title, and only the first row is used.
     */
    public String getTrackTitle(String clickedTrackServerId, String clickedTracksTitle) {

        QueryResults rs = FMDatabase.getDatabase(context).rawQuery("SELECT title FROM tracks WHERE serverId = ?", new String[]{clickedTrackServerId});

        if (rs.moveToFirst()) {
            clickedTracksTitle = Translation.getTranslation(context, "title", rs.getString(0), SyncEngine.getLanguage(context), clickedTrackServerId);
        }

        return clickedTracksTitle;
    }


    public void release() {
        context = null;
    }

    /**
     * True when at least one track names this id as its parentId.
     */
    public boolean hasSubTracks(String clickedTrackServerId) {
        String sql = "SELECT tracks.serverId FROM tracks WHERE parentId = ?";
        return FMDatabase.queryHasResults(context, sql, new String[]{clickedTrackServerId});
    }

    /**
     * When exactly one type remains, or two of which one is "track", it checks whether each
     * filtered track of the other type leaves the schedule set unchanged. Any other count goes to
     * allRemainingTracksHaveSameEvents. selectedTracks is cast to HashMap, so another Map type
     * throws ClassCastException.
     */
    public boolean isSingleTrack(String trackType, String parentTrack, String sessionType, Map<String, String> selectedTracks, boolean isDefaultTrack) {
        TrackCacher trackCacher = new TrackCacher(context, (HashMap<String, String>) selectedTracks, parentTrack, sessionType, trackType);
        boolean events = false;
        if ((trackCacher.unselectedTrackTypes.size() == 2 && trackCacher.unselectedTrackTypes.contains("track")) ||
                (trackCacher.unselectedTrackTypes.size() == 1)) {
            boolean removeFromNonTrackTracks = false;

            // The list is sorted, so "track" at index 0 means the other type sits at index 1.
            // Either way, the type other than "track" is the one chosen.
            if (trackCacher.unselectedTrackTypes.size() == 2) {
                if (trackCacher.unselectedTrackTypes.indexOf("track") == 0) {
                    removeFromNonTrackTracks = true;
                }
            }

            // A second cacher that has the chosen type as its own trackType. Under a parent, this
            // keeps that type listed even when it is selected.
            TrackCacher newTrackCacher = new TrackCacher(context, (HashMap<String, String>) selectedTracks, parentTrack, sessionType, trackCacher.unselectedTrackTypes.get(removeFromNonTrackTracks ? 1 : 0));

            // With any count other than one, events stays false.
            if (newTrackCacher.unselectedTrackTypes.size() == 1) {
                List<String> filteredTracks = TrackCacher.getFilteredTracks(context, trackCacher.unselectedTrackTypes.get(removeFromNonTrackTracks ? 1 : 0), sessionType, parentTrack, selectedTracks);
                List<String> arguments = new ArrayList<String>();
                for (String trackID : selectedTracks.values()) {
                    if (trackID != null) {
                        arguments.add(trackID);
                    }
                }


                Set<String> matchingSchedules = FMDatabaseConveniences.schedulesMatchingTracks(context, arguments, sessionType);

                // loop through all filtered tracks
                for (String trackId: filteredTracks) {
                    List<String> newInputs = new ArrayList<String>(arguments);
                    newInputs.add(trackId);
                    Set<String> newMatchingSchedules = FMDatabaseConveniences.schedulesMatchingTracks(context, newInputs, sessionType);

                    // Equal sizes plus every old schedule being present in the new set means the
                    // sets are equal. An empty filteredTracks list leaves events false.
                    if (matchingSchedules.size() == newMatchingSchedules.size()) {

                        events = true;
                        Iterator<String> iterator = matchingSchedules.iterator();
                        while (iterator.hasNext()) {
                            if (!newMatchingSchedules.contains(iterator.next())) {
                                events = false;
                                break;
                            }
                        }
                        if (!events) {
                            break;
                        }
                    } else {
                        events = false;
                        break;
                    }
                }


            }
        } else {
            events = trackCacher.allRemainingTracksHaveSameEvents(context);
        }

        // Also true when nothing remains to choose. For example, a single remaining type with
        // isDefaultTrack set gives true even when events is false.
        return events || trackCacher.unselectedTrackTypes.size() < 1 || (trackCacher.unselectedTrackTypes.size() == 1 && isDefaultTrack);

    }




    /**
     * Lists the tracks at one level, with titles. Under a parent it takes all children, whatever
     * their type. At root it filters by type, where "track" means a NULL type. Only tracks that
     * match a schedule together with the non-null selected ids are returned, and a translated
     * title is used where one exists. selectedTracks must not be null.
     */
    public List<TrackData> getTracks(String trackType, String parentTrack, String sessionType, Map<String, String> selectedTracks) {

        String sql = null;
        List<TrackData> verifiedTracks = new ArrayList<TrackData>();
        if (parentTrack != null) {
            // Tracks with a sortText are ordered by it. The rest are ordered by their lowercased
            // title, in the same sort.
            sql = "SELECT serverId, title FROM tracks WHERE parentId = ? ORDER BY case when sortText is null then lower(tracks.title) else sortText end";
            QueryResults rs = FMDatabase.getDatabase(context).rawQuery(sql, new String[]{parentTrack});
            while (rs.moveToNext()) {
                TrackData trackData = new TrackData();
                trackData.serverId = rs.getString(0);
                trackData.title = rs.getString(1);
                verifiedTracks.add(trackData);
            }
        } else {
            // A root track has a NULL or empty parentId.
            StringBuilder sqlBuilder = new StringBuilder("SELECT serverId, title FROM tracks WHERE (parentId IS NULL OR parentId = '')");
            String[] args = null;

            if (trackType != null && trackType.equals(NULL_TRACK_TYPE)) {
                sqlBuilder.append(" AND (trackType IS NULL) ");
            } else if (trackType != null) {
                sqlBuilder.append(" AND (trackType = ?)");
                args = new String[]{trackType};
            }

            sqlBuilder.append(" ORDER BY case when sortText is null then lower(tracks.title) else sortText end");
            sql = sqlBuilder.toString();

            QueryResults rs = FMDatabase.getDatabase(context).rawQuery(sql, args);

            while (rs.moveToNext()) {
                TrackData trackData = new TrackData();
                trackData.serverId = rs.getString(0);
                trackData.title = rs.getString(1);
                verifiedTracks.add(trackData);
            }
        }

        List<String> inputs = new ArrayList<String>();

        // Collect the ids of the tracks that are already selected
        for (String trackValue : selectedTracks.values()) {
            if (trackValue != null) {
                inputs.add(trackValue);
            }
        }

        // Translations are keyed by track serverId, as the lookups below show.
        Map<String, String> trackTranslations = Translation.getAllTranslationsForField(context, "title", "track", SyncEngine.getLanguage(context));
        List<TrackData> retval = new ArrayList<TrackData>();

        for (TrackData track : verifiedTracks) {
            List<String> newInputs = new ArrayList<String>(inputs);
            newInputs.add(track.serverId);

            Set<String> matchingSchedules = FMDatabaseConveniences.schedulesMatchingTracks(context, newInputs, sessionType);
            if (matchingSchedules != null && matchingSchedules.size() > 0) {
                if (trackTranslations.containsKey(track.serverId)) {
                    track.title = trackTranslations.get(track.serverId);
                }

                retval.add(track);
            }
        }
        return retval;
    }

    /**
     * Builds one TrackType for each unselected type, with a caption, sorted by TrackType's
     * ordering. When trackType, parentTrack and sessionType are all null, the default cacher is
     * used and selectedTracks is ignored when counting types. If no types remain, an empty list is
     * returned.
     */
    public List<TrackType> getTrackTypes(String trackType, String parentTrack, String sessionType, Map<String, String> selectedTracks) {
        List<TrackType> trackTypes = new ArrayList<TrackType>();

        TrackCacher trackCacher;
        if (trackType == null && parentTrack == null && sessionType == null) {
            trackCacher = new TrackCacher(context);
        } else {
            trackCacher = new TrackCacher(context, (HashMap<String, String>) selectedTracks, parentTrack, sessionType, trackType);
        }
        List<String> unselTrackTypes = trackCacher.unselectedTrackTypes;
        // Falls back to the cacher's map when the caller passes null.
        Map<String, String> selTracks = selectedTracks == null ? trackCacher.selectedTracks : selectedTracks;
        if (unselTrackTypes.size() == 0) {
            return new ArrayList<TrackType>();
        }
        QueryResults rs;
        // The raw title of every track, keyed by serverId. It is used to detect a single track and
        // as the fallback title.
        Map<String, String> trackNames = new HashMap<String, String>();
        rs = FMDatabase.getDatabase(context).rawQuery(
                "SELECT serverId, title FROM tracks", null);
        while (rs.moveToNext()) {
            trackNames.put(rs.getString(0), rs.getString(1));
        }
        Map<String, String> trackTypeNames = Translation.getAllTranslationsForField(context, "title", "track_type", SyncEngine.getLanguage(context));

        for (String tt : unselTrackTypes) {
            TrackType tType = new TrackType(tt);
            String trackTitle = null;
            String singleTrackId = null;
            // The "track" type is always filtered at root level; other types are filtered under
            // parentTrack.
            List<String> filteredTracks = TrackCacher.getFilteredTracks(context, tt, sessionType, (!tt.equals(NULL_TRACK_TYPE) ? parentTrack : null), selTracks);
            // singleTrackId is set only when exactly one id passes the filter and a title exists
            // for it.
            if (filteredTracks.size() == 1 && trackNames.containsKey(filteredTracks.get(0))) {
                singleTrackId = filteredTracks.get(0);
                trackTitle = trackNames.get(singleTrackId);
            }

            if (tt.equals(NULL_TRACK_TYPE)) { // Default track type. TODO:
                // globalize?


                if (singleTrackId != null) {
                    // Exactly one track is offered, so the caption names that track, using its
                    // translated title when one exists.
                    String tmpTitle = SyncEngine.localizeString(context, "Browse by %@",	"Browse by %@", CAPTION_CONTEXT);
                    tType.displayText = tmpTitle.replace("%@", getTrackTitle(singleTrackId, trackTitle));
                } else if (parentTrack != null) {
                    tType.displayText = SyncEngine.localizeString(
                            context, "Browse by %%Sub-Track%%",
                            "Browse by %%Sub-Track%%", CAPTION_CONTEXT);
                } else {
                    tType.displayText = SyncEngine.localizeString(context,
                            "Browse by %%Track%%", "Browse by %%Track%%",
                            CAPTION_CONTEXT);
                }
            } else {
                if (singleTrackId != null) {
                    String tmpTitle = SyncEngine.localizeString(context, "Browse by %@", "Browse by %@", CAPTION_CONTEXT);
                    tType.displayText = tmpTitle.replace("%@", getTrackTitle(singleTrackId, trackTitle));

                } else if (parentTrack == null || selTracks.get(tt) == null) {
                    String trackTypeTitle = trackTypeNames.containsKey(tt) ? trackTypeNames.get(tt) : tt;
                    String captionFormat = SyncEngine.localizeString(context, "Browse by %@", "Browse by %@", CAPTION_CONTEXT);
                    String trackTypeTitleWithBrowseBy = captionFormat.replace("%@", trackTypeTitle);
                    // The caption with the type name already filled in is passed again to
                    // localizeString as both the key and the default.
                    tType.displayText = SyncEngine.localizeString(context, trackTypeTitleWithBrowseBy,	trackTypeTitleWithBrowseBy, CAPTION_CONTEXT);

                } else {
                    String trackTypeTitle = trackTypeNames.containsKey(tt) ? trackTypeNames.get(tt) : tt;
                    String tmpTitle = SyncEngine.localizeString(context, "Browse by Sub-%@", "Browse by Sub-%@", CAPTION_CONTEXT);
                    tType.displayText = tmpTitle.replace("%@", trackTypeTitle);
                }
            }
            trackTypes.add(tType);
        }
        Collections.sort(trackTypes);
        return trackTypes;
    }


    /**
     * The children of the clicked track, of any type, that still match a schedule together with
     * the selection. tableViewTitle is not used.
     */
    public List<String> getSubtracks(String clickedTrackServerId, String sessionType, String tableViewTitle,
                                     Map<String, String> selectedTracks) {
        // A null type with a parent selects every child of the clicked track in getFilteredTracks.
        return TrackCacher.getFilteredTracks(context, null, sessionType, clickedTrackServerId, selectedTracks);
    }

    /**
     * Returns the trackType of the track whose serverId is trackId. Returns null when no row
     * matches, or when any exception occurs; the exception is printed and passed to
     * FMApplication.handleSilentException.
     */
    public String getParentTrackType(String trackId) {
        String trackType = null;
        try {
            List<?> trackTypeArray = CoreAppsDatabase.getInstance(context).query(com.talnora.android.followme.DataClasses.Track.class, "serverId = ?", new String[] {trackId}, null, null, "1");
			if (trackTypeArray.size() > 0) {
				trackType = ((com.talnora.android.followme.DataClasses.Track) trackTypeArray.get(0)).trackType;
			}
		}
        catch (Exception e) {
			e.printStackTrace();
            FMApplication.handleSilentException(e);
		}
        return trackType;
    }
}
