package com.talnora.android.followme;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mivarix.paneslayout.PanesActivity;

/**
 * The base of the app's screens that fill the panes layout with their own views
 * (setContentView) rather than with fragments. A list screen's layout holds android.R.id.list and
 * android.R.id.empty, shown while the list is empty.
 */
public class TimedDualPaneActivity extends PanesActivity {

	/** What the user looks at here, named as the fragments name it (TimedFragment). */
	protected String timedAction;

	public String getTimedAction() {
		return timedAction;
	}

	protected ListView getListView() {
		return (ListView) findViewById(android.R.id.list);
	}

	protected void setListAdapter(ListAdapter adapter) {
		ListView list = getListView();
		View empty = findViewById(android.R.id.empty);
		if (empty != null) {
			list.setEmptyView(empty);
		}
		list.setAdapter(adapter);
	}

	protected void setEmptyText(String text) {
		View empty = findViewById(android.R.id.empty);
		if (empty instanceof TextView) {
			((TextView) empty).setText(text);
		}
	}
}
