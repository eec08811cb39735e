/*
 * Builds locale-aware SimpleDateFormat objects for a time, a date and a date-time. Each asks
 * DateFormat.getBestDateTimePattern to turn a skeleton into the default locale's own field order
 * and punctuation. The time part follows the device's 12/24-hour setting through timeSkeleton.
 */
package com.talnora.android.followme.Utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Each call returns a new format, since callers set their own time zone on it.
 */
public class Temporal {

	private static String timeSkeleton(Context ctx) {
		// H is the 0–23 hour and h the 1–12 hour; for "hm" the best-pattern lookup adds the
		// locale's AM/PM marker.
		return DateFormat.is24HourFormat(ctx) ? "Hm" : "hm";
	}

	/**
	 * Hours and minutes, 12 or 24 hour as the device is set, e.g. "9:05 AM" or "09:05".
	 */
	public static SimpleDateFormat getTimeFormat(Context ctx) {
		Locale locale = Locale.getDefault();
		return new SimpleDateFormat(DateFormat.getBestDateTimePattern(locale, timeSkeleton(ctx)), locale);
	}

	/**
	 * Weekday, month and day, e.g. "Monday, June 3".
	 */
	public static SimpleDateFormat getDateFormat(Context ctx) {
		Locale locale = Locale.getDefault();
		return new SimpleDateFormat(DateFormat.getBestDateTimePattern(locale, "EEEEMMMMd"), locale);
	}

	/**
	 * Short date and time, e.g. "Mon, Jun 3, 9:05 AM".
	 */
	public static SimpleDateFormat getDateTimeFormat(Context ctx) {
		Locale locale = Locale.getDefault();
		// The time skeleton is appended, so a 24-hour device asks for "EEEMMMdHm" and gets
		// weekday, month, day and a 24-hour time in one locale-ordered pattern.
		return new SimpleDateFormat(DateFormat.getBestDateTimePattern(locale, "EEEMMMd" + timeSkeleton(ctx)), locale);
	}
}
