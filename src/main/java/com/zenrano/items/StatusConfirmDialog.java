package com.zenrano.items;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.zenrano.imsapp.R;

/**
 * Yes and No dialog titled with the app name, shown on construction. Yes calls onConfirm with the
 * dialog, No calls onCancel; either button closes it.
 */
public class StatusConfirmDialog {

	public interface Listener {
		void onConfirm(Dialog dialog);

		void onCancel();
	}

	private AlertDialog dialog;

	public StatusConfirmDialog(Context context, String message, final Listener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.app_name));
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setPositiveButton(context.getString(R.string.option_yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						listener.onConfirm(dialog);
						d.dismiss();
					}
				});
		builder.setNegativeButton(context.getString(R.string.option_no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						listener.onCancel();
						d.dismiss();
					}
				});
		dialog = builder.create();
		dialog.show();
	}
}
