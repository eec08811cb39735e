package com.talnora.android.followme.FlexibleActionBar;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.Theming;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * The quick bar: one button per entry of the show's features.quickBarButtons
 * ({name, title, icon, url}). One instance serves every activity's bar.
 */
public class QuickAccessModule extends ActionBarModule {

	private static final String TAG = "QuickAccessModule";

	private static QuickAccessModule instance;

	private Context ctx;
	private LinearLayout moduleView;
	private View dropShadowTarget;
	private boolean inControlBar = false;
	private boolean enabled = true;
	private boolean hidden = false;
	private int version = -1;
	private int textColor = Color.WHITE;

	public static synchronized QuickAccessModule getInstance(Context ctx) {
		if (instance == null) {
			instance = new QuickAccessModule(ctx.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Buttons take the secondary-nav-bar-color when the theme has one, and a text colour that
	 * reads on it.
	 */
	public static void styleSuperBar(QuickAccessModule bar, Map<String, ThemeVariable> variables) {
		int background = Theming.themeColor(variables, "secondary-nav-bar-color",
				Theming.themeColor(variables, "secondary-theme-color", Color.parseColor("#006BBD")));
		bar.moduleView.setBackgroundColor(background);
		bar.textColor = Theming.textColorOn(background);
		for (int i = 0; i < bar.moduleView.getChildCount(); i++) {
			((TextView) bar.moduleView.getChildAt(i)).setTextColor(bar.textColor);
		}
	}

	private QuickAccessModule(Context ctx) {
		this.ctx = ctx;
		moduleView = new LinearLayout(ctx);
		moduleView.setId(View.generateViewId());
		moduleView.setOrientation(LinearLayout.HORIZONTAL);
	}

	@Override
	public View getModuleView() {
		return moduleView;
	}

	@Override
	public boolean isInControlBar() {
		return inControlBar;
	}

	public void setInControlBar(boolean inControlBar) {
		this.inControlBar = inControlBar;
	}

	public int getId() {
		return moduleView.getId();
	}

	/**
	 * The target view casts the bar's shadow; a former target no longer does.
	 */
	public void setDropShadowTarget(View target) {
		if (dropShadowTarget != null && dropShadowTarget != target) {
			dropShadowTarget.setElevation(0);
		}
		dropShadowTarget = target;
		if (target != null) {
			target.setElevation(Graphics.dpToPx(ctx, 4));
		}
	}

	/**
	 * The show version the buttons were loaded for.
	 */
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getItemCount() {
		return moduleView.getChildCount();
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		updateVisibility();
	}

	public boolean enabled() {
		return enabled;
	}

	public void hide() {
		hidden = true;
		updateVisibility();
	}

	public void show() {
		hidden = false;
		updateVisibility();
	}

	public void clearMenu() {
		moduleView.removeAllViews();
	}

	/**
	 * A button opens its url; the app's own scheme is answered by the app itself.
	 */
	public void loadMenuItems(JSONArray buttons) {
		for (int i = 0; i < buttons.length(); i++) {
			JSONObject button = buttons.optJSONObject(i);
			if (button == null) {
				continue;
			}
			final String url = button.optString("url", "");
			String title = button.optString("title", button.optString("name"));
			TextView item = new TextView(ctx);
			item.setText(SyncEngine.localizeString(ctx, title, title));
			item.setTextColor(textColor);
			item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			item.setGravity(Gravity.CENTER);
			int padding = Graphics.dpToPx(ctx, 10);
			item.setPadding(padding, padding, padding, padding);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openUrl(v.getContext(), url);
				}
			});
			moduleView.addView(item, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		updateVisibility();
	}

	private void openUrl(Context context, String url) {
		if (url.length() == 0) {
			return;
		}
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		if (SyncEngine.urlscheme(context).equals(uri.getScheme())) {
			intent.setPackage(context.getPackageName());
		}
		if (!(context instanceof android.app.Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "Nothing opens " + url, e);
		}
	}

	private void updateVisibility() {
		moduleView.setVisibility(enabled && !hidden && getItemCount() > 0 ? View.VISIBLE : View.GONE);
	}
}
