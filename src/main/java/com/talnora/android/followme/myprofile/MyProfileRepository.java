/*
 * Keys and reads for the profile prefs. They live in a Prefs file scoped by
 * SyncEngine.abbreviation, so each show keeps its own profile. prefs() is package-private, so only
 * this package, where MyProfileFragment writes the values, reaches the file directly.
 */
package com.talnora.android.followme.myprofile;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;

/**
 * The profile the user enters for the show (name and e-mail) and whether it is published to other
 * attendees, kept in the show's Prefs.
 */
public class MyProfileRepository {

	public static final String FIRST_NAME = "profileFirstName";
	public static final String LAST_NAME = "profileLastName";
	public static final String EMAIL = "profileEmail";
	public static final String PUBLISHED = "profilePublished";

	/**
	 * PUBLISHED is not required, so a profile can be filled out but unpublished.
	 */
	private static final String[] REQUIRED = { FIRST_NAME, LAST_NAME, EMAIL };

	static SharedPreferences prefs(Context ctx) {
		return ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE, SyncEngine.abbreviation(ctx));
	}

	/**
	 * Every required field holds more than blanks.
	 */
	public static boolean profileFilledOut(Context ctx) {
		SharedPreferences prefs = prefs(ctx);
		for (String field : REQUIRED) {
			String value = prefs.getString(field, null);
			// A null (never saved) value and a whitespace-only value both count as empty: "  "
			// trims to length 0 and fails the check.
			if (value == null || value.trim().length() == 0) {
				return false;
			}
		}
		return true;
	}

	public static boolean isProfilePublished(Context ctx) {
		return prefs(ctx).getBoolean(PUBLISHED, false);
	}
}
