/*
 * Shows one meeting attendee's details in the inherited WebView and lets the user save them as a
 * phone contact. onActivityCreated registers the fragment as the URL listener, then starts a task.
 * The task builds the nav bar on the UI thread and fills an HTML template from the attendee's
 * meetingAttendees row in the background. It then loads the page, or on failure shows an error
 * toast and pops the fragment. overrideUrl later passes the name, phone and email stored during
 * filling to the contact saver.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.test_show.R;

import java.io.IOException;
import java.io.InputStreamReader;

public class MeetingAttendeeDetailFragment extends HTMLViewFragment implements
        HTMLViewFragment.URLListener {

    public static final String TAG = "MeetingAttendeeDetailFragment";

    String attendeeId;
    String name;
    String phoneNumber;
    String email;

    MessageCenterNav messageCenterNav;

    /**
     * fragmentTag and useActionBar are inherited settings; this screen runs without the action
     * bar.
     */
    public MeetingAttendeeDetailFragment() {
        super();
        fragmentTag = TAG;

        useActionBar = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return super.onCreateView(inflater, container, savedInstanceState,
                R.layout.message_center_detail);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The listener is set before the task starts, so link taps in the loaded page always reach
        // overrideUrl.
        setURLListener(this);
        init();
    }

    private void init() {
        new InitializeMeetingAttendeeDetailTask().execute();
    }

    private class InitializeMeetingAttendeeDetailTask extends
            AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the nav bar exists before the page
            // content is built.
            View nav = parentView.findViewById(R.id.message_center_navbar);
            messageCenterNav = new MessageCenterNav(
                    MeetingAttendeeDetailFragment.this,
                    nav,
                    (SyncEngine.localizeString(activity, "Attendee")),
                    false
            );
        }

        @Override
        protected String doInBackground(Void... params) {
            // The arguments must be set and carry attendeeId, which selects the database row.
            Bundle extras = getArguments();
            attendeeId = extras.getString("attendeeId");
            Template template;
            // we need to populate the template file
            try {
                // If the template cannot be read, the task returns null, which onPostExecute turns
                // into the error toast.
                template = new Template(new InputStreamReader(activity.getResources()
                        .openRawResource(R.raw.attendee_html)));
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            Cursor cursor = UserDatabase.getDatabase(activity)
                    .rawQuery(
                            "SELECT name, title, company, phone, email, pictureUrl FROM meetingAttendees WHERE attendeeId = ?",
                            new String[]{
                                    attendeeId
                            });
            // These indexes follow the column order of the SELECT above.
            int nameColumn = 0;
            int titleColumn = 1;
            int companyColumn = 2;
            int phoneColumn = 3;
            int emailColumn = 4;
            int pictureColumn = 5;

            if (cursor.moveToFirst()) {
                name = cursor.getString(nameColumn);
                // Every database value is HTML-encoded before it goes into the markup; a null name
                // is assigned as null.
                template.assign("NAME", name != null ? TextUtils.htmlEncode(name) : null);
                template.assign("URLSCHEME", SyncEngine.urlscheme(activity));
                // Each optional block is assigned and parsed as its main.* section only when its
                // value is present, so absent fields add no markup. main itself is parsed last,
                // after its sections.
                if (cursor.getString(titleColumn) != null
                        && cursor.getString(titleColumn).length() > 0) {
                    template.assign("TITLE", TextUtils.htmlEncode(cursor.getString(titleColumn)));
                    template.parse("main.title");
                }

                // A picture value containing the text null anywhere is skipped, while the phone
                // check skips only an exact null; blank values are skipped in both.
                if (cursor.getString(pictureColumn) != null
                        && cursor.getString(pictureColumn).trim().length() > 0
                        && !cursor.getString(pictureColumn).contains("null")) {
                    template.assign(
                            "PHOTO",
                            "<img src=\"" + TextUtils.htmlEncode(cursor.getString(pictureColumn))
                                    + "\">");
                    template.parse("main.photo");
                }

                if (cursor.getString(companyColumn) != null
                        && cursor.getString(companyColumn).trim().length() > 0) {
                    template.assign("COMPANY", TextUtils.htmlEncode(cursor.getString(companyColumn)));
                    template.parse("main.company");
                }

                if (cursor.getString(phoneColumn) != null
                        && cursor.getString(phoneColumn).trim().length() > 0
                        && !cursor.getString(phoneColumn).equals("null")) {
                    // phoneNumber and email are kept in fields for overrideUrl, and stay unset
                    // when their column is blank.
                    phoneNumber = cursor.getString(phoneColumn);
                    template.assign("PHONE",
                            TextUtils.htmlEncode(phoneNumber));
                    template.parse("main.phone");
                }

                if (cursor.getString(emailColumn) != null
                        && cursor.getString(emailColumn).trim().length() > 0) {
                    email = cursor.getString(emailColumn);
                    template.assign(
                            "EMAIL",TextUtils.htmlEncode(email)
                    );
                    template.parse("main.email");
                }

                template.assign("ADDCONTACT",
                        (SyncEngine.localizeString(activity, "Add to Contacts")));
                template.parse("main");
                cursor.close();
                return template.out();
            }

            // When no attendee matches, the task returns null, which leads to the error toast and
            // popping this fragment.
            cursor.close();
            return null;
        }

        @Override
        public void onPostExecute(String html) {
            if (html != null) {
                // The android_asset base URL lets relative references in the page resolve against
                // the app's assets folder.
                webView.loadDataWithBaseURL("file:///android_asset/index.html",
                        html, "text/html", "UTF-8", null);
            } else {
                Toast.makeText(activity, (SyncEngine.localizeString(activity, "An error has occurred")),
                        Toast.LENGTH_SHORT).show();
                popLastFragment();
            }

        }

    }

	@Override
	public boolean overrideUrl(WebView view, String url) {
		// Any URL containing addToContacts is consumed here and saves the fields captured while
		// rendering; other URLs return false and are left to the caller.
		if(url.contains("addToContacts")) {
			ContactInfo contact = new ContactInfo();
			contact.setDisplayName(this.name);
			contact.setEmailAddress(this.email);
			contact.setPhoneNumber(this.phoneNumber);
			this.addToContacts(contact);
			return true;
		}
		return false;
	}

	/**
	 * The confirmation toast is shown once saveContact returns.
	 */
	public void addToContacts(ContactInfo contact) {
		ContactAbstractor ca = ContactAbstractor.getInstance();
		ca.saveContact(activity, contact);
		Toast.makeText(activity, SyncEngine.localizeString(activity, "Saved to contacts!"),Toast.LENGTH_SHORT).show();
	}
}
