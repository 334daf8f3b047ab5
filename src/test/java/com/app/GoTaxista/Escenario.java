/*
 * Base for the app tests. Each test restores DA's static state, opens a loopback ServerSocket and
 * plays the central over the connection DA makes to it. iniciar seeds the database and starts DA;
 * aceptar and leer take DA's connection and collect every line it sends into recibidas from a
 * reader thread. envia writes a line and waits for DA to handle it, and espera takes a sent line
 * by its prefix. sesion, disponible and asignado stack these into later starting points, and
 * terminar closes the sockets and stops the threads the test started.
 */
package com.app.GoTaxista;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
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
import java.security.Permission;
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
	/**
	 * Values of the non-final statics of DA, Servicios and Mensajes, recorded once by the first
	 * preparar and written back before every later test.
	 */
	private static Map<Field, Object> inicial;
	/**
	 * Threads alive before the test, so terminar stops only the ones started during it.
	 */
	private Set<Thread> hilos;
	ServerSocket servidor;
	/**
	 * The newest connection accepted from DA; salida writes to it.
	 */
	Socket central;
	OutputStream salida;
	/**
	 * Lines DA sent, filled by the reader thread and read by espera and llego; every access locks
	 * the list itself.
	 */
	final List<String> recibidas = new ArrayList<String>();
	DA da;
	/**
	 * Battery percent that iniciar passes to anfitrion; a test may change it before calling
	 * iniciar.
	 */
	int bateria = 80;
	/**
	 * Elapsed realtime, in seconds, given to the last fix; ubicar adds 10 on each call.
	 */
	long fijos;
	/** Services stored before the start, each "state:value". */
	final List<String> guardados = new ArrayList<String>();
	/**
	 * A 02 assignment for service id 301: field 4 is the barrio that getAllRegs shows, and
	 * 4.61,-74.08 is the point that Trazar Ruta navigates to; asignado appends tipo and two more
	 * fields.
	 */
	static final String SERVICIO = "02|45|301|CL 10 # 5-20|Centro|4.61|-74.08|0|0|0|7|0|0|0|0|Ana|";

	@Before
	public void preparar() throws Exception {
		// restaurar leaves final statics alone, so the two lists are emptied by hand afterwards.
		restaurar(DA.class, Servicios.class, Mensajes.class);
		Mensajes.msg.clear();
		Servicios.srv.clear();
		hilos = Thread.getAllStackTraces().keySet();
		// Robolectric's clock starts at 1970: the app reads both it (Time) and the real one (Calendar).
		android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		// Port 0 picks a free port, with a backlog of 1 and bound to loopback; iniciar stores this
		// port as puerto.
		servidor = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
	}

	@SuppressWarnings("deprecation")
	@After
	public void terminar() throws Exception {
		servidor.close();
		if (central != null) {
			central.close();
		}
		// The pause lets threads blocked on the closed sockets end by themselves before the
		// remaining ones are stopped.
		Thread.sleep(100);
		for (Thread hilo : Thread.getAllStackTraces().keySet()) {
			String n = hilo.getName();
			// Only new threads with default, Timer or TrackingVehicle names are stopped; threads
			// that existed before, and any other new ones, are left running.
			if (!hilos.contains(hilo)
					&& (n.startsWith("Thread-") || n.startsWith("Timer-") || n.equals("TrackingVehicle"))) {
				hilo.stop();
			}
		}
	}

	private static void restaurar(Class<?>... clases) throws Exception {
		// The first call only records; later calls write the recorded values back, so the first
		// recording happens in preparar before any test has started DA.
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
	 * A registered unit (7, identificador 1234, cedula 123) pointed at the peer, then DA started and
	 * connected; returns the 00 line that it sent.
	 */
	String iniciar() throws Exception {
		anfitrion(bateria);
		DBDataSource ds = new DBDataSource(RuntimeEnvironment.getApplication());
		ds.open();
		// Each entry is "state:value" with a single-digit state, so "1:02|..." inserts the value
		// "02|..." with state 1.
		for (String s : guardados) {
			ds.createRegistro(s.substring(2), "servicio", Integer.parseInt(s.substring(0, 1)));
		}
		// create replaces any earlier cedula, ip or puerto row, while unidad and identificador are
		// appended and read back as the newest.
		ds.create("123", "cedula");
		ds.createRegistro("7", "unidad", 0);
		ds.createRegistro("1234", "identificador", 0);
		ds.create("127.0.0.1", "ip");
		ds.create("" + servidor.getLocalPort(), "puerto");
		ds.close();
		// setup runs the lifecycle through resume, so DA reads these records and connects to the
		// peer during this call.
		da = Robolectric.buildActivity(DA.class).setup().get();
		return aceptar();
	}

	/**
	 * Takes the app's connections until one says 00, and returns that line; the newest one is the
	 * central's line. (A reconnection can race the app's own watcher, which then connects twice.)
	 */
	String aceptar() throws Exception {
		// A 100 ms accept timeout over 150 rounds bounds the wait to about 15 s, plus the time
		// taken by idle and llego.
		servidor.setSoTimeout(100);
		for (int i = 0; i < 150; i++) {
			idle();
			try {
				// Every accepted socket replaces central and salida, so later lines go to the
				// newest connection.
				leer(servidor.accept());
			} catch (java.net.SocketTimeoutException e) {
			}
			// llego leaves the line in place; espera then removes it and returns it.
			if (central != null && llego("00|")) {
				return espera("00|");
			}
		}
		// If no 00 line came in time, espera fails the test and lists what did arrive.
		return espera("00|");
	}

	private void leer(final Socket s) throws Exception {
		central = s;
		salida = s.getOutputStream();
		// Reads until the other end closes; any error simply ends the thread, as happens when
		// terminar closes the socket.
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
	}

	/** Logged in as 123/45 after a successful 19 answer; returns the 40 line that it sent. */
	String sesion() throws Exception {
		iniciar();
		texto(R.id.etUsuario, "123");
		texto(R.id.etClave, "45");
		clic(R.id.btnIniciaSesion);
		espera("19|123|45|");
		// The 40 line that DA sends after this answer is the value returned.
		envia("19|1|9");
		return espera("40|");
	}

	/** Logged in, with a fix at (4.61, -74.08), and available after the central's 16. */
	void disponible() throws Exception {
		sesion();
		ubicar(4.61, -74.08);
		clic(R.id.btnDisponible2);
		// Going available sends 16 with the fix and the server ip; the central's 16 reply
		// completes the step.
		espera("16|4.61|-74.08|127.0.0.1|");
		envia("16|20261216080000");
	}

	/** Available, then a service of that tipo offered, accepted and assigned (clave 45, id 301). */
	void asignado(String tipo) throws Exception {
		disponible();
		envia("12|CL 10 # 5-20|0|0|" + tipo + "|20");
		// Accepting the offer dialog makes DA send a 12 line; the 02 assignment then repeats the
		// offer's tipo.
		boton(android.content.DialogInterface.BUTTON_POSITIVE);
		espera("12|");
		envia(SERVICIO + tipo + "|0|15|");
	}

	/** The central drops the line; returns once the app has seen it. */
	void cortar() throws Exception {
		central.close();
		// Polls for up to 100 × 20 ms = 2 s for DA.v_desconexion; if it never becomes true, the
		// method returns anyway without failing.
		for (int i = 0; i < 100 && !DA.v_desconexion; i++) {
			Thread.sleep(20);
		}
		idle();
	}

	void ubicar(double lat, double lon) {
		android.location.Location l = new android.location.Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		// the app asks for a fix every 5 s at most: each one comes 10 s after the one before
		l.setElapsedRealtimeNanos((fijos += 10) * 1000000000L);
		shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(l);
		// The fix reaches DA's listeners only when the main looper runs.
		idle();
	}

	/** Clicks a button of the open dialog. */
	static void boton(int cual) {
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(cual).performClick();
		// Idling after the click lets the button's listener, and whatever it posts, run.
		idle();
	}

	/** The stored state of the newest service. */
	static int estado() {
		// Position 0 is the newest service because selectRegistro reads rows in _id desc order;
		// "V|-1|;;5" parses to 5.
		String p = DA.datasource.selectRegistro(0, "servicio");
		return Integer.parseInt(p.substring(p.indexOf(";;") + 2));
	}

	void envia(String linea) throws Exception {
		// Clearing v_resultado first lets the wait below tell when DA has read this line.
		DA.v_resultado = "";
		salida.write((linea + "\n").getBytes());
		salida.flush();
		// the app keeps each line that it reads in v_resultado (a 02 clears it)
		for (int i = 0; i < 500 && "".equals(DA.v_resultado); i++) {
			Thread.sleep(10);
			idle();
		}
		// The wait lasts up to 5 s; when the line leaves v_resultado empty, it just runs out and
		// the test goes on.
		idle();
	}

	/** Waits for the first line not yet taken that starts with prefijo, and takes it. */
	String espera(String prefijo) throws Exception {
		// Up to 300 rounds of 20 ms, about 6 s; lines are searched in arrival order and the match
		// is removed, so two calls with one prefix take two different lines.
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
		// Only one 100 ms pause, and the line stays in recibidas for espera.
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

	/** What a phone has and Robolectric lacks: sounds that play and a battery at that level. */
	static void anfitrion(int bateria) {
		// Every sound gets a length of 300 ms and no preparation delay, so whatever DA plays can
		// prepare and finish.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource ds) {
				return new ShadowMediaPlayer.MediaInfo(300, 0);
			}
		});
		// The broadcast is sticky, so DA's battery read gets it even when DA registers later; with
		// a scale of 100, the level is the percent itself.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, bateria).putExtra(BatteryManager.EXTRA_SCALE, 100));
	}

	static void idleFor(long ms) {
		// Moves the main looper's clock ms ahead and runs the delayed tasks that fall due; idle
		// runs only what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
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
			// Concatenating with "" turns a null message into "null" instead of throwing.
			return "" + shadowOf((android.app.AlertDialog) d).getMessage();
		}
		// Any other kind of dialog returns an empty string.
		return "";
	}

	/** Does accion, runs the main looper for up to ms of real time; returns the app's exit code. */
	static int salida(Runnable accion, long ms) throws Exception {
		SecurityManager antes = System.getSecurityManager();
		final int[] codigo = { -1 };
		// System.exit becomes a SecurityException that records the status; checkPermission allows
		// everything else, including putting the old manager back in the finally block.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {
			}

			public void checkExit(int status) {
				codigo[0] = status;
				throw new SecurityException("exit");
			}
		});
		try {
			try {
				// An exit reached directly from accion is caught here.
				accion.run();
			} catch (SecurityException e) {
			}
			// Idles until an exit code arrives or ms of real time pass; an exit from a main-looper
			// task throws out of idle and is caught there.
			for (long fin = System.currentTimeMillis() + ms; System.currentTimeMillis() < fin
					&& codigo[0] < 0;) {
				Thread.sleep(50);
				try {
					idle();
				} catch (SecurityException e) {
				}
			}
		} finally {
			System.setSecurityManager(antes);
		}
		// A code of -1 means that no exit was seen.
		if (codigo[0] < 0) {
			fail("the app did not exit");
		}
		return codigo[0];
	}
}
