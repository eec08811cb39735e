/*
 * Passes heard beacons to at most one listener: start installs it, replacing any earlier one, stop
 * removes it, and beaconInRange delivers to whichever listener is installed at the moment of the
 * call.
 */
package com.talnora.android.followme;

import android.content.Context;

/**
 * Stand-in for Bluetooth LE beacon ranging (the device's radio and a beacon library, which can't
 * be had here): while ranging is on, a beacon the device hears (beaconInRange) reaches the
 * listener as the library's ranging callback would deliver it; while it is off, nothing is heard.
 * See README "Stand-ins".
 */
public class BeaconRanging {

	public interface Listener {
		void beaconRanged(Context ctx, String uuid, int major, int minor, String proximity);
	}

	/**
	 * Guarded by the class lock; null means ranging is off and beacons are dropped.
	 */
	private static Listener listener;

	public static synchronized void start(Listener rangingListener) {
		listener = rangingListener;
	}

	public static synchronized void stop() {
		listener = null;
	}

	/**
	 * A beacon in range: its UUID, major and minor numbers and how near it is (immediate, near or
	 * far).
	 */
	public static void beaconInRange(Context ctx, String uuid, int major, int minor, String proximity) {
		Listener current;
		// The listener is read under the lock but called outside it, so a slow callback never
		// blocks start or stop, and a stop that lands during delivery still lets this one call
		// finish.
		synchronized (BeaconRanging.class) {
			current = listener;
		}
		if (current != null) {
			current.beaconRanged(ctx, uuid, major, minor, proximity);
		}
	}
}
