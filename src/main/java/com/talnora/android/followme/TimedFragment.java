/*
 * Links a fragment to the activity's bars and to action logging through its lifecycle: onResume
 * finds the bar over its pane, sets the title, moves its cached menu items into the bar, sets the
 * back control in a PanesActivity and shows or hides the quick access bar; onPause logs the timed
 * action if timing was started since the last pause. Back and pop requests go to the PanesActivity
 * navigation stacks, the active one chosen by isPrimaryNavStackActive. Subclasses inflate through
 * the onCreateView helper so that parentView, which findViewById and hideKeyboard use, is set.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.talnora.android.followme.FlexibleActionBar.DefaultModule;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.FlexibleActionBar.QuickAccessModule;
import com.talnora.android.followme.test_show.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen of the app. While it shows, it puts its title and menu items in the activity's bar
 * (unless useActionBar is off, as in the side menu), and when it stops showing it logs its timed
 * action (what the user looked at) in the user database.
 */
public class TimedFragment extends Fragment {

	/** The tag of the fragment's transaction and back-stack entry. */
	public String fragmentTag;
	/** On a panes tablet: shown in the left pane. */
	public boolean leftPaneFragment = true;
	/** On a panes tablet: the fragment this one took the pane of. */
	public TimedFragment replaced;

	/**
	 * Null until attached to a FragmentActivity; the helpers below do nothing without it.
	 */
	protected FragmentActivity activity;
	protected View parentView;
	protected DefaultModule defaultBar;
	protected HelpManager helpManager;
	protected boolean useActionBar = true;
	protected boolean inSidebar = false;
	/** Whether the quick access bar shows with this screen. */
	protected boolean quickAccessBarVisible = true;
	/** The fragment handles back itself, so it has a back control even as the first screen. */
	protected boolean backButtonOverride = false;

	private String actionBarTitle;
	private List<View> menuItems;
	private boolean customBackground = true;
	private boolean initialized = false;

	private String timedAction;
	private String timedId;
	private String timedSubId;
	private boolean timing = false;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof FragmentActivity) {
			activity = (FragmentActivity) context;
			helpManager = new HelpManager(activity);
		}
	}

	/**
	 * Inflates the layout as the fragment's view (parentView), on the screen background unless
	 * disableCustomBackground was called.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutId) {
		// Not attached to the container here; the fragment system adds the returned view.
		parentView = inflater.inflate(layoutId, container, false);
		if (customBackground) {
			parentView.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), R.color.screen_background));
		}
		return parentView;
	}

	public void disableCustomBackground() {
		// Called before the view exists, it only stops the background from being set; after, it
		// also clears it.
		if (customBackground && parentView != null) {
			parentView.setBackground(null);
		}
		customBackground = false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		defaultBar = findDefaultBar();
	}

	@Override
	public void onResume() {
		super.onResume();
		startTiming();
		// Looked up again on every resume, from the current leftPaneFragment and bars.
		defaultBar = findDefaultBar();
		if (useActionBar && defaultBar != null) {
			// without a title of its own the fragment leaves the bar's title as it is
			if (actionBarTitle != null) {
				defaultBar.setTitle(actionBarTitle);
			}
			// The previous screen's items leave the bar before this screen's go in.
			defaultBar.clearViewsOnRight();
			// Built once and reused on each resume; clearMenuItems sets the list to null so the
			// next resume builds it again.
			if (menuItems == null) {
				menuItems = new ArrayList<View>();
				populateActionBarMenuItems(menuItems);
			}
			for (View item : menuItems) {
				// A view can have only one parent, so an item still in an old bar is taken out
				// first.
				if (item.getParent() != null) {
					((ViewGroup) item.getParent()).removeView(item);
				}
				defaultBar.addViewToRight(item);
			}
			if (activity instanceof PanesActivity) {
				toggleBackButton();
			}
		}
		// The quick access bar follows quickAccessBarVisible even without a default bar.
		if (useActionBar) {
			if (quickAccessBarVisible) {
				showQuickAccessBar();
			} else {
				hideQuickAccessBar();
			}
		}
		// Once per fragment instance, after the bar setup of the first resume.
		if (!initialized) {
			initialized = true;
			initializationComplete();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// E.g. after setTimedAction("news") and setTimedId("12") the pause logs news, 12 and the
		// sub id; timing is then off, so a second pause without a resume logs nothing.
		if (timing && timedAction != null && activity != null) {
			UserDatabase.logAction(activity, timedAction, timedId, timedSubId);
		}
		timing = false;
	}

	/**
	 * The bar over this fragment's pane: the second pane's bar for a right-pane fragment where there
	 * is one.
	 */
	private DefaultModule findDefaultBar() {
		if (!(activity instanceof FlexibleActionBarActivity)) {
			return null;
		}
		FlexibleActionBarActivity barActivity = (FlexibleActionBarActivity) activity;
		// A left-pane fragment, or one whose activity has no second bar with a default module,
		// gets the main bar's; null when there is no main bar.
		if (!leftPaneFragment && barActivity.secondaryActionBar != null && barActivity.secondaryActionBar.getDefaultModule() != null) {
			return barActivity.secondaryActionBar.getDefaultModule();
		}
		return barActivity.actionBar == null ? null : barActivity.actionBar.getDefaultModule();
	}

	/**
	 * Puts the back control in the bar while this screen shows: a back arrow above the first screen
	 * of the navigation (or on any screen with backButtonOverride). A fragment may put its own.
	 */
	protected void toggleBackButton() {
		// Shows the arrow on any screen but the root of the active stack, or always with
		// backButtonOverride.
		defaultBar.setIconEnabled(backButtonOverride || !isStackRoot((PanesActivity) activity));
		defaultBar.setTvIconAction(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A bar click reaching a fragment that is no longer resumed does nothing.
				if (isResumed()) {
					onBackPressed();
				}
			}
		});
	}

	/**
	 * Runs once, after the fragment first resumed.
	 */
	protected void initializationComplete() {
	}

	/**
	 * Views for the right of the bar, asked for once; clearMenuItems asks again.
	 */
	protected void populateActionBarMenuItems(List<View> menuItems) {
	}

	public void clearMenuItems() {
		if (menuItems != null) {
			for (View item : menuItems) {
				if (item.getParent() != null) {
					((ViewGroup) item.getParent()).removeView(item);
				}
			}
		}
		menuItems = null;
	}

	public String getActionBarTitle() {
		return actionBarTitle;
	}

	/**
	 * May be called from any thread.
	 */
	public void setActionBarTitle(final String title) {
		// Kept even without an activity, so the next resume shows it.
		actionBarTitle = title;
		final FragmentActivity host = activity;
		if (host == null) {
			return;
		}
		host.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Otherwise the bar is left as it is and the next resume sets the stored title.
				if (useActionBar && isResumed() && defaultBar != null) {
					defaultBar.setTitle(title);
				}
			}
		});
	}

	public void hideQuickAccessBar() {
		if (activity != null) {
			QuickAccessModule.getInstance(activity).hide();
		}
	}

	public void showQuickAccessBar() {
		if (activity != null) {
			QuickAccessModule.getInstance(activity).show();
		}
	}

	/**
	 * Back: the first screen of the navigation closes the activity, any other is popped.
	 */
	public void onBackPressed() {
		if (activity instanceof PanesActivity) {
			PanesActivity panes = (PanesActivity) activity;
			// Root of the active stack: the whole activity closes.
			if (isStackRoot(panes)) {
				panes.finish();
			} else {
				panes.popLastFragment();
			}
		} else if (activity != null) {
			activity.finish();
		}
	}

	/**
	 * Pops this screen, when it is the one the user works in.
	 */
	public void popLastFragment() {
		// Does nothing when another fragment is active.
		if (activity instanceof PanesActivity && ((PanesActivity) activity).getActiveFragment() == this) {
			((PanesActivity) activity).popLastFragment();
		}
	}

	private static boolean isStackRoot(PanesActivity panes) {
		return panes.isPrimaryNavStackActive() ? panes.isPrimaryStackRoot() : panes.isSecondaryStackRoot();
	}

	public void addFragment(Fragment fragment) {
		// Without a launcher activity the fragment is not added.
		if (activity instanceof FragmentLauncher) {
			((FragmentLauncher) activity).addFragment(this, fragment);
		}
	}

	public View findViewById(int id) {
		// Null before the onCreateView helper has run.
		return parentView == null ? null : parentView.findViewById(id);
	}

	public void hideKeyboard() {
		if (activity == null || parentView == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(parentView.getWindowToken(), 0);
	}

	// ---- timing: the screen's action is logged, with its ids, when it stops showing

	public void setTimedAction(String timedAction) {
		this.timedAction = timedAction;
	}

	public String getTimedAction() {
		return timedAction;
	}

	public void setTimedId(String timedId) {
		// Kept across pauses until set again.
		this.timedId = timedId;
	}

	public void setTimedSubId(String timedSubId) {
		this.timedSubId = timedSubId;
	}

	/**
	 * Turns the logging on, as every resume does; a screen that pauses before it was timed logs
	 * nothing.
	 */
	public void startTiming() {
		timing = true;
	}
}
