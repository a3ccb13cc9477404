/*
 * Runs in three steps. The progress dialog appears on the UI thread, the download runs on a worker
 * thread, and the result goes back to the UI thread, which closes the dialog and starts a player.
 * A null path is the only failure signal passed between the two halves.
 */
package com.zenrano.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.zenrano.config.AppConstants;
import com.zenrano.imsapp.R;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.net.URL;

/**
 * Downloads a remote audio or video file into the matching media directory, under its own file
 * name, with a progress dialog, and then opens it in an external player.
 */
public class MediaOpenTask extends AsyncTask<Void, Void, String> {

	private final Context context;
	private final String type;
	private final String url;
	private ProgressDialog progressDialog;

	public MediaOpenTask(Context context, String type, String url) {
		this.context = context;
		this.type = type;
		this.url = url;
	}

	@Override
	protected void onPreExecute() {
		// If showing the dialog fails, the task carries on without one, and the null check in
		// onPostExecute allows for that.
		try {
			progressDialog = ProgressDialog.show(context, "", context.getString(R.string.label_downloading_data));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected String doInBackground(Void... params) {
		// Any type other than "audio" (case ignored) counts as video.
		String dir = "audio".equalsIgnoreCase(type) ? AppConstants.audioDir : AppConstants.videosDir;
		new File(dir).mkdirs();
		// The name is everything after the last slash, so ".../clips/a.mp4" gives "a.mp4", and a
		// file of the same name is written over.
		File file = new File(dir, url.substring(url.lastIndexOf('/') + 1));
		try {
			FileUtils.copyURLToFile(new URL(url), file);
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			// Deleting the partial file keeps a broken download from staying under that name.
			file.delete();
			return null;
		}
	}

	@Override
	protected void onPostExecute(String path) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (path == null) {
			Toast.makeText(context, context.getString(R.string.msg_error_while_downloading), Toast.LENGTH_LONG).show();
			return;
		}
		if ("audio".equalsIgnoreCase(type)) {
			// Option 2 tells openAudio that path is a local file.
			AttachmentHandler.openAudio(context, 2, path);
		} else {
			AttachmentHandler.openVideo(context, path);
		}
	}
}
