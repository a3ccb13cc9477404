/*
 * Holds one custom-field header as Gson reads it from the JSON keys named in the SerializedName
 * annotations, and turns it into ContentValues for a database row.
 */
package com.zenrano.entity;

import android.content.ContentValues;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CustFieldHeader implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	@SerializedName("id")
	public String header_id = "";
	
	@SerializedName("header_name")
	public String header_name = "";
	
	@SerializedName("last_updated_on")
	public String last_updated_on = "";
	
	@SerializedName("order")
	public String header_order;
	
	@SerializedName("deleted")
	public String is_deleted = "";
	
	@SerializedName("auto_hide")
	public String auto_hide;
	
	@SerializedName("module_name")
	public String module_name = "";

	/**
	 * header_order and auto_hide have no default, so they are stored as null when the JSON leaves
	 * them out; module_name is not put into the values.
	 */
	public ContentValues getContentValues()
	{
		ContentValues cv = new ContentValues();
		cv.put("header_id", header_id);
		cv.put("header_name", header_name);
		cv.put("last_updated_on", last_updated_on);
		cv.put("header_order", header_order);
		cv.put("is_deleted", is_deleted);
		cv.put("auto_hide", auto_hide);
		return cv;
	}
}
