/*
 * onCreate builds the frame, colours the bars from the theme variables and fills primaryContent
 * with the two default panes; both setContentView overrides then swap only primaryContent, so they
 * work only after super.onCreate. A resume is counted, and its stop paired with it, through
 * resumeCounted, and disableSplashScreen skips the count and the splash for one resume only. The
 * list helpers look up their views in the current content each time.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import android.graphics.Color;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.FlexibleActionBar.DefaultModule;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.FlexibleActionBar.QuickAccessModule;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.Utils.Device;
import com.talnora.android.followme.test_show.R;

import java.util.Map;

/**
 * The base of the app's screens that fill their own views (setContentView) rather than panes of
 * fragments: the content sits between the side menu (menu_frame) and a second pane
 * (activity_secondary_content_wrapper), both hidden until used. Its resumes and stops count as
 * the app coming and going (FMApplication) unless logResumes is off. Until a screen sets its own
 * content, the content is two panes side by side (leftFragment, rightFragment) for its fragments.
 * A list screen's layout holds android.R.id.list and android.R.id.empty, shown while the list is
 * empty.
 */
public class TimedDualPaneActivity extends FlexibleActionBarActivity {

	/** The extras of the intent that started the activity, or null. */
	protected Bundle extras;
	/** False for a screen whose resumes and stops do not count as the app coming and going. */
	protected boolean logResumes = true;

	/** The bar with the screen's title, in the show's colours, and the show's quick access bar. */
	protected DefaultModule defaultBar;
	protected QuickAccessModule quickAccessBar;

	protected View leftFragment;
	protected View rightFragment;
	/** The tags of the fragments shown in the panes; empty while a pane shows none. */
	protected String leftFragmentTag = "";
	protected String rightFragmentTag = "";
	/** On a tablet the right pane shows beside the left one from the start. */
	protected boolean tabletModeEnabled = true;

	private ViewGroup primaryContent;
	private boolean disableSplashScreen = false;
	private boolean resumeCounted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so it is already there while that runs.
		extras = getIntent().getExtras();
		super.onCreate(savedInstanceState);
		// The superclass form, since this class's own setContentView needs primaryContent, which
		// is found only below.
		super.setContentView(R.layout.timed_dual_pane);
		Map<String, ThemeVariable> variables = SyncEngine.getThemeVariables(this);
		actionBar.setBackgroundColor(Theming.themeColor(variables, "secondary-theme-color", Color.parseColor("#006BBD")));
		defaultBar = new DefaultModule(this);
		defaultBar.setIconEnabled(false);
		defaultBar.styleDefaultBar(variables);
		quickAccessBar = QuickAccessModule.getInstance(this);
		QuickAccessModule.styleSuperBar(quickAccessBar, variables);
		actionBar.addModule(defaultBar);
		primaryContent = (ViewGroup) findViewById(R.id.activity_primary_content);
		// Default content; a screen that sets its own removes these panes, and leftFragment and
		// rightFragment still point at the removed views.
		LayoutInflater.from(this).inflate(R.layout.dual_panes, primaryContent, true);
		leftFragment = findViewById(R.id.leftFragment);
		rightFragment = findViewById(R.id.rightFragment);
		// Read here, so a subclass changes tabletModeEnabled before this point, e.g. in its field
		// initializer.
		rightFragment.setVisibility(tabletModeEnabled && Device.isTablet(this) ? View.VISIBLE : View.GONE);
	}

	@Override
	public void setContentView(int layoutResID) {
		primaryContent.removeAllViews();
		LayoutInflater.from(this).inflate(layoutResID, primaryContent, true);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		// Only this form and the layout form are redirected; the one-argument View form is not
		// overridden here.
		primaryContent.removeAllViews();
		primaryContent.addView(view, params);
	}

	/**
	 * The next resume shows no splash graphic.
	 */
	public void disableSplashScreen() {
		// commit writes synchronously, so the flag is stored before this returns.
		ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE).edit().putBoolean("skipSplashScreen", true).commit();
		disableSplashScreen = true;
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// With the flag set, the resume is neither counted nor shown with the splash, and
		// resumeCounted stays false, so the matching stop is not counted either.
		if (logResumes && !disableSplashScreen) {
			FMApplication.activityResumed(this, true);
			resumeCounted = true;
			SplashScreenFragment.handleResume(this);
		}
		// Cleared on every resume, so only the next one is skipped.
		disableSplashScreen = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// only a counted resume has its stop counted
		if (resumeCounted) {
			resumeCounted = false;
			FMApplication.activityStopped(this);
		}
	}

	/** What the user looks at here, named as the fragments name it (TimedFragment). */
	protected String timedAction;

	public String getTimedAction() {
		return timedAction;
	}

	protected ListView getListView() {
		// Null when the current content has no android.R.id.list; setListAdapter needs one.
		return (ListView) findViewById(android.R.id.list);
	}

	protected void setListAdapter(ListAdapter adapter) {
		ListView list = getListView();
		View empty = findViewById(android.R.id.empty);
		// The empty view is optional; without it an empty list just shows no rows.
		if (empty != null) {
			list.setEmptyView(empty);
		}
		list.setAdapter(adapter);
	}

	protected void setEmptyText(String text) {
		View empty = findViewById(android.R.id.empty);
		// Any other empty view, or none, leaves the text unset.
		if (empty instanceof TextView) {
			((TextView) empty).setText(text);
		}
	}
}
