/*
 * Asks the server whether the current event is still running, once for each start intent.
 * onHandleIntent reads the stadium, device, token and event ids from the intent extras, queues a
 * Volley POST with them and returns; the listener handles the response later. When the status code
 * is "1000" and the body's Status is "Inactive", it sends a local broadcast synchronously. Errors
 * are ignored.
 */
package com.zenrano.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenrano.imsapp.R;
import com.zenrano.net.NetworkStatusJsonRequest;
import com.zenrano.net.RequestQueues;
import com.zenrano.prefs.PrefsStore;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceRunningEvent extends IntentService {

    private String stadiumId;
    private String deviceId;
    private String accessToken;
    private String eventId;
    private String savedSettings;


    public ServiceRunningEvent() {
        // The name is given to the IntentService worker thread that runs onHandleIntent.
        super("event_running");

    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Extras missing from the intent leave these fields null.
        stadiumId = intent.getStringExtra("stadiumId");
        deviceId = intent.getStringExtra("deviceId");
        accessToken = intent.getStringExtra("accessToken");
        eventId = intent.getStringExtra("eventId");
        PrefsStore prefsStore = new PrefsStore(getApplicationContext());
        savedSettings = prefsStore.getEventType();
        String url = "https://api.service.example" + getResources().getString(R.string.url_event_running);
        Map<String, String> params = new HashMap<>();
        params.put("stadium_id", stadiumId);
        params.put("access_token", accessToken);
        params.put("device_id", deviceId);
        params.put("event_id", eventId);


        NetworkStatusJsonRequest taskGetRequest = new NetworkStatusJsonRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // getString throws JSONException when statuscode, body or Status is missing;
                    // the catch turns that into a no-op.
                    if (response.getString("statuscode").equals("1000")) {
                        if (response.getJSONObject("body").getString("Status").equals("Inactive")) {
                            // sendBroadcastSync delivers to local receivers before it returns.
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(new Intent());
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // errors are ignored
            }
        });
        taskGetRequest.setContext(getApplicationContext());
        RequestQueue queue = RequestQueues.getRequestQueue(getApplicationContext());

        // The IntentService can stop once this method returns; the queued request goes on
        // independently in the shared queue.
        queue.add(taskGetRequest);


    }
}
