/*
 * Links a person who handled an incident to that incident's number and moves these rows into and
 * out of the incident_handled_by table. getContentValues supplies the same three column names that
 * getHandleBy reads back, so a record written by insertIntoDb comes back intact from getHandleBy.
 */
package com.zenrano.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenrano.database2.DatabaseManager;

import java.io.Serializable;
import java.util.ArrayList;

public class HandleBy extends Entity implements Serializable {
    private String handledby_id;
    private String handledby_name;
    private String incident_no;

    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("handledby_id", handledby_id);
        contentValues.put("handledby_name", handledby_name);
        contentValues.put("incident_no", incident_no);
        return contentValues;
    }

    public String getHandledby_id() {
        return handledby_id;
    }

    public void setHandledby_id(String handledby_id) {
        this.handledby_id = handledby_id;
    }

    public String getIncident_no() {
        return incident_no;
    }

    public void setIncident_no(String incident_no) {
        this.incident_no = incident_no;
    }

    public String getHandledby_name() {
        return handledby_name;
    }

    public void setHandledby_name(String handledby_name) {
        this.handledby_name = handledby_name;
    }

    /**
     * Returns one HandleBy per row matching incidentnumber, or an empty list when none match. The
     * database is opened before the query and closed before returning.
     */
    public static ArrayList<HandleBy> getHandleBy(String incidentnumber) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ArrayList<HandleBy> reportedBies = new ArrayList<HandleBy>();
        Cursor cursor = db.rawQuery("select * from incident_handled_by where incident_no=?", new String[]{incidentnumber});
        if (cursor != null && cursor.moveToFirst()) {
            do {
                HandleBy reportedBy = new HandleBy();
                reportedBy.setHandledby_id(cursor.getString(cursor.getColumnIndex("handledby_id")));
                reportedBy.setHandledby_name(cursor.getString(cursor.getColumnIndex("handledby_name")));
                reportedBy.setIncident_no(cursor.getString(cursor.getColumnIndex("incident_no")));
                reportedBies.add(reportedBy);
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
        return reportedBies;
    }


    /**
     * Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails.
     * closeDatabase follows immediately, so the open is balanced.
     */
    public long insertIntoDb() {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        long rowId = database.insert("incident_handled_by", null, getContentValues());
        DatabaseManager.getInstance().closeDatabase();
        return rowId;
    }

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public String getValue() {
        return null;
    }

    @Override
    public void setSelected(boolean state) {

    }

    @Override
    public boolean getSelected() {
        return false;
    }
}
