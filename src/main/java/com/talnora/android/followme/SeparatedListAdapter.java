/*
 * Flattens several adapters into one list. Every section adds a header row plus its own rows. Each
 * position-based method walks the sections, subtracting each section's size (its count + 1) until
 * the position falls inside one. View types are renumbered: headers use type 0, and each section's
 * types follow as a block after the earlier sections' types. Sections are only appended, through
 * addSection, and never removed.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.Theming;

import java.util.ArrayList;
import java.util.List;

/**
 * One list made of sections, each a header row followed by the rows of its own adapter.
 */
public class SeparatedListAdapter extends BaseAdapter {

	/**
	 * Section view types are shifted to start at TYPE_HEADER + 1, so they never clash with the
	 * header type.
	 */
	private static final int TYPE_HEADER = 0;

	private Context ctx;
	private List<String> headers = new ArrayList<String>();
	private List<Adapter> sections = new ArrayList<Adapter>();
	/**
	 * Both header colours are fixed when the adapter is constructed.
	 */
	private int headerBackground;
	private int headerText;

	/**
	 * With themeColors the headers take the theme's secondary-theme-color, else a light grey.
	 */
	public SeparatedListAdapter(Context ctx, boolean themeColors) {
		this.ctx = ctx;
		headerBackground = themeColors
				? Theming.themeColor(SyncEngine.getThemeVariables(ctx), "secondary-theme-color", Color.parseColor("#006BBD"))
				: Color.parseColor("#EEEEEE");
		headerText = Theming.textColorOn(headerBackground);
	}

	public void addSection(String header, Adapter adapter) {
		headers.add(header);
		sections.add(adapter);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		int count = 0;
		for (Adapter section : sections) {
			// The + 1 counts the header. For example, sections of 3 and 2 rows give 4 + 3 = 7
			// positions.
			count += section.getCount() + 1;
		}
		return count;
	}

	/**
	 * The header's title for a header row.
	 */
	@Override
	public Object getItem(int position) {
		for (int i = 0; i < sections.size(); i++) {
			int size = sections.get(i).getCount() + 1;
			// Trace with sections of 3 and 2 rows: position 4 is not < 4 in section 0, becomes 0,
			// and so returns the second header. Position 5 becomes 1, which is item 0 of the
			// second section.
			if (position == 0) {
				return headers.get(i);
			}
			if (position < size) {
				return sections.get(i).getItem(position - 1);
			}
			position -= size;
		}
		// A position past the end gives null.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// One type for headers plus every section's own count, so each remapped type in
		// getItemViewType stays below this total.
		int types = 1;
		for (Adapter section : sections) {
			types += section.getViewTypeCount();
		}
		return types;
	}

	@Override
	public int getItemViewType(int position) {
		int typeOffset = TYPE_HEADER + 1;
		for (int i = 0; i < sections.size(); i++) {
			Adapter section = sections.get(i);
			int size = section.getCount() + 1;
			if (position == 0) {
				return TYPE_HEADER;
			}
			if (position < size) {
				// Example: if the first section has 2 view types, they become 1 and 2, and the
				// second section's type 0 becomes 3.
				return typeOffset + section.getItemViewType(position - 1);
			}
			position -= size;
			// The offset grows by each skipped section's type count, keeping the blocks of types
			// disjoint.
			typeOffset += section.getViewTypeCount();
		}
		// A position past the end is reported as a type the list should not recycle.
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Header rows are disabled, so not every item is enabled.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != TYPE_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (int i = 0; i < sections.size(); i++) {
			Adapter section = sections.get(i);
			int size = section.getCount() + 1;
			if (position == 0) {
				return headerView(headers.get(i), convertView);
			}
			if (position < size) {
				// Because each section's types are distinct, a recycled convertView handed to a
				// section came from a row of the same type.
				return section.getView(position - 1, convertView, parent);
			}
			position -= size;
		}
		return null;
	}

	private View headerView(String title, View convertView) {
		// A recycled header view is a TextView because headers have their own view type. All
		// styling is set again anyway: 6 dp of vertical padding and 12 dp of horizontal padding.
		TextView header = convertView instanceof TextView ? (TextView) convertView : new TextView(ctx);
		int padding = Graphics.dpToPx(ctx, 6);
		header.setPadding(padding * 2, padding, padding * 2, padding);
		header.setBackgroundColor(headerBackground);
		header.setTextColor(headerText);
		header.setTypeface(Typeface.DEFAULT_BOLD);
		header.setText(title);
		return header;
	}
}
