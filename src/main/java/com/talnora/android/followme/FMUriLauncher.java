/*
 * Picks one intent per link, testing in a fixed order (app link, video, web page, anything else),
 * and starts it. When no activity handles the intent it logs instead of throwing. videoIntent
 * recognises YouTube watch pages, youtu.be short links and video file extensions. isWebUri limits
 * both video playback and the in-app browser to http and https links.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.List;
import java.util.Locale;

/**
 * Opens a link from outside the panes: an app link in the main screen (ScreenRendererActivity,
 * which hands it to PanesURILauncher), a video in the app's player, a web page in the in-app
 * browser, any other link in the app that opens it.
 */
public class FMUriLauncher {

	private static final String TAG = "FMUriLauncher";

	public static void launchUri(Context ctx, Uri uri) {
		Intent intent;
		if (PanesURILauncher.isAppUri(ctx, uri)) {
			intent = new Intent(ctx, ScreenRendererActivity.class);
			intent.setData(uri);
			// CLEAR_TOP with SINGLE_TOP brings an existing ScreenRendererActivity to the front
			// with the new link instead of stacking another one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		} else if (videoIntent(ctx, uri) != null) {
			intent = videoIntent(ctx, uri);
		} else if (isWebUri(uri)) {
			intent = new Intent(ctx, InternalBrowserActivity.class);
			intent.putExtra("url", uri.toString());
		} else {
			intent = new Intent(Intent.ACTION_VIEW, uri);
		}
		// Starting an activity from a context that is not an activity requires a new task.
		if (!(ctx instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			ctx.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "Nothing opens " + uri, e);
		}
	}

	public static boolean isWebUri(Uri uri) {
		return uri != null && ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()));
	}

	/**
	 * The player for a video link, null for other links: a YouTube page (youtube.com/watch?v=ID,
	 * youtu.be/ID) plays by its id, a video file (.mp4, .m4v, .3gp, .webm) from its URL.
	 */
	public static Intent videoIntent(Context ctx, Uri uri) {
		if (!isWebUri(uri)) {
			return null;
		}
		// The host is lowercased so YouTube.com also matches; subdomains such as m.youtube.com
		// match through the endsWith check.
		String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.US);
		List<String> path = uri.getPathSegments();
		String youTubeId = null;
		// Only a single "watch" segment counts, e.g. youtube.com/watch?v=abc gives abc, while a
		// channel page gives no id.
		if ((host.equals("youtube.com") || host.endsWith(".youtube.com")) && path.size() == 1 && path.get(0).equals("watch")) {
			youTubeId = uri.getQueryParameter("v");
		} else if (host.equals("youtu.be") && path.size() == 1) {
			youTubeId = path.get(0);
		}
		// An empty or missing id falls through to the file-extension check.
		if (youTubeId != null && youTubeId.length() > 0) {
			return new Intent(ctx, VideoPlayer.class).putExtra("videoExternalId", youTubeId);
		}
		String file = uri.getLastPathSegment() == null ? "" : uri.getLastPathSegment().toLowerCase(Locale.US);
		// The extension must end the last path segment: clip.MP4 matches after lowercasing,
		// clip.mp4.html does not, and the query string is not part of the segment.
		if (file.matches(".*\\.(mp4|m4v|3gp|webm)")) {
			return new Intent(ctx, VideoPlayer.class).setData(uri);
		}
		return null;
	}
}
