/*
 * Covers start-up and login: signing in, refused logins, going available, registering a new unit
 * over HTTP, reconnecting after the line drops, and the GPS, battery and position checks. Most
 * tests drive DA through Escenario's helpers. firstRunRegistersTheUnit also runs its own
 * HttpServer to answer the app's HTTP registration request.
 */
package com.app.GoTaxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class SesionTest extends Escenario {

	@Test
	public void loginOpensTheAvailableScreen() throws Exception {
		assertEquals("40|1", sesion());
		espera("43|");
		espera("RS");
		assertTrue(visible(R.id.btnDisponible2));
		assertTrue(visible(R.id.btnSalir));
		assertFalse(visible(R.id.etUsuario));
		assertEquals("123", DA.datasource.select("cedula"));
		// 40|1 raises the update notice, while 40|0 lets the app send 16 with 0.0 coordinates,
		// since no fix has been set.
		envia("40|1");
		assertTrue(dialogo().startsWith("Hay Actualizaci"));
		envia("40|0");
		espera("16|0.0|0.0|127.0.0.1|");
	}

	@Test
	public void loginRefusals() throws Exception {
		iniciar();
		texto(R.id.etClave, "");
		clic(R.id.btnIniciaSesion);
		assertEquals("Campos Incompletos", dialogo());
		texto(R.id.etUsuario, "123");
		texto(R.id.etClave, "99");
		clic(R.id.btnIniciaSesion);
		espera("19|123|99|");
		// A 19 reply of 0 is a wrong login and 2 is a user signed in on another unit; neither one
		// sets DA.v_autenticado.
		envia("19|0");
		assertEquals("Inicio Errado", toast());
		assertTrue(visible(R.id.btnIniciaSesion));
		envia("19|2");
		assertEquals("Usuario Autenticado en otra Unidad", toast());
		assertFalse(DA.v_autenticado);
	}

	@Test
	public void goingAvailableReportsTheUnit() throws Exception {
		disponible();
		assertTrue(visible(R.id.btnTurno));
		assertTrue(visible(R.id.btnNoDisponible));
		assertFalse(visible(R.id.btnDisponible2));
		idleFor(1100);
		espera("34|");
		assertEquals("02|4.61|-74.08|20261216080000", espera("02|"));
		assertFalse(llego("02|"));
	}

	@Test
	public void firstRunRegistersTheUnit() throws Exception {
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The one-element array lets the anonymous handler see the later change to 17|0. The reply
		// 17|3|1003|… gives unit 3, identifier 1003 and the line port.
		final String[] respuesta = { "17|3|1003|127.0.0.1|" + servidor.getLocalPort() };
		web.createContext("/DA/GeoCabCall/logica.php", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				byte[] b = respuesta[0].getBytes();
				ex.sendResponseHeaders(200, b.length);
				ex.getResponseBody().write(b);
				ex.close();
			}
		});
		web.start();
		DBDataSource ds = new DBDataSource(RuntimeEnvironment.getApplication());
		ds.open();
		ds.create("127.0.0.1:" + web.getAddress().getPort(), "ip");
		da = Robolectric.buildActivity(DA.class).setup().get();
		// Polls for up to 100 × 30 ms = 3 s, running the main looper on each pass.
		for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
			Thread.sleep(30);
			idle();
		}
		assertEquals("Configurando Unidad 3.", dialogo());
		assertEquals("3", ds.select("unidad"));
		assertEquals(1003.0, ds.selectIdentificador(), 0);
		assertEquals("" + servidor.getLocalPort(), ds.select("puerto"));
		// With 17|0 and no stored unidad, conectate() must open the webview activity.
		respuesta[0] = "17|0";
		ds.deleteTipo("unidad");
		ds.create("127.0.0.1:" + web.getAddress().getPort(), "ip");
		da.conectate();
		Intent registro = null;
		for (int i = 0; i < 100 && registro == null; i++) {
			Thread.sleep(30);
			registro = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		web.stop(0);
		assertEquals(webview.class.getName(), registro.getComponent().getClassName());
	}

	@Test
	public void lostLineReconnects() throws Exception {
		iniciar();
		Thread.sleep(4000);
		cortar();
		String texto = "";
		for (int i = 0; i < 60 && !texto.startsWith("Reconectando en: "); i++) {
			Thread.sleep(50);
			idle();
			texto = ((TextView) da.findViewById(R.id.tvTimer)).getText().toString();
		}
		// Non-digits are stripped, so "Reconectando en: 5" gives 5, and the greeting must then
		// arrive within 1.5 s of that many seconds.
		int segundos = Integer.parseInt(texto.replaceAll("\\D", ""));
		long inicio = System.currentTimeMillis();
		assertEquals("00|1234|0|", aceptar());
		assertEquals(segundos, (System.currentTimeMillis() - inicio) / 1000.0, 1.5);
	}

	@Test
	public void availabilityNeedsGpsAndBattery() throws Exception {
		// A 3% battery draws the low-battery refusal; with GPS switched off, the same button asks
		// for location instead.
		bateria = 3;
		sesion();
		clic(R.id.btnDisponible2);
		assertTrue(dialogo().endsWith("muy Bajo (3%)"));
		shadowOf((LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled("gps", false);
		clic(R.id.btnDisponible2);
		assertTrue(dialogo().startsWith("Para detectar su ubicaci"));
	}

	@Test
	public void turnoNeedsAFix() throws Exception {
		sesion();
		clic(R.id.btnTurno);
		assertTrue(dialogo().startsWith("Lo sentimos, no hay se"));
		ubicar(4.61, -74.08);
		clic(R.id.btnTurno);
		espera("34|");
		// The reply shows as turn 2 de 3, then 5, then Zona 4 and Pista 1, so the fourth field is
		// the pista and the fifth is the zona.
		envia("34|2 de 3|5|1|4");
		String texto = ((TextView) da.findViewById(R.id.txVLlegaServicio)).getText().toString();
		assertTrue(texto.contains("\nTurno: 2 de 3. Atr"));
		assertTrue(texto.endsWith("s de 5\nZona: 4 Pista: 1"));
	}
}
