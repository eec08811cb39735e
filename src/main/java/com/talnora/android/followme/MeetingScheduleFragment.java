/*
 * Shows open meeting times on a day-by-day schedule and opens a meeting request for the time the
 * user picks. When the activity is created, the fragment reads its arguments and starts a
 * background task. The task loads the meeting JSON, turns each attendee's meeting and busy slots
 * into blocks and trims the meeting blocks around busy time. When no attendee is given, it also
 * merges all attendees' blocks. Its result fills a data source bound to the schedule view and a
 * day spinner whose positions index dateList, and the chosen slot comes back through
 * eventScheduled.
 */
package com.talnora.android.followme;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.FragmentManager;

import com.talnora.android.followme.Conveniences.Scheduling;
import com.talnora.android.followme.DataTypes.MeetingBlock;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to the schedule view for picked slots and to the day spinner for day changes.
 */
public class MeetingScheduleFragment extends TimedFragment implements
	Scheduling.ScheduleListener,
	AdapterView.OnItemSelectedListener
{
	public static final String TAG = "MeetingScheduleFragment";
	
	/**
	 * Set only when the arguments carry meetingid, and then passed on to the request screen.
	 */
	String meetingId;
	/**
	 * Kept so the background task can check for attendeeid.
	 */
	Bundle args;
	ScheduleDataSource dataSource;
	/**
	 * One midnight date per day that has slots, sorted; spinner position i shows the label for
	 * dateList[i].
	 */
	List<Date> dateList;	
	/**
	 * Counts spinner callbacks so that the first one, which arrives after the adapter and initial
	 * selection are set, is ignored.
	 */
	int onItemSelectedCount = 0;
	/**
	 * Index into the day list chosen by setSelectedDay; it becomes -1 when there are no days.
	 */
	int selectedDay = 0;
	private String exhibitorServerId;
	/**
	 * Created only when the fragment runs inside the menu without an action bar.
	 */
	MessageCenterNav messageCenterNav;
	
	public MeetingScheduleFragment() {
		this.fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflation goes through the inherited four-argument overload with this screen's layout.
		return onCreateView(inflater, container, savedInstanceState, R.layout.schedule_meeting);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		args = getArguments();

		// Opened inside the menu: no action bar
		if (args != null
			&& args.containsKey("menuFragment"))
			useActionBar = false;
		
		if (args != null &&
			args.containsKey("meetingid"))
			meetingId = args.getString("meetingid");
		
		// This id selects whose meeting JSON is loaded and is also logged with the timed action.
		this.exhibitorServerId = args.getString("exhibitorserverid");
		
		setTimedAction("Meeting Schedule");
		setTimedId(exhibitorServerId);
		
		this.setHasOptionsMenu(true);
		
		// Loading starts only after the arguments are read, because the task uses args,
		// exhibitorServerId and useActionBar.
		init();
	}
		
	private void init() {
		new InitializeMeetingScheduleTask().execute();
	}

	@Override
	public void onDestroyView() {
		// Undoes the addListener call made in the task's onPreExecute, so the schedule view stops
		// reporting picks to this fragment.
		ScheduleView.removeListener(this);
		super.onDestroyView();
	}

	/**
	 * Linear search by attendee_id; an entry that cannot be read as an object is logged and
	 * skipped.
	 */
	private JSONObject getAttendeeInfo(String attendeeId) {
		JSONArray allAttendees = getAttendeeInfo();
		
		for (int i = 0 ; i < allAttendees.length(); i++) {
			try {
				JSONObject attendee = allAttendees.getJSONObject(i);
				if (attendee.optString("attendee_id").equals(attendeeId))
					return attendee;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Returns an attendee without slots when no attendee has this attendee_id.
		return new JSONObject();
	}
		
	/**
	 * The array holds one object per attendee with attendee_id, meeting_slots and busy_slots, as
	 * read elsewhere in this class.
	 */
	private JSONArray getAttendeeInfo() {
		JSONArray attendeeInfos = null;
		try {
			attendeeInfos = SyncEngine.getMeetingJSON(activity, exhibitorServerId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The result is empty if fetching the meeting JSON throws.
		return attendeeInfos != null ? attendeeInfos : new JSONArray();
	}
	
	// "yyyy/MM/dd HH:mm:ss Z"
	// Try to parse into Date but handle two possible
	// date formats.
	// Then convert into MeetingBlock
	
	public static ArrayList<MeetingBlock> convertToMeetingBlock(JSONArray meetingSlots, String attendeeId) {
		// Each time is tried first with slashes and then with dashes. If both forms fail, the
		// ParseException reaches the outer catch and only that slot is lost. Every block is tagged
		// with attendeeId so that handleConflicts can pair meeting and busy blocks of the same
		// attendee.
		ArrayList<MeetingBlock> meetingslots = new ArrayList<MeetingBlock>();
		Date now = new Date();

		JSONObject obj;
		Date start;
		Date end;
		// A missing slot list gives no blocks.
		for (int i = 0; meetingSlots != null && i < meetingSlots.length(); i++) {
			try {
				obj = meetingSlots.getJSONObject(i);
	
				SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
				SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");

				// The Z in each pattern reads the offset written in the string, such as +0000 or
				// -0500.
				sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
				sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
				
				// Slots come either with start_time, end_time or with start, end
				if (obj.has("start_time")) {
					try {
						start = sdf1.parse(obj.optString("start_time"));
					} catch (ParseException e) {
						start = sdf2.parse(obj.optString("start_time"));
					}
					try {
						end = sdf1.parse(obj.optString("end_time"));
					} catch (ParseException e) {
						end = sdf2.parse(obj.optString("end_time"));
					}					
				}
				
				else {
					try {
						start = sdf1.parse(obj.optString("start"));
					} catch (ParseException e) {
						start = sdf2.parse(obj.optString("start"));
					}
					try {
						end = sdf1.parse(obj.optString("end"));
					} catch (ParseException e) {
						end = sdf2.parse(obj.optString("end"));
					}
				}
				
				MeetingBlock ms = new MeetingBlock(start, end);
				ms.attendeeId = attendeeId;
				meetingslots.add(ms);
			} catch (Exception e) {
				// Slots whose times cannot be parsed are skipped
				e.printStackTrace();
			}
		}
		return meetingslots;
	}
	
	/* Trims the attendee's meeting slots so they no longer overlap the busy slots.
	 * Slots fully covered by a busy slot are dropped.
	 */
	
	public static ArrayList<MeetingBlock> handleConflicts(ArrayList<MeetingBlock> meetingslots, ArrayList<MeetingBlock> busyslots, String attendeeId) {
		// Busy blocks are applied in list order. For example, take the slot 9:00–12:00 with busy
		// blocks 10:00–10:30 and 11:30–13:00. The first busy block lies inside the slot, so
		// 9:00–10:00 is emitted and start becomes 10:30. The second busy block covers the end, so
		// end becomes 11:30. Finally 10:30–11:30 is emitted.
		ArrayList<MeetingBlock> merged = new ArrayList<MeetingBlock>();
		
		boolean conflict = false; 
		
		for (MeetingBlock slot : meetingslots) {
			// Meeting slots of other attendees are dropped, not passed through.
			if (!slot.attendeeId.equals(attendeeId))
				continue;
			
			conflict = false; 
			Date start = slot.start;
			Date end = slot.end;
			Date busyStart;
			Date busyEnd;

			for (MeetingBlock busySlot : busyslots) {
				if (!busySlot.attendeeId.equals(attendeeId))
					continue;
				
				busyStart = busySlot.start;
				busyEnd = busySlot.end;

				// First do a quick check to see if we need to do anything
				if (busyEnd.compareTo(start) <= 0 || //
						busyStart.compareTo(end) >= 0)
					continue;

				// busy slot covers the start of the slot
				else if (busyStart.compareTo(start) <= 0) {
					// If the busy block ends before the slot does, the tail is kept. If it ends at
					// or after the slot's end, nothing is left, so the slot is dropped and no
					// further busy blocks are checked.
					if (busyEnd.compareTo(end) < 0) {
						start = busyEnd;
					}
					else {
						conflict = true; 
						break;
					}
				}
				
				// busy slot lies inside the slot: split it
				else if (busyStart.compareTo(start) > 0 && busyEnd.compareTo(end) < 0) {
					// add actual first block
					MeetingBlock ms = new MeetingBlock(start, busyStart);
					ms.attendeeId = attendeeId;
					merged.add(ms);
					// Only the part after the busy block stays open to later busy blocks; the
					// front piece already added is not checked again.
					start = busyEnd;
				}
				
				// only end modified to not conflict
				else
					end = busyStart;		

			}
			
			// A slot trimmed by several busy blocks is added once, here, with its final bounds.
			if (!conflict) {
				MeetingBlock ms = new MeetingBlock(start, end);
				ms.attendeeId = attendeeId;
				merged.add(ms);
			}
			
		}
		
		return merged;
	}


	// Merges overlapping slots; a slot is checked again after it grew
	private ArrayList<MeetingBlock> mergeBlocks(ArrayList<MeetingBlock> meetingslots) {
		// The list is new, but the blocks in it are the input's own objects and are changed in
		// place. Overlap is tested inclusively, so blocks that only touch also merge. For example,
		// with 9–10, 11–12 and 10–11, the first block skips 11–12, absorbs 10–11 to become 9–11,
		// and is then rescanned, absorbing 11–12 to give 9–12.
		ArrayList<MeetingBlock> merged = new ArrayList<MeetingBlock>();
		merged.addAll(meetingslots);
		
		boolean found = false; 
		
		int i = 0;
		while (i < merged.size() - 1) {
			
			found = false; 
			
			MeetingBlock slot = merged.get(i);
			// Merged blocks can come from different attendees, so their ids are cleared. This
			// happens only when the list has at least two blocks, because otherwise the loops
			// never run.
			slot.attendeeId = null;

			int n = i + 1;
			while (n < merged.size()) {
				MeetingBlock other = merged.get(n);
				other.attendeeId = null;
				if (slot.end.compareTo(other.start) >= 0 && slot.end.compareTo(other.end) <= 0 ||
					slot.start.compareTo(other.start) >= 0 && slot.start.compareTo(other.end) <= 0 ||
					other.end.compareTo(slot.start) >= 0 && other.end.compareTo(slot.end) <= 0 ||
					other.start.compareTo(slot.start) >= 0 && other.start.compareTo(slot.end) <= 0) {
					
					// The surviving block grows to span both blocks.
					slot.start = new Date(Math.min(slot.start.getTime(), other.start.getTime()));
					slot.end = new Date(Math.max(slot.end.getTime(), other.end.getTime()));
					merged.remove(other);
					found = true; 
					// n is not advanced, because the removal shifts the next block into position
					// n.
					continue;
				}
				n++;
			}
			
			// After a merge, the grown slot is compared again with every later block, since a
			// block skipped earlier may now overlap it.
			if (!found)
				i++;
		}
		
		return merged;
	}
	
	public void eventScheduled(MeetingBlock slot, String exhibitorId, String attendeeId)
	{
		// Receives the slot picked in the schedule view and sends its times to the request screen
		// as epoch milliseconds inside a JSON string.
		Bundle scheduleRequestArguments = new Bundle();
		MeetingRequestDetailFragment scheduleRequestDetailFragment = new MeetingRequestDetailFragment();
		
		JSONObject meetingSlot = new JSONObject();
		Date start;
		Date end;
		
		try {

			start = slot.start;
			end = slot.end;

			meetingSlot.put("start_time", start.getTime());
			meetingSlot.put("end_time", end.getTime());

			scheduleRequestArguments.putString("meetingjson", meetingSlot.toString());
			
			scheduleRequestArguments.putString("exhibitorserverid", exhibitorId);
			// For slots that went through mergeBlocks with two or more blocks, this id is null.
			scheduleRequestArguments.putString("attendeeid", slot.attendeeId);
			
			if (meetingId != null)
				scheduleRequestArguments.putString("meetingid", meetingId);
			
			Bundle passedArguments = getArguments();
			// The back-stack index is carried forward from this fragment's own arguments.
			// Otherwise it is the top entry's index: with three entries this gives 2, and with
			// none it gives 0.
			if (passedArguments.containsKey("initialBackstackFragment")) {
				scheduleRequestArguments.putInt("initialBackstackFragment", passedArguments.getInt("initialBackstackFragment"));
			} else {
				FragmentManager fm = activity.getSupportFragmentManager();
				scheduleRequestArguments.putInt("initialBackstackFragment", fm.getBackStackEntryCount() > 0 ? fm.getBackStackEntryCount() - 1 : fm.getBackStackEntryCount());
			}
			
			scheduleRequestDetailFragment.setArguments(scheduleRequestArguments);

			// With an action bar, the request screen opens as a new pane; inside the menu,
			// messageCenterNav opens it.
			if (useActionBar) {
				if ((activity != null) && (activity instanceof FragmentLauncher)) {
					((PanesActivity)activity).addFragment(
						this, scheduleRequestDetailFragment);
				}
			}
			else
			{
				messageCenterNav.openInMenu(
					scheduleRequestDetailFragment);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The first call is skipped because onPostExecute has already shown selectedDay.
		if (onItemSelectedCount > 0) {
			dataSource.setCurrentDate(0, dateList.get(position));
			ScheduleView scheduleView = (ScheduleView)findViewById(R.id.schscheduleview);
			dataSource.update(scheduleView);
		}
		onItemSelectedCount++;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	private void setSelectedDay(ArrayList<Date> allDates)
	{
		// If there is a date that matches today - set that date as the selected day
		GregorianCalendar now = new GregorianCalendar(FMDatabase.getTimeZone(activity));
		
		int today = now.get(Calendar.DAY_OF_YEAR);
		int thisYear = now.get(Calendar.YEAR);
		int indexYear;
		
		Calendar dateCalendar = Calendar.getInstance();
		boolean seenDate = false;
		
		for (int i = allDates.size() - 1; i >= 0; i--)
		{
			dateCalendar.setTime(allDates.get(i));
			int day = dateCalendar.get(Calendar.DAY_OF_YEAR);
			indexYear = dateCalendar.get(Calendar.YEAR);
			if ((i == allDates.size() - 1) && (day <= today) && (indexYear <= thisYear))
			{
				// today is on or after the last day, so set it to last day.
				// we also have to set the seen date flag so later other
				// days are not evaluated
				selectedDay = allDates.size() - 1;
				seenDate = true;
			}
			else if ((day == today) && (indexYear == thisYear) && (seenDate == false))
			{
				selectedDay = i;
				seenDate = true;
			}
		}
		
		// handle an invalid selectedDay
		if (!seenDate)
		{
			// For an empty list this gives -1, which onPostExecute never uses because it returns
			// early.
			selectedDay = allDates.size() - 1;
		}
	}			


	/**
	 * Sets up the views and listeners on the UI thread, builds the slot and day lists in the
	 * background, then fills the spinner and scrolls back on the UI thread.
	 */
	private class InitializeMeetingScheduleTask extends AsyncTask<Void, Void, ArrayList<Date> > {
		ScheduleView scheduleView;
		Spinner spinner;
		ArrayList<String> dayStrings;
		
		@Override
		public void onPreExecute() {
			scheduleView = (ScheduleView)findViewById(R.id.schscheduleview);
			
			scheduleView.setBackgroundColor(Color.WHITE);
			scheduleView.setActivity(activity);
			// Registered before loading so that picks reach eventScheduled; removed again in
			// onDestroyView.
			ScheduleView.addListener(MeetingScheduleFragment.this);
			spinner = (Spinner)findViewById(R.id.schdaypicker);
			if (useActionBar)
			{			
				setActionBarTitle(SyncEngine.localizeString(activity, "Schedule Meeting"));
			}	
			else
			{
				messageCenterNav = new MessageCenterNav(
					MeetingScheduleFragment.this,
					parentView.findViewById(R.id.message_center_navbar),
					SyncEngine.localizeString(activity, "Schedule Meeting"),
					false);
			}
			// A fresh data source is bound now, and doInBackground fills its slots.
			dataSource = new ScheduleDataSource(activity);
			scheduleView.setDataSource(dataSource);
		}
		
		@Override
		protected ArrayList<Date> doInBackground(Void ... params) {
			Calendar startOfDay;
			
			// Labels show the weekday, month and day in the database time zone, with no year. A
			// label is also the key that removes duplicate days.
			SimpleDateFormat sdf = new SimpleDateFormat("EEEE',' MMM d");
			sdf.setTimeZone(FMDatabase.getTimeZone(activity));
			ArrayList<Date> allDates = new ArrayList<Date>();
			dayStrings = new ArrayList<String>();
			
			if (args.containsKey("attendeeid")) {
				
				// A manually selected attendee is provided
				
				String attendeeId = args.getString("attendeeid");
				JSONObject attendee = getAttendeeInfo(attendeeId);
				
				// The day list is built from the untrimmed meeting slots, so a day whose slots are
				// all busy still gets a label.
				ArrayList<MeetingBlock> meetingSlots = convertToMeetingBlock(attendee.optJSONArray("meeting_slots"), attendeeId);
				ArrayList<MeetingBlock> busySlots = convertToMeetingBlock(attendee.optJSONArray("busy_slots"), attendeeId);
				ArrayList<MeetingBlock> handledConflictsMeetingSlots = handleConflicts(meetingSlots, busySlots, attendeeId);

				dataSource.setMeetingSlots(handledConflictsMeetingSlots);
				
				// Setup the day picker
				Date[] starts = new Date[meetingSlots.size()];
				Date[] ends = new Date[meetingSlots.size()];
				Date start;
				Date end;
				for (int i = 0; i < meetingSlots.size(); i++)
				{
					startOfDay = new GregorianCalendar(FMDatabase.getTimeZone(activity));
					start = meetingSlots.get(i).start;
					end = meetingSlots.get(i).end;
					startOfDay.setTime(start);
					// Moved to midnight so that allDates holds one value per day; seconds and
					// milliseconds stay as in the slot start.
					startOfDay.set(Calendar.HOUR_OF_DAY, 0);
					startOfDay.set(Calendar.MINUTE, 0);
					if ((start != null) && (end != null)) {
						starts[i] = start;
						ends[i] = end;

						String formattedDate = sdf.format(start);
						if (!dayStrings.contains(formattedDate)) {
							allDates.add(startOfDay.getTime());
							dayStrings.add(formattedDate);
						}
					}					
				}				
				
				scheduleView.setAttendeeInfo(exhibitorServerId, attendeeId);
				
				// Labels are sorted by parsing them back. With no year in the pattern, only month
				// and day order them, and a label that fails to parse compares as equal.
				Collections.sort(dayStrings,
					new Comparator<String>() {
						@Override
						public int compare(String s1, String s2) {
							try {
								return sdf.parse(s1).compareTo(sdf.parse(s2));
							} catch (ParseException e) {
								return 0;
							}
						}
					});
				// The two lists are sorted separately, and the spinner position indexes both, so
				// they must end up in the same order.
				Collections.sort(allDates,
					new Comparator<Date>() {
						@Override
						public int compare(Date d1, Date d2) {
							return d1.compareTo(d2);
						}
					});
				setSelectedDay(allDates);
				
				return allDates;
			} 
			else {
				
				// no manually select attendee provided - query looks at everything
				JSONArray allAttendees = getAttendeeInfo();
				
				ArrayList<MeetingBlock> meetingSlots;
				ArrayList<MeetingBlock> busySlots;
				ArrayList<MeetingBlock> handledConflictsMeetingSlots = new ArrayList<MeetingBlock>();
				
				ArrayList<Date> starts = new ArrayList<Date>();
				ArrayList<Date> ends = new ArrayList<Date>();
				Date start;
				Date end;
				
				JSONObject attendee;
				
				for (int i = 0 ; i < allAttendees.length(); i++) {
					try {
						attendee = allAttendees.getJSONObject(i);
						meetingSlots = convertToMeetingBlock(attendee.optJSONArray("meeting_slots"), attendee.optString("attendee_id"));
						busySlots = convertToMeetingBlock(attendee.optJSONArray("busy_slots"), attendee.optString("attendee_id"));
							
						// Each attendee's blocks are trimmed only against that attendee's own busy
						// blocks before being pooled.
						handledConflictsMeetingSlots.addAll(handleConflicts(meetingSlots, busySlots, attendee.optString("attendee_id")));
						
						for (int j = 0; j < meetingSlots.size(); j++) {
							start = meetingSlots.get(j).start;
							end = meetingSlots.get(j).end;
							
							startOfDay = new GregorianCalendar(FMDatabase.getTimeZone(activity));
							startOfDay.setTime(start);
							startOfDay.set(Calendar.HOUR_OF_DAY, 0);

							
							if ((start != null) && (end != null)) {
								starts.add(j, start);
								ends.add(j, end);
								String formattedDate = sdf.format(start);
								if (!dayStrings.contains(formattedDate)) {
									allDates.add(startOfDay.getTime());
									dayStrings.add(formattedDate);
								}
							}
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// Pooled blocks from all attendees become one block per overlapping run, without
				// attendee ids.
				ArrayList<MeetingBlock> mergedSlots = mergeBlocks(handledConflictsMeetingSlots);
				
				dataSource.setMeetingSlots(mergedSlots);
				
				// An empty attendee id tells the view that no single attendee is shown.
				scheduleView.setAttendeeInfo(exhibitorServerId, "");
				
				Collections.sort(dayStrings, new Comparator<String>() {
					@Override
					public int compare(String s1, String s2) {
						try {
							return sdf.parse(s1).compareTo(sdf.parse(s2));
						} catch (ParseException e) {
							return 0;
						}
					}
				});
				Collections.sort(allDates, new Comparator<Date>() {
					@Override
					public int compare(Date d1, Date d2) {
						return d1.compareTo(d2);
					}
				});
				setSelectedDay(allDates);
				
				return allDates;
				
			}
		}

		@Override
		public void onPostExecute(ArrayList<Date> result) {
			
			dateList = result;
			
			registerForContextMenu(scheduleView);
			// An attendee without slots has no days to show.
			if (result.isEmpty())
				return;
			// The data source shows the selected day before the spinner is filled.
			dataSource.setCurrentDate(0, result.get(selectedDay));
			
			ArrayAdapter<String> dateSpinnerAdapter = new FormattedListArrayAdapter<String>(
					activity,
					android.R.layout.simple_spinner_item,
					dayStrings);
			dateSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(dateSpinnerAdapter);
			spinner.setOnItemSelectedListener(MeetingScheduleFragment.this);
			// The first onItemSelected callback after this is skipped by onItemSelectedCount.
			spinner.setSelection(selectedDay);
			dataSource.update(scheduleView);
			
			helpManager.trigger("ch_tmpl_meeting_request");
			// Busy slots may cover all of the days' slots, which leaves no first slot to scroll to.
			if (dataSource.meetingSlots.isEmpty())
				return;
			
			View scrollView = findViewById(R.id.schscrollview);
			// Density in dots per inch divided by 160: for example, 320 dpi gives a scale of 2.0.
			float scale = (float)(activity.getResources().getDisplayMetrics().densityDpi / 160.0);
			float pixelScaledHeight = ScheduleView.getHourRenderHeight(activity) * scale;
			
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeZone(FMDatabase.getTimeZone(activity));
			// The scroll target is the first block in the data source's list.
			calendar.setTime(dataSource.meetingSlots.get(0).start);
			
			// The cast truncates the per-hour height before multiplying. For example, a scaled
			// height of 120 and a first block starting in hour 9 scroll to 1080.
			scrollView.scrollTo(0, (int)pixelScaledHeight * calendar.get(Calendar.HOUR_OF_DAY));
		}		
	}
}
