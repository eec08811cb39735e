/*
 * Sets the preferences first, because the launch screen reads the show and server from them on
 * start. The loop then follows each activity the current one starts, and printText and
 * saveScreenshot report the last activity reached. The stub server and TestShows are released in
 * the finally block, so an exception during launch still stops the server and clears the shared
 * test state.
 */
package com.talnora.android.followme;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.talnora.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Runs the app as Android would, with Robolectric as the host (README "Run the app"): starts the
 * stub server and starts the app from its launcher intent (LaunchScreen), the show named by
 * -Dfm.show standing for the user's earlier choice; follows the screens the app opens, lets the
 * main looper run, prints the visible text of the screen it reaches and saves a screenshot as
 * target/app-screen.png, under the manifest's own application class. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FMApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The URL this server reports is the one the preferences below point the app at, so every
		// request the app makes goes to this process.
		StubServer server = StubServer.start(0);
		try {
			// the user's earlier choice in LaunchScreen's show dialog: the show, and as "Custom" server
			// the one this machine runs
			context.getSharedPreferences("Prefs", 0).edit().putString("fm_abbreviation", System.getProperty("fm.show", "demo"))
					.putBoolean("staging", true).putString("customStagingAPIUrl", server.url()).commit();
			// the device has room for the show's data
			ShadowStatFs.registerStats(context.getFilesDir(), 100000, 50000, 50000);

			// The launcher intent names the activity the manifest marks as launcher; its component
			// class name is what the loop loads by reflection.
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			android.app.Activity activity = null;
			// each screen the app opens in turn (launch screen, then the main screen)
			for (int screens = 0; screens < 5 && intent != null; screens++) {
				// asSubclass throws ClassCastException unless the named class is an Activity, so
				// only activity components are ever started here.
				Class<? extends android.app.Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Activity.class);
				activity = TestShows.start(type, intent).get();
				// Clearing the intent before polling means only an activity started by this screen
				// can end the wait below.
				intent = null;
				// a screen that stays is shown for 3 s; one that is closing opens the next
				for (int i = 0; i < 300 && intent == null && (i < 30 || activity.isFinishing()); i++) {
					// idle runs what is already posted to the main looper, and the real sleep
					// gives background threads time to post more.
					shadowOf(Looper.getMainLooper()).idle();
					Thread.sleep(100);
					// getNextStartedActivity consumes the record, so each started intent is
					// followed once, and the outer loop stops after five screens.
					intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				}
			}
			View root = activity.getWindow().getDecorView();
			System.out.println("Screen: " + activity.getClass().getSimpleName());
			printText(root);
			saveScreenshot(root, new File("target/app-screen.png"));
		} finally {
			server.stop();
			TestShows.reset();
		}
	}

	/**
	 * Walks the tree depth first, and an invisible view hides its whole subtree. WebView is tested
	 * before ViewGroup because a WebView is itself a ViewGroup and would otherwise be searched for
	 * children instead of its page.
	 */
	private static void printText(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof WebView) {
			ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
			if (page != null) {
				// First drops script and style elements with their content (the backreference
				// closes the same tag, and (?s) lets the match span lines), then turns every other
				// tag into a space and collapses whitespace. For example,
				// "<p>Hi</p><script>x()</script>" becomes "Hi".
				String text = page.data.replaceAll("(?s)<(script|style)[^>]*>.*?</\\1>", " ").replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
				System.out.println("[page] " + text);
			}
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("[text] " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printText(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private static void saveScreenshot(View root, File file) throws Exception {
		// createBitmap throws if the width or height is 0, so the root must already be laid out;
		// in NATIVE graphics mode draw renders real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality value 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + file.getPath());
	}
}
