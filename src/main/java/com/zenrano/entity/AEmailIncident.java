/*
 * Reads the email_incident queue that AEmail fills and marks entries as done. getIncidentsToEmail
 * returns rows still flagged isSync=1 whose incident is not a draft and already has a server
 * incident id. After sending, updateEmailIncidentsStatus sets a row's isSync to 0 so it is not
 * returned again.
 */
package com.zenrano.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenrano.database2.DatabaseManager;

import java.util.ArrayList;

public class AEmailIncident {
    private String _id;
    private String incident_id;
    private String emails;
    private String isSync;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getIncident_id() {
        return incident_id;
    }

    public void setIncident_id(String incident_id) {
        this.incident_id = incident_id;
    }

    public String getEmails() {
        return emails;
    }

    public void setEmails(String emails) {
        this.emails = emails;
    }

    public String getIsSync() {
        return isSync;
    }

    public void setIsSync(String isSync) {
        this.isSync = isSync;
    }

    // To fetch the incidents requiring email sync process
    public ArrayList<AEmailIncident> getIncidentsToEmail() {
        ArrayList<AEmailIncident> ary_incident_emails = new ArrayList<AEmailIncident>();
        Cursor cursor;
        try {
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

            // Although the join is LEFT, the WHERE condition I.is_draft!=1 yields NULL rather than
            // true when no incident row matches. So queue rows with no local incident are dropped,
            // as well as drafts.
            String query = "select IE._id,IE.incident_id,IE.email_id,IE.isSync from email_incident as IE LEFT JOIN incidents AS I ON IE._inc_local_map_id=I._id where I.is_draft!=1 and IE.isSync=1";
            cursor = database.rawQuery(query, null);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                do {
                    String server_incident_id = cursor.getString(cursor.getColumnIndex("incident_id"));

                    // An empty incident_id means updateIncidentServerId has not yet stored the
                    // server id for this mapping, so the row stays queued for a later pass.
                    if (server_incident_id.length() != 0) {
                        AEmailIncident email_incident = new AEmailIncident();
                        email_incident.set_id(cursor.getString(cursor.getColumnIndex("_id")));
                        email_incident.setIncident_id(cursor.getString(cursor.getColumnIndex("incident_id")));
                        email_incident.setEmails(cursor.getString(cursor.getColumnIndex("email_id")));
                        email_incident.setIsSync(cursor.getString(cursor.getColumnIndex("isSync")));
                        ary_incident_emails.add(email_incident);
                    }

                } while (cursor.moveToNext());
                cursor.close();
            } else {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return ary_incident_emails;
    }

    /**
     * Only the _id of the given object is used; writing isSync "0" takes the row out of the
     * isSync=1 query.
     */
    public void updateEmailIncidentsStatus(AEmailIncident email_incident) {
        try {
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            ContentValues values = new ContentValues();
            values.put("isSync", "0");
            String whereClause = "_id=?";
            database.update("email_incident", values, whereClause, new String[] { email_incident.get_id() });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }
}
