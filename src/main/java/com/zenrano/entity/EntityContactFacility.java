/*
 * Holds one link between a contact id and a facility id and turns it into ContentValues for one
 * mapping row.
 */
package com.zenrano.entity;

import android.content.ContentValues;

public class EntityContactFacility {
	private String contact_id;
	private String facility_id;

	/**
	 * Columns match the field names, and null ids are stored as null.
	 */
	public ContentValues getContentValues()
	{
		ContentValues values = new ContentValues();
		values.put("contact_id", getContact_id());
		values.put("facility_id", getFacility_id());
		return values;
	}

	public String getContact_id() {
		return contact_id;
	}

	public void setContact_id(String contact_id) {
		this.contact_id = contact_id;
	}

	public String getFacility_id() {
		return facility_id;
	}

	public void setFacility_id(String facility_id) {
		this.facility_id = facility_id;
	}
}
