package com.talnora.android.followme;

import android.content.Context;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Lays out a schedule day: entries whose times overlap share the width side by side, each in the
 * first column that is free at its start. The list mode (listingType 1) has one entry per row and is
 * left as it is.
 */
public class ScheduleLayout {

	public ScheduleLayout(Context ctx) {
	}

	/**
	 * The entries in drawing order (by top), their rects narrowed to their columns.
	 */
	public List<ScheduleEntry> generateLayout(List<ScheduleEntry> entries, ScheduleView.DrawingSettings settings, Date day, int listingType) {
		if (listingType == 1) {
			return entries;
		}
		List<ScheduleEntry> placed = new ArrayList<ScheduleEntry>();
		for (ScheduleEntry entry : entries) {
			if (entry.rect != null) {
				placed.add(entry);
			}
		}
		Collections.sort(placed, new Comparator<ScheduleEntry>() {
			@Override
			public int compare(ScheduleEntry a, ScheduleEntry b) {
				return Float.compare(a.rect.top, b.rect.top);
			}
		});

		// a group runs while the next entry starts before all of the group ended
		List<ScheduleEntry> group = new ArrayList<ScheduleEntry>();
		List<Float> columnBottoms = new ArrayList<Float>();
		List<Integer> columns = new ArrayList<Integer>();
		float groupBottom = 0;
		for (ScheduleEntry entry : placed) {
			if (!group.isEmpty() && entry.rect.top >= groupBottom) {
				spread(group, columns, columnBottoms.size());
				group.clear();
				columns.clear();
				columnBottoms.clear();
			}
			int column = 0;
			while (column < columnBottoms.size() && columnBottoms.get(column) > entry.rect.top) {
				column++;
			}
			if (column == columnBottoms.size()) {
				columnBottoms.add(entry.rect.bottom);
			} else {
				columnBottoms.set(column, entry.rect.bottom);
			}
			groupBottom = group.isEmpty() ? entry.rect.bottom : Math.max(groupBottom, entry.rect.bottom);
			group.add(entry);
			columns.add(column);
		}
		spread(group, columns, columnBottoms.size());

		List<ScheduleEntry> result = new ArrayList<ScheduleEntry>(placed);
		for (ScheduleEntry entry : entries) {
			if (entry.rect == null) {
				result.add(entry);
			}
		}
		return result;
	}

	private void spread(List<ScheduleEntry> group, List<Integer> columns, int count) {
		for (int i = 0; i < group.size(); i++) {
			RectF rect = group.get(i).rect;
			float width = (rect.right - rect.left) / count;
			float left = rect.left + columns.get(i) * width;
			group.get(i).rect = new RectF(left, rect.top, left + width, rect.bottom);
		}
	}
}
