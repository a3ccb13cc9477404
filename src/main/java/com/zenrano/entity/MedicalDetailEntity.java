/*
 * Holds one injured person's medical record for an incident and converts it between three forms: a
 * row in the SQLite table medical_field_data, a JSONObject, and an in-memory object compared by
 * its field values. getMedicalDetail loads every row for an incident number. getContentValues
 * produces the columns to write back, and getJSON builds the outgoing object, including the local
 * row id. updateWebId takes an array of objects keyed by that local id and stores each supplied
 * medical_id on the matching row. Both database methods open the shared database through
 * DatabaseManager and release it with closeDatabase when they finish.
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
 * As an Entity, this class's key/value pair is uniqueId and the injured person's name, and its
 * selected state is computed from the two signature fields instead of being stored.
 */
public class MedicalDetailEntity extends Entity implements Serializable {
    private static final long serialVersionUID = 1L;
    public String incident_no;
    /**
     * Copy of the row's _id, filled only by getMedicalDetail. getJSON sends it so that updateWebId
     * can find the row each returned object refers to.
     */
    public String medical_local_id = "";
    public String name = "";
    public String observedinju = "";
    public String actualinju = "";
    public String alcoholrelated;
    public String typeillness = "";
    public String preExistingCondition = "";
    public String firstaid = "";
    public String onsitetreat = "";
    public String transtohospital;
    public String hospitaltaken = "";
    public String medicunit;
    public String paramedicinvoice = "";
    /**
     * Stays empty until a loaded row supplies it or updateWebId writes one into the table.
     */
    public String medical_id = "";
    public String signature_signby_name = "";
    public String medical_signature_name = "";
    public String signatureDisclaimer = "";
    /**
     * A new random UUID for every instance. It is neither written by getContentValues nor read by
     * getMedicalDetail, so loading the same row twice produces two different keys.
     */
    public String uniqueId = UUID.randomUUID().toString();

    /**
     * Defaults to 0, is stored in and read from the is_sign_sync column, and is not part of the
     * JSON.
     */
    public int isSignSync;

    @Override
    public String getKey() {
        return uniqueId;
    }

    @Override
    public String getValue() {
        return name;
    }

    /**
     * Ignores its argument; nothing is stored, and getSelected derives the answer from the
     * signature fields.
     */
    @Override
    public void setSelected(boolean isSelected) {

    }

    /**
     * True as soon as AppUtils.hasValidDate accepts either medical_signature_name or
     * signature_signby_name.
     */
    @Override
    public boolean getSelected() {
        return AppUtils.hasValidDate(medical_signature_name) || AppUtils.hasValidDate(signature_signby_name);
    }

    /**
     * Uses the same key names that getContentValues uses as columns, except medical_local_id,
     * which stands for _id; incident_no and is_sign_sync are not sent. With Android's JSONObject,
     * putting a null value removes the key. So a null alcoholrelated, transtohospital or medicunit
     * (these have no default), or any field loaded as NULL, is left out of the object instead of
     * being sent as null.
     */
    public JSONObject getJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name_of_injured", name);
        jsonObject.put("observed_injuries", observedinju);
        jsonObject.put("injured_body_part", actualinju);
        jsonObject.put("alcohol_drug_related", alcoholrelated);
        jsonObject.put("type_illness", typeillness);
        jsonObject.put("pre_existing_condition", preExistingCondition);
        jsonObject.put("first_aid", firstaid);
        jsonObject.put("onsite_treatment", onsitetreat);
        jsonObject.put("transport_to_hospital", transtohospital);
        jsonObject.put("hospital_taken", hospitaltaken);
        jsonObject.put("transport_agency", medicunit);
        jsonObject.put("paramedic_involved", paramedicinvoice);
        jsonObject.put("medical_signature_name", "");
        jsonObject.put("medical_local_id", medical_local_id);
        jsonObject.put("medical_id", medical_id);
        jsonObject.put("signature_signby_name", signature_signby_name);
        jsonObject.put("medical_signature_name", medical_signature_name);
        // Unlike the other fields, disclaimer is mapped from null to "", so this key is always
        // present.
        jsonObject.put("disclaimer", signatureDisclaimer == null ? "" : signatureDisclaimer);
        return jsonObject;
    }

    /**
     * Holds the column values for a medical_field_data row without _id or uniqueId, so these
     * values alone do not identify which row they belong to. Null fields are stored as SQL NULL;
     * the disclaimer is not defaulted here.
     */
    public ContentValues getContentValues() {
        ContentValues contentValue = new ContentValues();
        contentValue.put("incident_no", incident_no);
        contentValue.put("name_of_injured", name);
        contentValue.put("observed_injuries", observedinju);
        contentValue.put("injured_body_part", actualinju);
        contentValue.put("alcohol_drug_related", alcoholrelated);
        contentValue.put("type_illness", typeillness);
        contentValue.put("pre_existing_condition", preExistingCondition);
        contentValue.put("first_aid", firstaid);
        contentValue.put("onsite_treatment", onsitetreat);
        contentValue.put("transport_to_hospital", transtohospital);
        contentValue.put("hospital_taken", hospitaltaken);
        contentValue.put("transport_agency", medicunit);
        contentValue.put("paramedic_involved", paramedicinvoice);
        contentValue.put("medical_id", medical_id);
        contentValue.put("signature_signby_name", signature_signby_name);
        contentValue.put("medical_signature_name", medical_signature_name);
        contentValue.put("disclaimer", signatureDisclaimer);
        contentValue.put("is_sign_sync", isSignSync);
        return contentValue;
    }

    /**
     * Returns the matching rows as new entities in cursor order. A null incident number is bound
     * as "", and no match gives an empty list rather than null.
     */
    public static ArrayList<MedicalDetailEntity> getMedicalDetail(String incidentno) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ArrayList<MedicalDetailEntity> list = new ArrayList<MedicalDetailEntity>();
        Cursor cursor = db.rawQuery("select * from medical_field_data where incident_no=?",
                new String[]{incidentno == null ? "" : incidentno});
        if ((cursor != null) && (cursor.moveToFirst())) {
            do {
                MedicalDetailEntity bean = new MedicalDetailEntity();
                // The row's _id becomes medical_local_id, the value updateWebId matches on later.
                bean.medical_local_id = cursor.getString(cursor.getColumnIndex("_id"));
                bean.incident_no = cursor.getString(cursor.getColumnIndex("incident_no"));
                bean.medical_id = cursor.getString(cursor.getColumnIndex("medical_id"));
                bean.name = cursor.getString(cursor.getColumnIndex("name_of_injured"));
                bean.observedinju = cursor.getString(cursor.getColumnIndex("observed_injuries"));
                bean.actualinju = cursor.getString(cursor.getColumnIndex("injured_body_part"));
                bean.alcoholrelated = cursor.getString(cursor.getColumnIndex("alcohol_drug_related"));
                bean.typeillness = cursor.getString(cursor.getColumnIndex("type_illness"));
                bean.preExistingCondition = cursor.getString(cursor.getColumnIndex("pre_existing_condition"));
                bean.firstaid = cursor.getString(cursor.getColumnIndex("first_aid"));
                bean.onsitetreat = cursor.getString(cursor.getColumnIndex("onsite_treatment"));
                bean.transtohospital = cursor.getString(cursor.getColumnIndex("transport_to_hospital"));
                bean.hospitaltaken = cursor.getString(cursor.getColumnIndex("hospital_taken"));
                bean.medicunit = cursor.getString(cursor.getColumnIndex("transport_agency"));
                bean.paramedicinvoice = cursor.getString(cursor.getColumnIndex("paramedic_involved"));
                bean.signature_signby_name = cursor.getString(cursor.getColumnIndex("signature_signby_name"));
                bean.signatureDisclaimer = cursor.getString(cursor.getColumnIndex("disclaimer"));
                bean.medical_signature_name = cursor.getString(cursor.getColumnIndex("medical_signature_name"));
                // is_sign_sync is read as text and parsed; a NULL or non-numeric value throws
                // NumberFormatException out of this method.
                bean.isSignSync = Integer.parseInt(cursor.getString(cursor.getColumnIndex("is_sign_sync")));
                list.add(bean);
            } while (cursor.moveToNext());
        }
        // The cursor is closed before the database is handed back to DatabaseManager.
        if ((cursor != null) && !cursor.isClosed()) {
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
        return list;
    }

    /**
     * For each object in jsArray, sets medical_id on the row whose _id equals the object's
     * medical_local_id, with all updates in one transaction. If getJSONObject or getString throws
     * for any element, for example on a missing key, setTransactionSuccessful is skipped,
     * endTransaction rolls back every earlier update, and the exception propagates. An id that
     * matches no row updates nothing; an empty array commits an empty transaction.
     */
    public static void updateWebId(JSONArray jsArray) throws JSONException {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.beginTransaction();
        try {
            for (int j = 0; j < jsArray.length(); j++) {
                JSONObject jsObject = jsArray.getJSONObject(j);
                ContentValues contentValue = new ContentValues();
                contentValue.put("medical_id", jsObject.getString("medical_id"));
                String[] args = {jsObject.getString("medical_local_id")};
                db.update("medical_field_data", contentValue, "_id=?", args);
            }
            db.setTransactionSuccessful();
        } finally {
            // The finally block ends the transaction and releases the database on both success and
            // failure.
            db.endTransaction();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Requires the exact same class, then compares isSignSync and the string fields through
     * TrimmedEqualsBuilder. uniqueId is one of the compared fields, and signatureDisclaimer is
     * compared by neither equals nor hashCode.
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
        MedicalDetailEntity other = (MedicalDetailEntity) obj;
        return new TrimmedEqualsBuilder()
                .append(isSignSync, other.isSignSync)
                .isMeaningfulValue(incident_no, other.incident_no)
                .isMeaningfulValue(medical_local_id, other.medical_local_id)
                .isMeaningfulValue(uniqueId, other.uniqueId)
                .isMeaningfulValue(name, other.name)
                .isMeaningfulValue(observedinju, other.observedinju)
                .isMeaningfulValue(actualinju, other.actualinju)
                .isMeaningfulValue(alcoholrelated, other.alcoholrelated)
                .isMeaningfulValue(typeillness, other.typeillness)
                .isMeaningfulValue(preExistingCondition, other.preExistingCondition)
                .isMeaningfulValue(firstaid, other.firstaid)
                .isMeaningfulValue(onsitetreat, other.onsitetreat)
                .isMeaningfulValue(transtohospital, other.transtohospital)
                .isMeaningfulValue(hospitaltaken, other.hospitaltaken)
                .isMeaningfulValue(medicunit, other.medicunit)
                .isMeaningfulValue(paramedicinvoice, other.paramedicinvoice)
                .isMeaningfulValue(medical_id, other.medical_id)
                .isMeaningfulValue(signature_signby_name, other.signature_signby_name)
                .isMeaningfulValue(medical_signature_name, other.medical_signature_name)
                .isEquals();
    }

    /**
     * Hashes the same fields as equals, using HashCodeBuilder with 17 and 37 as its initial and
     * multiplier values. Changing any of these fields changes the hash, so an instance must not be
     * modified while it is a key in a hash-based collection.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(incident_no)
                .append(medical_local_id)
                .append(uniqueId)
                .append(name)
                .append(observedinju)
                .append(actualinju)
                .append(alcoholrelated)
                .append(typeillness)
                .append(preExistingCondition)
                .append(firstaid)
                .append(onsitetreat)
                .append(transtohospital)
                .append(hospitaltaken)
                .append(medicunit)
                .append(paramedicinvoice)
                .append(medical_id)
                .append(signature_signby_name)
                .append(medical_signature_name)
                .append(isSignSync)
                .toHashCode();
    }
}
