package com.talnora.android.followme;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talnora.android.followme.test_show.R;

/**
 * The bar of a screen shown in the message-center side menu (layout message_center_navbar), in
 * place of the action bar.
 */
public class MessageCenterNav {

	protected Fragment fragment;
	protected View navbar;
	/** The first screen of the menu, with nothing to go back to. */
	protected boolean menuRoot;

	public MessageCenterNav(Fragment fragment, View navbar, String title, boolean menuRoot) {
		this.fragment = fragment;
		this.navbar = navbar;
		this.menuRoot = menuRoot;
		navbar.setVisibility(View.VISIBLE);
		((TextView) navbar.findViewById(R.id.message_center_nav_title)).setText(title);
	}
}
