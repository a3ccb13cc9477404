/*
 * Creating the object builds and shows the dialog at once, so there is no separate show call. The
 * image is fitted inside the view. The listener is wired to the dialog's dismiss event rather than
 * to the OK button, so OK, Back and a touch outside all reach it.
 */
package com.zenrano.items;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;

import com.zenrano.imsapp.R;
import com.zenrano.util.AppUtils;

import java.io.File;

/**
 * Shows the image file at the given path under the given title, on construction. Closing it
 * (OK, Back or a touch outside) calls DismissListener.onDismiss.
 */
public class ImageViewerDialog {

	public interface DismissListener {
		void onDismiss();
	}

	private AlertDialog dialog;

	public ImageViewerDialog(Context context, String title, String imagePath, final DismissListener listener) {
		ImageView imageView = new ImageView(context);
		imageView.setAdjustViewBounds(true);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		File file = new File(imagePath);
		// isFile is false both for a missing path and for a directory, so either one shows the
		// placeholder icon.
		if (file.isFile()) {
			imageView.setImageBitmap(AppUtils.decodeSampledBitmap(file));
		} else {
			imageView.setImageResource(R.drawable.no_image_icon);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setView(imageView);
		builder.setCancelable(true);
		// A null click listener still closes the dialog, and closing it fires the dismiss listener
		// below.
		builder.setPositiveButton(context.getString(R.string.dialog_ok), null);
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (listener != null) {
					listener.onDismiss();
				}
			}
		});
		dialog = builder.create();
		dialog.show();
	}
}
