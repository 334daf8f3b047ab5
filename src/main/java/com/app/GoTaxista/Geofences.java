/*
 * Geofences is a plain record of four string fields, with no methods.
 */
package com.app.GoTaxista;

public class Geofences {
	String idsrv;
	String descripcion;
	String estado;
	String tipoCancela;
}
