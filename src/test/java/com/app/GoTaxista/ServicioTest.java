/*
 * Takes an offer and an assigned service through each outcome on the driver screen, checking the
 * line the app sends back and the stored state that estado() reads. Offers arrive as 12 lines and
 * are answered with 12, 14 or 15. The tests that start from asignado() cover arrival, clave,
 * distance checks, cancel and reject, each one closed by its bare code echoed back. The offline
 * tests cut the line with cortar(), act, reconnect with aceptar() and expect the outcome to be
 * resent as a 05 line.
 */
package com.app.GoTaxista;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.text.format.Time;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ServicioTest extends Escenario {

	@Test
	public void offerAccepted() throws Exception {
		disponible();
		envia("12|CL 10 # 5-20|0|0|NORMAL|20");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		boton(BUTTON_POSITIVE);
		assertEquals("12|4.61|-74.08", espera("12|"));
	}

	@Test
	public void offerRefusedTimedOutOrBusy() throws Exception {
		disponible();
		envia("12|CL 10 # 5-20|0|0|NORMAL|20");
		boton(BUTTON_NEGATIVE);
		assertEquals("14|4.61|-74.08", espera("14|"));
		assertTrue(visible(R.id.btnDisponible2));
		clic(R.id.btnDisponible2);
		espera("16|");
		envia("16|20261216080000");
		// The last offer field is the time to answer: 3 s run out within idleFor(3100), so the app
		// sends 15 by itself, while the 20 s offers wait for a button.
		envia("12|CL 10 # 5-20|0|0|NORMAL|3");
		idleFor(3100);
		assertEquals("15|4.61|-74.08", espera("15|"));
		assertTrue(dialogo().startsWith("Tiempo agotado."));
		clic(R.id.btnNoDisponible);
		assertEquals("03|4.61|-74.08", espera("03|"));
		assertTrue(visible(R.id.btnDisponible2));
		// Once the unit is not available, a new offer is answered with 14 without any button being
		// pressed.
		envia("12|CL 10 # 5-20|0|0|NORMAL|20");
		espera("14|4.61|-74.08");
	}

	@Test
	public void assignmentIsStoredAndShown() throws Exception {
		asignado("NORMAL");
		espera("08");
		assertEquals(1, estado());
		assertNotNull(DA.MrkPasajero);
		assertTrue(dialogo().contains("CL 10 # 5-20\nBarrio: Centro"));
		assertTrue(visible(R.id.txtClave) && visible(R.id.btnCumplir) && visible(R.id.btnCancelar)
				&& visible(R.id.btnRechazar) && visible(R.id.btnFrente));
		// Moves the service time back 16 minutes (16 × 60000 = 960000 ms) and clears da.fecha; the
		// app is then expected to send 26 and show a distance of 0 m.
		Time antes = new Time();
		antes.set(System.currentTimeMillis() - 16 * 60000);
		DA.v_fechaservicio = antes;
		da.fecha = null;
		espera("26");
		assertTrue(((TextView) da.findViewById(R.id.txVLlegaServicio)).getText().toString()
				.contains("Distancia: 0 mts."));
	}

	@Test
	public void geopistaAndCompraShowTheirFields() throws Exception {
		asignado("GEOPISTA");
		assertEquals("99", ((TextView) da.findViewById(R.id.txtClave)).getText().toString());
		assertTrue(visible(R.id.btnPista));
		clic(R.id.btnPista);
		espera("42|");
		envia("42|Pista 3");
		Thread.sleep(1200);
		idle();
		assertTrue(((TextView) da.findViewById(R.id.txVLlegaServicio)).getText().toString()
				.endsWith("\nPista 3"));
	}

	@Test
	public void enSitioWithin200Metres() throws Exception {
		asignado("NORMAL");
		// A difference of 0.01° of latitude is about 1111 m, which is refused; 4.6105 is 0.0005°,
		// or about 56 m, from 4.61, and that sends 24.
		ubicar(4.62, -74.08);
		clic(R.id.btnFrente);
		assertTrue(dialogo().contains("(hay 1111 metros de distancia)"));
		ubicar(4.6105, -74.08);
		clic(R.id.btnFrente);
		assertEquals("24|4.6105|-74.08", espera("24|"));
	}

	@Test
	public void cumplirChecksTheClave() throws Exception {
		asignado("NORMAL");
		// One digit is too short, 44 is wrong and 45 is accepted, which sends 04|301 with the fix.
		texto(R.id.txtClave, "4");
		clic(R.id.btnCumplir);
		assertEquals("Clave incompleta", toast());
		texto(R.id.txtClave, "44");
		clic(R.id.btnCumplir);
		assertEquals("Clave incorrecta", toast());
		texto(R.id.txtClave, "45");
		clic(R.id.btnCumplir);
		assertEquals("04|301|4.61|-74.08", espera("04|"));
		envia("04");
		assertEquals("Servicio Cumplido: Confirmado", toast());
		assertEquals(0, estado());
	}

	@Test
	public void cancelarWithinAKilometre() throws Exception {
		asignado("NORMAL");
		// 1111 m is refused again, while 4.615, about 556 m away, opens the list of reasons; item
		// 3 goes out as the second field of the 11 line and shows as Se Fueron in the history.
		ubicar(4.62, -74.08);
		clic(R.id.btnCancelar);
		assertTrue(dialogo().contains("(hay 1111 metros de distancia)"));
		ubicar(4.615, -74.08);
		clic(R.id.btnCancelar);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
		assertEquals("11|3|301|4.615|-74.08", espera("11|"));
		envia("11");
		assertEquals("Servicio Cancelado: Confirmado", toast());
		assertEquals(5, estado());
		Servicios lista = Robolectric.buildActivity(Servicios.class).setup().get();
		shadowOf(lista.getListView()).performItemClick(0);
		assertTrue(dialogo().endsWith("\nSe Fueron\nEstado: Cancelado Confirmado"));
	}

	@Test
	public void rechazarAfterConfirming() throws Exception {
		asignado("NORMAL");
		clic(R.id.btnRechazar);
		boton(BUTTON_POSITIVE);
		assertEquals("10|4.61|-74.08", espera("10|"));
		envia("10");
		assertEquals(4, estado());
	}

	/**
	 * Offline, cumplir, cancel and reject are held in states 6, 7 and 8 and resent as 05 lines
	 * ending in 4, 5 or 8; the 05 echo then leaves the same state as the online path does, that is
	 * 0, 5 or 4.
	 */
	@Test
	public void offlineOutcomesAreResentAsPending() throws Exception {
		asignado("NORMAL");
		cortar();
		texto(R.id.txtClave, "45");
		clic(R.id.btnCumplir);
		assertEquals(6, estado());
		aceptar();
		assertEquals("05|301|1|4.61|-74.08|4", espera("05|"));
		envia("05");
		assertEquals(0, estado());
	}

	@Test
	public void offlineCancelIsResentAsPending() throws Exception {
		asignado("NORMAL");
		cortar();
		clic(R.id.btnCancelar);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		assertEquals(7, estado());
		aceptar();
		assertEquals("05|301|1|4.61|-74.08|5", espera("05|"));
		envia("05");
		assertEquals(5, estado());
	}

	@Test
	public void offlineRejectIsResentAsPending() throws Exception {
		asignado("NORMAL");
		cortar();
		clic(R.id.btnRechazar);
		boton(BUTTON_POSITIVE);
		assertEquals(8, estado());
		aceptar();
		assertEquals("05|301|1|4.61|-74.08|8", espera("05|"));
		envia("05");
		assertEquals(4, estado());
	}

	@Test
	public void storedPendingServiceComesBack() throws Exception {
		guardados.add("1:" + SERVICIO + "NORMAL|0|15|0|20261216070000");
		sesion();
		assertEquals("Hay Servicio(s) Pendiente(s)!", dialogo());
		ubicar(4.61, -74.08);
		clic(R.id.btnDisponible2);
		assertTrue(((TextView) da.findViewById(R.id.txVLlegaServicio)).getText().toString()
				.startsWith("***PENDIENTE***\nDirecci"));
		assertTrue(visible(R.id.btnCumplir));
		// An RS line that repeats the stored service, minus its first three characters, draws the
		// warning and leaves two records.
		envia("RS|" + SERVICIO.substring(3) + "NORMAL|0|15|");
		assertEquals("Usted tiene\n Servicio Pendiente por confirmar!", dialogo());
		assertEquals(2, DA.datasource.cantServicios());
	}
}
