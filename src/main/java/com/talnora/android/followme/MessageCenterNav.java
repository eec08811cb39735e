package com.talnora.android.followme;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.mivarix.paneslayout.PanesActivity;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.test_show.R;

/**
 * The bar of a screen shown in the message-center side menu (layout message_center_navbar), in
 * place of the action bar. Below the menu's first screen it has a back arrow.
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
		if (!menuRoot) {
			ImageView backButton = new ImageView(navbar.getContext());
			backButton.setImageResource(R.drawable.back_small_white_2x);
			backButton.setColorFilter(ContextCompat.getColor(navbar.getContext(), R.color.navbar_text));
			backButton.setContentDescription("Back");
			int size = Graphics.dpToPx(navbar.getContext(), 32);
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					back();
				}
			});
			((ViewGroup) navbar).addView(backButton, 0, new ViewGroup.LayoutParams(size, size));
		}
	}

	/**
	 * Leaves the screen: in the side menu, back to the menu's previous screen (the menu closes at
	 * its first one); elsewhere the screen is popped.
	 */
	public void back() {
		FragmentActivity activity = fragment.getActivity();
		if (!(activity instanceof PanesActivity)) {
			return;
		}
		PanesActivity panes = (PanesActivity) activity;
		if (fragment.getId() == R.id.menu_frame) {
			if (panes.isAtRootMenu()) {
				panes.hideMenu();
			} else {
				panes.menuBack();
			}
		} else if (panes.getActiveFragment() == fragment) {
			panes.popLastFragment();
		}
	}

	/**
	 * Shows the fragment in the side menu, over this screen's.
	 */
	public void openInMenu(Fragment f) {
		if (fragment.getActivity() instanceof PanesActivity) {
			((PanesActivity) fragment.getActivity()).openInMenu(f);
		}
	}
}
