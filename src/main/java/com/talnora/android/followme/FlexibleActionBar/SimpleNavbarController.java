package com.talnora.android.followme.FlexibleActionBar;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.talnora.android.followme.test_show.R;

/**
 * The bar of a full-screen dialog (layout simple_navbar): a back icon that closes the dialog, items
 * on the left and a title.
 */
public class SimpleNavbarController {

	private DialogFragment dialog;
	private ImageView icon;
	private LinearLayout left;

	public SimpleNavbarController(DialogFragment dialog, View navbar, String title) {
		this.dialog = dialog;
		icon = (ImageView) navbar.findViewById(R.id.icon);
		left = (LinearLayout) navbar.findViewById(R.id.navbar_left);
		((TextView) navbar.findViewById(R.id.navbar_title)).setText(title);
	}

	public void setIconEnabled(boolean enabled) {
		icon.setVisibility(enabled ? View.VISIBLE : View.GONE);
		icon.setOnClickListener(!enabled ? null : new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	public void addLeftMenuItem(View item) {
		left.addView(item);
	}
}
