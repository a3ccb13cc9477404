/*
 * Holds one device assignment of a request, bound to JSON keys through Gson and loaded from the
 * local request_device_assignedto table. getRequestDeviceAssignedTo opens the database through
 * DatabaseManager, maps each row for one request map id to a new object, and closes the database
 * in finally, so each call opens and closes on its own.
 */
package com.zenrano.models.request;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;
import com.zenrano.database2.DatabaseManager;

import java.io.Serializable;
import java.util.ArrayList;

public class RequestDeviceAssignedTo implements Serializable {
    /**
     * No JSON key; filled from the request_map_id column when rows are loaded.
     */
    private long requestMapId;
    @SerializedName("device_map_id")
    private String deviceMapId;
    @SerializedName("device_id")
    private String deviceId;
    @SerializedName("device_type")
    private String deviceType;
    @SerializedName("device_name")
    private String deviceName;

    public String getDeviceMapId() {
        return deviceMapId;
    }

    public void setDeviceMapId(String deviceMapId) {
        this.deviceMapId = deviceMapId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public long getRequestMapId() {
        return requestMapId;
    }

    public void setRequestMapId(long requestMapId) {
        this.requestMapId = requestMapId;
    }


    /**
     * Instance state is not used; the result is built from fresh objects. An id with no rows gives
     * an empty list, and a query that throws gives whatever was read before the error, never null.
     */
    public ArrayList<RequestDeviceAssignedTo> getRequestDeviceAssignedTo(long request_mapid){
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String strSql = "";
        ArrayList<RequestDeviceAssignedTo> listDeviceAssignedTo = new ArrayList<>();
        try {

            strSql = "select * from request_device_assignedto where request_map_id="+request_mapid;
            Cursor cr = db.rawQuery(strSql, null);
            // moveToFirst returns false on an empty result, which skips the do-while so no column
            // is read from a cursor with no row; moveToNext returning false ends the loop after
            // the last row.
            if(cr.moveToFirst()) {
                do {
                    RequestDeviceAssignedTo deviceAssignedTo = new RequestDeviceAssignedTo();
                    // Values are looked up by column name each row; getColumnIndex returns -1 for
                    // a name the table lacks, so column names here must match the schema exactly.
                    deviceAssignedTo.setRequestMapId(cr.getLong(cr.getColumnIndex("request_map_id")));
                    deviceAssignedTo.setDeviceId(cr.getString(cr.getColumnIndex("device_id")));
                    deviceAssignedTo.setDeviceType(cr.getString(cr.getColumnIndex("device_type")));
                    deviceAssignedTo.setDeviceName(cr.getString(cr.getColumnIndex("device_name")));
                    listDeviceAssignedTo.add(deviceAssignedTo);
                }while (cr.moveToNext());
            }

            cr.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs whether or not the query succeeded, balancing openDatabase above.
            DatabaseManager.getInstance().closeDatabase();
        }

        return listDeviceAssignedTo;
    }
}
