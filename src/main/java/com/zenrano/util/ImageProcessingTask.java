/*
 * Base AsyncTask that shows an image-processing dialog while work runs. Subclasses override
 * processInBackground for the background work and finishProcessing for the UI-thread step that
 * follows the dialog's dismissal.
 */
package com.zenrano.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.zenrano.imsapp.R;

public class ImageProcessingTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private ProgressDialog progressDialog;
    private String taskLabel;

    public ImageProcessingTask(Context context, String taskLabel) {
        this.context = context;
        this.taskLabel = taskLabel;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.msg_processing_image_please_wait));
        progressDialog.show();
    }

    /**
     * Implement this method to do your custom other stuff that may require processing
     */
    protected Void processInBackground(Void... params) {
        return null;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Runs on the background thread, so overrides of processInBackground must not touch views.
        return processInBackground(params);
    }

    /**
     * Called after onPostExecute has dismissed the dialog; the default only delegates to
     * AsyncTask's own onPostExecute.
     */
    protected void finishProcessing(Void result) {
        super.onPostExecute(result);
    }

    @Override
    protected void onPostExecute(Void result) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        finishProcessing(result);
    }
}
