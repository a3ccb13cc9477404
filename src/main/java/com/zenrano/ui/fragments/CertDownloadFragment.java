/*
 * Downloads a keystore over HTTP into the app's private files directory as isscommand.bks, using a
 * fragment with no view that is retained across configuration changes. newInstance adds the
 * fragment under its class name. onAttach builds the URL from a fixed host and a string resource,
 * and onCreate, which runs after it, starts an AsyncTask with that URL. The task sends a GET
 * request with 30-second timeouts, rejects any status other than 200, streams the body into the
 * file and returns its absolute path, or null if any IO step fails. The result goes to AsyncTask's
 * base onPostExecute.
 */
package com.zenrano.ui.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.zenrano.imsapp.R;
import com.zenrano.util.Logger2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

/**
 * Retained fragment for downloading the certificate keystore.
 */
public class CertDownloadFragment extends Fragment {

	private String downloadUrl;
	private CertDownloadTask downloadTask;
	private Context context;
	
	/**
	 * The fragment is returned even when fragmentManager is null or the add fails; in those cases
	 * it isn't attached, so no download starts.
	 */
	public static CertDownloadFragment newInstance(FragmentManager fragmentManager) {
		
		CertDownloadFragment certDownloadFragment = new CertDownloadFragment();
		
		if(fragmentManager!=null){
			try {
				certDownloadFragment.setArguments(new Bundle());
				// Add the fragment to the activity without a view, tagged by class name
				fragmentManager
					.beginTransaction()
					.add(certDownloadFragment, CertDownloadFragment.class.getName()).commit();
			} catch (Exception e) {
				Logger2.warn("FragCertDownload", "Could not add fragment: " + e);
			}
		}
		
		return certDownloadFragment;
	
	}
	
	@Override
	public void onAttach(Context context) {		
		super.onAttach(context);
		// The resource value is appended to the host with no separator added.
		downloadUrl = "http://api.service.example" + getString(R.string.url_get_cert_production);
		this.context = context;
	}
	
	@Override
	public void onCreate(Bundle savedinstanceState) {
		super.onCreate(savedinstanceState);
		// A retained instance keeps the fragment and its running task when the activity is
		// recreated, so onCreate, and with it a new download, runs only when the fragment is first
		// created.
		setRetainInstance(true);
		// Cancels any task this instance already holds before replacing it; cancel(true) allows
		// the background thread to be interrupted.
		cancelDownload();
		downloadTask = new CertDownloadTask();
		downloadTask.execute(downloadUrl);
	}
	
	private void cancelDownload() {
		if (downloadTask!=null){
			downloadTask.cancel(true);
		}
	}
	
	/**
	 * len sizes only the copy buffer, not the file: reads continue until the stream returns -1, so
	 * the whole body is written whatever its length, and each call overwrites the earlier file.
	 */
	private String saveCertificate(InputStream in, int len) throws IOException {
		
		File file = new File(context.getFilesDir(), "isscommand.bks");
		
		// Write the certificate into the file
		FileOutputStream os = new FileOutputStream(file);
		try {
		final byte[] buffer = new byte[len];
        int count = 0;
        while((count = in.read(buffer)) != -1){
            os.write(buffer, 0, count);
        }
        os.flush();
		} finally {
			// Closing in finally releases the file even when a read or write throws; the exception
			// still reaches download().
			os.close();
		}
        Logger2.warn("FragCertDownload", "File write complete");
        
        return file.getAbsolutePath();
        
        
	}
	
	private class CertDownloadTask extends AsyncTask<String, Integer, String> {
		
		@Override
		protected void onPreExecute() {			
			super.onPreExecute();			
		}
				
		@Override
		protected String doInBackground(String... url) {
			return download(url);
		}
		
		protected String download(String... urlString) { 
			String filePath = null;
			InputStream in = null;
			HttpURLConnection conn = null;
			
		    try {
		    	// Trying to contact the Server and start download
		    	URL url = new URL(urlString[0]);
		    	conn = (HttpURLConnection) url.openConnection(); 
		    	conn.setReadTimeout(30000);
		    	conn.setConnectTimeout(30000);
		    	conn.setRequestMethod("GET");
		        conn.setDoInput(true);
		        conn.connect();
		        
		        int response = conn.getResponseCode();
		        
		        // A status other than 200 becomes an IOException, which the catch below logs, so
		        // the method returns null.
		        if (response != HttpURLConnection.HTTP_OK) {
		        	throw new IOException("HTTP error code: " + response);
		        }
		        
		        // Opening the InputStream of the connection
		        in = conn.getInputStream();

		        // Trying to save Certificate to disk
		        if (in!=null){
		        	// 8192 is the buffer size used for the copy.
		        	filePath = saveCertificate(in, 8192);	        	
		        }
		        
		    }catch (ProtocolException e) {
		    	// ProtocolException, which setRequestMethod can throw, is a subclass of
		    	// IOException; both handlers only log it and leave filePath null.
		    	e.printStackTrace();
		    }catch (IOException e) {
		    	e.printStackTrace();
		    }finally {
		    	
		    	// Close the InputStream, if opened.
		        if (in != null) {
		            try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
		        }
		        
		        // Disconnect connection, to free Sockets
		        if (null != conn) {
		            // Disconnecting in finally releases the connection on both the success and the
		            // error path.
		            conn.disconnect();
		        }
		    }
		    
			Logger2.warn("FragCertDownload", "File path:-"+ filePath);
			return filePath;
		       
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Sends the path through deliverResult, which calls the base onPostExecute.
			deliverResult(result);
		}
		
		protected void deliverResult(String result) {
			super.onPostExecute(result);
		}
	}	

}
