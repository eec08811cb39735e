package com.talnora.android.followme;

import android.os.Bundle;
import android.view.View;

import com.mivarix.paneslayout.PanesActivity;
import com.talnora.android.followme.Utils.Device;
import com.talnora.android.followme.test_show.R;

/**
 * The base of the app's screens that fill the panes layout with their own views
 * (setContentView) rather than with fragments. Until a screen sets its own, the content is two
 * panes side by side (leftFragment, rightFragment) for the screen's fragments.
 */
public class TimedDualPaneActivity extends PanesActivity {

	protected View leftFragment;
	protected View rightFragment;
	/** The tags of the fragments shown in the panes; empty while a pane shows none. */
	protected String leftFragmentTag = "";
	protected String rightFragmentTag = "";
	/** On a tablet the right pane shows beside the left one from the start. */
	protected boolean tabletModeEnabled = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timed_dual_pane);
		leftFragment = findViewById(R.id.leftFragment);
		rightFragment = findViewById(R.id.rightFragment);
		rightFragment.setVisibility(tabletModeEnabled && Device.isTablet(this) ? View.VISIBLE : View.GONE);
	}
}
