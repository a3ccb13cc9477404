/*
 * Device record loaded by id from the devices table when it is built, plus nested section and
 * location lists that Gson fills from the JSON arrays named in the SerializedName annotations.
 * Each nested class and the device itself give ContentValues for their own rows. The constructor
 * reaches the database at once through DatabaseManager.
 */
package com.zenrano.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.zenrano.database2.DatabaseManager;

import java.io.Serializable;
import java.util.ArrayList;

public class DevicesEntity implements Serializable
{
	/**
	 * Holds the devices table's _id column, not device_id.
	 */
	private String id;
	private String device_type;
	private String deleted;
	private String last_updated_on;
	private String administrator;
	private String device_id;
	/**
	 * Read from is_online when loading but never written back; getContentValues always stores an
	 * empty string.
	 */
	private String isOnline;
	/**
	 * Read and written as an integer in request_read_only_mode, and reached through two pairs of
	 * accessors.
	 */
	private int request_readonly;
	
	/**
	 * Becomes a row whose current_section is a single space, next to the previous and next
	 * sections of a facility.
	 */
	public class PreviousNextSections
	{
		private String previous_section;
		private String next_section;
		private String facility_id;
		
		public ContentValues getContentValues()
		{
			ContentValues sectionsValues = new ContentValues();
			sectionsValues.put("previous_section", previous_section);
			sectionsValues.put("next_section", next_section);
			sectionsValues.put("facility_id", facility_id);
			sectionsValues.put("current_section", " ");
			return sectionsValues;
		}
		
		public String getPrevious_section() {
			return previous_section;
		}
		
		public void setPrevious_section(String previous_section) {
			this.previous_section = previous_section;
		}
		
		public String getNext_section() {
			return next_section;
		}

		public void setNext_section(String next_section) {
			this.next_section = next_section;
		}

		public String getFacility_id() {
			return facility_id;
		}

		public void setFacility_id(String facility_id) {
			this.facility_id = facility_id;
		}
	}
	
	/**
	 * Becomes a row in the same column layout as PreviousNextSections, with previous and next left
	 * as empty strings.
	 */
	public class CurrentSections
	{
		private String current_section;
		private String current_section_facility_id;
		
		public ContentValues getContentValues()
		{
			ContentValues sectionsValues = new ContentValues();
			sectionsValues.put("previous_section", "");
			sectionsValues.put("next_section", "");
			sectionsValues.put("current_section", current_section);
			sectionsValues.put("facility_id", current_section_facility_id);
			return sectionsValues;
		}
		public String getCurrent_section() {
			return current_section;
		}
		public void setCurrent_section(String current_section) {
			this.current_section = current_section;
		}
		public String getCurrent_section_facility_id() {
			return current_section_facility_id;
		}
		public void setCurrent_section_facility_id(String current_section_facility_id) {
			this.current_section_facility_id = current_section_facility_id;
		}
	}
	
	/**
	 * location_id is stored under the column location_server_id.
	 */
	public class DeviceLocations
	{
		private String location_id;
		
		public ContentValues getContentValues()
		{
			ContentValues locationValues = new ContentValues();
			locationValues.put("location_server_id", location_id);
			return locationValues;
		}
		
		public String getLocation_id() {
			return location_id;
		}

		public void setLocation_id(String location_id) {
			this.location_id = location_id;
		}
	}
	
	/**
	 * Only these three lists carry JSON names; Gson maps the other fields by their field names.
	 */
	@SerializedName("previous_next_section_array")
	private ArrayList<PreviousNextSections> previousNextSections;
	@SerializedName("current_section_array")
    private ArrayList<CurrentSections> currentSections;
	@SerializedName("location_array")
    private ArrayList<DeviceLocations> deviceLocations;
    
    /**
     * The only constructor, so every instance created with new runs the devices query during
     * construction.
     */
    public DevicesEntity(long deviceId)
    {
    	getDeviceDetails(deviceId);
    }
    
    /**
     * last_updated_on is not set by getDeviceDetails, so it is null here unless a setter or Gson
     * filled it.
     */
    public ContentValues getContentValues()
    {
    	ContentValues deviceValues = new ContentValues();
    	deviceValues.put("_id", id);
    	deviceValues.put("device_type", device_type);
    	deviceValues.put("administrator", administrator);
    	deviceValues.put("device_id", device_id);
    	deviceValues.put("deleted", deleted);
    	deviceValues.put("last_updated_on", last_updated_on);
    	deviceValues.put("is_online", "");
		deviceValues.put("request_read_only_mode", request_readonly);
    	return deviceValues;
    }

    /**
     * Puts the long id straight into the SQL text. When no row matches, every field keeps its
     * default: null for strings and 0 for request_readonly. The cursor and database are closed on
     * both paths, but an exception from the query skips both closes.
     */
    private void getDeviceDetails(long deviceId)
    {
    	String selectQuery = "SELECT * FROM devices WHERE _id=" + deviceId;
		Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery(selectQuery, null);
		
		if (cursor.moveToFirst())
		{
			id = cursor.getString(cursor.getColumnIndex("_id"));
	    	device_id = cursor.getString(cursor.getColumnIndex("device_id"));
	    	deleted = cursor.getString(cursor.getColumnIndex("deleted"));
	    	device_type = cursor.getString(cursor.getColumnIndex("device_type"));
	    	administrator = cursor.getString(cursor.getColumnIndex("administrator"));
	    	isOnline = cursor.getString(cursor.getColumnIndex("is_online"));
			request_readonly = cursor.getInt(cursor.getColumnIndex("request_read_only_mode"));
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
    }

    public int getRequest_readonly() {
		return request_readonly;
	}

	public void setRequest_readonly(int request_readonly) {
		this.request_readonly = request_readonly;
	}

	public ArrayList<PreviousNextSections> getPreviousNextSections() {
		return previousNextSections;
	}
	
	public void setPreviousNextSections(ArrayList<PreviousNextSections> previousNextSections) {
		this.previousNextSections = previousNextSections;
	}
	
	public ArrayList<CurrentSections> getCurrentSections() {
		return currentSections;
	}
	
	public void setCurrentSections(ArrayList<CurrentSections> currentSections) {
		this.currentSections = currentSections;
	}
	
	public ArrayList<DeviceLocations> getDeviceLocations() {
		return deviceLocations;
	}
	
	public void setDeviceLocations(ArrayList<DeviceLocations> deviceLocations) {
		this.deviceLocations = deviceLocations;
	}

	/**
	 * Same field as getRequest_readonly; both setters write it too.
	 */
	public int getRequestReadOnlyMode() {
		return request_readonly;
	}

	public void setRequestReadOnlyMode(int request_readonly) {
		this.request_readonly = request_readonly;
	}

	public String getDevice_type() {
		return device_type;
	}
	
	public void setDevice_type(String device_type) {
		this.device_type = device_type;
	}
	
	public String getAdministrator() {
		return administrator;
	}
	
	/**
	 * Only exactly "1" gives "admin"; null, "0" or any other value gives "operator".
	 */
	public String getAdministratorString() {
		if(TextUtils.equals(administrator, "1")){
			return "admin";
		}
		return "operator";
	}
	
	public void setAdministrator(String administrator) {
		this.administrator = administrator;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDevice_id() {
		return device_id;
	}

	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}

	public String getDeleted() {
		return deleted;
	}

	public void setDeleted(String deleted) {
		this.deleted = deleted;
	}

	public String getLast_updated_on() {
		return last_updated_on;
	}

	public void setLast_updated_on(String last_updated_on) {
		this.last_updated_on = last_updated_on;
	}

	public String getIsOnline() {
		return isOnline;
	}

	public void setIsOnline(String isOnline) {
		this.isOnline = isOnline;
	}
}
