package com.talnora.android.followme;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnora.android.followme.test_show.R;

/**
 * Holds the accelerated (libGDX) map. libGDX can't draw here (no OpenGL on the JVM), so a plain
 * stand-in view takes the map's place; see README "Stand-ins".
 */
public class AcceleratedMapWrapperFragment extends TimedFragment {

	private boolean hidden = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.accelerated_map_wrapper);
		view.findViewById(R.id.accelerated_map).setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
		return view;
	}

	/**
	 * Hides the map while another screen covers it, and shows it again.
	 */
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
		View map = findViewById(R.id.accelerated_map);
		if (map != null) {
			map.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
		}
	}
}
