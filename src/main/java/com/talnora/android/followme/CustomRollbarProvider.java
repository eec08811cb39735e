/*
 * Supplies the custom block of Rollbar reports, the show slug and show version, read once when the
 * provider is built.
 */
package com.talnora.android.followme;

import android.content.Context;

import com.rollbar.notifier.provider.Provider;

import java.util.HashMap;
import java.util.Map;

/**
 * The show's own data sent along with an error report.
 */
public class CustomRollbarProvider implements Provider<Map<String, Object>> {

	private final Map<String, Object> custom = new HashMap<String, Object>();

	public CustomRollbarProvider(Context ctx) {
		custom.put("slug", SyncEngine.slug(ctx));
		custom.put("showVersion", SyncEngine.getCurrentShowVersion(ctx));
	}

	@Override
	public Map<String, Object> provide() {
		// The same map is returned for every report.
		return custom;
	}
}
