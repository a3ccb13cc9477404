/*
 * Posts the device's identity, app and OS versions and a JSON string of hardware and network
 * details to the save-device-info endpoint each time the timer fires. run() only delegates to
 * sendDeviceInfo. sendDeviceInfo builds a String-to-String parameter map, queues one Volley POST
 * on the shared request queue and only logs the reply or error. Nothing is retried or stored.
 */
package com.zenrano.sync;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenrano.helpers.AppHelper;
import com.zenrano.imsapp.R;
import com.zenrano.net.NetworkStatusJsonRequest;
import com.zenrano.net.RequestQueues;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.util.AppUtils;
import com.zenrano.util.Logger2;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Upload device information to server
 */
public class DeviceInfoTask extends TimerTask {

    private Context context;

    private String deviceId;

    private PrefsStore session;

    /**
     * The PrefsStore is made once here and read again on every run, so preference values saved
     * after construction are still picked up.
     */
    public DeviceInfoTask(Context context, String deviceId) {
        this.context = context;
        this.deviceId = deviceId;
        session = new PrefsStore(this.context);
    }

    @Override
    public void run() {
        sendDeviceInfo();
    }

    private void sendDeviceInfo() {
        String url_save_device_info = "https://api.server.example" + context.getString(R.string.url_save_device_info);
        Map<String, String> params = new HashMap<>();
        params.put("stadium_id", session.getStadiumId());
        params.put("udid", AppUtils.getDeviceId(context));
        // The device id saved in preferences wins. TextUtils.isEmpty treats null and "" alike, so
        // either one falls back to the constructor argument: a stored "" with argument "abc" sends
        // "abc".
        if (!TextUtils.isEmpty(session.getDeviceId())) {
            params.put("device_id", session.getDeviceId());
        } else {
            params.put("device_id", deviceId);
        }
        params.put("build_version", AppHelper.getAppVersion(context));
        params.put("os_version", AppHelper.getOsVersion());
        // send extra params
        JSONObject extraParams = new JSONObject();
        // A JSONException from any put ends this block early, and the object is still sent below
        // with only the keys put before it.
        try {
            extraParams.put("device_name", AppHelper.getManufacturer());
            extraParams.put("model", AppHelper.getModel());
            extraParams.put("carrier_name", AppHelper.getNetworkOperator(context));
            extraParams.put("connection_type", AppHelper.getNetworkType(context));
            extraParams.put("aeroplane_mode", AppHelper.getAirplaneMode(context));
            extraParams.put("device_ram", AppHelper.getMemoryInfo());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The detail object is sent as one serialized string because the request parameters only
        // hold strings.
        params.put("extra_param", extraParams.toString());
        params.put("build_type", "1");
        Logger2.info("SaveDeviceInformation", url_save_device_info + " Params : " + params.toString());
        NetworkStatusJsonRequest networkRequest = new NetworkStatusJsonRequest(Request.Method.POST, url_save_device_info, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        {
                            Logger2.debug("SaveDeviceInformation", "Save device information response:-" + response.toString());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger2.debug("SaveDeviceInformation", "Save device information response:-" + error.toString());
            }
        });

        networkRequest.setContext(context);
        RequestQueues.getRequestQueue(context).add(networkRequest);
    }

}
