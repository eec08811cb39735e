/*
 * Joins strings into quoted SQL literals: ["a", "it's"] with ", " gives 'a', 'it''s'.
 */
package com.talnora.android.followme.Utils;

import java.util.List;

public class Units {

	/**
	 * Each item as an SQL string literal ('it''s'), joined with the separator.
	 */
	public static String joinWithQuotes(List<String> items, String separator) {
		StringBuilder joined = new StringBuilder();
		for (String item : items) {
			if (joined.length() > 0) {
				joined.append(separator);
			}
			// A null item throws NullPointerException; an empty list gives an empty string.
			joined.append('\'').append(item.replace("'", "''")).append('\'');
		}
		return joined.toString();
	}
}
