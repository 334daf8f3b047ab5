/*
 * Manifest holds the MAPS_RECEIVE permission name as a string constant.
 */
package com.app.GoTaxista;

public final class Manifest {
	public static final class permission {
		public static final String MAPS_RECEIVE = "com.app.GoTaxista.permission.MAPS_RECEIVE";
	}
}
