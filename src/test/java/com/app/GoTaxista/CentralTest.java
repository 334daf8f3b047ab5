/*
 * Drives DA through lines that the central sends after a login and checks what the driver sees,
 * what is stored and what DA sends back. Each test starts from sesion or disponible, which leave
 * the connection to the peer open in salida.
 */
package com.app.GoTaxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CentralTest extends Escenario {

	@Test
	public void noticesFromTheCentral() throws Exception {
		sesion();
		// 28, 21 and 22 each show their own alert, while BD and BE only show toasts.
		envia("28");
		assertEquals("Imposible Continuar, Unidad en Pico y Placa", dialogo());
		envia("21");
		assertEquals("Imposible Continuar, Unidad Sancionada", dialogo());
		envia("22");
		assertEquals("Imposible Continuar, Unidad en Mora", dialogo());
		envia("BD");
		assertTrue(toast().startsWith("Estamos realizando mantenimiento"));
		envia("BE");
		assertEquals("Volvimos!!!", toast());
		// a line that comes in two reads
		salida.write("01|8".getBytes());
		salida.flush();
		// The pause lets DA read "01|8" on its own before the rest arrives; joined with "|1008",
		// the line stores unit 8 and identificador 1008.
		Thread.sleep(200);
		idle();
		envia("|1008");
		assertEquals("8", DA.datasource.select("unidad"));
		assertEquals(1008.0, DA.datasource.selectIdentificador(), 0);
		// Everything after "43|" is kept whole in v_GeoCercas.
		envia("43|1;Centro|2;Norte");
		assertEquals("1;Centro|2;Norte", da.v_GeoCercas);
		envia("77|ABC123");
		assertEquals("Referido: ABC123, recibido", dialogo());
	}

	@Test
	public void otherTerminalReconnects() throws Exception {
		sesion();
		envia("06|Hola|77");
		// After 17 DA shows a toast and dials the central again, first sending 18 with its last
		// position, 0.0 while it has no fix.
		envia("17");
		assertTrue(ShadowToast.showedToast("Imposible Continuar, EXISTE OTRA TERMINAL EN USO"));
		espera("18|0.0|0.0");
		assertEquals("00|1234|9|", aceptar());
		espera("19|123|7|9");
		// The new line logs in again without the form; after the answer, the earlier message is
		// still the one entry in Mensajes.msg.
		envia("19|1|9");
		assertEquals(1, Mensajes.msg.size());
		// the new line stays open and in use: the replaced task's end leaves it alone
		envia("06|Otra|78");
		assertEquals("07|78", espera("07|78"));
	}

	@Test
	public void newServerIsStoredAndTheAppRestarts() throws Exception {
		sesion();
		// A 32 line must make DA exit with code 0; salida catches that exit instead of letting it
		// end the test run.
		assertEquals(0, salida(new Runnable() {
			public void run() {
				try {
					envia("32|127.0.0.1|6001");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}, 3000));
		// A KC line reaches the central before the exit.
		assertEquals("KC|000000000000000", espera("KC|"));
		DA.datasource.open();
		// The stored puerto and ip are the ones from the 32 line.
		assertEquals("6001", DA.datasource.select("puerto"));
		assertEquals("127.0.0.1", DA.datasource.select("ip"));
	}

	@Test
	public void leavingTheGeofenceCompletesTheService() throws Exception {
		disponible();
		envia("12|PARQUE|0|0|GEOPISTA|20");
		boton(android.content.DialogInterface.BUTTON_POSITIVE);
		// The assignment uses clave 99 instead of 45 and tipo GEOPISTA, matching the offer.
		envia(SERVICIO.replace("02|45|", "02|99|") + "GEOPISTA|0|15|");
		envia("39");
		assertTrue(dialogo().startsWith("Has salido de la Geocerca"));
		// idleFor moves the main looper's clock 20.1 s ahead so that delayed main-thread work
		// runs; the 04 line then carries service id 301 and the point 4.61, -74.08.
		idleFor(20100);
		assertEquals("04|301|4.61|-74.08", espera("04|"));
	}
}
