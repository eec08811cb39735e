/*
 * Builds a one-day agenda from several stores and renders it as list sections grouped by date.
 * setCurrentDate fixes the listing type and a 24-hour window in epoch seconds. updateLists, which
 * update runs off the main thread, calls generateEntries; that method gathers several sources,
 * sorts them by start time into allEntries, and meanwhile appends entries that overlap the window
 * to the shared currentEntries list. The sources are the user's custom items and bookmarked
 * events, events of bookmarked abstracts, a friend's items, accepted meetings, meeting slots and
 * meeting objects. getAdapter splits the sorted entries into one AgendaAdapter section per
 * calendar day, and AgendaAdapter draws each row with times, a colour bar chosen by item type and
 * a countdown label.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Event;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.MeetingBlock;
import com.talnora.android.followme.DataTypes.MeetingObject;
import com.talnora.android.followme.DataTypes.ScheduleItem;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.Utils.Translation;
import com.talnora.android.followme.test_show.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import lombok.Getter;

import org.json.JSONObject;

/**
 * One instance keeps the selected day, listing type and last generated lists; callers set the
 * date, and optionally the friend id and meeting slots, before updateLists or getAdapter, since
 * the generators read those fields.
 */
public class ScheduleDataSource {

	public static final int USER_ITEM_COLOR = 0x20c1;
	/**
	 * Stored as scheduleItem.color on entries built from bookmarked events and abstract sessions;
	 * AgendaAdapter picks its bar colours by item type instead.
	 */
	public static final int SCHEDULE_ITEM_COLOR = 0xc06021;
	
	Context ctx;
	/**
	 * Resolved once in initColors from theme variables, each with a built-in fallback; rowBgColor
	 * stays 0 when no list metrics exist.
	 */
	int eventBgColor, friendBgColor, meetingBgColor, meetingFgColor, meetingSlotBgColor, customBgColor, rowBgColor;
	@Getter
	int listingType;
	/**
	 * Bounds of the selected day in epoch seconds, set by setCurrentDate; both stay 0 until it
	 * receives a non-null date.
	 */
	long startTimestamp, endTimestamp;
	Date current;
	/**
	 * When non-null, generateEntries adds this friend's items; it is bound as the friendId query
	 * argument.
	 */
	String friendServerId;
	String language;
	
	/**
	 * Minute threshold (default 15) below which setTimeUntil shows the "under" text instead of an
	 * exact count.
	 */
	int increments;
	/**
	 * Localized countdown templates; setTimeUntil replaces each %i with a number, and hoursAndMin
	 * takes two, hours then minutes.
	 */
	String hoursAndMin, hoursOnly, minsOnly, underInc;
	SimpleDateFormat timeFormatter;
	
	/**
	 * Keyed by theme variable name; setupColor reads it, so initColors loads it before any colour
	 * is resolved.
	 */
	Map<String,ThemeVariable> themeVariables;

	/**
	 * Entries overlapping the current day for the active listing type, filled as a side effect of
	 * generation and replaced by updateLists; getCurrentEntries hands out this live list.
	 */
	public List<ScheduleEntry> currentEntries;
	/**
	 * Sorted result of the last updateLists call.
	 */
	public List<ScheduleEntry> allEntries;
	/**
	 * Supplied by callers through setMeetingSlots; each becomes an entry with no scheduleItem.
	 */
	public List<MeetingBlock> meetingSlots;

	/**
	 * Loads settings and localized templates up front; the time formatter gets the show time zone,
	 * the same zone setCurrentDate uses for the day window.
	 */
	public ScheduleDataSource(Context ctx) {
		this.ctx = ctx;
		language = SyncEngine.getLanguage(ctx);

		meetingSlots = new ArrayList<MeetingBlock>();

		currentEntries = new ArrayList<ScheduleEntry>();
		allEntries = new ArrayList<ScheduleEntry>();

		increments = SyncEngine.getFeatureIntNamed(ctx, "agendaViewMinuteIncrements", 15);
		hoursAndMin = SyncEngine.localizeString(ctx, "agendaViewTimeUntilWithHoursAndMinutes", "in %i hr, %i min");
		hoursOnly = SyncEngine.localizeString(ctx, "agendaViewTimeUntilWithHours", "in %i hr");
		minsOnly = SyncEngine.localizeString(ctx, "agendaViewTimeUntilWithMinutes", "in %i min");
		underInc = SyncEngine.localizeString(ctx, "agendaViewTimeUntilLessThanMinutes", "under %i min");
		timeFormatter = Temporal.getTimeFormat(ctx);
		timeFormatter.setTimeZone(FMDatabase.getTimeZone(ctx));
		listingType = 0;
		initColors(ctx);
	}

	/**
	 * Color.parseColor throws IllegalArgumentException on an unparseable value, and nothing here
	 * catches it.
	 */
	protected void initColors(Context ctx) {
		themeVariables = SyncEngine.getThemeVariables(ctx);

		eventBgColor = setupColor("ms-schedule-item-bg", Color.rgb(192,96, 33));
		customBgColor = setupColor("ms-user-item-bg", Color.rgb(0, 32, 193));
		friendBgColor = setupColor("ms-friend-item-bg", Color.rgb(175, 20, 20));
		meetingBgColor = setupColor("ms-meeting-item-bg", Color.rgb(22, 72, 22));
		meetingFgColor = setupColor("ms-meeting-item-fg", Color.rgb(46, 20, 46));
		meetingSlotBgColor = setupColor("ms-meeting-slot-item-bg", Color.rgb(22, 72, 22));

		JSONObject metrics = SyncEngine.getListMetrics(ctx, "default");
		if (metrics != null) {
			// Only set when default list metrics exist; otherwise rowBgColor keeps 0, which
			// Android renders as fully transparent.
			rowBgColor = Color.parseColor(metrics.optJSONObject("row").optString("background-color"));
		}
	}

	/**
	 * Returns the parsed theme value when the variable exists, else the fallback; an empty
	 * themeVariables map yields every fallback.
	 */
	private int setupColor(String name, int backup) {
		ThemeVariable var = themeVariables.get(name);
		if (var != null) {
			return Color.parseColor(var.value);
		} else {
			return backup;
		}
	}

	public void setFriendServerId(String friendServerId) {
		this.friendServerId = friendServerId;
	}

	/**
	 * True when any event row has onDemand = 1; LIMIT 1 stops the scan at the first match.
	 */
	public boolean hasOnDemand() {
		return CoreAppsDatabase.getInstance(ctx).hasResults("SELECT serverId FROM events WHERE onDemand = 1 LIMIT 1", new String[0]);
	}

	/**
	 * IFNULL counts a NULL onDemand as not on demand.
	 */
	public boolean hasScheduled() {
		return CoreAppsDatabase.getInstance(ctx).hasResults("SELECT serverId FROM events WHERE IFNULL(onDemand,0) <> 1 LIMIT 1", new String[0]);
	}

	/**
	 * Works across two databases: collects the user's non-deleted bookmarked event ids, then asks
	 * the events table whether any of them is on demand.
	 */
	public boolean hasOnDemandBookmarks() {
		Cursor cursor = null;
		String ids = "";
		try {
			cursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT scheduleServerId FROM userScheduleItems WHERE IFNULL(isDeleted,0) <> 1 AND scheduleServerId IS NOT NULL ORDER BY date ASC", new String[0]);
			while (cursor.moveToNext()) {
				if (ids.length() > 0) ids += ",";
				// Ids are inlined as quoted SQL literals with each single quote doubled; e.g. ab'c
				// becomes 'ab''c'.
				ids += "'" + cursor.getString(0).replace("'", "''") + "'";
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// With no bookmarks the IN list would be empty, so the check returns false without
		// querying.
		if (!ids.isEmpty()) {
			return CoreAppsDatabase.getInstance(ctx).hasResults("SELECT serverId FROM events WHERE serverId in (" + ids + ") AND onDemand = 1 LIMIT 1", new String[0]);
		} else {
			return false;
		}
	}

	/**
	 * Returns the serverIds of bookmarked events with onDemand = 1, in the events query's order,
	 * read through FMDatabase rather than CoreAppsDatabase; empty when nothing is bookmarked.
	 */
	public List<String> scheduledBookmarkIds(){
		List<String> list = new ArrayList<String>();
		Cursor cursor = null;
		String ids = "";
		try {
			cursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT scheduleServerId FROM userScheduleItems WHERE IFNULL(isDeleted,0) <> 1 AND scheduleServerId IS NOT NULL ORDER BY date ASC", new String[0]);
			while (cursor.moveToNext()) {
				if (ids.length() > 0) ids += ",";
				ids += "'" + cursor.getString(0).replace("'", "''") + "'";
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		if (!ids.isEmpty()) {
			QueryResults results = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM events WHERE serverId in (" + ids + ") AND onDemand = 1" , new String[0]);
			while (results.moveToNext()){
				list.add(results.getString(0));
			}
		}
		return list;
	}

	/**
	 * Unlike hasOnDemandBookmarks, NULL ids are not filtered in SQL: a custom item without a
	 * scheduleServerId counts as a scheduled bookmark on its own.
	 */
	public boolean hasScheduledBookmarks() {
		Cursor cursor = null;
		String ids = "";
		try {
			cursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT scheduleServerId FROM userScheduleItems WHERE IFNULL(isDeleted,0) <> 1 ORDER BY date ASC", new String[0]);
			while (cursor.moveToNext()) {
				// Returning here still closes the cursor through the finally block.
				if (cursor.isNull(0)) return true;
				String id = cursor.getString(0);
				if (id.isEmpty()) return true;
				if (ids.length() > 0) ids += ",";
				ids += "'" + id.replace("'", "''") + "'";
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		if (!ids.isEmpty()) {
			return CoreAppsDatabase.getInstance(ctx).hasResults("SELECT serverId FROM events WHERE serverId in (" + ids + ") AND IFNULL(onDemand,0) <> 1 LIMIT 1", new String[0]);
		} else {
			return false;
		}
	}

	/**
	 * listingType and current are stored before the null check, so a null date clears current but
	 * keeps the previous window timestamps.
	 */
	public void setCurrentDate(int itemType, Date date) {
		listingType = itemType;
		current = date;
		
		if (date == null) return;
		// zero out hours to get 0:00
		GregorianCalendar current = new GregorianCalendar(FMDatabase.getTimeZone(ctx));
		// Midnight is found in the show time zone from FMDatabase, not the device zone.
		current.setTime(date);
		current.set(Calendar.HOUR_OF_DAY, 0);
		current.set(Calendar.MINUTE, 0);
		current.set(Calendar.SECOND, 0);
		current.set(Calendar.MILLISECOND, 0);
		this.current = current.getTime();
		// The window is the 24 hours from that day's midnight in the show time zone, counted in
		// seconds, the same start that current holds. Example: a midnight at 1,700,000,000,000 ms
		// gives startTimestamp 1,700,000,000 and endTimestamp 1,700,086,400.
		startTimestamp = this.current.getTime() / 1000;
		endTimestamp = (this.current.getTime() / 1000) + (60*60*24);
	}
	
	public Date getCurrentDate() {
		return current;
	}
	
	public void setMeetingSlots(List<MeetingBlock> meetingSlots) {
		this.meetingSlots = meetingSlots;
	}
	
	/**
	 * Regenerates on an AsyncTask worker thread, then invalidates the view on the main thread; a
	 * null view only skips the redraw. No new adapter is built, so callers needing fresh sections
	 * call getAdapter again.
	 */
	public void update(final View view) {
		new AsyncTask<Void,Void,Void>(){

			@Override
			public Void doInBackground(Void... params) {
				updateLists();
				return null;
			}
			
			@Override
			public void onPostExecute(Void result) {
				if (view != null)
					view.invalidate();
			}
			
		}.execute();
	}
	
	public List<ScheduleEntry> getCurrentEntries() {
		return this.currentEntries;
	}
		
	/**
	 * Walks entries in ascending time and closes a section whenever the day changes, titling each
	 * with that day's date; an empty list yields an adapter with no sections.
	 */
	public ListAdapter getAdapter() {
		SeparatedListAdapter adapter = new SeparatedListAdapter(ctx, true);
		List<ScheduleEntry> section = new ArrayList<ScheduleEntry>();
		SimpleDateFormat dateFmt = Temporal.getDateFormat(ctx);
		dateFmt.setTimeZone(FMDatabase.getTimeZone(ctx));
		// In on-demand mode the type 0 list is regenerated synchronously on the calling thread
		// instead of using allEntries.
		List<ScheduleEntry> sorted = listingType == 1 ? generateEntries(0) : allEntries;
		Calendar prevDate = null;
		for (ScheduleEntry entry : sorted) {
			// Each entry's start is truncated to its day in the show time zone; only day of month
			// and month are compared below.
			Calendar date = Calendar.getInstance();
			date.setTimeZone(FMDatabase.getTimeZone(ctx));
			date.setTimeInMillis(entry.time * 1000);
			date.set(Calendar.HOUR_OF_DAY, 0);
			date.set(Calendar.MINUTE, 0);
			date.set(Calendar.SECOND, 0);
			date.set(Calendar.MILLISECOND, 1);
			if (prevDate == null) {
				prevDate = date;
			} else if ((date.get(Calendar.DAY_OF_MONTH) > prevDate.get(Calendar.DAY_OF_MONTH)) || (prevDate.get(Calendar.MONTH) != date.get(Calendar.MONTH))) {
				// The finished section takes the previous day's title, then a fresh list starts
				// for the new day.
				adapter.addSection(dateFmt.format(prevDate.getTime()), new AgendaAdapter(section));
				section = new ArrayList<ScheduleEntry>();
				prevDate = date;
			}
			section.add(entry);
		}
		if (sorted.size() > 0) {
			if (prevDate == null) {
				prevDate = Calendar.getInstance();
				prevDate.setTimeZone(FMDatabase.getTimeZone(ctx));
				prevDate.set(Calendar.HOUR_OF_DAY, 0);
				prevDate.set(Calendar.MINUTE, 0);
				prevDate.set(Calendar.SECOND, 0);
				prevDate.set(Calendar.MILLISECOND, 1);
			}
			// The last day's section is added only here, because sections are otherwise closed by
			// the next entry's day change.
			adapter.addSection(dateFmt.format(prevDate.getTime()), new AgendaAdapter(section));
		}
		return adapter;
	}

	/**
	 * Replaces rather than clears currentEntries, so a list already handed out by
	 * getCurrentEntries keeps its old contents while generation fills the new one.
	 */
	public synchronized void updateLists() {
		currentEntries = new ArrayList<ScheduleEntry>();
		allEntries = generateEntries(listingType);
	}
	
	protected synchronized List<ScheduleEntry> generateEntries(int itemType) {
		// A pass for another listing type (the type 0 list getAdapter builds in on-demand mode)
		// collects its entries of the day apart, so currentEntries keeps only the active type's.
		List<ScheduleEntry> current = currentEntries;
		if (itemType != this.listingType) currentEntries = new ArrayList<ScheduleEntry>();
		List<ScheduleEntry> items = new ArrayList<ScheduleEntry>();

		items.addAll(generateUserScheduleEntries(itemType, startTimestamp, endTimestamp));
		// Event ids already bookmarked directly are passed on so the abstract pass skips those
		// events.
		List<String> scheduled = new ArrayList<String>();
		for (int i=0; i<items.size(); i++) {
			ScheduleEntry item = items.get(i);
			if (item.scheduleItem != null) {
				scheduled.add(item.scheduleItem.scheduleServerId);
			}
		}
		// For the on-demand type (1), every source other than the user's bookmarks is skipped.
		if (itemType != 1) {
			items.addAll(generateAbstractSessionEntries(startTimestamp, endTimestamp, scheduled));
			if (this.friendServerId != null) {
				items.addAll(generateFriendScheduleEntries(startTimestamp, endTimestamp));
			}
			items.addAll(generateMeetingEntries(startTimestamp, endTimestamp));
			items.addAll(generateMeetingSlotEntries(startTimestamp, endTimestamp));
			items.addAll(generateArbitraryMeetingEntries(startTimestamp, endTimestamp));
		}

		// Collections.sort is stable, so equal times keep source order: user entries, abstracts,
		// friend, meetings, meeting slots, then meeting objects.
		Collections.sort(items, new Comparator<ScheduleEntry>() {
			@Override
			public int compare(ScheduleEntry a, ScheduleEntry b) {
				return a.time == b.time ? 0 : a.time < b.time ? -1 : 1;
			}
		});
		currentEntries = current;
		return items;
	}

	/**
	 * Splits the user's rows: the first row for each scheduleServerId is resolved against the
	 * events table, while rows without one, or repeating an id already seen, become custom entries
	 * (type 0) from the row's own fields. Custom entries are skipped entirely for itemType 1.
	 */
	protected List<ScheduleEntry> generateUserScheduleEntries(int itemType, Long startTimestamp, Long endTimestamp) {
		Map<String, Long> userItemRowIds = new HashMap<String, Long>();
		List<ScheduleEntry> items = new ArrayList<ScheduleEntry>();
		List<String> scheduled = new ArrayList<String>();
		
		Cursor sched = null;
		try {
			sched = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid, name, date, duration, color, serverId, location, scheduleServerId FROM userScheduleItems WHERE IFNULL(isDeleted,0) <> 1 ORDER BY date ASC", null);
			while (sched.moveToNext()) {
				String id = null;
				if (!sched.isNull(7)) {
					id = sched.getString(7);
				}
				
				if (id != null && id.length() > 0 && !scheduled.contains(id)) {
					userItemRowIds.put(id, sched.getLong(0));
					scheduled.add(id);
				} else if (itemType != 1) {
					ScheduleEntry entry = new ScheduleEntry();
					entry.scheduleItem = new ScheduleItem();
					entry.scheduleItem.rowid = sched.getLong(0);
					entry.scheduleItem.title = sched.getString(1);
					entry.scheduleItem.date = sched.getDouble(2);
					entry.scheduleItem.duration = sched.getDouble(3);
					entry.scheduleItem.color = sched.getInt(4);
					entry.scheduleItem.serverId = !sched.isNull(5) ? sched.getString(5) : null;
					entry.scheduleItem.location = sched.getString(6);
					entry.scheduleItem.scheduleServerId = null;
					entry.scheduleItem.type = 0;
					entry.time = (long)entry.scheduleItem.date;
					// scheduleTime clamps an item that began before the window to the window's
					// start.
					if (entry.scheduleItem.date < startTimestamp) {
						entry.scheduleTime = startTimestamp;
					} else {
						entry.scheduleTime = entry.time;
					}
					entry.duration = (long)entry.scheduleItem.duration;
					// An item running past endTimestamp gets scheduleDuration set to the seconds
					// from its start to endTimestamp.
					if ((entry.time + (entry.duration * 60) > endTimestamp)) {
						entry.scheduleDuration = (endTimestamp - entry.time);
					} else {
						entry.scheduleDuration = entry.duration;
					}
					// Counts as current when it overlaps the window; e.g. with start
					// 1,700,000,000, an item at 1,699,998,200 lasting 60 min ends at
					// 1,700,001,800, so it is included though it began earlier.
					if (itemType == this.listingType && (((entry.time + (entry.duration * 60) > startTimestamp) && (entry.time < endTimestamp)) || (entry.time >= startTimestamp && entry.time < endTimestamp))) {
						currentEntries.add(entry);
					}
					items.add(entry);
				}
			}
			Log.d("Schedule", "Loaded custom events: " + sched.getCount());
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		} finally {
			if(sched != null) {
				sched.close();
			}
		}
		if (scheduled.size() > 0) {
			try {
				int len = scheduled.size();
				// Ids are passed as bound arguments; the onDemand filter follows the listing mode,
				// treating NULL as not on demand.
				String query = "serverId IN (" + QueryBuilder.createQueryPlaceholders(len) + ")";
				if (itemType == 1) {
					query += " AND onDemand = 1";
				} else {
					query += " AND IFNULL(onDemand,0) <> 1";
				}
				List<Event> events = CoreAppsDatabase.getInstance(ctx).query(Event.class, query, scheduled.toArray(new String[len]), null, "date ASC");

				for (Event event : events) {
					ScheduleEntry entry = new ScheduleEntry();
					entry.scheduleItem = new ScheduleItem();
					// rowid comes from the user row that named this event, through the map filled
					// above.
					entry.scheduleItem.rowid = userItemRowIds.get(event.serverId);
					entry.scheduleItem.title = Translation.getTranslation(ctx, "title", event.title, language, event.serverId);
					entry.scheduleItem.date = event.date.getTime() / 1000;
					entry.scheduleItem.duration = event.duration.intValue();
					entry.scheduleItem.color = SCHEDULE_ITEM_COLOR;
					entry.scheduleItem.serverId = event.serverId;
					entry.scheduleItem.scheduleServerId = event.serverId;
					entry.scheduleItem.onDemand = event.onDemand == null ? false : (event.onDemand == 1);
					entry.scheduleItem.location = Translation.getTranslation(ctx, "location_description", event.locationDescription, language, event.serverId);
					entry.scheduleItem.type = 1;
					// On-demand events go only into currentEntries, with a fixed 1800 in
					// scheduleDuration and no window test, and are left out of the returned list.
					// With itemType 1 the query admits only such events, so the method then
					// returns an empty list.
					if (entry.scheduleItem.onDemand) {
						entry.scheduleDuration = 60 * 30;
						currentEntries.add(entry);
					} else {
						entry.time = (long) entry.scheduleItem.date;
						if (entry.scheduleItem.date < startTimestamp) {
							entry.scheduleTime = startTimestamp;
						} else {
							entry.scheduleTime = entry.time;
						}
						entry.duration = (long) entry.scheduleItem.duration;
						if ((entry.time + (entry.duration * 60) > endTimestamp)) {
							entry.scheduleDuration = (endTimestamp - entry.time);
						} else {
							entry.scheduleDuration = entry.duration;
						}
						if (itemType == this.listingType && (((entry.time + (entry.duration * 60) > startTimestamp) && (entry.time < endTimestamp)) || (entry.time >= startTimestamp && entry.time < endTimestamp))) {
							currentEntries.add(entry);
						}
						items.add(entry);
					}
				}
				Log.d("Schedule", "Loaded bookmarked events: " + events.size());
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
		}
		
		return items;
	}
	
	/**
	 * Finds events linked to the user's bookmarked abstracts through eventAbstracts; DISTINCT
	 * keeps one row per event when several bookmarked abstracts share it. Events already in
	 * scheduled are skipped so a directly bookmarked event is not listed twice. Entries are type 2
	 * and drawn with the event colour.
	 */
	protected List<ScheduleEntry> generateAbstractSessionEntries(long startTimestamp, long endTimestamp, List<String> scheduled) {
		List<ScheduleEntry> list = new ArrayList<ScheduleEntry>();
		try {
			List<String> ids = UserDatabase.getBookmarkedAbstractIds(ctx);
			int len = ids.size();
			if (len > 0) {
				String query = "SELECT DISTINCT events.* FROM events " +
						" INNER JOIN eventAbstracts ON events.serverId = eventAbstracts.eventId WHERE" +
						" eventAbstracts.abstractId IN (" + QueryBuilder.createQueryPlaceholders(len) + ")" +
						" ORDER BY events.date ASC";
				List<Event> items = CoreAppsDatabase.getInstance(ctx).rawQuery(Event.class, query, ids.toArray(new String[len]));
				for (Event event : items) {
					if (!scheduled.contains(event.serverId)) {
						ScheduleEntry entry = new ScheduleEntry();
						entry.scheduleItem = new ScheduleItem();
						entry.scheduleItem.title = Translation.getTranslation(ctx, "title", event.title, language, event.serverId);
						entry.scheduleItem.date = event.date.getTime() / 1000;
						entry.scheduleItem.duration = event.duration.intValue();
						entry.scheduleItem.color = SCHEDULE_ITEM_COLOR;
						entry.scheduleItem.serverId = event.serverId;
						entry.scheduleItem.scheduleServerId = event.serverId;
						entry.scheduleItem.location = Translation.getTranslation(ctx, "location_description", event.locationDescription, language, event.serverId);
						entry.time = (long) entry.scheduleItem.date;
						if (entry.scheduleItem.date < startTimestamp) {
							entry.scheduleTime = startTimestamp;
						} else {
							entry.scheduleTime = entry.time;
						}
						entry.duration = (long) entry.scheduleItem.duration;
						if ((entry.time + (entry.duration * 60) > endTimestamp)) {
							entry.scheduleDuration = (endTimestamp - entry.time);
						} else {
							entry.scheduleDuration = entry.duration;
						}
						entry.scheduleItem.type = 2;
						// No listingType check here; generateEntries points currentEntries at a
						// throwaway list when generating for another type.
						if ((((entry.time + (entry.duration * 60) > startTimestamp) && (entry.time < endTimestamp)) || (entry.time >= startTimestamp && entry.time < endTimestamp))) {
							currentEntries.add(entry);
						}
						list.add(entry);
					}
				}
				Log.d("Schedule", "Loaded abstract schedule entries: " + items.size());
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		return list;
	}

	/**
	 * Reads the friend's non-deleted items: rows with no scheduleServerId, or whose id was already
	 * seen, are built from the row, while the first row for each id is looked up in the events
	 * table. Both kinds are type 3. The event lookup has its own try, so a failure there keeps the
	 * row-built entries.
	 */
	protected List<ScheduleEntry> generateFriendScheduleEntries(long startTimestamp, long endTimestamp) {
		List<ScheduleEntry> list = new ArrayList<ScheduleEntry>();
		Cursor cursor = null;
		try {
			List<String> uncertainEntries = new ArrayList<String>();
			Map<String, Long> uncertainIdMap = new HashMap<String, Long>();
			cursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid, name, date, duration, color, serverId, location, scheduleServerId FROM friendScheduleItems WHERE friendId = ? AND IFNULL(deleted,0) <> 1 ORDER BY date ASC", new String[] { this.friendServerId });
			while (cursor.moveToNext()) {
				String itemId = null;
				if (!cursor.isNull(7)) {
					itemId = cursor.getString(7);
				}

				if (itemId == null || itemId.length() == 0 || uncertainEntries.contains(itemId)) {
					ScheduleEntry entry = new ScheduleEntry();
					entry.scheduleItem = new ScheduleItem();
					entry.scheduleItem.title = cursor.getString(1);
					entry.scheduleItem.type = 3;
					entry.scheduleItem.date = cursor.getDouble(2);
					entry.scheduleItem.duration = cursor.getDouble(3);
					entry.time = (long)entry.scheduleItem.date;
					if (entry.scheduleItem.date < startTimestamp) {
						entry.scheduleTime = startTimestamp;
					} else {
						entry.scheduleTime = entry.time;
					}
					entry.duration = (long)entry.scheduleItem.duration;
					if ((entry.time + (entry.duration * 60) > endTimestamp)) {
						entry.scheduleDuration = (endTimestamp - entry.time);
					} else {
						entry.scheduleDuration = entry.duration;
					}
					// rowid and location are NULL-checked here before reading.
					if (!cursor.isNull(0)) {
						entry.scheduleItem.rowid = cursor.getLong(0);
					}
					if (!cursor.isNull(6)) {
						entry.scheduleItem.location = cursor.getString(6);
					}

					if (entry.time + (entry.duration * 60) > startTimestamp && entry.time < endTimestamp || entry.time >= startTimestamp && entry.time < endTimestamp) {
						currentEntries.add(entry);
					}

					list.add(entry);
				} else {
					uncertainEntries.add(itemId);
					uncertainIdMap.put(itemId, cursor.getLong(0));
				}
			}

			int len = uncertainEntries.size();

			if (len > 0) {
				try {
					// No onDemand filter is applied, so any event the friend bookmarked appears at
					// its event date.
					List<Event> events = CoreAppsDatabase.getInstance(ctx).query(Event.class, "serverId IN (" + QueryBuilder.createQueryPlaceholders(len) + ")", uncertainEntries.toArray(new String[len]), null, "date ASC");

					for (Event event : events) {
						ScheduleEntry entry = new ScheduleEntry();
						entry.scheduleItem = new ScheduleItem();
						entry.scheduleItem.type = 3;
						entry.scheduleItem.rowid = uncertainIdMap.get(event.serverId);
						entry.scheduleItem.title = Translation.getTranslation(ctx, "title", event.title, language, event.serverId);
						entry.scheduleItem.date = event.date.getTime() / 1000;
						entry.scheduleItem.duration = event.duration.intValue();
						entry.scheduleItem.serverId = event.serverId;
						entry.scheduleItem.scheduleServerId = event.serverId;
						entry.scheduleItem.location = Translation.getTranslation(ctx, "location_description", event.locationDescription, language, event.serverId);
						entry.time = (long) entry.scheduleItem.date;
						if (entry.scheduleItem.date < startTimestamp) {
							entry.scheduleTime = startTimestamp;
						} else {
							entry.scheduleTime = entry.time;
						}
						entry.duration = (long) entry.scheduleItem.duration;
						if ((entry.time + (entry.duration * 60) > endTimestamp)) {
							entry.scheduleDuration = (endTimestamp - entry.time);
						} else {
							entry.scheduleDuration = entry.duration;
						}
						if (entry.time + (entry.duration * 60) > startTimestamp && entry.time < endTimestamp || entry.time >= startTimestamp && entry.time < endTimestamp) {
							currentEntries.add(entry);
						}
						list.add(entry);
					}
					Log.d("Schedule", "Loaded bookmarked events: " + events.size());
				} catch (Exception e) {
					e.printStackTrace();
					FMApplication.handleSilentException(e);
				}
			}

			// getCount is the number of friend rows read, not the number of entries built.
			Log.d("Schedule", "Loaded friend schedule: " + cursor.getCount());
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Lists meetings accepted by the attendee whose id is stored under the FMID preference.
	 * Entries are type 4, which AgendaAdapter colours like custom items.
	 */
	protected List<ScheduleEntry> generateMeetingEntries(long startTimestamp, long endTimestamp) {
		List<ScheduleEntry> list = new ArrayList<ScheduleEntry>();
		String query = "SELECT meetings.rowid, meetings.name, date, duration, status, location FROM meetings " +
				"INNER JOIN meetingAttendees ON meetingServerId = meetings.serverId " +
				"WHERE meetingAttendees.attendeeId = ? " +
			"AND meetingAttendees.accepted = 1 " +
				"ORDER BY date ASC";
		String attendeeId = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getString("FMID", "");
		Cursor cursor = null;
		try {
			cursor = UserDatabase.getDatabase(ctx).rawQuery(query, new String[] { attendeeId });
			while (cursor.moveToNext()) {
				ScheduleEntry entry = new ScheduleEntry();
				entry.scheduleItem = new ScheduleItem();
				entry.scheduleItem.title = cursor.getString(1);
				entry.scheduleItem.type = 4;
				entry.scheduleItem.meetingStatus = cursor.getString(4);
				entry.scheduleItem.date = cursor.getDouble(2);
				entry.scheduleItem.duration = cursor.getDouble(3);
				entry.time = (long)entry.scheduleItem.date;
				if (entry.scheduleItem.date < startTimestamp) {
					entry.scheduleTime = startTimestamp;
				} else {
					entry.scheduleTime = entry.time;
				}
				entry.duration = (long)entry.scheduleItem.duration;
				if ((entry.time + (entry.duration * 60) > endTimestamp)) {
					entry.scheduleDuration = (endTimestamp - entry.time);
				} else {
					entry.scheduleDuration = entry.duration;
				}

				if (entry.time + (entry.duration * 60) > startTimestamp && entry.time < endTimestamp || entry.time >= startTimestamp && entry.time < endTimestamp) {
					currentEntries.add(entry);
				}
				list.add(entry);
			}
			Log.d("Schedule", "Loaded meetings: " + cursor.getCount());
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Two passes over the user database: first collects participant statuses, then loads every
	 * meeting object whose rowid is not declined, sorted by start, marking each pending or
	 * accepted. Entries are type 5, and pending ones get the foreground overlay in AgendaAdapter.
	 */
	protected List<ScheduleEntry> generateArbitraryMeetingEntries(long startTimestamp, long endTimestamp) {
		List<ScheduleEntry> list = new ArrayList<ScheduleEntry>();
		Cursor cursor = null;

		List<String> declinedIds = new ArrayList<String>();
		List<Long> pendingIds = new ArrayList<Long>();

		try {
			cursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT meetingObjectId, status FROM userMeetingParticipants WHERE status = 'declined' OR status = 'pending'", null);
			while (cursor.moveToNext()) {
				String id = cursor.getString(0);

				// A "pending" row is ignored when its id was already seen as declined earlier in
				// the cursor.
				if ("declined".equals(cursor.getString(1)) && !declinedIds.contains(id)) {
					declinedIds.add(cursor.getString(0));
				} else if ("pending".equals(cursor.getString(1)) && !pendingIds.contains(id) && !declinedIds.contains(id)) {
					pendingIds.add(cursor.getLong(0));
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

		List<MeetingObject> meetingObjects = new ArrayList<MeetingObject>();

		try {
			StringBuilder query = new StringBuilder();
			int len = declinedIds.size();
			String[] args = new String[len];
			// With no declined ids the selection stays empty and args has length 0, so every
			// meeting object is loaded.
			if (len > 0) {
				query.append("rowid NOT IN (").append(QueryBuilder.createQueryPlaceholders(len)).append(") ");
				for (int i = 0; i < len; i += 1) {
					args[i] = declinedIds.get(i);
				}
			}

			// The cursor variable is reused; the first cursor was already closed in the previous
			// finally block.
			cursor = UserDatabase.getDatabase(ctx).query("userMeetingObjects", null, query.toString(), args, null, null, "start ASC");

			while (cursor.moveToNext()) {
				MeetingObject meetingObject = new MeetingObject(cursor);
				meetingObject.status = pendingIds.contains(meetingObject.rowid) ? "pending" : "accepted";
				meetingObjects.add(meetingObject);
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		for (MeetingObject meetingObject : meetingObjects) {
			ScheduleEntry entry = new ScheduleEntry();
			entry.scheduleItem = new ScheduleItem();
			entry.scheduleItem.rowid = meetingObject.rowid;
			entry.scheduleItem.serverId = meetingObject.getMeetingId();
			entry.scheduleItem.title = meetingObject.subject;
			entry.scheduleItem.type = 5;
			entry.scheduleItem.meetingStatus = meetingObject.status;
			// Start becomes fractional seconds here and is truncated to whole seconds for time.
			entry.scheduleItem.date = (meetingObject.start.getTime() / 1000.0);
			entry.scheduleItem.duration = meetingObject.duration;
			entry.time = (long)entry.scheduleItem.date;
			if (entry.scheduleItem.date < startTimestamp) {
				entry.scheduleTime = startTimestamp;
			} else {
				entry.scheduleTime = entry.time;
			}
			entry.duration = (long)entry.scheduleItem.duration;
			if ((entry.time + (entry.duration * 60) > endTimestamp)) {
				entry.scheduleDuration = (endTimestamp - entry.time);
			} else {
				entry.scheduleDuration = entry.duration;
			}

			if (entry.time + (entry.duration * 60) > startTimestamp && entry.time < endTimestamp || entry.time >= startTimestamp && entry.time < endTimestamp) {
				currentEntries.add(entry);
			}
			list.add(entry);
		}

		Log.d("Schedule", "Loaded arbitrary meetings: " + meetingObjects.size());

		return list;
	}

	/**
	 * Builds entries from the caller's slots with meetingBlock set and no scheduleItem, which
	 * AgendaAdapter draws with the slot colour and no title. A null slot list is replaced by an
	 * empty one and yields no entries.
	 */
	protected List<ScheduleEntry> generateMeetingSlotEntries(long startTimestamp, long endTimestamp) {
		List<ScheduleEntry> list = new ArrayList<ScheduleEntry>();
		if (meetingSlots == null) {
			meetingSlots = new ArrayList<MeetingBlock>();
			return list;
		}
		for (int i=0; i<meetingSlots.size(); i++) {
			ScheduleEntry entry = new ScheduleEntry();
			entry.meetingBlock = meetingSlots.get(i);
			entry.time = (long)(entry.meetingBlock.start.getTime() / 1000.0);
			// Whole minutes from end minus start; e.g. a 1,800,000 ms block gives 30.
			entry.duration = (long)((entry.meetingBlock.end.getTime() - entry.meetingBlock.start.getTime()) / 60000.0);
			if (entry.time < startTimestamp) {
				entry.scheduleTime = startTimestamp;
			} else {
				entry.scheduleTime = entry.time;
			}
			if ((entry.time + (entry.duration * 60) > endTimestamp)) {
				entry.scheduleDuration = (endTimestamp - entry.time);
			} else {
				// Here the unclipped scheduleDuration is stored in seconds; e.g. 30 minutes gives
				// 1800.
				entry.scheduleDuration = entry.duration * 60;
			}
			if (entry.time + (entry.duration * 60) > startTimestamp && entry.time < endTimestamp || entry.time >= startTimestamp && entry.time < endTimestamp) {
				currentEntries.add(entry);
			}

			list.add(entry);
		}
		Log.d("Schedule", "Loaded meeting slots: " + meetingSlots.size());
		return list;
	}

	/**
	 * Adapts one day's entries to rows, with the position doubling as item id; the time zone and
	 * past-item opacity are read once at construction.
	 */
	public class AgendaAdapter extends BaseAdapter {
		
		List<ScheduleEntry> entryList;
		TimeZone tz;
		float pastOpacity = 1;
		JSONObject listMetrics;
		
		public AgendaAdapter(List<ScheduleEntry> list) {
			this.entryList = list;
			tz = FMDatabase.getTimeZone(ctx);
			// Opacity for rows whose end has passed; default 0.5.
			pastOpacity = SyncEngine.positiveFloatNamed(ctx, "PastScheduleItemOpacity", 0.5f);
		}
		
		@Override
		public int getCount() {
			return entryList.size();
		}

		@Override
		public Object getItem(int position) {
			return entryList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycles rows through an AgendaItemHolder tag so findViewById runs only when a row is
		 * first inflated; the row background is set only then too.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AgendaItemHolder holder;
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = LayoutInflater.from(ctx);
				v = vi.inflate(R.layout.agenda_item, null);
				v.setBackgroundColor(rowBgColor);
				holder = new AgendaItemHolder();
				holder.title = (TextView) v.findViewById(R.id.title);
				holder.caption = (TextView) v.findViewById(R.id.caption);
				holder.start = (TextView) v.findViewById(R.id.start_time);
				holder.end = (TextView) v.findViewById(R.id.end_time);
				holder.color = (DecorativeView) v.findViewById(R.id.color_bar);
				holder.timeUntil = (TextView)v.findViewById(R.id.time_until);
				v.setTag(holder);
			} else {
				holder = (AgendaItemHolder) v.getTag();
			}
			
			ScheduleEntry entry = entryList.get(position);
			
			// Meeting slots have no scheduleItem, so their title is cleared.
			holder.title.setText(entry.scheduleItem != null ? entry.scheduleItem.title : null);
			if (entry.scheduleItem != null && entry.scheduleItem.location != null) {
				holder.caption.setText(entry.scheduleItem.location);
				holder.caption.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the caption's space in the layout; a recycled row must be reset
				// here since it may carry a previous caption.
				holder.caption.setVisibility(View.INVISIBLE);
			}
			Date startDate = new Date(entry.time * 1000);
			holder.start.setText(timeFormatter.format(startDate));
			
			// End is start plus the duration in minutes, converted to milliseconds.
			Date endDate = new Date((entry.time + (entry.duration*60))*1000);
			holder.end.setText(timeFormatter.format(endDate));
			
			setTimeUntil(holder.timeUntil, startDate, endDate);
			// Bar colour by type: 3 friend, 1 and 2 event, 5 meeting object with an overlay only
			// when pending, any other type (0 custom, 4 meeting) the custom colour; a null
			// scheduleItem marks a meeting slot.
			if (entry.scheduleItem != null) {
				if (entry.scheduleItem.type == 3) {
					holder.color.setBackgroundColor(friendBgColor);
					holder.color.enableForeground(false);
				} else if (entry.scheduleItem.type == 1 || entry.scheduleItem.type == 2) {
					holder.color.setBackgroundColor(eventBgColor);
					holder.color.enableForeground(false);
				} else if (entry.scheduleItem.type == 5) {
					holder.color.setBackgroundColor(meetingBgColor);
					holder.color.setForegroundColor(meetingFgColor);
					holder.color.enableForeground("pending".equals(entry.scheduleItem.meetingStatus));
				} else {
					holder.color.setBackgroundColor(customBgColor);
					holder.color.enableForeground(false);
				}
			} else {
				holder.color.setBackgroundColor(meetingSlotBgColor);
				holder.color.enableForeground(false);
			}
			
			Date now = new Date();
			if (now.getTime() > endDate.getTime()) {
				v.setAlpha(pastOpacity);
			} else {
				// Alpha is reset to 1 because a recycled view may still carry the faded value.
				v.setAlpha(1);
			}
			
			return v;
		}
		
		/**
		 * Shows "Now" in red while strictly between start and end, a countdown for later starts on
		 * the same calendar day in the show zone, and hides the label otherwise, including when
		 * now equals start exactly.
		 */
		protected void setTimeUntil(TextView view, Date start, Date end) {
			
			Date now = new Date();
			
			Calendar currentDate = Calendar.getInstance(tz);
			currentDate.setTimeInMillis(now.getTime());
			
			if (now.after(start) && now.before(end)) {
				view.setVisibility(View.VISIBLE);
				view.setText(SyncEngine.localizeString(ctx, "Now"));
				view.setTextColor(Color.RED);
			} else if (now.before(start) && now.before(end)) {
				
				view.setTextColor(ctx.getResources().getColor(R.color.ios_light_gray));
				
				Calendar startDate = Calendar.getInstance(tz);
				startDate.setTimeInMillis(start.getTime());
				if (startDate.get(Calendar.YEAR) != currentDate.get(Calendar.YEAR) ||
						startDate.get(Calendar.MONTH) != currentDate.get(Calendar.MONTH) ||
						startDate.get(Calendar.DAY_OF_MONTH) != currentDate.get(Calendar.DAY_OF_MONTH)) {
					view.setVisibility(View.GONE);
					return;
				}
				view.setVisibility(View.VISIBLE);
				long diff = start.getTime() - now.getTime();

				// Whole hours and leftover minutes; e.g. 95 minutes ahead gives 1 and 35, so "in 1
				// hr, 35 min" with the default template, while exactly 120 gives 2 and 0 and the
				// hours-only text.
				long hours = TimeUnit.MILLISECONDS.toHours(diff);
			    long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);
			    minutes = minutes - (hours * 60);
			    
			    String timeUntil = "";
			    if (hours > 0 && minutes > 0) {
			    	// replaceFirst fills the two %i placeholders in order; its pattern is a regex,
			    	// hence the escaped %.
			    	timeUntil = hoursAndMin.replaceFirst("\\%i", String.valueOf(hours)).replaceFirst("\\%i", String.valueOf(minutes));
			    } else if (hours > 0) {
			    	timeUntil = hoursOnly.replace("%i", String.valueOf(hours));
			    } else if (increments > minutes) {
			    	timeUntil = underInc.replace("%i", String.valueOf(increments));
			    } else {
			    	timeUntil = minsOnly.replace("%i", String.valueOf(minutes));
			    }
				view.setText(timeUntil);
			} else {
				view.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * View references cached in each row's tag by getView.
	 */
	public class AgendaItemHolder {
		public TextView title, start, end, caption, timeUntil;
		public DecorativeView color;
	}
	
}
