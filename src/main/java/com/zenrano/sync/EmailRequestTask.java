/*
 * Timer task that resends queued email requests. Each run loads every email_request row with
 * isSync=1, posts one request per row, and sets isSync to 0 when the server answers statuscode
 * 1000. totalEmails and completedEmails track the current pass, and EmailTaskCallback.onFinished
 * fires when the counted responses reach the number of rows loaded, or at once when nothing is
 * pending. Rows that are not accepted stay flagged and are sent again on the next run.
 */
package com.zenrano.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.AEmail;
import com.zenrano.imsapp.R;
import com.zenrano.net.NetworkStatusJsonRequest;
import com.zenrano.net.RequestQueues;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.util.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailRequestTask extends TimerTask {

    private Context context;

    private ArrayList<AEmail> emails = new ArrayList<>();
    private String requestUrl = "";
    private PrefsStore session;
    /**
     * Set from the row count at load time. Both response paths compare completedEmails against it.
     */
    private int totalEmails = 0;
    private int completedEmails = 0;
    private EmailTaskCallback callback;

    public EmailRequestTask(Context context, EmailTaskCallback listener) {
        this.context = context;
        this.session = new PrefsStore(this.context);
        requestUrl = "https://api.service.example" + this.context.getResources().getString(R.string.url_request_email);
        callback = listener;
    }

    @Override
    public void run() {

        // If loading throws, loadPendingEmails returns false and onFinished is reported just as if
        // nothing were pending.
        if (loadPendingEmails()) {
            for (int i = 0; i < emails.size(); i++)
                sendEmailRequest(emails.get(i));
        } else {
            callback.onFinished();
        }
    }


    private boolean loadPendingEmails() {
        boolean hasEmai = false;
        // The list is an instance field that outlives a run, so it is cleared first to avoid
        // sending an earlier run's rows twice.
        emails.clear();
        try {
            String requestQuery = "select * from email_request where isSync=1";
            Cursor emailReqCursor = DatabaseManager.getInstance().openDatabase().rawQuery(requestQuery, null);
            emailReqCursor.moveToFirst();
            if (emailReqCursor.getCount() > 0) {
                // Reset for each pass, so a counter left over from an earlier run cannot reach or
                // skip past the new total.
                totalEmails = emailReqCursor.getCount();
                completedEmails = 0;
                hasEmai = true;
                do {
                    AEmail email = new AEmail();
                    email.set_id(emailReqCursor.getString(emailReqCursor.getColumnIndex("_id")));
                    email.setEmail_ids(emailReqCursor.getString(emailReqCursor.getColumnIndex("email_id")));
                    email.setRequest_id(emailReqCursor.getString(emailReqCursor.getColumnIndex("request_id")));
                    email.setIsSync(emailReqCursor.getString(emailReqCursor.getColumnIndex("isSync")));
                    emails.add(email);
                } while (emailReqCursor.moveToNext());
            }
            // Closed only when no exception occurs. The database itself is released in finally
            // either way.
            emailReqCursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return hasEmai;
    }

    /**
     * Session values are read when the request is built. The email addresses and request id come
     * from the row.
     */
    private void sendEmailRequest(final AEmail email) {
        try {
            Map<String, String> reqEmailParams = new HashMap<String, String>();
            reqEmailParams.put("stadium_id", session.getStadiumId());
            reqEmailParams.put("access_token", session.getAccessToken());
            reqEmailParams.put("device_id", session.getDeviceId());
            reqEmailParams.put("event_id", session.getEventId());
            reqEmailParams.put("email_addresses", email.getEmail_ids());
            reqEmailParams.put("request_id", email.getRequest_id());
            Map<String, String> loggedParams = new HashMap<String, String>(reqEmailParams);
            loggedParams.remove("access_token");
            Logger2.warn("reqEmailParams : ", requestUrl + loggedParams.toString());
            NetworkStatusJsonRequest jsonObjReq = new NetworkStatusJsonRequest(Request.Method.POST,
                    requestUrl, reqEmailParams,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // getString throws JSONException when statuscode is absent. In
                                // that case the counter is not advanced, and this pass does not
                                // reach onFinished.
                                if (response.getString("statuscode").equalsIgnoreCase("1000")) {
                                    markEmailSynced(email);
                                }
                                // Counted whether or not the server accepted the row, so a
                                // rejected row still lets the pass finish. With 3 rows, for
                                // example, onFinished fires on the third counted response of any
                                // kind.
                                completedEmails++;
                                if (completedEmails == totalEmails) {
                                    callback.onFinished();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // Network errors count toward the total too. The row keeps isSync=1 for the
                    // next run.
                    completedEmails++;
                    if (completedEmails == totalEmails) {
                        callback.onFinished();
                    }
                }
            });
            jsonObjReq.setContext(this.context);
            RequestQueues.getRequestQueue(this.context).add(jsonObjReq);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches the row by its _id as a bound argument. The shared database is opened and released
     * for this single update.
     */
    private void markEmailSynced(AEmail email) {
        try {

            ContentValues values = new ContentValues();
            values.put("isSync", "0");
            DatabaseManager.getInstance().openDatabase().update("email_request", values, "_id=?", new String[]{email.get_id()});

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    public interface EmailTaskCallback {
        void onFinished();
    }
}
