/*
 * Builds and shows a dialog with the given title and message and one OK button that only closes
 * it.
 */
package com.telralor.tga.shared.misc;

import android.app.AlertDialog;
import android.content.Context;

public class AlertDialogManager {
	public void showAlertDialog(Context context, String title, String message, Boolean status) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("OK", null);
		builder.create().show();
	}
}
