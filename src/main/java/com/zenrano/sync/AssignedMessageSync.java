/*
 * Pushes locally stored assigned-to-respond messages to the server as soon as an instance is
 * created. The constructor reads every row of assigned_to_respond flagged is_sync=1, builds one
 * POST parameter map per row and queues a request for each. When the server answers with
 * statuscode 1000, the row whose _id equals the response's integer body is set to is_sync=0, so it
 * is not sent again. Any other outcome leaves the flag at 1, and a later instance picks the row up
 * again. The shared DatabaseManager is opened and closed around the read and around each update.
 */
package com.zenrano.sync;

import android.content.ContentValues;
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
import com.zenrano.util.AppUtils;
import com.zenrano.util.Logger2;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AssignedMessageSync {

    private Context context;

    /**
     * Construction does the whole job. There is no separate start method, so creating an instance
     * is what triggers a sync pass.
     */
    public AssignedMessageSync(Context context) {
        this.context = context;
        loadUnsyncedMessages();
    }

    /**
     * Hands each unsynced row to sendMessage while the cursor is still open. The requests complete
     * later on the Volley queue, after this method has already closed the database.
     */
    private void loadUnsyncedMessages() {
        try {

            PrefsStore session = new PrefsStore(context);
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            // Columns are read by name below, so a column added to this list is only sent if a
            // matching params.put is added too.
            String selectQuery = "SELECT _id,message, account,user_id ,device_id,device_name," +
                    "event_id,facility_id ,view_status ,to_id,to_name,to_type,from_id,from_name ," +
                    "from_type,module,module_prim_id,module_prim_no,created_on FROM assigned_to_respond WHERE is_sync=1";
            Cursor cursor = database.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    Map<String, String> params = new HashMap<>();
                    params.put("local_message_id", cursor.getString(cursor.getColumnIndex("_id")));
                    // Device id and access token come from the current session, not from the row,
                    // although the row has its own device_id column.
                    params.put("device_id", session.getDeviceId());
                    params.put("access_token", session.getAccessToken());
                    params.put("device_name", cursor.getString(cursor.getColumnIndex("device_name")));
                    params.put("facility_id", cursor.getString(cursor.getColumnIndex("facility_id")));
                    params.put("message", cursor.getString(cursor.getColumnIndex("message")));
                    // The server receives the account column under the key stadium_id.
                    params.put("stadium_id", cursor.getString(cursor.getColumnIndex("account")));
                    params.put("user_id", cursor.getString(cursor.getColumnIndex("user_id")));
                    params.put("event_id", cursor.getString(cursor.getColumnIndex("event_id")));
                    params.put("view_status", cursor.getString(cursor.getColumnIndex("view_status")));
                    params.put("to_id", cursor.getString(cursor.getColumnIndex("to_id")));
                    params.put("to_name", cursor.getString(cursor.getColumnIndex("to_name")));
                    params.put("to_type", cursor.getString(cursor.getColumnIndex("to_type")));
                    params.put("from_id", cursor.getString(cursor.getColumnIndex("from_id")));
                    params.put("from_name", cursor.getString(cursor.getColumnIndex("from_name")));
                    params.put("from_type", cursor.getString(cursor.getColumnIndex("from_type")));
                    params.put("module", cursor.getString(cursor.getColumnIndex("module")));
                    params.put("module_prim_id", cursor.getString(cursor.getColumnIndex("module_prim_id")));
                    params.put("module_prim_no", cursor.getString(cursor.getColumnIndex("module_prim_no")));
                    params.put("created_on", cursor.getString(cursor.getColumnIndex("created_on")));
                    sendMessage(params);

                } while (cursor.moveToNext());
            }
            // Reached only when reading succeeds. If reading throws, the finally block still
            // releases the database, but the cursor is not closed.
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }


    /**
     * Builds the save-message-status URL from a string resource and logs the parameters without
     * the token. The POST is queued only when AppUtils reports a connection; when offline, nothing
     * is sent and the row stays flagged.
     */
    private void sendMessage(final Map<String, String> param) {
        String url = "https://api.service.example" + context.getResources().getString(R.string.url_save_message_status);

        // Logs a copy so the access token stays out of the log, while the real map sent to the
        // server still carries it.
        Map<String, String> loggedParams = new HashMap<String, String>(param);
        loggedParams.remove("access_token");
        Logger2.warn("message", "Respond message" + url + loggedParams.toString());
        NetworkStatusJsonRequest jsonObjReq = new NetworkStatusJsonRequest(Request.Method.POST,
                url, param,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Logger2.info("message", "Respond message response:-" + response.toString());
                        // optInt gives 0 when statuscode is absent or not numeric, so such
                        // responses take the else branch and leave the row unsynced.
                        if (response.optInt("statuscode") == 1000) {
                            try {
                                SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
                                ContentValues values = new ContentValues();
                                values.put("is_sync", 0);
                                // The row to clear is taken from the response body, not from the
                                // local_message_id that was sent. optInt gives 0 if body is
                                // missing or not a number, and then only a row with _id 0 would
                                // match.
                                database.update("assigned_to_respond", values, "_id=" + response.optInt("body"), null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                DatabaseManager.getInstance().closeDatabase();
                            }
                        } else {
                            // Any other status leaves the row with is_sync=1 for a later sync.
                            Logger2.info("message", "Respond message not saved, kept for a later sync");
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A network or HTTP failure is only logged, and the row keeps is_sync=1.
                Logger2.info("message", "Respond message response:-" + volleyError.toString());
            }
        });
        jsonObjReq.setContext(context);
        if (AppUtils.isNetworkConnected(context)) {
            RequestQueues.getRequestQueue(context).add(jsonObjReq);
        }
    }

}
