package com.app.GoTaxista;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DA started under Robolectric against a socket peer that stands in for the dispatch central.
 * The app keeps its state in statics and threads: each test starts from the first values.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Escenario {
	private static Map<Field, Object> inicial;
	private Set<Thread> hilos;
	ServerSocket servidor;
	Socket central;
	OutputStream salida;
	final List<String> recibidas = new ArrayList<String>();
	DA da;

	@Before
	public void preparar() throws Exception {
		restaurar(DA.class, Servicios.class, Mensajes.class);
		Mensajes.msg.clear();
		Servicios.srv.clear();
		hilos = Thread.getAllStackTraces().keySet();
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource ds) {
				return new ShadowMediaPlayer.MediaInfo(300, 0);
			}
		});
		servidor = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
	}

	@SuppressWarnings("deprecation")
	@After
	public void terminar() throws Exception {
		servidor.close();
		if (central != null) {
			central.close();
		}
		Thread.sleep(100);
		for (Thread hilo : Thread.getAllStackTraces().keySet()) {
			String n = hilo.getName();
			if (!hilos.contains(hilo)
					&& (n.startsWith("Thread-") || n.startsWith("Timer-") || n.equals("TrackingVehicle"))) {
				hilo.stop();
			}
		}
	}

	private static void restaurar(Class<?>... clases) throws Exception {
		boolean primera = inicial == null;
		if (primera) {
			inicial = new HashMap<Field, Object>();
		}
		for (Class<?> clase : clases) {
			for (Field f : clase.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
					f.setAccessible(true);
					if (primera) {
						inicial.put(f, f.get(null));
					} else {
						f.set(null, inicial.get(f));
					}
				}
			}
		}
	}

	/**
	 * A registered unit (7, identificador 1234) pointed at the peer, then DA started and connected;
	 * returns the 00 line that it sent.
	 */
	String iniciar() throws Exception {
		DBDataSource ds = new DBDataSource(RuntimeEnvironment.getApplication());
		ds.open();
		ds.createRegistro("7", "unidad", 0);
		ds.createRegistro("1234", "identificador", 0);
		ds.create("127.0.0.1", "ip");
		ds.create("" + servidor.getLocalPort(), "puerto");
		ds.close();
		da = Robolectric.buildActivity(DA.class).setup().get();
		return aceptar();
	}

	String aceptar() throws Exception {
		servidor.setSoTimeout(10000);
		final Socket s = servidor.accept();
		central = s;
		salida = s.getOutputStream();
		new Thread() {
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					String linea;
					while ((linea = in.readLine()) != null) {
						synchronized (recibidas) {
							recibidas.add(linea);
						}
					}
				} catch (Exception e) {
				}
			}
		}.start();
		return espera("00|");
	}

	/** Logged in as 123/45 after a successful 19 answer. */
	void sesion() throws Exception {
		iniciar();
		texto(R.id.etUsuario, "123");
		texto(R.id.etClave, "45");
		clic(R.id.btnIniciaSesion);
		espera("19|123|45|");
		envia("19|1|9");
		espera("40|");
	}

	void envia(String linea) throws Exception {
		salida.write((linea + "\n").getBytes());
		salida.flush();
		for (int i = 0; i < 10; i++) {
			Thread.sleep(20);
			idle();
		}
	}

	/** Waits for the first line not yet taken that starts with prefijo, and takes it. */
	String espera(String prefijo) throws Exception {
		for (int i = 0; i < 300; i++) {
			idle();
			synchronized (recibidas) {
				for (String l : recibidas) {
					if (l.startsWith(prefijo)) {
						recibidas.remove(l);
						return l;
					}
				}
			}
			Thread.sleep(20);
		}
		fail("the central got no " + prefijo + " line, only " + recibidas);
		return null;
	}

	/** True when a line starting with prefijo came (without waiting for one). */
	boolean llego(String prefijo) throws Exception {
		Thread.sleep(100);
		idle();
		synchronized (recibidas) {
			for (String l : recibidas) {
				if (l.startsWith(prefijo)) {
					return true;
				}
			}
		}
		return false;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void clic(int id) {
		da.findViewById(id).performClick();
		idle();
	}

	void texto(int id, String texto) {
		((TextView) da.findViewById(id)).setText(texto);
	}

	boolean visible(int id) {
		return da.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static String dialogo() {
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		assertTrue("no dialog is open", d != null && d.isShowing());
		if (d instanceof android.app.AlertDialog) {
			return "" + shadowOf((android.app.AlertDialog) d).getMessage();
		}
		return "";
	}
}
