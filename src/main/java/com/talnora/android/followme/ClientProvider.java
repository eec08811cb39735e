/*
 * Builds the client block of Rollbar error reports: device, OS release, app version and show
 * abbreviation, all captured once in the constructor.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.os.Build;

import com.rollbar.api.payload.data.Client;
import com.rollbar.notifier.provider.Provider;

import java.util.HashMap;
import java.util.Map;

/**
 * The device, app version and show an error report comes from.
 */
public class ClientProvider implements Provider<Client> {

	private final Map<String, Object> data = new HashMap<String, Object>();

	public ClientProvider(Context ctx) {
		data.put("device", Build.MANUFACTURER + " " + Build.MODEL);
		data.put("os", "Android " + Build.VERSION.RELEASE);
		data.put("version", SyncEngine.getFMVersion(ctx));
		data.put("abbreviation", SyncEngine.abbreviation(ctx));
	}

	@Override
	public Client provide() {
		// Each report gets a new Client over the same map, so values reflect the moment this
		// provider was built, not a later change of show.
		return new Client(data);
	}
}
