/*
 * Renders one show screen into the fragment's web view. render gets the screen's record through
 * getScreen and fills the named theme template with the localized title. It then adds one button
 * for each other screen, linking the show's URL scheme to the screen name. A local
 * DASHBOARD_REFRESH broadcast, registered in onCreate and unregistered in onDestroy, re-renders
 * the screen while a view exists. The first onActivityCreated can also start a silent autosync.
 * The dashboard reloads ads on resume at most once per AD_REFRESH_INTERVAL, tracked in a static
 * field that every instance shares.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.Template.Template;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One of the show's screens (arg "name", the dashboard by default), rendered from the theme
 * template its screen record names: its title and a button for each of the show's other screens.
 * Arg "startBgSync" starts a silent sync of the show once.
 */
public class ScreenRendererFragment extends FMTemplateFragment {

	private static final String TAG = "ScreenRendererFragment";
	public static final String DASHBOARD = "dashboard";
	/**
	 * One minute in milliseconds: 60 * 1000 = 60000.
	 */
	private static final long AD_REFRESH_INTERVAL = 60 * 1000L;

	/**
	 * An activity that keeps the dashboard up to date.
	 */
	public interface RefreshDashboardListener {
	}

	/**
	 * Static, so the throttle spans every dashboard instance. Zero makes the next dashboard resume
	 * reload the ads.
	 */
	private static long lastAdRefresh = 0;

	private String name;

	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast can arrive before the view exists or after the fragment is detached;
			// render needs the activity and webView, so it is skipped then.
			if (isAdded() && getView() != null) {
				render();
			}
		}
	};

	public ScreenRendererFragment() {
		fragmentTag = TAG;
	}

	/**
	 * Ads are reloaded the next time a dashboard shows, however recently they were.
	 */
	public static void resetAdRefreshHandler() {
		lastAdRefresh = 0;
	}

	/**
	 * The screen's record (name, template, title) from the show record, else from the synced
	 * screens table; null when the show has no such screen.
	 */
	public static JSONObject getScreen(Context ctx, String name) {
		if (name == null) {
			return null;
		}
		// The show record's list wins; the screens table is queried only when no entry there has
		// this name.
		JSONArray screens = SyncEngine.getShowRecord(ctx).optJSONArray("screens");
		if (screens != null) {
			for (int i = 0; i < screens.length(); i++) {
				JSONObject screen = screens.optJSONObject(i);
				if (screen != null && name.equals(screen.optString("name"))) {
					return screen;
				}
			}
		}
		QueryResults results = FMDatabase.getDatabase(ctx).rawQuery("SELECT name, title, template FROM screens WHERE name = ?", new String[] { name });
		if (!results.moveToFirst()) {
			return null;
		}
		JSONObject screen = new JSONObject();
		try {
			screen.put("name", name);
			// A NULL column falls back to the screen name. For example, the row ("news", NULL,
			// NULL) gives title "news" and template "news".
			screen.put("title", results.isNull(1) ? name : results.getString(1));
			screen.put("template", results.isNull(2) ? name : results.getString(2));
		} catch (Exception e) {
			// If building the object fails, the screen is treated as missing.
			return null;
		}
		return screen;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// A missing or empty "name" argument selects the dashboard.
		name = args != null ? args.getString("name") : null;
		if (name == null || name.length() == 0) {
			name = DASHBOARD;
		}
		// Registered here and not in onResume, so a hidden but live fragment still re-renders on a
		// refresh broadcast.
		LocalBroadcastManager.getInstance(activity).registerReceiver(refreshReceiver, new IntentFilter(ScreenRendererActivity.DASHBOARD_REFRESH));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		// Renders stored data first, so the screen appears before any sync result.
		render();

		if (args != null && args.getBoolean("startBgSync", false)) {
			// Removing the flag from the arguments bundle keeps a recreated fragment with the same
			// arguments from syncing again.
			args.remove("startBgSync");
			// The callback uses the application context and not the activity.
			final Context app = activity.getApplicationContext();
			SyncEngine.autosync(activity, new SyncEngine.Delegate() {
				@Override
				public void syncDone() {
					// The dashboard reload and the notification update happen only when the sync
					// actually downloaded something.
					if (SyncEngine.downloadedUpdates()) {
						ScreenRendererActivity.reloadDashboard(app);
						ScreenRendererActivity.updateNotifications(app);
					}
				}
			}, true, false, false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Example: a reload at 0 ms and a resume at 45000 ms gives 45000 < 60000, so no reload. A
		// resume at 61000 ms reloads and stores 61000. After resetAdRefreshHandler the stored
		// value is 0, so the difference always passes.
		if (DASHBOARD.equals(name) && System.currentTimeMillis() - lastAdRefresh >= AD_REFRESH_INTERVAL) {
			lastAdRefresh = System.currentTimeMillis();
			AdEngine.reload(activity);
		}
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(refreshReceiver);
		super.onDestroy();
	}

	private void render() {
		JSONObject screen = getScreen(activity, name);
		// Without a record, the screen name serves as both the template name and the title.
		String templateName = screen != null ? screen.optString("template", name) : name;
		String title = SyncEngine.localizeString(activity, screen != null ? screen.optString("title", name) : name);
		setActionBarTitle(title);
		setTimedAction("Screen");
		setTimedId(name);

		Template template = FMTemplateTheme.getTemplate(activity, null, templateName, null);
		// The title is HTML-encoded because the template inserts it as markup.
		template.assign("TITLE", TextUtils.htmlEncode(title));
		template.parse("main.title");

		String scheme = SyncEngine.urlscheme(activity);
		// Buttons come only from the show record's list, so a screen known only to the screens
		// table gets no button pointing to it.
		JSONArray screens = SyncEngine.getShowRecord(activity).optJSONArray("screens");
		if (screens != null) {
			for (int i = 0; i < screens.length(); i++) {
				JSONObject other = screens.optJSONObject(i);
				String otherName = other == null ? "" : other.optString("name");
				// Skips entries with no name and the screen being rendered.
				if (otherName.length() == 0 || otherName.equals(name)) {
					continue;
				}
				template.assign("BTNURL", scheme + "://" + Uri.encode(otherName));
				template.assign("BTNCLASS", "button-" + TextUtils.htmlEncode(otherName));
				template.assign("BTNTEXT", TextUtils.htmlEncode(SyncEngine.localizeString(activity, other.optString("title", otherName))));
				// Each parse of the button block appends one button built from the values just
				// assigned, so the three assigns must come before it.
				template.parse("main.content.button");
			}
		}
		// The content block is parsed only after all its buttons have been appended.
		template.parse("main.content");
		webView.loadDataWithBaseURL(null, finishParsingTemplate(template), "text/html", "UTF-8", null);
	}
}
