/*
 * Maps one row of the associated_field_detail table onto public string fields and moves it between
 * that table, ContentValues and JSON web responses. getContentValues builds the column map for
 * writing a row; getAssociatePersions reads one row back by incident number and local associated
 * id; updateWebId copies server ids onto rows matched by local id; checkForExistance finds a row
 * key by server id. Each database method opens the shared database through DatabaseManager and
 * calls closeDatabase before returning. equals and hashCode cover the same sixteen fields,
 * signatureDisclaimer excluded.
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

public class AssociatedDetail implements Serializable {
	private static final long serialVersionUID = 1L;
	public String _id = "";
	public String id = "";
	public String assoc_id = "";
	public String incident_id = "";
	public String incident_no = "0";
	public String associated_db_id = "";
	public String parents_notified = "";
	public String who_notified_parents = "";
	public String assoc_involved_reason = "";
	public String other_details = "";
	public String event_id = "";
	public String last_updated_on = "";
	public String signature_created_by = "";
	public String signature_name = "";
	/**
	 * isSignSync is persisted as is_sign_sync, while isSyncInProgress is never written to a column
	 * and only takes part in equals and hashCode.
	 */
	public int isSyncInProgress = 0, isSignSync;
	public String signatureDisclaimer="";

	/**
	 * Leaves out _id and isSyncInProgress, and stores signatureDisclaimer under the column name
	 * disclaimer rather than a name matching the field.
	 */
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("assoc_id", assoc_id);
		values.put("incident_id", incident_id);
		values.put("incident_no", incident_no);
		values.put("associated_db_id", associated_db_id);
		values.put("who_notified_parents", who_notified_parents);
		values.put("parents_notified", parents_notified);
		values.put("assoc_involved_reason", assoc_involved_reason);
		values.put("other_details", other_details);
		values.put("event_id", event_id);
		values.put("last_updated_on", last_updated_on);
		values.put("signature_created_by", signature_created_by);
		values.put("signature_name", signature_name);
		values.put("disclaimer", signatureDisclaimer);
		values.put("is_sign_sync", isSignSync);
		return values;
	}

	/**
	 * The first argument is matched against the associated_db_id column, not assoc_id. When no row
	 * matches, this returns a fresh object holding the field defaults, never null; if several rows
	 * match, only the first is read.
	 */
	public static AssociatedDetail getAssociatePersions(String assoc_id,String incident_no) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String query = "select * from associated_field_detail where "
				+ "incident_no=? AND associated_db_id=?";
		AssociatedDetail assoc = new AssociatedDetail();
		// Bind values follow the placeholder order in the query: incident_no first, then the
		// associated id.
		Cursor c = db.rawQuery(query, new String[]{String.valueOf(incident_no), String.valueOf(assoc_id)});
		if (c != null) {
			if (c.moveToFirst()) {
				assoc._id = c.getString(c.getColumnIndex("_id"));
				assoc.id = c.getString(c.getColumnIndex("id"));
				assoc.assoc_id = c.getString(c.getColumnIndex("assoc_id"));
				assoc.incident_id = c.getString(c.getColumnIndex("incident_id"));
				assoc.incident_no = c.getString(c.getColumnIndex("incident_no"));
				assoc.associated_db_id = c.getString(c.getColumnIndex("associated_db_id"));
				assoc.parents_notified = c.getString(c.getColumnIndex("parents_notified"));
				assoc.who_notified_parents = c.getString(c.getColumnIndex("who_notified_parents"));
				assoc.assoc_involved_reason = c.getString(c.getColumnIndex("assoc_involved_reason"));
				assoc.other_details = c.getString(c.getColumnIndex("other_details"));
				assoc.event_id = c.getString(c.getColumnIndex("event_id"));
				assoc.last_updated_on = c.getString(c.getColumnIndex("last_updated_on"));
				assoc.signature_created_by = c.getString(c.getColumnIndex("signature_created_by"));
				assoc.signature_name = c.getString(c.getColumnIndex("signature_name"));
				// Integer.parseInt throws NumberFormatException if is_sign_sync is null or not
				// numeric, and that exception leaves this method.
				assoc.isSignSync = Integer.parseInt(c.getString(c.getColumnIndex("is_sign_sync")));
			}
		}
		if (c != null && !c.isClosed())
			c.close();
		DatabaseManager.getInstance().closeDatabase();
		return assoc;
	}

	/**
	 * Used to update IDs of records got from web response
	 * 
	 * @param array_assoc
	 * @throws JSONException 
	 */
	public static void updateWebId(JSONArray array_assoc,String incident_id) throws JSONException
	{
		// Every array element needs both assoc_id and assoc_local_id. A missing key throws
		// JSONException out of the loop, and rows updated before that point keep their changes.
		// For example, {"assoc_id":"55","assoc_local_id":"3"} sets assoc_id 55, the given
		// incident_id and incident_no "0" on the row whose associated_db_id is 3.
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		for (int i = 0; i < array_assoc.length(); i++) 
		{
			JSONObject obj=array_assoc.getJSONObject(i);
			ContentValues values = new ContentValues();
			values.put("assoc_id", obj.getString("assoc_id"));
			values.put("incident_id",incident_id);
			values.put("incident_no","0");
			
			db.update("associated_field_detail", values, "associated_db_id=?", new String[]{obj.getString("assoc_local_id")});
		}
		DatabaseManager.getInstance().closeDatabase();
	}
	
	/**
	 * Returns the _id of the first row whose assoc_id matches, or 0 when there is no match or any
	 * exception is caught.
	 */
	public static long checkForExistance(String assoc_id)
	{
		long _id=0;
		try 
		{
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			String query = "select _id from associated_field_detail where assoc_id=?";
			
			Cursor cursor=db.rawQuery(query, new String[]{String.valueOf(assoc_id)});
			if(cursor.moveToFirst())
			{
				_id=cursor.getLong(0);
			}
			cursor.close();
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs on both success and failure, so the openDatabase call above is always paired
			// with a close.
			DatabaseManager.getInstance().closeDatabase();
		}
				
		return _id;
	}
	
	@Override
	public boolean equals(Object obj) 
	{
		if(this==obj)
			return true;
		if ((obj == null) || (getClass() != obj.getClass()))
			return false;
		AssociatedDetail assotDetail=(AssociatedDetail)obj;
		// Integer flags are compared with isEqualValue and every string field with
		// isMeaningfulValue, all combined by TrimmedEqualsBuilder into one result.
		return new TrimmedEqualsBuilder().isEqualValue(isSignSync, assotDetail.isSignSync)
				.isEqualValue(isSyncInProgress, assotDetail.isSyncInProgress)
				.isMeaningfulValue(_id, assotDetail._id)
				.isMeaningfulValue(id, assotDetail.id)
				.isMeaningfulValue(assoc_id, assotDetail.assoc_id)
				.isMeaningfulValue(incident_id, assotDetail.incident_id)
				.isMeaningfulValue(incident_no, assotDetail.incident_no)
				.isMeaningfulValue(associated_db_id, assotDetail.associated_db_id)
				.isMeaningfulValue(parents_notified, assotDetail.parents_notified)
				.isMeaningfulValue(who_notified_parents, assotDetail.who_notified_parents)
				.isMeaningfulValue(assoc_involved_reason, assotDetail.assoc_involved_reason)
				.isMeaningfulValue(other_details, assotDetail.other_details)
				.isMeaningfulValue(event_id, assotDetail.event_id)
				.isMeaningfulValue(last_updated_on, assotDetail.last_updated_on)
				.isMeaningfulValue(signature_created_by, assotDetail.signature_created_by)
				.isMeaningfulValue(signature_name, assotDetail.signature_name)
				.isEqual();
	}

	@Override
	public int hashCode() 
	{
		// Every string is passed through trimToEmpty before hashing, so null, "" and "  "
		// contribute the same value. Likewise "abc " and "abc" hash alike. The two int flags are
		// appended last, after the fourteen strings.
		return new HashCodeBuilder(17, 37).append(StringUtils.trimToEmpty(_id)).append(StringUtils.trimToEmpty(id))
				.append(StringUtils.trimToEmpty(assoc_id)).append(StringUtils.trimToEmpty(incident_id)).append(StringUtils.trimToEmpty(incident_no))
				.append(StringUtils.trimToEmpty(associated_db_id)).append(StringUtils.trimToEmpty(parents_notified)).append(StringUtils.trimToEmpty(who_notified_parents))
				.append(StringUtils.trimToEmpty(assoc_involved_reason)).append(StringUtils.trimToEmpty(other_details)).append(StringUtils.trimToEmpty(event_id))
				.append(StringUtils.trimToEmpty(last_updated_on)).append(StringUtils.trimToEmpty(signature_created_by)).append(StringUtils.trimToEmpty(signature_name))
				.append(isSignSync).append(isSyncInProgress).toHashCode();
	}
}
