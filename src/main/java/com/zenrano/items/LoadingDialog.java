/*
 * Non-cancelable progress dialog that shows itself on construction. dismissSafely closes it and
 * ignores illegal-argument and null-pointer failures while dismissing.
 */
package com.zenrano.items;

import android.app.ProgressDialog;
import android.content.Context;

import com.zenrano.imsapp.R;

public class LoadingDialog extends ProgressDialog {

	public LoadingDialog(Context context, String message) {
		super(context);
		setMessage(message);
		setCancelable(false);
		try {
			show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setProgressStyle(int style) {
		super.setProgressStyle(R.style.Widget_AppCompat_ProgressBar);
	}

	public void dismissSafely() {
		try {
			if (isShowing()) {
				dismiss();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
}
