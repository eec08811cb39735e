/*
 * Dated base for user items; compareTo orders by date, so both dates must be set.
 */
package com.talnora.android.followme.DataTypes;

import java.util.Date;

/**
 * Base of the user's dated items; they sort oldest first.
 */
public abstract class FMUserData implements Comparable<FMUserData> {
	public Date date;

	public int compareTo(FMUserData another) {
		return date.compareTo(another.date);
	}
}
