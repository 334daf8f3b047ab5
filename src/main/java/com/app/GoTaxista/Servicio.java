/*
 * An immutable row of three strings; estado is kept as text, such as "2", because getAllRegs reads
 * the state column with getString.
 */
package com.app.GoTaxista;

/** One row of Lista: a service (its barrio) or a message (its text), with its date and state. */
public class Servicio {
	private String name;
	private String fecha;
	private String estado;

	public Servicio(String name, String fecha, String estado) {
		this.name = name;
		this.fecha = fecha;
		this.estado = estado;
	}

	public String getName() {
		return name;
	}

	public String getFecha() {
		return fecha;
	}

	public String getEstado() {
		return estado;
	}
}
