package com.talnora.android.followme;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Opens a link from outside the panes: an app link in the main screen (ScreenRendererActivity,
 * which hands it to PanesURILauncher), any other link in the app that opens it.
 */
public class FMUriLauncher {

	private static final String TAG = "FMUriLauncher";

	public static void launchUri(Context ctx, Uri uri) {
		Intent intent;
		if (PanesURILauncher.isAppUri(ctx, uri)) {
			intent = new Intent(ctx, ScreenRendererActivity.class);
			intent.setData(uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		} else {
			intent = new Intent(Intent.ACTION_VIEW, uri);
		}
		if (!(ctx instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			ctx.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "Nothing opens " + uri, e);
		}
	}
}
