/*
 * Represents an email contact and drives the outgoing email queue for incidents. getEmailIds reads
 * selectable contacts from contact_emails into a list headed by a select-all entry.
 * insertIncidentEmails queues a row in email_incident tied to a local incident mapping id and
 * broadcasts SEND_INCIDENT_EMAIL. updateIncidentServerId later fills in the server incident id for
 * that mapping, and AEmailIncident reads queued rows back once they have one. Every database
 * method opens the shared database through DatabaseManager and closes it in finally, even after a
 * caught exception.
 */
package com.zenrano.entity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zenrano.database2.DatabaseManager;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.imsapp.R;

import java.io.Serializable;
import java.util.ArrayList;

public class AEmail extends Entity implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;
    private boolean isSelected;
    private String request_id;
    private String email_ids;
    private String _id;
    private String isSync;
    /**
     * Holds the contact_emails _id column; getEmailIds fills this field rather than _id.
     */
    private String _local_id;
    private String _server_id;
    private String contact_name;
    private String email;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public String getKey() {
        return getEmail();
    }

    @Override
    public String getValue() {
        return getContact_name();
    }

    @Override
    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    @Override
    public boolean getSelected() {
        return this.isSelected;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getRequest_id() {
        return request_id;
    }

    public void setRequest_id(String request_id) {
        this.request_id = request_id;
    }

    public String getEmail_ids() {
        return email_ids;
    }

    public void setEmail_ids(String email_ids) {
        this.email_ids = email_ids;
    }

    public String getIsSync() {
        return isSync;
    }

    public void setIsSync(String isSync) {
        this.isSync = isSync;
    }

    /**
     * The admin login type sees every contact that has a non-blank email, is not deleted, is
     * Available, and has a positive count_permission or an admin flag. Any other login type also
     * needs display_on_device=1. Results are sorted by name. Exceptions are printed, and whatever
     * rows were read so far are returned.
     */
    public ArrayList<AEmail> getEmailIds(Context context) {
        ArrayList<AEmail> objAssignToArray = new ArrayList<AEmail>();
        Cursor lobjcursor;
        String loginType;
        try {
            PrefsStore prefsStore = new PrefsStore(context);

            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            loginType = prefsStore.getCurrentLoginType();
            if (TextUtils.equals(loginType, "admin")) {
                String sql = "select * from contact_emails";
                sql += " where ";
                sql += "email IS NOT NULL AND trim(email) != '' AND ";
                sql += "deleted=0 AND ";
                sql += "available_status='Available' AND ";
                sql += "(count_permission>0 OR ims_admin= 1 OR is_acc_super_admin= 1)";
                sql += " ORDER BY name";
                lobjcursor = db.rawQuery(sql, null);
            } else {
                String sql = "select * from contact_emails";
                sql += " where ";
                sql += "email IS NOT NULL AND trim(email) != '' AND ";
                sql += "deleted=0 AND ";
                sql += "available_status='Available' AND ";
                sql += "display_on_device=1 AND ";
                sql += "(count_permission>0 OR ims_admin= 1 OR is_acc_super_admin= 1)";
                sql += " ORDER BY name";
                lobjcursor = db.rawQuery(sql, null);
            }
            // On an empty result moveToFirst fails and getCount is 0, so no row is read.
            lobjcursor.moveToFirst();
            if (lobjcursor.getCount() > 0) {
                do {
                    AEmail objAEmail = new AEmail();
                    objAEmail.set_local_id(lobjcursor.getString(lobjcursor.getColumnIndex("_id")));
                    objAEmail.set_server_id(lobjcursor.getString(lobjcursor.getColumnIndex("_server_id")));
                    objAEmail
                            .setContact_name(lobjcursor.getString(lobjcursor.getColumnIndex("name")));
                    objAEmail.setEmail(lobjcursor.getString(lobjcursor.getColumnIndex("email")));
                    objAssignToArray.add(objAEmail);
                } while (lobjcursor.moveToNext());
            }
            lobjcursor.close();
            // The select-all entry goes in at index 0 only when at least one contact was found, so
            // an empty query yields an empty list rather than a lone select-all item. Its name and
            // email are both the localized select_all string.
            if (objAssignToArray.size() > 0) {
                AEmail lobjAemail = new AEmail();
                lobjAemail.setContact_name(context.getResources().getString(R.string.select_all));
                lobjAemail.setEmail(context.getResources().getString(R.string.select_all));
                objAssignToArray.add(0, lobjAemail);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return objAssignToArray;
    }

    // To insert the emails while creation
    public void insertIncidentEmails(Context context, String email_ids, String incident_id, String mapping_id) {
        try {
            // isSync "1" marks the row as waiting to be emailed.
            // AEmailIncident.getIncidentsToEmail picks up rows with isSync=1, and
            // updateEmailIncidentsStatus sets the flag back to 0.
            String isSync = "1";
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            ContentValues values = new ContentValues();
            values.put("incident_id", incident_id);
            values.put("email_id", email_ids);
            values.put("_inc_local_map_id", mapping_id);
            values.put("isSync", isSync);
            long response = database.insert("email_incident", null, values);
            // SQLiteDatabase.insert returns -1 on failure, so the broadcast is sent only when a
            // row was actually created.
            if (response > 0) {
                // announce that an incident email is waiting to be sent
                Intent i = new Intent();
                i.setAction("SEND_INCIDENT_EMAIL");
                context.sendBroadcast(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    // For updating the server incident id of a local incident mapping
    public void updateIncidentServerId(String local_map_id, String server_incident_id) {
        try {
            ContentValues values;
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            values = new ContentValues();
            values.put("incident_id", server_incident_id);
            String whereClause = "_inc_local_map_id=?";
            // Every queued row sharing this local mapping id gets the server id. Until then
            // incident_id holds whatever insertIncidentEmails stored, and getIncidentsToEmail
            // skips rows where it is empty.
            database.update("email_incident", values, whereClause, new String[] { local_map_id });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    public String getContact_name() {
        return contact_name;
    }

    public void setContact_name(String contact_name) {
        this.contact_name = contact_name;
    }

    public String get_local_id() {
        return _local_id;
    }

    public void set_local_id(String _local_id) {
        this._local_id = _local_id;
    }

    public String get_server_id() {
        return _server_id;
    }

    public void set_server_id(String _server_id) {
        this._server_id = _server_id;
    }

    /**
     * Builds an entity for an address outside contact_emails. Both ids are "-1" and the name is a
     * single space, so getValue returns a blank-looking label while getKey returns the address.
     */
    public static AEmail getEmailEntity(String addToDefaultEmail) {
        AEmail objAEmail = new AEmail();
        objAEmail.set_local_id("-1");
        objAEmail.set_server_id("-1");
        objAEmail.setContact_name(" ");
        objAEmail.setEmail(addToDefaultEmail);
        return objAEmail;
    }
}
