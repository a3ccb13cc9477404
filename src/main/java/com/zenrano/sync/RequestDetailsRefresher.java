/*
 * Refreshes one request's details from the server and stores them locally. The constructor builds
 * a loading dialog and sends the POST immediately. A successful response is saved through
 * SyncDataWriter.saveRequests, and the resulting id is kept in requestId and passed to onSuccess.
 * A network error calls onFailure, dismisses the dialog, logs the error and shows a
 * connection-error toast.
 */
package com.zenrano.sync;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenrano.database2.SyncDataWriter;
import com.zenrano.imsapp.R;
import com.zenrano.items.LoadingDialog;
import com.zenrano.net.NetworkStatusJsonRequest;
import com.zenrano.net.RequestQueues;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.util.Logger2;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RequestDetailsRefresher {
    private Context context;
    private LoadingDialog progressDialog;
    /**
     * Set only in the success handler to the id saveRequests returns. Until then it holds the long
     * default of 0.
     */
    protected long requestId;
    private RequestRefreshCallback callback;

    public RequestDetailsRefresher(Context context, long refreshRequestId, RequestRefreshCallback callback) {
        this.context = context;
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this.context, R.style.Theme_AppCompat_Light_DarkActionBar);
        progressDialog = new LoadingDialog(contextThemeWrapper, this.context.getResources().getString(R.string.loading_data_please_wait));
        this.callback = callback;
        loadRequestDetails(refreshRequestId);
    }

    private void loadRequestDetails(long refRequestId) {
        PrefsStore prefsStore = new PrefsStore(context);
        // Like the incident refresher, this queues the request without a connectivity check. The
        // access token is removed only from the logged copy.
        String url = "https://api.service.example" + context.getResources().getString(R.string.url_refresh_request_details);
        Map<String, String> params = new HashMap<String, String>();
        params.put("stadium_id", prefsStore.getStadiumId());
        params.put("access_token", prefsStore.getAccessToken());
        params.put("device_id", "" + prefsStore.getDeviceId());
        params.put("ref_req_id", "" + refRequestId);
        Map<String, String> loggedParams = new HashMap<String, String>(params);
        loggedParams.remove("access_token");
        Logger2.debug("request", " refresh request I/p:-" + url + loggedParams.toString());
        NetworkStatusJsonRequest jsonObjReq = new NetworkStatusJsonRequest(Request.Method.POST,
                url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Logger2.info("request", "Request details refresh response:-" + response.toString());
                        progressDialog.dismissSafely();
                        // No statuscode check is made. Whatever saveRequests returns for the
                        // response is stored and handed to onSuccess.
                        requestId = new SyncDataWriter(context).saveRequests(response, 0, false);
                        callback.onSuccess(requestId);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The callback runs first, then the dialog is dismissed and the error logged. The
                // toast is shown last, with the caller's context, so the user sees the connection
                // error whatever the callback does.
                callback.onFailure();
                progressDialog.dismissSafely();
                Logger2.info("request", "Request details refresh response:-" + volleyError.toString());
                Toast.makeText(context, context.getResources().getString(R.string.connection_error_internet), Toast.LENGTH_SHORT).show();
            }
        });
        jsonObjReq.setContext(context);
        RequestQueues.getRequestQueue(context).add(jsonObjReq);
    }

    /**
     * Both methods are called from Volley's response delivery, after the request finishes.
     */
    public interface RequestRefreshCallback {
        void onSuccess(long requestId);

        void onFailure();
    }
}
