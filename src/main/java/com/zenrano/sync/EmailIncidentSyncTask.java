/*
 * Sends a server request for each incident waiting to be e-mailed, and marks an incident as
 * e-mailed when the server answers with statuscode 1000. The pending list is read once in the
 * constructor and never reloaded, so every run of one instance walks the same snapshot. run()
 * tells the listener it started only for a non-empty list, and tells it the sync finished as soon
 * as all requests are queued, before any answer arrives.
 */
package com.zenrano.sync;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenrano.entity.AEmailIncident;
import com.zenrano.imsapp.R;
import com.zenrano.net.NetworkStatusJsonRequest;
import com.zenrano.net.RequestQueues;
import com.zenrano.prefs.PrefsStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the pending incident e-mail requests to the server
 */
public class EmailIncidentSyncTask extends TimerTask {

    public interface EmailSyncListener {
        void onSyncStarted();
        void onSyncFinished();
    }

    private ArrayList<AEmailIncident> arrayListValues = new ArrayList<AEmailIncident>();

    private Context context;

    private EmailSyncListener listener;

    /**
     * The same model object loads the pending list and, from the response callbacks, updates each
     * incident's status.
     */
    private AEmailIncident incidentModel = new AEmailIncident();

    private PrefsStore session;

    public EmailIncidentSyncTask(Context context, EmailSyncListener listener) {
        this.context = context;
        session = new PrefsStore(this.context);
        this.listener = listener;
        arrayListValues = incidentModel.getIncidentsToEmail();
    }

    @Override
    public void run() {
        if(arrayListValues.size() > 0) {
            listener.onSyncStarted();
            int i = 0;
            // sendIncident only queues a request, so this loop ends before any answer comes back.
            for (i = 0; i < arrayListValues.size(); i++) {
                sendIncident(arrayListValues.get(i));
            }

            if (i == arrayListValues.size()) {
                listener.onSyncFinished();
            }
        } else {
            listener.onSyncFinished();
        }

    }

    //Sends one incident's e-mail request and marks it as sent on success.
    private void sendIncident(final AEmailIncident incident) {
        // Failures while building or queuing are caught per incident, so the loop still reaches
        // the rest of the list.
        try {
            String url_email = "https://api.server.example" + context.getResources().getString(R.string.url_email_incident);
            Map<String, String> params = new HashMap<String, String>();
            params.put("stadium_id", session.getStadiumId());
            params.put("access_token", session.getAccessToken());
            params.put("device_id", session.getDeviceId());
            params.put("incident_id", incident.getIncident_id());
            params.put("email_addresses", incident.getEmails());

            NetworkStatusJsonRequest emailRequest = new NetworkStatusJsonRequest(Request.Method.POST, url_email, params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // getString throws when statuscode is missing, and the catch below then
                        // leaves the incident unmarked. Any code other than 1000, compared
                        // case-insensitively, also leaves it unmarked.
                        String status = response.getString("statuscode");
                        if (status.equalsIgnoreCase("1000"))
                            incidentModel.updateEmailIncidentsStatus(incident);
                        // if status implies api fail or internal error or manintainance than nothing to do for this incident and jump to next for sync.

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });

            emailRequest.setContext(context);
            RequestQueues.getRequestQueue(context).add(emailRequest);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
