/*
 * Runs the message list, service history, device info and settings screens and the tracking
 * service under Robolectric, using the session and line helpers inherited from Escenario. Each
 * test first sets up state, by logging in with sesion(), pushing a line with envia() or storing
 * records in guardados. It then builds the activity or service and checks what it shows, the line
 * the app sends back, or static fields left on DA, Mensajes and Servicios.
 */
package com.app.GoTaxista;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class PantallasTest extends Escenario {

	@Test
	public void mensajesListMarksRead() throws Exception {
		sesion();
		// An incoming 06 line becomes the single list entry, and tapping that entry shows its text
		// and marks it with state "3".
		envia("06|Hola|77");
		boton(BUTTON_POSITIVE);
		Mensajes mensajes = Robolectric.buildActivity(Mensajes.class).setup().get();
		assertEquals(1, mensajes.getListView().getCount());
		shadowOf(mensajes.getListView()).performItemClick(0);
		assertEquals("Mensaje: Hola.", dialogo());
		assertEquals("3", Mensajes.msg.get(0).getEstado());
	}

	@Test
	public void serviciosListKeepsThePendingOne() throws Exception {
		// Two records a day apart: only the one prefixed 1: comes back as pending, while the 0:
		// one shows as Cumplido Confirmado.
		guardados.add("0:" + SERVICIO + "NORMAL|0|15|0|20261215070000");
		guardados.add("1:" + SERVICIO + "NORMAL|0|15|0|20261216070000");
		sesion();
		ListView lista = Robolectric.buildActivity(Servicios.class).setup().get().getListView();
		assertEquals(2, lista.getCount());
		// Position 1 holds the record added first, so the later one is listed on top.
		lista.getOnItemLongClickListener().onItemLongClick(lista, null, 1, 1);
		assertTrue(dialogo().endsWith("Fecha: 2026-12-15 07:00:00\nEstado: Cumplido Confirmado"));
		shadowOf(lista).performItemClick(0);
		assertTrue(dialogo().startsWith("Direcci"));
		assertTrue(Servicios.v_servicioPendiente.startsWith("Direcci"));
		assertTrue(DA.v_listaPendiente);
	}

	@Test
	public void infoPostsTheDevice() throws Exception {
		DA.v_ip = "127.0.0.1";
		Info info = Robolectric.buildActivity(Info.class).setup().get();
		info.findViewById(R.id.btnInfo).performClick();
		WebView web = (WebView) info.findViewById(R.id.webViewInfo);
		assertTrue(shadowOf(web).getWebViewClient() instanceof Callback);
		assertEquals("Mi Estado", info.getTitle().toString());
	}

	@Test
	public void configuracionSettings() throws Exception {
		sesion();
		Robolectric.buildActivity(Configuracion.class).setup();
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// A font size that is not a number leaves DA.v_tamanoFuente at 18.
		pref.edit().putString("tamanofuente", "x").commit();
		assertEquals(18, DA.v_tamanoFuente);
		pref.edit().putString("clave", "77").commit();
		assertEquals("36|77", espera("36|"));
		assertEquals("77", DA.etClave.getText().toString());
		pref.edit().putBoolean("panico", true).commit();
		assertTrue(DA.v_prefPanico);
		// The exit question is checked only after 1.2 s of real time and a run of the main looper.
		pref.edit().putBoolean("borrar", true).commit();
		assertEquals("", DA.datasource.select("unidad"));
		Thread.sleep(1200);
		idle();
		assertEquals("Salir de la aplicaci\u00f3n?", dialogo());
	}

	@Test
	public void trackingServiceReportsThePosition() throws Exception {
		iniciar();
		ubicar(4.61, -74.08);
		ServiceController<MyService> servicio = Robolectric.buildService(MyService.class,
				new Intent(Constants.ACTION.STARTFOREGROUND_ACTION)).create().startCommand(0, 1);
		Notification aviso = shadowOf(servicio.get()).getLastForegroundNotification();
		assertNotNull(aviso);
		assertEquals("Iniciado", shadowOf(aviso).getContentText().toString());
		// The position report is awaited after 35 s of real time.
		Thread.sleep(35000);
		assertEquals("18|4.61|-74.08", espera("18|"));
		// A second start command must not add a second TrackingVehicle thread.
		servicio.startCommand(0, 2);
		assertEquals(1, rastreos());
		servicio.withIntent(new Intent(Constants.ACTION.STOPFOREGROUND_ACTION)).startCommand(0, 3);
		assertTrue(shadowOf(servicio.get()).isStoppedBySelf());
		servicio.destroy();
		assertEquals(0, rastreos());
	}

	/** The tracking timers still running. */
	static int rastreos() throws InterruptedException {
		// The pause lets a cancelled timer thread end before the count; every live thread in the
		// JVM is scanned, not only the ones this test started.
		Thread.sleep(200);
		int n = 0;
		for (Thread hilo : Thread.getAllStackTraces().keySet()) {
			if (hilo.getName().equals("TrackingVehicle") && hilo.isAlive()) {
				n++;
			}
		}
		return n;
	}
}
