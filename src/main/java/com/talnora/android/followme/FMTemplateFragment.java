/*
 * Adds template helpers to HTMLViewFragment: finishing a parse into page HTML, thin wrappers
 * around its loading dialog, and turning off the panes activity's splash screen.
 */
package com.talnora.android.followme;

import com.mivarix.paneslayout.PanesActivity;
import com.talnora.android.followme.Template.Template;

/**
 * A screen rendered from one of the theme's templates (FMTemplateTheme) into its web page.
 */
public class FMTemplateFragment extends HTMLViewFragment {

	/**
	 * Parses the template's main block, after the blocks inside it were parsed, and gives the page.
	 */
	public String finishParsingTemplate(Template template) {
		template.parse("main");
		return template.out();
	}

	/**
	 * The "Loading..." dialog, until dismissProgressDialog or the next page load. May be called
	 * from any thread.
	 */
	public void showProgressDialog() {
		showLoadingDialog();
	}

	public void dismissProgressDialog() {
		dismissLoadingDialog();
	}

	/**
	 * The splash screen is not shown when the app comes back to this screen's activity next time
	 * (after another app was opened from here).
	 */
	public void disableSplashScreen() {
		// Only a PanesActivity has a splash screen to disable; for any other activity nothing
		// happens.
		if (activity instanceof PanesActivity) {
			((PanesActivity) activity).disableSplashScreen();
		}
	}
}
