/*
 * Profile edit screen. On creation each EditText is filled from the show-specific prefs through
 * field(), and the checkbox from isProfilePublished. Save writes all four values back in one
 * commit, hides the keyboard and pops back. Only Save writes, so leaving the screen any other way
 * drops the edits.
 */
package com.talnora.android.followme.myprofile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.test_show.R;

/**
 * The user's profile screen (tag "MyProfileFragment"): the fields MyProfileRepository requires and
 * whether the profile is published, saved in the show's Prefs where the repository reads them.
 */
public class MyProfileFragment extends TimedFragment {

	private EditText firstName;
	private EditText lastName;
	private EditText email;
	private CheckBox published;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.my_profile);
		setActionBarTitle(SyncEngine.localizeString(activity, "My Profile", "My Profile", "Friends"));
		// field() binds the view by id, localizes its hint and fills it with the stored value, or
		// "" when none is stored.
		firstName = field(view, R.id.profile_first_name, MyProfileRepository.FIRST_NAME, "First Name");
		lastName = field(view, R.id.profile_last_name, MyProfileRepository.LAST_NAME, "Last Name");
		email = field(view, R.id.profile_email, MyProfileRepository.EMAIL, "Email");
		published = view.findViewById(R.id.profile_published);
		published.setText(SyncEngine.localizeString(activity, "Publish my profile"));
		published.setChecked(MyProfileRepository.isProfilePublished(activity));
		TextView save = view.findViewById(R.id.profile_save);
		save.setText(SyncEngine.localizeString(activity, "Save"));
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// commit() writes synchronously, so MyProfileRepository sees the new values as
				// soon as this screen is popped. Values are stored as typed, blanks included;
				// profileFilledOut trims them itself.
				MyProfileRepository.prefs(activity).edit()
						.putString(MyProfileRepository.FIRST_NAME, firstName.getText().toString())
						.putString(MyProfileRepository.LAST_NAME, lastName.getText().toString())
						.putString(MyProfileRepository.EMAIL, email.getText().toString())
						.putBoolean(MyProfileRepository.PUBLISHED, published.isChecked()).commit();
				// The keyboard is hidden while this screen is still attached, before
				// popLastFragment removes it.
				hideKeyboard();
				popLastFragment();
			}
		});
		return view;
	}

	private EditText field(View view, int id, String key, String hint) {
		EditText field = view.findViewById(id);
		field.setHint(SyncEngine.localizeString(activity, hint));
		field.setText(MyProfileRepository.prefs(activity).getString(key, ""));
		return field;
	}
}
