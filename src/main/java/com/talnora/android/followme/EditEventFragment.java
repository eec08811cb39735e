/*
 * Shows one schedule item as a themed web page. It reads the name, date, duration and location
 * from the user's or a friend's schedule table and renders them through EventDetailFragment's item
 * template. The arguments choose the source table and whether the page sits in a sidebar with a
 * message-centre nav bar or under the action bar title. A missing row yields a template carrying a
 * localized "no longer available" message instead of an error.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.events.EventDetailFragment;
import com.talnora.android.followme.test_show.R;

import java.util.Date;

/**
 * An item of the user's own schedule (userScheduleItems rowid "id"), or with "friendServerId" an
 * item of that friend's schedule (friendScheduleItems): its name, time and place.
 */
public class EditEventFragment extends FMTemplateFragment {

	public static final String TAG = "EditEventFragment";
	public static final String CAPTION_CONTEXT = "Schedule";

	public EditEventFragment() {
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.message_center_detail);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		// Missing arguments fall back to id -1, no friend and full-screen display.
		long rowid = args == null ? -1 : args.getLong("id", -1);
		String friendServerId = args == null ? null : args.getString("friendServerId");
		inSidebar = args != null && args.getBoolean("inSidebar", false);
		// In a sidebar the fragment uses its own nav bar instead of the action bar.
		useActionBar = !inSidebar;
		String heading = SyncEngine.localizeString(activity, "Schedule Item", "Schedule Item", CAPTION_CONTEXT);
		if (inSidebar) {
			new MessageCenterNav(this, parentView.findViewById(R.id.message_center_navbar), heading, false);
		} else {
			setActionBarTitle(heading);
		}
		setTimedAction("Schedule Item");

		Cursor item;
		if (friendServerId != null) {
			// The friendId condition makes sure the rowid belongs to that friend's items.
			item = UserDatabase.getDatabase(activity).rawQuery("SELECT name, date, duration, location FROM friendScheduleItems WHERE rowid = ? AND friendId = ?",
					new String[] { Long.toString(rowid), friendServerId });
		} else {
			item = UserDatabase.getDatabase(activity).rawQuery("SELECT name, date, duration, location FROM userScheduleItems WHERE rowid = ?",
					new String[] { Long.toString(rowid) });
		}
		Template template;
		if (item.moveToFirst()) {
			// date is stored in seconds and multiplied by 1000 for Date's milliseconds, e.g. 3600
			// becomes 3 600 000.
			template = EventDetailFragment.itemTemplate(activity, CAPTION_CONTEXT, item.getString(0), new Date(item.getLong(1) * 1000L), item.getDouble(2), item.getString(3));
		} else {
			template = EventDetailFragment.itemTemplate(activity, CAPTION_CONTEXT, SyncEngine.localizeString(activity, "This item is no longer available."), null, 0, null);
		}
		// The cursor is closed before rendering, because every value has been read by now.
		item.close();
		// The inner section is parsed before main.content, and finishParsingTemplate parses main
		// last, following the nesting.
		template.parse("main.content.section");
		template.parse("main.content");
		webView.loadDataWithBaseURL(null, finishParsingTemplate(template), "text/html", "UTF-8", null);
	}
}
