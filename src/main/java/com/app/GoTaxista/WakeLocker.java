/*
 * Keeps at most one static wake lock. acquire releases any lock still held before it takes a new
 * one that wakes the screen, and release drops the lock and clears the field, so a second release
 * finds null and does nothing.
 */
package com.app.GoTaxista;

import android.content.Context;
import android.os.PowerManager;

/** Turns the screen on for an alert that arrives while the phone sleeps. */
public class WakeLocker {
	private static PowerManager.WakeLock wakeLock;

	@SuppressWarnings("deprecation")
	public static void acquire(Context context) {
		if (wakeLock != null) {
			wakeLock.release();
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
				"GoTaxista:WakeLock");
		wakeLock.acquire();
	}

	public static void release() {
		if (wakeLock != null) {
			wakeLock.release();
		}
		wakeLock = null;
	}
}
