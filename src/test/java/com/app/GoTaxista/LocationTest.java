/*
 * Stores a position before DA starts and checks that the map opens there, that a new fix is stored
 * and followed by the camera, and that 181 direct KeepAliveGPS runs make DA send a 41 line.
 */
package com.app.GoTaxista;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LocationTest extends Escenario {

	@Test
	public void fixesAreStoredFollowedAndWatched() throws Exception {
		DBDataSource ds = new DBDataSource(RuntimeEnvironment.getApplication());
		ds.open();
		ds.create("4.7|-74.05|0|5", "ubicacion");
		iniciar();
		assertEquals(4.7, DA.myMap.getCameraPosition().target.latitude, 1e-9);
		ubicar(4.61, -74.08);
		assertEquals("4.61|-74.08|0|5", DA.datasource.selectSolicitaUbicacion());
		assertEquals(-74.08, DA.myMap.getCameraPosition().target.longitude, 1e-9);
		for (int i = 0; i <= 180; i++) {
			da.KeepAliveGPS.run();
		}
		espera("41|");
	}
}
