package com.talnora.android.followme.Pager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * One page of a screen. The screen that shows it is its ParentController, which carries out what
 * the page asks for.
 */
public abstract class Page {

	protected ParentController mParentController;

	public Page(ParentController controller) {
		mParentController = controller;
	}

	protected abstract View initView(Context context);

	public abstract void onShow();

	public abstract void onHide();

	/**
	 * True when the page used the press itself.
	 */
	public abstract boolean onBackPressed();

	public abstract void update();

	public interface ParentController {
		Context getContext();

		Activity getActivity();

		void launchFragment(Fragment fragment);

		void launchActivityForResult(Intent i, int requestCode);

		void launchActivity(Intent i);

		boolean handleScreen(String screenName);

		void finishActivity();

		void handleUrl(String url);

		void updateActionBar(String title);

		void runOnUiThread(Runnable r);
	}
}
