/*
 * Downloads one URL into a file under AppConstants.imagesDir as an AsyncTask, with a progress
 * dialog shown while it runs. doInBackground streams the response into the file and records the
 * outcome in failed and downloaded. onPostExecute then reads those fields on the main thread,
 * calls one DownloadCallback method and deletes the file on failure.
 */
package com.zenrano.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.zenrano.config.AppConstants;
import com.zenrano.imsapp.R;
import com.zenrano.net.RequestQueues;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

public class FileDownloader extends AsyncTask<String, String, String> {

	/**
	 * Static, so it is shared across instances and holds the dialog of the most recently started
	 * download.
	 */
	private static ProgressDialog progressDialog;
	private URL url;
	private String filePath;
	private String fileName;
	private Bitmap bitmap;
	private boolean preview;
	private Context context;
	private boolean downloaded;
	private boolean failed = false;
	public DownloadCallback callback;

	public interface DownloadCallback {
		void onDownloaded(String filePath);

		void onPreviewReady(String filePath);

		void onFailed();
	}

	public FileDownloader(Context context, URL url, String fileName, boolean preview, DownloadCallback callback) {
		this.context = context;
		this.url = url;
		// When preview is false the saved name gets the prefix preview, so a.jpg becomes
		// previewa.jpg; when preview is true the name is kept.
		if (!preview) {
			this.fileName = fileName;
			this.fileName = "preview".concat(this.fileName);
		} else {
			this.fileName = fileName;
		}
		this.preview = preview;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		try {
			progressDialog = ProgressDialog.show(context, "", context.getString(R.string.msg_loading_image_please_wait));
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... args) {

		// The cache is cleared before the transfer and again in finally, whatever the outcome.
		AppUtils.clearCache(context);
		InputStream input = null;
		FileOutputStream output = null;
		try {

			URLConnection connection = url.openConnection();
			if (connection instanceof HttpsURLConnection) {
				HttpsURLConnection httpsConn = (HttpsURLConnection) connection;
				// HTTPS connections use the socket factory from the BKS-based SSL context; other
				// schemes connect with defaults.
				httpsConn.setSSLSocketFactory(RequestQueues.createBksSslContext(context).getSocketFactory());
			}
			input = new BufferedInputStream(connection.getInputStream(), 1024 * 16);

			filePath = AppConstants.imagesDir + fileName;

			File file = new File(filePath);
			if (file.exists())
				file.delete();
			// Removing any earlier file with this name makes the copy start from an empty file.
			file.createNewFile();
			output = new FileOutputStream(file);

			int bytesRead;
			byte dataBuffer[] = new byte[1024 * 16];
			try {
				while ((bytesRead = input.read(dataBuffer)) != -1) {
					output.write(dataBuffer, 0, bytesRead);
				}
				output.flush();
				// A zero-byte result counts as failure, the same as an IOException or running out
				// of memory during the copy.
				if (file.length() < 1) {
					failed = true;
				} else {
					downloaded = true;
				}
			} catch (OutOfMemoryError oe) {
				oe.printStackTrace();
				failed = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
			failed = true;
		} finally {
			try {
				if (input != null)
					input.close();
				if (output != null)
					output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			AppUtils.clearCache(context);
		}
		// Always returns null; the outcome is passed through the fields instead.
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			if (progressDialog.isShowing())
				progressDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (failed) {
			callback.onFailed();
			deleteFile();
		} else {
			// onPreviewReady needs both a completed download and preview true; every other case
			// without failure calls onDownloaded.
			if (downloaded && preview) {
				callback.onPreviewReady(filePath);
			} else {
				callback.onDownloaded(filePath);
			}
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
		}

		super.onPostExecute(result);
		com.zenrano.helpers.CleanupHelper.cleanup();
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		try {
			// filePath stays null if the task is cancelled before it is assigned; new File(null)
			// then throws NullPointerException, which the catch absorbs.
			File file = new File(filePath);
			if (file.exists())
				file.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void deleteFile() {
		if (!TextUtils.isEmpty(filePath)) {
			File file = new File(filePath);
			if (file.exists())
				file.delete();
		}
	}

}
