/*
 * Static helpers for deciding whether a proposed time range overlaps anything the user already has
 * booked, and for telling the user about it. The three conflict methods share one scan:
 * non-deleted dated rows of userScheduleItems, then every non-declined meeting from
 * MeetingManager, each tested for overlap with the requested range in whole seconds.
 * scheduleConflictCheck only shows a Toast, hasScheduleConflict returns a boolean at the first
 * overlap, and displayScheduleConflictDialog asks the user and runs a caller-supplied Runnable for
 * the answer. A separate helper reports whether the Android calendar provider package is present.
 */
package com.talnora.android.followme.Conveniences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.MeetingBlock;
import com.talnora.android.followme.DataTypes.MeetingObject;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.MeetingManager;
import com.talnora.android.followme.ScheduleDataSource;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Temporal;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class Scheduling {
    /**
     * Callback for a booked slot, carrying the block plus an exhibitor server id and attendee id;
     * nothing in this class calls it.
     */
    public interface ScheduleListener {
        public void eventScheduled(MeetingBlock slot, String exhibitorServerId, String attendeeId);
    }
    
    /**
     * Convenience overload that passes null for scheduleServerIdToIgnore, so no row or meeting is
     * skipped by server id; rows whose calendar is already scheduled are still skipped.
     */
    public static void scheduleConflictCheck(Date scheduleStart, Date scheduleEnd, String rowIdToIgnore, Context context) {
        // where scheduleStart and scheduleEnd are Date objects and rowIdToIgnore is the rowid in the database of the entry we're replacing, rather than counting as a conflict
        // pass null if you're not replacing anything
        scheduleConflictCheck(scheduleStart, scheduleEnd, rowIdToIgnore, context, null);
    }

    /**
     * Counts every overlapping item and meeting and, if any, shows one long Toast; nothing is
     * returned, so callers that need a yes/no answer use hasScheduleConflict instead.
     */
    public static void scheduleConflictCheck(Date scheduleStart, Date scheduleEnd, String rowIdToIgnore, Context context, String scheduleServerIdToIgnore) {
        boolean foundCollision = false;
        Date itemStart = new Date();
        Date itemEnd = new Date();
        // The formatter is set to the event database's time zone so the times in the message read
        // in the event's local time, not the device's.
        SimpleDateFormat timeFormat = Temporal.getTimeFormat(context);
        timeFormat.setTimeZone(FMDatabase.getTimeZone(context));
        String collisionName = "";
        int collisionCount = 0;
        SQLiteDatabase db = UserDatabase.getDatabase(context);

        // Converted to whole seconds because userScheduleItems.date is compared in seconds;
        // integer division drops the milliseconds, e.g. 1700000000999 ms becomes 1700000000.
        Long scheduleStartTs = scheduleStart.getTime()/1000;
        Long scheduleEndTs = scheduleEnd.getTime()/1000;
        Cursor cursor = null;
        ScheduleDataSource dataSource = new ScheduleDataSource(context);
        // Fetched once before the scan; unlike the other two methods, this one also skips table
        // rows whose scheduleServerId appears in this list.
        List<String> calendarIdArray = dataSource.scheduledBookmarkIds();

        try {
            // An empty string is treated the same as null, giving the query with no rowid filter.
            if (rowIdToIgnore != null && !rowIdToIgnore.isEmpty()) {
                // The row being replaced is excluded in SQL; IS NOT is used so the comparison
                // still yields a true/false result where a NULL could be involved. Soft-deleted
                // rows and rows with no positive date are never considered.
                cursor = db.rawQuery("SELECT date, duration, name, scheduleServerId FROM userScheduleItems WHERE rowid IS NOT ? AND (isDeleted IS NULL OR isDeleted <> 1) AND date >0", new String[] {rowIdToIgnore});
            } else {
                cursor = db.rawQuery("SELECT date, duration, name, scheduleServerId FROM userScheduleItems WHERE  (isDeleted IS NULL OR isDeleted <> 1) AND date >0", null);
            }
            while (cursor.moveToNext()) {
                // isNull is checked first so rows with no scheduleServerId are never matched
                // against the ignore id or the calendar list and always fall through to the
                // overlap test.
                if (!cursor.isNull(3) && scheduleServerIdToIgnore!=null && scheduleServerIdToIgnore.equals(cursor.getString(3))) {
                    // skip this row, it's part of a calendar being edited
                } else if (!cursor.isNull(3) && calendarIdArray.contains(cursor.getString(3))) {
                    // skip this row, its parent calendar has been scheduled
                } else {
                    Long itemStartTs = cursor.getLong(cursor.getColumnIndex("date"));
                    // duration is stored in minutes, so it is scaled to seconds; a row at 36000
                    // with duration 30 ends at 37800.
                    Long itemEndTs=itemStartTs + cursor.getLong(cursor.getColumnIndex("duration"))*60;
                    // Half-open overlap test: ranges that only touch do not clash. With that item
                    // (36000 to 37800), a request of 37800 to 39600 fails 37800 < 37800, so no
                    // conflict; a request of 37700 to 39600 passes both sides.
                    if (itemStartTs < scheduleEndTs && scheduleStartTs < itemEndTs) {
                        // The calendar round trip gives back a Date for the same instant; the zone
                        // that matters for display is the one set on timeFormat.
                        GregorianCalendar itemStartCalendar = new GregorianCalendar(FMDatabase.getTimeZone(context));
                        itemStartCalendar.setTime(new Date(itemStartTs * 1000));
                        itemStart = itemStartCalendar.getTime();
                        GregorianCalendar itemEndCalendar = new GregorianCalendar(FMDatabase.getTimeZone(context));
                        itemEndCalendar.setTime(new Date(itemEndTs * 1000));
                        itemEnd = itemEndCalendar.getTime();
                        // A blank name is replaced by a generic label so the message never reads
                        // "contains  between".
                        if (cursor.getString(2).length() == 0) {
                            collisionName = "an event";
                        } else {
                            collisionName = cursor.getString(2);
                        }
                        foundCollision = true;
                        // The count spans both the table and the meetings; with several hits only
                        // the count is shown, so collisionName, itemStart and itemEnd end up
                        // holding just the last overlap found.
                        collisionCount++;
                    }
                }

            }
        } catch (Exception e) {
            // A failure in the table scan is reported silently and the method still goes on to
            // check meetings with whatever was counted so far.
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        } finally {
            if (cursor != null)    cursor.close();
        }
        try {
            // The ignore id is compared against both the meeting's clientId and serverId, so a
            // hold being edited is skipped whichever id the caller has.
            for (MeetingObject meeting : MeetingManager.getAllMeetingObjects(context)) {

                // skip the meeting hold we're editing, if applicable.
            	// Skip declined meetings...
                if ("declined".equals(meeting.status) ||
                        (scheduleServerIdToIgnore!=null && (scheduleServerIdToIgnore.equals(meeting.clientId) || scheduleServerIdToIgnore.equals(meeting.serverId)))) {
                }else {
	                Long meetingStartTs = meeting.start.getTime()/1000;
	                // duration is cast to long before multiplying so the minute-to-second scaling
	                // is done in long arithmetic, matching the table branch.
	                Long meetingEndTs=meetingStartTs + ((long)meeting.duration)*60;
	
	                // Same half-open overlap rule as for table rows.
	                if (meetingStartTs < scheduleEndTs && scheduleStartTs < meetingEndTs) {
	                    GregorianCalendar meetingStartCalendar = new GregorianCalendar(FMDatabase.getTimeZone(context));
	                    meetingStartCalendar.setTime(new Date(meetingStartTs * 1000));
	                    itemStart = meetingStartCalendar.getTime();
	                    GregorianCalendar meetingEndCalendar = new GregorianCalendar(FMDatabase.getTimeZone(context));
	                    meetingEndCalendar.setTime(new Date(meetingEndTs * 1000));
	                    itemEnd = meetingEndCalendar.getTime();
	                    if (meeting.subject == null || meeting.subject.length() < 1) {
	                        collisionName = "a meeting";
	                    } else {
	                        collisionName = meeting.subject;
	                    }
	                    foundCollision = true;
	                    collisionCount++;
	                }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        

        // With one collision the message names the item and its own times; with more it gives the
        // count and the requested range instead, e.g. "2 events between 10:00 and 11:00".
        if (foundCollision) {
            String msg = SyncEngine.localizeString(context, "Your schedule already contains") + " ";
            if (collisionCount > 1) {
                msg += collisionCount + " " + SyncEngine.localizeString(context, "events") + " " + SyncEngine.localizeString(context, "between") + " " + timeFormat.format(scheduleStart) + " " + SyncEngine.localizeString(context, "and") + " " + timeFormat.format(scheduleEnd);
            } else {
                msg += collisionName + " " + SyncEngine.localizeString(context, "between") + " " + timeFormat.format(itemStart) + " " + SyncEngine.localizeString(context, "and") + " " + timeFormat.format(itemEnd);
            }
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true at the first overlap found in either source, false otherwise. It uses the same
     * filters as displayScheduleConflictDialog, so it does not skip rows whose calendar is in
     * scheduledBookmarkIds as scheduleConflictCheck does.
     */
    public static boolean hasScheduleConflict(Context context, Date scheduleStart, Date scheduleEnd, String rowIdToIgnore, String scheduleServerIdToIgnore) {
        SimpleDateFormat timeFormat = Temporal.getTimeFormat(context);
        timeFormat.setTimeZone(FMDatabase.getTimeZone(context));
        SQLiteDatabase db = UserDatabase.getDatabase(context);

        Long scheduleStartTs = scheduleStart.getTime()/1000;
        Long scheduleEndTs =     scheduleEnd.getTime()/1000;
        Cursor cursor = null;

        try {
            // Same rowid exclusion as in scheduleConflictCheck; an empty id means no row is
            // excluded.
            if (rowIdToIgnore != null && !rowIdToIgnore.isEmpty()) {
                cursor = db.rawQuery("SELECT date, duration, name, scheduleServerId FROM userScheduleItems WHERE rowid IS NOT ? AND (isDeleted IS NULL OR isDeleted <> 1) AND date >0", new String[] {rowIdToIgnore});
            } else {
                cursor = db.rawQuery("SELECT date, duration, name, scheduleServerId FROM userScheduleItems WHERE  (isDeleted IS NULL OR isDeleted <> 1) AND date >0", null);
            }
            while (cursor.moveToNext()) {
                if (!cursor.isNull(3) && scheduleServerIdToIgnore!=null && scheduleServerIdToIgnore.equals(cursor.getString(3))) {
                    // skip
                } else {
                    Long itemStartTs = cursor.getLong(cursor.getColumnIndex("date"));
                    Long itemEndTs=itemStartTs + cursor.getLong(cursor.getColumnIndex("duration"))*60;
                    if (itemStartTs < scheduleEndTs && scheduleStartTs < itemEndTs) {
                        GregorianCalendar itemStartCalendar = new GregorianCalendar(FMDatabase.getTimeZone(context));
                        itemStartCalendar.setTime(new Date(itemStartTs * 1000));
                        GregorianCalendar itemEndCalendar = new GregorianCalendar(FMDatabase.getTimeZone(context));
                        itemEndCalendar.setTime(new Date(itemEndTs * 1000));
                        // Returning from inside the try still runs the finally block, so the
                        // cursor is closed before the result reaches the caller.
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // An exception during the table scan is reported and the meeting scan still runs, so a
            // database failure alone yields false unless a meeting overlaps.
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        try {
            for (MeetingObject meeting : MeetingManager.getAllMeetingObjects(context)) {

                // skip the meeting hold we're editing, if applicable.
            	// Skip declined meetings...
                if ("declined".equals(meeting.status) || (scheduleServerIdToIgnore!=null && (scheduleServerIdToIgnore.equals(meeting.clientId) || scheduleServerIdToIgnore.equals(meeting.serverId)))) {
                } else {
	                // Meeting start is held as a Date, so it is reduced to seconds to compare with
	                // the requested range.
	                Long meetingStartTs = meeting.start.getTime()/1000;
	                Long meetingEndTs=meetingStartTs + ((long)meeting.duration)*60;
	
	                if (meetingStartTs < scheduleEndTs && scheduleStartTs < meetingEndTs) {
	                    GregorianCalendar meetingStartCalendar = new GregorianCalendar(FMDatabase.getTimeZone(context));
	                    meetingStartCalendar.setTime(new Date(meetingStartTs * 1000));
	                    GregorianCalendar meetingEndCalendar = new GregorianCalendar(FMDatabase.getTimeZone(context));
	                    meetingEndCalendar.setTime(new Date(meetingEndTs * 1000));
	                    return true;
	                }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        // Reached only when neither source overlapped, or both scans failed before finding an
        // overlap.
        return false;
    }

    /**
     * Check for a schedule conflict for a date range and, if one is found, ask the user whether to add anyway.
     * 
     * @param context - The context for this app
     * @param scheduleStart - The start time of the schedule object.
     * @param scheduleEnd - The end time of the schedule object.
     * @param rowIdToIgnore - The rowId in the schedule table of a row I'm editing, so I can skip checking it.
     * @param scheduleServerIdToIgnore - The scheduleServerId of a row in the table which I'm editing so I can skip checking it.
     * @param onConfirm - A runnable to execute if the user chooses to add anyway.
     * @param onCancel - A runnable to execute if the user declines.
     */
    public static void displayScheduleConflictDialog(final Context context, Date scheduleStart, Date scheduleEnd,
                                                     String rowIdToIgnore, String scheduleServerIdToIgnore,
                                                     final Runnable onConfirm, final Runnable onCancel) {
        // If nothing overlaps, no dialog is shown and neither Runnable runs, so the caller has to
        // go ahead with the add itself in that case.
        boolean foundCollision = false;
        Date itemStart = new Date();
        Date itemEnd = new Date();
        SimpleDateFormat timeFormat = Temporal.getTimeFormat(context);
        timeFormat.setTimeZone(FMDatabase.getTimeZone(context));
        String collisionName = "";
        int collisionCount = 0;
        SQLiteDatabase db = UserDatabase.getDatabase(context);

        // Both bounds are in seconds, matching the table's date column and the meeting timestamps
        // built below.
        Long scheduleStartTs = scheduleStart.getTime()/1000;
        Long scheduleEndTs = scheduleEnd.getTime()/1000;
        Cursor cursor = null;

        try {
            if (rowIdToIgnore != null && !rowIdToIgnore.isEmpty()) {
                cursor = db.rawQuery("SELECT date, duration, name, scheduleServerId FROM userScheduleItems WHERE rowid IS NOT ? AND (isDeleted IS NULL OR isDeleted <> 1) AND date >0", new String[] {rowIdToIgnore});
            } else {
                cursor = db.rawQuery("SELECT date, duration, name, scheduleServerId FROM userScheduleItems WHERE  (isDeleted IS NULL OR isDeleted <> 1) AND date >0", null);
            }

            // Unlike scheduleConflictCheck, rows belonging to already scheduled calendars are
            // counted here, matching hasScheduleConflict.
            while (cursor.moveToNext()) {
                if (!cursor.isNull(3) && scheduleServerIdToIgnore!=null && scheduleServerIdToIgnore.equals(cursor.getString(3))) {
                    // skip
                } else {
                    Long itemStartTs = cursor.getLong(cursor.getColumnIndex("date"));
                    Long itemEndTs=itemStartTs + cursor.getLong(cursor.getColumnIndex("duration"))*60;
                    if (itemStartTs < scheduleEndTs && scheduleStartTs < itemEndTs) {
                        GregorianCalendar itemStartCalendar = new GregorianCalendar(FMDatabase.getTimeZone(context));
                        itemStartCalendar.setTime(new Date(itemStartTs * 1000));
                        itemStart = itemStartCalendar.getTime();
                        GregorianCalendar itemEndCalendar = new GregorianCalendar(FMDatabase.getTimeZone(context));
                        itemEndCalendar.setTime(new Date(itemEndTs * 1000));
                        itemEnd = itemEndCalendar.getTime();
                        // A blank event name falls back to a generic label for the single-conflict
                        // message.
                        if (cursor.getString(2).length() == 0) {
                            collisionName = "an event";
                        } else {
                            collisionName = cursor.getString(2);
                        }
                        foundCollision = true;
                        collisionCount++;
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        try {
            for (MeetingObject meeting : MeetingManager.getAllMeetingObjects(context)) {

                // skip the meeting hold we're editing, if applicable.
            	// Skip declined meetings...
                if ("declined".equals(meeting.status) || (scheduleServerIdToIgnore!=null && (scheduleServerIdToIgnore.equals(meeting.clientId) || scheduleServerIdToIgnore.equals(meeting.serverId)))) {
                } else {
	                // Declined meetings and the hold being edited were filtered out above; all
	                // others are tested.
	                Long meetingStartTs = meeting.start.getTime()/1000;
	                Long meetingEndTs=meetingStartTs + ((long)meeting.duration)*60;
	
	                if (meetingStartTs < scheduleEndTs && scheduleStartTs < meetingEndTs) {
	                    GregorianCalendar meetingStartCalendar = new GregorianCalendar(FMDatabase.getTimeZone(context));
	                    meetingStartCalendar.setTime(new Date(meetingStartTs * 1000));
	                    itemStart = meetingStartCalendar.getTime();
	                    GregorianCalendar meetingEndCalendar = new GregorianCalendar(FMDatabase.getTimeZone(context));
	                    meetingEndCalendar.setTime(new Date(meetingEndTs * 1000));
	                    itemEnd = meetingEndCalendar.getTime();
	                    if (meeting.subject == null || meeting.subject.length() < 1) {
	                        // A meeting with a null or empty subject is named generically.
	                        collisionName = "a meeting";
	                    } else {
	                        collisionName = meeting.subject;
	                    }
	                    foundCollision = true;
	                    collisionCount++;
	                }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            // Meeting-load failures are reported silently; the dialog still appears if table rows
            // overlapped.
            FMApplication.handleSilentException(e);
        }
        

        // The message is built with spaces added between localized fragments, so each fragment is
        // looked up without surrounding spaces.
        if (foundCollision) {
            String msg = SyncEngine.localizeString(context, "Your schedule already contains");
            StringBuilder sb = new StringBuilder(msg);
            if (collisionCount > 1) {
                sb.append(" ").append(collisionCount);
                sb.append(" ").append(SyncEngine.localizeString(context, "events")).append(" ");
                // With several overlaps, the requested range is shown rather than the last
                // overlap's times.
                itemStart = scheduleStart;
                itemEnd = scheduleEnd;
            } else {
                sb.append(" ").append(collisionName).append(" ");
            }
            sb.append(SyncEngine.localizeString(context, "between")).append(" ");
            // The times shown come from itemStart and itemEnd: the one overlapping item's, or with
            // several the requested range, as scheduleConflictCheck shows it.
            sb.append(timeFormat.format(itemStart)).append(" ").append(SyncEngine.localizeString(context, "and")).append(" ");
            // The question about adding anyway is appended to the conflict description, giving one
            // sentence for the dialog body.
            sb.append(timeFormat.format(itemEnd)).append(" ").append(SyncEngine.localizeString(context, "Would you like to add this anyway")).append("?");

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(SyncEngine.localizeString(context, "Scheduling Conflict"));
            builder.setMessage(sb.toString());
            // The positive button runs onConfirm only if it is non-null; a null Runnable makes
            // "Yes" just close the dialog.
            builder.setPositiveButton(SyncEngine.localizeString(context, "Yes"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (onConfirm != null) {
                        onConfirm.run();
                    }
                }
            });
            // No cancel listener is set, so leaving the dialog without pressing a button runs
            // neither Runnable.
            builder.setNegativeButton(SyncEngine.localizeString(context, "No"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (onCancel != null) {
                        onCancel.run();
                    }
                }
            });
            // The context has to be one that can show a window, such as an Activity, for the
            // dialog to appear.
            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }
    
    /**
     * Checks for the calendar provider package by asking PackageManager for its info;
     * NameNotFoundException means it is absent, giving false.
     */
    public static boolean isCalendarInstalled(Context context) {
	     final PackageManager packageManager = context.getPackageManager();
	     try {
	    	    // GET_ACTIVITIES is only a flag for the lookup; the returned info is discarded
	    	    // because success alone answers the question.
	    	    packageManager.getPackageInfo("com.android.providers.calendar", PackageManager.GET_ACTIVITIES);
	    	    return true;
	    	} catch (PackageManager.NameNotFoundException e) {}
	    	return false;
	 }
}
