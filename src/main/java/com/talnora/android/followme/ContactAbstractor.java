/*
 * Hands a contact to the system's contact editor through an insert intent; one shared instance
 * with no state serves every caller, and the user finishes the save in the contacts app.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.util.Log;

/**
 * Saves contacts on the device: the contacts app opens with the contact filled in, so no contacts
 * permission is needed.
 */
public class ContactAbstractor {

	private static final String TAG = "ContactAbstractor";
	private static ContactAbstractor instance;

	public static synchronized ContactAbstractor getInstance() {
		if (instance == null) {
			instance = new ContactAbstractor();
		}
		return instance;
	}

	public void saveContact(Context ctx, ContactInfo contact) {
		Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
		intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
		intent.putExtra(ContactsContract.Intents.Insert.NAME, contact.getDisplayName());
		// A null email or phone is left out of the intent, so the editor shows that field empty.
		if (contact.getEmailAddress() != null) {
			intent.putExtra(ContactsContract.Intents.Insert.EMAIL, contact.getEmailAddress());
		}
		if (contact.getPhoneNumber() != null) {
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, contact.getPhoneNumber());
		}
		// Starting an activity from a context that is not an Activity needs a new task, or Android
		// refuses the start.
		if (!(ctx instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			ctx.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "No contacts app to save " + contact.getDisplayName(), e);
		}
	}
}
