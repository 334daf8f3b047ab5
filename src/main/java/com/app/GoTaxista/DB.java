/*
 * Creates the single SQLite table registros when GoTaxista.db is first opened at version 1. A new
 * row gets state 0 and cancel reason '-1' unless the insert gives other values.
 */
package com.app.GoTaxista;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one store: each record holds a value, a tipo (cedula, ubicacion, ip, puerto, unidad,
 * identificador, servicio, mensaje), a state and, for services, a cancel reason.
 */
public class DB extends SQLiteOpenHelper {

	public static final String TABLA = "registros";
	private static final String CREAR = "create table " + TABLA
			+ " (_id integer primary key autoincrement, valor text not null,"
			+ " tipo text not null, estado integer not null default 0,"
			+ " tipocancela text not null default '-1')";

	public DB(Context context) {
		super(context, "GoTaxista.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREAR);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change discards every stored record, ip, puerto and cedula included, and
		// recreates the table empty.
		db.execSQL("drop table if exists " + TABLA);
		onCreate(db);
	}
}
