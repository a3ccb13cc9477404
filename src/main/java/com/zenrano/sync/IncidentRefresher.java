/*
 * Fetches fresh details for one incident from the server and stores them locally. The constructor
 * prepares a loading dialog and sends the request right away. On success the JSON response is
 * written through SyncDataWriter.saveIncident, and the id it returns goes to
 * RefreshCallback.onRefreshed. A network error calls onRefreshFailed instead. Both paths dismiss
 * the dialog before calling back.
 */
package com.zenrano.sync;

import android.content.Context;
import android.view.ContextThemeWrapper;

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

public class IncidentRefresher {

    private Context context;
    /**
     * Built with the context wrapped in the AppCompat light dark-action-bar theme. Both response
     * paths close it with dismissSafely.
     */
    private LoadingDialog progressDialog;
    private RefreshCallback callback;

    public IncidentRefresher(Context context, int incidentId, RefreshCallback callback) {
        this.context = context;
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this.context, R.style.Theme_AppCompat_Light_DarkActionBar);
        progressDialog = new LoadingDialog(contextThemeWrapper, this.context.getResources().getString(R.string.loading_data_please_wait));
        this.callback = callback;
        refreshIncident(incidentId);
    }

    /**
     * The request carries the session's stadium, token and device id, plus the incident id as
     * inc_refresh_id. Unlike the timer sync tasks, it is queued without a connectivity check.
     */
    private void refreshIncident(final int inc_refresh_id) {
        PrefsStore prefsStore = new PrefsStore(context);
        Map<String, String> params = new HashMap<String, String>();
        params.put("stadium_id", prefsStore.getStadiumId());
        params.put("access_token", prefsStore.getAccessToken());
        params.put("device_id", prefsStore.getDeviceId());
        params.put("inc_refresh_id", "" + inc_refresh_id);
        String url = "https://api.service.example" + context.getResources().getString(R.string.url_refresh_incident_data);
        // Logs a copy so the access token stays out of the log.
        Map<String, String> loggedParams = new HashMap<String, String>(params);
        loggedParams.remove("access_token");
        Logger2.info("incident","Refresh incident details:-" +url+  loggedParams.toString());
        NetworkStatusJsonRequest jsonObjReq = new NetworkStatusJsonRequest(Request.Method.POST,
                url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressDialog.dismissSafely();
                        Logger2.info("incident","Refresh incident response:-" + response.toString());
                        // The whole response is passed to saveIncident without checking
                        // statuscode. The callback receives the id saveIncident returns rather
                        // than inc_refresh_id.
                        long newIncidentId = new SyncDataWriter(context).saveIncident(response);
                        callback.onRefreshed(newIncidentId);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progressDialog.dismissSafely();
                callback.onRefreshFailed();
            }
        });
        jsonObjReq.setContext(context);
        RequestQueues.getRequestQueue(context).add(jsonObjReq);
    }

    public interface RefreshCallback {
        void onRefreshed(long newIncidentId);

        void onRefreshFailed();
    }
}
