/*
 * Maps a custom field value between the custom_field_value table, ContentValues for writes and a
 * JSON object for upload. getCustomFieldValue loads every row for one incident. getJSON tags each
 * value with its local row id as custom_field_local_id. updateWebId takes the server's reply array
 * and writes each returned custom_id back onto the row whose _id matches that local id. Each
 * database method opens the shared database through DatabaseManager and closes it before
 * returning, so the calls stay paired.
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Equality and hashing rest on the field id, type and data only, so two values from different
 * incidents or rows can compare equal.
 */
public class ACustomFieldValue implements Serializable {

    /**
     * Local row key read back from the table; getContentValues leaves it out, so writes never set
     * it.
     */
    public String _id = "";

    /**
     * Server id, written back by updateWebId from the upload reply.
     */
    public String custom_id = "";

    public String incident_no = "";

    public String custom_field_id = "";

    public String custom_field_type = "";

    public String custom_field_data = "";

    public JSONObject getJSON() throws JSONException {
        JSONObject lobjJsonObject = new JSONObject();
        lobjJsonObject.put("custom_id", custom_id);
        lobjJsonObject.put("custom_field_id", custom_field_id);
        // The local _id goes out under custom_field_local_id so that updateWebId can match the
        // server reply back to this row.
        lobjJsonObject.put("custom_field_local_id", this._id);
        lobjJsonObject.put("custom_field_data", custom_field_data);
        lobjJsonObject.put("custom_field_type", custom_field_type);
        return lobjJsonObject;
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("incident_no", incident_no);
        values.put("custom_id", custom_id);
        values.put("custom_field_id", custom_field_id);
        values.put("custom_field_type", custom_field_type);
        values.put("custom_field_data", custom_field_data);
        return values;
    }

    /**
     * Returns an empty list when incidentNo is null or no row matches; the database is opened and
     * closed in both cases.
     */
    public static ArrayList<ACustomFieldValue> getCustomFieldValue(String incidentNo) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ArrayList<ACustomFieldValue> objArrayList = new ArrayList<ACustomFieldValue>();
        String lsql = "select * from custom_field_value where incident_no=?";
        // a null incident number matches no rows
        Cursor lobjcursor = incidentNo == null ? null : db.rawQuery(lsql, new String[] { incidentNo });
        if (lobjcursor != null && lobjcursor.moveToFirst()) {
            do {
                ACustomFieldValue objCFV = new ACustomFieldValue();
                objCFV._id = lobjcursor.getString(lobjcursor.getColumnIndex("_id"));
                objCFV.incident_no = lobjcursor.getString(lobjcursor.getColumnIndex("incident_no"));
                objCFV.custom_id = lobjcursor.getString(lobjcursor.getColumnIndex("custom_id"));
                objCFV.custom_field_id = lobjcursor.getString(lobjcursor.getColumnIndex("custom_field_id"));
                objCFV.custom_field_id = lobjcursor.getString(lobjcursor.getColumnIndex("custom_field_id"));
                objCFV.custom_field_type = lobjcursor.getString(lobjcursor.getColumnIndex("custom_field_type"));
                objCFV.custom_field_data = lobjcursor.getString(lobjcursor.getColumnIndex("custom_field_data"));
                objArrayList.add(objCFV);
            } while (lobjcursor.moveToNext());
        }
        // The cursor is closed before the database handle is released through closeDatabase.
        if (lobjcursor != null && !lobjcursor.isClosed()) {
            lobjcursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
        return objArrayList;
    }

    /**
     * Each array element must carry custom_id and custom_field_local_id. A missing key makes
     * getString throw JSONException, which skips setTransactionSuccessful, so endTransaction rolls
     * back every update already made in the batch. An element whose local id matches no row
     * updates nothing.
     */
    public static void updateWebId(JSONArray aobjcfv) throws JSONException {
        SQLiteDatabase lDB = DatabaseManager.getInstance().openDatabase();
        lDB.beginTransaction();
        try {
            for (int index = 0; index < aobjcfv.length(); index++) {
                JSONObject jsonObj = aobjcfv.getJSONObject(index);
                ContentValues updateValue = new ContentValues();
                updateValue.put("custom_id", jsonObj.getString("custom_id"));

                String whereClause = "_id=?";
                String[] whereArgs = { jsonObj.getString("custom_field_local_id") };
                lDB.update("custom_field_value", updateValue, whereClause, whereArgs);
            }
            lDB.setTransactionSuccessful();
        } finally {
            lDB.endTransaction();

            DatabaseManager.getInstance().closeDatabase();
        }
    }

    @Override
    public boolean equals(Object aobjObject) {
        if (this == aobjObject) {
            return true;
        }
        if (aobjObject == null || getClass() != aobjObject.getClass()) {
            return false;
        }

        ACustomFieldValue lobjcustomFieldValue = (ACustomFieldValue) aobjObject;

        // Compares only custom_field_id, custom_field_type and custom_field_data; _id, custom_id
        // and incident_no are ignored.
        return new TrimmedEqualsBuilder().append(custom_field_id, lobjcustomFieldValue.custom_field_id)
                .append(custom_field_type, lobjcustomFieldValue.custom_field_type)
                .append(custom_field_data, lobjcustomFieldValue.custom_field_data).isEqual();

    }

    @Override
    public int hashCode() {
        // trimToEmpty turns null into an empty string and strips surrounding whitespace, so a null
        // type and an empty one hash the same, as do " 5" and "5".
        return new org.apache.commons.lang3.builder.HashCodeBuilder(17, 37).append(StringUtils.trimToEmpty(custom_field_id))
                .append(StringUtils.trimToEmpty(custom_field_type)).append(StringUtils.trimToEmpty(custom_field_data)).toHashCode();
    }
}
