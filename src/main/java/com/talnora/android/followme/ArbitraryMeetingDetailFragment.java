/*
 * Builds the meeting page as HTML from a template and loads it into the web view; links in the
 * page come back through overrideUrl. The meeting is looked up by its id argument through
 * MeetingManager. EventDetailFragment.itemTemplate starts the page from subject, start, duration
 * and location, followed by the description, one list item per participant and an edit button, or
 * by a single not-available item when the meeting is missing.
 */
package com.talnora.android.followme;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.talnora.android.followme.DataTypes.MeetingObject;
import com.talnora.android.followme.DataTypes.MeetingParticipant;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.events.EventDetailFragment;
import com.talnora.android.followme.test_show.R;

/**
 * The user's meeting with rowid "id" (userMeetingObjects), shown in the side menu: subject, time,
 * place and each participant with their answer. Its edit link opens ArbitraryMeetingEditFragment.
 */
public class ArbitraryMeetingDetailFragment extends FMTemplateFragment implements HTMLViewFragment.URLListener {

	public static final String TAG = "ArbitraryMeetingDetailFragment";

	public ArbitraryMeetingDetailFragment() {
		fragmentTag = TAG;
		useActionBar = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.message_center_detail);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String caption = ArbitraryMeetingEditFragment.CAPTION_CONTEXT;
		// Most strings on this page are localized under the caption context shared with
		// ArbitraryMeetingEditFragment.
		new MessageCenterNav(this, parentView.findViewById(R.id.message_center_navbar), SyncEngine.localizeString(activity, "Meeting", "Meeting", caption), false);
		setURLListener(this);
		// A missing argument gives rowid -1, which goes to getMeetingObject like any other id; a
		// null result shows the not-available item.
		long rowid = getArguments() == null ? -1 : getArguments().getLong("id", -1);
		MeetingObject meeting = MeetingManager.getMeetingObject(activity, rowid);
		setTimedAction("Meeting Detail");

		Template template;
		if (meeting == null) {
			template = EventDetailFragment.itemTemplate(activity, caption, SyncEngine.localizeString(activity, "This item is no longer available."), null, 0, null);
		} else {
			setTimedId(meeting.getMeetingId());
			template = EventDetailFragment.itemTemplate(activity, caption, meeting.subject, meeting.start, meeting.duration, meeting.location);
			if (meeting.description != null && meeting.description.length() > 0) {
				// User text is HTML-escaped before it goes into the page.
				template.assign("TEXT", TextUtils.htmlEncode(meeting.description));
				template.parse("main.content.section.item.paragraph");
				template.parse("main.content.section.item");
			}
			template.assign("TEXT", SyncEngine.localizeString(activity, "Participants", "Participants", caption));
			template.parse("main.content.section.item.heading");
			template.parse("main.content.section.item");
			template.assign("LISTCLASS", "noninteractive");
			template.assign("ITEMURL", "#");
			for (MeetingParticipant participant : meeting.participants) {
				// The name falls back to participantObjectId when there is no attendee data or no
				// name; a null name shows as empty.
				String name = participant.attendeeData != null && participant.attendeeData.name != null ? participant.attendeeData.name : participant.participantObjectId;
				// LINEONE is set empty for each participant, so only the label fills the first
				// line.
				template.assign("LINEONE", "");
				template.assign("LABEL", TextUtils.htmlEncode(name == null ? "" : name));
				template.parse("main.content.section.item.list.list_item.lineone.label");
				template.parse("main.content.section.item.list.list_item.lineone");
				// A null status shows as the localized "pending".
				template.assign("LINETWO", TextUtils.htmlEncode(SyncEngine.localizeString(activity, participant.status == null ? "pending" : participant.status)));
				template.parse("main.content.section.item.list.list_item.linetwo");
				template.parse("main.content.section.item.list.list_item");
			}
			template.parse("main.content.section.item.list");
			template.parse("main.content.section.item");
			// The edit button links to the meetingEdit action with the same rowid, and overrideUrl
			// hands that link on.
			template.assign("BTNURL", SyncEngine.urlscheme(activity) + "://meetingEdit?id=" + rowid);
			template.assign("BTNTEXT", SyncEngine.localizeString(activity, "Edit", "Edit", caption));
			template.assign("BTNCLASS", "edit");
			template.parse("main.content.section.item.link");
			template.parse("main.content.section.item");
		}
		template.parse("main.content.section");
		template.parse("main.content");
		webView.loadDataWithBaseURL(null, finishParsingTemplate(template), "text/html", "UTF-8", null);
	}

	@Override
	public boolean overrideUrl(WebView view, String url) {
		Uri uri = Uri.parse(url);
		if (PanesURILauncher.isAppUri(activity, uri)) {
			// App-scheme links open through PanesURILauncher with this fragment as the source; any
			// other URL returns false.
			PanesURILauncher.launchUri(activity, uri, this);
			return true;
		}
		return false;
	}
}
