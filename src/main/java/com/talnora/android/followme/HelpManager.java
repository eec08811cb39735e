package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Contextual help: the first time a screen shows, its help text (the show's string for the help
 * key, e.g. "ch_tmpl_alert") is shown once; shows without that string show nothing.
 */
public class HelpManager {

	private Activity activity;

	public HelpManager(Activity activity) {
		this.activity = activity;
	}

	public void trigger(String helpKey) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		String text = SyncEngine.localizeString(activity, helpKey, null);
		if (text == null || text.length() == 0) {
			return;
		}
		SharedPreferences shown = ShellUtils.getSharedPreferences(activity, "HelpShown", Context.MODE_PRIVATE);
		if (shown.getBoolean(helpKey, false)) {
			return;
		}
		shown.edit().putBoolean(helpKey, true).apply();
		new AlertDialog.Builder(activity)
				.setTitle(SyncEngine.localizeString(activity, "Help"))
				.setMessage(text)
				.setPositiveButton(SyncEngine.localizeString(activity, "OK"), null)
				.show();
	}
}
