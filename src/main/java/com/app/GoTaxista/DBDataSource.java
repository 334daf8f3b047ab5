/*
 * Wraps the registros table for the whole app, and open must run before any other call because
 * every method uses the database field that open sets. Settings such as ip, puerto or cedula are
 * kept one per tipo through create. Services and messages pile up as rows and are read back newest
 * first, either into the shared Servicios.srv and Mensajes.msg lists by getAllRegs or one list
 * position at a time by selectRegistro. State and cancel reason updates for a service always act
 * on the service row with the highest _id.
 */
package com.app.GoTaxista;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public class DBDataSource {

	private SQLiteDatabase database;
	private DB dbHelper;
	// The newest service, the one that the state and cancel reason updates act on.
	private static final String SERVICIO_ACTUAL = "_id = (select max(_id) from "
			+ DB.TABLA + " where tipo = 'servicio')";

	public DBDataSource(Context context) {
		dbHelper = new DB(context);
	}

	public void open() {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/** Keeps value as the one record of that tipo. */
	public void create(String valor, String tipo) {
		// Deleting first means that, after this call, exactly one row of tipo exists and it holds
		// valor.
		deleteTipo(tipo);
		createRegistro(valor, tipo, 0);
	}

	/**
	 * Appends without removing older rows of tipo; select still returns the value given here
	 * because it reads the highest _id.
	 */
	public void createRegistro(String valor, String tipo, int estado) {
		ContentValues values = new ContentValues();
		values.put("valor", valor);
		values.put("tipo", tipo);
		values.put("estado", estado);
		database.insert(DB.TABLA, null, values);
	}

	public void deleteTipo(String tipo) {
		database.delete(DB.TABLA, "tipo = ?", new String[] { tipo });
	}

	/** The newest value of that tipo, "" when none. */
	public String select(String tipo) {
		// The _id desc order with limit 1 picks the latest insert, so after several createRegistro
		// calls for one tipo the last value wins.
		Cursor cursor = database.query(DB.TABLA, new String[] { "valor" }, "tipo = ?",
				new String[] { tipo }, null, null, "_id desc", "1");
		String valor = cursor.moveToFirst() ? cursor.getString(0) : "";
		cursor.close();
		return valor;
	}

	public double selectIdentificador() {
		String identificador = select("identificador");
		// An empty store yields 0; a stored value that is not a number makes parseDouble throw
		// NumberFormatException.
		return identificador.equals("") ? 0 : Double.parseDouble(identificador);
	}

	/** The last position stored, "lat|lon|speed|5", or "". */
	public String selectSolicitaUbicacion() {
		return select("ubicacion");
	}

	/** "|||" when every stored service is confirmed, else "id|value|state|" of the newest unconfirmed one. */
	public String validaPendientes() {
		// Only the first row in _id desc order is read, so an older unconfirmed service is not
		// reported while a newer one exists; a row with _id 12, value V and state 7 comes out as
		// "12|V|7|".
		Cursor cursor = database.query(DB.TABLA, new String[] { "_id", "valor", "estado" },
				"tipo = 'servicio' and estado in (1, 6, 7, 8)", null, null, null, "_id desc", "1");
		String pendiente = "|||";
		if (cursor.moveToFirst()) {
			pendiente = cursor.getLong(0) + "|" + cursor.getString(1) + "|" + cursor.getInt(2) + "|";
		}
		cursor.close();
		return pendiente;
	}

	public void updateServEstado(int estado) {
		ContentValues values = new ContentValues();
		values.put("estado", estado);
		// When no service row exists the subquery gives NULL, _id = NULL matches nothing, and the
		// update changes no row.
		database.update(DB.TABLA, values, SERVICIO_ACTUAL, null);
	}

	public void updateServtipoCancela(String tipoCancela) {
		ContentValues values = new ContentValues();
		values.put("tipocancela", tipoCancela);
		database.update(DB.TABLA, values, SERVICIO_ACTUAL, null);
	}

	public int cantServicios() {
		// Counts service rows of every state.
		return (int) DatabaseUtils.queryNumEntries(database, DB.TABLA, "tipo = 'servicio'");
	}

	private Cursor registros(String tipo) {
		// Same filter and _id desc order as getAllRegs, so a position in the shown list and a
		// cursor position name the same record.
		return database.query(DB.TABLA, new String[] { "_id", "valor", "estado", "tipocancela" },
				"tipo = ?", new String[] { tipo }, null, null, "_id desc");
	}

	/** Fills Servicios.srv or Mensajes.msg with a row per record of that tipo, newest first. */
	public void getAllRegs(String tipo) {
		// Both lists are shared statics: this clears and refills whichever one tipo selects, and
		// any tipo other than servicio goes to Mensajes.msg.
		List<Servicio> lista = tipo.equals("servicio") ? Servicios.srv : Mensajes.msg;
		lista.clear();
		Cursor cursor = registros(tipo);
		while (cursor.moveToNext()) {
			// a service: 02|clave|id|direccion|barrio|...|minutos|0|fecha; a message: texto|id|fecha
			String[] campos = cursor.getString(1).split("\\|");
			// String.split drops trailing empty fields, so a value ending in "|" still gives its
			// last non-empty field as the date; for SERVICIO + "NORMAL|0|15|" field 4 is "Centro"
			// and the date field is "15".
			lista.add(new Servicio(campos[tipo.equals("servicio") ? 4 : 0], campos[campos.length - 1],
					cursor.getString(2)));
		}
		cursor.close();
	}

	/**
	 * The record at that list position. A service comes as "value|cancel reason|;;state"; a message
	 * as "text|city|type|date|id", with "0" for the city and type that a message does not carry.
	 */
	public String selectRegistro(long posicion, String tipo) {
		Cursor cursor = registros(tipo);
		String registro = "";
		// A position past the end leaves registro as ""; the long position is narrowed to int for
		// the cursor.
		if (cursor.moveToPosition((int) posicion)) {
			if (tipo.equals("servicio")) {
				// Value V, the column's default cancel reason -1 and state 5 give "V|-1|;;5",
				// which Escenario.estado reads back after ";;".
				registro = cursor.getString(1) + "|" + cursor.getString(3) + "|;;" + cursor.getInt(2);
			} else {
				String[] campos = cursor.getString(1).split("\\|");
				// A message stored as "Hola|77|F" in row 3 gives "Hola|0|0|F|3": the trailing id
				// is the row's _id, not the id inside the text.
				registro = campos[0] + "|0|0|" + campos[campos.length - 1] + "|" + cursor.getLong(0);
			}
		}
		cursor.close();
		return registro;
	}

	/** Sets a message's state (3 = read). */
	public void updateEstado(String id, int estado) {
		ContentValues values = new ContentValues();
		values.put("estado", estado);
		// The id string is bound against _id, so a message's row is updated through the id that
		// selectRegistro returns.
		database.update(DB.TABLA, values, "_id = ?", new String[] { id });
	}

	/** Every change is written at once, so the list that is reloaded next reads it as it stands. */
	public void updateRegistros(String tipo) {
	}

	public void dropdb() {
		// Drops the table and recreates it through the helper's onCreate, so every record is lost.
		database.execSQL("drop table if exists " + DB.TABLA);
		dbHelper.onCreate(database);
	}

	public void deleteAll() {
		// Removes every row but keeps the table; with AUTOINCREMENT, new _id values keep rising
		// past the deleted ones.
		database.delete(DB.TABLA, null, null);
	}
}
