/*
 * Holds one reported-via link of a request, bound to JSON keys through Gson and loaded from the
 * local request_reported_via table. getRequestReportedVia opens the database through
 * DatabaseManager, turns each row for one request map id into a new object, and closes the
 * database in finally.
 */
package com.zenrano.models.request;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;
import com.zenrano.database2.DatabaseManager;

import java.io.Serializable;
import java.util.ArrayList;

public class RequestReportedVia implements Serializable {

    @SerializedName("reported_via_id")
    private String reportedViaId;

    /**
     * No JSON key; set from the request_map_id column.
     */
    private long requestMapId;
    @SerializedName("reported_via_map_id")
    private String reportedViaMapId;

    public String getReportedViaMapId() {
        return reportedViaMapId;
    }

    public void setReportedViaMapId(String reportedViaMapId) {
        this.reportedViaMapId = reportedViaMapId;
    }

    public String getReportedViaId() {
        return reportedViaId;
    }

    public void setReportedViaId(String reportedViaId) {
        this.reportedViaId = reportedViaId;
    }

    public long getRequestMapId() {
        return requestMapId;
    }

    public void setRequestMapId(long requestMapId) {
        this.requestMapId = requestMapId;
    }

    /**
     * Uses no instance state. Returns an empty list when nothing matches, and a partial one if
     * reading fails midway, since errors are only printed.
     */
    public ArrayList<RequestReportedVia> getRequestReportedVia(long request_mapid){
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String strSql = "";
        ArrayList<RequestReportedVia> listReported = new ArrayList<>();
        try {

            strSql = "select * from request_reported_via where request_map_id="+request_mapid;
            Cursor cr = db.rawQuery(strSql, null);
            // moveToFirst returning false on an empty result skips the do-while; moveToNext stops
            // it after the last row.
            if(cr.moveToFirst()) {
                do{
                    RequestReportedVia requestReportedVia = new RequestReportedVia();
                    requestReportedVia.setRequestMapId(cr.getLong(cr.getColumnIndex("request_map_id")));
                    requestReportedVia.setReportedViaMapId(cr.getString(cr.getColumnIndex("reported_via_map_id")));
                    requestReportedVia.setReportedViaId(cr.getString(cr.getColumnIndex("reported_via_id")));
                    listReported.add(requestReportedVia);
                }while (cr.moveToNext());
            }

            cr.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs after the try whether it succeeds or fails, balancing openDatabase above.
            DatabaseManager.getInstance().closeDatabase();
        }

        return listReported;
    }


}
