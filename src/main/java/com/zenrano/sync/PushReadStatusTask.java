/*
 * Reports to the server when push messages were read. Each run selects the push_notifications rows
 * with message_type 7 and is_sync 1 and posts one request per row. When a reply carries statuscode
 * 1000, it sets is_sync to 0 on the row named by the reply's push_id, which drops that row from
 * the next run's query. Rows whose request fails, or is never queued because the device is
 * offline, keep is_sync 1 and are selected again.
 */
package com.zenrano.sync;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenrano.entity.APushNoticationMessage;
import com.zenrano.imsapp.R;
import com.zenrano.net.NetworkStatusJsonRequest;
import com.zenrano.net.RequestQueues;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.util.AppUtils;
import com.zenrano.util.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONObject;

public class PushReadStatusTask extends TimerTask {

    private Context context;

    private PrefsStore session;

    public PushReadStatusTask(Context context) {
        this.context = context;
        session = new PrefsStore(this.context);
    }

    @Override
    public void run() {
        syncReadStatuses();
    }

    private void syncReadStatuses() {
        String query = "SELECT * FROM push_notifications WHERE message_type=7 AND is_sync=1";
        APushNoticationMessage obj = new APushNoticationMessage();

        ArrayList<APushNoticationMessage> arrayList = obj.getAllPushMessages(query);

        sendReadStatuses(arrayList);
    }

    private void sendReadStatuses(ArrayList<APushNoticationMessage> datum) {
        ListIterator iterator = datum.listIterator();
        while (iterator.hasNext()) {
            APushNoticationMessage obj = (APushNoticationMessage) iterator.next();
            Map<String, String> params = new HashMap<String, String>();
            params.put("stadium_id", "" + obj.getAccountId());
            params.put("message_read_date_time", obj.getMessageReadDateTime());
            params.put("device_id", session.getDeviceId());
            params.put("access_token", session.getAccessToken());
            // optString returns "" when the extra params lack inc_id or event_id, so those keys
            // are still sent, but empty.
            params.put("incident_id", "" + obj.getExtraParams().optString("inc_id"));
            params.put("event_id", "" + obj.getExtraParams().optString("event_id"));
            // The local row id goes out as push_id, and the response handler reads push_id back to
            // choose which row to mark.
            params.put("push_id", "" + obj.get_id());
            postReadStatus(params);
        }
    }

    private void postReadStatus(final Map<String, String> params) {
        final String imageUploadurl = "https://api.server.example" + context.getResources().getString(R.string.url_update_message_read_status);
        // Keep the access token out of the log
        Map<String, String> loggedParams = new HashMap<String, String>(params);
        loggedParams.remove("access_token");
        Logger2.info("push", "Message read status update ip:-" +imageUploadurl+ loggedParams.toString());
        NetworkStatusJsonRequest jsonRequest = new NetworkStatusJsonRequest(Request.Method.POST, imageUploadurl, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Logger2.info("push", "Message read status update Response:-" + response.toString());
                // optInt yields 0 for a missing or non-numeric statuscode, so such replies mark
                // nothing.
                int status = response.optInt("statuscode");
                if (status == 1000) {
                    // optInt gives 0 if the reply has no push_id, and that 0 is passed on as the
                    // row id.
                    int pushId = response.optInt("push_id");// push table id
                    markPushSynced(pushId);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger2.info("push", "Message read status update Response:-" + error.toString());
            }
        });

        jsonRequest.setContext(context);
        // When offline, the request is built but never queued, so neither callback fires for it.
        if (AppUtils.isNetworkConnected(context))
            RequestQueues.getRequestQueue(context).add(jsonRequest);
    }

    /**
     * Marks the push message as synced
     */
    private void markPushSynced(int pushId) {
        // setIsSync(0) followed by updateMessage writes the cleared flag back for this id.
        APushNoticationMessage pushModel = new APushNoticationMessage(pushId);
        pushModel.setIsSync(0);
        pushModel.updateMessage();
    }

}
