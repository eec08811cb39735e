/*
 * Opens an attendee card through a demo link. It checks that the card renders the attendee's
 * details from the user database and that its add-to-contacts link starts the system contact
 * insert screen. setUp starts the dashboard, and TestShows.settle runs pending work after each
 * step. A link for an attendee with no stored row ends in the error toast instead.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

import com.talnora.android.followme.test_show.R;
import com.talnora.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MeetingAttendeeDetailFragmentTest {

	private Context context;
	private StubServer server;
	private ScreenRendererActivity activity;

	@Before
	public void openDashboard() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = TestShows.syncDemo(context);
		Intent intent = new Intent(context, ScreenRendererActivity.class).putExtra("name", "dashboard");
		activity = TestShows.start(ScreenRendererActivity.class, intent).get();
		TestShows.settle();
	}

	@After
	public void tearDown() {
		server.stop();
		TestShows.reset();
	}

	@Test
	public void attendeeCardShowsAndAddsTheAttendeeToContacts() throws Exception {
		// a booked exhibitor meeting's attendee, as the client sync stores it
		ContentValues attendee = new ContentValues();
		// The row is written straight into meetingAttendees and tied to meeting M1, so the card
		// has data without a client sync.
		attendee.put("meetingServerId", "M1");
		attendee.put("attendeeId", "S201");
		attendee.put("accepted", 1);
		attendee.put("name", "Sam Staff");
		attendee.put("title", "Sales Lead");
		attendee.put("company", "Acme Robotics");
		attendee.put("phone", "555-0201");
		attendee.put("email", "sam@acme.example");
		UserDatabase.getDatabase(context).insert("meetingAttendees", null, attendee);

		PanesURILauncher.launchUri(activity, Uri.parse("demo://meetingAttendee?attendeeId=S201"), activity.getActiveFragment());
		TestShows.settle();
		// The card is looked up in the menu_frame container rather than taken as the active
		// fragment.
		MeetingAttendeeDetailFragment card = (MeetingAttendeeDetailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		// The HTML last given to the WebView must carry the name, title and company, and the phone
		// as a tel link.
		String page = shadowOf(card.webView).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("Sam Staff") && page.contains("Sales Lead") && page.contains("Acme Robotics") && page.contains("tel:555-0201"));
		assertTrue(page.contains("href=\"demo://addToContacts\">Add to Contacts"));

		assertTrue(shadowOf(card.webView).getWebViewClient().shouldOverrideUrlLoading(card.webView, "demo://addToContacts"));
		Intent contact = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContactsContract.Intents.Insert.ACTION, contact.getAction());
		assertEquals("Sam Staff", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals("sam@acme.example", contact.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
		assertEquals("555-0201", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		assertEquals("Saved to contacts!", ShadowToast.getTextOfLatestToast());

		// someone the user has no meeting with
		PanesURILauncher.launchUri(activity, Uri.parse("demo://meetingAttendee?attendeeId=S999"), activity.getActiveFragment());
		// S999 has no row in meetingAttendees, so only the generic error toast appears.
		TestShows.settle();
		assertEquals("An error has occurred", ShadowToast.getTextOfLatestToast());
	}
}
