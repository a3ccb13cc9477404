/*
 * Holds one vehicle attached to an incident and moves it between the vehicle_detail table, a JSON
 * object and the Entity key/value pair. getVehicalDetail loads all vehicles of an incident, and
 * getJSON includes the local row id as vehicle_local_id. updateWebId later writes back the
 * vehicle_id given for each local id. Each instance gets a random uniqueId, which serves as its
 * key and also takes part in equality.
 */
package com.zenrano.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenrano.database2.DatabaseManager;
import com.zenrano.util.TrimmedEqualsBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleDetailEntity extends Entity implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Fields start as empty strings, but a loaded row replaces them with null wherever the column
	 * is NULL.
	 */
	public String incident_no = "";
	public String vehicle_local_id = "";
	public String vehicle_id = "";
	public String persondriving = "";
	public String ownername = "";
	public String year = "";
	public String make = "";
	public String model = "";
	public String color = "";
	public String state = "";
	public String licienseplate = "";
	/**
	 * A new random UUID on each construction, so two separately built instances differ in equals
	 * and hashCode even when every other field matches.
	 */
	public String uniqueId = UUID.randomUUID().toString();

	/**
	 * Selection is not tracked: getSelected always returns false and setSelected ignores its
	 * argument.
	 */
	@Override
	public boolean getSelected() {
		return false;
	}

	@Override
	public void setSelected(boolean isSelected) {
	}

	@Override
	public String getKey() {
		return uniqueId;
	}

	@Override
	public String getValue() {
		return persondriving;
	}

	public JSONObject getJSON() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("incident_no", incident_no);
		jsonObject.put("vehicle_local_id", vehicle_local_id);
		jsonObject.put("person_driving", persondriving);
		jsonObject.put("year", year);
		jsonObject.put("make", make);
		jsonObject.put("color", color);
		jsonObject.put("owner_name", ownername);
		jsonObject.put("state", state);
		jsonObject.put("license_plate", licienseplate);
		jsonObject.put("vehicle_id", vehicle_id);
		jsonObject.put("model", model);
		return jsonObject;
	}

	/**
	 * vehicle_local_id is not written because it is read back from the table's _id column; the
	 * other fields map to underscored columns such as person_driving and license_plate.
	 */
	public ContentValues getContentValues() {

		ContentValues values = new ContentValues();
		values.put("incident_no", incident_no);
		values.put("vehicle_id", vehicle_id);
		values.put("person_driving", persondriving);
		values.put("year", year);
		values.put("make", make);
		values.put("color", color);
		values.put("owner_name", ownername);
		values.put("state", state);
		values.put("license_plate", licienseplate);
		values.put("model", model);
		return values;
	}

	public static ArrayList<VehicleDetailEntity> getVehicalDetail(String incidentNo) {

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		ArrayList<VehicleDetailEntity> vihical = null;

		vihical = new ArrayList<VehicleDetailEntity>();
		String query = "select * from vehicle_detail"
				+ " where incident_no=?";

		Cursor cursor = db.rawQuery(query, new String[] { incidentNo });
		if (cursor != null && cursor.moveToFirst()) {
			do {
				VehicleDetailEntity vihicalE = new VehicleDetailEntity();
				// The row's _id becomes vehicle_local_id, the value updateWebId later matches
				// against.
				vihicalE.vehicle_local_id = cursor.getString(cursor.getColumnIndex("_id"));
				vihicalE.incident_no = cursor.getString(cursor.getColumnIndex("incident_no"));
				vihicalE.vehicle_id = cursor.getString(cursor.getColumnIndex("vehicle_id"));
				vihicalE.persondriving = cursor.getString(cursor.getColumnIndex("person_driving"));
				vihicalE.year = cursor.getString(cursor.getColumnIndex("year"));
				vihicalE.make = cursor.getString(cursor.getColumnIndex("make"));
				vihicalE.color = cursor.getString(cursor.getColumnIndex("color"));
				vihicalE.ownername = cursor.getString(cursor.getColumnIndex("owner_name"));
				vihicalE.state = cursor.getString(cursor.getColumnIndex("state"));
				vihicalE.licienseplate = cursor.getString(cursor.getColumnIndex("license_plate"));
				vihicalE.model = cursor.getString(cursor.getColumnIndex("model"));
				vihical.add(vihicalE);
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed())
			cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return vihical;
	}

	/**
	 * For each object, sets vehicle_id on the row whose _id equals its vehicle_local_id. All
	 * updates share one transaction. A missing key throws JSONException before
	 * setTransactionSuccessful, so endTransaction rolls back every update and the exception
	 * reaches the caller.
	 */
	public static void updateWebId(JSONArray jsonVehicalDetail)
			throws JSONException {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		db.beginTransaction();
		try {
		for (int i = 0; i < jsonVehicalDetail.length(); i++) {

			JSONObject jsonObjectVehicalDetail = jsonVehicalDetail.getJSONObject(i);
			ContentValues values = new ContentValues();
			values.put("vehicle_id", jsonObjectVehicalDetail.getString("vehicle_id"));
			db.update("vehicle_detail", values, "_id=?",
					new String[] { jsonObjectVehicalDetail.getString("vehicle_local_id") });
		}
		db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		VehicleDetailEntity vehical = (VehicleDetailEntity) obj;
		// Compares every field, uniqueId included, through TrimmedEqualsBuilder.
		return new TrimmedEqualsBuilder().append(this.uniqueId, vehical.uniqueId).append(this.incident_no, vehical.incident_no).append(this.vehicle_local_id, vehical.vehicle_local_id).append(this.vehicle_id, vehical.vehicle_id).append(this.persondriving, vehical.persondriving).append(this.ownername, vehical.ownername).append(this.year, vehical.year).append(this.make, vehical.make).append(this.model, vehical.model).append(this.color, vehical.color).append(this.state, vehical.state).append(this.licienseplate, vehical.licienseplate).isEquals();
	}

	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, seeded with 17 and 37.
		return new HashCodeBuilder(17, 37).append(this.uniqueId).append(incident_no).append(vehicle_local_id).append(vehicle_id).append(persondriving).append(ownername).append(year).append(make).append(model).append(color).append(state).append(licienseplate)
				.toHashCode();
	}
}
