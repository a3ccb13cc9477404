/*
 * Runs a JSON POST through the shared Volley queue from an AsyncTask and reports the reply text to
 * a ResultListener. The background thread queues the request, then waits until one of the
 * request's callbacks interrupts it, and returns whatever that callback stored in result;
 * onPostExecute passes this to onResult. When a container view is given, its progress bar and
 * percentage label are set up before the run and moved to 100 when the reply arrives. setListener
 * must be called before execute, since both outcomes use the listener.
 */
package com.zenrano.transfer;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenrano.imsapp.R;
import com.zenrano.util.Logger2;
import com.zenrano.net.NetworkStatusJsonRequest;
import com.zenrano.net.RequestQueues;

import java.util.Map;

import org.json.JSONObject;

public class UploadTask extends AsyncTask<String,Integer,String>{

    private ResultListener listener;
    private Context context;
    /**
     * Written by a request callback and read by the waiting background thread after the interrupt:
     * the reply's JSON text on success, or an empty string on error.
     */
    private String result = null;
    private String url;
    private Map<String,String> params;

    private RelativeLayout container;
    private ProgressBar progressBar;
    private TextView percentText;

    @Override
    protected String doInBackground(String... paths) {
        return download(paths);
    }

    @Override
    protected void onPostExecute(String result) {
        onDownloadResult(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }

    public UploadTask(Context context, String url, Map<String,String> params){
        this.context = context;
        this.url = url;
        this.params = params;
    }

    public UploadTask(RelativeLayout container,Context context, String url, Map<String,String> params){
        this.container = container;
        this.context = context;
        this.url = url;
        this.params = params;
    }
    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    protected void onPreExecute() {
        super.onPreExecute();
        if (container != null) {
            progressBar = (ProgressBar) container.findViewById(R.id.ItemProgressBar);
            percentText = (TextView) container.findViewById(R.id.txtPercentageDataDownload);
            // Both views must exist in the container; the label starts at 0% and the bar is scaled
            // to 0 to 100.
            percentText.setText("0%");
            progressBar.setMax(100);
        }
    }

    protected String download(String... path) {
        final Thread thread = Thread.currentThread();

        Logger2.info("url", "Download url:-" + url + params);


        NetworkStatusJsonRequest request = new NetworkStatusJsonRequest(Request.Method.POST,
                url,
                params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        result = response.toString();
                        Logger2.info("test", "download response:-" + response.toString());
                        thread.interrupt();
                        // Progress is published only on success, which moves the bar and label to
                        // 100%.
                        publishProgress(100);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger2.info("test", "download response:-" + error.toString());
                        // On error, the listener gets onFailure with code "1", and then, once the
                        // background thread returns, onResult with the empty result as well.
                        listener.onFailure("1");
                        result = "";
                        thread.interrupt();
                    }
                });
        request.setContext(context);

        // The request is queued before the wait, so its callbacks must run on a thread other than
        // this one for the wait to end.
        RequestQueues.getRequestQueue(context).add(request);


        // blocks until one of the callbacks interrupts this thread
        try {
            // Joining the current thread never returns on its own; the wait ends only through the
            // InterruptedException, which is ignored.
            thread.join();
        } catch (InterruptedException e) {
        } catch (Throwable e){

        }
        return result;
    }



    protected void onDownloadResult(String result) {
        super.onPostExecute(result);
        // Called for both success and error, so the listener receives either the JSON text or an
        // empty string.
        listener.onResult(result);
    }

    protected void updateProgress(Integer... progress) {
        super.onProgressUpdate(progress);
        if (percentText != null) {
            // Only the first progress value is used, as a percent.
            percentText.setText("" + progress[0] + "%");
        }
        if (progressBar != null) {
            progressBar.setProgress(progress[0]);
        }
    }

}
