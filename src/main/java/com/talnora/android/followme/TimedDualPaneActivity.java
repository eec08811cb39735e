package com.talnora.android.followme;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.FlexibleActionBar.DefaultModule;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.test_show.R;

import java.util.Map;

/**
 * The base of the app's screens that fill their own views (setContentView) rather than panes of
 * fragments: the content sits between the side menu (menu_frame) and a second pane
 * (activity_secondary_content_wrapper), both hidden until used. Its resumes and stops count as
 * the app coming and going (FMApplication) unless logResumes is off.
 */
public class TimedDualPaneActivity extends FlexibleActionBarActivity {

	/** The extras of the intent that started the activity, or null. */
	protected Bundle extras;
	/** False for a screen whose resumes and stops do not count as the app coming and going. */
	protected boolean logResumes = true;
	/** The title row of the bar, in the theme's bar colour. */
	public DefaultModule defaultBar;

	private ViewGroup primaryContent;
	private boolean disableSplashScreen = false;
	private boolean resumeCounted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		extras = getIntent().getExtras();
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.timed_dual_pane);
		primaryContent = (ViewGroup) findViewById(R.id.activity_primary_content);

		Map<String, ThemeVariable> variables = SyncEngine.getThemeVariables(this);
		actionBar.setBackgroundColor(Theming.themeColor(variables, "secondary-theme-color", Color.parseColor("#006BBD")));
		defaultBar = new DefaultModule(this);
		defaultBar.setIconEnabled(false);
		defaultBar.styleDefaultBar(variables);
		actionBar.addModule(defaultBar);
	}

	@Override
	public void setContentView(int layoutResID) {
		primaryContent.removeAllViews();
		LayoutInflater.from(this).inflate(layoutResID, primaryContent, true);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		primaryContent.removeAllViews();
		primaryContent.addView(view, params);
	}

	/**
	 * The next resume shows no splash graphic.
	 */
	public void disableSplashScreen() {
		ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE).edit().putBoolean("skipSplashScreen", true).commit();
		disableSplashScreen = true;
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		if (logResumes && !disableSplashScreen) {
			FMApplication.activityResumed(this, true);
			resumeCounted = true;
			SplashScreenFragment.handleResume(this);
		}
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
}
