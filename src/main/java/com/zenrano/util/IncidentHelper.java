/*
 * Static helpers around the local incidents database and one incident refresh request, sharing
 * state through public static fields. loadIncidentIdentifiers and refreshIncident read fields that
 * callers must set first: incidentRowId, appContext and preferences. Each database helper pairs
 * DatabaseManager's openDatabase with closeDatabase. refreshIncident posts to the backend through
 * the shared Volley queue and gives the row id saved by SyncDataWriter to its listener. The
 * remaining methods convert between Date and the yyyy-MM-dd HH:mm:ss text form.
 */
package com.zenrano.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.database2.SyncDataWriter;
import com.zenrano.helpers.AppHelper;
import com.zenrano.imsapp.AppSession;
import com.zenrano.imsapp.R;
import com.zenrano.items.LoadingDialog;
import com.zenrano.net.NetworkStatusJsonRequest;
import com.zenrano.net.RequestQueues;
import com.zenrano.prefs.PrefsStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IncidentHelper {

    /**
     * Local row key in the incidents table; loadIncidentIdentifiers reads it, so it must be set
     * before that call.
     */
    public static long incidentRowId;
    public static String incidentId;
    private static AppSession appSession = AppSession.getInstance();
    public static String serverId;
    public static String notesNarrative;
    /**
     * loadIncidentIdentifiers sets this and notesNarrative to the same loaded value.
     */
    public static String notesNarrativeCopy;
    public static String lastSyncValue;
    public static String lastLoadedValue;
    /**
     * Must be set before refreshIncident, which builds its dialog, URL, request and error toast
     * from it; preferences likewise supplies the auth parameters there.
     */
    public static Context appContext;
    public static PrefsStore preferences;

    public static interface IncidentRefreshListener {
        void onIncidentRefreshed(long rowId);
    }


    /**
     * Unmark the push notification
     */
    public static void markPushNotificationRead(long id) {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ContentValues values = new ContentValues();
        // Writes 0 into is_sceen for the single row whose _id matches; an id with no matching row
        // updates nothing.
        values.put("is_sceen", 0);
        db.update("push_notifications",
                values, "_id=" + id, null);

        DatabaseManager.getInstance().closeDatabase();

    }

    public static void resetMediaSyncFlags() {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {

            // Every id from the session's media list gets is_deleted and is_updated reset to "0"
            // on matching incidentMedia rows. An empty list leaves the table untouched, and
            // closeDatabase runs even if an update throws.
            ArrayList<String> requestIDs = appSession.getMediaIds();
            if (requestIDs.size() > 0) {
                for (int index = 0; index < requestIDs.size(); index++) {
                    ContentValues values = new ContentValues();
                    values.put("is_deleted", "0");
                    values.put("is_updated", "0");

                    db.update("incidentMedia", values,
                            "media_id=?", new String[]{String.valueOf(requestIDs.get(index))});
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }

    }


    public static void loadIncidentIdentifiers() {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("select id,incident_id,notes_narrative from incidents where _id=" + incidentRowId, null);
        // When no row matches incidentRowId, the static fields keep their previous values and the
        // session narrative is not touched.
        if (cursor.moveToFirst()) {
            serverId = cursor.getString(0);
            incidentId = cursor.getString(1);
            notesNarrative = notesNarrativeCopy = cursor.getString(2);
            appSession.setNotesNarrative(notesNarrative);
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Load latest incident details
     */
    public static void refreshIncident(String incidentId, final IncidentRefreshListener listener) {

        final LoadingDialog loader = new LoadingDialog(appContext, appContext.getString(R.string.label_loading_incident_details));
        loader.show();

        String url = "https://api.backend.example" + appContext.getResources().getString(R.string.url_refresh_incident_data);

        JSONObject jsonIncident = null;

        try {
            // The incidentId argument is parsed as JSON text, and its inc_id member becomes the
            // inc_refresh_id parameter; optString still returns a value when the member is absent,
            // so the request is sent anyway.
            jsonIncident = new JSONObject(incidentId);

            Map<String, String> params = new HashMap<>();
            params.putAll(AppHelper.buildAuthParams(preferences));
            params.put("inc_refresh_id", jsonIncident.optString("inc_id"));

            NetworkStatusJsonRequest request = new NetworkStatusJsonRequest(Request.Method.POST, url, params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            loader.dismissSafely();

                            Logger2.debug("response", "Refresh Incident details response:-" + response.toString());
                            // The listener receives the local row id that saveIncident returns for
                            // the stored response.
                            long rowId = new SyncDataWriter(appContext).saveIncident(response);
                            listener.onIncidentRefreshed(rowId);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (loader.isShowing()) {
                        loader.dismissSafely();
                    }
                    Logger2.debug("response", "Refresh Incident details response:-" + error.toString());
                    // On a network error the listener is never called, so callers waiting for
                    // onIncidentRefreshed get only this toast.
                    Toast.makeText(appContext, appContext.getString(R.string.error_label_error_loading_incident), Toast.LENGTH_SHORT).show();
                }
            });

            //set context for network
            request.setContext(appContext);

            //add request
            Logger2.debug("url", "Refresh incident details URl:-" + url + params.toString());
            RequestQueues.getRequestQueue(appContext).add(request);


        } catch (JSONException e) {
            // Malformed JSON means no request is queued; only the loader is dismissed and the
            // listener is not called.
            e.printStackTrace();
            if (loader.isShowing()) {
                loader.dismissSafely();
            }
        }

    }

    /**
     * Get server id of incident based on row id
     */
    public static String getIncidentServerId(long incidentId) {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Keeps the empty default when no row matches or the query throws.
        String id = "";
        try {
            Cursor cursor = db.rawQuery("select id from incidents  where _id=" + incidentId, null);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                id = cursor.getString(0);
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }

        return id;

    }

    /**
     * Get device unique id based on incident row id
     */
    public static String getDeviceUniqueId(String incidentId) {

        // A single space, not an empty string, is returned when no row matches, the column is null
        // or the query throws.
        String deviceUniqId = " ";

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String query = "select device_incident_uniq_id from incidents  where _id=?";

        try {
            Cursor cursor = db.rawQuery(query, new String[]{incidentId});
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                deviceUniqId = cursor.getString(0) != null ? cursor.getString(0) : " ";
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }

        return deviceUniqId;
    }

    /**
     * Convert to date time string from java date format
     *
     * @param date Java date format
     * @return date string in format
     */
    public static String formatDateTime(Date date) {
        // HH is the 24-hour clock, so 2:05:09 PM formats as 14:05:09; the device's default time
        // zone applies.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat.format(date);
    }

    /**
     * Convert to java date format from date time string
     *
     * @param dateTime date string in format
     * @return Java date format
     */
    public static Date parseDateTime(String dateTime) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Any parse failure, including null or text without the seconds part, is logged and
            // the current time is returned instead.
            return dateFormat.parse(dateTime);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return new Date();
    }


}
