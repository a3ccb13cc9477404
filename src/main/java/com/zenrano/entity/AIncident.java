/*
 * Saves an incident entered on the device into the local SQLite database, and offers static
 * helpers over the incidents table. The caller fills the public fields, then calls insertIncident
 * for a new record or updateDraftIncident to rewrite an existing row by its _id. Both write one
 * incidents row and one LocationMap row per entityLocationMap entry, then pass the attachments to
 * AttachmentEntity keyed by the incident's row id. Each method opens the database through the
 * DatabaseManager singleton and closes it in its finally block.
 */
package com.zenrano.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenrano.database2.DatabaseManager;
import com.zenrano.prefs.PrefsStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class AIncident {

	public String departmentName;
	public String departmentId;
	public String incidentTypeName;
	public String incidentTypeId;
	public String row;
	public String seat;
	public String notes = "";
	public int is_draft;
	public String inc_priority = "";
	public int is_new_draft;
	public int draft_prev_State = 0;
	public int alcohol_related = 0;
	public int customer_complaint = 0;

	/**
	 * Each entry becomes its own LocationMap row. Location and section come from the entry, while
	 * row and seat come from this object and are the same for every entry.
	 */
	public ArrayList<EntityLocationMap> entityLocationMap = new ArrayList<EntityLocationMap>();
	public String person_reporting = "";

	/**
	 * Builds the incidents row from the public fields and from values in prefsStore, inserts it,
	 * then links the location rows and attachments to the new row id. No transaction wraps these
	 * writes, so an exception partway leaves the rows already inserted in place, and the exception
	 * is only printed.
	 */
	public void insertIncident(PrefsStore prefsStore, String deviceUniqueIncidentId, ArrayList<AttachmentEntity> savedAttachments) {

		SQLiteDatabase myDataBase = DatabaseManager.getInstance().openDatabase();
		try {
			ContentValues values = new ContentValues();

			// A record created on the device starts with empty server-side identifiers and empty
			// dispatch, on-scene and closed columns.
			values.put("id", "");
			values.put("incident_id", "");
			values.put("incident_name", incidentTypeName);
			values.put("incident_status", "0");
			values.put("events", prefsStore.getEventId());
			values.put("event_marker", "");
			values.put("event_system_mode", prefsStore.getEventSystemMode());
			values.put("incident_type", incidentTypeId);
			values.put("approved", "" + prefsStore.getAutoApproveIncident());
			values.put("department", departmentName);
			values.put("department_id", departmentId);
			values.put("dept_reporting", departmentId);
			values.put("dept_reporting_name", departmentName);
			values.put("person_reporting", person_reporting);
			values.put("createdby", getCurrentTime());
			values.put("created_from", "DEVICE");
			values.put("createdby_id", prefsStore.getDeviceId());
			values.put("createdby_name", prefsStore.getDeviceName());
			values.put("dispatched", "");
			values.put("dispatchedby_name", "");
			values.put("onscene", "");
			values.put("onsceneby_name", "");
			values.put("closed", "");
			values.put("notes_narrative", notes);
			values.put("device_incident_uniq_id", deviceUniqueIncidentId);
			values.put("last_updated_on", "");
			values.put("strike", "0");
			values.put("is_syn", "1");
			values.put("updated_by", prefsStore.getDeviceName());
			values.put("facility_id", prefsStore.getFacilityId());
			values.put("inc_priority", inc_priority);
			values.put("is_draft", is_draft);
			values.put("is_new_draft", is_new_draft);
			values.put("draft_prev_state", draft_prev_State);
			values.put("updated_by_id", prefsStore.getDeviceId());
			values.put("ad_alcohol_related", alcohol_related);
			values.put("ad_customer_complaint", customer_complaint);
			// SQLiteDatabase.insert returns the new rowid, or -1 on error. Every LocationMap row
			// and attachment below is linked by that value.
			long incidentID = myDataBase.insert("incidents", null, values);

			if (entityLocationMap.size() > 0) {
				for (int i = 0; i < entityLocationMap.size(); i++) {
					ContentValues values1 = new ContentValues();
					values1.put("location_id", entityLocationMap.get(i).getLocation_id());
					values1.put("location_name", entityLocationMap.get(i).getLocation_name());
					values1.put("section_id", entityLocationMap.get(i).getSection_id());
					values1.put("section_name", entityLocationMap.get(i).getSection_name());
					values1.put("row", row);
					values1.put("seat", seat);
					values1.put("incident_no", incidentID);
					values1.put("facility", entityLocationMap.get(i).getFacility());
					myDataBase.insert("LocationMap", null, values1);
				}
			}
			// The row id is passed as text, so rowid 12 becomes "12". Attachments are relinked and
			// saved only after the incident and location inserts above have run.
			AttachmentEntity.saveMedia(AttachmentEntity.updateInciMapId(incidentID + "", savedAttachments));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on success and on failure, so each open above is paired with a close.
			DatabaseManager.getInstance().closeDatabase();
		}

	}

	/**
	 * Rewrites the draft stored under _id incId with the current field values and replaces its
	 * child rows. The LocationMap and incidentMedia rows for incId are deleted, then the locations
	 * and savedAttachments are saved again, so savedAttachments must hold every attachment the
	 * draft should keep. Columns that insertIncident sets but this method does not, such as
	 * incident_status or strike, keep their stored values.
	 */
	public void updateDraftIncident(Context mContext, PrefsStore prefsStore, String deviceUniqueIncidentId, ArrayList<AttachmentEntity> savedAttachments, Long incId) {
		SQLiteDatabase myDataBase = DatabaseManager.getInstance().openDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("incident_name", incidentTypeName);
			values.put("events", prefsStore.getEventId());
			values.put("event_system_mode", prefsStore.getEventSystemMode());
			values.put("incident_type", incidentTypeId);
			values.put("approved", "" + prefsStore.getAutoApproveIncident());
			values.put("department", departmentName);
			values.put("department_id", departmentId);
			values.put("dept_reporting", departmentId);
			values.put("dept_reporting_name", departmentName);
			values.put("person_reporting", person_reporting);
			values.put("createdby", getCurrentTime());
			values.put("created_from", "DEVICE");
			values.put("createdby_id", prefsStore.getDeviceId());
			values.put("createdby_name", prefsStore.getDeviceName());
			values.put("notes_narrative", notes);
			values.put("device_incident_uniq_id", deviceUniqueIncidentId);
			values.put("updated_by", prefsStore.getDeviceName());
			values.put("updated_by_id", prefsStore.getDeviceId());
			values.put("facility_id", prefsStore.getFacilityId());
			values.put("inc_priority", inc_priority);
			values.put("is_draft", is_draft);
			values.put("is_new_draft", is_new_draft);
			values.put("draft_prev_State", draft_prev_State);
			values.put("ad_alcohol_related", alcohol_related);
			values.put("ad_customer_complaint", customer_complaint);
			myDataBase.update("incidents", values, "_id=" + incId, null);
			// The old child rows are removed before the new ones are inserted, so a location or
			// attachment dropped from the draft does not survive the update.
			myDataBase.delete("LocationMap", "incident_no=" + incId, null);
			myDataBase.delete("incidentMedia", "incident_map_id=" + incId, null);
			if (entityLocationMap.size() > 0) {
				for (int i = 0; i < entityLocationMap.size(); i++) {
					ContentValues values1 = new ContentValues();
					values1.put("location_id", entityLocationMap.get(i).getLocation_id());
					values1.put("location_name", entityLocationMap.get(i).getLocation_name());
					values1.put("section_id", entityLocationMap.get(i).getSection_id());
					values1.put("section_name", entityLocationMap.get(i).getSection_name());
					values1.put("row", row);
					values1.put("seat", seat);
					values1.put("incident_no", incId);
					values1.put("facility", entityLocationMap.get(i).getFacility());
					myDataBase.insert("LocationMap", null, values1);
				}
			}
			AttachmentEntity.saveMedia(AttachmentEntity.updateInciMapId(incId + "", savedAttachments));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}

	}

	/**
	 * Formats the current time in the device's default time zone using the pattern yyyy-MM-dd
	 * HH:mm:ss, building a new formatter on each call.
	 */
	private String getCurrentTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis());
	}

	/**
	 * Joins stadium id, current epoch milliseconds and device id with no separator. For example,
	 * stadium "7", time 1000 and device "42" give "7100042". Two calls on the same device in the
	 * same millisecond return the same string.
	 */
	public static String getIncidentUniqueId(PrefsStore prefsStore) {
		return prefsStore.getStadiumId() + System.currentTimeMillis() + prefsStore.getDeviceId();
	}

	/**
	 * Sets seen_flag to "read" on every incidents row, with no filter on event, inside one
	 * transaction. Afterwards getIncidentCount returns 0 until rows marked unread are stored
	 * again.
	 */
	public static void changeSeenStatus(Context mContext) {
		final SQLiteDatabase myDataBase = DatabaseManager.getInstance().openDatabase();
		myDataBase.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("seen_flag", "read");
			myDataBase.update("incidents", values, null, null);
			myDataBase.setTransactionSuccessful();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			myDataBase.endTransaction();
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Counts incidents whose seen_flag is "unread" and whose events column equals the event id
	 * read from a new PrefsStore for mContext. The result is the cursor's row count, and it stays
	 * 0 if the query throws.
	 */
	public static int getIncidentCount(Context mContext) {
		int mCount = 0;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			String mQry = "select id from incidents " + " where seen_flag=\"unread\" " + " AND events=\"" + new PrefsStore(mContext).getEventId() + "\"";
			Cursor mCur = db.rawQuery(mQry, null);
			mCur.moveToFirst();
			mCount = mCur.getCount();
			mCur.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}

		return mCount;
	}

	/*
	 * delete the rows linked to the given incident from its mapping tables
	 */
	public void deleteMappingData(String incidentId) {
		// All deletes share one transaction. setTransactionSuccessful is reached only if every
		// delete ran; otherwise endTransaction in finally rolls them all back.
		SQLiteDatabase myDataBase = DatabaseManager.getInstance().openDatabase();
		try {
			myDataBase.beginTransaction();

			// delete incident link data
			myDataBase.delete("incident_link_to", "incident_no=" + incidentId, null);
			myDataBase.delete("LocationMap", "incident_no=" + incidentId, null);
			myDataBase.delete("IncidentResolutions", "incident_no=" + incidentId, null);
			// Only media rows with is_new=0 are removed, and rows still marked new are kept.
			// AMedia.updateMediaUploadStatus is what sets is_new to 0.
			myDataBase.delete("incidentMedia", "incident_map_id=" + incidentId + " AND is_new=0", null);

			myDataBase.delete("incident_handled_by", "incident_no=" + incidentId, null);
			myDataBase.delete("incident_reported_via", "incident_no=" + incidentId, null);
			myDataBase.delete("incident_assigneto", "incident_no=" + incidentId, null);
			myDataBase.delete("incident_device", "incident_no=" + incidentId, null);
			myDataBase.delete("witness_detail", "incident_no=" + incidentId, null);
			myDataBase.delete("vehicle_detail", "incident_no=" + incidentId, null);
			myDataBase.delete("police_field_data", "incident_no=" + incidentId, null);
			myDataBase.delete("medical_field_data", "incident_no=" + incidentId, null);
			myDataBase.delete("custom_field_value", "incident_no=" + incidentId, null);
			myDataBase.delete("inc_comments", "incident_no=" + incidentId, null);
			myDataBase.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			myDataBase.endTransaction();
			DatabaseManager.getInstance().closeDatabase();
		}

	}

}
