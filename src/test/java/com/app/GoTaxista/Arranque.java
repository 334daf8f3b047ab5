/*
 * Runs DA once under Robolectric as a person starting the app would, then prints the visible
 * texts, any open alert and the last toast. The database in target/device is copied into the app's
 * database path before the start and copied back afterwards, so each run continues from the state
 * the previous one left. DA connects to whatever ip and puerto that database holds.
 */
package com.app.GoTaxista;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start: DA run under Robolectric (its host here) as a user starts it, against the central
 * stand-in, printing what the screen shows. The device's data is kept in target/device from one
 * start to the next, as a phone keeps it. Not a test: run it with -Dtest=Arranque.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

	@Test
	public void arrancar() throws Exception {
		File guardada = new File("target/device/GoTaxista.db");
		File db = RuntimeEnvironment.getApplication().getDatabasePath("GoTaxista.db");
		// On a first run nothing is copied and DA starts with an empty database.
		if (guardada.exists()) {
			db.getParentFile().mkdirs();
			Files.copy(guardada.toPath(), db.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// The battery at 80 percent and the playable sounds must be in place before the activity
		// is built.
		Escenario.anfitrion(80);
		DA da = Robolectric.buildActivity(DA.class).setup().get();
		// About five seconds of real time, idling the main looper every 100 ms so that work DA's
		// background threads post to it gets run.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(100);
			Escenario.idle();
		}
		System.out.println("=== screen: " + da.getTitle());
		pantalla(da.getWindow().getDecorView());
		Dialog d = ShadowDialog.getLatestDialog();
		// Only an AlertDialog has a message to print, and a dismissed dialog is skipped.
		if (d != null && d.isShowing() && d instanceof android.app.AlertDialog) {
			System.out.println("[dialog] " + shadowOf((android.app.AlertDialog) d).getMessage());
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
		}
		// Closed first so that the file on disk holds every write before it is copied out.
		DA.datasource.close();
		guardada.getParentFile().mkdirs();
		Files.copy(db.toPath(), guardada.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private static void pantalla(View v) {
		// An invisible group hides all of its children, so the walk stops here.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				pantalla(((ViewGroup) v).getChildAt(i));
			}
		} else if (v instanceof TextView) {
			TextView t = (TextView) v;
			// An empty field prints its hint in parentheses instead of its text.
			String texto = t.getText().length() > 0 ? t.getText().toString() : "(" + t.getHint() + ")";
			// A line is labelled "field" for an EditText and with the simple class name otherwise,
			// with ", disabled" added for a disabled view.
			System.out.println("[" + (v instanceof EditText ? "field" : v.getClass().getSimpleName())
					+ (v.isEnabled() ? "" : ", disabled") + "] " + texto);
		}
	}
}
