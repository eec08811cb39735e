/*
 * Shows one requested meeting slot and posts it to the show's server. onActivityCreated reads the
 * slot into start and end, fills in the exhibitor name, the time range and the note field, and
 * wires Send. Send builds a SendRequestTask, which runs sendRequest off the main thread and then,
 * back on it, navigates back or shows a toast according to the HTTP status. The early return on a
 * bad slot leaves Send unwired, so start and end are always set before the task reads them.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mivarix.paneslayout.PanesActivity;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.Sync.ClientSyncManager;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.test_show.R;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A meeting request for an exhibitor's free slot (arg "meetingjson": start_time and end_time in epoch
 * ms; "exhibitorserverid", "attendeeid" for one staff member or none for any, "meetingid" of a
 * meeting it replaces): the slot, a note, and Send, which asks the show's server for the meeting
 * and goes back to the back-stack entry "initialBackstackFragment".
 */
public class MeetingRequestDetailFragment extends TimedFragment {

	public static final String TAG = "MeetingRequestDetailFragment";
	/**
	 * Status codes the server answers with; any other value, including -1 for a failed send, shows
	 * the generic error.
	 */
	private static final int SENT = 200;
	private static final int TAKEN = 409;

	private MessageCenterNav messageCenterNav;
	private Date start;
	private Date end;

	public MeetingRequestDetailFragment() {
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.meeting_request_detail);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final Bundle args = getArguments();
		String title = SyncEngine.localizeString(activity, "Request Meeting");
		// Outside the menu frame the action bar shows the title; inside it, the layout's own
		// navbar does, and its back is used after a send.
		useActionBar = getId() != R.id.menu_frame;
		if (useActionBar) {
			setActionBarTitle(title);
		} else {
			messageCenterNav = new MessageCenterNav(this, parentView.findViewById(R.id.message_center_navbar), title, false);
		}
		final String exhibitorId = args.getString("exhibitorserverid");
		setTimedAction("Meeting Request");
		setTimedId(exhibitorId);
		try {
			JSONObject slot = new JSONObject(args.getString("meetingjson"));
			start = new Date(slot.getLong("start_time"));
			end = new Date(slot.getLong("end_time"));
		} catch (Exception e) {
			Log.e(TAG, "No meeting slot", e);
			// A missing or malformed slot leaves the view unfilled and Send without a listener.
			return;
		}

		// Null becomes an empty string because the id is bound as a selection argument; with no
		// matching row, the name is blank.
		QueryResults exhibitor = FMDatabase.getDatabase(activity).rawQuery("SELECT name FROM exhibitors WHERE serverId = ?", new String[] { exhibitorId == null ? "" : exhibitorId });
		((TextView) findViewById(R.id.request_exhibitor)).setText(exhibitor.moveToFirst() ? exhibitor.getString(0) : "");
		SimpleDateFormat dateTime = Temporal.getDateTimeFormat(activity);
		// Both formats use the show database's time zone, so the slot reads in the show's local
		// time whatever the device's zone is.
		dateTime.setTimeZone(FMDatabase.getTimeZone(activity));
		SimpleDateFormat time = Temporal.getTimeFormat(activity);
		time.setTimeZone(FMDatabase.getTimeZone(activity));
		((TextView) findViewById(R.id.request_time)).setText(dateTime.format(start) + " - " + time.format(end));
		final EditText note = (EditText) findViewById(R.id.request_note);
		note.setHint(SyncEngine.localizeString(activity, "Note"));
		final Button send = (Button) findViewById(R.id.request_send);
		send.setText(SyncEngine.localizeString(activity, "Send Request"));
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button stays disabled until the task ends, so one tap posts one request.
				send.setEnabled(false);
				new SendRequestTask(exhibitorId, args.getString("attendeeid"), args.getString("meetingid"), note.getText().toString(), send).execute();
			}
		});
	}

	/**
	 * Posts the request; the server answers 200 with the meeting, 409 when the time was taken
	 * meanwhile, 404 when it is not offered. A booked meeting comes to the user's meetings with the
	 * next client sync, which runs at once.
	 */
	private static int sendRequest(Context ctx, JSONObject request) throws Exception {
		// With no fmid yet, a client sync runs first, and the fmid is read again when the URL is
		// built.
		if (SyncEngine.getFmid(ctx).length() == 0) {
			ClientSyncManager.sync(ctx);
		}
		String url = SyncEngine.getServerUrl(ctx) + "/api/" + SyncEngine.abbreviation(ctx) + "/meetingRequest?fmid=" + Uri.encode(SyncEngine.getFmid(ctx));
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// 10 s to connect and 60 s to read the answer.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(60000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			OutputStream out = connection.getOutputStream();
			out.write(request.toString().getBytes(StandardCharsets.UTF_8));
			out.close();
			// getResponseCode returns error statuses such as 409 instead of throwing, so they
			// reach the caller.
			int status = connection.getResponseCode();
			if (status == SENT) {
				// a meeting moved to this time leaves the user's meetings
				String moved = request.optString("meeting_id", null);
				if (moved != null) {
					UserDatabase.getDatabase(ctx).delete("meetings", "serverId = ?", new String[] { moved });
					UserDatabase.getDatabase(ctx).delete("meetingAttendees", "meetingServerId = ?", new String[] { moved });
				}
				ClientSyncManager.sync(ctx);
			}
			return status;
		} finally {
			connection.disconnect();
		}
	}

	private class SendRequestTask extends AsyncTask<Void, Void, Integer> {
		JSONObject request = new JSONObject();
		Button send;

		SendRequestTask(String exhibitorId, String attendeeId, String meetingId, String note, Button send) {
			this.send = send;
			try {
				request.put("exhibitor_id", exhibitorId);
				// Null attendee or meeting ids leave their keys out, because JSONObject.put with
				// null removes the name; no attendee_id asks for any staff member.
				request.put("attendee_id", attendeeId);
				// Epoch milliseconds become seconds: 90,000 ms is sent as 90.
				request.put("start", start.getTime() / 1000);
				request.put("end", end.getTime() / 1000);
				request.put("note", note);
				request.put("meeting_id", meetingId);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				return sendRequest(activity, request);
			} catch (Exception e) {
				Log.e(TAG, "Meeting request not sent", e);
				return -1;
			}
		}

		@Override
		protected void onPostExecute(Integer status) {
			// The fragment may have been removed while the request ran; in that case the activity
			// and arguments are not touched.
			if (!isAdded()) {
				return;
			}
			send.setEnabled(true);
			if (status == SENT) {
				Toast.makeText(activity, SyncEngine.localizeString(activity, "Meeting Request Sent"), Toast.LENGTH_LONG).show();
				if (messageCenterNav != null) {
					messageCenterNav.back();
				} else if (activity instanceof PanesActivity) {
					((PanesActivity) activity).popBackTo(getArguments().getInt("initialBackstackFragment"));
				}
			} else if (status == TAKEN) {
				Toast.makeText(activity, SyncEngine.localizeString(activity, "This time is no longer available."), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(activity, SyncEngine.localizeString(activity, "An error has occurred"), Toast.LENGTH_LONG).show();
			}
		}
	}
}
