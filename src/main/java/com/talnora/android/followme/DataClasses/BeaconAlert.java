/*
 * AlertConveniences sets serverId to the triggered alert's server id.
 */
package com.talnora.android.followme.DataClasses;

public class BeaconAlert {
	public String serverId;
}
