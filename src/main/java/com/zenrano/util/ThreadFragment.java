/*
 * Sends edited notes for a request record to the server, or stores them locally when there is no
 * network. submit chooses between the two paths. sendUpdate builds a POST from PrefsStore
 * identifiers, the device_request_uniq_id that loadDeviceRequestUniqId reads from the local
 * request table, and the notes, then adds it to the shared Volley queue. Each outcome ends in
 * AppUtils.updateRequestNotes: flag 0 only when the server answers with status code 1000, and flag
 * 1 otherwise.
 */
package com.zenrano.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.imsapp.R;
import com.zenrano.net.NetworkStatusJsonRequest;
import com.zenrano.net.RequestQueues;
import com.zenrano.prefs.PrefsStore;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ThreadFragment {
    private Context context;
    private PrefsStore prefs;
    private long recordId;
    private String notes;
    private String requestNumber;
    private String requestId;
    private String deviceRequestUniqId;

    public ThreadFragment(Context context, long recordId, String requestNumber, String requestId, String notes) {
        this.context = context;
        prefs = new PrefsStore(this.context);
        this.recordId = recordId;
        this.requestNumber=requestNumber;
        this.requestId=requestId;
        this.notes = notes;
    }

    public void submit() {
        try {
            if (AppUtils.isNetworkConnected(context)) {
                // Offline saves use flag 1, the same value used for server rejections and network
                // errors, so every unconfirmed case marks the record in the same way.
                sendUpdate(notes);
            } else {
                AppUtils.updateRequestNotes(recordId, notes, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendUpdate(String notes) {
        try {
            String url = "https://api.service.example" + context.getResources().getString(R.string.url_request_notes_update);
            Map<String, String> params = new HashMap<String, String>();
            params.put("stadium_id", prefs.getStadiumId());
            params.put("id", recordId+"");
            params.put("request_id", requestId);
            params.put("request_number", requestNumber);
            // This runs a database query on the calling thread while the parameters are being
            // built, before the request is queued.
            params.put("device_request_uniq_id",loadDeviceRequestUniqId());
            params.put("device_id", prefs.getDeviceId());
            params.put("my_device_id", prefs.getDeviceName());
            params.put("access_token", prefs.getAccessToken());
            params.put("event_id", prefs.getEventId());
            params.put("current_device_date", AppUtils.currentDateTime());
            // This sends the notes field rather than the parameter, but submit passes that same
            // field, so the two are equal here.
            params.put("notes", this.notes);
            NetworkStatusJsonRequest jsonRequest = new NetworkStatusJsonRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // optString does not throw when the key is missing; the result then fails
                        // the comparison, so a missing statuscode is handled as a failure.
                        if (response.optString("statuscode").equalsIgnoreCase("1000")) {
                            AppUtils.updateRequestNotes(recordId, ThreadFragment.this.notes,0);
                        } else {
                            AppUtils.updateRequestNotes(recordId, ThreadFragment.this.notes,1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        AppUtils.updateRequestNotes(recordId, ThreadFragment.this.notes, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            jsonRequest.setContext(context);
            RequestQueues.getRequestQueue(context).add(jsonRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String loadDeviceRequestUniqId() {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // The field is reset before each query, so a missing row or a failed query returns the
        // reset value and never an earlier record's id.
        deviceRequestUniqId="";
        try {
            Cursor cursor = database.rawQuery("select device_request_uniq_id from request where _id="+recordId, null);
            cursor.moveToFirst();
            // The result of moveToFirst is not checked; the getCount test guards the read instead.
            if (cursor.getCount() > 0) {
                deviceRequestUniqId = cursor.getString(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // closeDatabase runs in finally so that each openDatabase call is paired with a close,
            // even when the query throws.
            DatabaseManager.getInstance().closeDatabase();
        }
        return deviceRequestUniqId;
    }
}
