// Stand-in for the note service's Android SDK (Evernote android-sdk 2.0.0-RC3, whose login takes
// the old support-library FragmentActivity and answers through a support-library DialogFragment).
// The Evernote service can't be had here: no session ever signs in, and a login attempt reports
// failure to the activity as the SDK does when the service can't be reached. See README "Stand-ins".
package com.evernote.client.android;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.evernote.client.android.asyncclient.EvernoteClientFactory;
import com.evernote.client.android.login.EvernoteLoginFragment;

public final class EvernoteSession {

	public enum EvernoteService {
		PRODUCTION
	}

	private static EvernoteSession instance;

	private final EvernoteClientFactory clientFactory = new EvernoteClientFactory();

	private EvernoteSession() {
	}

	public static EvernoteSession getInstance() {
		return instance;
	}

	public EvernoteSession asSingleton() {
		instance = this;
		return this;
	}

	/**
	 * Always false: no sign-in can reach the service.
	 */
	public synchronized boolean isLoggedIn() {
		return false;
	}

	public synchronized EvernoteClientFactory getEvernoteClientFactory() {
		return clientFactory;
	}

	/**
	 * The sign-in fails at once; an activity that implements ResultCallback hears of it.
	 */
	public void authenticate(FragmentActivity activity) {
		if (activity instanceof EvernoteLoginFragment.ResultCallback) {
			((EvernoteLoginFragment.ResultCallback) activity).onLoginFinished(false);
		}
	}

	public static class Builder {

		public Builder(Context context) {
		}

		public Builder setEvernoteService(EvernoteService evernoteService) {
			return this;
		}

		public Builder setSupportAppLinkedNotebooks(boolean supportAppLinkedNotebooks) {
			return this;
		}

		public Builder setForceAuthenticationInThirdPartyApp(boolean forceAuthenticationInThirdPartyApp) {
			return this;
		}

		public EvernoteSession build(String consumerKey, String consumerSecret) {
			return new EvernoteSession();
		}
	}
}
