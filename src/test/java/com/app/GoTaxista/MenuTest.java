/*
 * Opens DA's options menu the way the menu library hands it over and checks each item: alerts
 * before login, lines sent to the central, activities started and map changes. elegir builds a new
 * menu for every pick, so each pick sees the menu DA builds at that moment.
 */
package com.app.GoTaxista;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import com.android.internal.view.menu.MenuBuilder;
import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class MenuTest extends Escenario {

	/** Picks a menu item by its title, as ActionBarSherlock hands it to DA. */
	void elegir(String titulo) {
		// A fresh MenuBuilder each time; DA fills it through onCreatePanelMenu and handles the
		// pick through onMenuItemSelected, both for the options panel.
		MenuBuilder menu = new MenuBuilder(da);
		da.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		MenuItem item = buscar(menu, titulo);
		da.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		idle();
	}

	static MenuItem buscar(Menu menu, String titulo) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (titulo.equals(item.getTitle().toString())) {
				return item;
			}
			// Depth first: an item's own title is checked, then its submenu, before the next item;
			// null means the title was not found.
			MenuItem dentro = item.hasSubMenu() ? buscar(item.getSubMenu(), titulo) : null;
			if (dentro != null) {
				return dentro;
			}
		}
		return null;
	}

	static String siguiente() {
		// Takes the next started activity's intent, whose short class name is relative to the
		// package, as in ".Mensajes".
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent()
				.getShortClassName();
	}

	@Test
	public void menuBeforeLogin() throws Exception {
		iniciar();
		elegir("Mensajes");
		assertEquals("Debes presionar el boton *Iniciar Sesion*", dialogo());
	}

	@Test
	public void accionesMenu() throws Exception {
		sesion();
		ubicar(4.61, -74.08);
		elegir("Enviar Mensaje");
		// The Enviar Mensaje dialog's view holds two fields: the first gets 12 and the second the
		// text.
		ViewGroup campos = (ViewGroup) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
		((EditText) campos.getChildAt(0)).setText("12");
		((EditText) campos.getChildAt(1)).setText("Hola");
		boton(BUTTON_POSITIVE);
		assertEquals("29|12|Hola|9|", espera("29|"));
		elegir("Mensaje Grupal");
		// Mensaje Grupal asks the central with 38; a reply with entries shows an alert with the
		// last one, "Llantas", and a bare 38 shows a toast.
		espera("38|");
		envia("38|Reunion|Llantas");
		assertEquals("Llantas", dialogo());
		envia("38");
		assertEquals("No hay mensajes grupales configurados", toast());
		elegir("Trazar Ruta");
		assertEquals("Disponible cuando tengas un servicio", dialogo());
		elegir("Companeros");
		assertEquals("31|4.61|-74.08", espera("31|"));
		// Two entries separated by commas, each with its fields separated by semicolons; each
		// entry becomes one marker.
		envia("31|5;4.62;-74.07;,6;4.6;-74.09;,");
		assertEquals(2, da.markadores_companeros.size());
		elegir("Panico");
		boton(BUTTON_POSITIVE);
		espera("30|4.61|-74.08");
	}

	@Test
	public void opcionesMenu() throws Exception {
		sesion();
		elegir("Mensajes");
		assertEquals(".Mensajes", siguiente());
		elegir("Servicios");
		assertEquals(".Servicios", siguiente());
		elegir("Info");
		assertEquals(".Info", siguiente());
		elegir("Configuracion");
		assertEquals(".Configuracion", siguiente());
		elegir("Cambiar Mapa");
		// After one pick the map type is hybrid.
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, DA.myMap.getMapType());
		elegir("Acerca de...");
		assertTrue(dialogo().startsWith("GoTaxista es una aplicaci"));
		elegir("Referido por:");
		((EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).setText("ABC123");
		// The Referido dialog's view is the text field itself.
		boton(BUTTON_POSITIVE);
		assertEquals("77|ABC123|9", espera("77|"));
	}

	@Test
	public void serviceRouteMarkerAndNoExit() throws Exception {
		asignado("NORMAL");
		elegir("Trazar Ruta");
		// The route opens a waze URI to the service's point at zoom 10.
		assertEquals("waze://?ll=4.61,-74.08&z=10&navigate=yes",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		da.onMarkerClick(DA.MrkPasajero);
		// Clicking the passenger marker shows the service's address.
		assertTrue(dialogo().contains("CL 10 # 5-20"));
		elegir("Salir");
		// Salir is refused while a service is assigned.
		assertEquals("Imposible salir.\n Hay Servicio por Cumplir!", dialogo());
	}

	@Test
	public void salirClosesTheApp() throws Exception {
		sesion();
		elegir("Salir");
		assertEquals("Salir de la aplicaci\u00f3n?", dialogo());
		// Accepting Salir exits with code 0, and a KC line reaches the central.
		assertEquals(0, salida(new Runnable() {
			public void run() {
				boton(BUTTON_POSITIVE);
			}
		}, 500));
		espera("KC");
	}
}
