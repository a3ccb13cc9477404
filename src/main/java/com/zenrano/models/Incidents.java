/*
 * Checks whether an incident belongs to this device and clears an incident's dependent rows.
 * isIncidentAssignedToDevice reads the device id and the device contact id from PrefsStore and
 * opens the database itself. deleteMappingTablesForIncidents works on a handle passed in by the
 * caller, so the caller owns opening, closing and any transaction.
 */
package com.zenrano.models;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zenrano.database2.DatabaseManager;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.util.AppUtils;

public class Incidents {

    /**
     * Returns true if incident_device maps the incident to this device's id, or, when a device
     * contact id is stored, if incident_assigneto lists that contact for the incident. Otherwise
     * it returns false.
     */
    public boolean isIncidentAssignedToDevice(Context context, long in_no) {

        // Each return path below closes its cursor and calls closeDatabase once, which balances
        // this single openDatabase.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        PrefsStore prefsStore = new PrefsStore(context);
        Cursor c = db.rawQuery("select device_id  from incident_device where incident_no=" + in_no, null);

        if (c.moveToFirst()) {
            do {
                if (c.getString(0).equals(prefsStore.getDeviceId())) {
                    c.close();
                    DatabaseManager.getInstance().closeDatabase();
                    return true;
                }
            } while (c.moveToNext());
        }
        c.close();

        // The contact check runs only when a contact id is stored, so a device without one can
        // match through incident_device alone.
        if (AppUtils.hasValue(prefsStore.getDeviceContactId())) {

            // The query already filters on the contact id, so any returned row is a match, and the
            // loop compares it once more.
            Cursor c1_assigneto = db.rawQuery("SELECT assignedto_id FROM incident_assigneto WHERE incident_no=?"
                    + " AND assignedto_id=?", new String[]{String.valueOf(in_no), prefsStore.getDeviceContactId()});
            if (c1_assigneto.moveToFirst()) {
                do {
                    if (TextUtils.equals(c1_assigneto.getString(c1_assigneto.getColumnIndex("assignedto_id")),
                            prefsStore.getDeviceContactId())) {
                        c1_assigneto.close();
                        DatabaseManager.getInstance().closeDatabase();
                        return true;
                    }
                } while (c1_assigneto.moveToNext());
            }
            c1_assigneto.close();

        }
        DatabaseManager.getInstance().closeDatabase();
        return false;

    }

    /**
     * Deletes all rows tied to in_no across the incident's child tables, then the associated-field
     * records found through associated_field_detail.
     */
    public void deleteMappingTablesForIncidents(long in_no, SQLiteDatabase db) {

        try {

            db.delete("incident_link_to", "incident_no=" + in_no, null);
            db.delete("LocationMap", "incident_no=" + in_no, null);
            db.delete("IncidentResolutions", "incident_no=" + in_no, null);
            // Only media rows with is_new=0 are removed, so rows flagged is_new for this incident
            // stay.
            db.delete("incidentMedia", "incident_map_id=" + in_no + " AND is_new=0", null);
            db.delete("incident_handled_by", "incident_no=" + in_no, null);
            db.delete("incident_reported_via", "incident_no=" + in_no, null);
            db.delete("incident_assigneto", "incident_no=" + in_no, null);
            db.delete("incident_device", "incident_no=" + in_no, null);
            db.delete("witness_detail", "incident_no=" + in_no, null);
            db.delete("vehicle_detail", "incident_no=" + in_no, null);
            db.delete("police_field_data", "incident_no=" + in_no, null);
            db.delete("medical_field_data", "incident_no=" + in_no, null);
            db.delete("custom_field_value", "incident_no=" + in_no, null);
            db.delete("inc_comments", "incident_no=" + in_no, null);

            // For each associated_db_id listed for the incident, rows are removed from five
            // tables. associated_field_data is matched by _id and the other four by
            // associated_db_id.
            String getAssociateIds = "select associated_db_id from associated_field_detail where incident_no= " + in_no;
            Cursor cursor = db.rawQuery(getAssociateIds, null);
            String correctId = "";
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    correctId = cursor.getString(cursor.getColumnIndex("associated_db_id"));
                    String[] whereArgs = {correctId};
                    db.delete("associated_field_data", "_id=?", whereArgs);
                    db.delete("asso_ticket_detail", "associated_db_id=?", whereArgs);
                    db.delete("asso_resolution", "associated_db_id=?", whereArgs);
                    db.delete("asso_person_map", "associated_db_id=?", whereArgs);
                    db.delete("associated_field_detail", "associated_db_id=?", whereArgs);
                } while (cursor.moveToNext());

            }

            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
