package com.talnora.android.followme;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnora.android.followme.test_show.R;

/**
 * The empty pane at the root of a panes tablet, beside the first screen.
 */
public class PlaceHolderFragment extends TimedFragment {

	public PlaceHolderFragment() {
		fragmentTag = "PlaceHolderFragment";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.placeholder_fragment);
	}
}
