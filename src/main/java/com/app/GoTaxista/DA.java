/*
 * Runs a taxi driver's main screen. It starts a foreground service, reads the device account and
 * identifier, and keeps a newline-terminated text protocol with a dispatch server over a raw TCP
 * socket; each incoming line is split on "|" and handled by its leading code in
 * NetworkTask.onProgressUpdate. A watchdog thread checks connectivity every second and calls
 * conectate to rebuild the socket after a drop. The activity's own run loop ticks once a second to
 * refresh the service timer and to send position reports while the unit is available. Location
 * updates from the Play services client fill static latitude and longitude fields, which the map,
 * the distance checks and most outgoing commands read. State is shared through many static fields
 * used by the UI thread, the watchdog, the run loop, timers and the socket task, and view changes
 * are posted back to the main thread.
 */
package com.app.GoTaxista;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.Time;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Besides being the screen, the activity is its own Runnable for the one-second run loop and
 * receives location updates, map marker clicks, Play services connection callbacks and
 * text-to-speech initialisation.
 */
public class DA extends SherlockFragmentActivity implements LocationListener,
		Runnable, GoogleMap.OnMarkerClickListener,
		GooglePlayServicesClient.ConnectionCallbacks,
		GoogleMap.OnMyLocationButtonClickListener, TextToSpeech.OnInitListener,
		GooglePlayServicesClient.OnConnectionFailedListener {

	public static Time v_fechactual;
	/**
	 * Holds the last device account name that matches the email pattern. It is sent in the "00"
	 * greeting and in the HTTP registration form.
	 */
	static String email = "";
	/**
	 * Formatted text of the current service, built by servicioAceptado. onMarkerClick shows it
	 * while it is non-empty, and every server confirmation that ends a service empties it.
	 */
	static String servicio = "";
	/**
	 * Status line prefix. The run loop sets it to the geocoded address plus the idle text, and it
	 * is shown followed by v_turno.
	 */
	static String v_estado = "";
	/**
	 * Starts as "0" and is replaced by the field that follows a successful "19|1" login reply. It
	 * is appended to the login, free-message and referral commands.
	 */
	static String v_codEmpresa = "0";
	/**
	 * Latches after the first position is copied into x1/y1 during an availability period.
	 * disponible clears it again.
	 */
	static Boolean coordenadas = false;
	static Boolean iniciaSesion = false;
	/**
	 * True from the moment a fulfil, cancel or reject command is sent until the server's "04",
	 * "11", "10", "05" or "27" reply arrives. While it is true, disponible refuses to go available
	 * and salir shows no exit dialog.
	 */
	static Boolean confirmando = false;
	/**
	 * v_EnSitio is set when the driver reports being at the pickup. It lets a cancellation skip
	 * the 1000 m distance test, and the "16" reply clears it.
	 */
	static Boolean v_GeocercaSuene = true;
	static Boolean v_EnSitio = false;
	Context mContext;
	public static String v_gmap = "";
	public static String v_Ciudad = "";
	public static String v_mac = "";
	public static String v_ttsDirBarr = "";
	public static String trama = null;
	/**
	 * Two-character key taken from the service record. cumplir compares it with the text the
	 * driver types, and the "04" or "11" confirmation clears it.
	 */
	public static String v_clave = null;
	public static String v_idServicio = null;
	public static String v_resultado = null;
	public static String v_turno = "";
	public static String v_cedula = "";
	public static String v_dir = "";
	public static String v_prefClave = "";
	/**
	 * Availability timestamp received in the first "16" reply of an availability period. It is
	 * sent as the last field of every "02" position report.
	 */
	public static String v_fechaDisponible = "0";
	static String v_transcurrido;
	public static String v_titulo;
	/**
	 * Socket of the most recently started NetworkTask. conectate closes it before starting a new
	 * task, and SendDataToNetwork checks its connected state before writing.
	 */
	public static Socket nsocket = null;
	public static TextToSpeech tts;
	/**
	 * c_alive is zeroed by every send. v_ubicacion is zeroed after every command that carries a
	 * position. v_temporizador holds the service time limit in minutes, where 0 turns the limit
	 * off. v_tamanoFuente is the offer dialog's text size.
	 */
	public static int c_alive = 0, v_ubicacion, v_temporizador = 0,
			v_gpsConsulta = 0, postion, v_map = 0, v_velocidad,
			v_tamanoFuente = 20;
	/**
	 * Seconds already elapsed in the watchdog's reconnection countdown. The screen shows
	 * reconector minus this value.
	 */
	public static int v_segundosReconexion;
	public static String v_ip, v_puerto;
	/**
	 * The unit's latitude 0.0 is treated throughout as "no position yet". The service coordinates
	 * are the pickup point parsed by servicioAceptado.
	 */
	public static double x1, y1, v_latitud = 0.0f, v_longitud = 0.0f,
			v_latitudServicio = 0.0f, v_longitudServicio = 0.0f;
	/**
	 * Set when a service is assigned ("02") or restored ("RS"). While it is non-null, the run loop
	 * shows elapsed time and distance, and noDisponible resets it to null.
	 */
	public static Time v_fechaservicio = null;
	/**
	 * v_desconexion is the central connection flag. While it is true, SendDataToNetwork drops
	 * every command and the watchdog schedules a reconnection; every NetworkTask sets it back to
	 * true when it ends.
	 */
	public static Boolean v_db = true, v_listaPendiente = false,
			v_desconexion = false, v_disponible = false, v_sonando = false,
			v_prefBorrar = false, v_cancelado = false,
			v_autenticado = false, v_socketcreado = false, v_servicio = false,
			v_prefIlumina = true, v_tts = true, GPSenabled = true,
			v_primeraConexion = true, v_GPStatus = false, v_prefPanico = false, v_prefVersion = true, v_preftts = false,
			v_prefTurno = false, v_prefCompas = false;
	/**
	 * The current connection task. Most code sends through this static reference, so after
	 * conectate replaces it, commands go to the new socket.
	 */
	public static NetworkTask networktask = null;
	public static BitmapDescriptor markerIconBitmapDescriptor = null,
			companeroIconBitmapDescriptor = null;
	public static Marker MrkPasajero = null;
	public static AlertDialog dlg = null, adb = null;
	private Button btnIniciaSesion, btnCumplir, btnCancelar, btnFrente,
			btnTurno, btnDisponible, btnNoDisponible, btnRechazar, btnPista, btnSalir,
			btnEnviarMsg, btnBorrarMsg, btnMsgPredo, btnPanico, btnPredeterminado;
	private TextView tvTimer, targetView;
	private static TextView txVLlegaServicio;
	private EditText etUsuario, txtMensaje, txtClave;
	public static EditText etClave;
	private RadioGroup radioGroupPredo;
	private double distancia;
	private Sensor sensor;
	private static SensorManager sensorService;
	/**
	 * State written to the database when the server confirms a pending service with "05".
	 * validaPendientes derives it from the locally stored state, and the "05" handler then sets it
	 * back to 1.
	 */
	int v_estadoPendiente;
	/**
	 * Ticks since the last location update. onLocationChanged resets it and KeepAliveGPS
	 * increments it once a second.
	 */
	int v_countGPS = 0;
	String ubicacion = "";
	/**
	 * reconector is the reconnection period in seconds. aceptando is the number of seconds allowed
	 * to answer an offer or the geofence dialog, overwritten by each offer. level stays -1 until
	 * the battery broadcast arrives. The large distance values are starting sentinels for
	 * comparisons.
	 */
	int reconector = 10, aceptando = 30, level = -1, v_ContGeocercas = 0,
			distanciaCompara = 999999999, distanciaMinima = 99999999;
	ConnectivityManager conMgr = null;
	NetworkInfo activeNetwork = null;
	public static Activity otraActividad = null;
	Toast toast = null;
	/**
	 * Markers of other units drawn from a "31" reply. They are removed when a service is accepted,
	 * and again sixty seconds after they are drawn.
	 */
	List<Marker> markadores_companeros = new ArrayList<Marker>();
	public static DBDataSource datasource;
	public static GoogleMap myMap = null;
	/**
	 * Identifier read from the database. Only the part before the decimal point is sent in the
	 * "00" greeting, and a value of 0 or less sends conectate to HTTP registration.
	 */
	double v_identificador = 0.0f;
	/**
	 * fecha caches v_fechaservicio as a string so the run loop parses the service start only once
	 * per service; noDisponible clears it. v_GeoCercas keeps the raw text of the "43" reply.
	 */
	String fecha = null, v_idmensaje = null, v_tipoServicio = "", v_pista = "",
			v_GeoCercas = "";
	/**
	 * running keeps the run loop alive. mainT makes onResume start that loop only once.
	 * v_acompanar makes the camera follow the unit. v_tmax latches after the time-limit command.
	 * envia allows a single "02" report after each "16". flag marks an unanswered offer. primera
	 * suppresses vibration on the first connection. pulsaDisponible records that the driver
	 * already went available, so a fresh login returns to that state and keeps the first "16"
	 * timestamp.
	 */
	boolean running = true, mainT = true, v_ronf1 = true, v_ronf2 = true,
			v_gpsPegado = true, v_acompanar = true, running2 = false,
			v_tmax = false, envia = false, flag = true, primera = true, isCharging = false,
			pulsaDisponible=false;
	/**
	 * Countdown shared by the offer dialog and the geofence dialog. Whichever dialog started last
	 * owns it, and both dialogs' buttons cancel it.
	 */
	CountDownTimer cdt = null;
	private Handler layoutHandler = new Handler();
	private Handler timerHandler = new Handler();
	int nm = 200;
	int versionNumber = 0;
	private LocationClient mLocationClient = null;
	public static MediaPlayer mpSplash = null;
	public static Vibrator vibrar;
	/**
	 * v_ocupado is set by ocupado and cleared by disponible. While it is set, llegaServicio
	 * declines every incoming offer with "14". rec gates the watchdog's reconnection call.
	 */
	Boolean v_ocupado = false, v_iniciasesion = false, rec = true;
	Thread myDAThread;
	private static final long UPDATE_INTERVAL_MS = 1000L * 5;
	private static final long FASTEST_INTERVAL_MS = 1000L * 16;

	/**
	 * High-accuracy location request with the interval constants above. onConnected subscribes
	 * this activity to it.
	 */
	private static final LocationRequest REQUEST = LocationRequest.create()
			.setInterval(UPDATE_INTERVAL_MS)
			.setFastestInterval(FASTEST_INTERVAL_MS)
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	private Handler layoutHandlerGPS = new Handler();
	Location locationG = null;
	float v_zoom = 16.0f;
	boolean pendiente;
	public static Timer startTimer = null;
	/**
	 * Drives KeepAliveGPS once a second from its own timer thread.
	 */
	private Timer gpsTimer;

	/**
	 * Builds the screen in its logged-out state, where every control stays hidden until the first
	 * connection shows the login button. It then starts the background pieces in order: service,
	 * account and device identity, database, watchdog thread, battery receiver, location client,
	 * preferences, optional compass and the GPS keep-alive timer. All of that after the identity
	 * step runs only when Play services is available.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ppal);

		System.out.println("package "
				+ this.getApplicationContext().getPackageName());

		etUsuario = (EditText) findViewById(R.id.etUsuario);
		etClave = (EditText) findViewById(R.id.etClave);
		btnIniciaSesion = (Button) findViewById(R.id.btnIniciaSesion);
		targetView = (TextView) findViewById(R.id.targetview);
		tvTimer = (TextView) findViewById(R.id.tvTimer);
		txVLlegaServicio = (TextView) findViewById(R.id.txVLlegaServicio);
		txtMensaje = (EditText) findViewById(R.id.txtMensaje);
		txtClave = (EditText) findViewById(R.id.txtClave);
		btnTurno = (Button) findViewById(R.id.btnTurno);
		btnNoDisponible = (Button) findViewById(R.id.btnNoDisponible);
		btnCumplir = (Button) findViewById(R.id.btnCumplir);
		btnPista = (Button) findViewById(R.id.btnPista);
		btnCancelar = (Button) findViewById(R.id.btnCancelar);
		btnFrente = (Button) findViewById(R.id.btnFrente);
		btnRechazar = (Button) findViewById(R.id.btnRechazar);
		btnEnviarMsg = (Button) findViewById(R.id.btnEnviarMsg);
		btnBorrarMsg = (Button) findViewById(R.id.btnBorrarMsg);
		btnMsgPredo = (Button) findViewById(R.id.btnMsgPredeterminado);
		btnPredeterminado = (Button) findViewById(R.id.btnPredeterminado);
		btnPanico = (Button) findViewById(R.id.btnPanico);
		btnDisponible = (Button) findViewById(R.id.btnDisponible2);
		btnSalir = (Button) findViewById(R.id.btnSalir);
		radioGroupPredo = (RadioGroup) findViewById(R.id.radioGroupPredeterminado);

		// Everything starts hidden. The connection task makes the login button visible once a
		// socket opens, and IniciaSesion or noDisponible reveal the rest.
		tvTimer.setVisibility(android.view.View.GONE);
		btnMsgPredo.setVisibility(android.view.View.GONE);
		btnPredeterminado.setVisibility(android.view.View.GONE);
		btnRechazar.setVisibility(android.view.View.GONE);
		btnEnviarMsg.setVisibility(android.view.View.GONE);
		btnBorrarMsg.setVisibility(android.view.View.GONE);
		txtMensaje.setVisibility(android.view.View.GONE);
		radioGroupPredo.setVisibility(android.view.View.GONE);
		btnIniciaSesion.setVisibility(android.view.View.GONE);
		txtClave.setVisibility(android.view.View.GONE);
		btnCumplir.setVisibility(android.view.View.GONE);
		btnPista.setVisibility(android.view.View.GONE);
		btnCancelar.setVisibility(android.view.View.GONE);
		btnFrente.setVisibility(android.view.View.GONE);
		btnTurno.setVisibility(android.view.View.GONE);
		btnNoDisponible.setVisibility(android.view.View.GONE);
		txVLlegaServicio.setVisibility(android.view.View.GONE);
		btnPanico.setVisibility(android.view.View.GONE);
		btnDisponible.setVisibility(android.view.View.GONE);
		btnSalir.setVisibility(android.view.View.GONE);

		// Stays disabled until the watchdog finds an active network.
		btnIniciaSesion.setEnabled(false);

		// Foreground service started here and stopped in onDestroy.
		Intent startIntent = new Intent(DA.this, MyService.class);
		startIntent.setAction(Constants.ACTION.STARTFOREGROUND_ACTION);
		startService(startIntent);

		Pattern emailPattern = Patterns.EMAIL_ADDRESS; // API level 8+
		AccountManager accmanager = AccountManager.get(this);
		Account[] accounts = accmanager.getAccounts();
		// Every account is checked and each match overwrites the previous one, so with several
		// matching accounts the last one wins. With none, email stays empty.
		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches()
					&& !account.name.equals("")) {
				email = account.name;
			}
		}
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId can return null. A fixed string of zeros replaces it so the "imei" form
		// field never carries null.
		v_mac = tm.getDeviceId();
		if (v_mac == null) {
			v_mac = "000000000000000";
		}
		mContext = this;
		// Initialisation is asynchronous. onInit turns v_tts off when the engine or the language
		// is unusable, and llegaServicio then falls back to sound clips.
		tts = new TextToSpeech(this, this);
		int resp = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
		// The map, database, watchdog, GPS and preferences are set up only when Play services is
		// usable. Otherwise the store page for Play services opens and the screen keeps everything
		// hidden.
		if (resp == ConnectionResult.SUCCESS) {
			MapsInitializer.initialize(mContext);

			markerIconBitmapDescriptor = BitmapDescriptorFactory
					.fromResource(R.drawable.direction_down);

			companeroIconBitmapDescriptor = BitmapDescriptorFactory
					.fromResource(R.drawable.icon1425153442_taxi_32x32);

			// DATABASE
			datasource = new DBDataSource(this);
			// Opened once here and closed in onDestroy. Every later reader of datasource relies on
			// this open call having happened.
			datasource.open();

			v_cedula = datasource.select("cedula");
			etUsuario.setText(v_cedula);
			// When a driver id is remembered, focus goes straight to the password field.
			if (!v_cedula.equals("")) {
				etClave.requestFocusFromTouch();
			}
			v_ip = datasource.select("ip");
			v_puerto = datasource.select("puerto");

			// An empty stored address or port falls back to built-in defaults. conectate reads the
			// stored values again before each connection.
			if (v_ip.equals("")) {
				v_ip = "www.taxi.example";
			}
			if (v_puerto.equals("")) {
				v_puerto = "6000";
			}

			// Watches the network every second and reconnects after a disconnection
			Thread t = new Thread() {

				@Override
				public void run() {
					int k = 0;
					while (true) {
						try {
							while (true) {
								// While the v_prefBorrar preference is set, the exit question is
								// posted again every second.
								if (v_prefBorrar) {
									runOnUiThread(new Runnable() {
										public void run() {
											salir();
										}
									});
								}
								// The first connection runs on the UI thread because conectate
								// touches views. The flag is cleared here right after posting, so
								// the post happens only once.
								if (v_primeraConexion) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											conectate();
											Log.i("CONEXION", "conectate 1");
										}
									});
									v_primeraConexion = false;
								}
								sleep(1000);
								if (k == reconector) {

									if (v_desconexion) {
										// This is a background thread, so button changes go
										// through the handler to the main thread.
										timerHandler.post(new Runnable() {
											@Override
											public void run() {
												btnIniciaSesion.setEnabled(false);
											}
										});
										// Cleared before conectate runs so the next pass checks
										// the network again. A failing new task sets the flag back
										// to true.
										v_desconexion = false;
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												if (rec) {
													conectate();
												}
											}
										});
									}
									k = 0;
								}
								k++;
								// While connected, the check asks the system for the active
								// network. No network marks a disconnection and restarts the
								// countdown at zero.
								if (!v_desconexion) {
									conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
									activeNetwork = conMgr.getActiveNetworkInfo();
									if (activeNetwork != null
											&& activeNetwork.isConnected()) {
										timerHandler.post(new Runnable() {
											@Override
											public void run() {
												btnIniciaSesion.setEnabled(true);
											}
										});
									} else {
										v_desconexion = true;
										v_segundosReconexion = 0;
										timerHandler.post(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(
														getApplicationContext(),
														"Red no disponible",
														Toast.LENGTH_LONG).show();
												btnIniciaSesion.setEnabled(false);
											}
										});
									}
									timerHandler.post(new Runnable() {
										@Override
										public void run() {
											tvTimer.setVisibility(View.GONE);
										}
									});
								} else {
									// seconds of this cycle gone: the reconnection comes a second after k reaches reconector
									v_segundosReconexion = k - 1;
									timerHandler.post(new Runnable() {
										@Override
										public void run() {
											tvTimer.setVisibility(View.VISIBLE);
											btnIniciaSesion.setEnabled(false);
											if (v_segundosReconexion < 0) {
												v_segundosReconexion = reconector;
											}
											tvTimer.setText("Reconectando en: "
													+ (reconector - v_segundosReconexion) + " segs.");
										}
									});
								}
							}
						} catch (InterruptedException e) {

						}
					}
				}
			};

			t.start();

			/*************************** BATERIA ****************************/
			BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
				int scale = -1;
				int voltage = -1;
				int temp = -1;

				@Override
				public void onReceive(Context context, Intent intent) {
					level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
					scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
					temp = intent.getIntExtra(
							BatteryManager.EXTRA_TEMPERATURE, -1);
					voltage = intent
							.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
					IntentFilter ifilter = new IntentFilter(
							Intent.ACTION_BATTERY_CHANGED);
					Intent batteryStatus = context.registerReceiver(null,
							ifilter);

					int status = batteryStatus.getIntExtra(
							BatteryManager.EXTRA_STATUS, -1);
					isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
							|| status == BatteryManager.BATTERY_STATUS_FULL;
				}
			};
			IntentFilter filter = new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED);
			// Battery change is a sticky broadcast, so onReceive runs right after registration
			// with the current values.
			this.registerReceiver(batteryReceiver, filter);

			/************************** GPS *****************************/
			initializeGPS();

			// Preferences
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(DA.this);
			// When no "clave" preference exists, the default is v_clave, which is still null at
			// this point.
			v_prefClave = pref.getString("clave", v_clave);
			v_prefIlumina = pref.getBoolean("ilumina", v_prefIlumina);
			v_prefVersion = pref.getBoolean("version", v_prefVersion);
			v_prefPanico = pref.getBoolean("panico", v_prefPanico);
			v_prefTurno = pref.getBoolean("turno", v_prefTurno);
			v_prefCompas = pref.getBoolean("compas", v_prefCompas);
			if (v_prefCompas) {
				// Registered only when the compass preference is on. The orientation sensor's
				// first value, the azimuth, becomes the camera bearing in updateBearing.
				SensorEventListener mySensorEventListener = new SensorEventListener() {

					@Override
					public void onAccuracyChanged(Sensor sensor, int accuracy) {
					}

					@Override
					public void onSensorChanged(SensorEvent event) {
						updateBearing(event.values[0]);

					}
				};

				sensorService = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
				sensor = sensorService
						.getDefaultSensor(Sensor.TYPE_ORIENTATION);
				if (sensor != null) {
					sensorService.registerListener(mySensorEventListener,
							sensor, SensorManager.SENSOR_DELAY_NORMAL);
					Log.i("Compass MainActivity",
							"Registerered for ORIENTATION Sensor");

				} else {
					Log.e("Compass MainActivity",
							"Registerered for ORIENTATION Sensor");
					toast("Sensor de Orientación no encontrado");
				}
			}
			try {
				// The font size is stored as text. An unparsable value gives 18, not the default
				// of 20.
				v_tamanoFuente = Integer.parseInt(pref.getString("tamanofuente",
						"" + v_tamanoFuente));
			} catch (Exception ex) {
				v_tamanoFuente = 18;
			}

			v_preftts = pref.getBoolean("tts", v_preftts);

			gpsTimer = new Timer();
			// First run after one second, then every second, on the timer's own thread.
			gpsTimer.scheduleAtFixedRate(KeepAliveGPS, 1 * 1000, 1 * 1000);
		}
		else{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
			startActivity(intent);
		}
	}

	/**
	 * Re-centres the camera on the unit. With the compass preference on, the given bearing is used
	 * with tilt 50 and zoom 16, and nothing moves until a position exists. With the preference
	 * off, the bearing argument is ignored: the bearing is fixed at 300 and the current zoom is
	 * kept, truncated to a whole level.
	 */
	public void updateBearing(float bearing) {
		CameraPosition currentPlace;
		if (v_prefCompas) {
			if (v_latitud != 0.0f && v_longitud != 0.0f) {
				currentPlace = new CameraPosition.Builder()
						.target(new LatLng(v_latitud, v_longitud))
						.bearing(bearing).tilt(50).zoom(16.0f).build();
				if (myMap != null)
					myMap.moveCamera(CameraUpdateFactory
							.newCameraPosition(currentPlace));
			}
		} else {
			currentPlace = new CameraPosition.Builder()
					.target(new LatLng(v_latitud, v_longitud)).bearing(300)
					.tilt(50).zoom((int) myMap.getCameraPosition().zoom)
					.build();
			if (myMap != null)
				myMap.moveCamera(CameraUpdateFactory
						.newCameraPosition(currentPlace));
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Formats the gap between two dates. hours and minutes give a remainder pair, but seconds is
	 * the total and only appears when under a minute. For example, 3,725,000 ms gives 1 hour and
	 * 62 − 60 = 2 minutes, and 45,000 ms gives "45 seconds". A null start returns a marker text
	 * instead.
	 */
	public static String getDifference(Date sessionStart, Date sessionEnd) {
		Calendar startDateTime;
		Calendar endDateTime;
		if (sessionStart == null) {
			return "[corrupted]";
		}
		startDateTime = Calendar.getInstance();
		startDateTime.setTime(sessionStart);
		endDateTime = Calendar.getInstance();
		endDateTime.setTime(sessionEnd);
		long milliseconds1 = startDateTime.getTimeInMillis();
		long milliseconds2 = endDateTime.getTimeInMillis();
		long diff = milliseconds2 - milliseconds1;
		long hours = diff / (60 * 60 * 1000);
		long minutes = diff / (60 * 1000) - (60 * hours);
		long seconds = diff / (1000);
		if (hours > 0) {
			return hours + " hours " + minutes + " minutes";
		} else if (minutes > 0) {
			return minutes + " minutes";
		} else {
			return seconds + " seconds";
		}
	}

	/**
	 * Picks the starting camera position and configures the map. A stored position, whose first
	 * two "|" fields are latitude and longitude, comes first; then the client's last known
	 * location; then 0,0. onConnected calls it once Play services reports success, and myMap stays
	 * null until then.
	 */
	private void initializeMap() {

		ubicacion = datasource.selectSolicitaUbicacion();
		if (ubicacion.equals("")) {
			if (mLocationClient.getLastLocation() != null) {
				v_latitud = mLocationClient.getLastLocation().getLatitude();
				v_longitud = mLocationClient.getLastLocation().getLongitude();
				locationG = mLocationClient.getLastLocation();
			} else {
				v_latitud = 0.0f;
				v_longitud = 0.0f;
			}

		} else {
			StringTokenizer tokens = new StringTokenizer(ubicacion, "|");
			v_latitud = Double.parseDouble(tokens.nextToken());
			v_longitud = Double.parseDouble(tokens.nextToken());
		}

		myMap = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.mappal)).getMap();
		// The camera first animates to zoom 16, then jumps to the same point, and then zooms to
		// v_zoom, which is also 16.
		myMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
				v_latitud, v_longitud), 16));
		myMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(v_latitud,
				v_longitud)));
		myMap.animateCamera(CameraUpdateFactory.zoomTo(v_zoom));
		myMap.setMyLocationEnabled(true);
		myMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		myMap.getUiSettings().setCompassEnabled(true);
		myMap.getUiSettings().setMyLocationButtonEnabled(true);
		myMap.getUiSettings().setRotateGesturesEnabled(true);
		myMap.getUiSettings().setScrollGesturesEnabled(true);
		myMap.getUiSettings().setTiltGesturesEnabled(true);
		// Marker taps show the current service through onMarkerClick. The location-button handler
		// returns false, so the map keeps its default behaviour.
		myMap.setOnMarkerClickListener(this);
		myMap.setOnMyLocationButtonClickListener(this);
	}

	/**
	 * Brings the screen forward for an incoming service or message, and only when the "ilumina"
	 * preference is on. The wake lock is acquired and released at once; this activity is
	 * relaunched with NEW_TASK so it comes to the front; the window flags let it show over the
	 * lock screen and switch the display on.
	 */
	private void awake() {
		if (v_prefIlumina) {
			WakeLocker.acquire(getApplicationContext());
			WakeLocker.release();
			Intent it = new Intent("intent.my.action");
			it.setComponent(new ComponentName(getApplicationContext()
					.getPackageName(), DA.class.getName()));
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(it);
			Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}
	}

	/**
	 * Rounds to six decimals by multiplying by ten six times, rounding, and dividing back. For
	 * example, 4.6098765432 becomes 4609876.5432, then 4609877, then 4.609877. Every coordinate
	 * sent with a command passes through here, except the "31" and "18" commands, which use raw
	 * values.
	 */
	double round(double d) {
		int nDecimals = 6;
		for (int i = 0; i < nDecimals; i++) {
			d *= 10;
		}
		d = Math.round(d);
		for (int i = 0; i < nDecimals; i++) {
			d /= 10;
		}
		return d;
	}

	/**
	 * Chooses how to connect. With no stored unit, or an identifier of 0 or less, the device
	 * registers over HTTP through AsyncCallWS. Otherwise the stored address and port are reloaded,
	 * the old task is cancelled, its socket closed, and a fresh NetworkTask starts. Both the
	 * watchdog and the "17" reply call it.
	 */
	public void conectate() {

		try {
			String select = datasource.select("unidad");
			v_identificador = datasource.selectIdentificador();
			if (select.equals("") || v_identificador <= 0) {
				AsyncCallWS task = new AsyncCallWS();
				task.execute();

			} else {
				btnTurno.setEnabled(true);
				v_titulo = select;
				etClave.setText(v_titulo);
				if (!datasource.select("ip").equals("")) {
					v_ip = datasource.select("ip");
				}
				if (!datasource.select("puerto").equals("")) {
					v_puerto = datasource.select("puerto");
				}
				// The old task is cancelled before its socket is closed. Closing the socket wakes
				// the old task's blocking read with an IOException, and the cancel makes that
				// task's handler leave v_desconexion alone for the new connection.
				if (networktask != null) {
					networktask.cancel(true);
				}
				if (nsocket != null) {
					nsocket.close();
				}
				Log.i("conectate", "CONFIGURADO " + v_ip + ", " + v_puerto);
				networktask = new NetworkTask(v_ip, v_puerto);
				networktask.execute();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		// Until a login succeeds, only the login path stays usable.
		if (!v_autenticado) {
			btnDisponible.setVisibility(View.GONE);
			btnSalir.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// callAlertBox shows its alerts on whichever activity was set last, so each resume points
		// it back here.
		callAlertBox.setActivity(this);
		if (v_autenticado) {
			if (v_prefPanico) {
				btnPanico.setVisibility(View.VISIBLE);
			} else {
				btnPanico.setVisibility(View.GONE);
			}
		}

		// The first resume starts the one-second run loop; later resumes only keep the soft
		// keyboard hidden.
		if (mainT) {

			startThread();
			mainT = false;
		} else {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}

	/**
	 * Tears everything down: the service, the timers, speech, location updates, the socket (after
	 * a final "KC" line) and the database. System.exit then ends the process, so no static state
	 * survives. The exit dialogs and the "32" address change also call this method directly.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		Intent stopIntent = new Intent(DA.this, MyService.class);
		stopService(stopIntent);

		try {
			if (startTimer != null) {
				startTimer.cancel();
				startTimer.purge();
			}

			if (tts != null) {
				tts.stop();
				tts.shutdown();
			}
			if (mLocationClient != null && mLocationClient.isConnected()) {
				mLocationClient.removeLocationUpdates(this);
				mLocationClient.disconnect();
			}
			if (networktask != null) {
				networktask.SendDataToNetwork("KC");
				networktask.cancel(true);
			}
			if (nsocket != null) {
				nsocket.close();
			}
			datasource.close();
			stopThread();
			System.exit(0);
		} catch (IOException e) {

		}
	}

	/**
	 * Shows nothing while a fulfil, cancel or reject still waits for its server confirmation.
	 */
	protected void salir() {
		if (!confirmando) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Salir de la aplicación?")
					.setCancelable(false)
					.setPositiveButton("SI",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									onDestroy();
								}
							})
					.setNegativeButton("NO",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}

							});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Replays a service that was finished while offline. Field 3 is the service id and field 22
	 * the stored state. Offline actions store 6 (fulfilled), 7 (cancelled) or 8 (rejected). They
	 * are sent as 4, 5 and 8, and v_estadoPendiente becomes 0, 5 or 4, the same states the "04",
	 * "11" and "10" replies write. For example, stored state 7 sends "05|id|1|lat|lon|5". State 1
	 * sends nothing.
	 */
	private void validaPendientes(String v_pendiente) {
		String[] tokito = splitTotokens(v_pendiente, "|");
		String idsrv = tokito[3];
		String estado = tokito[22];
		if (!estado.equals("1")) {
			if (estado.equals("6")) {
				estado = "4";
				v_estadoPendiente = 0;
			} else {
				if (estado.equals("7")) {
					estado = "5";
					v_estadoPendiente = 5;
				}
				if (estado.equals("8")) {
					v_estadoPendiente = 4;
				}

			}
			String tipocancela = "1";
			String cadena = "05" + "|" + idsrv + "|" + tipocancela + "|"
					+ round(v_latitud) + "|" + round(v_longitud) + "|"
					+ estado;
			// This is also called from NetworkTask's background thread right after a connection
			// opens.
			networktask.SendDataToNetwork(cadena);
			v_ubicacion = 0;
		}
	}

	/**
	 * Single click handler wired from the layout. It chooses the action by view id.
	 */
	public void onClic(View element) {

		switch (element.getId()) {

		case R.id.btnIniciaSesion:
			// Both fields must be non-empty. Otherwise the driver gets an alert, a sound and a
			// vibration.
			if (etUsuario.getText().length() == 0
					|| etClave.getText().length() == 0) {
				callAlertBox.showMyAlertBox("Campos Incompletos");
				mpSplash = MediaPlayer.create(getApplicationContext(),
						R.raw.desconexion);
				mpSplash.start();
				vibrar = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vibrar.vibrate(400);
			} else {
				timerHandler.post(new Runnable() {
					@Override
					public void run() {
						tvTimer.setVisibility(View.VISIBLE);
						tvTimer.setText("Iniciando...Un momento por favor...");
					}
				});

				// With this flag set, every new connection resends the "19" login by itself, so a
				// reconnection restores the session.
				v_iniciasesion = true;
				btnIniciaSesion.setVisibility(View.GONE);
				networktask.SendDataToNetwork("19|" + etUsuario.getText().toString() + "|"
						+ etClave.getText().toString() + "|" + v_codEmpresa);
				iniciaSesion = true;

				// The code treats "|||" as "no pending service". Anything else is announced and
				// replayed to the server at once.
				String v_pendiente = datasource.validaPendientes();
				if (!v_pendiente.equals("|||")) {
					callAlertBox.showMyAlertBox("Hay Servicio(s) Pendiente(s)!");
					validaPendientes(v_pendiente);

				}
			}

			break;
		case R.id.btnDisponible2:
			if (toast != null) {
				toast.cancel();
			}
			// Going available first checks that a location provider is on; activarGPS then calls
			// disponible.
			activarGPS();
			break;
		case R.id.btnPanico:
			panico();
			break;
		case R.id.btnSalir:
			salir();
			break;
		case R.id.btnTurno:
			// The turn query needs a position. The button stays disabled until the "34" reply
			// re-enables it.
			if (v_latitud != 0.0f) {
				networktask.SendDataToNetwork("34|");
				v_turno = "\nConsultando Turno...";
				txVLlegaServicio.setText(v_estado + v_turno);
				btnTurno.setEnabled(false);

			} else {
				callAlertBox
						.showMyAlertBox("Lo sentimos, no hay se\ufffdal de GPS a\ufffdn! Intenta nuevamente.");
			}
			break;
		case R.id.btnNoDisponible:
			ocupado(true);
			break;
		case R.id.btnCumplir:
			cumplir();
			break;
		case R.id.btnCancelar:
			radioGroupPredo.setVisibility(View.GONE);
			btnPredeterminado.setVisibility(View.GONE);
			distancia = distance(v_latitud, v_longitud, v_latitudServicio,
					v_longitudServicio);
			// Cancelling is allowed within 1000 m of the pickup, when a pending service is open in
			// Servicios, or after the driver reported being at the pickup.
			if (distancia < 1000 || Servicios.v_servicioPendiente != null || v_EnSitio) {
				AlertDialog.Builder singlechoicedialog = new AlertDialog.Builder(
						this);
				CharSequence[] Report_items = { "No conoce la Clave",
						"No Atienden", "No Pidieron", "Se fueron",
						"Direcci\ufffdn Errada", "Pasajero alicorado" };
				singlechoicedialog.setTitle("Cancelar Servicio ");

				singlechoicedialog.setNegativeButton("Volver",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});

				singlechoicedialog.setSingleChoiceItems(Report_items, -1,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								postion = item;
								// Servicios reads the reasons from "No Atienden" = 0
								datasource.updateServtipoCancela((postion - 1) + "");
								// Offline cancellations are stored as state 7. validaPendientes
								// replays them later as state 5.
								if (!v_desconexion) {
									confirmando = true;
									networktask.SendDataToNetwork("11|"
											+ item
											+ "|"
											+ v_idServicio
											+ "|"
											+ round(v_latitud)
											+ "|"
											+ round(v_longitud));
									v_ubicacion = 0;

								} else {
									datasource.updateServEstado(7);
								}
								noDisponible(true);
								dialog.cancel();
							}
						});
				singlechoicedialog.create().show();

			} else {
				callAlertBox
						.showMyAlertBox("La posici\ufffdn ha sido detectada como inv\ufffdlida \n(hay "
								+ (int) distancia + " metros de distancia)");
			}

			break;
		case R.id.btnPista:
			pista();
			break;
		case R.id.btnFrente:
			// The flag is set before the distance test.
			v_EnSitio = true;
			distancia = distance(v_latitud, v_longitud, v_latitudServicio,
					v_longitudServicio);
			// The arrival report needs the unit within 200 m of the pickup.
			if (distancia < 200) {
				btnFrente.setVisibility(android.view.View.GONE);
				Toast.makeText(getApplicationContext(),
						"Unidad En Sitio..\n" + ((int) distancia) + " metros.",
						Toast.LENGTH_LONG).show();
				networktask.SendDataToNetwork("24|" + round(v_latitud) + "|"
						+ round(v_longitud));
				v_ubicacion = 0;

				btnFrente.setVisibility(android.view.View.GONE);
				btnMsgPredo.setVisibility(android.view.View.VISIBLE);
				running2 = true;
				// Latching v_tmax here keeps the run loop from sending the time-limit command "26"
				// after arrival.
				v_tmax = true;

			} else {
				callAlertBox
						.showMyAlertBox("La posici\ufffdn ha sido detectada como inv\ufffdlida \n(hay "
								+ (int) distancia + " metros de distancia)");
			}

			break;
		case R.id.btnRechazar:
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setMessage("Desea Rechazar este Servicio?")
					.setCancelable(false).setTitle("Confirmaci\ufffdn")
					.setPositiveButton("Si", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Clearing flag stops an offer countdown still running from acting on
							// timeout. Offline rejections are stored as state 8.
							flag = false;
							v_servicio = false;
							confirmando = true;
							if (!v_desconexion) {
								networktask.SendDataToNetwork("10|"
										+ round(v_latitud) + "|"
										+ round(v_longitud));
								v_ubicacion = 0;
							} else {
								datasource.updateServEstado(8);
							}
							noDisponible(true);
							dialog.dismiss();
						}
					}).setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			AlertDialog alert = builder1.create();
			alert.show();

			break;
		case R.id.btnMsgPredeterminado:
			btnPredeterminado.setVisibility(android.view.View.VISIBLE);
			radioGroupPredo.setVisibility(android.view.View.VISIBLE);
			break;
		case R.id.btnPredeterminado:
			btnPredeterminado.setVisibility(android.view.View.GONE);
			radioGroupPredo.setVisibility(android.view.View.GONE);

			// The text of the checked radio button is sent as is after "23|".
			int selectedIde = radioGroupPredo.getCheckedRadioButtonId();
			RadioButton radioButton = (RadioButton) this
					.findViewById(selectedIde);
			String v_Predeterminado = (String) radioButton.getText();
			networktask.SendDataToNetwork("23|" + v_Predeterminado);
			Toast.makeText(getApplicationContext(),
					"Mensaje Predeterminado Enviado", Toast.LENGTH_LONG).show();

			break;
		case R.id.btnEnviarMsg:
			if (txtMensaje.getText().length() != 0) {
				// Free text goes after "09|"; these controls are shown only for COMPRA and
				// ENCOMIENDA services.
				networktask.SendDataToNetwork("09|"
						+ txtMensaje.getText().toString());
				callAlertBox.showMyAlertBox("Mensaje Enviado");
			} else {
				callAlertBox.showMyAlertBox("Ingresar el Mensaje a Enviar");
			}

			break;
		case R.id.btnBorrarMsg:
			txtMensaje.setText("");
			break;
		}

	}

	@Override
	public void onBackPressed() {
		salir();
	}

	/**
	 * Sends "30" with the rounded position only after the driver confirms.
	 */
	private void panico() {
		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		builder1.setMessage("Desea Enviar P\ufffdnico?")
				.setCancelable(false)
				.setTitle("Advertencia")
				.setPositiveButton("SI", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						networktask.SendDataToNetwork("30|" + round(v_latitud) + "|"
								+ round(v_longitud));
						dialog.dismiss();
					}
				})
				.setNegativeButton("NO", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog alert1 = builder1.create();
		alert1.show();
	}

	/**
	 * The "42" reply replaces this placeholder, and the run loop shows v_pista under the service
	 * timer.
	 */
	private void pista() {
		v_pista = "\nConsultando...";
		networktask.SendDataToNetwork("42|");
	}

	/**
	 * Runs on the "19|1" login reply. It switches the screen from the login form to the idle
	 * layout, reloads the service and message lists from the database, and remembers the driver id
	 * for the next start.
	 */
	public void IniciaSesion() {
		v_autenticado = true;
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etClave.getWindowToken(), 0);
		etClave.setVisibility(View.GONE);
		etUsuario.setVisibility(View.GONE);
		targetView.setVisibility(View.GONE);
		btnDisponible.setVisibility(View.VISIBLE);
		btnDisponible.setVisibility(View.VISIBLE);
		if (v_prefPanico) {
			btnPanico.setVisibility(View.VISIBLE);
		}
		btnSalir.setVisibility(View.VISIBLE);

		datasource.getAllRegs("servicio");
		datasource.getAllRegs("mensaje");
		btnIniciaSesion.setVisibility(View.GONE);
		datasource.create(etUsuario.getText().toString(), "cedula");
	}

	/**
	 * One-second loop on its own thread. While connected with a service under way, it shows
	 * elapsed time, distance to the pickup and the hint, and sends "26" once the time limit
	 * passes. Otherwise it shows the idle or weak-signal status. Whenever the unit is available
	 * with a position, it sends one "02" report each time envia is set.
	 */
	@Override
	public void run() {
		try {

			Calendar c2 = null;
			while (running) {

				if (!v_desconexion) {
					if (v_fechaservicio != null) {
						Calendar c1 = Calendar.getInstance();
						// The service start is parsed only once per service, until noDisponible
						// clears fecha. The substrings read Time.toString's compact layout:
						// four-digit year, month, day, a "T", then hour, minute and second.
						if (fecha == null) {
							c2 = Calendar.getInstance();
							fecha = v_fechaservicio.toString();
							String anio = fecha.substring(0, 4);
							String mes = fecha.substring(4, 6);
							String dia = fecha.substring(6, 8);
							String hora = fecha.substring(9, 11);
							String min2 = fecha.substring(11, 13);
							String seg2 = fecha.substring(13, 15);

							c2.set(Calendar.YEAR, Integer.parseInt(anio));
							c2.set(Calendar.MONTH, Integer.parseInt(mes) - 1);
							c2.set(Calendar.DATE, Integer.parseInt(dia));
							c2.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hora));
							c2.set(Calendar.MINUTE, Integer.parseInt(min2));
							c2.set(Calendar.SECOND, Integer.parseInt(seg2));
						}
						int s = getTimeSpanInSeconds(c1.getTime(), c2.getTime());
						int m = getTimeSpanInMinutes(c1.getTime(), c2.getTime());
						// s holds total seconds and m whole minutes, so this leaves the remaining
						// seconds. For example, 754 s gives m = 12 and s = |720 − 754| = 34, shown
						// as "12:34".
						s = Math.abs((m * 60) - s);
						String min = Integer.toString(m);
						String seg = Integer.toString(s);
						if (s < 10) {
							seg = "0" + seg;
						}
						if (m < 10) {
							min = "0" + min;
						}
						if (v_temporizador != 0) {
							v_transcurrido = ("Tiempo: " + min + ":" + seg
									+ " de " + v_temporizador + " min.");
						} else {
							v_transcurrido = ("Tiempo: " + min + ":" + seg);
						}

						if (v_latitud != 0.0f) {
							v_transcurrido = v_transcurrido
									+ "\nDistancia: "
									+ (int) distance(v_latitud, v_longitud,
											v_latitudServicio, v_longitudServicio)
									+ " mts.";

						} else {
							v_transcurrido = v_transcurrido
									+ "\nSe\ufffdal d\ufffdbil.";
						}
						if (v_servicio) {
							runOnUiThread(new Runnable() {
								public void run() {
									txVLlegaServicio.setText(v_transcurrido
											+ v_pista);
									txVLlegaServicio.setTextColor(getResources()
											.getColor(R.color.color_black));
								}
							});
						}
						// Fires once per service: v_tmax latches until disponible resets it, and a
						// limit of 0 never fires.
						if (m >= v_temporizador && v_temporizador > 0
								&& !v_tmax) {
							networktask.SendDataToNetwork("26");
							v_tmax = true;
							layoutHandler.post(new Runnable() {
								public void run() {
									tiempoMaximo("Tiempo m\ufffdximo del servicio superado. El servicio ha sido enviado a otra Unidad.");
									vibrar.vibrate(1000);
								}
							});
						}
					} else {
						// The idle text shows only when no service is active or pending, including
						// none open in Servicios.
						if (!pendiente && !v_servicio
								&& Servicios.v_servicioPendiente == null) {
							if (v_latitud != 0.0f) {
								runOnUiThread(new Runnable() {
									public void run() {
										v_estado = v_dir + "Unidad Disponible.";
										txVLlegaServicio.setText(v_estado
												+ v_turno);
									}
								});
							} else {
								runOnUiThread(new Runnable() {
									public void run() {
										txVLlegaServicio
												.setText("Unidad No Disponible, Se\ufffdal baja, por favor ubicarse en otro sitio.");
									}
								});
							}
						}
					}
				}
				if (v_disponible && v_latitud != 0.0f) {
					// envia is set by each "16" reply and cleared after one report. The report
					// also requires a positive latitude.
					if (!v_listaPendiente && v_latitud > 0 && envia) {
						networktask.SendDataToNetwork("02|" + round(v_latitud) + "|"
								+ round(v_longitud) + "|" + v_fechaDisponible);
						v_ubicacion = 0;
						envia = false;
					}
					if (!coordenadas) {
						x1 = v_latitud;
						y1 = v_longitud;
						coordenadas = true;
					}
				}

				// An interrupt during this sleep ends the loop for good, since the catch is
				// outside the while.
				Thread.sleep(1000);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The loop notices the flag at its next check, within about a second.
	 */
	public void stopThread() {
		running = false;
	}

	public void startThread() {
		running = true;
		myDAThread = new Thread(this);
		myDAThread.start();
	}

	/**
	 * Haversine great-circle distance in metres on a sphere of radius 6,371,000 m. For example,
	 * two points 0.001° of latitude apart give about 1.745e-5 rad × 6,371,000 ≈ 111 m. It feeds
	 * the 1000 m cancel and 200 m arrival limits.
	 */
	public static double distance(double srcLat, double srcLon, double dstLat,
			double dstLon) {
		final double RADIUS = 6371000;
		double srcLatInRadians = srcLat * (Math.PI / 180);
		double srcLonInRadians = srcLon * (Math.PI / 180);
		double dstLatInRadians = dstLat * (Math.PI / 180);
		double dstLonInRadians = dstLon * (Math.PI / 180);

		double dlat = dstLatInRadians - srcLatInRadians;
		double dlon = dstLonInRadians - srcLonInRadians;

		double a = Float11.pow(Math.sin(dlat / 2), 2) + Math.cos(srcLatInRadians)
				* Math.cos(dstLatInRadians) * Float11.pow(Math.sin(dlon / 2), 2);
		double c = 2 * Float11.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double d = c * RADIUS;

		return d;
	}

	/**
	 * Posts to the UI thread, so background threads can call it. The previous toast is cancelled
	 * first, so a new message replaces the old one instead of queueing behind it.
	 */
	private void toast(final String cadena) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (toast != null) {
					toast.cancel();
				}
				toast = Toast.makeText(DA.this, cadena, Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}

	/**
	 * Completes the current service. The key must have exactly two characters and equal v_clave.
	 * Online, "04" is sent and the final state waits for the reply; offline, state 6 is stored for
	 * validaPendientes. A wrong or short key plays a sound and vibrates, and leaves the service
	 * open.
	 */
	private void cumplir() {
		datasource.updateServtipoCancela("-1");
		if (txtClave.length() == 2) {
			if (v_clave.equals(txtClave.getText().toString())) {
				if (!v_desconexion) {
					confirmando = true;
					networktask.SendDataToNetwork("04|" + v_idServicio + "|"
							+ round(v_latitud) + "|" + round(v_longitud));
					v_ubicacion = 0;
					txtClave.setText("");
				} else {
					datasource.updateServEstado(6);
				}
				noDisponible(false);
			} else {
				Toast.makeText(getApplicationContext(), "Clave incorrecta",
						Toast.LENGTH_LONG).show();
				mpSplash = MediaPlayer.create(getApplicationContext(),
						R.raw.claverrada);
				mpSplash.start();
				vibrar = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vibrar.vibrate(400);
			}

		} else {
			mpSplash = MediaPlayer.create(getApplicationContext(),
					R.raw.claverrada);
			mpSplash.start();
			vibrar = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			vibrar.vibrate(400);
			toast("Clave incompleta");
		}
	}

	/**
	 * "SI" opens this package's store page; "NO" carries on to going available, the same path as
	 * when no update is offered.
	 */
	private void version() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("ACTUALIZACI\ufffdN");
		builder.setMessage("Hay Actualizaci\ufffdn Disponible, desea ACTUALIZAR?");
		builder.setIcon(R.drawable.ic_launcher);
		builder.setCancelable(false);
		builder.setPositiveButton("SI", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));
				startActivity(intent);
			}
		});
		builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				activarGPS();
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * An empty provider list means no location provider is on. The driver is then offered the
	 * location settings screen, and disponible runs right away without waiting for a return from
	 * settings; "NO" closes the application through onDestroy.
	 */
	private void activarGPS() {
		String provider = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		if (provider.equals("")) { // if gps is disabled
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Para detectar su ubicaci\ufffdn, Desea Activar el GPS?")
					.setCancelable(false)
					.setPositiveButton("SI",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Intent intent = new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									startActivity(intent);
									disponible();
								}
							})
					.setNegativeButton("NO",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
									onDestroy();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			disponible();
		}
	}

	/**
	 * Handles a "12" offer line. When the unit is not busy, the line is parsed as site, company,
	 * description, service type and seconds to accept. A sound or speech plays, the phone vibrates
	 * for the whole acceptance window, and preguntaServicio asks the driver. When busy, the offer
	 * is declined at once with "14", the same as pressing No.
	 */
	private void llegaServicio(String v_resultado) {

		if (!v_ocupado) {
			awake();
			v_disponible = false;
			String s = v_resultado;
			// The offer may arrive with an extra "16|" in front; it is stripped so the first token
			// skipped below is always the code.
			if (s.substring(0, 3).equals("16|")) {
				s = s.substring(3);
			}
			StringTokenizer tokens2 = new StringTokenizer(s, "|");
			tokens2.nextToken();
			String sitio = tokens2.nextToken();
			v_ttsDirBarr = sitio;

			// "PUNTO 1" and "PUNTO 2" each have their own clip unless speech is preferred. Other
			// sites play the generic clip, except when speech is preferred and available.
			if (sitio.equals("PUNTO 1")) {
				if (!v_preftts) {
					mpSplash = MediaPlayer.create(getApplicationContext(),
							R.raw.p1);
				}
			} else {
				if (sitio.equals("PUNTO 2")) {
					if (!v_preftts) {
						mpSplash = MediaPlayer.create(getApplicationContext(),
								R.raw.p2);
					}

				} else {
					if (v_preftts) {
						if (!v_tts) {
							mpSplash = MediaPlayer.create(
									getApplicationContext(), R.raw.prueba);
						}
					} else {
						mpSplash = MediaPlayer.create(getApplicationContext(),
								R.raw.prueba);
					}
				}
			}
			String barrio = "\nSITIO: " + sitio;
			String razon_social = tokens2.nextToken();
			String descripcion = tokens2.nextToken();
			v_tipoServicio = tokens2.nextToken();
			// The seconds to accept come from the offer. They set both the vibration length and
			// the countdown in preguntaServicio.
			aceptando = Integer.parseInt(tokens2.nextToken());
			if (mpSplash != null && mpSplash.isPlaying()) {
				mpSplash.stop();
			}
			if (mpSplash != null)
				mpSplash.start();

			vibrar.vibrate(aceptando * 1000);
			// A "0" field means absent and is left out of the text.
			if (descripcion.equals("0")) {
				descripcion = "";
			} else {
				descripcion = "\nDESCRIPCI\ufffdN: " + descripcion;
			}
			if (razon_social.equals("0")) {
				razon_social = "";
			} else {
				razon_social = "\nEMPRESA: " + razon_social;
			}

			String msg = barrio + razon_social + descripcion;
			// GEOPISTA services do not show a service-type line.
			if (!v_tipoServicio.equals("GEOPISTA")) {
				msg = msg + "\nTIPO DE SERVICIO: " + v_tipoServicio;
			}

			if (v_preftts) {
				// Spoken only when speech is both preferred and initialised. Street abbreviations
				// such as "CL " and "CR " are spelled out so the engine reads whole words.
				// replaceAll takes regular expressions, and these patterns contain no special
				// characters.
				if (v_tts) {
					String nuevoMsg = v_ttsDirBarr;
					nuevoMsg = nuevoMsg.replaceAll(" - ", " N\ufffdMERO ");
					nuevoMsg = nuevoMsg.replaceAll(" # ", " N\ufffdMERO ");
					nuevoMsg = nuevoMsg.replaceAll("CL ", "CALLE ");
					nuevoMsg = nuevoMsg.replaceAll("CR ", "CARRERA ");
					nuevoMsg = nuevoMsg.replaceAll("TV ", "TRANSVERSAL ");
					nuevoMsg = nuevoMsg.replaceAll("DG ", "DIAGONAL ");
					nuevoMsg = nuevoMsg.replaceAll("PJ ", "PASAJE ");
					nuevoMsg = nuevoMsg.replaceAll("CJ ", "CALLEJ\ufffdN ");
					nuevoMsg = nuevoMsg.replaceAll("AV ", "AVENIDA ");
					nuevoMsg = nuevoMsg.replaceAll("GEOSERVICIO", "GEO SERVICIO");
					tts.speak(nuevoMsg, TextToSpeech.QUEUE_FLUSH, null);
				}
			}
			preguntaServicio(msg);
		} else {
			if (cdt != null) {
				cdt.cancel();
			}
			networktask.SendDataToNetwork("14" + "|" + round(v_latitud)
					+ "|" + round(v_longitud));
			v_ubicacion = 0;
			if (vibrar != null) {
				vibrar.cancel();
			}
			if (mpSplash != null) {
				mpSplash.stop();
			}
			noDisponible(false);
			flag = false;
			pulsaDisponible=false;
			v_servicio = false;
		}
	}

	/**
	 * Shows the offer with a countdown of aceptando seconds. Accept sends "12", decline sends "14"
	 * and returns the unit to idle, and timeout sends "15". flag stays true while the offer is
	 * unanswered, and onFinish acts only if it is still true and no service became active.
	 */
	private void preguntaServicio(final String msg) {

		flag = true;
		if (dlg != null) {
			dlg.dismiss();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false)
				.setTitle("Nuevo Servicio, desea aceptarlo?")
				.setPositiveButton("ACEPTAR", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						cdt.cancel();
						networktask.SendDataToNetwork("12|" + round(v_latitud)
								+ "|" + round(v_longitud));
						v_ubicacion = 0;
						dialog.dismiss();
						vibrar.cancel();
						if (mpSplash != null) {
							mpSplash.stop();
						}
						flag = false;
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						cdt.cancel();
						networktask.SendDataToNetwork("14" + "|" + round(v_latitud)
								+ "|" + round(v_longitud));
						v_ubicacion = 0;

						dialog.dismiss();
						if (vibrar != null) {
							vibrar.cancel();
						}

						if (mpSplash != null) {
							mpSplash.stop();
						}
						noDisponible(true);
						flag = false;
						pulsaDisponible=false;
						v_servicio = false;
					}
				});
		final AlertDialog alert = builder.create();
		final ScrollView s_view = new ScrollView(getApplicationContext());
		final TextView t_view = new TextView(getApplicationContext());
		t_view.setPadding(30, 5, 20, 10);
		t_view.setBackgroundColor(Color.WHITE);
		t_view.setTextColor(Color.BLACK);
		t_view.setTextSize(v_tamanoFuente);
		s_view.addView(t_view);
		alert.setView(s_view);
		alert.show();
		// getButton returns a button only after show, which is why styling comes after it.
		Button a = alert.getButton(DialogInterface.BUTTON_POSITIVE);
		if (a != null) {
		  a.setBackgroundResource(R.drawable.btn_yellow);
		}

		cdt = new CountDownTimer(aceptando * 1000, 1000) {

			public void onTick(long millisUntilFinished) {
				// Below ten seconds the count gets a leading zero. For example, 9500 ms left shows
				// "00:09". At "01" both buttons are disabled so a last-moment press cannot race
				// the timeout.
				if (millisUntilFinished / 1000 < 10) {
					String secs = "0" + millisUntilFinished / 1000;
					t_view.setText(msg + "\nTiempo para aceptar: 00:"
							+ secs + " segs");
					if (secs.equals("01")) {
						alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
						alert.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
					}
				} else {
					t_view.setText(msg + "\nTiempo para aceptar: 00:"
							+ millisUntilFinished / 1000 + " segs");
				}
			}

			public void onFinish() {
				if (!v_servicio && flag) {
					alert.dismiss();
					networktask.SendDataToNetwork("15" + "|" + round(v_latitud)
							+ "|" + round(v_longitud));
					v_ubicacion = 0;
					txVLlegaServicio.setText("Unidad No Disponible.");
					pulsaDisponible=false;
					callAlertBox
							.showMyAlertBox("Tiempo agotado.\nEl servicio no ha sido aceptado");
					noDisponible(true);
					flag = false;
				}
			}
		}.start();
	}

	/**
	 * Parses a full service record: a skipped leading code, key, id, address, district, pickup
	 * latitude and longitude, eleven text fields and the time limit in minutes. StringTokenizer
	 * skips empty fields, so every field must be present and "0" stands for absent. The method
	 * also sets v_clave, v_idServicio, the pickup point, v_temporizador and servicio, and returns
	 * the display text.
	 */
	private String servicioAceptado(String cadena) {
		StringTokenizer tokens = new StringTokenizer(cadena, "|");
		v_resultado = null;
		tokens.nextToken();
		v_clave = tokens.nextToken();
		v_idServicio = tokens.nextToken();
		String v_direccion = tokens.nextToken();
		String v_barrio = tokens.nextToken();

		v_latitudServicio = Double.valueOf(tokens.nextToken());
		v_longitudServicio = Double.valueOf(tokens.nextToken());

		String v_apto = tokens.nextToken();
		String v_bloque = tokens.nextToken();
		String v_indicacion = tokens.nextToken();
		String v_unidad = tokens.nextToken();
		String v_manzana = tokens.nextToken();
		String v_lugar = tokens.nextToken();
		String v_casa = tokens.nextToken();
		String v_descripcion = tokens.nextToken();
		String v_nombre = tokens.nextToken();
		String v_tipo_servicio = tokens.nextToken();
		String v_razonsocial = tokens.nextToken();
		v_temporizador = Integer.parseInt(tokens.nextToken());
		String msg = "Direcci\ufffdn: " + v_direccion;
		if (!v_barrio.equals("0")) {
			msg = msg + "\nBarrio: " + v_barrio;
		}
		if (!v_apto.equals("0")) {
			msg = msg + "\nApto: " + v_apto;
		}
		if (!v_bloque.equals("0")) {
			msg = msg + "\nBloque: " + v_bloque;
		}
		if (!v_indicacion.equals("0")) {
			// An indication that contains "@" is shown only when it also contains a space.
			int a = v_indicacion.indexOf("@");
			if (a == -1) {
				msg = msg + "\nIndicaci\ufffdn: " + v_indicacion;
			} else {
				int a1 = v_indicacion.indexOf(" ");
				if (a1 != -1) {
					msg = msg + "\nIndicaci\ufffdn: " + v_indicacion;
				}
			}
		}
		if (!v_unidad.equals("0")) {
			msg = msg + "\nUnidad: " + v_unidad;
		}
		if (!v_manzana.equals("0")) {
			msg = msg + "\nManzana: " + v_manzana;
		}
		if (!v_lugar.equals("0")) {
			msg = msg + "\nLugar: " + v_lugar;
		}
		if (!v_casa.equals("0")) {
			msg = msg + "\nCasa: " + v_casa;
		}
		if (!v_descripcion.equals("0")) {
			msg = msg + "\nDescripci\ufffdn: " + v_descripcion;
		}
		if (!v_nombre.equals("0")) {
			msg = msg + "\nNombre: " + v_nombre;
		}
		if (!v_tipo_servicio.equals("0")) {
			msg = msg + "\nServicio: " + v_tipo_servicio;
		}
		if (!v_razonsocial.equals("0")) {
			msg = msg + "\nRaz\ufffdn Social: " + v_razonsocial;
		}

		// Companion markers are cleared and camera following resumed, so the view returns to the
		// unit for the new service.
		for (int i = 0; i < markadores_companeros.size(); i++) {
			markadores_companeros.get(i).remove();
		}
		markadores_companeros.clear();
		v_acompanar = true;
		servicio = msg;
		return msg;
	}

	/**
	 * Tries to make the unit available. It does nothing while a service is active or the unit is
	 * already available, and refuses while a confirmation is pending or the battery is at 5 or
	 * below without charging. A level of -1, before the battery broadcast arrives, counts as low.
	 * Otherwise it resets per-service flags and, when online, either sends "16" with the position
	 * and server address or restores a locally pending service.
	 */
	private void disponible() {

		v_ocupado = false;

		if (v_servicio) {
			btnDisponible.setVisibility(View.GONE);
			btnSalir.setVisibility(View.GONE);

		} else {

			if (!v_disponible) {

				if (confirmando) {
					toast("Confirmando servicio, intenta nuevamente");
				} else {
				// The idle layout is restored first so each branch below starts from the same
				// screen.
				noDisponible(false);
					if (level <= 5 && isCharging == false) {
						AlertDialog.Builder builder2 = new AlertDialog.Builder(
								DA.this);
						builder2.setMessage(
								"Imposible Continuar, el nivel de su bater\ufffda es muy Bajo ("
										+ level + "%)")
								.setCancelable(false)
								.setTitle("Advertencia")
								.setPositiveButton("OK",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.dismiss();
											}
										});
						AlertDialog alert2 = builder2.create();
						alert2.show();
						vibrar = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
						vibrar.vibrate(400);

					} else {
						coordenadas = false;
						pendiente = false;
						v_tmax = false;
						txVLlegaServicio.setText("");

						if (!v_desconexion) {
							String v_pendiente = datasource.validaPendientes();
							if (v_pendiente.equals("|||")) {
								toast("Validando...");
								networktask.SendDataToNetwork("16|"
										+ round(v_latitud) + "|"
										+ round(v_longitud) + "|" + v_ip + "|"
										+ v_puerto);
								v_ubicacion = 0;
								v_listaPendiente = false;

							} else {
								pendiente = true;
								mpSplash = MediaPlayer.create(
										getApplicationContext(), R.raw.ding);
								mpSplash.start();
								vibrar = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
								vibrar.vibrate(400);

								toast("Hay Servicio(s) pendiente(s) por Confirmar.");

								// Drops the text up to the first "|" so the rest lines up with
								// servicioAceptado, which skips one leading token.
								v_pendiente = v_pendiente.substring(v_pendiente
										.indexOf("|") + 1);

								txVLlegaServicio.setText("***PENDIENTE***\n"
										+ servicioAceptado(v_pendiente));
								txVLlegaServicio
								.setVisibility(android.view.View.VISIBLE);
								btnTurno.setVisibility(android.view.View.GONE);
								btnDisponible
										.setVisibility(android.view.View.GONE);
								btnSalir.setVisibility(android.view.View.GONE);
								btnNoDisponible
										.setVisibility(android.view.View.GONE);

								// For GEOPISTA services the key is preset to "99" and the key box
								// stays hidden.
								if (v_pendiente.indexOf("GEOPISTA") > -1) {
									txtClave.setText("99");
								} else {
									txtClave.setVisibility(android.view.View.VISIBLE);
								}
								// Cumplir, cancelar y rechazar
								btnCumplir
										.setVisibility(android.view.View.VISIBLE);
								btnCancelar
										.setVisibility(android.view.View.VISIBLE);
								btnRechazar
										.setVisibility(android.view.View.VISIBLE);
							}
						} else {
							Toast.makeText(
									getApplicationContext(),
									"Imposible continuar, Realizando Reconexi\ufffdn",
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * Ends any service or availability locally. It clears the turn and hint text, the timer state
	 * and the service flags, shows only the available and exit buttons, clears every map marker
	 * and re-centres the camera. sonar decides whether the phone vibrates. This method sends
	 * nothing to the server.
	 */
	private void noDisponible(Boolean sonar) {
		v_turno = "";
		v_pista = "";
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(txtClave.getWindowToken(), 0);

		v_disponible = false;
		v_servicio = false;
		v_temporizador = 0;
		v_fechaservicio = null;
		fecha = null;
		btnDisponible.setVisibility(android.view.View.VISIBLE);
		btnSalir.setVisibility(android.view.View.VISIBLE);
		tvTimer.setVisibility(android.view.View.GONE);
		btnMsgPredo.setVisibility(android.view.View.GONE);
		btnPredeterminado.setVisibility(android.view.View.GONE);
		btnRechazar.setVisibility(android.view.View.GONE);
		btnEnviarMsg.setVisibility(android.view.View.GONE);
		btnBorrarMsg.setVisibility(android.view.View.GONE);
		txtMensaje.setVisibility(android.view.View.GONE);
		radioGroupPredo.setVisibility(android.view.View.GONE);
		txtClave.setVisibility(android.view.View.GONE);
		btnCumplir.setVisibility(android.view.View.GONE);
		btnPista.setVisibility(android.view.View.GONE);
		btnCancelar.setVisibility(android.view.View.GONE);
		btnFrente.setVisibility(android.view.View.GONE);
		btnTurno.setVisibility(android.view.View.GONE);
		btnNoDisponible.setVisibility(android.view.View.GONE);
		txVLlegaServicio.setVisibility(android.view.View.GONE);
		if (sonar) {
			vibrar = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			vibrar.vibrate(400);
		}
		myMap.clear();
		updateBearing(300);
	}

	/**
	 * Absolute difference in whole seconds, so the argument order does not matter.
	 * getTimeSpanInMinutes rounds that value down to whole minutes.
	 */
	public static int getTimeSpanInSeconds(Date d1, Date d2) {
		return (int) Math.abs((d1.getTime() - d2.getTime()) / 1000);
	}

	public static int getTimeSpanInMinutes(Date d1, Date d2) {
		return getTimeSpanInSeconds(d1, d2) / 60;
	}

	private void tiempoMaximo(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg)
				.setCancelable(false)
				.setTitle("Advertencia")
				.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Builds the two action-bar submenus. Their item titles are the keys that
	 * onOptionsItemSelected compares, so a renamed item must be renamed there too. "Panico"
	 * appears in the menu only when the panic button preference is off.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		/********************************************************/
		// ACTIONS

		SubMenu subMenu1 = menu.addSubMenu("Action Item");

		subMenu1.add("Enviar Mensaje");
		subMenu1.add("Mensaje Grupal");
		subMenu1.add("Trazar Ruta");
		if (!v_prefPanico) {
			subMenu1.add("Panico");
		}
		subMenu1.add("Companeros");
		subMenu1.add("Salir");

		MenuItem subMenu1Item = subMenu1.getItem();
		subMenu1Item.setTitle("Acciones");
		subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		/********************************************************/
		// OPCIONES
		SubMenu subMenu2 = menu.addSubMenu("Action Item");
		subMenu2.add("Mensajes");
		subMenu2.add("Servicios");
		subMenu2.add("Cambiar Mapa");
		subMenu2.add("Info");
		subMenu2.add("Configuracion");
		subMenu2.add("Acerca de...");
		subMenu2.add("Referido por:");
		MenuItem subMenu2Item = subMenu2.getItem();
		subMenu2Item.setTitle("Opciones");
		subMenu2Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		/********************************************************/

		return (super.onCreateOptionsMenu(menu));
	}

	/**
	 * Dispatches menu items by title. Before login, only "Acciones" and "Salir" work and the
	 * method returns false. Every call first re-enables the turn button.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		btnTurno.setEnabled(true);
		boolean handled;
		if (!v_autenticado && !item.getTitle().equals("Acciones")
				&& !item.getTitle().equals("Salir")) {
			callAlertBox.showMyAlertBox("Debes presionar el boton *Iniciar Sesion*");
			handled = false;
		} else {
			if (item.getTitle().equals("Salir")) {
				// Leaving is refused while a service is active or a pending one is shown.
				if (v_servicio || pendiente) {
					callAlertBox
							.showMyAlertBox("Imposible salir.\n Hay Servicio por Cumplir!");
				} else {
					salir();
				}
			} else {
				if (item.getTitle().equals("Acciones")) {

				} else {
					if (item.getTitle().equals("Mensaje Grupal")) {
						networktask.SendDataToNetwork("38|");
					} else {
						if (item.getTitle().equals("Opciones")) {
							if (vibrar != null) {
								vibrar.cancel();
							}
							if (mpSplash != null) {
								mpSplash.stop();
							}
						} else {
							if (item.getTitle().equals("Mensajes")) {
								Intent intent = new Intent(
										getApplicationContext(),
										Mensajes.class);
								startActivity(intent);
							} else {
								if (item.getTitle().equals("Servicios")) {
									Intent intent = new Intent(
											getApplicationContext(),
											Servicios.class);
									startActivity(intent);
								} else {
									if (item.getTitle().equals("Info")) {
										Intent intent = new Intent(
												getApplicationContext(),
												Info.class);
										startActivity(intent);
									} else {
										if (item.getTitle().equals(
												"Configuracion")) {
											Intent intent = new Intent(
													getApplicationContext(),
													Configuracion.class);
											startActivity(intent);
										} else {
											if (item.getTitle().equals(
													"Cambiar Mapa")) {
												if (myMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
													myMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
												} else {
													myMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
												}
											} else {
												if (item.getTitle().equals(
														"Acerca de...")) {
													callAlertBox
															.showMyAlertBoxMsg(getResources()
																	.getString(
																			R.string.app_name)
																	+ " es una aplicaci\ufffdn desarrollada por Acme S.A.S.\n"
																	+ "2.015 Derechos Reservados.\n"
																	+ "Versi\ufffdn "
																	+ versionNumber
																	+ ".\n"
																	+ "www.taxi.example");
												} else {
													if (item.getTitle()
															.equals("Enviar Mensaje")) {
														// The unit field takes at most 6 digits and the text
														// at most 140 characters. "29|unit|text|company|" is
														// sent only when both are non-blank after trimming.
														AlertDialog.Builder alert = new AlertDialog.Builder(
																this);
														alert.setTitle("Envio de Mensaje:");
														LinearLayout lila1 = new LinearLayout(
																this);
														lila1.setOrientation(LinearLayout.VERTICAL);
														final EditText input = new EditText(
																this);
														InputFilter[] FilterArray = new InputFilter[1];
														FilterArray[0] = new InputFilter.LengthFilter(
																6);
														input.setFilters(FilterArray);
														input.setHint("Movil");
														input.setInputType(InputType.TYPE_CLASS_NUMBER);
														final EditText input1 = new EditText(
																this);
														InputFilter[] FilterArray1 = new InputFilter[1];
														FilterArray1[0] = new InputFilter.LengthFilter(
																140);
														input1.setFilters(FilterArray1);
														input1.setHint("Mensaje (140 caracteres max.)");
														input1.setLines(3);
														lila1.addView(input);
														lila1.addView(input1);
														alert.setView(lila1);
														alert.setPositiveButton(
																"OK",
																new DialogInterface.OnClickListener() {
																	public void onClick(
																			DialogInterface dialog,
																			int whichButton) {
																		String t1 = input
																				.getText()
																				.toString()
																				.trim();
																		String t2 = input1
																				.getText()
																				.toString()
																				.trim();
																		if (!t1.equals("")
																				&& !t2.equals("")) {
																			networktask
																					.SendDataToNetwork("29|"
																							+ t1
																							+ "|"
																							+ t2
																							+ "|"
																							+ v_codEmpresa
																							+ "|");
																		}
																	}
																});

														alert.setNegativeButton(
																"Cancelar",
																new DialogInterface.OnClickListener() {
																	public void onClick(
																			DialogInterface dialog,
																			int whichButton) {
																		// Canceled.
																	}
																});
														alert.show();
													} else {

														if (item.getTitle()
																.equals("Companeros")) {
															// This request sends unrounded coordinates, unlike
															// most commands; the "31" reply draws the other
															// units.
															networktask
																	.SendDataToNetwork("31|"
																			+ v_latitud
																			+ "|"
																			+ v_longitud);
															toast("Solicitando posiciones");
														} else {
															if (item.getTitle()
																	.equals("Trazar Ruta")) {
																// Routing to the pickup needs an active service.
																// When no app handles the navigation URI, its store
																// page opens instead.
																if (v_servicio) {
																	try {
																		String url = "waze://?ll="
																				+ v_latitudServicio
																				+ ","
																				+ v_longitudServicio
																				+ "&z=10&navigate=yes";
																		Intent intent = new Intent(
																				Intent.ACTION_VIEW,
																				Uri.parse(url));
																		startActivity(intent);
																	} catch (ActivityNotFoundException ex) {
																		Intent intent = new Intent(
																				Intent.ACTION_VIEW,
																				Uri.parse("market://details?id=com.waze"));
																		startActivity(intent);
																	}
																} else {
																	callAlertBox
																			.showMyAlertBox("Disponible cuando tengas un servicio");
																}

															} else {
																if (item.getTitle()
																		.equals("Panico")) {
																	panico();
																} else {
																	if (item.getTitle()
																			.equals("Referido por:")) {
																		AlertDialog.Builder alert = new AlertDialog.Builder(
																				mContext);

																		final EditText input = new EditText(
																				mContext);
																		input.setHint("Si te refiere un Taxista, ingresa la PLACA, si es una asesor de Gotaxi! ingresa la CÉDULA");
																		input.setText("");
																		alert.setView(input);
																		alert.setPositiveButton(
																				"Ingresar",
																				new DialogInterface.OnClickListener() {
																					public void onClick(
																							DialogInterface dialog,
																							int whichButton) {
																						// The send is posted to the main looper, so it runs
																						// after the dialog's click handling returns.
																						Handler handler = new Handler(
																								Looper.getMainLooper());
																						handler.post(new Runnable() {
																							public void run() {
																								toast("Enviando Referido");
																								networktask
																										.SendDataToNetwork("77|"
																												+ input.getText()
																														.toString()
																												+ "|"
																												+ v_codEmpresa);
																							}
																						});
																					}
																				});
																		alert.show();
																	} else {
																		toast("Got click: "
																				+ item.getTitle());
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			handled = true;
		}
		return handled;
	}

	/**
	 * Returning false keeps the map's default marker behaviour after the service details are
	 * shown.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		if (!servicio.equals("")) {
			callAlertBox.showMyAlertBoxServicio(servicio);
		}
		return false;
	}

	/**
	 * Marks the unit busy. It sends "03" with the position and returns to idle, and v_ocupado then
	 * makes llegaServicio decline offers until disponible runs again. It does nothing while a
	 * service is active.
	 */
	private void ocupado(Boolean suene) {
		if (!v_servicio) {
			pulsaDisponible=false;
			btnTurno.setEnabled(true);
			btnNoDisponible.setVisibility(android.view.View.GONE);
			networktask.SendDataToNetwork("03|" + round(v_latitud) + "|"
					+ round(v_longitud));
			noDisponible(suene);
			v_ocupado = true;
		}
	}

	/**
	 * Registers an unconfigured device over HTTP. It posts form code 17 with the device id,
	 * account email and package name, and reads back a "|" line whose second field is the unit
	 * number. A positive number replaces the stored unit, identifier, address and port, and a
	 * dialog offers to leave the application. Otherwise a web view screen opens. No socket is
	 * opened here.
	 */
	private class AsyncCallWS extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				final String url;
				// These two hosts use an alternate path with a test flag; every other host uses
				// the normal path.
				if (v_ip.equals("192.168.0.91")
						|| v_ip.equals("192.168.43.236")) {
					url = "http://" + v_ip + "/DA2/GeoCabCall/logica.php?prueba=SI";
				} else {
					url = "http://" + v_ip + "/DA/GeoCabCall/logica.php";

				}
				Log.i("conectate", "Sin identificador");
				Log.i("conectate", url);
				final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						4);
				nameValuePairs.add(new BasicNameValuePair("oculto", "17"));
				nameValuePairs.add(new BasicNameValuePair("imei", v_mac));
				nameValuePairs.add(new BasicNameValuePair("correo", email));
				nameValuePairs.add(new BasicNameValuePair("package",
						getApplicationContext().getPackageName()));
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(url);
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent()));
				String line = "";
				StringBuffer stringBuffer = new StringBuffer("");
				while ((line = bufferedReader.readLine()) != null) {
					stringBuffer.append(line);
				}
				bufferedReader.close();
				String respuesta = stringBuffer.toString().trim();
				Log.i("conectate", "Ingresando identificador " + respuesta);
				StringTokenizer tokens = new StringTokenizer(respuesta, "|");
				tokens.nextToken();
				String msg = tokens.nextToken();

				v_titulo = msg;

				// A non-numeric second field throws NumberFormatException, which neither catch
				// handles.
				if (Integer.parseInt(msg) > 0) {
					datasource.deleteTipo("unidad");
					datasource.deleteTipo("identificador");
					datasource.deleteTipo("ip");
					datasource.deleteTipo("puerto");

					datasource.createRegistro(msg, "unidad", 0);
					String ident = tokens.nextToken();
					datasource.createRegistro(ident, "identificador", 0);
					String ip = tokens.nextToken();
					datasource.createRegistro(ip, "ip", 0);
					String puerto = tokens.nextToken();
					datasource.createRegistro(puerto, "puerto", 0);
					layoutHandler.post(new Runnable() {
						public void run() {
							AlertDialog.Builder ad = new AlertDialog.Builder(
									DA.this);
							ad.setCancelable(true);
							ad.setMessage("Configurando Unidad " + v_titulo + ".");
							ad.setNegativeButton("Salir de Aplicación",
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog, int id) {
											onDestroy();
										}
									});
							ad.show();
						}
					});
				} else {
					Intent intent = new Intent(mContext, webview.class);
					startActivity(intent);

				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(Void result) {
		}
	}

	/**
	 * Owns one socket connection. doInBackground connects, greets, optionally logs in again,
	 * replays a pending service and then blocks on reads; each chunk goes to onProgressUpdate on
	 * the UI thread. The task returns true when an exception ended it and false when the server
	 * closed the stream. Either way, the finally block marks the line disconnected so the watchdog
	 * reconnects.
	 */
	public class NetworkTask extends AsyncTask<Void, byte[], Boolean> {
		InputStream nis;
		OutputStream nos;
		// this task's own connection: nsocket passes to the next task on a reconnection
		Socket socket;
		String ip;
		String prt;
		String data = "";
		String resto = "";

		public NetworkTask(String i, String p) {
			ip = i;
			prt = p;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			try {
				Log.i("AsyncTask", "doInBackground: Creating socket");
				// Conecta con la ip puerto nuestra
				SocketAddress sockaddr = new InetSocketAddress(ip,
						Integer.parseInt(prt));
				// The static field and the task's own field point to the same new socket.
				// conectate later closes the static one to wake this task's read.
				nsocket = socket = new Socket();
				// Hacemos Conexion !
				nsocket.connect(sockaddr);

				if (nsocket.isConnected()) {
					nis = nsocket.getInputStream();
					nos = nsocket.getOutputStream();
					Log.i("AsyncTask", "doInBackground: Socket created, streams assigned");
					v_desconexion = false;

					// The identifier is a double, so its text is split at the decimal point. For
					// example, 1234.0 sends "1234".
					StringTokenizer tokens = new StringTokenizer(""
							+ v_identificador, ".");
					networktask.SendDataToNetwork("00|" + tokens.nextToken()
							+ "|" + v_codEmpresa + "|" + email);
					if (etUsuario.getText().length() != 0
							&& etClave.getText().length() != 0) {
						// Only a login the driver already attempted is resent, so a reconnection
						// keeps the session without a new button press.
						if (v_iniciasesion) {
							networktask.SendDataToNetwork("19|"
									+ etUsuario.getText().toString() + "|"
									+ etClave.getText().toString() + "|"
									+ v_codEmpresa);

						}
					}
					layoutHandler.post(new Runnable() {
						public void run() {
							btnIniciaSesion.setVisibility(View.VISIBLE);
							setTitle(v_titulo);
							btnIniciaSesion.setEnabled(true);
							if (!primera) {
								vibrar = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
								vibrar.vibrate(400);
							}
							primera = false;
						}
					});
					// A service finished while offline is reported as soon as a line is up.
					String v_pendiente = datasource.validaPendientes();
					if (!v_pendiente.equals("|||")) {
						validaPendientes(v_pendiente);
					}

					// Chunks of up to 4096 bytes do not match message boundaries. onProgressUpdate
					// rebuilds whole lines from them.
					byte[] buffer = new byte[4096];
					int read = nis.read(buffer, 0, 4096); // This is
															// blocking
					while (read != -1) {
						byte[] tempdata = new byte[read];
						System.arraycopy(buffer, 0, tempdata, 0, read);
						publishProgress(tempdata);
						read = nis.read(buffer, 0, 4096); // This is
															// blocking
					}
				}

			} catch (IOException e) {
				v_segundosReconexion = 0;
				layoutHandler.post(new Runnable() {
					public void run() {
						toast("Se ha detectado una desconexi\ufffdn, Generando reconexi\ufffdn...");
						// a task that conectate replaced leaves the new line's state alone
						if (!isCancelled()) {
							v_desconexion = true;
						}
						if (v_servicio) {

						} else {
							if (iniciaSesion) {
								noDisponible(false);
							}

						}
						if (!v_autenticado) {
							btnIniciaSesion.setVisibility(View.VISIBLE);
							btnSalir.setVisibility(View.GONE);
							btnDisponible.setVisibility(View.GONE);
						}
					}
				});
				Log.i("AsyncTask", "doInBackground: IOException");
				result = true;
				v_desconexion = true;
			} catch (Exception e) {
				layoutHandler.post(new Runnable() {
					public void run() {
						toast("Se ha detectado una desconexi\ufffdn, Generando reconexi\ufffdn...");
						if (iniciaSesion) {
							noDisponible(true);
						}
						v_segundosReconexion = 0;
					}
				});
				Log.i("AsyncTask", "doInBackground: Exception");
				result = true;
				v_desconexion = true;
			} finally {
				try {
					if (nis != null) {
						nis.close();
					}
					if (nos != null) {
						nos.close();
					}
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.i("AsyncTask", "doInBackground: Finished");
				// A negative countdown is moved to the full period, so the watchdog display never
				// shows more than reconector seconds.
				if (v_segundosReconexion < 0) {
					v_segundosReconexion = reconector;

				}
				// Every path ends disconnected, so the watchdog always starts a new connection
				// after this task ends.
				v_desconexion = true;
			}
			return result;
		}

		/**
		 * Appends the newline that ends each protocol message and writes it on the calling thread;
		 * callers include the UI thread, the run loop, a timer and this task's background thread.
		 * While disconnected, the command is dropped, not queued. An unconnected socket triggers
		 * conectate instead, and any write failure marks the line disconnected.
		 */
		public void SendDataToNetwork(String cmd) { // You run this from the
			// main thread.
			c_alive = 0;
			if (!v_desconexion) {
				String logCmd = cmd;
				try {
					cmd += "\n";
					// the login command carries the password, keep it out of the log
					logCmd = cmd.startsWith("19|") ? "19|***" : cmd;
					if (nsocket.isConnected()) {

						Log.i("AsyncTask", "SendDataToNetwork: ENVIANDO: "
								+ logCmd);
						nos.write(cmd.getBytes());
					} else {
						conectate();
					}
				} catch (Exception e) {
					Log.i("AsyncTask",
							"SendDataToNetwork: Message send failed. "
									+ e.toString() + " " + logCmd);
					v_desconexion = true;
				}
			}
		}

		/*********************************** TOKENS ***************************************/
		@SuppressLint("DefaultLocale")
		@Override
		protected void onProgressUpdate(byte[]... values) {
			if (values.length > 0) {
				if (otraActividad != null) {
					otraActividad.finish();
					otraActividad = null;
				}
				// a line cut by the read waits in resto for the read that ends it
				data = resto + new String(values[0]);
				resto = data.substring(data.lastIndexOf("\n") + 1);
				StringTokenizer stOR = new StringTokenizer(data.substring(0,
						data.length() - resto.length()), "\n");
				int orCount = stOR.countTokens();
				String t1;
				for (int ji = 0; ji < orCount; ji++) {
					data = stOR.nextToken();
					data = data.replace("\n", "");
					v_resultado = data;

					final StringTokenizer tokens = new StringTokenizer(data, "|");
					String codigo = tokens.nextToken();

					// Login reply. A value of 1 means success: it stores the company code,
					// requests geofences with "43", requests stored services with "RS" when none
					// exist locally, returns to availability if the driver had gone available, and
					// reports the version code with "40". A value of 0 means a failed login and 2
					// a driver already logged in on another unit.
					if (codigo.equals("19")) {
						t1 = tokens.nextToken();
						if (t1.equals("1")) {
							// Inicio exitoso
							timerHandler.post(new Runnable() {
								@Override
								public void run() {
									tvTimer.setVisibility(View.GONE);
								}
							});
							v_codEmpresa = tokens.nextToken();
							networktask.SendDataToNetwork( "43|");

							IniciaSesion();

							if (datasource.cantServicios() == 0) {
								networktask.SendDataToNetwork("RS");
							}
							// Si inicia sesion y estaba en disponible
							if (pulsaDisponible) {
								disponible();
							}

							// Trae version app
							try {
								PackageInfo pinfo = getPackageManager().getPackageInfo(
									    getPackageName(), 0);
								versionNumber = pinfo.versionCode;
								networktask.SendDataToNetwork("40|"+versionNumber);

							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}
						} else {
							if (t1.equals("0")) {
								// Inicio errado.
								btnIniciaSesion.setVisibility(View.VISIBLE);
								Toast.makeText(getApplicationContext(),
										"Inicio Errado", Toast.LENGTH_LONG)
										.show();
								mpSplash = MediaPlayer.create(
										getApplicationContext(),
										R.raw.desconexion);
								mpSplash.start();
								vibrar = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
								vibrar.vibrate(400);
								v_autenticado = false;
							} else {
								if (t1.equals("2")) {
									btnIniciaSesion.setVisibility(View.VISIBLE);
									btnDisponible.setVisibility(View.GONE);
									toast("Usuario Autenticado en otra Unidad");
									mpSplash = MediaPlayer.create(
											getApplicationContext(),
											R.raw.desconexion);
									mpSplash.start();
									vibrar = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
									vibrar.vibrate(400);
									v_autenticado = false;
								}
							}
						}
					} else {
						// Server message with an id. Subtype "25" asks for the position and "27"
						// means the customer cancelled the service; any other subtype is stored
						// and shown. Every case is acknowledged with "07|id", and the message list
						// is reloaded.
						if (codigo.equals("06")) {
							String msg = tokens.nextToken();
							v_idmensaje = tokens.nextToken();
							// Si llega el mensaje de ubicacion actual
							if (msg.equals("25")) {
								// with no fix yet there is no position to answer with
								if (mLocationClient.getLastLocation() != null) {
									ubicacion = mLocationClient.getLastLocation()
											.getLatitude()
											+ "|"
											+ mLocationClient.getLastLocation()
													.getLongitude()
											+ "|"
											+ (int) mLocationClient
													.getLastLocation().getSpeed()
											+ "|"
											+ (int) mLocationClient
													.getLastLocation()
													.getAccuracy();

									networktask.SendDataToNetwork("25|" + ubicacion);
								}

								v_ubicacion = 0;
							} else {
								if (msg.equals("27")) {
									awake();
									servicio = "";
									confirmando = false;
									pulsaDisponible=false;
									pendiente = false;
									if (dlg != null) {
										dlg.dismiss();
									}
									callAlertBox
											.showMyAlertBox("Servicio Cancelado por Usuario: Confirmado");
									datasource
											.updateServtipoCancela("5");
									datasource.updateServEstado(5);
									v_cancelado = true;
									Servicios.srv.clear();
									datasource.updateRegistros("servicio");
									datasource.getAllRegs("servicio");
									if (Servicios.ad != null) {
										((BaseAdapter) Servicios.ad)
												.notifyDataSetChanged();
									}
									noDisponible(true);
								} else {
									// Si llega un mensaje
									awake();
									// The local timestamp is built as year-month-day with
									// two-digit month and day, then the hour, minutes and seconds
									// from Time.format.
									Time v_fechamensaje = new Time(
											Time.getCurrentTimezone());
									v_fechamensaje.setToNow();
									String v_fecha = v_fechamensaje.year + "-";
									if (v_fechamensaje.month + 1 < 10) {
										v_fecha += "0" + (v_fechamensaje.month + 1);
									} else {
										v_fecha += (v_fechamensaje.month + 1);
									}
									v_fecha += "-";
									if (v_fechamensaje.monthDay < 10) {
										v_fecha += "0" + v_fechamensaje.monthDay;
									} else {
										v_fecha += v_fechamensaje.monthDay;
									}
									v_fecha += " "
											+ v_fechamensaje
													.format("%k:%M:%S");
									datasource.createRegistro(msg + "|"
											+ v_idmensaje + "|" + v_fecha,
											"mensaje", 2);
									// The vibration and sound play only while v_sonando is false,
									// and it is set here. Messages containing the panic prefix use
									// the siren clip.
									if (!v_sonando) {
										v_sonando = true;
										vibrar = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
										vibrar.vibrate(2000);
										if (msg.contains("PANICO: UNIDAD ")) {
											mpSplash = MediaPlayer.create(
													getApplicationContext(),
													R.raw.siren);

										} else {
											mpSplash = MediaPlayer
													.create(getApplicationContext(),
															R.raw.mensaje);
										}
										mpSplash.start();
									}
									if (dlg != null) {
										dlg.dismiss();
									}
									callAlertBox.showMyAlertBoxMsg(msg);

								}
							}
							networktask.SendDataToNetwork("07|" + v_idmensaje);
							v_idmensaje = null;

							datasource.updateRegistros("mensaje");
							Mensajes.msg.clear();
							datasource.getAllRegs("mensaje");
							if (Mensajes.ad != null) {
								((BaseAdapter) Mensajes.ad)
										.notifyDataSetChanged();
							}
						} else {
							// "10" confirms a rejection (state 4), and "05" confirms a replayed
							// pending service using the state validaPendientes prepared. Both
							// release the confirmation lock and refresh the service list.
							if (codigo.equals("10")) {
								servicio = "";
								confirmando = false;
								pulsaDisponible=false;
								pendiente = false;
								toast("Servicio Rechazado por el Taxista Confirmado");
								datasource.updateServEstado(4);

								Servicios.srv.clear();
								datasource.updateRegistros("servicio");
								datasource.getAllRegs("servicio");
								if (Servicios.ad != null) {
									((BaseAdapter) Servicios.ad)
											.notifyDataSetChanged();
								}
							} else {
								if (codigo.equals("05")) {
									servicio = "";
									confirmando = false;
									pulsaDisponible=false;
									pendiente = false;
									toast("Servicio Pendiente Confirmado");
									datasource
											.updateServEstado(v_estadoPendiente);
									v_estadoPendiente = 1;

									Servicios.srv.clear();
									datasource.updateRegistros("servicio");
									datasource.getAllRegs("servicio");
									if (Servicios.ad != null) {
										((BaseAdapter) Servicios.ad)
												.notifyDataSetChanged();
									}
								} else {

									// New unit number and identifier pushed by the server. They
									// are stored only when the number is positive.
									if (codigo.equals("01")) {
										t1 = tokens.nextToken();
										if (Integer.parseInt(t1) > 0) {
											datasource.deleteTipo("unidad");
											datasource
													.deleteTipo("identificador");
											datasource.createRegistro(t1,
													"unidad", 0);
											String ident = tokens.nextToken();
											datasource.createRegistro(ident,
													"identificador", 0);

										}
									} else {
										// Service assigned. The line plus "0|" and a compact local
										// timestamp is stored as a service record and acknowledged
										// with "08", then parsed. v_fechaservicio starts the run
										// loop's timer. The pickup gets a marker, and the fulfil,
										// cancel, reject and arrival controls appear.
										if (codigo.equals("02")) {
											v_fechaservicio = new Time(
													Time.getCurrentTimezone());
											v_fechaservicio.setToNow();
											String v_fecha = "" + v_fechaservicio.year;
											if (v_fechaservicio.month + 1 < 10) {
												v_fecha += "0" + (v_fechaservicio.month + 1);
											} else {
												v_fecha += (v_fechaservicio.month + 1);
											}
											if (v_fechaservicio.monthDay < 10) {
												v_fecha += "0" + v_fechaservicio.monthDay;
											} else {
												v_fecha += v_fechaservicio.monthDay;
											}

											v_fecha += v_fechaservicio
													.format("%k%M%S");

											String v_servicio1 = data + "0|" + v_fecha;
											datasource.createRegistro(
													v_servicio1, "servicio", 1);

											networktask
													.SendDataToNetwork("08");

											servicioAceptado(v_resultado);
											txVLlegaServicio.setText("");
											LatLng dest = new LatLng(
													v_latitudServicio,
													v_longitudServicio);
											MrkPasajero = myMap
													.addMarker(new MarkerOptions()
															.position(dest)
															.draggable(false)
															.anchor(0.5f, 0.5f)
															.icon(markerIconBitmapDescriptor));
											btnTurno.setVisibility(android.view.View.GONE);
											btnNoDisponible.setVisibility(android.view.View.GONE);
											callAlertBox.showMyAlertBoxServicio(servicio);
											// v_tipoServicio comes from the preceding offer, not
											// from this line. GEOPISTA services get the "99" key
											// and the hint button, and COMPRA and ENCOMIENDA
											// services get free-text messaging.
											if (v_tipoServicio
													.indexOf("GEOPISTA") > -1) {
												txtClave.setText("99");
												btnPista.setVisibility(android.view.View.VISIBLE);
											} else {
												txtClave.setVisibility(android.view.View.VISIBLE);
											}

											// Cumplir, cancelar y rechazar
											btnCumplir.setVisibility(android.view.View.VISIBLE);
											btnCancelar
													.setVisibility(android.view.View.VISIBLE);
											btnRechazar
													.setVisibility(android.view.View.VISIBLE);
											btnFrente
													.setVisibility(android.view.View.VISIBLE);
											v_servicio = true;
											if (v_tipoServicio.equals("COMPRA")
													|| v_tipoServicio
															.equals("ENCOMIENDA")) {
												btnEnviarMsg
														.setVisibility(android.view.View.VISIBLE);
												txtMensaje
														.setVisibility(android.view.View.VISIBLE);
												btnBorrarMsg
														.setVisibility(android.view.View.VISIBLE);

											}

										} else {
											// "04" confirms fulfilment (state 0) and "11" confirms
											// cancellation (state 5). Both clear the key, the
											// service id and any pending service, then reload the
											// service list.
											if (codigo.equals("04")) {

												v_clave = null;

												servicio = "";
												confirmando = false;
												pulsaDisponible=false;
												toast("Servicio Cumplido: Confirmado");

												datasource.updateServEstado(0);
												v_idServicio = "";
												pendiente = false;
												Servicios.v_servicioPendiente = null;
												Servicios.srv.clear();
												datasource.updateRegistros("servicio");
												datasource.getAllRegs("servicio");
												if (Servicios.ad != null) {
													((BaseAdapter) Servicios.ad)
															.notifyDataSetChanged();
												}
											} else {
												if (codigo.equals("11")) {

													v_clave = null;
													servicio = "";
													confirmando = false;
													pulsaDisponible=false;
													toast("Servicio Cancelado: Confirmado");

													datasource.updateServEstado(5);
													v_idServicio = "";
													Servicios.v_servicioPendiente = null;
													Servicios.srv.clear();
													pendiente = false;
													datasource.updateRegistros("servicio");
													datasource.getAllRegs("servicio");
													if (Servicios.ad != null) {
														((BaseAdapter) Servicios.ad)
																.notifyDataSetChanged();
													}
												} else {
													if (codigo.equals("28")) {
														callAlertBox
																.showMyAlertBox("Imposible Continuar, Unidad en Pico y Placa");
													} else {
														if (codigo.equals("21")) {
															callAlertBox
																	.showMyAlertBox("Imposible Continuar, Unidad Sancionada");
														} else {
															if (codigo.equals("22")) {
																callAlertBox
																		.showMyAlertBox("Imposible Continuar, Unidad en Mora");
															} else {
																// Availability granted. The turn and busy buttons
																// replace the available and exit buttons, and envia
																// lets the run loop send one position. The timestamp
																// is taken only on the first grant of an
																// availability period, because pulsaDisponible is
																// still false then. One second later a "34" turn
																// query goes out.
																if (codigo.equals("16")) {

																	vibrar = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
																	txVLlegaServicio
																			.setVisibility(android.view.View.VISIBLE);

																	btnTurno.setVisibility(android.view.View.VISIBLE);
																	btnDisponible.setVisibility(android.view.View.GONE);
																	btnSalir.setVisibility(android.view.View.GONE);
																	btnNoDisponible.setVisibility(android.view.View.VISIBLE);
																	v_disponible = true;
																	envia=true;

																	v_EnSitio=false;
																	toast.cancel();

																	if(!pulsaDisponible){
																		v_fechaDisponible  = tokens.nextToken();
																	}
																	pulsaDisponible=true;

																	btnTurno.setEnabled(false);
																	new CountDownTimer(
																			1000,
																			1000) {

																		@Override
																		public void onTick(
																				long millisUntilFinished) {
																			txVLlegaServicio
																					.setText(v_estado
																							+ ". Consultando...");

																		}

																		@Override
																		public void onFinish() {
																			networktask
																							.SendDataToNetwork("34|");
																		}

																	}.start();

																} else {
																	if (codigo.equals("12")) {

																		llegaServicio(v_resultado);
																	} else {
																		// Another terminal uses this unit. "18" is sent on
																		// the current line before conectate replaces it.
																		if (codigo.equals("17")) {
																			btnIniciaSesion.setEnabled(false);
																			toast("Imposible Continuar, EXISTE OTRA TERMINAL EN USO");
																			// sent while the line is up: the new task has no stream until it connects
																			networktask
																					.SendDataToNetwork("18|"
																							+ v_latitud
																							+ "|"
																							+ v_longitud);
																			conectate();
																		} else {
																			// Other units' positions. The field holds entries
																			// separated by ",", each one "name;lat;lon;".
																			// splitTotokens keeps only text that ends in a
																			// delimiter, so the last entry also needs its
																			// trailing "," and each entry its trailing ";". The
																			// camera fits all of them with 50 px padding and
																			// stops following the unit.
																			if (codigo.equals("31")) {
																				for (int i = 0; i < markadores_companeros
																						.size(); i++) {
																					markadores_companeros.get(i).remove();
																				}

																				markadores_companeros.clear();

																				String v_gmap = tokens.nextToken();
																				if (toast != null) {
																					toast.cancel();
																				}

																				final LatLngBounds.Builder bounds = new LatLngBounds.Builder();
																				String[] tokito = splitTotokens(
																						v_gmap, ",");
																				for (int j = 0; j < tokito.length; j++) {
																					String[] tokito2 = splitTotokens(
																							tokito[j], ";");

																					final float tlat = Float
																							.parseFloat(tokito2[1]);
																					final float tlong = Float
																							.parseFloat(tokito2[2]);

																					Marker marcadorsotes = myMap
																							.addMarker(new MarkerOptions()
																									.icon(companeroIconBitmapDescriptor)
																									.position(
																											new LatLng(
																													tlat,
																													tlong))
																									.title(tokito2[0]));
																					markadores_companeros
																							.add(marcadorsotes);
																					bounds.include(new LatLng(
																							tlat, tlong));

																				}
																				if (markadores_companeros.size() > 0) {
																					v_acompanar = false;

																					myMap.moveCamera(CameraUpdateFactory
																							.newLatLngBounds(
																									bounds.build(), 50));

																					// After a minute remove the markers and recenter on the unit
																					Timer t = new Timer();
																					t.schedule(new TimerTask() {

																						public void run() {
																							v_acompanar = true;
																							runOnUiThread(new Runnable() {
																								public void run()

																								{
																									for (int i = 0; i < markadores_companeros
																											.size(); i++) {
																										markadores_companeros
																												.get(i)
																												.remove();
																									}
																									LatLng latlng1 = new LatLng(
																											v_latitud,
																											v_longitud);
																									myMap.animateCamera(CameraUpdateFactory
																											.newLatLngZoom(
																													latlng1,
																													16));

																								}
																							});
																						}
																					}, 60000);
																				} else {
																					toast("No hay mas vehiculos");
																				}
																			} else {
																				// New server address and port are saved and "KC|"
																				// with the device id is sent. Two seconds later the
																				// application exits, so the next start connects to
																				// the new address.
																				if (codigo.equals("32")) {
																					datasource.create(
																							tokens.nextToken(), "ip");
																					datasource.create(
																							tokens.nextToken(), "puerto");
																					toast("Datos de conexion Actualizados Satisfactoriamente!");
																					networktask.SendDataToNetwork("KC|"
																							+ v_mac);
																					Timer t = new Timer();
																					t.schedule(new TimerTask() {

																						public void run() {
																							layoutHandler
																									.post(new Runnable() {
																										public void run() {
																											onDestroy();
																										}
																									});
																						}
																					}, 2000);

																				} else {
																					if (codigo.equals("33")) {

																					} else {
																						if (codigo.equals("34")) {
																							if (v_prefTurno) {
																								mpSplash = MediaPlayer
																										.create(mContext,
																												R.raw.pat);
																								mpSplash.start();
																							}
																							System.out
																									.println(v_resultado
																											+ "|");
																							// A "|" is appended so the last field also ends in a
																							// delimiter. Field 1 is the turn text, 2 the unit
																							// ahead, 3 the hint and 4 the zone; a hint of "0"
																							// means no turn. "1 de 1" reads as the only unit
																							// available, any other "1 de N" as first of several,
																							// and other turns name the unit ahead.
																							String[] tokito2 = splitTotokens(
																									v_resultado + "|", "|");
																							if (tokito2[3].trim().equals(
																									"0")) {
																								if (tokito2[4].trim().equals(
																										"0")) {
																									v_turno = "\nZona: Ninguna, Pista: Ninguna";
																								} else {
																									v_turno = "\nZona: "
																											+ tokito2[4]
																											+ " Pista: Ninguna";
																								}
																							} else {
																								if (tokito2[1]
																										.equals("1 de 1")) {
																									v_turno = "\nTurno: "
																											+ tokito2[1]
																											+ " Disponible\nZona: "
																											+ tokito2[4]
																											+ " Pista: "
																											+ tokito2[3];
																								} else {
																									if (tokito2[1]
																											.contains("1 de ")) {
																										v_turno = "\nTurno: "
																												+ tokito2[1]
																												+ " Disponibles\nZona: "
																												+ tokito2[4]
																												+ " Pista: "
																												+ tokito2[3];

																									} else {
																										v_turno = "\nTurno: "
																												+ tokito2[1]
																												+ ". Atr\ufffds de "
																												+ tokito2[2]
																												+ "\nZona: "
																												+ tokito2[4]
																												+ " Pista: "
																												+ tokito2[3];
																									}
																								}
																							}

																							txVLlegaServicio.setText(v_estado
																									+ v_turno);
																							btnTurno.setEnabled(true);
																						} else {
																							// Restores a service the server still holds for this
																							// unit. It is stored as a record like "02" does, and
																							// v_fechaservicio starts the timer, but no controls
																							// are shown until the driver goes available, when
																							// disponible finds it pending.
																							if (codigo.equals("RS")) {
																								v_fechaservicio = new Time(
																										Time.getCurrentTimezone());
																								v_fechaservicio.setToNow();
																								String v_fecha = "" + v_fechaservicio.year;
																								if (v_fechaservicio.month + 1 < 10) {
																									v_fecha += "0" + (v_fechaservicio.month + 1);
																								} else {
																									v_fecha += (v_fechaservicio.month + 1);
																								}
																								if (v_fechaservicio.monthDay < 10) {
																									v_fecha += "0" + v_fechaservicio.monthDay;
																								} else {
																									v_fecha += v_fechaservicio.monthDay;
																								}

																								v_fecha += v_fechaservicio
																										.format("%k%M%S");

																								String v_servicio = data + "0|" + v_fecha;
																								datasource.createRegistro(
																										v_servicio, "servicio",
																										1);

																								callAlertBox
																										.showMyAlertBox("Usted tiene\n Servicio Pendiente por confirmar!");
																							} else {
																								// "BD" and "BE" switch v_db off and on with a notice
																								// to the driver.
																								if (codigo
																										.equals("BD")) {
																									v_db = false;
																									toast("Estamos realizando mantenimiento en estos momentos para brindarle un mejor servicio.\nDisculpe las molestias ocasionadas.");
																								} else {
																									if (codigo.equals("BE")) {
																										v_db = true;
																										toast("Volvimos!!!");
																									} else {
																										// Each remaining field is shown as its own group
																										// message alert; an empty list gets a notice
																										// instead.
																										if (codigo
																												.equals("38")) {
																											boolean toasted = false;

																											while (tokens
																													.hasMoreTokens()) {
																												toasted = true;
																												callAlertBox
																														.showMyAlertBoxGrupal(tokens
																																.nextToken());
																											}

																											if (!toasted) {
																												toast("No hay mensajes grupales configurados");
																											}

																										} else {
																											// The unit has left the geofence. The driver has
																											// aceptando seconds to fulfil the service; ACEPTAR
																											// or the timeout run cumplir and then noDisponible.
																											// The timeout acts only if a service is still
																											// active. This dialog reuses the offer dialog's cdt.
																											if (codigo
																													.equals("39")) {
																												if (dlg != null) {
																													dlg.dismiss();
																												}
																												AlertDialog.Builder builder = new AlertDialog.Builder(
																														mContext);
																												final CharSequence msg = "Has salido de la Geocerca";
																												builder.setMessage(
																														msg)
																														.setCancelable(
																																false)
																														.setTitle(
																																"Deseas dar cumplir?")
																														.setPositiveButton(
																																"ACEPTAR",
																																new DialogInterface.OnClickListener() {
																																	public void onClick(
																																			DialogInterface dialog,
																																			int id) {
																																		cdt.cancel();
																																		dialog.dismiss();
																																		callAlertBox.showMyAlertBoxMsg("CUMPLIENDO SERVICIO DE GEOPISTA...");
																																		cumplir();
																																		noDisponible(true);
																																	}
																																})
																														.setNegativeButton(
																																"No",
																																new DialogInterface.OnClickListener() {
																																	public void onClick(
																																			DialogInterface dialog,
																																			int id) {
																																		cdt.cancel();
																																		dialog.dismiss();
																																	}
																																});
																												final AlertDialog alert = builder
																														.create();
																												alert.show();
																												Button a = alert
																														.getButton(DialogInterface.BUTTON_POSITIVE);
																												if (a != null) {
																													a.setBackgroundResource(R.drawable.btn_yellow);
																												}
																												cdt = new CountDownTimer(
																														aceptando * 1000,
																														1000) {

																													public void onTick(
																															long millisUntilFinished) {
																														if (millisUntilFinished / 1000 < 10) {
																															String secs = "0"
																																	+ (millisUntilFinished / 1000);
																															alert.setMessage(msg
																																	+ "\nTiempo para aceptar: 00:"
																																	+ secs
																																	+ " segs");
																															if (secs
																																	.equals("01")) {
																																alert.getButton(DialogInterface.BUTTON_POSITIVE)
																																		.setEnabled(
																																				false);
																																alert.getButton(DialogInterface.BUTTON_NEGATIVE)
																																		.setEnabled(
																																				false);
																															}
																														} else {
																															alert.setMessage(msg
																																	+ "\nTiempo para aceptar: 00:"
																																	+ millisUntilFinished
																																	/ 1000
																																	+ " segs");
																														}
																													}

																													public void onFinish() {
																														if (v_servicio) {
																															alert.dismiss();
																															callAlertBox.showMyAlertBoxMsg("CUMPLIENDO SERVICIO DE GEOPISTA...");
																															cumplir();
																															noDisponible(true);
																														}
																													}
																												}
																														.start();
																											} else {
																												// Only with the version preference on: "1" opens the
																												// update question, and any other value goes straight
																												// to activarGPS. With the preference off, neither
																												// runs.
																												if (codigo
																														.equals("40")) {
																													if (v_prefVersion) {
																														String version = tokens
																																.nextToken();

																														if (version
																																.equals("1")) {

																															version();
																														} else {
																															activarGPS();
																														}
																													}
																												} else {
																													if (codigo
																															.equals("42")) {
																														// The hint token is read inside the posted Runnable,
																														// from the final tokenizer captured for this line.
																														if (v_servicio) {
																															runOnUiThread(new Runnable() {

																																@Override
																																public void run() {
																																	v_pista = "\n"
																																			+ tokens.nextToken();
																																}
																															});
																														}
																													} else {
																														if (codigo
																																.equals("43")) {
																															// Keeps everything after the three characters "43|".
																															v_GeoCercas = data
																																	.substring(3);
																														} else {
																															if (codigo
																																	.equals("77")) {
																																callAlertBox
																																		.showMyAlertBox("Referido: "
																																				+ tokens.nextToken()
																																				+ ", recibido");
																															}
																														}
																													}
																												}
																											}
																										}
																									}
																								}
																							}
																						}
																					}
																				}
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		/**
		 * Runs in place of onPostExecute once a cancelled task's doInBackground returns. Only this
		 * task's own socket is closed.
		 */
		@Override
		protected void onCancelled() {
			Log.i("AsyncTask", "Cancelled.");
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {

			}
		}

		/**
		 * Both outcomes leave the line disconnected with the countdown at zero. A clean close by
		 * the server also returns a logged-in unit to idle with vibration.
		 */
		@Override
		protected void onPostExecute(Boolean result) {

			if (result) {
				Log.i("AsyncTask", "onPostExecute: Completed with an Error.");
				v_segundosReconexion = 0;
				v_desconexion = true;
			} else {
				Log.i("AsyncTask", "onPostExecute: Completed.");
				v_desconexion = true;
				layoutHandler.post(new Runnable() {
					public void run() {
						v_segundosReconexion = 0;
						if (iniciaSesion) {
							noDisponible(true);
						}

					}
				});

			}

		}

	}

	@Override
	public boolean onMyLocationButtonClick() {
		return false;
	}

	/**
	 * A resolvable failure starts the Play services resolution flow with request code 20000.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		if (connectionResult.hasResolution()) {
			try {
				connectionResult
						.startResolutionForResult(
								DA.this, 20000);
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		} else {
			Log.i("GPS", "No resolution is available");
		}

	}

	@Override
	public void onDisconnected() {
		Log.i("GPS", "Location Client is Disconnected");
	}

	/**
	 * Subscribes to location updates with REQUEST. The map is built only when Play services still
	 * reports success.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		Log.i("GPS", "Location Client is Connected");
		mLocationClient.requestLocationUpdates(REQUEST, this);
		boolean status = isServicesConnected();

		Log.i("GPS", "Service Connect status :: " + status);
		if (status) {
			initializeMap();
		}

	}

	private boolean isServicesConnected() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		return resultCode == ConnectionResult.SUCCESS;
	}

	/**
	 * Speech uses the device's default locale. Missing or unsupported language data turns v_tts
	 * off, just like a failed initialisation.
	 */
	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			int result = tts.setLanguage(Locale.getDefault());

			if (result == TextToSpeech.LANG_MISSING_DATA
					|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
				v_tts = false;
			}

		} else {
			v_tts = false;
		}
	}

	/**
	 * Splits on a literal delimiter and returns one token per delimiter. Empty fields are kept,
	 * unlike StringTokenizer, and text after the last delimiter is dropped. For example, "a|b||c"
	 * with "|" gives "a", "b" and "", without "c", which is why the "34" handler appends "|"
	 * first.
	 */
	public static String[] splitTotokens(String line, String delim) {

		int sz = 0, i = 0;
		String aux = line;
		while (aux.contains(delim)) {
			aux = aux.substring(aux.indexOf(delim) + delim.length());
			sz++;
		}
		String[] tokens = new String[sz];
		while (i < sz) {
			String token = line.substring(0, line.indexOf(delim));
			tokens[i] = token;
			aux = line.substring(line.indexOf(delim) + delim.length());
			line = aux;
			i++;
		}
		return tokens;
	}

	// Método para hacer scroll programado
	public static void scroll() {

		// Scrolls 10 px right and 10 px up. The callback starts the next scroll when each
		// animation finishes, so the scrolling repeats until an animation is cancelled.
		DA.myMap.animateCamera(CameraUpdateFactory.scrollBy(10, -10), callback);

	}

	// Callback que vuelve a invocar el scroll
	private static GoogleMap.CancelableCallback callback = new GoogleMap.CancelableCallback() {

		@Override
		public void onCancel() {
		}

		@Override
		public void onFinish() {
			DA.scroll();

		}

	};

	/**
	 * Runs for each update and resets the keep-alive counter at once. The shared position, speed
	 * and status change on the main thread: the position is stored as "lat|lon|speed|5", where
	 * initializeMap can read it on the next start. The camera follows the unit when following is
	 * on, and while available the position is reverse-geocoded into v_dir and v_Ciudad for the
	 * status line.
	 */
	@Override
	public void onLocationChanged(final Location location) {
		v_countGPS = 0;
		locationG = location;
		layoutHandlerGPS.post(new Runnable() {

			@Override
			public void run() {
				v_latitud = location.getLatitude();
				v_longitud = location.getLongitude();
				v_GPStatus = true;
				v_velocidad = (int) location.getSpeed();
				datasource.create(v_latitud + "|" + v_longitud + "|"
						+ v_velocidad + "|5", "ubicacion");
				if (v_acompanar) {
					updateBearing(300);
				}
				if (v_disponible) {
					Geocoder gcd = new Geocoder(getApplicationContext(),
							Locale.getDefault());
					List<Address> addresses = null;

					try {
						addresses = gcd.getFromLocation(v_latitud, v_longitud,
								1);
						if (addresses.size() > 0) {
							v_dir = addresses.get(0).getAddressLine(0) + "\n";
							v_Ciudad = addresses.get(0).getLocality();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});

	}

	private void initializeGPS() {
		// The activity is both the connection and the failure listener. Updates start only after
		// onConnected.
		mLocationClient = new LocationClient(getApplicationContext(), this,
				this);
		mLocationClient.connect();
	}

	// Every 180 ticks without a location, pings the server and forces a GPS refresh
	TimerTask KeepAliveGPS = new TimerTask() {

		@Override
		public void run() {
			v_countGPS++;

			if (v_countGPS > 180) {

				v_countGPS = 0;
				if (networktask != null) {
					networktask.SendDataToNetwork("41|");
				}
				if (v_gpsPegado) {
					v_gpsPegado = false;
				} else {
					LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					locationManager.sendExtraCommand("gps",
							"force_time_injection", null);
					locationManager.sendExtraCommand("gps",
							"force_xtra_injection", null);
				}
			}
		}
	};
}
