/*
 * Represents one device assigned to an incident and moves it between objects and the
 * incident_device table. getContentValues maps the four fields to columns of the same names, and
 * insertIntoDb writes that row. getAssignToDevice reads matching rows back into new objects
 * through the setters. Each database method opens the database through DatabaseManager and calls
 * closeDatabase before returning. The Entity key, value and selection members return null or false
 * and keep no state.
 */
package com.zenrano.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenrano.database2.DatabaseManager;

import java.io.Serializable;
import java.util.ArrayList;

public class AssignToDevice extends Entity implements Serializable{

	
	/**
	 * All fields start as null, so any field left unset is written to its column as NULL.
	 */
	private String device_id;
	private String device_name;
	private String device_type;
	private String incident_no;
	
	
	/**
	 * These column names must match the ones getAssignToDevice reads back.
	 */
	public ContentValues getContentValues(){
		ContentValues contentValues = new ContentValues();
		contentValues.put("device_id", device_id);
		contentValues.put("device_name", device_name);
		contentValues.put("device_type", device_type);
		contentValues.put("incident_no", incident_no);
		return contentValues;
	}
	

	@Override
	public String getValue() {
		
		return null;
	}



	@Override
	public String getKey() {
		
		return null;
	}



	@Override
	public boolean getSelected() {
		
		return false;
	}



	@Override
	public void setSelected(boolean selected) {
		
		
	}


	public String getDevice_id() {
		return device_id;
	}


	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}


	public String getDevice_name() {
		return device_name;
	}


	public void setDevice_name(String device_name) {
		this.device_name = device_name;
	}


	public String getDevice_type() {
		return device_type;
	}


	public void setDevice_type(String device_type) {
		this.device_type = device_type;
	}


	public String getIncident_no() {
		return incident_no;
	}


	public void setIncident_no(String incident_no) {
		this.incident_no = incident_no;
	}


	//*********************************************************************************************
	//getAssignToDevice
	//Get details for AssignToDevice from the database for the specified incident_no
	//Accepts:
	//		String incident_no
	//Returns:
	//		Arraylist<AssignToDevice>
	//*********************************************************************************************
	public static ArrayList<AssignToDevice> getAssignToDevice(String incident_no)
	{
		// Every incident_device row whose incident_no equals the argument becomes one object, in
		// cursor order. No match gives an empty list, not null.
		SQLiteDatabase sd=DatabaseManager.getInstance().openDatabase();
		ArrayList<AssignToDevice> arrText = new ArrayList<AssignToDevice>();
		Cursor c;

		c=sd.rawQuery("select * from incident_device where incident_no=?", new String[]{incident_no});//Get assigned device details
		if(c != null){
			if(c.moveToFirst()){
				do{
					AssignToDevice obj = new AssignToDevice();
					obj.setDevice_id(c.getString(c.getColumnIndex("device_id")));
					obj.setDevice_name(c.getString(c.getColumnIndex("device_name")));
					obj.setDevice_type(c.getString(c.getColumnIndex("device_type")));
					obj.setIncident_no(c.getString(c.getColumnIndex("incident_no")));	
					arrText.add(obj);
				}while(c.moveToNext());
			}
		}
		if(c!=null && (!c.isClosed()))
			c.close();
		DatabaseManager.getInstance().closeDatabase();
		return arrText;
	}

	//*********************************************************************************************
	//insertIntoDb
	//Adds the details for assigned to device into the database
	//Returns:
	//		long
	//*********************************************************************************************

	public long insertIntoDb(){
    	// Returns the row id from SQLiteDatabase.insert, or -1 when the insert fails. No check for
    	// an existing row is made first.
    	long res;
		SQLiteDatabase db=DatabaseManager.getInstance().openDatabase();
		
        res=db.insert("incident_device", null, this.getContentValues());		
		DatabaseManager.getInstance().closeDatabase();
        return res;
    }
}
