// Stand-in for Google Maps' MapsInitializer: the stand-in map needs nothing set up.
package com.google.android.gms.maps;

import android.content.Context;

/**
 * Does nothing here, unlike the real one, which sets up the Maps services.
 */
public class MapsInitializer {
	public static void initialize(Context context) {
	}
}
