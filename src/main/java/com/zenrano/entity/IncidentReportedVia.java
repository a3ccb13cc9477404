/*
 * Records how an incident was reported, as an id and a name plus the incident number. It converts
 * this to JSON and to ContentValues for incident_reported_via, and reads it back out of that
 * table. getDeviceReportdVia picks the reported-via entry named Communicator from the reportedVia
 * table. equals and hashCode both work on all three string fields, with hashCode trimming each one
 * first.
 */
package com.zenrano.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenrano.database2.DatabaseManager;
import com.zenrano.util.TrimmedEqualsBuilder;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class IncidentReportedVia implements Serializable {
    /**
     * The fields start as empty strings instead of null.
     */
    public String reported_via_id = "";
    public String reported_via_name = "";

    public String incident_no = "";

    /**
     * Only the id and the name go into the JSON; incident_no is left out.
     */
    public JSONObject getJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("reported_via_id", reported_via_id);
        jsonObject.put("reported_via_name", reported_via_name);
        return jsonObject;
    }


    /**
     * Looks for an entry that is active (ims_status=1), not deleted and named Communicator. When
     * none exists or the query throws, the returned object keeps its empty-string fields.
     */
    public static IncidentReportedVia getDeviceReportdVia() {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        IncidentReportedVia reportedVia = new IncidentReportedVia();
        try {
            Cursor cursor = database.rawQuery("select reported_id,name from  reportedVia " +
                    " where ims_status=1 AND deleted_status=0 AND name=\"Communicator\"", null);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                reportedVia.reported_via_id = cursor.getString(0);
                reportedVia.reported_via_name = cursor.getString(1);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return reportedVia;
    }

    /**
     * Returns one entry per row of incident_reported_via for incidentnumber, or an empty list, and
     * closes the database before returning.
     */
    public static ArrayList<IncidentReportedVia> getReportedVia(String incidentnumber) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ArrayList<IncidentReportedVia> reportedBies = new ArrayList<IncidentReportedVia>();
        Cursor cursor = db.rawQuery("select * from incident_reported_via where incident_no=?", new String[]{incidentnumber});
        if (cursor != null && cursor.moveToFirst()) {
            do {
                IncidentReportedVia reportedBy = new IncidentReportedVia();
                reportedBy.reported_via_id = cursor.getString(cursor.getColumnIndex("reported_via_id"));
                reportedBy.reported_via_name = cursor.getString(cursor.getColumnIndex("reported_via_name"));
                reportedBy.incident_no = cursor.getString(cursor.getColumnIndex("incident_no"));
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
     * Stores the incident_no argument, not the field of the same name, so the caller decides which
     * incident the row belongs to.
     */
    public ContentValues getContentValue(String incident_no) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("reported_via_id", reported_via_id);
        contentValues.put("reported_via_name", reported_via_name);
        contentValues.put("incident_no", incident_no);
        return contentValues;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        // Uses getClass rather than instanceof, so an instance of a subclass is never equal to an
        // instance of this class.
        if (o == null || getClass() != o.getClass()) return false;

        IncidentReportedVia that = (IncidentReportedVia) o;

        return new TrimmedEqualsBuilder()
                .append(reported_via_id, that.reported_via_id)
                .append(reported_via_name, that.reported_via_name)
                .append(incident_no, that.incident_no)
                .isEqual();
    }

    @Override
    public int hashCode() {
        // trimToEmpty maps null to "" and strips surrounding whitespace, so a null field hashes
        // the same as "", and " 5" hashes the same as "5".
        return new HashCodeBuilder(17, 37)
                .append(StringUtils.trimToEmpty(reported_via_id))
                .append(StringUtils.trimToEmpty(reported_via_name))
                .append(StringUtils.trimToEmpty(incident_no))
                .toHashCode();
    }
}
