package com.talnora.android.followme.FlexibleActionBar;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.test_show.R;

import java.util.Map;

/**
 * The title row of the bar: an icon (the back arrow) and a title with an optional subtitle on the
 * left, the screen's menu items on the right.
 */
public class DefaultModule extends ActionBarModule {

	private View moduleView;
	private ImageView icon;
	private View titleBlock;
	private TextView title;
	private TextView subtitle;
	private LinearLayout right;
	private int textColor = Color.WHITE;

	public DefaultModule(Context ctx) {
		moduleView = LayoutInflater.from(ctx).inflate(R.layout.default_module, null);
		icon = (ImageView) moduleView.findViewById(R.id.default_module_icon);
		titleBlock = moduleView.findViewById(R.id.default_module_title_block);
		title = (TextView) moduleView.findViewById(R.id.default_module_title);
		subtitle = (TextView) moduleView.findViewById(R.id.default_module_subtitle);
		right = (LinearLayout) moduleView.findViewById(R.id.default_module_right);
	}

	@Override
	public View getModuleView() {
		return moduleView;
	}

	public void setIconEnabled(boolean enabled) {
		icon.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	/**
	 * The action of the icon and the title together.
	 */
	public void setTvIconAction(View.OnClickListener listener) {
		icon.setOnClickListener(listener);
		titleBlock.setOnClickListener(listener);
	}

	public void setTitle(String text) {
		title.setText(text);
	}

	public void setSubtitle(String text) {
		subtitle.setText(text);
		subtitle.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * Text and icon take black or white, whichever reads on the theme's bar colour.
	 */
	public void styleDefaultBar(Map<String, ThemeVariable> variables) {
		textColor = Theming.textColorOn(Theming.themeColor(variables, "secondary-theme-color", Color.parseColor("#006BBD")));
		title.setTextColor(textColor);
		subtitle.setTextColor(textColor);
		icon.setColorFilter(textColor);
		for (int i = 0; i < right.getChildCount(); i++) {
			styleItem(right.getChildAt(i));
		}
	}

	/**
	 * Lays the module out below the view with this id in the bar.
	 */
	public void setAnchorId(int anchorId) {
		ViewGroup.LayoutParams params = moduleView.getLayoutParams();
		if (params instanceof RelativeLayout.LayoutParams) {
			((RelativeLayout.LayoutParams) params).addRule(RelativeLayout.BELOW, anchorId);
			moduleView.setLayoutParams(params);
		}
	}

	public void addViewToRight(View view) {
		styleItem(view);
		right.addView(view);
		updateMaxWidth();
	}

	public void clearViewsOnRight() {
		right.removeAllViews();
		updateMaxWidth();
	}

	/**
	 * Keeps the title clear of the icon and the menu items once the bar has a width.
	 */
	public void updateMaxWidth() {
		int width = moduleView.getWidth();
		if (width == 0) {
			return;
		}
		right.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int used = right.getMeasuredWidth() + moduleView.getPaddingLeft() + moduleView.getPaddingRight();
		if (icon.getVisibility() == View.VISIBLE) {
			used += icon.getWidth();
		}
		int max = Math.max(0, width - used);
		title.setMaxWidth(max);
		subtitle.setMaxWidth(max);
	}

	private void styleItem(View view) {
		if (view instanceof TextView) {
			((TextView) view).setTextColor(textColor);
		} else if (view instanceof ImageView) {
			((ImageView) view).setColorFilter(textColor);
		}
	}
}
