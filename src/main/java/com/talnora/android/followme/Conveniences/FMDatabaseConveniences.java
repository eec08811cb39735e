package com.talnora.android.followme.Conveniences;

import java.util.HashMap;
import java.util.Map;

/**
 * Lookups over the show database whose results are kept until the show's data changes.
 */
public class FMDatabaseConveniences {

	/** The track lookups kept for the show's current data, by lookup. */
	static final Map<String, Object> trackCache = new HashMap<String, Object>();

	/**
	 * Forgets the kept track lookups; called once a sync has stored new show data.
	 */
	public static void resetTrackCache() {
		synchronized (trackCache) {
			trackCache.clear();
		}
	}
}
