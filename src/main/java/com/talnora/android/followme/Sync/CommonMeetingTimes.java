package com.talnora.android.followme.Sync;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.talnora.android.followme.SyncEngine;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Start times free for both the user and an attendee, from the server.
 */
public class CommonMeetingTimes {

	private static final String TAG = "CommonMeetingTimes";
	// the common free ranges are offered in starts this far apart, in minutes
	private static final int STEP_MINUTES = 30;

	public interface TimeListener {
		void onTimesReceived(List<Date> times);
	}

	/**
	 * Fetches in the background; the listener hears on the UI thread, with null on failure.
	 */
	public static void backgroundFetch(final Context ctx, final String attendeeId, final TimeListener listener) {
		new AsyncTask<Void, Void, List<Date>>() {
			@Override
			protected List<Date> doInBackground(Void... params) {
				try {
					String url = SyncEngine.getServerUrl(ctx) + "/api/" + SyncEngine.abbreviation(ctx) + "/commonTimes?fmid="
							+ Uri.encode(SyncEngine.getFmid(ctx)) + "&attendee=" + Uri.encode(attendeeId == null ? "" : attendeeId);
					JSONArray ranges = new JSONObject(SyncEngine.httpGet(url)).getJSONArray("times");
					List<Date> times = new ArrayList<Date>();
					for (int i = 0; i < ranges.length(); i++) {
						JSONObject range = ranges.getJSONObject(i);
						long end = range.getLong("end");
						for (long start = range.getLong("start"); start + STEP_MINUTES * 60 <= end; start += STEP_MINUTES * 60) {
							times.add(new Date(start * 1000L));
						}
					}
					return times;
				} catch (Exception e) {
					Log.e(TAG, "Common times not fetched", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(List<Date> times) {
				listener.onTimesReceived(times);
			}
		}.execute();
	}
}
