/*
 * Holds one witness record tied to an incident and moves it between three forms: a JSON object,
 * ContentValues for the witness_detail table, and objects rebuilt from rows of that table. The
 * static helpers each get the database from DatabaseManager, query or update witness_detail, and
 * then close it, pairing every openDatabase with a closeDatabase. updateWebId writes witness_id
 * values onto local rows matched by _id, using the same key names that getJSON emits.
 * checkForExistance goes the other way and finds a local _id from a witness_id. equals and
 * hashCode cover the stored fields plus the per-instance uniqueId.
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

public class WitnessDetailEntity extends Entity implements Serializable {

	private static final long serialVersionUID = 1L;
	public String witness_local_id = "";
	public String incident_no = "";
	public String witness_id = "";
	public String witnessname = "";
	public String date_of_birth = "";
	public String phonenumber = "";
	public String address = "";
	public String ticketinfo = "";
	public String witnessdetail = "";
	public String witness_signature_name = "";
	public String signature_signby_name = "";
	public String witnessSignatureDisclaimer = "";
	/**
	 * Random for each new instance and used as getKey; it is written by neither getJSON nor
	 * getContentValues, so an object read back from the table gets a fresh value, and two objects
	 * loaded from the same row differ in this field.
	 */
	public String uniqueId = UUID.randomUUID().toString();

	/**
	 * Stored in the is_sign_sync column and read back by parsing its text; it is not part of the
	 * JSON form.
	 */
	public int isSignSync;

	@Override
	public String getKey() {
		return uniqueId;
	}

	@Override
	public String getValue() {
		return witnessname;
	}

	@Override
	public void setSelected(boolean val) {

	}

	/**
	 * Selection is derived rather than stored: the entity counts as selected when either signature
	 * field passes AppUtils.hasValidDate.
	 */
	@Override
	public boolean getSelected() {
		return (AppUtils.hasValidDate(witness_signature_name)
				|| AppUtils.hasValidDate(signature_signby_name));
	}

	/**
	 * Uses the keys witness_local_id and witness_id that updateWebId later reads; incident_no and
	 * isSignSync are not sent.
	 */
	public JSONObject getJSON() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("witness_local_id", witness_local_id);
		jsonObject.put("witness_id", witness_id);
		jsonObject.put("witness_name", witnessname);
		jsonObject.put("date_of_birth", date_of_birth);
		jsonObject.put("phone_num", phonenumber);
		jsonObject.put("address", address);
		jsonObject.put("ticket", ticketinfo);
		jsonObject.put("details", witnessdetail);
		jsonObject.put("witness_signature_name", witness_signature_name);
		jsonObject.put("signature_signby_name", signature_signby_name);
		// org.json drops a key whose value is put as null, so the null check keeps "disclaimer"
		// present as an empty string.
		jsonObject.put("disclaimer", witnessSignatureDisclaimer == null ? "" : witnessSignatureDisclaimer);
		return jsonObject;
	}

	/**
	 * _id is not included, so these values never overwrite a row's local id, and witness_local_id
	 * is not stored through them.
	 */
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put("incident_no", incident_no);
		values.put("witness_id", witness_id);
		values.put("witness_name", witnessname);
		values.put("date_of_birth", date_of_birth);
		values.put("phone_num", phonenumber);
		values.put("address", address);
		values.put("ticket", ticketinfo);
		values.put("details", witnessdetail);
		values.put("witness_signature_name", witness_signature_name);
		values.put("is_sign_sync", isSignSync);
		values.put("signature_signby_name", signature_signby_name);
		values.put("disclaimer", witnessSignatureDisclaimer);
		return values;
	}

	/**
	 * Returns every row whose incident_no matches, in cursor order; the list is empty when there
	 * are none.
	 */
	public static ArrayList<WitnessDetailEntity> getWitnessDetail(
			String incidentNo) {
		Cursor cursor = null;
		WitnessDetailEntity witnessDetail = null;
		SQLiteDatabase objDb = DatabaseManager.getInstance().openDatabase();
		ArrayList<WitnessDetailEntity> witnessDetailList = new ArrayList<>();
		String query = "select * from witness_detail where incident_no=?";
		cursor = objDb.rawQuery(query, new String[] { String.valueOf(incidentNo) });
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					witnessDetail = new WitnessDetailEntity();
					witnessDetail.witness_local_id = cursor.getString(cursor
							.getColumnIndex("_id"));
					witnessDetail.incident_no = cursor.getString(cursor
							.getColumnIndex("incident_no"));
					witnessDetail.witness_id = cursor.getString(cursor
							.getColumnIndex("witness_id"));
					witnessDetail.witnessname = cursor.getString(cursor
							.getColumnIndex("witness_name"));
					witnessDetail.date_of_birth = cursor.getString(cursor
							.getColumnIndex("date_of_birth"));
					witnessDetail.phonenumber = cursor.getString(cursor
							.getColumnIndex("phone_num"));
					witnessDetail.address = cursor.getString(cursor
							.getColumnIndex("address"));
					witnessDetail.ticketinfo = cursor.getString(cursor
							.getColumnIndex("ticket"));
					witnessDetail.witnessdetail = cursor.getString(cursor
							.getColumnIndex("details"));
					witnessDetail.witness_signature_name = cursor.getString(cursor
							.getColumnIndex("witness_signature_name"));
					witnessDetail.signature_signby_name = cursor.getString(cursor
							.getColumnIndex("signature_signby_name"));
					witnessDetail.witnessSignatureDisclaimer = cursor.getString(cursor.getColumnIndex("disclaimer"));
					// Expects each row to hold numeric text in is_sign_sync, because it is read as
					// a string and run through Integer.parseInt.
					witnessDetail.isSignSync = Integer.parseInt(cursor.getString(cursor
							.getColumnIndex("is_sign_sync")));
					witnessDetailList.add(witnessDetail);
				} while (cursor.moveToNext());
			}
		}
		if (cursor != null) {
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
		// Balances the openDatabase call at the top of this method.
		DatabaseManager.getInstance().closeDatabase();
		return witnessDetailList;
	}

	/**
	 * For each element, sets witness_id on the row whose _id equals witness_local_id; for example
	 * {"witness_local_id":"3","witness_id":"W9"} updates row 3 to witness_id W9.
	 */
	public static void updateWebId(JSONArray objWitnessesDetail)
			throws JSONException {
		SQLiteDatabase objDb = DatabaseManager.getInstance().openDatabase();
		objDb.beginTransaction();
		try {
		for (int i = 0; i < objWitnessesDetail.length(); i++) {

			JSONObject objJSONobject = objWitnessesDetail.getJSONObject(i);
			ContentValues values = new ContentValues();
			values.put("witness_id", objJSONobject.getString("witness_id"));
			// A missing key makes getString throw before setTransactionSuccessful, so
			// endTransaction rolls back every update made so far in this call.
			objDb.update("witness_detail", values, "_id=?",
					new String[] { objJSONobject.getString("witness_local_id") });
		}
		objDb.setTransactionSuccessful();
		} finally {
			objDb.endTransaction();
			// Runs even when an element fails, so the database reference is always released.
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	// Returns the local _id of the witness with the given server id, or 0 if none is stored.
	public static long checkForExistance(String witnessId) {
		Cursor cursor = null;
		long primary_id = 0;
		try {
			SQLiteDatabase objDb = DatabaseManager.getInstance()
					.openDatabase();

			String query = "select _id from witness_detail where witness_id=?";

			cursor = objDb.rawQuery(query, new String[] { String.valueOf(witnessId) });

			// When several rows share the witness_id, only the first row's _id is returned.
			if (cursor.moveToFirst()) {
				primary_id = cursor.getLong(0);
			}

			cursor.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		return primary_id;
	}

	/**
	 * witnessSignatureDisclaimer is left out here and in hashCode; both methods use the same set
	 * of other fields.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		WitnessDetailEntity that = (WitnessDetailEntity) o;

		return new TrimmedEqualsBuilder()
				.append(isSignSync, that.isSignSync)
				.append(uniqueId, that.uniqueId)
				.append(incident_no, that.incident_no)
				.append(witness_local_id, that.witness_local_id)
				.append(witness_id, that.witness_id)
				.append(witnessname, that.witnessname)
				.append(date_of_birth, that.date_of_birth)
				.append(phonenumber, that.phonenumber)
				.append(address, that.address)
				.append(ticketinfo, that.ticketinfo)
				.append(witnessdetail, that.witnessdetail)
				.append(witness_signature_name, that.witness_signature_name)
				.append(signature_signby_name, that.signature_signby_name)
				.isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 37)
				.append(uniqueId)
				.append(incident_no)
				.append(witness_local_id)
				.append(witness_id)
				.append(witnessname)
				.append(date_of_birth)
				.append(phonenumber)
				.append(address)
				.append(ticketinfo)
				.append(witnessdetail)
				.append(witness_signature_name)
				.append(signature_signby_name)
				.append(isSignSync)
				.toHashCode();
	}
}
