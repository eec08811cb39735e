package com.talnora.android.followme.FlexibleActionBar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.talnora.android.followme.test_show.R;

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
}
