/*
 * Holds a row's title, caption and arrow views so they need not be looked up again.
 */
package com.talnora.android.followme;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of a ListUtils row, kept in the row's tag.
 */
public class ListViewHolder {
	public TextView listTitle;
	public TextView listCaption;
	public ImageView arrow;
}
