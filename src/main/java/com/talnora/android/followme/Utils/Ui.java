/*
 * UI plumbing shared across screens. invalidateList sends a local broadcast asking the lists
 * registered under a name to reload. A single progress dialog lives in a static field, so any
 * caller can dismiss whatever spinner is showing, even one another screen opened.
 */
package com.talnora.android.followme.Utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.SyncEngine;

public class Ui {

	private static final String TAG = "Ui";

	/**
	 * Holds at most one dialog at a time; it keeps the activity it was built with referenced until
	 * it is dismissed.
	 */
	private static ProgressDialog progressDialog;

	/**
	 * Tells the lists registered under this name (TimedSearchableListFragment) to reload.
	 */
	public static void invalidateList(Context ctx, String list) {
		Intent intent = new Intent("invalidateList");
		intent.putExtra("list", list);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
	}

	/**
	 * One app-wide spinner dialog; cancelling it (back button) calls the listener.
	 */
	public static void showShellProgressDialog(Activity activity, DialogInterface.OnCancelListener cancelListener) {
		// Any dialog still showing is dismissed first, so repeated calls never stack spinners or
		// lose the reference to an older one.
		dismissProgressDialog();
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(SyncEngine.localizeString(activity, "Loading..."));
		progressDialog.setIndeterminate(true);
		// Back cancels the dialog and fires the listener, while a touch outside it does nothing.
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(cancelListener);
		progressDialog.show();
	}

	public static void dismissProgressDialog() {
		if (progressDialog != null) {
			try {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				// its activity is gone
				Log.w(TAG, "Progress dialog already detached", e);
			}
			// Cleared even when dismiss threw, so the next show starts fresh and the gone activity
			// is no longer referenced.
			progressDialog = null;
		}
	}
}
