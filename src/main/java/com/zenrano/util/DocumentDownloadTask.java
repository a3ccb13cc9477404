/*
 * Downloads one document from a given URL on a background thread and saves it under
 * AppConstants.documentsDir with the caller's file name, showing a progress dialog while it runs.
 * onPreExecute opens the dialog, and doInBackground reads the whole response into memory and
 * writes it out, recording the outcome in the failed and downloaded flags. onPostExecute then
 * reads those flags on the UI thread to choose a callback. A failed or cancelled download removes
 * the local file.
 */
package com.zenrano.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.zenrano.config.AppConstants;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.net.RequestQueues;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class DocumentDownloadTask extends AsyncTask<String, Void, String> {

    public static interface DownloadCallback {
        void onDownloadFailed();

        void onDownloadComplete(String destPath);

        void onDownloadCompleteAndOpen(String destPath);
    }

    /**
     * Static, so one dialog reference is shared by all instances and holds whatever the most
     * recent onPreExecute created.
     */
    private static ProgressDialog progressDialog = null;
    private Context context = null;
    private String fileName = null, localFilePath = null;
    private boolean failed = false;
    private boolean downloaded = false;
    private boolean showAfterDownload = false;
    public DownloadCallback callback = null;

    //url of current document
    private URL sourceUrl = null;

    public DocumentDownloadTask(Context context, URL url, String fileName, boolean showAfterDownload,
                                DownloadCallback callback) {
        this.context = context;
        this.sourceUrl = url;
        this.fileName = fileName;
        this.showAfterDownload = showAfterDownload;
        this.callback = callback;
    }


    @Override
    protected void onPreExecute() {
        try {
            progressDialog = ProgressDialog.show(context, "", context.getString(R.string.msg_loading_document_please_wait));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onPreExecute();
    }


    /**
     * Download the file
     */
    @Override
    protected String doInBackground(String... params) {

        try {

            AppUtils.clearCache(context);

            URLConnection connection = sourceUrl.openConnection();
            // For HTTPS URLs the socket factory comes from RequestQueues.createBksSslContext;
            // other connection types are used as openConnection returned them.
            if (connection instanceof HttpsURLConnection) {
                final HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
                SSLContext sslContext = RequestQueues.createBksSslContext(context);
                SSLSocketFactory socketFactory = sslContext.getSocketFactory();
                httpsConnection.setSSLSocketFactory(socketFactory);
            }

            //read the whole response
            byte[] buffer = org.apache.commons.io.IOUtils.toByteArray(connection.getInputStream());


            //get local file path for the given document
            localFilePath = AppConstants.documentsDir + fileName;


            //create file now
            File file = new File(localFilePath);
            // The stream below opens with append set to false, so an existing file is overwritten
            // rather than extended.
            if (!file.exists()) {
                file.createNewFile();
            }


            //get a local filename and write to there the contents
            FileOutputStream fileOutput = new FileOutputStream(new File(localFilePath), false);
            try {
                fileOutput.write(buffer);
                fileOutput.flush();
            } finally {
                //close the file stream
                fileOutput.close();
            }
            // Set only after the write, flush and close all succeeded.
            downloaded = true;


            AppUtils.clearCache(context);

        } catch (Exception ex) {
            ex.printStackTrace();
            failed = true;

            // The exception text becomes the result handed to onPostExecute, but that method picks
            // its branch from the failed flag, not from this value.
            return ex.toString();
        }


        // A null result marks the success path.
        return null;
    }


    @Override
    protected void onPostExecute(String result) {

        try {

            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            if (!failed) {

                // showAfterDownload selects the open callback; otherwise the plain completion
                // callback receives the saved path.
                if (downloaded && showAfterDownload) {
                    callback.onDownloadCompleteAndOpen(localFilePath);
                } else {
                    callback.onDownloadComplete(localFilePath);
                }
            } else {
                callback.onDownloadFailed();
                // The callback runs before the file is removed. If the failure came before
                // localFilePath was set, new File(null) throws inside deleteLocalFile and is
                // caught there.
                deleteLocalFile();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        super.onPostExecute(result);
        CleanupHelper.cleanup();

    }

    /**
     * AsyncTask calls this instead of onPostExecute after cancellation, so no callback fires and
     * only the local file is removed.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();

        try {

            File file = new File(localFilePath);
            if (file.exists()) {
                file.delete();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private void deleteLocalFile() {
        try {
            File file = new File(localFilePath);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
