/*
 * Supplies the Rollbar Person attached to error reports, fixed when the provider is built. It is
 * either the stored FMID and online username from the context's Prefs, or an anonymous user
 * carrying attendee type and countries as metadata. provide() builds a new Person from those final
 * fields on each call.
 */
package com.talnora.android.followme.attendee;

import android.content.Context;

import com.rollbar.api.payload.data.Person;
import com.rollbar.notifier.provider.Provider;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The user an error report is about: the FMID and online user name, or the attendee's type and
 * countries.
 */
public class PersonProvider implements Provider<Person> {

	private final String id;
	private final String username;
	/**
	 * Stays empty for the context constructor; this same map instance is handed to every Person
	 * that provide() builds.
	 */
	private final Map<String, Object> metadata = new HashMap<String, Object>();

	public PersonProvider(Context ctx) {
		id = SyncEngine.getFmid(ctx);
		username = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getString("OnlineUsername", null);
	}

	public PersonProvider(String attendeeType, JSONObject countries) {
		id = null;
		username = null;
		metadata.put("attendeeType", attendeeType);
		// Countries go in as their JSON text, and null stays null.
		metadata.put("countries", countries == null ? null : countries.toString());
	}

	@Override
	public Person provide() {
		return new Person(id, username, metadata);
	}
}
