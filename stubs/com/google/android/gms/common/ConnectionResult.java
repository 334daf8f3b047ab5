// Stand-in for Google Play Services' ConnectionResult: the stand-in client never fails to connect.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {
	public static final int SUCCESS = 0;

	/**
	 * Always false here, whereas the real class is true when a failed connection carries a
	 * resolution intent.
	 */
	public boolean hasResolution() {
		return false;
	}

	public void startResolutionForResult(Activity activity, int requestCode)
			throws IntentSender.SendIntentException {
	}
}
