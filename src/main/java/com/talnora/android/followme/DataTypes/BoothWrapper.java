/*
 * Carries only two values of a booth: its server id and number.
 */
package com.talnora.android.followme.DataTypes;

/**
 * The booth at either end of a MapRoute.
 */
public class BoothWrapper {
	public String serverId;
	public String number;
}
