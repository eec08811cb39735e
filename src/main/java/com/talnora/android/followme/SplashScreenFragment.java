/*
 * Shows a splash graphic when the app comes back to the foreground. Queue.enqueue sets a stored
 * flag, and handleResume, called from an activity's resume, uses up that flag. It then shows this
 * dialog with the first cached graphic among "sponsor" and "launch". The dialog shows the bitmap
 * full screen and dismisses itself sponsor_resume_duration seconds after each resume. Pausing
 * cancels the timer, so leaving and coming back restarts the full duration.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;

/**
 * The show's sponsor graphic (else its launch graphic), shown full screen for
 * sponsor_resume_duration seconds when the app comes back from the background. Only graphics
 * already in the image cache are shown.
 */
public class SplashScreenFragment extends DialogFragment {

	private static final String TAG = "SplashScreenFragment";

	/**
	 * Whether a splash is due on the next resume. It is kept in Prefs, so a queued splash survives
	 * the process while the app is in the background.
	 */
	public static class Queue {

		/**
		 * One boolean in the per-show Prefs file.
		 */
		private static final String KEY = "splashScreenQueued";

		public static void clear(Context ctx) {
			// commit writes synchronously, so the flag's state is stored before the call returns.
			ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().remove(KEY).commit();
		}

		public static void enqueue(Context ctx) {
			ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().putBoolean(KEY, true).commit();
		}

		private static boolean isQueued(Context ctx) {
			return ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getBoolean(KEY, false);
		}
	}

	/**
	 * Shows the queued splash over the activity. A stored skipSplashScreen skips it (and is used
	 * up by the first resume); an activity that can't hold fragments leaves it queued.
	 */
	public static void handleResume(Activity activity) {
		SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
		if (prefs.getBoolean("skipSplashScreen", false)) {
			// skipSplashScreen is used only once: it is reset here and also drops any queued
			// splash.
			prefs.edit().putBoolean("skipSplashScreen", false).commit();
			Queue.clear(activity);
			return;
		}
		// A non-fragment activity returns before clearing, so the splash stays queued for a later
		// resume.
		if (!Queue.isQueued(activity) || !(activity instanceof FragmentActivity)) {
			return;
		}
		// Cleared before a graphic is looked for, so a splash with no cached graphic, or one that
		// meets a saved state, is dropped and not retried.
		Queue.clear(activity);

		String url = graphicUrl(activity);
		// Once the manager's state is saved, show() would throw, so the splash is skipped instead.
		if (url == null || ((FragmentActivity) activity).getSupportFragmentManager().isStateSaved()) {
			return;
		}
		SplashScreenFragment splash = new SplashScreenFragment();
		Bundle args = new Bundle();
		args.putString("url", url);
		splash.setArguments(args);
		splash.show(((FragmentActivity) activity).getSupportFragmentManager(), TAG);
	}

	private static String graphicUrl(Context ctx) {
		JSONObject graphics = SyncEngine.getShowRecord(ctx).optJSONObject("graphics");
		if (graphics == null) {
			return null;
		}
		// Sponsor comes first. If the sponsor graphic is listed but not cached while the launch
		// graphic is cached, the launch graphic is shown.
		String[] names = { "sponsor", "launch" };
		for (String name : names) {
			String url = graphics.optString(name, "");
			// Only cached files count, so the splash never waits on the network.
			if (url.length() > 0 && ImageCaching.cacheFile(ctx, url).exists()) {
				return url;
			}
		}
		return null;
	}

	/**
	 * Posts to the main looper, where dismissal must run.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable dismissRunnable = new Runnable() {
		@Override
		public void run() {
			// The timer can fire after the activity has saved its state, when a plain dismiss
			// would throw.
			dismissAllowingStateLoss();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Frameless black full-screen window with no title bar.
		setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ImageView image = new ImageView(inflater.getContext());
		image.setBackgroundColor(Color.BLACK);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		Bitmap bitmap = ImageCaching.imageForURL(inflater.getContext(), getArguments().getString("url"), false);
		// A missing bitmap leaves a plain black screen until the timer dismisses it.
		if (bitmap != null) {
			image.setImageBitmap(bitmap);
		}
		return image;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Seconds become milliseconds: 1.5 gives 1500 ms and 2.25 gives 2250 ms; the cast drops
		// any fraction of a millisecond.
		handler.postDelayed(dismissRunnable, (long) (1000 * SyncEngine.positiveFloatNamed(getActivity(), "sponsor_resume_duration", 1.5f)));
	}

	@Override
	public void onPause() {
		// Cancelled while paused; onResume posts the dismissal again.
		handler.removeCallbacks(dismissRunnable);
		super.onPause();
	}
}
