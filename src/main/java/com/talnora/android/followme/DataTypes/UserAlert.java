/*
 * Extends Alert with one extra field and adds no behaviour of its own.
 */
package com.talnora.android.followme.DataTypes;

/**
 * A conference alert; fromExhibitorId is set when an exhibitor sent it.
 */
public class UserAlert extends Alert {
	public String fromExhibitorId;
}
