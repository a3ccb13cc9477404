/*
 * Checks on a background thread whether a server URL answers with HTTP 200, with a progress dialog
 * shown meanwhile. The boolean is then reported to FileCheckCallback on the main thread.
 */
package com.zenrano.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.zenrano.imsapp.R;
import com.zenrano.net.RequestQueues;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class RemoteFileChecker extends AsyncTask<String, String, String> {

	private Context context;
	private String url;
	/**
	 * Stays false unless the probe succeeds, so any exception reports the file as unreachable.
	 */
	boolean reachable = false;
	private FileCheckCallback callback;
	private ProgressDialog progressDialog;

	public interface FileCheckCallback {
		void onResult(boolean reachable);
	}

	public RemoteFileChecker(Context context, String url, FileCheckCallback callback) {

		this.context = context;
		this.url = url;
		this.callback = callback;

	}

	protected void onPreExecute() {

		super.onPreExecute();

		progressDialog = ProgressDialog.show(context, "", context.getString(R.string.msg_checking_file_location_on_server));

	}

	@Override
	protected String doInBackground(String... args) {
		try {
			reachable = isUrlReachable();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			super.onPostExecute(result);
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (reachable) {
				callback.onResult(true);
			} else {
				callback.onResult(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The connection is cast to HttpsURLConnection, so a URL that is not HTTPS throws
	 * ClassCastException and yields false. Any status other than 200 also yields false.
	 */
	private boolean isUrlReachable() {
		HttpsURLConnection urlc = null;
		try {
			urlc = (HttpsURLConnection) (new URL(url).openConnection());
			urlc.setSSLSocketFactory(RequestQueues.createBksSslContext(context).getSocketFactory());
			return (urlc.getResponseCode() == 200);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (urlc != null) {
				urlc.disconnect();
			}
		}
	}
}
