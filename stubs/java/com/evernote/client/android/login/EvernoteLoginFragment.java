// Stand-in for the note service's Android SDK (Evernote android-sdk); see EvernoteSession. Only the
// callback an activity implements to hear how a sign-in ended.
package com.evernote.client.android.login;

public class EvernoteLoginFragment {

	public interface ResultCallback {
		void onLoginFinished(boolean successful);
	}
}
