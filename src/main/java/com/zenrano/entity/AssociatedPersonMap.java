/*
 * Holds one row of the asso_person_map table as public string fields, turns it into ContentValues
 * for writes, loads a row by local associated id and incident, and rewrites rows with server ids
 * after sync. Both static methods open the shared database through DatabaseManager and call
 * closeDatabase before a normal return. equals and hashCode cover the same thirteen fields and
 * both leave out incident_no.
 */
package com.zenrano.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenrano.database2.DatabaseManager;
import com.zenrano.util.TrimmedEqualsBuilder;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssociatedPersonMap implements Serializable{
	/**
	 * _id is read back from the table, but getContentValues never writes it.
	 */
	public String _id="";
	public String assoc_person_map_id="";
	public String facility_id="";
	public String incident_id="";
	public String assoc_id="";
	public String assoc_first_name="";
	public String assoc_last_name="";
	public String asso_person_ticket_id="";
	public String order="";
	public String associated_db_id="";
	public String is_deleted="";
	public String last_updated_on="";
	/**
	 * Unlike the other fields this defaults to "0", and updateWebId also sets it back to "0".
	 */
	public String incident_no="0";
	public String asso_person_ticket_id_local="";
	
	public ContentValues getContentValues(){
	     ContentValues ccv = new ContentValues();
	     ccv.put("assoc_person_map_id", assoc_person_map_id);
	     ccv.put("facility_id", facility_id);
	     ccv.put("incident_id", incident_id);
	     ccv.put("assoc_id", assoc_id);
	     ccv.put("assoc_first_name", assoc_first_name);
	     ccv.put("assoc_last_name", assoc_last_name);
	     ccv.put("asso_person_ticket_id", asso_person_ticket_id);
	     // The order field is stored under the column order_by and read back from that same
	     // column, so both names must stay in step.
	     ccv.put("order_by", order);
	     ccv.put("associated_db_id", associated_db_id);
	     ccv.put("is_deleted", is_deleted);
	     ccv.put("last_updated_on", last_updated_on);
	     ccv.put("incident_no", incident_no);
	     ccv.put("asso_person_ticket_id_local", asso_person_ticket_id_local);
	     return ccv;
	}
	
	/**
	 * Returns the first row that matches both ids. When no row matches, it returns a new object
	 * with default field values rather than null. String.valueOf turns a null argument into the
	 * text "null".
	 */
	public static AssociatedPersonMap getAssociatedPersonMap(String associated_db_id,String incidentId) {
    	
    	SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String query = "select * from asso_person_map where associated_db_id=? and incident_id=?";
        
                
        Cursor c = db.rawQuery(query, new String[]{String.valueOf(associated_db_id), String.valueOf(incidentId)});
        AssociatedPersonMap listMap=new AssociatedPersonMap();
        // Only the first matching row is copied; any further matches are ignored.
        if (c != null && c.moveToFirst()) {
        	// Columns are looked up by name; a SQL NULL value replaces the field's default with
        	// null.
        	listMap._id=c.getString(c.getColumnIndex("_id"));
        	listMap.assoc_person_map_id=c.getString(c.getColumnIndex("assoc_person_map_id"));
            listMap.facility_id=c.getString(c.getColumnIndex("facility_id"));
            listMap.incident_id=c.getString(c.getColumnIndex("incident_id"));
            listMap.assoc_id=c.getString(c.getColumnIndex("assoc_id"));
            listMap.assoc_first_name=c.getString(c.getColumnIndex("assoc_first_name"));
            listMap.assoc_last_name=c.getString(c.getColumnIndex("assoc_last_name"));
            listMap.asso_person_ticket_id=c.getString(c.getColumnIndex("asso_person_ticket_id"));
            listMap.order=c.getString(c.getColumnIndex("order_by"));
            listMap.associated_db_id=c.getString(c.getColumnIndex("associated_db_id"));
            listMap.is_deleted=c.getString(c.getColumnIndex("is_deleted"));
            listMap.last_updated_on=c.getString(c.getColumnIndex("last_updated_on"));
            listMap.incident_no=c.getString(c.getColumnIndex("incident_no"));
            listMap.asso_person_ticket_id_local=c.getString(c.getColumnIndex("asso_person_ticket_id_local"));
           
        }
        
        // The cursor is closed before closeDatabase so it does not outlive the connection it reads
        // from.
        if (c != null) {
            if(!c.isClosed())
                c.close();
        }
        DatabaseManager.getInstance().closeDatabase();

        return listMap;
    }

	 /**
	  * For each element, finds rows whose associated_db_id equals its assoc_local_id and sets the
	  * server assoc_id, the given incident id and incident_no "0". For example,
	  * {"assoc_id":"55","assoc_local_id":"7"} gives every row with associated_db_id 7 the assoc_id
	  * 55. A missing key makes getString throw JSONException out of the method.
	  */
	 public static void updateWebId(JSONArray associated_ids,String insidentLocalId) throws JSONException{
 		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
 		  
 		for(int i=0;i<associated_ids.length();i++){
 			JSONObject json_associated_ids_data = associated_ids.getJSONObject(i);
 			ContentValues cv=new ContentValues();
 			cv.put("assoc_id",json_associated_ids_data.getString("assoc_id"));
 			cv.put("incident_id",insidentLocalId);
 			cv.put("incident_no","0");
 			String where = "associated_db_id=?";
	    	String whereArgs[]={json_associated_ids_data.getString("assoc_local_id")};

 			// The where clause filters only on associated_db_id, so matching rows under any
 			// incident are updated.
 			db.update("asso_person_map",cv,where, whereArgs);
 			
 			}
 		DatabaseManager.getInstance().closeDatabase();
    }
	 
	@Override
	public boolean equals(final Object o) {
	    if (this == o) {
	      return true;
	    }
	    // Comparing getClass means an instance of a subclass is never equal to this class.
	    if (o == null || getClass() != o.getClass()) {
	      return false;
	    }

	    AssociatedPersonMap otherVehicle = (AssociatedPersonMap) o;

	   return new TrimmedEqualsBuilder()
	       .append(_id, otherVehicle._id)
	       .append(assoc_person_map_id, otherVehicle.assoc_person_map_id)
	       .append(facility_id, otherVehicle.facility_id)
	       .append(associated_db_id, otherVehicle.associated_db_id)
	       .append(incident_id,otherVehicle.incident_id)
	       .append(assoc_id,otherVehicle.assoc_id)
	       .append(assoc_first_name,otherVehicle.assoc_first_name)
	       .append(assoc_last_name, otherVehicle.assoc_last_name)
	       .append(asso_person_ticket_id, otherVehicle.asso_person_ticket_id)
	       .append(asso_person_ticket_id_local, otherVehicle.asso_person_ticket_id_local)
	       .append(order, otherVehicle.order)
	       .append(is_deleted, otherVehicle.is_deleted)
	       .append(last_updated_on, otherVehicle.last_updated_on)
	       .isEquals();
	  }

	  @Override
	  public int hashCode() {
	    // StringUtils.trim strips surrounding whitespace and passes null through as null, so " a"
	    // and "a" give the same hash. incident_no is left out here, as it is in equals.
	    return new HashCodeBuilder(17, 37)
	       .append(StringUtils.trim(_id)).append(StringUtils.trim(assoc_person_map_id)).append(StringUtils.trim(facility_id))
	       .append(StringUtils.trim(incident_id)).append(StringUtils.trim(associated_db_id))
	       .append(StringUtils.trim(assoc_id)).append(StringUtils.trim(assoc_first_name)).append(StringUtils.trim(assoc_last_name))
	       .append(StringUtils.trim(asso_person_ticket_id)).append(StringUtils.trim(asso_person_ticket_id_local)).append(StringUtils.trim(order)).append(StringUtils.trim(is_deleted))
	       .append(StringUtils.trim(last_updated_on)).toHashCode();
	  }

	
}
