/*
 * Compares the device clock with the time the backend reports for the configured facility and
 * tells a callback whether to proceed. The constructor fills requestParams once from preferences
 * and the Android id, so later changes are not sent by this instance. checkTimeZone posts those
 * parameters through the shared Volley queue. A matching time stores the returned time zone and
 * date_time and calls onTimeZoneValid. A mismatch shows a non-cancelable dialog whose OK button
 * also calls onTimeZoneValid. Any other status, a parse error or a network error calls
 * onTimeZoneError.
 */
package com.zenrano.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenrano.imsapp.R;
import com.zenrano.items.LoadingDialog;
import com.zenrano.net.NetworkStatusJsonRequest;
import com.zenrano.net.RequestQueues;
import com.zenrano.prefs.PrefsStore;

import java.util.HashMap;

import org.json.JSONObject;

public class TimeZoneChecker {

    public static interface TimeZoneCallback {
        void onTimeZoneValid();

        void onTimeZoneError();
    }

    //declare and initialize app context
    private Context context = null;

    //declare global objects
    private HashMap<String, String> requestParams = new HashMap<>();
    private AlertDialog timeZoneDialog = null;
    private LoadingDialog loadingDialog = null;

    //callback
    private TimeZoneCallback callback = null;

    //prefs
    private PrefsStore preferences = null;

    public TimeZoneChecker(Context context, TimeZoneCallback callback) {
        this.context = context;
        this.preferences = new PrefsStore(context);
        this.callback = callback;
        buildRequestParams();
    }

    //build the request parameters
    private HashMap<String, String> buildRequestParams() {
        requestParams.put("facility_id", preferences.getFacilityId());
        requestParams.put("stadium_id", preferences.getStadiumId());
        requestParams.put("device_id", preferences.getDeviceId());
        requestParams.put("udid", AppUtils.getAndroidId(context));
        requestParams.put("event_id", preferences.getEventId());
        return requestParams;
    }

    /**
     * Check device timezone against Stadium time zone
     */
    public void checkTimeZone() {
        try {

            // Must run before the request is queued, because both response listeners call
            // hideLoadingDialog, which reads loadingDialog.
            showLoadingDialog();

            String serviceURL = "https://api.backend.example" + context.getResources().getString(R.string.url_check_facility_time_zone);

            NetworkStatusJsonRequest timeZoneRequest = new NetworkStatusJsonRequest(Request.Method.POST,
                    serviceURL, requestParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {

                        hideLoadingDialog();

                        //parse response now
                        if (response.getString("statuscode").equalsIgnoreCase("1000")) {
                            JSONObject body = response.getJSONObject("body");
                            String dateTime = body.getString("date_time");
                            // compareDateTimesMinutes receives the device time and the server's
                            // date_time; any non-zero result counts as a mismatch.
                            int dateDiff = AppUtils.compareDateTimesMinutes(AppUtils.currentDateTimeMinutes(), dateTime);
                            //if different facility and device time - show dialog
                            if (dateDiff != 0) {
                                // This path stores neither timezone nor date_time; the callback
                                // fires only later, from the dialog's OK button.
                                showTimeZoneMismatch(dateDiff);
                            }

                            //continue if time zone is valid for the user
                            if (dateDiff == 0) {
                                preferences.setAccTimeZone(body.getString("timezone"));
                                preferences.setAccDateTime(body.getString("date_time"));
                                callback.onTimeZoneValid();
                            }
                        } else {
                            // Any statuscode other than "1000" is treated as an error, with no
                            // dialog shown.
                            callback.onTimeZoneError();
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        callback.onTimeZoneError();
                    }


                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    hideLoadingDialog();
                    callback.onTimeZoneError();
                }
            });

            //set context for the request
            timeZoneRequest.setContext(context);
            RequestQueues.getRequestQueue(context).add(timeZoneRequest);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //show time zone mismatch dialog
    private void showTimeZoneMismatch(int timeDifference) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(context.getResources().getString(R.string.app_name));
        // Together with setCanceledOnTouchOutside(false) below, neither back nor an outside tap
        // closes the dialog, so OK is the only way forward.
        alert.setCancelable(false);
        alert.setMessage(context.getResources().getString(R.string.invalid_time_zone));
        alert.setPositiveButton(context.getString(R.string.dialog_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        callback.onTimeZoneValid();
                        dialog.dismiss();

                    }
                });


        timeZoneDialog = alert.create();
        timeZoneDialog.setCanceledOnTouchOutside(false);
        timeZoneDialog.show();
    }

    //create loading dialog
    private void showLoadingDialog() {
        // Only constructs the dialog and stores it, so hideLoadingDialog can dismiss it if it is
        // showing.
        loadingDialog = new LoadingDialog(context, context.getResources().getString(R.string.checking_account_time_zone));
    }

    //hide loading dialog when task completes
    private void hideLoadingDialog() {
        // Relies on showLoadingDialog having run first; before that loadingDialog is still null.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

}
