/*
 * Wraps one theme variable's text, which FMTemplateTheme substitutes for the variable's {name}
 * placeholder.
 */
package com.talnora.android.followme.DataTypes;

public class ThemeVariable {
	public String value;

	public ThemeVariable(String value) {
		this.value = value;
	}
}
