/*
 * Configuracion is a preference screen that copies each changed setting into static DA fields as
 * soon as it is saved. onSharedPreferenceChanged reads the new value by its key and stores it. It
 * also calls finish after every change, so the screen closes once one setting is edited. onPause
 * also calls finish, so the screen never stays in the back stack. The listener is registered in
 * onCreate and unregistered in onDestroy, which keeps the two calls paired.
 */
package com.app.GoTaxista;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class Configuracion extends SherlockPreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen is stored in DA.otraActividad before any preference can change.
		DA.otraActividad = this;
		setTitle("Configuraci\ufffdn");
		addPreferencesFromResource(R.layout.configuracion);
		PreferenceManager.getDefaultSharedPreferences(this)
				.registerOnSharedPreferenceChangeListener(this);
		
		callAlertBox.setActivity(this);
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	public void onPause() {
		super.onPause();
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		// A key that matches no branch changes nothing, but it still reaches the finish call at
		// the end.
		if (key.equals("clave")) {
			DA.v_clave = pref.getString(key, DA.v_clave);
			// The value is sent as "36|" followed by the new value, so "abc" goes out as "36|abc".
			// The sent value is also copied into v_prefClave and shown in etClave.
			DA.networktask.SendDataToNetwork("36" + "|" + DA.v_clave);
			DA.v_prefClave = DA.v_clave;
			DA.etClave.setText(DA.v_clave);
		} else if (key.equals("ilumina"))
			DA.v_prefIlumina = pref.getBoolean(key, false);
		else if (key.equals("version"))
			DA.v_prefVersion = pref.getBoolean(key, false);
		else if (key.equals("compas"))
			DA.v_prefCompas = pref.getBoolean(key, false);
		else if (key.equals("panico"))
			DA.v_prefPanico = pref.getBoolean(key, false);
		else if (key.equals("borrar")) {
			// dropdb runs first and then deleteAll, and v_prefBorrar is set to true for later code
			// to read.
			DA.datasource.dropdb();
			DA.datasource.deleteAll();
			DA.v_prefBorrar = true;
		} else if (key.equals("tamanofuente")) {
			try {
				// The fallback is the current size as text, so a missing value keeps that size.
				DA.v_tamanoFuente = Integer.parseInt(pref.getString(key, ""
						+ DA.v_tamanoFuente));
			} catch (Exception e) {
				// Any text that is not a number, for example "grande", sets the size to 18.
				DA.v_tamanoFuente = 18;
			}
		} else if (key.equals("tts"))
			DA.v_preftts = pref.getBoolean(key, false);
		else if (key.equals("turno"))
			DA.v_prefTurno = pref.getBoolean(key, false);

		finish();

	}

}
