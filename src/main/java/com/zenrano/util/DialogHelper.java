package com.zenrano.util;

import android.app.AlertDialog;
import android.content.Context;

import com.zenrano.imsapp.R;

/**
 * Shows validation and warning messages of a screen in an OK-only dialog titled with the app
 * name.
 */
public class DialogHelper {

	private final Context context;

	public DialogHelper(Context context) {
		this.context = context;
	}

	public void showMessageDialog(String message) {
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.app_name))
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(context.getString(R.string.dialog_ok), null)
				.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
}
