package com.talnora.android.followme.FlexibleActionBar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.talnora.android.followme.ShellFragmentActivity;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.test_show.R;

import org.json.JSONObject;

/**
 * An activity with a FlexibleActionBar on top and, when enabled, a control bar at the bottom.
 * setContentView fills the area between them (activity_content_wrapper).
 */
public class FlexibleActionBarActivity extends FragmentActivity {

	public FlexibleActionBar actionBar;
	/** The bar over the second pane, where a layout has one. */
	public FlexibleActionBar secondaryActionBar;
	protected boolean quickAccessBarEnabled = true;

	private ViewGroup contentWrapper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.flexible_action_bar_activity);
		contentWrapper = (ViewGroup) findViewById(R.id.activity_content_wrapper);
		actionBar = new FlexibleActionBar(this, (ViewGroup) findViewById(R.id.action_bar_frame),
				(ViewGroup) findViewById(R.id.control_bar_frame));
	}

	@Override
	public void setContentView(int layoutResID) {
		contentWrapper.removeAllViews();
		LayoutInflater.from(this).inflate(layoutResID, contentWrapper, true);
	}

	@Override
	public void setContentView(View view) {
		setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		contentWrapper.removeAllViews();
		contentWrapper.addView(view, params);
	}

	/**
	 * The height the action bar takes above the content, 0 while it is hidden.
	 */
	public int getActionBarHeight() {
		return actionBar == null ? 0 : actionBar.getHeight();
	}

	/**
	 * In a group of shows, opens the group's show picker when the app was last opened more than
	 * forceAfterDaysSinceOpen days ago; true when it did. Every check counts as an opening.
	 */
	public boolean checkForcedShow() {
		String slug = SyncEngine.slug(this);
		if (slug == null || slug.length() == 0) {
			return false;
		}
		boolean force = forceAfterDaysSinceOpen();
		ShellUtils.getShellSharedPreferences(this, "forcedShowData", MODE_PRIVATE).edit()
				.putLong("lastOpenedTime", System.currentTimeMillis()).apply();
		if (force) {
			startActivity(new Intent(this, ShellFragmentActivity.class));
			finish();
		}
		return force;
	}

	/**
	 * Whether more days than the group's forceAfterDaysSinceOpen setting (14 unless set) passed
	 * since the app was last opened; false before the first opening.
	 */
	public boolean forceAfterDaysSinceOpen() {
		SharedPreferences data = ShellUtils.getShellSharedPreferences(this, "forcedShowData", MODE_PRIVATE);
		if (!data.contains("lastOpenedTime")) {
			return false;
		}
		int days = 14;
		JSONObject settings = ShellUtils.getShellData(this).optJSONObject("settings");
		if (settings != null) {
			days = settings.optInt("forceAfterDaysSinceOpen", 14);
		}
		return System.currentTimeMillis() - data.getLong("lastOpenedTime", 0) > days * 24L * 60 * 60 * 1000;
	}
}
