/*
 * A plain AlertDialog given one positive "OK" button with a null listener, so pressing that button
 * only closes the dialog.
 */
package com.app.GoTaxista;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** The detail dialog of Mensajes and Servicios: a title, a message and a button that closes it. */
public class CustomizeDialog extends AlertDialog {

	public CustomizeDialog(Context context) {
		super(context);
		setButton(BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener) null);
	}
}
