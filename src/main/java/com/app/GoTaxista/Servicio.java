package com.app.GoTaxista;

/** One row of Lista: a service (its barrio) or a message (its text), with its date and state. */
public class Servicio {
	private String name;
	private String sex;
	private String estado;

	public Servicio(String name, String sex, String estado) {
		this.name = name;
		this.sex = sex;
		this.estado = estado;
	}

	public String getName() {
		return name;
	}

	public String getSex() {
		return sex;
	}

	public String getEstado() {
		return estado;
	}
}
