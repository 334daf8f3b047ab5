/*
 * Builds every alert from the Activity last passed to setActivity, which must have been called
 * before any show method because the builder needs it. An alert cannot be closed by back or by a
 * touch outside it, only by its Aceptar button, and each new alert replaces the reference in
 * DA.dlg. The message variant also ends DA's ringing when the driver accepts it, clearing
 * v_sonando and stopping the sound and the vibration.
 */
package com.app.GoTaxista;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/** The app's alerts, shown over the activity in front. Each one becomes DA.dlg until the next. */
public class callAlertBox {

	private static Activity actividad;

	public static void setActivity(Activity activity) {
		actividad = activity;
	}

	private static void mostrar(String titulo, String mensaje,
			DialogInterface.OnClickListener alCerrar) {
		AlertDialog.Builder builder = new AlertDialog.Builder(actividad);
		builder.setTitle(titulo).setMessage(mensaje).setCancelable(false)
				.setPositiveButton("Aceptar", alCerrar);
		DA.dlg = builder.create();
		DA.dlg.show();
	}

	public static void showMyAlertBox(String mensaje) {
		mostrar("Advertencia", mensaje, null);
	}

	/** An incoming message: closing it ends its ringing, so that the next message rings again. */
	public static void showMyAlertBoxMsg(String mensaje) {
		mostrar("Mensaje", mensaje, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				DA.v_sonando = false;
				// Either the player or the vibrator may still be unset, so each is checked before
				// it is stopped.
				if (DA.mpSplash != null) {
					DA.mpSplash.stop();
				}
				if (DA.vibrar != null) {
					DA.vibrar.cancel();
				}
			}
		});
	}

	public static void showMyAlertBoxServicio(String servicio) {
		mostrar("Servicio", servicio, null);
	}

	public static void showMyAlertBoxGrupal(String mensaje) {
		mostrar("Mensaje Grupal", mensaje, null);
	}
}
