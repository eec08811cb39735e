/*
 * Renders an event's detail page. onActivityCreated reads the event row for arg "id" from the show
 * database and passes its title, start, duration and location to itemTemplate. It then closes the
 * section and content blocks and loads the finished HTML into the web view. itemTemplate is public
 * and static so other detail screens can reuse the title/time/place block and add their own items
 * before closing the section. When no row matches, a localized notice stands in as the title.
 */
package com.talnora.android.followme.events;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.FMTemplateFragment;
import com.talnora.android.followme.FMTemplateTheme;
import com.talnora.android.followme.MessageCenterNav;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.test_show.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The event (session) whose serverId is arg "id": its title, time and place. With "inSidebar" it
 * shows in the side menu under its own bar.
 */
public class EventDetailFragment extends FMTemplateFragment {

	public static final String TAG = "EventDetailFragment";
	public static final String CAPTION_CONTEXT = "Events";

	public EventDetailFragment() {
		fragmentTag = TAG;
	}

	/**
	 * A detail template holding an item's title, its time in the show's time zone and its place; the
	 * caller adds what else it shows and finishes the section.
	 */
	public static Template itemTemplate(Context ctx, String captionContext, String title, Date start, double minutes, String location) {
		Template template = FMTemplateTheme.getTemplate(ctx, captionContext);
		// The title is HTML-escaped because it goes into markup, and null becomes an empty title.
		// Every item here follows the same order: assign TEXT, parse the inner block, then parse
		// its enclosing item.
		template.assign("TEXT", TextUtils.htmlEncode(title == null ? "" : title));
		template.parse("main.content.section.item.title");
		template.parse("main.content.section.item");
		if (start != null) {
			// Fresh formats from Temporal, each set to the show's time zone, so times read as
			// show-local rather than device-local.
			SimpleDateFormat dateTime = Temporal.getDateTimeFormat(ctx);
			dateTime.setTimeZone(FMDatabase.getTimeZone(ctx));
			SimpleDateFormat time = Temporal.getTimeFormat(ctx);
			time.setTimeZone(FMDatabase.getTimeZone(ctx));
			// minutes becomes milliseconds: 90 minutes adds 5,400,000 ms, so a 10:00 start shows
			// as "… 10:00 AM - 11:30 AM". The end shows only its time, never a second date.
			Date end = new Date(start.getTime() + (long) (minutes * 60000));
			template.assign("TEXT", TextUtils.htmlEncode(dateTime.format(start) + " - " + time.format(end)));
			template.parse("main.content.section.item.paragraph");
			template.parse("main.content.section.item");
		}
		// A null or empty location adds no item.
		if (location != null && location.length() > 0) {
			template.assign("TEXT", TextUtils.htmlEncode(location));
			template.parse("main.content.section.item.paragraph");
			template.parse("main.content.section.item");
		}
		return template;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.message_center_detail);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		String serverId = args == null ? null : args.getString("id");
		// inSidebar is read before anything is drawn, because it chooses between the layout's nav
		// bar and the action bar title.
		inSidebar = args != null && args.getBoolean("inSidebar", false);
		useActionBar = !inSidebar;
		String heading = SyncEngine.localizeString(activity, "Event", "Event", CAPTION_CONTEXT);
		if (inSidebar) {
			new MessageCenterNav(this, parentView.findViewById(R.id.message_center_navbar), heading, false);
		} else {
			setActionBarTitle(heading);
		}
		// Both values go to the base class; serverId is null when no args or no "id" came.
		setTimedAction("Event Detail");
		setTimedId(serverId);

		// A missing id is queried as "", which finds no row and so shows the notice. date is
		// stored in seconds, hence the * 1000L below, and duration in minutes.
		QueryResults event = FMDatabase.getDatabase(activity).rawQuery("SELECT title, date, duration, locationDescription FROM events WHERE serverId = ?",
				new String[] { serverId == null ? "" : serverId });
		Template template;
		if (event.moveToFirst()) {
			// The duration column's long widens to itemTemplate's double minutes.
			template = itemTemplate(activity, CAPTION_CONTEXT, event.getString(0), new Date(event.getLong(1) * 1000L), event.getLong(2), event.getString(3));
		} else {
			template = itemTemplate(activity, CAPTION_CONTEXT, SyncEngine.localizeString(activity, "This item is no longer available."), null, 0, null);
		}
		// itemTemplate leaves the section open, so these parses close the section and then the
		// content before finishParsingTemplate produces the HTML.
		template.parse("main.content.section");
		template.parse("main.content");
		webView.loadDataWithBaseURL(null, finishParsingTemplate(template), "text/html", "UTF-8", null);
	}
}
