/*
 * Maps one row of incident_link_to, which ties an incident (incident_no) to another incident by
 * that incident's id and number. getLinkTo reads every row for one incident into objects, and
 * insertIntoDb writes one object back through getContentValues. Both open the shared database
 * through DatabaseManager and close it after their call.
 */
package com.zenrano.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenrano.database2.DatabaseManager;

import java.io.Serializable;
import java.util.ArrayList;

public class LinkTo extends Entity implements Serializable {

    private String link_to_incident_id;
    private String link_to_incident_number;
    private String incident_no;

    /**
     * These column names must match the ones read in getLinkTo, so that a row written by
     * insertIntoDb reads back the same.
     */
    public ContentValues getContentValues() {
        ContentValues args = new ContentValues();
        args.put("link_to_incident_id", this.link_to_incident_id);
        args.put("link_to_incident_number", this.link_to_incident_number);
        args.put("incident_no", this.incident_no);

        return args;
    }

    public String getLink_to_incident_id() {
        return link_to_incident_id;
    }

    public void setLink_to_incident_id(String link_to_incident_id) {
        this.link_to_incident_id = link_to_incident_id;
    }

    public String getLink_to_incident_number() {
        return link_to_incident_number;
    }

    public void setLink_to_incident_number(String link_to_incident_number) {
        this.link_to_incident_number = link_to_incident_number;
    }

    public String getIncident_no() {
        return incident_no;
    }

    public void setIncident_no(String incident_no) {
        this.incident_no = incident_no;
    }

    @Override
    public boolean getSelected() {
        return false;
    }

    @Override
    public void setSelected(boolean selected) {

    }

    /**
     * getKey and getValue both return null, so this type gives no key/value pair to code that uses
     * the Entity accessors.
     */
    @Override
    public String getKey() {
        return null;
    }

    @Override
    public String getValue() {
        return null;
    }


    /**
     * Returns an empty list, never null, when no row matches. The incident number is passed as a
     * bound argument, not spliced into the SQL.
     */
    public static ArrayList<LinkTo> getLinkTo(String incidentNo) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ArrayList<LinkTo> arrayList = new ArrayList<>();
        Cursor cursor = db.rawQuery("select * from incident_link_to where incident_no=?", new String[]{String.valueOf(incidentNo)});
        if (cursor != null && cursor.moveToFirst()) {
            do {
                LinkTo model = new LinkTo();
                model.setLink_to_incident_id(cursor.getString(cursor.getColumnIndex("link_to_incident_id")));
                model.setLink_to_incident_number(cursor.getString(cursor.getColumnIndex("link_to_incident_number")));
                model.setIncident_no(cursor.getString(cursor.getColumnIndex("incident_no")));
                arrayList.add(model);

            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        DatabaseManager.getInstance().closeDatabase();
        return arrayList;
    }

    public long insertIntoDb() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, instead of
        // throwing.
        long id = db.insert("incident_link_to", null, this.getContentValues());
        DatabaseManager.getInstance().closeDatabase();
        return id;
    }
}
