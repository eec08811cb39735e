package com.talnora.android.followme;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.talnora.android.followme.test_show.R;

/**
 * The screen of a locked app (Prefs "permLock"): it covers the whole activity and nothing under it
 * can be used.
 */
public class PermLockFragment extends TimedFragment {

	public static final String TAG = "PermLockFragment";

	public PermLockFragment() {
		fragmentTag = TAG;
		useActionBar = false;
	}

	public static void showPermLock(FragmentActivity activity) {
		if (activity.getSupportFragmentManager().findFragmentByTag(TAG) == null) {
			activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new PermLockFragment(), TAG).commit();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		disableCustomBackground();
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.perm_lock);
		((TextView) view.findViewById(R.id.perm_lock_message)).setText(SyncEngine.localizeString(activity, "This app has been locked."));
		return view;
	}
}
