/*
 * Lists the group's shows and switches to the one tapped. onCreate fills a ListView from
 * ShellUtils.getAllShows. If no group file is stored, or the intent carries "shellRefresh", it
 * fetches the group data in a background task and then refills the list. A tap writes the show's
 * abbreviation under fm_abbreviation in the shell "Prefs" file, relaunches the app's launcher
 * activity in a fresh task, and finishes this activity.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.mivarix.paneslayout.PanesActivity;
import com.talnora.android.followme.test_show.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The show picker of a group of shows: the chosen show becomes the app's show and the app starts
 * again to open it.
 */
public class ShellFragmentActivity extends PanesActivity {

	private static final String TAG = "ShellFragmentActivity";

	/**
	 * Kept in the same order as the adapter's rows, so a clicked position indexes this list
	 * directly.
	 */
	private final List<FMShow> shows = new ArrayList<FMShow>();
	private ArrayAdapter<String> adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ListView list = new ListView(this);
		list.setBackgroundColor(ContextCompat.getColor(this, R.color.screen_background));
		adapter = new ArrayAdapter<String>(this, R.layout.list_row_complex, R.id.list_complex_title, new ArrayList<String>());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openShow(shows.get(position));
			}
		});
		setContentView(list);
		// Shows whatever is stored right away; the fetch below may refresh it.
		showShows();

		// the group's data is fetched when none is stored yet or LaunchScreen asks for a refresh
		if (!ShellUtils.getShellDataFile(this).exists() || getIntent().getBooleanExtra("shellRefresh", false)) {
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					try {
						ShellUtils.updateShellData(ShellFragmentActivity.this);
						return true;
					} catch (Exception e) {
						// On a failed fetch the stored list stays on screen.
						Log.w(TAG, "The group's shows were not fetched", e);
						return false;
					}
				}

				@Override
				protected void onPostExecute(Boolean fetched) {
					// A finishing activity is not refilled.
					if (fetched && !isFinishing()) {
						showShows();
					}
				}
			}.execute();
		}
	}

	private void showShows() {
		// The list and the adapter are cleared and refilled together, keeping their positions
		// aligned.
		shows.clear();
		shows.addAll(ShellUtils.getAllShows(this));
		adapter.clear();
		for (FMShow show : shows) {
			adapter.add(show.name);
		}
		// Titled with the group's "name", or left empty if the group has none.
		if (defaultBar != null) {
			defaultBar.setTitle(ShellUtils.getShellData(this).optString("name", ""));
		}
	}

	private void openShow(FMShow show) {
		// commit writes synchronously, so the new abbreviation is stored before the app restarts.
		ShellUtils.getShellSharedPreferences(this, "Prefs", MODE_PRIVATE).edit()
				.putString("fm_abbreviation", show.abbreviation).commit();
		Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (launch != null) {
			// NEW_TASK with CLEAR_TASK discards the current task, so the app starts over from its
			// launcher activity with the chosen show.
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(launch);
		} else {
			Log.w(TAG, "No launcher activity to open " + show.abbreviation);
		}
		// Finishes whether or not a launcher was found.
		finish();
	}
}
