/*
 * Shows a three-button yes/no/cancel alert as soon as it is constructed, titled with the app name.
 * Each button goes to the matching ConfirmListener method, which receives the shown AlertDialog.
 * The instance keeps that dialog so a caller can close it later with dismissIfShowing.
 */
package com.zenrano.items;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.zenrano.imsapp.R;

public class ConfirmDialog {
	public interface ConfirmListener {
		void onYes(Dialog dialog);

		void onNo(Dialog dialog);

		void onCancel(Dialog dialog);
	}

	private Context context = null;
	private ConfirmListener listener = null;

	private String message = null;

	private AlertDialog dialog = null;

	/**
	 * The dialog is cancelable, so back or an outside tap closes it without calling any listener
	 * method. A button click also closes it, because AlertDialog buttons dismiss after their click
	 * handler runs.
	 */
	public ConfirmDialog(Context context, String message, ConfirmListener listener) {
		this.listener = listener;
		this.context = context;
		this.message = message;

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		
		builder.setTitle(this.context.getResources().getString(R.string.app_name));
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setPositiveButton(context.getString(R.string.option_yes),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onYes(ConfirmDialog.this.dialog);
					}
				});
		builder.setNegativeButton(context.getString(R.string.option_no),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						listener.onNo(ConfirmDialog.this.dialog);
					}
				});
		builder.setNeutralButton(context.getString(R.string.option_cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						listener.onCancel(ConfirmDialog.this.dialog);
					}
				});

		dialog = builder.create();
		dialog.show();
	}

	public void dismissIfShowing() {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}
}
