/*
 * Holds one ticket (number, facility, section, row and seat) linked to an associated record and
 * keeps it in asso_ticket_detail. getAssociatedTicket finds the ticket through asso_person_map,
 * whose row points at the ticket's local _id and carries the incident keys. updateWebId later
 * stores the web assoc_id values. checkForExistance maps a ticket_id to the local _id. equals and
 * hashCode cover every field, using trimmed string values.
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

public class AssoTicketDetail implements Serializable {
	private static final long serialVersionUID = 1L;
	public String _id = "";
	/**
	 * ticket_id defaults to "0", while the other strings default to empty.
	 */
	public String ticket_id = "0";
	public String assoc_id = "";
	public String ticket = "";
	public String ticket_number = "";
	public String associated_db_id = "";
	public String ticket_facility_id = "";
	public String ticket_facility_name = "";
	public String section_id = "";
	public String section_name = "";
	public String row = "";
	public String seat = "";
	public String ticket_deleted = "";
	
	/**
	 * _id is not included, so rows built from this object do not set it.
	 */
	public ContentValues getContentValues()
	{
		ContentValues cv = new ContentValues();
		cv.put("ticket_id", this.ticket_id);
		cv.put("assoc_id", this.assoc_id);
		cv.put("ticket", this.ticket);
		cv.put("ticket_number", this.ticket_number);
		cv.put("associated_db_id", this.associated_db_id);
		cv.put("ticket_facility_id", this.ticket_facility_id);
		cv.put("ticket_facility_name", this.ticket_facility_name);
		cv.put("section_id", this.section_id);
		cv.put("section_name", this.section_name);
		cv.put("row", this.row);
		cv.put("seat", this.seat);
		cv.put("ticket_deleted", this.ticket_deleted);
		return cv;
	}
	
	//**************************************************************************************************************************************
	// getAssociatedTicket
	// Get associated tickets details
	// Accepts:
	//          associated_db_id 
	//          incident_no
	//          incident_id 
	//********************************************************************************************************************************************
	public static AssoTicketDetail getAssociatedTicket(String associated_db_id, String incident_no, String incident_id)
	{
		// Only the first joined row is copied. When nothing matches, the result is a new object
		// with default values, not null.
		SQLiteDatabase db=DatabaseManager.getInstance().openDatabase();
		AssoTicketDetail assoTckObj = new AssoTicketDetail();
		Cursor rsData;
		
		// The conditions on apm in the WHERE clause drop ticket rows that have no map row. The
		// left join therefore returns only tickets that a map row links through
		// asso_person_ticket_id_local.
		String sqlCommand = "select t.* from asso_ticket_detail as t " +
		"left join asso_person_map as apm on t.associated_db_id=apm.associated_db_id " +
		"where t.associated_db_id=?";
		// The string ends with " and ", so one of the two incident filters below must always be
		// appended to complete it.
		sqlCommand += " and t._id=apm.asso_person_ticket_id_local and ";
		String[] sqlArgs = null;
		
		// With incident_id "57" the full filter is "t.associated_db_id=? and
		// t._id=apm.asso_person_ticket_id_local and apm.incident_id=? and apm.incident_no='0'".
		// Without it, apm.incident_no=? replaces the last two tests. The incident keys are checked
		// on the map row, not on the ticket row.
		if (AppUtils.hasValue(incident_id)) 
		{
		sqlCommand += " apm.incident_id=? and apm.incident_no='0'";
		sqlArgs = new String[]{associated_db_id, incident_id};
		}
		else
		{
		sqlCommand += " apm.incident_no=?";
		sqlArgs = new String[]{associated_db_id, incident_no};
		}
		
		rsData=db.rawQuery(sqlCommand, sqlArgs);
		if(rsData!=null && rsData.moveToFirst())
		{
			assoTckObj._id = rsData.getString(rsData.getColumnIndex("_id"));
			assoTckObj.ticket_id=rsData.getString(rsData.getColumnIndex("ticket_id"));
			assoTckObj.assoc_id=rsData.getString(rsData.getColumnIndex("assoc_id"));
			assoTckObj.ticket=rsData.getString(rsData.getColumnIndex("ticket"));
			assoTckObj.ticket_number=rsData.getString(rsData.getColumnIndex("ticket_number"));
			assoTckObj.associated_db_id=rsData.getString(rsData.getColumnIndex("associated_db_id"));
			assoTckObj.ticket_facility_id=rsData.getString(rsData.getColumnIndex("ticket_facility_id"));
			assoTckObj.ticket_facility_name=rsData.getString(rsData.getColumnIndex("ticket_facility_name"));
			assoTckObj.section_id=rsData.getString(rsData.getColumnIndex("section_id"));
			assoTckObj.section_name=rsData.getString(rsData.getColumnIndex("section_name"));
			assoTckObj.row=rsData.getString(rsData.getColumnIndex("row"));
			assoTckObj.seat=rsData.getString(rsData.getColumnIndex("seat"));
			assoTckObj.ticket_deleted=rsData.getString(rsData.getColumnIndex("ticket_deleted"));
		}
		
		if(rsData!=null && (!rsData.isClosed()))
			rsData.close();
		
		DatabaseManager.getInstance().closeDatabase();						
		
		return assoTckObj;		
	}

	/****************************************************************************************
	 * Stores the web ids received for locally saved ticket details
	 ****************************************************************************************/	
	public static void updateWebId(JSONArray json_asso_ticket_detail) throws JSONException 
	{
		// Unlike the resolution update, only assoc_id is written. Each element needs assoc_id and
		// assoc_local_id; a missing key throws JSONException and stops the loop, with earlier rows
		// already changed.
		SQLiteDatabase db=DatabaseManager.getInstance().openDatabase();
		
		for(int i=0;i<json_asso_ticket_detail.length();i++){
		JSONObject json_ticket = json_asso_ticket_detail.getJSONObject(i);
		ContentValues cv=new ContentValues();
		
		cv.put("assoc_id", json_ticket.getString("assoc_id"));
		
		String strWhere="associated_db_id=?"; 
		// assoc_local_id is matched against associated_db_id, so every ticket sharing that local
		// id receives the same assoc_id.
		String[] myCriteria={json_ticket.getString("assoc_local_id")};
		db.update("asso_ticket_detail", cv, strWhere, myCriteria);
	}
			
	DatabaseManager.getInstance().closeDatabase();
}
	
	/************************************************************************************************************
	 * To check local id existance in database
	 ************************************************************************************************************/
	public static long checkForExistance(String ticket_id)
	{
		// Returns the _id of the first row with this ticket_id. The result is 0 when no row exists
		// or the query throws, and the database is closed in finally either way.
		long localRecId = 0;
		try {
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			String sql="select _id from asso_ticket_detail where ticket_id=?";
			Cursor c=db.rawQuery(sql,new String[]{ticket_id});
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
	 * Every field takes part, including _id, so a loaded row and a copy of it with a different _id
	 * are not equal.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		return true;
		if ((obj == null) || (obj.getClass() != this.getClass()))
		return false;
		AssoTicketDetail object = (AssoTicketDetail)obj;
		return new TrimmedEqualsBuilder()
		.appendString(_id, object._id)
		.appendString(ticket_id, object.ticket_id)
		.appendString(assoc_id, object.assoc_id)
		.appendString(ticket, object.ticket)
		.appendString(ticket_number, object.ticket_number)
		.appendString(associated_db_id, object.associated_db_id)
		.appendString(ticket_facility_id, object.ticket_facility_id)
		.appendString(ticket_facility_name, object.ticket_facility_name)
		.appendString(section_id, object.section_id)
		.appendString(section_name, object.section_name)
		.appendString(row, object.row)
		.appendString(seat, object.seat)
		.appendString(ticket_deleted, object.ticket_deleted)
		.build();
	}
	/**
	 * Hashes the same thirteen fields that equals compares, each through trimToEmpty, so null and
	 * surrounding spaces hash like empty or trimmed text.
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 37).append(StringUtils.trimToEmpty(_id)).append(StringUtils.trimToEmpty(ticket_id)).append(StringUtils.trimToEmpty(assoc_id)).append(StringUtils.trimToEmpty(ticket)).append(StringUtils.trimToEmpty(ticket_number)).append(StringUtils.trimToEmpty(associated_db_id)).append(StringUtils.trimToEmpty(ticket_facility_id)).append(StringUtils.trimToEmpty(ticket_facility_name)).append(StringUtils.trimToEmpty(section_id)).append(StringUtils.trimToEmpty(section_name)).append(StringUtils.trimToEmpty(row)).append(StringUtils.trimToEmpty(seat)).append(StringUtils.trimToEmpty(ticket_deleted)).toHashCode();
	}	
	
}
