/*
 * Covers the driver's messages to the passenger during a service, the panic button, incoming 06
 * messages that ring until they are accepted, and 06 lines whose text acts as a command: 25 asks
 * for the position and 27 cancels the service. Each test starts from sesion or asignado, so a
 * logged-in DA is connected to the peer.
 */
package com.app.GoTaxista;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;

public class MensajesTest extends Escenario {

	@Test
	public void messagesToThePassenger() throws Exception {
		asignado("COMPRA");
		clic(R.id.btnEnviarMsg);
		// With the text field empty, the button only warns; the second press sends the text as a
		// 09 line.
		assertEquals("Ingresar el Mensaje a Enviar", dialogo());
		texto(R.id.txtMensaje, "Ya voy");
		clic(R.id.btnEnviarMsg);
		assertEquals("09|Ya voy", espera("09|"));
		clic(R.id.btnBorrarMsg);
		assertEquals("", ((TextView) da.findViewById(R.id.txtMensaje)).getText().toString());
		clic(R.id.btnFrente);
		clic(R.id.btnMsgPredeterminado);
		// From the front screen, the preset-message button sends 23 with its fixed text.
		clic(R.id.btnPredeterminado);
		assertEquals("23|Estoy llegando", espera("23|"));
	}

	@Test
	public void panicoButton() throws Exception {
		// The panico preference is written before sesion builds DA.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("panico", true).commit();
		sesion();
		ubicar(4.61, -74.08);
		clic(R.id.btnPanico);
		boton(BUTTON_POSITIVE);
		assertEquals("30|4.61|-74.08", espera("30|"));
	}

	@Test
	public void incomingMessagesRingUntilRead() throws Exception {
		sesion();
		envia("06|Hola|77");
		// Each 06 is acknowledged with 07 and its own id.
		assertEquals("07|77", espera("07|"));
		assertEquals("Hola", dialogo());
		assertEquals("2", Mensajes.msg.get(0).getEstado());
		// The message keeps ringing until its alert's Aceptar closes it.
		assertTrue(DA.v_sonando);
		boton(BUTTON_POSITIVE);
		assertFalse(DA.v_sonando);
		envia("06|PANICO: UNIDAD 5|78");
		espera("07|78");
		// A text with PANICO loads the siren raw resource into DA.mpSplash.
		assertEquals(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
				Uri.parse("android.resource://com.app.GoTaxista/" + R.raw.siren)),
				shadowOf(DA.mpSplash).getDataSource());
		assertEquals(2, Mensajes.msg.size());
	}

	@Test
	public void centralAsksPositionOrCancels() throws Exception {
		asignado("NORMAL");
		envia("06|25|80");
		// 25 is answered with the last fix followed by two zeros.
		assertEquals("25|4.61|-74.08|0|0", espera("25|"));
		envia("06|27|81");
		// 27 stores state 5 for the service and shows the available button again.
		assertEquals("Servicio Cancelado por Usuario: Confirmado", dialogo());
		assertEquals(5, estado());
		assertTrue(visible(R.id.btnDisponible2));
	}

	@Test
	public void positionAskedBeforeAnyFix() throws Exception {
		sesion();
		envia("06|25|79");
		// With no fix yet, DA sends no 25 line; llego checks after one short pause.
		assertFalse(llego("25|"));
	}
}
