/*
 * Thin pass-throughs to Math.pow and Math.atan2, with identical arguments and results.
 */
package com.app.GoTaxista;

/** The power and arc tangent behind DA.distance. */
public class Float11 {

	public static double pow(double x, double y) {
		return Math.pow(x, y);
	}

	public static double atan2(double y, double x) {
		return Math.atan2(y, x);
	}
}
