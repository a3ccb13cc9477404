/*
 * Registers the device for push notifications. onHandleIntent reads the stored FCM id, stadium id
 * and device id and stops without a request if any is empty. Otherwise it posts the access token,
 * stadium id and device id through a Volley queue. When the response has statuscode 200, a new
 * thread passes two response values to an SnsPlatformRegistrar and then starts a
 * DeviceTokenUpdateTask on another thread. The fields context and session are set for each intent
 * and are read later by the callback's thread.
 */
package com.zenrano.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenrano.imsapp.R;
import com.zenrano.net.NetworkStatusJsonRequest;
import com.zenrano.net.RequestQueues;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.push.SnsPlatformRegistrar;
import com.zenrano.util.Logger2;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AwsEndpointService extends IntentService {


    private Context context;

    private PrefsStore session;

    public AwsEndpointService() {
        super("aws_endpoint_service");


    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger2.warn("GCMRegistrationService", "END POINT REGISTRATION STARTS");
        // These are kept in fields because registerWithSns reads them later, on the thread started
        // in the response callback, after this method has returned.
        context = getApplicationContext();
        session = new PrefsStore(getApplicationContext());
        // Each of these three guards ends the intent with no request and no log when its value is
        // empty; the access token is not checked.
        if (TextUtils.isEmpty(session.getFcmRegistrationId())) return;
        if (TextUtils.isEmpty(session.getStadiumId())) return;
        if (TextUtils.isEmpty(session.getDeviceId())) return;


        registerEndpoint();
    }

    private void registerEndpoint() {
        // The request path comes from a string resource appended to a fixed host.
        String url = "https://api.backend.example" + getResources().getString(R.string.url_get_key);

        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", session.getAccessToken());
        params.put("stadium_id", session.getStadiumId());
        params.put("device_id", session.getDeviceId());
        // The request is only queued here, so onHandleIntent returns at once and the response
        // arrives after the intent has finished.
        NetworkStatusJsonRequest req = new NetworkStatusJsonRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // optInt falls back to 0, so a missing or non-numeric statuscode counts as
                        // failure and nothing is registered.
                        if (response.optInt("statuscode", 0) == 200) {
                            String applicationArn = response.optString("inputValueTwo");
                            String tokenString = response.optString("inputValueOne");

                            registerWithSns(applicationArn,tokenString);
                        }

                    }
                }).start();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only logged and no retry is scheduled.
                Logger2.warn("GCMRegistrationService", "onResponse: " + error.toString());
            }
        });
        RequestQueues.getRequestQueue(getApplicationContext()).add(req);
    }

    private void registerWithSns(String applicationArn, String tokenString) {

                // The registrar gets the context, a fixed platform ARN, the stored FCM id and the
                // two server values; the object is not kept.
                new SnsPlatformRegistrar(context, "arn:aws:sns:us-west-2:000000000000:app/GCM/YOUR_PLATFORM_APPLICATION", session.getFcmRegistrationId(), applicationArn,

                        tokenString);
        // The task runs at once on its own thread, which ends with it.
        new Thread(new DeviceTokenUpdateTask(getApplicationContext())).start();
    }

}
