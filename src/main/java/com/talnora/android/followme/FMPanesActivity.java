/*
 * After PanesActivity builds its layout, inserts a status TextView directly above the content
 * wrapper. Callers then set the strip's text, height and visibility. The strip exists only after
 * onCreate, so the setters must not be called earlier.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivarix.paneslayout.PanesActivity;
import com.talnora.android.followme.test_show.R;

/**
 * A PanesActivity with a status strip between the bar and the screens, for messages such as
 * "Updating Show Data" while a sync runs.
 */
public class FMPanesActivity extends PanesActivity {

	private TextView screenStatus;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View content = findViewById(R.id.activity_content_wrapper);
		ViewGroup parent = (ViewGroup) content.getParent();
		// Inflating with the parent but attachToRoot false gives the view the parent's layout
		// params without adding it yet.
		screenStatus = (TextView) getLayoutInflater().inflate(R.layout.screen_status, parent, false);
		// Adding at the content's index moves the content down by one, placing the strip directly
		// before it.
		parent.addView(screenStatus, parent.indexOfChild(content));
	}

	public void setScreenStatusMessage(String message) {
		screenStatus.setText(message);
	}

	/**
	 * The strip's height in percent of the screen's height.
	 */
	public void setScreenStatusHeight(float percent) {
		ViewGroup.LayoutParams params = screenStatus.getLayoutParams();
		// E.g. 5 percent of a 2000 px tall screen gives a 100 px strip.
		params.height = Math.round(getResources().getDisplayMetrics().heightPixels * percent / 100f);
		screenStatus.setLayoutParams(params);
	}

	public void toggleScreenStatus(boolean show) {
		screenStatus.setVisibility(show ? View.VISIBLE : View.GONE);
	}
}
