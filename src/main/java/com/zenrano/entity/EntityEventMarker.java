/*
 * Holds one event marker record, filled either through its setters or from a server JSON object,
 * and looks up a marker's display name in the local event_marker table. The lookup opens the
 * shared database through DatabaseManager and calls closeDatabase in a finally block, so the close
 * runs on every path once the open has succeeded.
 */
package com.zenrano.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenrano.database2.DatabaseManager;

import java.io.Serializable;

import org.json.JSONObject;

public class EntityEventMarker implements Serializable {
    private static final long serialVersionUID = -5301480860677773308L;
    private String id;
    private String marker_id;
    private String marker_name;

    private String status;
    private String event_type;
    private String event_id;
    private String deleted;
    private String last_updated_on;

    public EntityEventMarker() {

    }

    /**
     * Every field is read with optString, so a missing key yields an empty string rather than null
     * or an exception, and non-string JSON values are stored in their text form.
     */
    public EntityEventMarker(JSONObject jsonObject) {
        id = jsonObject.optString("id");
        marker_id = jsonObject.optString("marker_id");
        marker_name = jsonObject.optString("marker_name");
        status = jsonObject.optString("status");
        event_type = jsonObject.optString("event_type");
        event_id = jsonObject.optString("event_id");
        deleted = jsonObject.optString("deleted");
        last_updated_on = jsonObject.optString("last_updated_on");
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMarker_id() {
        return marker_id;
    }

    public void setMarker_id(String marker_id) {
        this.marker_id = marker_id;
    }

    public String getMarker_name() {
        return marker_name;
    }

    public void setMarker_name(String marker_name) {
        this.marker_name = marker_name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getEvent_type() {
        return event_type;
    }

    public void setEvent_type(String event_type) {
        this.event_type = event_type;
    }

    public String getEvent_id() {
        return event_id;
    }

    public void setEvent_id(String event_id) {
        this.event_id = event_id;
    }

    public String getDeleted() {
        return deleted;
    }

    public void setDeleted(String deleted) {
        this.deleted = deleted;
    }

    public String getLast_updated_on() {
        return last_updated_on;
    }

    public void setLast_updated_on(String last_updated_on) {
        this.last_updated_on = last_updated_on;
    }


    /**
     * Reads no instance fields: it selects the row whose _id equals event_marker_id and returns
     * that row's marker_name, or null when no row matches or the query throws.
     */
    public String getEventMarkerDisplayName(String event_marker_id) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        String marker_name = null;
        try {
            String query = "Select _id,marker_id,marker_name from event_marker where _id = ?";
            cursor = sqLiteDatabase.rawQuery(query, new String[]{event_marker_id});
            // moveToFirst must run before getString, and the count check keeps an empty result
            // from being read.
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                marker_name = cursor.getString(cursor.getColumnIndex("marker_name"));
                // Returning here still runs the finally block, so the cursor and the database are
                // closed on this path as well.
                return marker_name;
            }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();

            DatabaseManager.getInstance().closeDatabase();
        }
        return marker_name;

    }


}
