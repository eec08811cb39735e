package com.talnora.android.followme;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.FlexibleActionBar.DefaultModule;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.test_show.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A full-screen activity over the app with its own bar: the title, the subclass's menu items and a
 * Done button that closes it. Subclasses fill activityContentView in init().
 */
public abstract class ModalActivity extends FragmentActivity {

	protected ViewGroup activityContentView;

	private View actionBarView;
	private DefaultModule bar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modal_activity);
		activityContentView = (ViewGroup) findViewById(R.id.modal_content);
		actionBarView = findViewById(R.id.modal_action_bar);

		Map<String, ThemeVariable> variables = SyncEngine.getThemeVariables(this);
		actionBarView.setBackgroundColor(Theming.themeColor(variables, "secondary-theme-color", Color.parseColor("#006BBD")));
		bar = new DefaultModule(this);
		bar.setIconEnabled(false);
		bar.styleDefaultBar(variables);
		((ViewGroup) actionBarView).addView(bar.getModuleView());

		init();

		List<View> menuItems = new ArrayList<View>();
		populateActionBarMenuItems(menuItems);
		for (View item : menuItems) {
			bar.addViewToRight(item);
		}
		View doneButton = createDoneButton();
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		bar.addViewToRight(doneButton);
	}

	public abstract void init();

	protected View createDoneButton() {
		TextView doneButton = new TextView(this);
		doneButton.setText(SyncEngine.localizeString(this, "Done"));
		return doneButton;
	}

	protected void populateActionBarMenuItems(List<View> menuItems) {
	}

	public void setActionBarTitle(String title) {
		bar.setTitle(title);
	}

	public int getActionBarHeight() {
		return actionBarView.getHeight();
	}
}
