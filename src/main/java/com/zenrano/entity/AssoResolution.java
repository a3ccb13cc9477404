/*
 * Holds one resolution linked to an associated record and keeps it in the asso_resolution table. A
 * row is keyed in one of two ways: by a local incident_no, or by incident_id with incident_no set
 * to "0" once updateWebId has stored the web ids. getAssociateResolution picks its filter by the
 * same rule. checkForExistance maps an assoc_person_resolution_id to the local _id. equals and
 * hashCode compare trimmed field values.
 */
package com.zenrano.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenrano.database2.DatabaseManager;
import com.zenrano.util.AppUtils;
import com.zenrano.util.TrimmedEqualsBuilder;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssoResolution implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * _id is read back from the table but never put into getContentValues, so rows built from this
	 * object do not write it.
	 */
	public String _id = "";
	public String assoc_person_resolution_id = "";
	public String assoc_id = "";
	public String associated_db_id = "";
	public String incident_id = "";
	public String resolution_id = "";
	public String resolution_name = "";
	public String count = "";
	public String event_id = "";
	public String last_updated_on = "";
	/**
	 * incident_no defaults to "0", the value the queries below use to mark a row keyed by
	 * incident_id.
	 */
	public String incident_no = "0";
	

	public ContentValues getContentValues()
	{
		ContentValues cv = new ContentValues();
		cv.put("assoc_person_resolution_id", this.assoc_person_resolution_id);
		cv.put("assoc_id", this.assoc_id);
		cv.put("associated_db_id", this.associated_db_id);
		cv.put("incident_id", this.incident_id);
		cv.put("resolution_id", this.resolution_id);
		cv.put("resolution_name", this.resolution_name);
		cv.put("count", this.count);
		cv.put("event_id", this.event_id);
		cv.put("last_updated_on", this.last_updated_on);
		cv.put("incident_no", this.incident_no);
	
		return cv;
	}
	
	//*********************************************************************************************
	// getAssociateResolution
	// Get Associate Resolution from the database
	// Accepts:
	//			String associated_db_id
	//			String incident_no
	//          String incident_id 
	// Returns: AssoResolution object
	//*********************************************************************************************
	public static AssoResolution getAssociateResolution(String associated_db_id, String incident_no, String incident_id)
	{
		// Only the first matching row is copied. With no match, the returned object keeps its
		// defaults, such as empty strings and incident_no "0", rather than being null.
		SQLiteDatabase db=DatabaseManager.getInstance().openDatabase();
		
		AssoResolution asoResopObj = new AssoResolution();
		
		Cursor rsData;
		
		String sqlCommand = "select * from asso_resolution where associated_db_id=?";
		String[] sqlArgs = null;
		
		// With incident_id "57" the query becomes "select * from asso_resolution where
		// associated_db_id=? and incident_id=? and incident_no='0'" with the arguments
		// associated_db_id and "57". Otherwise incident_no alone is matched.
		if (AppUtils.hasValue(incident_id))
		{
		sqlCommand += " and incident_id=? and incident_no='0'";
		sqlArgs = new String[]{associated_db_id, incident_id};
		}
		else
		{
		sqlCommand += " and incident_no=?";
		sqlArgs = new String[]{associated_db_id, incident_no};
		}
			
		rsData = db.rawQuery(sqlCommand,sqlArgs);
		
		if(rsData!=null && rsData.moveToFirst())
		{
			asoResopObj._id = rsData.getString(rsData.getColumnIndex("_id"));
			asoResopObj.assoc_person_resolution_id=rsData.getString(rsData.getColumnIndex("assoc_person_resolution_id"));
			asoResopObj.assoc_id=rsData.getString(rsData.getColumnIndex("assoc_id"));
			asoResopObj.associated_db_id=rsData.getString(rsData.getColumnIndex("associated_db_id"));
			asoResopObj.incident_id=rsData.getString(rsData.getColumnIndex("incident_id"));
			asoResopObj.resolution_id=rsData.getString(rsData.getColumnIndex("resolution_id"));
			asoResopObj.resolution_name=rsData.getString(rsData.getColumnIndex("resolution_name"));
			asoResopObj.count=rsData.getString(rsData.getColumnIndex("count"));
			asoResopObj.event_id=rsData.getString(rsData.getColumnIndex("event_id"));
			asoResopObj.last_updated_on=rsData.getString(rsData.getColumnIndex("last_updated_on"));
			asoResopObj.incident_no=rsData.getString(rsData.getColumnIndex("incident_no"));
		}
		
		if(rsData!=null && (!rsData.isClosed()))
		rsData.close();
		
		DatabaseManager.getInstance().closeDatabase();
		
		return asoResopObj;		
	}

	/**********************************************************************
	 * Stores the web ids received for locally saved resolutions
	 *********************************************************************/
	public static void updateWebId(JSONArray json_assoc_resolution, String incident_id) throws JSONException
	{
		// Each array element must carry assoc_id and assoc_local_id. If one is missing, getString
		// throws JSONException and the loop stops, with earlier rows already updated.
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		
		for(int i=0; i<json_assoc_resolution.length(); i++)
		{
			JSONObject json_resolution = json_assoc_resolution.getJSONObject(i);
			ContentValues cv=new ContentValues();
			
			cv.put("assoc_id", json_resolution.getString("assoc_id"));
			cv.put("incident_id",incident_id);
			// Setting incident_no to "0" moves the row into the incident_id branch of
			// getAssociateResolution.
			cv.put("incident_no","0");
			
			// assoc_local_id is matched against associated_db_id, so every row sharing that local
			// id is updated.
			String strWhere="associated_db_id=?"; 
			String[] myCriteria={json_resolution.getString("assoc_local_id")};
            db.update("asso_resolution", cv, strWhere, myCriteria);
		}
		DatabaseManager.getInstance().closeDatabase();
	}
	
	/**********************************************************************
	 * To check local id existance in database
	 *********************************************************************/
	public static long checkForExistance(String assoc_person_resolution_id)
	{
		// Returns the _id of the first row with this assoc_person_resolution_id. The result is 0
		// when no row exists or the query throws, and closeDatabase runs in finally on both paths.
		long localRecId = 0;
		try {
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			String sql="select _id from asso_resolution where assoc_person_resolution_id=?";
			Cursor c=db.rawQuery(sql,new String[]{assoc_person_resolution_id});
			if (c.moveToFirst())
			{	
				localRecId=c.getLong(0);				
			}
			c.close();			
	
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		return localRecId;
	}

	/**
	 * resolution_name and incident_no are not compared, so records that differ only in those
	 * fields are equal.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		return true;
		if ((obj == null) || (obj.getClass() != this.getClass()))
		return false;
		AssoResolution object = (AssoResolution)obj;
		return new TrimmedEqualsBuilder()
		.appendString(_id, object._id)
		.appendString(assoc_person_resolution_id, object.assoc_person_resolution_id)
		.appendString(assoc_id, object.assoc_id)
		.appendString(associated_db_id, object.associated_db_id)
		.appendString(incident_id, object.incident_id)
		.appendString(resolution_id, object.resolution_id)
		.appendString(count, object.count)
		.appendString(event_id, object.event_id)
		.appendString(last_updated_on, object.last_updated_on)
		.build();
	}	

	/**
	 * Hashes the same nine fields as equals, each trimmed with trimToEmpty, so null hashes like an
	 * empty string.
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 37).append(StringUtils.trimToEmpty(_id)).append(StringUtils.trimToEmpty(assoc_person_resolution_id)).append(StringUtils.trimToEmpty(assoc_id)).append(StringUtils.trimToEmpty(associated_db_id)).append(StringUtils.trimToEmpty(incident_id)).append(StringUtils.trimToEmpty(resolution_id)).append(StringUtils.trimToEmpty(count)).append(StringUtils.trimToEmpty(event_id)).append(StringUtils.trimToEmpty(last_updated_on)).toHashCode();
	}	
	
}
