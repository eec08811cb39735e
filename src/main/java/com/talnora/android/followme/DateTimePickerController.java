/*
 * Keeps one Calendar, dateCal, in the show's time zone as the single record of the picked moment.
 * setup rebuilds a DatePicker and a TimePicker inside the caller's container. Changes made in
 * either picker are written into dateCal and pass through changed(), which zeroes the seconds and
 * calls the callback. open() pushes a given date into the pickers with the callback detached.
 * setup must run before open, isOpen or close have any effect, and onConfigurationChanged simply
 * calls setup again.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * A date and a time picker shown in a container under a screen's content, in the show's time zone;
 * every change is reported to the callback.
 */
public class DateTimePickerController {

	public interface DateTimeCallback {
		void onDateTimeUpdate(Date date);
	}

	public Calendar dateCal;

	private boolean restrictToShowDates = false;
	private LinearLayout container;
	private DateTimeCallback callback;
	private DatePicker datePicker;
	private TimePicker timePicker;

	/**
	 * True when start and end fall within the show's days.
	 */
	public static boolean constrainTimes(Context ctx, Date start, Date end) {
		String abbreviation = SyncEngine.abbreviation(ctx);
		// The window runs from midnight of the first show day to the midnight after the last, both
		// in the show's zone; a show whose end falls at 15:00 still accepts an end at 23:59 that
		// day.
		Date first = FMDatabase.floorDateToDay(ctx, FMDatabase.getShowStartDate(ctx, abbreviation));
		Date last = FMDatabase.endOfDay(ctx, FMDatabase.getShowEndDate(ctx, abbreviation));
		// An end equal to the closing midnight passes, because only after() rejects; an end before
		// the start fails.
		return !start.before(first) && !end.after(last) && !end.before(start);
	}

	public void restrictToShowDates(boolean restrict) {
		restrictToShowDates = restrict;
	}

	/**
	 * Puts the pickers in the container (hidden until open), set to the initial date or now.
	 */
	public void setup(Activity activity, View content, LinearLayout container, DateTimeCallback callback, Date initial) {
		this.callback = callback;
		// dateCal is created only once, so a later setup ignores initial and keeps the moment
		// already picked.
		if (dateCal == null) {
			dateCal = Calendar.getInstance(FMDatabase.getTimeZone(activity));
			if (initial != null) {
				dateCal.setTime(initial);
			}
		}
		// Visibility is read from the old container before it is replaced, so a rebuild keeps the
		// pickers open or closed; on the first setup there is no container and they start hidden.
		boolean open = isOpen();
		this.container = container;
		container.removeAllViews();
		datePicker = new DatePicker(activity);
		timePicker = new TimePicker(activity);
		if (restrictToShowDates) {
			String abbreviation = SyncEngine.abbreviation(activity);
			// the pickers count days in the device's zone
			datePicker.setMinDate(FMDatabase.getShowStartDate(activity, abbreviation).getTime() - 24 * 3600 * 1000L);
			// Each bound is widened by 24 * 3600 * 1000 = 86 400 000 ms, one day either side.
			datePicker.setMaxDate(FMDatabase.getShowEndDate(activity, abbreviation).getTime() + 24 * 3600 * 1000L);
		}
		container.addView(datePicker);
		container.addView(timePicker);
		// The pickers are filled before the listeners are attached, so filling them fires no
		// callback.
		showDate();
		datePicker.setOnDateChangedListener(new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year, int month, int day) {
				// set(year, month, day) keeps the hour and minute; month is zero-based in both
				// DatePicker and Calendar.
				dateCal.set(year, month, day);
				changed();
			}
		});
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hour, int minute) {
				dateCal.set(Calendar.HOUR_OF_DAY, hour);
				dateCal.set(Calendar.MINUTE, minute);
				changed();
			}
		});
		container.setVisibility(open ? View.VISIBLE : View.GONE);
	}

	private void showDate() {
		datePicker.updateDate(dateCal.get(Calendar.YEAR), dateCal.get(Calendar.MONTH), dateCal.get(Calendar.DAY_OF_MONTH));
		timePicker.setHour(dateCal.get(Calendar.HOUR_OF_DAY));
		timePicker.setMinute(dateCal.get(Calendar.MINUTE));
	}

	private void changed() {
		// Seconds and milliseconds are cleared so the reported time falls on a whole minute, e.g.
		// 10:15:42.300 becomes 10:15:00.000.
		dateCal.set(Calendar.SECOND, 0);
		dateCal.set(Calendar.MILLISECOND, 0);
		if (callback != null) {
			callback.onDateTimeUpdate(dateCal.getTime());
		}
	}

	/**
	 * Shows the pickers, at the date when one is given.
	 */
	public void open(Activity activity, Date date) {
		// Before setup there is no container, so open does nothing.
		if (container == null) {
			return;
		}
		if (date != null) {
			dateCal.setTime(date);
			// The callback is detached while showDate moves the pickers, since their listeners
			// would otherwise report the date just set as a user change.
			DateTimeCallback listening = callback;
			callback = null;
			showDate();
			callback = listening;
		}
		container.setVisibility(View.VISIBLE);
	}

	public boolean isOpen() {
		return container != null && container.getVisibility() == View.VISIBLE;
	}

	public void close() {
		if (container != null) {
			container.setVisibility(View.GONE);
		}
	}

	/**
	 * The pickers are made again for the new configuration, keeping the date and whether they show.
	 */
	public void onConfigurationChanged(Activity activity, View content, LinearLayout container, Configuration newConfig) {
		// The stored callback and current date are passed back in, so the rebuilt pickers show the
		// same moment.
		setup(activity, content, container, callback, dateCal.getTime());
	}
}
