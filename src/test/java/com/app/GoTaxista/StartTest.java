/*
 * Checks that starting DA greets the line with 00|1234|0|, shows an enabled login button with the
 * stored user 123 and the title 7, and starts the tracking service with the startforeground
 * action.
 */
package com.app.GoTaxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends Escenario {

	@Test
	public void startShowsLoginAndStartsTracking() throws Exception {
		assertEquals("00|1234|0|", iniciar());
		assertTrue(visible(R.id.btnIniciaSesion));
		assertTrue(da.findViewById(R.id.btnIniciaSesion).isEnabled());
		assertEquals("123", ((EditText) da.findViewById(R.id.etUsuario)).getText().toString());
		assertEquals("7", da.getTitle().toString());
		Intent servicio = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.app.GoTaxista.startforeground", servicio.getAction());
	}
}
