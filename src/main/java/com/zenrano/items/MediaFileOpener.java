/*
 * Opens a media file in another app as soon as it is constructed, by starting an ACTION_VIEW
 * intent on the URI from MediaUtils.getFileUri.
 */
package com.zenrano.items;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zenrano.util.MediaUtils;

import java.io.File;

public class MediaFileOpener {
	public MediaFileOpener(Context context, String mediaPath, int mediaType, String mimeType,
                           OpenCallback openCallback) {
		this.context = context;
		openMediaFile(mediaPath, mimeType);
	}

	private Context context;
	
	private void openMediaFile(String mediaPath, String mimeType) {
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.putExtra("mediaPath", mediaPath);
			// setFlags replaces all flags with read permission on the data URI, granted to the
			// receiving app.
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			File mediaFile = new File(mediaPath);
			//If MIME type was not retrieved..
			if (TextUtils.isEmpty(mimeType)) {
				intent.setDataAndType(MediaUtils.getFileUri(context,mediaPath), "application/*");
			} else {
				intent.setDataAndType(MediaUtils.getFileUri(context,mediaPath), mimeType);
			}
			// Failures, such as no app handling the type, are caught and only printed.
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public interface OpenCallback {
	}
}
