/*
 * Represents one assigned-contact row for an incident and moves it between objects and the
 * incident_assigneto table. getContentValues maps the four fields to columns of the same names,
 * and insertIntoDb writes that row. getAssignToContact reads matching rows back into new objects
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

public class AssignToContact extends Entity implements Serializable {
	
	/**
	 * All fields start as null, so any field left unset is written to its column as NULL.
	 */
	private String assignedto_map_id;
	private String assignedto_id;
	private String assignedto_name;
	private String incident_no;
	

	public ContentValues getContentValues(){
		ContentValues contentValues = new ContentValues();
		contentValues.put("assignedto_map_id", assignedto_map_id);
		contentValues.put("assignedto_id", assignedto_id);
		contentValues.put("assignedto_name", assignedto_name);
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

	public String getAssignedto_map_id() {
		return assignedto_map_id;
	}



	public void setAssignedto_map_id(String assignedto_map_id) {
		this.assignedto_map_id = assignedto_map_id;
	}



	public String getAssignedto_id() {
		return assignedto_id;
	}



	public void setAssignedto_id(String assignedto_id) {
		this.assignedto_id = assignedto_id;
	}



	public String getAssignedto_name() {
		return assignedto_name;
	}



	public void setAssignedto_name(String assignedto_name) {
		this.assignedto_name = assignedto_name;
	}



	public String getIncident_no() {
		return incident_no;
	}



	public void setIncident_no(String incident_no) {
		this.incident_no = incident_no;
	}

	//*********************************************************************************************
	//getAssignToContact
	//Get details for AssignToContact from the database for the specified incident_no
	//Accepts:
	//		String incident_no
	//Returns:
	//		Arraylist<AssignToContact>
	//*********************************************************************************************
	public static ArrayList<AssignToContact> getAssignToContact(String assignedNo)
	{
		// assignedNo is matched against the incident_no column. Every matching row becomes one
		// object, and no match gives an empty list.
		SQLiteDatabase sd=DatabaseManager.getInstance().openDatabase();
		ArrayList<AssignToContact> arrList = new ArrayList<AssignToContact>();
		Cursor c;
		
		c=sd.rawQuery("select * from incident_assigneto where incident_no=?", new String[]{assignedNo});//Get assigned to details
		if(c != null){
			if(c.moveToFirst()){
				do{
					AssignToContact obj = new AssignToContact();
					obj.setAssignedto_map_id(c.getString(c.getColumnIndex("assignedto_map_id")));
					obj.setAssignedto_id(c.getString(c.getColumnIndex("assignedto_id")));
					obj.setAssignedto_name(c.getString(c.getColumnIndex("assignedto_name")));
					obj.setIncident_no(c.getString(c.getColumnIndex("incident_no")));	
					arrList.add(obj);
				}while(c.moveToNext());
			}
		}
		// The cursor is closed before closeDatabase, so it is released before the database handle
		// is given back.
		if(c!=null && (!c.isClosed()))
		c.close();
		DatabaseManager.getInstance().closeDatabase();
		return arrList;
	}

	//*********************************************************************************************
	//insertIntoDb
	//Adds the details for the asigned to into the database
	//Returns:
	//		long
	//*********************************************************************************************

	public long insertIntoDb(){
    	// Returns the row id from SQLiteDatabase.insert, which is -1 when the insert fails. No
    	// check for an existing equal row is made first, so calling this twice writes the row
    	// twice unless the table refuses it.
    	long res;
		SQLiteDatabase db=DatabaseManager.getInstance().openDatabase();
		
        res=db.insert("incident_assigneto", null, this.getContentValues());		
		DatabaseManager.getInstance().closeDatabase();
        return res;
    }
}
