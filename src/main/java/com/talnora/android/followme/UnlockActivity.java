/*
 * onCreate labels the controls, shows the lock data stored from an earlier download at once, and
 * then downloads fresh data and the logo in the background to show in their place. Each unlock
 * click starts an UnlockTask, which sends the trimmed code and acts only on the HTTP status: 200
 * restarts the app at LaunchScreen in a new task, -1 (no response) shows a connection message, and
 * any other status clears the field. downloadLockData and onCreate share the per-show preference
 * key lockData.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.test_show.R;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The screen of a locked show: it shows the show's logo and message and asks for the unlock code.
 * Only a code the server accepts (GET /api/{abbr}/unlock?code=), or the user's sign-in on the
 * server's login page (single sign-on, ExternalLoginActivity), opens the show: the app starts again
 * with "unlocked".
 */
public class UnlockActivity extends Activity {

	private static final String TAG = "UnlockActivity";

	/**
	 * The show's lock data (logo, message) from its server (GET /api/{abbr}/lock), kept for the
	 * unlock screen; null when the show has none or the server can't be reached. Blocking.
	 */
	public static JSONObject downloadLockData(Context ctx, String abbr) {
		try {
			// The abbreviation is URL-encoded; any failure, of the request or of the JSON, is
			// logged and gives null.
			String json = SyncEngine.httpGet(SyncEngine.getServerUrl(ctx) + "/api/" + Uri.encode(abbr) + "/lock");
			JSONObject lockData = new JSONObject(json);
			// Stored only after it parses, so the key never holds text that failed here.
			ShellUtils.getSharedPreferences(ctx, "Prefs", 0, abbr).edit().putString("lockData", json).commit();
			return lockData;
		} catch (Exception e) {
			Log.e(TAG, "No lock data for " + abbr, e);
			return null;
		}
	}

	private String abbreviation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unlock_screen);
		abbreviation = SyncEngine.abbreviation(this);

		final EditText code = (EditText) findViewById(R.id.unlock_code);
		code.setHint(SyncEngine.localizeString(this, "Unlock Code"));
		TextView button = (TextView) findViewById(R.id.unlock_button);
		button.setText(SyncEngine.localizeString(this, "Unlock"));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click starts its own request.
				new UnlockTask(code.getText().toString().trim()).execute();
			}
		});

		TextView sso = (TextView) findViewById(R.id.sso_button);
		sso.setText(SyncEngine.localizeString(this, "Single Sign-On"));
		sso.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(UnlockActivity.this, ExternalLoginActivity.class).putExtra("ssoUnlock", true));
			}
		});

		// Shown at once with no logo bitmap, so showLockData looks the logo up itself.
		String stored = ShellUtils.getSharedPreferences(this, "Prefs", 0, abbreviation).getString("lockData", null);
		try {
			if (stored != null) {
				showLockData(new JSONObject(stored), null);
			}
		} catch (Exception e) {
			// Stored text that won't parse is logged and the screen keeps its layout's texts.
			Log.e(TAG, "Unreadable lock data", e);
		}
		new AsyncTask<Void, Void, Bitmap>() {
			JSONObject lockData;

			@Override
			protected Bitmap doInBackground(Void... params) {
				lockData = downloadLockData(UnlockActivity.this, abbreviation);
				// Runs off the UI thread, as both calls block; the field carries the data over to
				// onPostExecute.
				return lockData == null ? null : ImageCaching.imageForURL(UnlockActivity.this, lockData.optString("logo"), true);
			}

			@Override
			protected void onPostExecute(Bitmap logo) {
				// On failure the stored data shown earlier stays.
				if (lockData != null) {
					showLockData(lockData, logo);
				}
			}
		}.execute();
	}

	private void showLockData(JSONObject lockData, Bitmap logo) {
		((TextView) findViewById(R.id.unlock_message)).setText(lockData.optString("message",
				SyncEngine.localizeString(this, "Please enter your unlock code.")));
		if (logo == null) {
			// Without a downloaded bitmap the logo is asked for with false as the last argument.
			logo = ImageCaching.imageForURL(this, lockData.optString("logo"), false);
		}
		if (logo != null) {
			((ImageView) findViewById(R.id.unlock_logo)).setImageBitmap(logo);
		}
	}

	private class UnlockTask extends AsyncTask<Void, Void, Integer> {
		private final String code;

		UnlockTask(String code) {
			this.code = code;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(SyncEngine.getServerUrl(UnlockActivity.this) + "/api/"
						+ Uri.encode(abbreviation) + "/unlock?code=" + Uri.encode(code)).openConnection();
				// 10 s to connect, 60 s to read.
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(60000);
				// Only the status is used; the body is never read.
				int status = connection.getResponseCode();
				connection.disconnect();
				return status;
			} catch (Exception e) {
				Log.e(TAG, "Unlock check failed", e);
				// -1 stands for no response, apart from every HTTP status.
				return -1;
			}
		}

		@Override
		protected void onPostExecute(Integer status) {
			if (status == HttpURLConnection.HTTP_OK) {
				Intent intent = new Intent(UnlockActivity.this, LaunchScreen.class);
				// The new task replaces this one, so back does not return to the lock screen.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.putExtra("unlocked", true);
				startActivity(intent);
				finish();
			} else if (status == -1) {
				// The code stays in the field for another try.
				Toast.makeText(UnlockActivity.this, SyncEngine.localizeString(UnlockActivity.this, "noConnectionTitle", "Unable to connect to the internet"), Toast.LENGTH_LONG).show();
			} else {
				((EditText) findViewById(R.id.unlock_code)).setText("");
				// Any other status, e.g. 403, counts as a wrong code, and the field has been
				// emptied.
				Toast.makeText(UnlockActivity.this, SyncEngine.localizeString(UnlockActivity.this, "Invalid unlock code"), Toast.LENGTH_LONG).show();
			}
		}
	}
}
