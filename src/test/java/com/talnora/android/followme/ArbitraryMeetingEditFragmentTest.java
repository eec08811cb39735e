/*
 * Robolectric tests for the meeting edit screen, driven the way its web page would drive it. Links
 * open the screen, the WebViewClient is told the page finished, and pageAnswers feeds field values
 * through the page's "Android" JavaScript bridge by reflection. Each test syncs the demo show from
 * a stub server, sets the user's FMID to A100 and opens the dashboard. The tests cover common free
 * times, sending a request with a conflict warning, naming a known invitee, editing through the
 * detail page and date picker, and keeping a picked time under a decimal duration.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.talnora.android.followme.DataTypes.MeetingObject;
import com.talnora.android.followme.DataTypes.MeetingParticipant;
import com.talnora.android.followme.Sync.ClientSyncManager;
import com.talnora.android.followme.test_show.R;
import com.talnora.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ArbitraryMeetingEditFragmentTest {

	private Context context;
	private StubServer server;
	private ScreenRendererActivity activity;

	@Before
	public void openDashboard() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = TestShows.syncDemo(context);
		// A100 is the user; the tests invite A101, or S201.
		context.getSharedPreferences("Prefs", 0).edit().putString("FMID", "A100").commit();
		Intent intent = new Intent(context, ScreenRendererActivity.class).putExtra("name", "dashboard");
		activity = TestShows.start(ScreenRendererActivity.class, intent).get();
		TestShows.settle();
	}

	@After
	public void tearDown() {
		server.stop();
		TestShows.reset();
	}

	private ArbitraryMeetingEditFragment openLink(String link) throws Exception {
		PanesURILauncher.launchUri(activity, Uri.parse(link), activity.getActiveFragment());
		TestShows.settle();
		ArbitraryMeetingEditFragment edit = (ArbitraryMeetingEditFragment) activity.getActiveFragment();
		// the page has loaded
		shadowOf(edit.webView).getWebViewClient().onPageFinished(edit.webView, "about:blank");
		TestShows.settle();
		return edit;
	}

	/** What the page's script answers through its "Android" bridge. */
	private static void pageAnswers(WebView page, String... fieldsAndValues) throws Exception {
		Object bridge = shadowOf(page).getJavascriptInterface("Android");
		// onGetValue is found by name because the bridge's class is not referenced here;
		// setAccessible lets the call through even where the class or method is not public.
		Method onGetValue = bridge.getClass().getMethod("onGetValue", String.class, String.class);
		onGetValue.setAccessible(true);
		// Arguments come as field/value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < fieldsAndValues.length; i += 2) {
			onGetValue.invoke(bridge, fieldsAndValues[i], fieldsAndValues[i + 1]);
		}
	}

	private static void tapLink(WebView page, String url) {
		// The client must take the link (return true), since the fragment handles these links
		// itself rather than loading them.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url));
	}

	private static void send(ArbitraryMeetingEditFragment edit, String subject, String minutes, long startMs) throws Exception {
		// The order mirrors the page's replies: the save link, then validation passed, then the
		// field values.
		tapLink(edit.webView, "meetingedit://saveChanges");
		pageAnswers(edit.webView, "field-validation", "true");
		// The start goes in as epoch milliseconds.
		pageAnswers(edit.webView, "subject", subject, "duration", minutes, "date-selector", Long.toString(startMs),
				"description", "Arms and grippers", "location", "Booth 12");
		TestShows.settle();
	}

	@Test
	public void newMeetingAtACommonTimeIsSentAndAConflictIsToldOf() throws Exception {
		ArbitraryMeetingEditFragment edit = openLink("demo://meetingEdit?attendeeId=A101");
		String page = shadowOf(edit.webView).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("New Meeting Request") && page.contains("meetingedit://saveChanges"));
		// free times of both, from the server, start at the show's opening
		assertEquals(1907323200000L, edit.commonMeetingTimes.get(0).getTime());
		long start = edit.commonMeetingTimes.get(1).getTime();
		ContentValues item = new ContentValues();
		item.put("name", "Booth tour");
		// The schedule stores seconds: the booth tour starts 900 s (15 min) into the second common
		// time and lasts 30 min, so it overlaps a 30-minute meeting there and triggers the
		// conflict toast.
		item.put("date", start / 1000 + 900);
		item.put("duration", 30);
		UserDatabase.getDatabase(context).insert("userScheduleItems", null, item);

		send(edit, "Robot demo", "30", start);

		List<MeetingObject> meetings = MeetingManager.getAllMeetingObjects(context);
		assertEquals(1, meetings.size());
		MeetingObject sent = meetings.get(0);
		assertNotNull("the server took the request", sent.serverId);
		assertEquals("Robot demo", sent.subject);
		assertEquals(start, sent.start.getTime());
		assertTrue(ShadowToast.showedToast(SyncEngine.localizeString(context, "Meeting Request Sent")));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your schedule already contains Booth tour between"));
		// After sending, the screen has returned to the dashboard.
		assertEquals("ScreenRendererFragment_dashboard", activity.getActiveFragment().getTag());
	}

	@Test
	public void newMeetingsFormNamesTheInviteeTheAppKnows() throws Exception {
		// Lee invited the user before
		SyncEngine.http("POST", server.url() + "/api/demo/clientSync?fmid=A101", "{\"meetingRequests\":[{\"action\":\"create\","
				+ "\"client_id\":\"c1\",\"subject\":\"Coffee\",\"start\":1907330400,\"duration\":30,\"participants\":[{\"participant_object_id\":\"A100\"}]}]}");
		ClientSyncManager.sync(context);
		ArbitraryMeetingEditFragment edit = openLink("demo://meetingEdit?attendeeId=A101");
		String page = shadowOf(edit.webView).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("New Meeting Request") && page.contains("Lee Visitor") && page.contains("Contoso Labs"));
	}

	@Test
	public void editingAMeetingAsksCommonTimesWithTheOtherParticipant() throws Exception {
		MeetingObject meeting = MeetingManager.createMeetingObject(context, "S201");
		MeetingManager.saveMeetingObject(context, meeting);
		ArbitraryMeetingEditFragment edit = openLink("demo://meetingEdit?id=" + meeting.rowid);
		// Sam is busy 12:00-13:00 on the first day
		assertFalse(edit.commonMeetingTimes.contains(new Date(1907339400000L)));
		assertTrue(edit.commonMeetingTimes.contains(new Date(1907341200000L)));
	}

	@Test
	public void meetingIsEditedByItsLinkAtAnotherChosenTime() throws Exception {
		MeetingObject meeting = MeetingManager.createMeetingObject(context, "A101");
		meeting.subject = "Robot demo";
		meeting.start = new Date(1907330400000L);
		meeting.action = "create";
		MeetingManager.saveMeetingObject(context, meeting);
		// Queued and synced, so the detail page below has a sent request to show as pending.
		MeetingManager.createMeetingRequest(context, meeting);
		ClientSyncManager.sync(context);

		// the meeting's detail, as the schedule opens it, links to its edit screen
		ArbitraryMeetingDetailFragment detail = new ArbitraryMeetingDetailFragment();
		Bundle args = new Bundle();
		args.putLong("id", meeting.rowid);
		detail.setArguments(args);
		// Opened in the menu, the way the schedule opens it.
		activity.openInMenu(detail);
		TestShows.settle();
		String page = shadowOf(detail.webView).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("Robot demo") && page.contains("Lee Visitor") && page.contains("pending"));
		tapLink(detail.webView, "demo://meetingEdit?id=" + meeting.rowid);
		TestShows.settle();
		ArbitraryMeetingEditFragment edit = (ArbitraryMeetingEditFragment) activity.getActiveFragment();
		shadowOf(edit.webView).getWebViewClient().onPageFinished(edit.webView, "about:blank");
		TestShows.settle();
		page = shadowOf(edit.webView).getLastLoadDataWithBaseURL().data;
		// an existing meeting keeps its subject
		assertTrue(page.contains("id=\"subject\" class=\"readonly\"") && page.contains("value=\"Robot demo\""));

		tapLink(edit.webView, "meetingedit://datePicker");
		ViewGroup pickers = (ViewGroup) edit.findViewById(R.id.date_select);
		assertEquals(View.VISIBLE, pickers.getVisibility());
		DatePicker date = (DatePicker) pickers.getChildAt(0);
		TimePicker time = (TimePicker) pickers.getChildAt(1);
		// The picker's months are zero-based, and setHour/setMinute take the 24-hour time.
		date.updateDate(2030, 5, 11);
		time.setHour(23);
		time.setMinute(30);
		// Answering a duration makes the fragment check the picked time; 23:30 plus 45 min does
		// not fit within the show, hence the toast.
		pageAnswers(edit.webView, "duration", "45");
		assertTrue(ShadowToast.showedToast("Make sure your meeting happens within the show!"));
		time.setHour(15);
		time.setMinute(0);
		pageAnswers(edit.webView, "duration", "45");
		// The chosen time is the last argument of the date-selector-choose call in the last script
		// sent to the page, in epoch milliseconds.
		Matcher chosen = Pattern.compile("date-selector-choose\",\"[^\"]*\",\"(\\d+)\"\\);$").matcher(shadowOf(edit.webView).getLastEvaluatedJavascript());
		assertTrue(chosen.find());
		long start = Long.parseLong(chosen.group(1));
		// The 15:00 pick in milliseconds; the server check below looks for the same value in
		// seconds, 1907434800.
		assertEquals(1907434800000L, start);

		send(edit, "Robot demo", "45", start);

		assertTrue(ShadowToast.showedToast(SyncEngine.localizeString(context, "Meeting Updated")));
		// what the server now holds for the invitee
		String invitees = SyncEngine.http("POST", server.url() + "/api/demo/clientSync?fmid=A101", "{}");
		// Reads the meeting back as the server now sends it to A101, with the new start in seconds
		// and the 45-minute duration.
		assertTrue(invitees.contains("\"start\":1907434800") && invitees.contains("\"duration\":45"));
	}

	@Test
	public void aDecimalDurationWhilePickingATimeKeepsTheChosenTime() throws Exception {
		ArbitraryMeetingEditFragment edit = openLink("demo://meetingEdit?attendeeId=A101");
		tapLink(edit.webView, "meetingedit://datePicker");
		ViewGroup pickers = (ViewGroup) edit.findViewById(R.id.date_select);
		((DatePicker) pickers.getChildAt(0)).updateDate(2030, 5, 11);
		((TimePicker) pickers.getChildAt(1)).setHour(15);
		((TimePicker) pickers.getChildAt(1)).setMinute(0);
		// A duration of "22.5" must neither throw nor move the picked 15:00 start.
		pageAnswers(edit.webView, "duration", "22.5");
		String chosen = shadowOf(edit.webView).getLastEvaluatedJavascript();
		// The same 1907434800000 ms as the 15:00 pick in the edit test.
		assertTrue(chosen.contains("date-selector-choose") && chosen.endsWith(",\"1907434800000\");"));
	}
}
