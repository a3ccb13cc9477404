/*
 * Reports the installed app version and device details to the server as a POST, but only when
 * needed. doInBackground decides using isUpdateRequired and the stored updated flag in PrefsStore.
 * It then calls sendUpdateRequest, which queues a request whose parameters come from buildParams.
 * The response listeners write that flag back: true only on statuscode 1000, and false on any
 * other code, a JSON error or a network error. A failed report is therefore sent again the next
 * time the task runs.
 */
package com.zenrano.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenrano.entity.LoginDataEntity;
import com.zenrano.helpers.AppHelper;
import com.zenrano.imsapp.R;
import com.zenrano.net.NetworkStatusJsonRequest;
import com.zenrano.net.RequestQueues;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.util.AppUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * class to report the app version and the device info to the server when needed
 */
public class AppVersionUpdater extends AsyncTask<String, Void, String> {

    private Context context;
    private LoginDataEntity loginData;
    private String updateUrl;
    private PrefsStore session;

    public AppVersionUpdater(Context context, LoginDataEntity loginData) {
        this.context = context;
        session = new PrefsStore(this.context);
        this.loginData = loginData;
        // The endpoint path comes from a string resource appended to the fixed server base.
        updateUrl = "https://api.server.example" + this.context.getResources().
                getString(R.string.url_update_device_app_version);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    protected String doInBackground(String... params) {
        // Sends when the approved version is newer than the installed one, or when the last report
        // did not succeed; otherwise nothing is sent.
        if (isUpdateRequired(loginData) || !session.isAppVersionUpdated()) {
            sendUpdateRequest();
        }
        // The request is only queued here, so the returned empty string carries no outcome; the
        // result ends up in the stored flag instead.
        return "";
    }

    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }


    /**
     * @return The params required for sending the update request
     */
    private HashMap<String, String> buildParams() {
        HashMap<String, String> map = new HashMap<>();
        map.put("stadium_id", loginData.getStadium_id());
        map.put("device_id", loginData.getDevice_server_id());
        map.put("udid", AppUtils.getAndroidId(context));
        map.put("app_version", AppHelper.getAppVersion(context));
        map.put("approved_version", loginData.approved_app_version);
        map.put("model_name", AppHelper.getManufacturer());
        map.put("device_name", loginData.getDevice_name());
        map.put("localised_model", AppHelper.getModel());
        map.put("system_version", AppHelper.getOsVersion());
        map.put("app_type", "Android");
        return map;
    }

    /**
     * @param loginData The logged in user account model
     * @return True if the installed version is older than the approved one, false otherwise
     */
    private boolean isUpdateRequired(LoginDataEntity loginData) {
        try {
            String approvedVersion = loginData.approved_app_version;
            // Versions compare as integers made of their digits only: installed "1.2.3" becomes
            // 123 and approved "1.3.0" becomes 130, so 123 < 130 gives true. A version with no
            // digits, or a null approved version, throws; the exception is caught and the method
            // returns false.
            int currentVersion = Integer.parseInt(context.getResources()
                    .getString(R.string.version_name).replaceAll("\\D+", ""));
            int newVersion = Integer.parseInt(approvedVersion.replaceAll("\\D+", ""));
            return currentVersion < newVersion;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Send a post request to update the device app version on the server
     */
    private void sendUpdateRequest() {
        NetworkStatusJsonRequest request = new NetworkStatusJsonRequest
                (Request.Method.POST, updateUrl, buildParams(), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Any status other than 1000 clears the flag, so doInBackground sends
                            // again on its next run.
                            if (response.getString("statuscode").equalsIgnoreCase("1000")) {
                                session.setAppVersionUpdated(true);
                            } else {
                                session.setAppVersionUpdated(false);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            session.setAppVersionUpdated(false);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        session.setAppVersionUpdated(false);
                    }
                });
        request.setContext(context);
        RequestQueues.getRequestQueue(context).add(request);
    }
}
