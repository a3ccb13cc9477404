/*
 * Holds one police involvement record for an incident and converts it between a row in the SQLite
 * table police_field_data, a JSONObject, and an object compared by its field values.
 * getPoliceDetail reads every row for an incident number, getContentValues gives the columns to
 * store, and getJSON builds the outgoing object with the local row id included. updateWebId takes
 * an array of objects naming that local id and writes each supplied police_id into the matching
 * row inside one transaction. Each database method gets the shared database from DatabaseManager
 * and calls closeDatabase afterwards.
 */
package com.zenrano.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenrano.database2.DatabaseManager;
import com.zenrano.util.TrimmedEqualsBuilder;
import com.zenrano.util.AppUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As an Entity, this class's key/value pair is uniqueId and the involved person's name, and its
 * selected state is computed from the signature fields.
 */
public class PolicePersonEntity extends Entity implements Serializable {

    private static final long serialVersionUID = 1L;
    public String incident_no = "";
    /**
     * Copy of the row's _id, set only by getPoliceDetail and sent in getJSON as the value
     * updateWebId looks up.
     */
    public String police_local_id = "";
    public String police_id = "";
    /**
     * Replaced in the constructor with a random UUID. It is never stored or read from the table,
     * so each load of a row gets a fresh key.
     */
    public String uniqueId = "";
    public String involvedperson = "";
    public String officername = "";
    public String department = "";
    public String alcoholrelated = "";
    public String drugrelated = "";
    public String physicalaltercation = "";
    public String other = "";
    public String otherdetail = "";
    public String ejection = "";
    public String detox = "";
    public String released = "";
    public String arrest = "";
    public String statecharged = "";
    public String signature_signby_name = "";
    public String police_signature_name = "";
    public String signatureDisclaimer = "";

    /**
     * Defaults to 0; it is kept in is_sign_sync and is not sent in the JSON.
     */
    public int isSignSync;

    public PolicePersonEntity() {
        uniqueId = UUID.randomUUID().toString();
    }


    @Override
    public String getKey() {
        return uniqueId;
    }

    @Override
    public String getValue() {
        return involvedperson;
    }

    /**
     * Has no effect; getSelected computes selection from the signature fields instead.
     */
    @Override
    public void setSelected(boolean isSelected) {

    }

    /**
     * True once AppUtils.hasValidDate accepts either police_signature_name or
     * signature_signby_name.
     */
    @Override
    public boolean getSelected() {
        return AppUtils.hasValidDate(police_signature_name) || AppUtils.hasValidDate(signature_signby_name);
    }

    /**
     * Every string field starts as "", so a freshly built record sends all keys. A field loaded
     * from a NULL column is null, and Android's JSONObject drops a key whose value is null, so
     * that key is missing from the output. incident_no and is_sign_sync are not included.
     */
    public JSONObject getJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("alcohol_related", alcoholrelated);
        jsonObject.put("drug_related", drugrelated);
        jsonObject.put("department", department);
        jsonObject.put("person_involved", involvedperson);
        jsonObject.put("police_local_id", police_local_id);
        jsonObject.put("signature_signby_name", signature_signby_name);
        jsonObject.put("other_status", other);
        jsonObject.put("physical_altercation", physicalaltercation);
        jsonObject.put("other_reason", otherdetail);

        jsonObject.put("disposition_arrest", arrest);
        jsonObject.put("disposition_detox", detox);
        jsonObject.put("disposition_ejection", ejection);
        jsonObject.put("disposition_released", released);
        jsonObject.put("state_charges", statecharged);
        jsonObject.put("police_id", police_id);
        jsonObject.put("officer_name", officername);
        jsonObject.put("police_signature_name", police_signature_name);
        // disclaimer alone is mapped from null to "", keeping its key present even for records
        // loaded with a NULL disclaimer.
        jsonObject.put("disclaimer", signatureDisclaimer == null ? "" : signatureDisclaimer);
        return jsonObject;
    }

    /**
     * Holds the column values for a police_field_data row; _id and uniqueId are absent, so the row
     * to write is not identified by these values. Nulls are stored as SQL NULL.
     */
    public ContentValues getContentValues() {
        ContentValues contentValue = new ContentValues();
        contentValue.put("incident_no", incident_no);
        contentValue.put("police_id", police_id);
        contentValue.put("person_involved", involvedperson);
        contentValue.put("officer_name", officername);
        contentValue.put("department", department);
        contentValue.put("alcohol_related", alcoholrelated);
        contentValue.put("drug_related", drugrelated);
        contentValue.put("physical_altercation", physicalaltercation);
        contentValue.put("other_status", other);
        contentValue.put("other_reason", otherdetail);
        contentValue.put("disposition_ejection", ejection);
        contentValue.put("disposition_detox", detox);
        contentValue.put("disposition_released", released);
        contentValue.put("disposition_arrest", arrest);
        contentValue.put("signature_signby_name", signature_signby_name);
        contentValue.put("police_signature_name", police_signature_name);
        contentValue.put("disclaimer", signatureDisclaimer);
        contentValue.put("is_sign_sync", isSignSync);
        contentValue.put("officer_name", officername);
        contentValue.put("state_charges", statecharged);
        return contentValue;
    }

    /**
     * Returns one entity per matching row in cursor order. A null incident number is queried as
     * "", and an incident with no rows yields an empty list.
     */
    public static ArrayList<PolicePersonEntity> getPoliceDetail(String incidentno) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ArrayList<PolicePersonEntity> list = new ArrayList<PolicePersonEntity>();
        Cursor cursor = db.rawQuery("select * from police_field_data where incident_no=?",
                new String[]{incidentno == null ? "" : incidentno});
        if ((cursor != null) && cursor.moveToFirst()) {
            do {
                PolicePersonEntity police = new PolicePersonEntity();
                police.incident_no = cursor.getString(cursor.getColumnIndex("incident_no"));
                // The row's _id is kept as police_local_id so that it can be sent out and matched
                // by updateWebId.
                police.police_local_id = cursor.getString(cursor.getColumnIndex("_id"));
                police.police_id = cursor.getString(cursor.getColumnIndex("police_id"));
                police.involvedperson = cursor.getString(cursor.getColumnIndex("person_involved"));
                police.officername = cursor.getString(cursor.getColumnIndex("officer_name"));
                police.department = cursor.getString(cursor.getColumnIndex("department"));
                police.alcoholrelated = cursor.getString(cursor.getColumnIndex("alcohol_related"));
                police.drugrelated = cursor.getString(cursor.getColumnIndex("drug_related"));
                police.physicalaltercation = cursor.getString(cursor.getColumnIndex("physical_altercation"));
                police.other = cursor.getString(cursor.getColumnIndex("other_status"));
                police.otherdetail = cursor.getString(cursor.getColumnIndex("other_reason"));
                police.ejection = cursor.getString(cursor.getColumnIndex("disposition_ejection"));
                police.detox = cursor.getString(cursor.getColumnIndex("disposition_detox"));
                police.released = cursor.getString(cursor.getColumnIndex("disposition_released"));
                police.arrest = cursor.getString(cursor.getColumnIndex("disposition_arrest"));
                police.signature_signby_name = cursor.getString(cursor.getColumnIndex("signature_signby_name"));
                police.signatureDisclaimer = cursor.getString(cursor.getColumnIndex("disclaimer"));
                police.police_signature_name = cursor.getString(cursor.getColumnIndex("police_signature_name"));
                police.officername = cursor.getString(cursor.getColumnIndex("officer_name"));
                police.statecharged = cursor.getString(cursor.getColumnIndex("state_charges"));
                // is_sign_sync is fetched as a string and parsed, so a NULL or non-numeric value
                // raises NumberFormatException from this method.
                police.isSignSync = Integer.parseInt(cursor.getString(cursor.getColumnIndex("is_sign_sync")));
                list.add(police);
            } while (cursor.moveToNext());
        }
        if ((cursor != null) && !cursor.isClosed()) {
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
        return list;
    }

    /**
     * For each element, updates police_id on the row whose _id equals the element's
     * police_local_id. A JSONException from any element skips setTransactionSuccessful, so
     * endTransaction discards all earlier updates and the exception is rethrown. Ids that match no
     * row change nothing.
     */
    public static void updateWebId(JSONArray jsArray) throws JSONException {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.beginTransaction();
        try {
        for (int j = 0; j < jsArray.length(); j++) {
            JSONObject jsObject = jsArray.getJSONObject(j);
            ContentValues contentValue = new ContentValues();
            contentValue.put("police_id", jsObject.getString("police_id"));
            String args[] = {jsObject.getString("police_local_id")};
            db.update("police_field_data", contentValue, "_id=?", args);
        }
        db.setTransactionSuccessful();
        } finally {
            // Runs on both success and failure, so the transaction is closed and the database
            // released either way.
            db.endTransaction();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Needs the identical class, then compares isSignSync and every string field except
     * signatureDisclaimer through TrimmedEqualsBuilder. Because uniqueId is compared, two objects
     * built from the same row differ in that field.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        PolicePersonEntity other = (PolicePersonEntity) obj;
        return new TrimmedEqualsBuilder()
                .append(isSignSync, other.isSignSync)
                .isMeaningfulValue(incident_no, other.incident_no)
                .isMeaningfulValue(police_local_id, other.police_local_id)
                .isMeaningfulValue(police_id, other.police_id)
                .isMeaningfulValue(uniqueId, other.uniqueId)
                .isMeaningfulValue(involvedperson, other.involvedperson)
                .isMeaningfulValue(officername, other.officername)
                .isMeaningfulValue(department, other.department)
                .isMeaningfulValue(alcoholrelated, other.alcoholrelated)
                .isMeaningfulValue(drugrelated, other.drugrelated)
                .isMeaningfulValue(physicalaltercation, other.physicalaltercation)
                .isMeaningfulValue(this.other, other.other)
                .isMeaningfulValue(otherdetail, other.otherdetail)
                .isMeaningfulValue(ejection, other.ejection)
                .isMeaningfulValue(detox, other.detox)
                .isMeaningfulValue(released, other.released)
                .isMeaningfulValue(arrest, other.arrest)
                .isMeaningfulValue(statecharged, other.statecharged)
                .isMeaningfulValue(signature_signby_name, other.signature_signby_name)
                .isMeaningfulValue(police_signature_name, other.police_signature_name)
                .isEquals();
    }

    /**
     * Uses the same field set as equals, with HashCodeBuilder started at 17 and multiplied by 37.
     * Modifying a field while the object is a key in a hash-based collection would change its
     * hash.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(incident_no)
                .append(police_local_id)
                .append(police_id)
                .append(uniqueId)
                .append(involvedperson)
                .append(officername)
                .append(department)
                .append(alcoholrelated)
                .append(drugrelated)
                .append(physicalaltercation)
                .append(other)
                .append(otherdetail)
                .append(ejection)
                .append(detox)
                .append(released)
                .append(arrest)
                .append(statecharged)
                .append(signature_signby_name)
                .append(police_signature_name)
                .append(isSignSync)
                .toHashCode();
    }
}
