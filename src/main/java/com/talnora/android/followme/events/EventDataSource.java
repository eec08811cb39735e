/*
 * Runs the SQL reads behind the event schedule screens and the session-rating checks, over the
 * show database from FMDatabase and the bookmark table in UserDatabase. The schedule methods share
 * one filter recipe: non-null track ids from a track map and an optional type become a set of
 * event server ids through FMDatabaseConveniences, the EventFiltering feature adds a type clause,
 * and top-level listed events are split into on-demand and dated ones. Event times are stored as
 * epoch seconds with durations in minutes, so Java dates are divided by 1000 and durations
 * multiplied by 60. The rating methods combine survey_id and ratable rows in objectAttributes with
 * feature flags read through SyncEngine, and eventsWithCustomSurveys calls the generateParents,
 * generateUnratableSessions, getParentSessions and getSubsessions helpers. Every method is static
 * and no state is kept between calls.
 */
package com.talnora.android.followme.events;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.Conveniences.FMDatabaseConveniences;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Event;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.EventGrid.EventGroup;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.QueryBuilder;
import com.talnora.android.followme.SurveyFragment;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Units;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * This class is for handling database queries for events
 */
public class EventDataSource {

    /**
     * Answers whether at least one top-level, listed, on-demand event exists for the current
     * filters; each query ends in LIMIT 1 because only existence matters. Any exception is
     * reported silently and the method then returns false.
     */
    public static boolean hasOnDemand(Context context, String roomId, String type, Map<String, String> trackMap){
        try {
            ShowDatabase db = FMDatabase.getDatabase(context);
            // A null map is replaced with an empty one so the loop over its values further down
            // needs no null check.
            if (trackMap == null)
                trackMap = new HashMap<String, String>();
            // With a room id the track and type filters are ignored entirely; only events assigned
            // to that booth count.
            if (roomId != null) {
                return db.queryHasResults("SELECT DISTINCT events.date"
                        + " FROM events INNER JOIN boothAssignments ON boothAssignments.assignedId = events.serverId"
                        + " WHERE boothAssignments.boothId = ?"
                        + " AND boothAssignments.assignedType = 'event'"
                        + " AND events.parentId IS NULL"
                        + " AND events.unlisted = 0"
                        + " AND events.onDemand = 1"
                        + " LIMIT 1", new String[]{roomId});
            }
            // Map keys are unused; only the non-null track ids (the values) take part in matching.
            List<String> tracks = new ArrayList<String>();
            for(String trackId : trackMap.values()){
                if(trackId != null){
                    tracks.add(trackId);
                }
            }
            // schedulesMatchingTracks may return null, which is normalised to an empty set on the
            // next line.
            Set<String> scheduleItemIds = FMDatabaseConveniences.schedulesMatchingTracks(context, tracks, type);
            if (scheduleItemIds == null)
                scheduleItemIds = new HashSet<String>();
            // With no tracks selected but a type given, the cached ids for that session type are
            // used as the id set instead of a track match.
            if(tracks.size() == 0 && type != null)
                scheduleItemIds.addAll(FMDatabaseConveniences.cachedSchedulesForSessionType(context, type));
            // With EventFiltering on, a missing or empty type does not mean any type: it restricts
            // to events whose type is NULL. Example: type Workshop yields AND events.type =
            // 'Workshop', while a null type yields AND events.type IS NULL.
            boolean eventFiltering = SyncEngine.isFeatureEnabled(context, "EventFiltering", false);
            String typeWhereClause = "";
            if(eventFiltering) {
                // This is a list of sessions filtered by track and type. So here we
                // still want the type to be filtered, but only if the user has selected to do so
                if (type != null && type.length() >= 1) {
                    // Doubling each single quote keeps the type inside one SQL string literal,
                    // e.g. Speaker's becomes 'Speaker''s'.
                    typeWhereClause += " AND events.type = '" + type.replace("'", "''") + "' ";
                } else {
                    typeWhereClause += " AND events.type IS NULL ";
                }
            }
            // An empty id set means no id restriction, so the else branch searches all events;
            // this includes the case where tracks were given but nothing matched them.
            if(!scheduleItemIds.isEmpty()){
                // Builds a comma-separated list of quoted ids for the IN clause, e.g. the set {a,
                // b} becomes 'a','b'; set iteration order does not matter for IN.
                String sids = "";
                for (String scheduleServerId : scheduleItemIds) {
                    if (sids.length() > 0) {
                        sids += ",";
                    }
                    sids += ("'" + scheduleServerId.replace("'", "''") + "'");
                }

                // The id list and type clause are inlined into the SQL, so no bind arguments are
                // passed to queryHasResults.
                String query = "SELECT DISTINCT serverId"
                        + " FROM events"
                        + " WHERE serverId IN ("+ sids +")"
                        + " AND parentId IS NULL"
                        + " AND unlisted = 0"
                        + " AND onDemand = 1"
                        + typeWhereClause + " LIMIT 1";
                return db.queryHasResults(query, null);
            } else {
                return db.queryHasResults("SELECT DISTINCT serverId"
                        + " FROM events"
                        + " WHERE parentId IS NULL"
                        + " AND unlisted = 0"
                        + " AND onDemand = 1"
                        + typeWhereClause + " LIMIT 1", null);
            }
        } catch (Exception e){
            e.printStackTrace();
            // The exception is reported without being rethrown, and control falls through to the
            // false return below.
            FMApplication.handleSilentException(e);
        }
        return false;
    }

    /**
     * Returns the distinct calendar days, ascending, on which matching non-on-demand top-level
     * events start, each as a Calendar at 00:00:00.001 in the show time zone. The mode is chosen
     * in order: by room, by the time window of one event, or by tracks and session type. On an
     * error it is reported silently and the days gathered so far are returned.
     */
    public static ArrayList<Calendar> getEventDays(Context context, String roomId, String eventId, String sessions, Map<String, String> trackMap) {
        ArrayList<Calendar> days = new ArrayList<Calendar>();
        try {
            ShowDatabase db = FMDatabase.getDatabase(context);
            QueryResults days_result;
            if(trackMap == null)
                trackMap = new HashMap<String, String>();
            // Room mode ignores eventId, sessions and trackMap.
            if (roomId != null) {
                days_result = db.rawQuery("SELECT DISTINCT events.date"
                        + " FROM events INNER JOIN boothAssignments ON boothAssignments.assignedId = events.serverId"
                        + " WHERE boothAssignments.boothId = ?"
                        + " AND boothAssignments.assignedType = 'event'"
                        + " AND events.parentId IS NULL"
                        + " AND events.unlisted = 0"
                        + " AND (events.onDemand IS NULL OR events.onDemand = 0)" // don't want to include on demand
                        + " ORDER BY events.date", new String[]{roomId});

            } else if(eventId != null){
                // The reference event's start and end bound the window; if the event is missing
                // both stay 0, so only events spanning epoch second 0 could match.
                QueryResults result = FMDatabase.getDatabase(context).rawQuery("SELECT * FROM events WHERE serverId = ?", new String[]{eventId});

                Long dateLong = 0l;
                Long endDateLong = 0l;
                if(result != null && result.moveToNext()){
                    dateLong = result.getLong(result.getColumnIndex("date"));
                    // duration is in minutes and date in seconds, hence the factor of 60; e.g.
                    // date 36000 with duration 90 gives an end of 41400.
                    endDateLong = (result.getLong(result.getColumnIndex("duration")) * 60) + dateLong;
                }
                String dateStr = Long.toString(dateLong);
                String endDateStr = Long.toString(endDateLong);

                // The three OR cases select events that end inside the window, start inside it, or
                // enclose it. With a window of 36000 to 41400, an event from 34200 to 37800
                // matches by its end and one from 40000 to 43600 by its start. The endtime column
                // is selected but only column 0, the date, is read below.
                String query = "SELECT DISTINCT events.date, events.date + (events.duration * 60) as endtime FROM events"
                        + " WHERE (events.unlisted = 0 OR events.unlisted IS NULL)"
                        + " AND events.parentId is NULL"
                        + " AND ( (date + (duration * 60) >= "+ dateStr + " AND date + (duration * 60) <= "+endDateStr+")" // within
                        + " OR (date >= "+ dateStr + " AND date <= "+endDateStr+")" // overlapping start
                        + " OR (date <= "+ dateStr + " AND date + (duration * 60) >= "+endDateStr+") )" // overlapping end
                        + " AND (events.onDemand IS NULL OR events.onDemand = 0)" // dont want on demand
                        + " ORDER BY date, sortText";
                days_result = FMDatabase.getDatabase(context).rawQuery(query, null);
            } else {
                // Here sessions is the event type, used both for schedule matching and for the
                // EventFiltering clause, exactly as type is in hasOnDemand.
                List<String> tracks = new ArrayList<String>();
                for(String val : trackMap.values()){
                    if(val != null){
                        tracks.add(val);
                    }
                }
                Set<String> scheduleItemIds = FMDatabaseConveniences.schedulesMatchingTracks(context, tracks, sessions);
                if (scheduleItemIds == null)
                    scheduleItemIds = new HashSet<String>();
                if(tracks.size() == 0 && sessions != null)
                    scheduleItemIds.addAll(FMDatabaseConveniences.cachedSchedulesForSessionType(context, sessions));
                boolean eventFiltering = SyncEngine.isFeatureEnabled(context, "EventFiltering", false);
                String typeWhereClause = "";
                if(eventFiltering) {
                    // This is a list of sessions filtered by track and type. So here we
                    // still want the type to be filtered, but only if the user has selected to do so
                    if (sessions != null && sessions.length() >= 1) {
                        typeWhereClause += " AND events.type = '" + sessions.replace("'", "''") + "' ";
                    } else {
                        typeWhereClause += " AND events.type IS NULL ";
                    }
                }
                // An empty id set, whether no tracks were chosen or none matched, lists days for
                // all events that pass the type clause.
                if(!scheduleItemIds.isEmpty()){
                    String sids = "";
                    for (String scheduleServerId : scheduleItemIds) {
                        if (sids.length() > 0) {
                            sids += ",";
                        }
                        sids += ("'" + scheduleServerId.replace("'", "''") + "'");
                    }
                    // Testing onDemand IS NULL as well as 0 keeps events with no onDemand value in
                    // the dated lists.
                    days_result = db.rawQuery("SELECT DISTINCT date FROM events"
                        + " WHERE serverId IN ("+ sids +")"
                        + " AND parentId IS NULL"
                        + " AND unlisted = 0 "
                        + typeWhereClause
                        + "AND (onDemand IS NULL OR onDemand = 0)" // don't want on demand
                        + " ORDER BY date", null);
                } else {
                    days_result = db.rawQuery("SELECT DISTINCT date FROM events"
                        + " WHERE parentId IS NULL"
                        + " AND unlisted = 0 "
                        + typeWhereClause
                        + "AND (onDemand IS NULL OR onDemand = 0)" // don't want on demand
                        + " ORDER BY date", null);
                }
                
            }
            // Each start time in epoch seconds is converted to milliseconds, then snapped to its
            // local midnight with one millisecond kept, the same normalisation eventsOnDay applies
            // to its end bound.
            while (days_result.moveToNext()) {
                // A new calendar is needed per row because each instance is stored in the list.
                Calendar eventDay = new GregorianCalendar(FMDatabase.getTimeZone(context));
                eventDay.setTimeInMillis(days_result.getLong(0) * 1000);
                eventDay.set(Calendar.HOUR_OF_DAY, 0);
                eventDay.set(Calendar.MINUTE, 0);
                eventDay.set(Calendar.SECOND, 0);
                eventDay.set(Calendar.MILLISECOND, 1);
                // contains relies on Calendar.equals, which compares the instant and calendar
                // settings; all entries share the time zone, so events at 09:00 and 14:00 on one
                // day both become 00:00:00.001 and only the first is added.
                if (!days.contains(eventDay)) {
                    days.add(eventDay);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        return days;
    }

    /**
     * Lists the groups, tracks or rooms, that have at least one listed, non-on-demand top-level
     * event starting on the given day, optionally limited to the selected tracks. groupType must
     * not be null; it is compared case-insensitively, and any value other than track or room
     * yields an empty list.
     */
    public static List<EventGroup> getGroupsForDay(Context context, Calendar day, String groupType, Map<String, String> trackMap) {
        ArrayList<EventGroup> groups = new ArrayList<EventGroup>();
        TimeZone tz = FMDatabase.getTimeZone(context);
        Calendar startDayCal = new GregorianCalendar(tz);
        Calendar endDayCal = new GregorianCalendar(tz);
        // The day is floored to local midnight and paired with the end of that day from
        // FMDatabase, so any time of day on the input selects the whole day.
        startDayCal.setTime(FMDatabase.floorDateToDay(context, day.getTime()));
        endDayCal.setTime(FMDatabase.endOfDay(context, startDayCal.getTime()));
        Date startDay = startDayCal.getTime();
        Date endDay = endDayCal.getTime();

        QueryResults group_result;
        // need to build the track query which will exclude events in which are not in our tracks
        List<String> queryArgs = new ArrayList<String>();
        // The order of queryArgs must follow the placeholders in the SQL. The two date bounds come
        // first, then one entry per selected (non-null) track id in trackMap iteration order.
        queryArgs.add(Long.toString(startDay.getTime() / 1000));
        queryArgs.add(Long.toString(endDay.getTime() / 1000));
        String trackWhereClause = "";
        // The clause is added only if at least one value is non-null, i.e. the map size exceeds
        // its count of null values. Example: {a: t1, b: null} has size 2 and one null, so only t1
        // is filtered on; {a: null} adds no filter.
        if(trackMap != null && trackMap.size() > Collections.frequency(trackMap.values(), null)){
            trackWhereClause += " AND tracks.serverId IN (";
            for(String trackId : trackMap.values()){
                if(trackId == null)
                    continue;
                trackWhereClause += "?, ";
                queryArgs.add(String.valueOf(trackId));
            }
            // Strips the trailing comma and space after the last placeholder, turning IN (?, ?,
            // into IN (?, ? before the closing parenthesis is added.
            trackWhereClause = trackWhereClause.substring(0, trackWhereClause.length() - 2);
            trackWhereClause += ") ";
        }

        // Track mode joins events to tracks through eventTracks, so only events with at least one
        // track can produce a group.
        if(groupType.equalsIgnoreCase("track")) {
            group_result = FMDatabase.getDatabase(context).rawQuery(
                    "SELECT DISTINCT tracks.title, tracks.serverId FROM tracks" +
                            " INNER JOIN eventTracks ON tracks.serverId = eventTracks.trackId" +
                            " INNER JOIN events ON events.serverId = eventTracks.eventId" +
                            " WHERE date >= ? AND date < ? AND events.parentId IS NULL AND unlisted = 0 " +
                            "AND (onDemand IS NULL OR onDemand = 0) " + trackWhereClause +
                            " ORDER BY tracks.title ASC",
                    queryArgs.toArray(new String[queryArgs.size()]));
        } else if (groupType.equalsIgnoreCase("room")) {
            // Room mode also joins eventTracks and tracks so that the track clause can apply; as a
            // result, booth events with no track never produce a room group even when no track
            // filter is set.
            group_result = FMDatabase.getDatabase(context).rawQuery(
                    "SELECT DISTINCT booths.number, booths.serverId FROM booths" +
                        " INNER JOIN boothAssignments ON boothAssignments.boothId = booths.serverId" +
                        " INNER JOIN events ON events.serverId = boothAssignments.assignedId" +
                        " INNER JOIN eventTracks ON eventTracks.eventId = events.serverId" +
                        " INNER JOIN tracks ON eventTracks.trackId = tracks.serverId" +
                        " WHERE date >= ? AND date < ? AND events.parentId IS NULL AND events.unlisted = 0" +
                        " AND (onDemand IS NULL OR onDemand = 0) " + trackWhereClause +
                        " ORDER BY booths.number ASC",
                    queryArgs.toArray(new String[queryArgs.size()]));
        } else {
            return groups;
        }
        // Column 0 is the display title and column 1 the server id; a null id leaves the group's
        // serverId and boothId unset.
        while (group_result.moveToNext()) {
            EventGroup group = new EventGroup();
            group.title = group_result.getString(0);
            if(!group_result.isNull(1))
                group.serverId = group_result.getString(1);
            group.groupType = groupType;
            // Only room groups get boothId, copied from the same booth server id that serverId
            // holds.
            if (groupType.equalsIgnoreCase("room") && !group_result.isNull(1)) {
                group.boothId = group_result.getString(1);
            }
            groups.add(group);
        }
        return groups;
    }

    /**
     * Works like getGroupsForDay in room mode but groups by the free-text locationDescription of
     * events instead of by booth rows, so each group carries only a title. The same day bounds and
     * track clause are built, with the two date bounds as the first two arguments.
     */
    public static List<EventGroup> getLocationGroupsForDay(Context context, Calendar day, Map<String, String> trackMap) {
        ArrayList<EventGroup> groups = new ArrayList<EventGroup>();
        TimeZone tz = FMDatabase.getTimeZone(context);
        Calendar startDayCal = new GregorianCalendar(tz);
        Calendar endDayCal = new GregorianCalendar(tz);
        startDayCal.setTime(FMDatabase.floorDateToDay(context, day.getTime()));
        endDayCal.setTime(FMDatabase.endOfDay(context, startDayCal.getTime()));
        Date startDay = startDayCal.getTime();
        Date endDay = endDayCal.getTime();

        QueryResults group_result;
        // need to build the track query which will exclude events in which are not in our tracks
        List<String> queryArgs = new ArrayList<String>();
        queryArgs.add(Long.toString(startDay.getTime()/1000));
        queryArgs.add(Long.toString(endDay.getTime()/1000));
        String trackWhereClause = "";
        if(trackMap != null && trackMap.size() > Collections.frequency(trackMap.values(), null)){
            trackWhereClause += " AND tracks.serverId IN (";
            for(String trackId : trackMap.values()){
                if(trackId == null)
                    continue;
                trackWhereClause += "?, ";
                queryArgs.add(String.valueOf(trackId));
            }
            trackWhereClause = trackWhereClause.substring(0, trackWhereClause.length() - 2);
            trackWhereClause += ") ";
        }

        // The joins through eventTracks and tracks leave out events without any track, with or
        // without a track filter; events with no locationDescription can show up as one group with
        // a null title.
        group_result = FMDatabase.getDatabase(context).rawQuery(
                "SELECT DISTINCT events.locationDescription FROM events" +
                        " INNER JOIN eventTracks ON eventTracks.eventId = events.serverId" +
                        " INNER JOIN tracks ON eventTracks.trackId = tracks.serverId" +
                        " WHERE date >= ? AND date < ? AND events.parentId IS NULL AND events.unlisted = 0" +
                        " AND (events.onDemand IS NULL OR events.onDemand = 0)" + trackWhereClause +
                        " ORDER BY events.locationDescription ASC",
                queryArgs.toArray(new String[queryArgs.size()]));

        while (group_result.moveToNext()) {
            EventGroup group = new EventGroup();
            group.title = group_result.getString(0);
            // Every location group is tagged room, though no serverId or boothId is set.
            group.groupType = "room";
            groups.add(group);
        }
        return groups;
    }


    /**
     * This returns a flat list of all child tracks below a particular track.
     */
    public static List<String> getChildTracks(Context context, String trackId){
        // Descendants are gathered depth-first: the direct children come first, then each child's
        // own descendants are appended in turn. Example: track A with children B and C, where B
        // has child D, returns B, C, D.
        ArrayList<String> children = new ArrayList<String>();
        QueryResults childIds = FMDatabase.getDatabase(context).rawQuery("SELECT serverId FROM tracks WHERE parentId = ?", new String[]{trackId});
        while (childIds.moveToNext()) {
            children.add(childIds.getString(0));
        }
        List<String> everything = new ArrayList<String>(children);
        for(String nextTrack : children){
            List<String> nextChildren = getChildTracks(context, nextTrack);
            // The contains check keeps each id once when several paths lead to the same track.
            for(String n : nextChildren){
                if(!everything.contains(n))
                    everything.add(n);
            }
        }
        return everything;
    }


    /**
     * Loads the Event rows the user bookmarked: ids come from the user database (rows flagged
     * deleted and null ids skipped) and are then fetched from CoreAppsDatabase, sorted by date
     * then title. If reading the ids fails, the ids read so far are still used; if the event query
     * fails, the empty list is returned.
     */
    public static List<Event> getBookmarkedEvent(Context context) {
        List<Event> myEvents = new ArrayList<Event>();
        List<String> serverIds = new ArrayList<String>();
        try {
            // isDeleted <> 1 also drops rows where isDeleted is NULL, since a comparison with NULL
            // is not true in SQL.
            Cursor cursor = UserDatabase.getDatabase(context).rawQuery("SELECT scheduleServerId FROM userScheduleItems WHERE isDeleted <> 1 AND scheduleServerId IS NOT NULL", null);
            while(cursor.moveToNext()){
                serverIds.add(cursor.getString(0));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }

        // The event query runs only when there is at least one id, so the IN list is never built
        // from nothing.
        if (serverIds.size() > 0) {
            String sids = Units.joinWithQuotes(serverIds, ",");
            try {
                // joinWithQuotes produces the quoted, comma-separated list for IN; bookmarked ids
                // with no matching event are simply absent from the result.
                myEvents = CoreAppsDatabase.getInstance(context).query(Event.class, "serverId IN (" + sids + ")", null, null, "date ASC, title ASC");
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
        }
        return myEvents;
    }


    /**
     * Returns the same ids getBookmarkedEvent reads, without loading the events; on a failure the
     * ids read so far are returned.
     */
    public static List<String> getBookmarkedEventIds(Context context) {
        List<String> eventIds = new ArrayList<String>();
        try {
            Cursor cursor = UserDatabase.getDatabase(context).rawQuery("SELECT scheduleServerId FROM userScheduleItems WHERE isDeleted <> 1 AND scheduleServerId IS NOT NULL", null);
            while(cursor.moveToNext()){
                eventIds.add(cursor.getString(0));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        return eventIds;
    }




    /**
     * Returns true only when the event has a live survey and is rateable under the current feature
     * flags. eventId drives the survey lookup, the ratable lookup and the parent-session check;
     * eventServerId matters only when non-null, being checked for its own ratable value or
     * clearing rateability depending on the flags.
     */
    public static boolean hasCustomSurvey(Context context, String eventId, String eventServerId){
        // we only want to return true if the survey is live
        // and if its a rateable event
        QueryResults result;
        String surveyId = null;
        try {
            // object level survey
            result = FMDatabase.getDatabase(context).rawQuery("SELECT value FROM objectAttributes WHERE name = 'survey_id' AND objectId = ? AND objectType = 'event' LIMIT 1", new String[]{eventId});
            // moveToFirst is false when the event has no survey_id row, leaving surveyId null so
            // the show-level fallback applies; an exception in this lookup is only printed.
            if (result.moveToFirst()) {
                surveyId = result.getString(0);
            }
            // if there isnt an object level survey, get a show level one
            if (surveyId == null)
                surveyId = SyncEngine.getShowRecord(context).optString("session_survey_id", null);
        } catch (Exception e){
            e.printStackTrace();
        }

        // isLiveSurvey decides liveness for whichever id was found; without a live survey the
        // answer is false regardless of any flag.
        if(surveyId != null && SurveyFragment.isLiveSurvey(context, surveyId)){
            // rateable stays false when sessionRating is off, since only that branch can set it
            // true.
            boolean rateable = false;
            try {
                // we've now established that event does have a live survey
                // next, lets see if its rateable
                if (SyncEngine.isFeatureEnabled(context, "sessionRating", true)) {
                    result = FMDatabase.getDatabase(context).rawQuery("SELECT value FROM objectAttributes WHERE lower(name) = 'ratable' AND objectId = ? LIMIT 1", new String[]{eventId});
                    // A missing ratable row counts as rateable; only a stored value equal to
                    // false, ignoring case, makes the event unrateable. Example: FALSE gives
                    // unrateable, no gives rateable.
                    rateable = !result.moveToFirst()
                            || !"false".equalsIgnoreCase(result.getString(0));
                }

                // Under this flag the subsession id's own ratable value of false vetoes the
                // result, and the two disable flags below are not consulted.
                if (SyncEngine.isFeatureEnabled(context, "rateSubsessionSpeakersAtSessionLevel", false)) {
                    if (eventServerId != null) {
                        result = FMDatabase.getDatabase(context).rawQuery("SELECT value FROM objectAttributes WHERE lower(name) = 'ratable' AND objectId = ? LIMIT 1", new String[]{eventServerId});
                        if (result.moveToFirst()
                                && "false".equalsIgnoreCase(result.getString(0))) {
                            return false;
                        }
                    }
                } else {
                    // With this flag on, any non-null eventServerId makes the event unrateable.
                    if (SyncEngine.isFeatureEnabled(context, "disableRatingsOnSubsessions", false)
                            && eventServerId != null) {
                        rateable = false;
                    }
                    // An event that is the parent of any other event is unrateable under this
                    // flag; LIMIT 1 suffices to detect one child.
                    if (SyncEngine.isFeatureEnabled(context, "disableRatingsOnParentSessions", false)) {
                        result = FMDatabase.getDatabase(context).rawQuery("SELECT serverId FROM events WHERE parentId = ? LIMIT 1", new String[]{eventId});
                        if (result.moveToFirst())
                            return false;
                    }
                }
                return rateable;
            } catch ( Exception e){
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
            // After an exception the value reached before it is returned.
            return rateable;
        }
        return false;
    }

    /**
     * Filters eventIds down, in bulk, to those that can be rated with a live survey. It builds the
     * unratable set for the events (and their parents when rating at session level), admits ids
     * either through the live show-level survey or through live per-event surveys, and finally
     * drops parent sessions or subsessions when the matching disable flags are on. A null or empty
     * input, or sessionRating off, yields an empty list.
     */
    public static List<String> eventsWithCustomSurveys(Context context, List<String> eventIds){
        List<String> validIds = new ArrayList<String>();
        // Nothing is ratable unless sessionRating is enabled
        if(eventIds == null || eventIds.size() < 1 || !SyncEngine.isFeatureEnabled(context, "sessionRating", true))
            return validIds;
        // We're going to start by collecting all sessions which are rateable that have a live survey
        // then checking our parameter eventIds against the list
        JSONObject showRecord = SyncEngine.getShowRecord(context);
        // A show survey that is not live is discarded, which switches to the per-event survey path
        // below.
        String showSurvey = showRecord.optString("session_survey_id", null);
        if(!SurveyFragment.isLiveSurvey(context, showSurvey))
            showSurvey = null;
        boolean rateAtSessionLevel = SyncEngine.isFeatureEnabled(context, "rateSubsessionSpeakersAtSessionLevel", false);

        List<String> parents = null;
        List<String> allEvents = new ArrayList<String>();
        allEvents.addAll(eventIds);
        // Parents of the given events are added so their ratable attributes are also loaded into
        // unratableEvents.
        if(rateAtSessionLevel) {
            parents = generateParents(context, eventIds);
            allEvents.addAll(parents);
        }
        List<String> unratableEvents = generateUnratableSessions(context, allEvents);

        // With a live show-level survey every input id not marked unratable is valid, in input
        // order.
        if(showSurvey != null) {
            // Now we'll go through our parameter list, and remove each unratable event
            // , and assume the rest are ratable
            for(String eventId : eventIds){
                if(!unratableEvents.contains(eventId))
                    validIds.add(eventId);
            }
        } else {
            // We take each event and check if one of the passed events has a unique survey id
            // and isn't unratable
            try {
                // Per-event path: only events with their own survey_id pointing at a live survey
                // are admitted, and the contains checks below keep each id once.
                String sids = Units.joinWithQuotes(eventIds, ",");
                QueryBuilder querybuilder = new QueryBuilder();

                querybuilder.addSelect("oa.objectId");
                querybuilder.addFrom("objectAttributes oa");
                querybuilder.addJoin("JOIN surveys s ON oa.value = s.serverId ");

                querybuilder.append("oa.name = 'survey_id'");
                querybuilder.append("s.live = 1");
                querybuilder.append("objectType = 'event'");
                querybuilder.append("oa.objectId IN ("+sids+")");

                QueryResults result = FMDatabase.getDatabase(context).rawQuery(querybuilder.getQuery(), null);
                while(result.moveToNext()){
                    String resultId = result.getString(0);
                    if(!validIds.contains(resultId) && !unratableEvents.contains(resultId))
                        validIds.add(resultId);
                }
            } catch(Exception e){
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }

            // If were rating at session level, then we also collect the children
            // of the parents that have a live survey
            if(rateAtSessionLevel){
                // Adds events whose parentId is one of the parents and which carry their own live
                // survey; these can include siblings that were not in eventIds.
                try {
                    // parents is non-null here because the same rateAtSessionLevel flag set it
                    // above.
                    String sids = Units.joinWithQuotes(parents, ",");
                    QueryBuilder querybuilder = new QueryBuilder();

                    querybuilder.addSelect("e.serverId");
                    querybuilder.addFrom("events e");
                    querybuilder.addJoin("JOIN objectAttributes oa ON e.serverId = oa.objectId");
                    querybuilder.addJoin("JOIN surveys s ON oa.value = s.serverId ");

                    querybuilder.append("oa.name = 'survey_id'");
                    querybuilder.append("s.live = 1");
                    querybuilder.append("objectType = 'event'");
                    querybuilder.append("e.parentId IN ("+sids+")");

                    QueryResults result = FMDatabase.getDatabase(context).rawQuery(querybuilder.getQuery(), null);
                    while(result.moveToNext()){
                        String resultId = result.getString(0);
                        if(!validIds.contains(resultId) && !unratableEvents.contains(resultId))
                            validIds.add(result.getString(0));
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    FMApplication.handleSilentException(e);
                }
            }
        }

        // These flags apply only when not rating at session level, the same precedence used in
        // eventIsRateable and hasCustomSurvey.
        boolean noSubsessions = SyncEngine.isFeatureEnabled(context, "disableRatingsOnSubsessions", false);
        boolean noSessions = SyncEngine.isFeatureEnabled(context, "disableRatingsOnParentSessions", false);
        if(!rateAtSessionLevel && validIds.size() > 0 && (noSubsessions || noSessions)){
            // Remove parent sessions and/or subsessions, depending on which features are on
            List<String> parentSessions = null;
            // getParentSessions returns the inputs that have at least one child and getSubsessions
            // the inputs that have a parent; each list is fetched only when its flag is on.
            if(noSessions)
                parentSessions = getParentSessions(context, eventIds);
            List<String> children = null;
            if(noSubsessions)
                children = getSubsessions(context, eventIds);

            List<String> filteredValidIds = new ArrayList<String>();
            for(String resultId : validIds){
                // The flag checks come first because each list stays null when its flag is off.
                if(noSessions && parentSessions.contains(resultId))
                    continue;
                if(noSubsessions && children.contains(resultId))
                    continue;
                filteredValidIds.add(resultId);
            }
            validIds = filteredValidIds;
        }

        return validIds;
    }

    /**
     * Retrieves all events whose "ratable" attribute is false.
     * @return List<String> event ID of events which need to be removed from display
     */

    public static ArrayList<String> generateUnratableSessions(Context context){
        // Unlike the overload below, this scans the ratable rows of all events, and it returns an
        // empty list when sessionRating is off.
        ArrayList<String> unratableArray = new ArrayList<String>();
        if(!SyncEngine.isFeatureEnabled(context, "sessionRating", true))
            return unratableArray;
        // name is lowercased so Ratable or RATABLE rows also match; the value test is done in Java
        // below, so NULL values are skipped.
        QueryResults unratableResult = FMDatabase.getDatabase(context).rawQuery("SELECT objectId, value FROM objectAttributes WHERE lower(name) = 'ratable' AND objectType = 'event'", null);
        while (unratableResult.moveToNext()) {
            String value = unratableResult.getString(1);
            String objectid = unratableResult.getString(0);
            if (value != null && value.equalsIgnoreCase("false"))
                unratableArray.add(objectid);
        }
        return unratableArray;
    }

    /**
     * Same test limited to the given ids. When sessionRating is off the input list itself is
     * returned rather than a new list; eventsWithCustomSurveys returns early in that case and
     * never calls this.
     */
    public static List<String> generateUnratableSessions(Context context, List<String> events){
        if(!SyncEngine.isFeatureEnabled(context, "sessionRating", true))
            return events;
        ArrayList<String> unratableArray = new ArrayList<String>();
        String sids = Units.joinWithQuotes(events, ",");
        QueryResults unratableResult = FMDatabase.getDatabase(context).rawQuery("SELECT objectId, value FROM objectAttributes WHERE lower(name) = 'ratable' AND objectType = 'event' AND objectId IN ("
                + sids + ")", null);
        while (unratableResult.moveToNext()) {
            String value = unratableResult.getString(1);
            String objectid = unratableResult.getString(0);
            if (value != null && value.equalsIgnoreCase("false")){
                unratableArray.add(objectid);
            }
        }
        return unratableArray;
    }

    /**
     * Returns the distinct parent ids of the given events in first-seen order; events without a
     * parent contribute nothing, and a null or empty input returns an empty list without querying.
     */
    public static List<String> generateParents(Context context, List<String> subsessions){
        List<String> parents = new ArrayList<String>();
        if(subsessions != null && subsessions.size() > 0) {
            String sids = Units.joinWithQuotes(subsessions, ",");
            try {
                QueryBuilder querybuilder = new QueryBuilder();

                querybuilder.addSelect("parentId");
                querybuilder.addFrom("events");
                querybuilder.append("parentId IS NOT NULL");
                querybuilder.append("serverId IN (" + sids + ")");

                QueryResults parents_results = FMDatabase.getDatabase(context).rawQuery(querybuilder.getQuery(), null);
                while (parents_results.moveToNext()) {
                    String parentid = parents_results.getString(0);
                    if (!parents.contains(parentid))
                        parents.add(parentid);
                }
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
        }
        return parents;
    }

    /**
     * Returns those of the given ids that are the parent of at least one event; GROUP BY yields
     * one row per parent and the contains check guards against repeats as well.
     */
    public static List<String> getParentSessions(Context context, List<String> sessions){
        List<String> parents = new ArrayList<String>();
        if(sessions != null && sessions.size() > 0) {
            String sids = Units.joinWithQuotes(sessions, ",");
            try {
                QueryBuilder querybuilder = new QueryBuilder();

                querybuilder.addSelect("parentId");
                querybuilder.addFrom("events");
                querybuilder.append("parentId IN ("+sids+")");
                querybuilder.addGroup("parentId");

                QueryResults parents_results = FMDatabase.getDatabase(context).rawQuery(querybuilder.getQuery(), null);
                while (parents_results.moveToNext()) {
                    String parentid = parents_results.getString(0);
                    if (!parents.contains(parentid))
                        parents.add(parentid);
                }
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }

        }
        return parents;
    }

    /**
     * Returns those of the given ids that have a parent, each once, or an empty list for a null or
     * empty input.
     */
    public static List<String> getSubsessions(Context context,  List<String> sessions){
        List<String> subsessions = new ArrayList<String>();
        if(sessions != null && sessions.size() > 0) {
            String sids = Units.joinWithQuotes(sessions, ",");
            try {
                QueryBuilder querybuilder = new QueryBuilder();

                querybuilder.addSelect("serverId");
                querybuilder.addFrom("events");
                querybuilder.append("parentId IS NOT NULL");
                querybuilder.append("serverId IN ("+sids+")");

                QueryResults subsession_results = FMDatabase.getDatabase(context).rawQuery(querybuilder.getQuery(), null);
                while (subsession_results.moveToNext()) {
                    String subid = subsession_results.getString(0);
                    if (!subsessions.contains(subid))
                        subsessions.add(subid);
                }
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
        }

        return subsessions;
    }

    /**
     * Returns the survey to show for an event: its own survey_id if that survey is live, else the
     * show's session_survey_id if live, else null. Unlike hasCustomSurvey, the object-level
     * liveness test is in SQL (s.live = 1), so a non-live object survey falls through to the show
     * survey.
     */
    public static String getSurveyId(Context context, String eventId){
        String surveyId = null;
        try {
            // object level survey
            QueryResults result = FMDatabase.getDatabase(context).rawQuery("SELECT s.serverId FROM surveys s JOIN objectAttributes oa ON s.serverId = oa.value WHERE oa.name = 'survey_id' AND oa.objectType = 'event' AND s.live = 1 AND oa.objectId = ?", new String[]{eventId});
            if (result.moveToFirst())
                surveyId = result.getString(0);
            if(surveyId != null && surveyId.length() >= 1)
                return surveyId;
            // otherwise fall back to the show level survey, if it is live
            String showSurveyId = SyncEngine.getShowRecord(context).optString("session_survey_id", null);
            if(showSurveyId != null && showSurveyId.length() > 0 && SurveyFragment.isLiveSurvey(context, showSurveyId))
                return showSurveyId;
        } catch (Exception e){
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        return surveyId;
    }

    /**
     * Checks run in precedence order: sessionRating off, then an explicit ratable value of false,
     * then rateSubsessionSpeakersAtSessionLevel which accepts everything left, then the two
     * disable flags. Unlike hasCustomSurvey, surveys are not considered at all.
     */
    public static boolean eventIsRateable(Context context, String eventId){
        // First if sessionRating isn't on, nothing is rateable
        if(!SyncEngine.isFeatureEnabled(context, "sessionRating", true))
            return false;

        // check if the event has specifically been marked ratable or not
        QueryResults result = FMDatabase.getDatabase(context).rawQuery("SELECT value FROM objectAttributes WHERE lower(name) = 'ratable' AND objectId = ? LIMIT 1", new String[]{eventId});
        if(result.moveToFirst() && "false".equalsIgnoreCase(result.getString(0)))
            return false;

        // If rating is on objects and subsession rating is on object,
        // then we dont care about the rest of this
        if(SyncEngine.isFeatureEnabled(context, "rateSubsessionSpeakersAtSessionLevel", false))
            return true;

        // The query returns a row only when the event has a parent, so under this flag any
        // subsession is unrateable.
        if(SyncEngine.isFeatureEnabled(context, "disableRatingsOnSubsessions", false) && FMDatabase.queryHasResults(context, "SELECT parentId FROM events WHERE serverId = ? AND parentId IS NOT NULL LIMIT 1", new String[]{eventId}))
            return false;

        // Any event naming this one as its parent makes it a parent session, unrateable under this
        // flag.
        if(SyncEngine.isFeatureEnabled(context, "disableRatingsOnParentSessions", false) && FMDatabase.queryHasResults(context, "SELECT serverId FROM events WHERE parentId = ? LIMIT 1", new String[]{eventId}))
            return false;

        return true;
    }

    /**
     * Returns the rows for the on-demand list: top-level listed events with onDemand = 1 and eight
     * display columns, sorted by sortText then title. tracks must not be null since it is iterated
     * directly. A room id selects that booth's on-demand events and skips every other filter.
     */
    public static QueryResults eventsOnDemand(Context context, List<String> tracks, String sessions, List<String> filters, String roomId){
        List<String> validTracks = new ArrayList<String>();
        StringBuilder extraWhere = new StringBuilder();
        for(String t : tracks){
            if(t != null){
                validTracks.add(t);
            }
        }

        // The booth id is bound as the query's only argument; sessions and filters are not used in
        // this mode.
        if(roomId != null){
            // booth assignments is more complex
            return FMDatabase.getDatabase(context).rawQuery("SELECT DISTINCT events.serverId, events.title, events.date" +
                            ", events.duration, events.locationDescription, events.rowColor, events.listCellDefinition, events.onDemand" +
                            " FROM events" +
                            " INNER JOIN boothAssignments ON boothAssignments.assignedId = events.serverId" +
                            " WHERE events.parentId is NULL" +
                            " AND events.unlisted = 0" +
                            " AND onDemand = 1" +
                            " AND boothAssignments.boothId = ?" +
                            " ORDER BY events.sortText, UPPER(events.title)" , new String[]{ roomId });
        }
        // if the feature is enabled, add the where clause to filter event types
        if(SyncEngine.isFeatureEnabled(context, "EventFiltering", false)) {
            // Same type rule as elsewhere: a real type filters on it, a null or empty one keeps
            // only untyped events.
            if (sessions != null && sessions.length() >= 1) {
                // we have a real type, and just need to query for it
                extraWhere.append(" AND events.type = '");
                extraWhere.append(sessions.replace("'", "''"));
                extraWhere.append("' ");
            } else {
                // we have an empty filter type. we need to get all sessions that have NO filter
                extraWhere.append(" AND events.type IS NULL ");
            }
        }

        // filters widen rather than narrow: each filter id is matched on its own in a one-element
        // list and its ids are added to the track matches.
        if(validTracks.size() > 0){
            // Get the schedules matching our tracks
            Set<String> scheduleItemIds = FMDatabaseConveniences.schedulesMatchingTracks(context, validTracks, sessions);
            // If we have some datapoints for our second query, lets go ahead and get them
            if(filters != null && filters.size() > 0){
                for(String f : filters){
                    List<String> tempFilter = new ArrayList<String>();
                    tempFilter.add(f);
                    Set<String> queryResults = FMDatabaseConveniences.schedulesMatchingTracks(context, tempFilter, sessions);
                    scheduleItemIds.addAll(queryResults);
                }
            }
            // only add schedule filters if we found some
            if(scheduleItemIds.size() > 0) {
                String sids = "";
                for (String scheduleServerId : scheduleItemIds) {
                    if (sids.length() > 0) {
                        sids += ",";
                    }
                    sids += ("'" + scheduleServerId.replace("'", "''") + "'");
                }
                extraWhere.append(" AND events.serverId IN ");
                extraWhere.append("(" + sids + ")");
            }
            return FMDatabase.getDatabase(context).rawQuery("SELECT serverId, title, date, duration" +
                            ", locationDescription, rowColor, listCellDefinition, onDemand" +
                            " FROM events" +
                            " WHERE parentId IS NULL " + extraWhere.toString() +
                            " AND unlisted = 0" +
                            " AND onDemand = 1" +
                            " ORDER BY sortText, title", null);
        } else {
            // Without tracks the same query runs with only the type clause in extraWhere.
            return FMDatabase.getDatabase(context).rawQuery("SELECT serverId, title, date, duration" +
                            ", locationDescription, rowColor, listCellDefinition, onDemand" +
                            " FROM events" +
                            " WHERE parentId IS NULL " + extraWhere.toString() +
                            " AND unlisted = 0" +
                            " AND onDemand = 1" +
                            " ORDER BY sortText, title", null);
        }
    }

    /**
     * Returns the rows for the dated schedule list, with the same eight columns as eventsOnDemand
     * but excluding on-demand events. The mode is chosen in order: by room on the day, by overlap
     * with one event's time window (the day is then unused), otherwise by type, tracks and filters
     * on the day. tracks must not be null.
     */
    public static QueryResults eventsOnDay(Context context, Date day, List<String> tracks, String sessions, List<String> filters, String roomId, String eventId){
        List<String> validTracks = new ArrayList<String>();
        StringBuilder extraWhere = new StringBuilder();
        for(String t : tracks){
            if(t != null){
                validTracks.add(t);
            }
        }

        // get one morning's date and one the next morning to get all events on this day
        Calendar eventDate = GregorianCalendar.getInstance(FMDatabase.getTimeZone(context));
        // The end bound is the next local midnight plus one millisecond; the start bound is day
        // exactly as given. Example: day 3 March 00:00:00.001, as getEventDays produces, gives an
        // end of 4 March 00:00:00.001, and dividing both by 1000 truncates to whole seconds, so
        // SQL sees midnight to the next midnight with the end excluded.
        eventDate.setTimeInMillis(day.getTime());
        eventDate.add(Calendar.DAY_OF_MONTH, 1);
        eventDate.set(Calendar.HOUR_OF_DAY, 0);
        eventDate.set(Calendar.MINUTE, 0);
        eventDate.set(Calendar.SECOND, 0);
        eventDate.set(Calendar.MILLISECOND, 1);
        Date endOfDay = eventDate.getTime();

        if(roomId != null){
            // The arguments follow the placeholders: start seconds, end seconds, then the booth
            // id.
            return FMDatabase.getDatabase(context).rawQuery("SELECT DISTINCT events.serverId, events.title, events.date" +
                            ", events.duration, events.locationDescription, events.rowColor, events.listCellDefinition, events.onDemand" +
                            " FROM events" +
                            " INNER JOIN boothAssignments ON boothAssignments.assignedId = events.serverId" +
                            " WHERE events.parentId is NULL" +
                            " AND events.unlisted = 0" +
                            " AND date >= ?"+
                            " AND date < ?" +
                            " AND boothAssignments.boothId = ?" +
                            " AND (onDemand IS NULL OR onDemand = 0)" + // dont want on demand
                            " ORDER BY events.date, events.sortText, UPPER(events.title)" , new String[]{ Long.toString(day.getTime()/1000), Long.toString(endOfDay.getTime()/1000), roomId });
        } else if (eventId != null) {
            // Uses the same window and overlap rule as the event mode of getEventDays, so the rows
            // can span other days.
            QueryResults result = FMDatabase.getDatabase(context).rawQuery("SELECT * FROM events WHERE serverId = ?", new String[]{eventId});

            Long dateLong = 0l;
            Long endDateLong = 0l;
            if(result != null && result.moveToNext()){
                dateLong = result.getLong(result.getColumnIndex("date"));
                endDateLong = (result.getLong(result.getColumnIndex("duration")) * 60) + dateLong;
            }
            String dateStr = Long.toString(dateLong);
            String endDateStr = Long.toString(endDateLong);

            String query = "SELECT DISTINCT events.serverId, events.title, events.date, events.duration" +
                    ", events.locationDescription, events.rowColor, events.listCellDefinition, events.onDemand FROM events" +
                    " WHERE (events.unlisted = 0 OR events.unlisted IS NULL)" +
                    " AND events.parentId is NULL" +
                    " AND (onDemand IS NULL OR onDemand = 0)" +
                    " AND ( (date + (duration * 60) >= "+ dateStr + " AND date + (duration * 60) <= "+endDateStr+")" + // within
                    " OR (date >= "+ dateStr + " AND date <= "+endDateStr+")" + // overlapping start
                    " OR (date <= "+ dateStr + " AND date + (duration * 60) >= "+endDateStr+") )" + // overlapping end
                    " ORDER BY date, sortText";
            return FMDatabase.getDatabase(context).rawQuery(query, null);
        }

        // if the feature is enabled, add the where clause to filter event types
        if(SyncEngine.isFeatureEnabled(context, "EventFiltering", false)) {
            if (sessions != null && sessions.length() >= 1) {
                // we have a real type, and just need to query for it
                extraWhere.append(" AND events.type = '");
                extraWhere.append(sessions.replace("'", "''"));
                extraWhere.append("' ");
            } else {
                // we have an empty filter type. we need to get all sessions that have NO filter
                extraWhere.append(" AND events.type IS NULL ");
            }
        }

        // Track, filter and id handling is the same as in eventsOnDemand, with the day bounds
        // added.
        if(validTracks.size() > 0){
            // Get the schedules matching our tracks
            Set<String> scheduleItemIds = FMDatabaseConveniences.schedulesMatchingTracks(context, validTracks, sessions);
            // If we have some datapoints for our second query, lets go ahead and get them
            if(filters != null && filters.size() > 0){
                for(String f : filters){
                    List<String> tempFilter = new ArrayList<String>();
                    tempFilter.add(f);
                    Set<String> queryResults = FMDatabaseConveniences.schedulesMatchingTracks(context, tempFilter, sessions);
                    scheduleItemIds.addAll(queryResults);
                }
            }
            // only add schedule filters if we found some
            if(scheduleItemIds.size() > 0) {
                String sids = "";
                for (String scheduleServerId : scheduleItemIds) {
                    if (sids.length() > 0) {
                        sids += ",";
                    }
                    sids += ("'" + scheduleServerId.replace("'", "''") + "'");
                }
                extraWhere.append(" AND events.serverId IN ");
                extraWhere.append("(" + sids + ")");
            }
            // The two date bounds are bound as arguments, while the type and id filters are
            // inlined through extraWhere.
            return FMDatabase.getDatabase(context).rawQuery("SELECT serverId, title, date, duration" +
                            ", locationDescription, rowColor, listCellDefinition, onDemand" +
                            " FROM events WHERE date >= ?" +
                            " AND date < ?" +
                            " AND parentId IS NULL " + extraWhere.toString() +
                            " AND unlisted = 0" +
                            " AND (onDemand IS NULL OR onDemand = 0)" + // dont want on demand
                            " ORDER BY date, sortText, title", new String[]{ Long.toString(day.getTime()/1000), Long.toString(endOfDay.getTime()/1000)});
        } else {
            return FMDatabase.getDatabase(context).rawQuery("SELECT serverId, title, date, duration" +
                            ", locationDescription, rowColor, listCellDefinition, onDemand" +
                            " FROM events WHERE date >= ?" +
                            " AND date < ?" +
                            " AND parentId IS NULL " + extraWhere.toString() +
                            " AND unlisted = 0" +
                            " AND (onDemand IS NULL OR onDemand = 0)" + // dont want on demand
                            " ORDER BY date, sortText, title", new String[]{ Long.toString(day.getTime()/1000), Long.toString(endOfDay.getTime()/1000) });
        }
    }
}
