/*
 * Holds one assignee link of a request, readable from JSON through the Gson keys and from the
 * local request_assigned_to table. getRequestAssignedTo opens the shared database through
 * DatabaseManager, reads every row for one request map id into new objects, and closes the
 * database again in finally.
 */
package com.zenrano.models.request;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;
import com.zenrano.database2.DatabaseManager;

import java.io.Serializable;
import java.util.ArrayList;

public class RequestAssignedTo implements Serializable {

    @SerializedName("assigned_to_type")
    private String assignedToType;
    @SerializedName("assigned_to_id")
    private String assignedToId;

    /**
     * No JSON key is given here; getRequestAssignedTo fills it from the request_map_id column.
     */
    private long requestMapId;
    @SerializedName("assignedto_map_id")
    private String assignedtoMapId;

    public String getAssignedtoMapId() {
        return assignedtoMapId;
    }

    public void setAssignedtoMapId(String assignedtoMapId) {
        this.assignedtoMapId = assignedtoMapId;
    }
    public String getAssignedToId() {
        return assignedToId;
    }

    public void setAssignedToId(String assignedToId) {
        this.assignedToId = assignedToId;
    }
    public String getAssignedToType() {
        return assignedToType;
    }

    public void setAssignedToType(String assignedToType) {
        this.assignedToType = assignedToType;
    }
    public long getRequestMapId() {
        return requestMapId;
    }

    public void setRequestMapId(long requestMapId) {
        this.requestMapId = requestMapId;
    }

    /**
     * Uses no state of this instance, so any instance, even an empty one, can run the query.
     * Returns an empty list, not null, when no rows match.
     */
    public ArrayList<RequestAssignedTo> getRequestAssignedTo(long request_mapid){
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String strSql = "";
        ArrayList<RequestAssignedTo> listAssignedto = new ArrayList<>();
        try {
            strSql = "select * from request_assigned_to where request_map_id="+request_mapid;
             Cursor cr = db.rawQuery(strSql, null);
            cr.moveToFirst();

            // moveToFirst is not checked above, so this count check is what keeps the do-while
            // from reading column values when the cursor has no row.
            if(cr.getCount() > 0){
                do {
                    RequestAssignedTo assignedTo = new RequestAssignedTo();
                    assignedTo.setRequestMapId(cr.getLong(cr.getColumnIndex("request_map_id")));
                    assignedTo.setAssignedtoMapId(cr.getString(cr.getColumnIndex("assignedto_map_id")));
                    assignedTo.setAssignedToId(cr.getString(cr.getColumnIndex("assigned_to_id")));
                    assignedTo.setAssignedToType(cr.getString(cr.getColumnIndex("assigned_to_type")));
                    listAssignedto.add(assignedTo);
                }while (cr.moveToNext());
            }
            cr.close();
        } catch (Exception e) {
            // Errors are only printed, so the caller gets whatever rows were added before the
            // failure.
            e.printStackTrace();
        } finally {
            // Runs after the try whether it succeeds or fails, pairing with openDatabase above.
            DatabaseManager.getInstance().closeDatabase();
        }

        return listAssignedto;
    }

}
