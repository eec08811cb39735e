/*
 * Pairs a track type key with its display caption, which is set after construction.
 */
package com.talnora.android.followme.tracks;

/**
 * A track type offered for browsing; sorts by its caption.
 */
public class TrackType implements Comparable<TrackType> {
	public String trackType;
	public String displayText;

	public TrackType(String trackType) {
		this.trackType = trackType;
	}

	@Override
	public int compareTo(TrackType another) {
		// Case is ignored; displayText must be set on both sides before sorting, or this throws
		// NullPointerException.
		return displayText.compareToIgnoreCase(another.displayText);
	}
}
