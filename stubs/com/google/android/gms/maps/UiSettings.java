// Stand-in for Google Maps' UiSettings: keeps the gestures and buttons that the app turns on.
package com.google.android.gms.maps;

/**
 * Setters only store flags, and nothing on screen changes as with the real class.
 */
public class UiSettings {
	boolean compass, myLocationButton, rotate, scroll, tilt;

	public void setCompassEnabled(boolean enabled) {
		compass = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButton = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotate = enabled;
	}

	public void setScrollGesturesEnabled(boolean enabled) {
		scroll = enabled;
	}

	public void setTiltGesturesEnabled(boolean enabled) {
		tilt = enabled;
	}
}
