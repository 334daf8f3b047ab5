// Stand-in for the dispatch central that the app talks to: the web pages (logica.php registers a
// device, estado.php and registro.php answer a plain page) and the TCP line protocol. It answers
// each request that the app waits on from the request and what it knows, and sends each line typed
// on its standard input to the connected apps as it is (offers 12, messages 06, notices ...).
// JDK only. Run: java -cp target/classes central.Central [httpPort] [tcpPort]
package central;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Random;

public class Central {
	static final String DIR = "stubs/central/";
	static final File UNIDADES = new File("target/central-unidades.properties");
	static final List<Unidad> conectadas = new ArrayList<Unidad>();
	static final Random azar = new Random();
	static int tcpPort;
	static String ultimaOferta;
	static int servicios = 100;

	/** One connected app. */
	static class Unidad {
		PrintWriter out;
		String identificador = "?", cedula, unidad = "?";
		String lat = "0", lon = "0";
		boolean disponible;

		synchronized void envia(String linea) {
			System.out.println(unidad + " <- " + linea);
			out.print(linea + "\n");
			out.flush();
		}
	}

	public static void main(String[] args) throws Exception {
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		tcpPort = args.length > 1 ? Integer.parseInt(args[1]) : 6000;
		InetAddress local = InetAddress.getByName("127.0.0.1");
		HttpServer http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
		http.createContext("/", Central::pagina);
		http.start();
		final ServerSocket tcp = new ServerSocket(tcpPort, 10, local);
		System.out.println("central: http " + httpPort + ", tcp " + tcpPort);
		new Thread(() -> {
			while (true) {
				try {
					atender(tcp.accept());
				} catch (IOException e) {
					return;
				}
			}
		}).start();
		BufferedReader consola = new BufferedReader(new InputStreamReader(System.in));
		String linea;
		while ((linea = consola.readLine()) != null) {
			if (linea.startsWith("12|")) {
				ultimaOferta = linea;
			}
			synchronized (conectadas) {
				for (Unidad u : conectadas) {
					u.envia(linea);
				}
			}
		}
	}

	static void pagina(HttpExchange ex) throws IOException {
		String cuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Properties form = new Properties();
		for (String par : cuerpo.split("&")) {
			String[] kv = par.split("=", 2);
			form.setProperty(URLDecoder.decode(kv[0], "UTF-8"),
					kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		String ruta = ex.getRequestURI().getPath();
		System.out.println("http " + ruta + " " + cuerpo);
		String respuesta;
		if (ruta.endsWith("logica.php") && "17".equals(form.getProperty("oculto"))) {
			respuesta = "17|" + registrar(form.getProperty("imei", "")) + "|127.0.0.1|" + tcpPort;
		} else if (ruta.endsWith("estado.php")) {
			respuesta = "<html><body>Estado de la unidad " + form.getProperty("id", "") + "</body></html>";
		} else {
			respuesta = "<html><body>Registro del equipo " + form.getProperty("imei", "") + "</body></html>";
		}
		byte[] bytes = respuesta.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, bytes.length);
		OutputStream os = ex.getResponseBody();
		os.write(bytes);
		os.close();
	}

	/** "unidad|identificador" of that device: the one it had, else the next unit number. */
	static synchronized String registrar(String imei) throws IOException {
		Properties unidades = new Properties();
		if (UNIDADES.exists()) {
			try (FileInputStream in = new FileInputStream(UNIDADES)) {
				unidades.load(in);
			}
		}
		if (unidades.getProperty(imei) == null) {
			int n = unidades.size() + 1;
			unidades.setProperty(imei, n + "|" + (1000 + n));
			UNIDADES.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(UNIDADES)) {
				unidades.store(out, "central stand-in: device -> unidad|identificador");
			}
		}
		return unidades.getProperty(imei);
	}

	static void atender(final Socket s) throws IOException {
		final Unidad u = new Unidad();
		u.out = new PrintWriter(s.getOutputStream());
		synchronized (conectadas) {
			conectadas.add(u);
		}
		new Thread(() -> {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				String linea;
				while ((linea = in.readLine()) != null) {
					System.out.println(u.unidad + " -> " + linea);
					responder(u, linea.split("\\|", -1));
				}
			} catch (IOException e) {
			}
			synchronized (conectadas) {
				conectadas.remove(u);
			}
		}).start();
	}

	static String campo(String[] c, int i) {
		return i < c.length ? c[i] : "";
	}

	static void responder(Unidad u, String[] c) throws IOException {
		switch (c[0]) {
		case "00":
			u.identificador = campo(c, 1);
			u.unidad = "" + (Integer.parseInt(u.identificador) - 1000);
			break;
		case "19":
			u.envia("19|" + login(u, campo(c, 1), campo(c, 2)));
			break;
		case "16":
			posicion(u, c);
			u.disponible = true;
			u.envia("16|" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
			break;
		case "02":
		case "18":
		case "24":
			posicion(u, c);
			break;
		case "03":
			posicion(u, c);
			u.disponible = false;
			break;
		case "34":
			u.envia(turno(u));
			break;
		case "12":
			posicion(u, c);
			if (ultimaOferta != null) {
				u.envia(asignacion(u, ultimaOferta.split("\\|", -1)));
			}
			break;
		case "04":
		case "05":
		case "10":
		case "11":
			u.envia(c[0]);
			break;
		case "38":
			StringBuilder grupales = new StringBuilder("38");
			for (String g : Files.readAllLines(Paths.get(DIR + "grupales.txt"))) {
				if (!g.trim().isEmpty()) {
					grupales.append('|').append(g.trim());
				}
			}
			u.envia(grupales.toString());
			break;
		case "31":
			StringBuilder companeros = new StringBuilder();
			synchronized (conectadas) {
				for (Unidad o : conectadas) {
					if (o != u && !o.lat.equals("0")) {
						companeros.append(o.unidad).append(';').append(o.lat).append(';').append(o.lon)
								.append(";,");
					}
				}
			}
			u.envia("31|" + (companeros.length() == 0 ? "0" : companeros));
			break;
		case "42":
			u.envia("42|Pista: " + turno(u).split("\\|")[1]);
			break;
		case "40":
			u.envia("40|0");
			break;
		case "77":
			u.envia("77|" + campo(c, 1));
			break;
		default:
			break;
		}
	}

	static void posicion(Unidad u, String[] c) {
		u.lat = campo(c, 1);
		u.lon = campo(c, 2);
	}

	/** 1 with the empresa, 0 for a wrong clave, 2 for a cedula already on another connection. */
	static String login(Unidad u, String cedula, String clave) throws IOException {
		for (String cuenta : Files.readAllLines(Paths.get(DIR + "cuentas.txt"))) {
			String[] f = cuenta.split("\\|");
			if (f.length == 3 && f[0].equals(cedula)) {
				if (!f[1].equals(clave)) {
					return "0";
				}
				synchronized (conectadas) {
					for (Unidad o : conectadas) {
						if (o != u && cedula.equals(o.cedula)) {
							return "2";
						}
					}
				}
				u.cedula = cedula;
				return "1|" + f[2];
			}
		}
		return "0";
	}

	/** 34|k de n|unit ahead (0 for none)|pista|zona: the unit's place among the available units. */
	static String turno(Unidad u) {
		List<Unidad> disponibles = new ArrayList<Unidad>();
		synchronized (conectadas) {
			for (Unidad o : conectadas) {
				if (o.disponible) {
					disponibles.add(o);
				}
			}
		}
		int k = disponibles.indexOf(u);
		if (k < 0) {
			return "34|0|0|0|0";
		}
		String delante = k == 0 ? "0" : disponibles.get(k - 1).unidad;
		return "34|" + (k + 1) + " de " + disponibles.size() + "|" + delante + "|" + (k + 1) + "|1";
	}

	/**
	 * The 02 assignment made from an offer 12|sitio|empresa|descripcion|tipo|segundos, at the unit's
	 * place; a GEOPISTA service has the clave 99 that the app fills in for it.
	 */
	static String asignacion(Unidad u, String[] oferta) {
		String lat = u.lat.isEmpty() ? "0" : u.lat, lon = u.lon.isEmpty() ? "0" : u.lon;
		String clave = "GEOPISTA".equals(campo(oferta, 4)) ? "99" : "" + (10 + azar.nextInt(90));
		return "02|" + clave + "|" + (++servicios) + "|" + campo(oferta, 1) + "|"
				+ campo(oferta, 1) + "|" + lat + "|" + lon + "|0|0|0|" + u.unidad + "|0|0|0|"
				+ campo(oferta, 3) + "|0|" + campo(oferta, 4) + "|" + campo(oferta, 2) + "|15|";
	}
}
