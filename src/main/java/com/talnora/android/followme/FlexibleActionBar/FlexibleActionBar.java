package com.talnora.android.followme.FlexibleActionBar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The bar at the top of an activity, built from modules stacked in a RelativeLayout, with an
 * optional control bar at the bottom for modules that ask for it.
 */
public class FlexibleActionBar {

	private ViewGroup barContainer;
	private ViewGroup controlBarContainer;
	private RelativeLayout bar;
	private List<ActionBarModule> modules = new ArrayList<ActionBarModule>();
	private boolean controlBarEnabled = false;
	private boolean hidden = false;

	public FlexibleActionBar(Context ctx, ViewGroup barContainer, ViewGroup controlBarContainer) {
		this.barContainer = barContainer;
		this.controlBarContainer = controlBarContainer;
		bar = new RelativeLayout(ctx);
		barContainer.addView(bar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		controlBarContainer.setVisibility(View.GONE);
	}

	public void setBackgroundColor(int color) {
		bar.setBackgroundColor(color);
		controlBarContainer.setBackgroundColor(color);
	}

	public int getModuleCount() {
		return modules.size();
	}

	/**
	 * A module view still shown by another activity's bar is moved here.
	 */
	public void addModule(ActionBarModule module) {
		View view = module.getModuleView();
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		if (module.isInControlBar() && controlBarEnabled) {
			controlBarContainer.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		} else {
			bar.addView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		modules.add(module);
	}

	/**
	 * The first DefaultModule added, or null.
	 */
	public DefaultModule getDefaultModule() {
		for (ActionBarModule module : modules) {
			if (module instanceof DefaultModule) {
				return (DefaultModule) module;
			}
		}
		return null;
	}

	public void setControlBarEnabled(boolean enabled) {
		controlBarEnabled = enabled;
		controlBarContainer.setVisibility(enabled && !hidden ? View.VISIBLE : View.GONE);
	}

	public boolean controlBarIsEnabled() {
		return controlBarEnabled;
	}

	public void hideControlBar() {
		controlBarContainer.setVisibility(View.GONE);
	}

	public void showControlBar() {
		if (controlBarEnabled) {
			controlBarContainer.setVisibility(View.VISIBLE);
		}
	}

	public void show() {
		hidden = false;
		barContainer.setVisibility(View.VISIBLE);
		showControlBar();
	}

	public void hide() {
		hidden = true;
		barContainer.setVisibility(View.GONE);
		hideControlBar();
	}

	/**
	 * The height the bar takes at the top, 0 while hidden.
	 */
	public int getHeight() {
		return barContainer.getVisibility() == View.VISIBLE ? barContainer.getHeight() : 0;
	}
}
