package com.talnora.android.followme;

import android.content.Intent;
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final List<FMShow> shows = ShellUtils.getAllShows(this);
		List<String> names = new ArrayList<String>();
		for (FMShow show : shows) {
			names.add(show.name);
		}
		ListView list = new ListView(this);
		list.setBackgroundColor(ContextCompat.getColor(this, R.color.screen_background));
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.list_row_complex, R.id.list_complex_title, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openShow(shows.get(position));
			}
		});
		setContentView(list);

		if (defaultBar != null) {
			defaultBar.setTitle(ShellUtils.getShellData(this).optString("name", ""));
		}
	}

	private void openShow(FMShow show) {
		ShellUtils.getShellSharedPreferences(this, "Prefs", MODE_PRIVATE).edit()
				.putString("fm_abbreviation", show.abbreviation).commit();
		Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (launch != null) {
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(launch);
		} else {
			Log.w(TAG, "No launcher activity to open " + show.abbreviation);
		}
		finish();
	}
}
