package com.talnora.android.followme.FlexibleActionBar;

import android.view.View;

/**
 * A part of a FlexibleActionBar: the bar shows each module's view.
 */
public abstract class ActionBarModule {

	public abstract View getModuleView();

	/**
	 * Modules that answer true sit in the control bar at the bottom while it is enabled.
	 */
	public boolean isInControlBar() {
		return false;
	}
}
