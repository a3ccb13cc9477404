/*
 * Reads incident-type settings and the visible custom-field headers and fields from the local
 * SQLite database, and can empty or drop every table the app keeps there. Each query method opens
 * the shared database through DatabaseManager, walks a Cursor into a value, an entity or a list,
 * and then calls closeDatabase. dropAllTables instead works on a database handle given by its
 * caller and never opens or closes one. The readers other than getIncidentType catch any
 * exception, print it and return their default result, so callers get an empty string or an empty
 * list rather than an error.
 */
package com.zenrano.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.CustFieldHeader;
import com.zenrano.entity.CustomField;
import com.zenrano.entity.IncidenceTypeEntity;

import java.util.ArrayList;

/**
 * Holds only static helpers and no state, so every call reaches the database through the
 * DatabaseManager singleton.
 */
public class IncidentDbQueries {
	
	
	/**
	 * Returns the protocol_device value of the matching incidentType row, or "" when no row
	 * matches or the query fails.
	 */
	public static String getProtocolDevice(String inc_type_id) {
		String protocol = "";
		// The openDatabase call is paired with closeDatabase in the finally block, so the close
		// runs whether the query succeeds, finds nothing or throws.
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			// String.valueOf on a null id yields the text "null", so a null argument binds that
			// word and matches only a row whose id is literally "null".
			Cursor cursor = db.rawQuery("select protocol_device from incidentType where incident_type_id=?",
					new String[] { String.valueOf(inc_type_id) });

			// Only the first row is read; if several rows share the id, the others are ignored.
			if (cursor.moveToFirst()) {
				protocol = cursor.getString(0);
			
		}
			cursor.close();
		} 
    catch (NullPointerException e) {
			e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DatabaseManager.getInstance().closeDatabase();
			}
		return protocol;
	}
	


	/**
	 * Builds an IncidenceTypeEntity holding only the three complaint, alcohol and fan-conduct
	 * flags of the matching row, and returns null when no row matches; unlike its siblings it does
	 * not catch exceptions.
	 */
	public static IncidenceTypeEntity getIncidentType(String itype_id) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String querry = "select * FROM incidentType where incident_type_id=?";
		Cursor cursor = db.rawQuery(querry, new String[] { String.valueOf(itype_id) });
		IncidenceTypeEntity obj = null;
		// Each getColumnIndex name must exist in incidentType, because a missing column gives
		// index -1 and the getString call on it fails.
		if (cursor.moveToFirst()) {
			obj = new IncidenceTypeEntity();
			obj.setCustomer_complaint(cursor.getString(cursor
					.getColumnIndex("customer_complaint")));
			obj.setAlcohol_related(cursor.getString(cursor
					.getColumnIndex("alcohol_related")));
			obj.setFan_conduct_related(cursor.getString(cursor
					.getColumnIndex("fan_conduct_related")));
		}
		cursor.close();
		// The database is closed only after the cursor, keeping the same order as the other
		// readers.
		DatabaseManager.getInstance().closeDatabase();
		return obj;
	}

	/**
	 * Lists the custom headers that are not deleted and that have at least one field marked for
	 * the communicator and not label-deleted, sorted by header_order; returns an empty list on no
	 * match or on error.
	 */
	public static ArrayList<CustFieldHeader> getCustFieldHeaders() {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		ArrayList<CustFieldHeader> list = new ArrayList<CustFieldHeader>();
		 
		try {
			// The join yields one row per qualifying field, so a header with three visible fields
			// appears three times; DISTINCT M.* selects only header columns and folds those rows
			// back to one. ABS makes the sort numeric, so orders "2" and "10" come out 2 then 10
			// rather than in text order, and -3 sorts as 3.
			Cursor cursor = db
					.rawQuery(
							"SELECT DISTINCT M.* FROM custom_header AS M, custom_field_data AS S WHERE M.header_id=S.header_id AND M.is_deleted<>'1' AND S.show_on_communicator='1' AND S.label_deleted='0' order by ABS(M.header_order)",
							null);

			// moveToFirst guards the do-while so an empty result adds nothing and the loop body
			// never reads a row that is not there.
			if (cursor.moveToFirst()) {
				do {
					CustFieldHeader obj = new CustFieldHeader();
					obj.header_id = cursor.getString(cursor
							.getColumnIndex("header_id"));
					obj.header_name = cursor.getString(cursor
							.getColumnIndex("header_name"));
					obj.is_deleted = cursor.getString(cursor
							.getColumnIndex("is_deleted"));
					obj.last_updated_on = cursor.getString(cursor
							.getColumnIndex("last_updated_on"));
					obj.auto_hide = cursor.getString(cursor
							.getColumnIndex("auto_hide"));
					list.add(obj);
				} while (cursor.moveToNext());
			}

			cursor.close();
		}catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		
		catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			// closeDatabase runs here even when the query throws.
			DatabaseManager.getInstance().closeDatabase();
		}

		return list;
	}

	/**
	 * Returns every field of one header that has label_deleted equal to 0, ordered numerically by
	 * label_order; an empty list means no fields or a failed query.
	 */
	public static ArrayList<CustomField> getCustomFields(String header_id) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		ArrayList<CustomField> list = new ArrayList<CustomField>();
	 
		try {
			// The header id is bound as a parameter; the same String.valueOf rule as in
			// getProtocolDevice turns a null id into the text "null".
			Cursor cursor = db
					.rawQuery(
							"SELECT * FROM custom_field_data where header_id=? AND label_deleted=0  order by ABS(label_order) ",
							new String[] { String.valueOf(header_id) });
			if (cursor.moveToFirst()) {
				do {
					CustomField obj = new CustomField();
					obj.field_id = cursor.getString(cursor
							.getColumnIndex("field_id"));
					obj.field_type = cursor.getString(cursor
							.getColumnIndex("field_type"));
					obj.field_name = cursor.getString(cursor
							.getColumnIndex("field_name"));
					obj.header_id = cursor.getString(cursor
							.getColumnIndex("header_id"));
					// label_order is the only column read as an int; the others, including flag
					// columns such as mandatory, stay as strings.
					obj.label_order = cursor.getInt(cursor
							.getColumnIndex("label_order"));
					obj.mandatory = cursor.getString(cursor
							.getColumnIndex("mandatory"));
					obj.show_on_communicator = cursor.getString(cursor
							.getColumnIndex("show_on_communicator"));
					obj.last_updated_on = cursor.getString(cursor
							.getColumnIndex("last_updated_on"));
					obj.label_deleted = cursor.getString(cursor
							.getColumnIndex("label_deleted"));
					// field_gson_data is copied as raw text; nothing here parses it.
					obj.field_gson_data = cursor.getString(cursor
							.getColumnIndex("field_gson_data"));
					list.add(obj);
				} while (cursor.moveToNext());
			}

			// The cursor is closed only on the normal path; the finally block closes the database
			// whatever the outcome.
			cursor.close();
		}catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			DatabaseManager.getInstance().closeDatabase();
		} 
		return list;
	}

	/**
	 * Drops each listed table on the handle the caller passes, without opening or closing it, so
	 * the caller keeps ownership of the connection.
	 */
	public static void dropAllTables(SQLiteDatabase db) {

		// IF EXISTS lets each statement succeed when the table is absent, so the method also works
		// on a partly built schema. With no try block, an SQL error stops the drops at that
		// statement and reaches the caller.
		db.execSQL("DROP TABLE IF EXISTS login");
		db.execSQL("DROP TABLE IF EXISTS device_settings");
		db.execSQL("DROP TABLE IF EXISTS locationTable");
		db.execSQL("DROP TABLE IF EXISTS devices");
		db.execSQL("DROP TABLE IF EXISTS contact");
		db.execSQL("DROP TABLE IF EXISTS deviceContact");
		db.execSQL("DROP TABLE IF EXISTS contact_task_departments");
		db.execSQL("DROP TABLE IF EXISTS incidentType");
		db.execSQL("DROP TABLE IF EXISTS incidentTypeDept");
		db.execSQL("DROP TABLE IF EXISTS department");
		db.execSQL("DROP TABLE IF EXISTS section");
		db.execSQL("DROP TABLE IF EXISTS reportedVia");
		db.execSQL("DROP TABLE IF EXISTS resolution");
		db.execSQL("DROP TABLE IF EXISTS incidents");
		db.execSQL("DROP TABLE IF EXISTS LocationMap");
		db.execSQL("DROP TABLE IF EXISTS IncidentResolutions");
		db.execSQL("DROP TABLE IF EXISTS incident_handled_by");
		db.execSQL("DROP TABLE IF EXISTS incidentMedia");
		db.execSQL("DROP TABLE IF EXISTS incident_link_to");
		db.execSQL("DROP TABLE IF EXISTS event_marker");
		db.execSQL("DROP TABLE IF EXISTS tasks");
		db.execSQL("DROP TABLE IF EXISTS tasks_devices");
		db.execSQL("DROP TABLE IF EXISTS tasks_contact");
		db.execSQL("DROP TABLE IF EXISTS tasks_locations");
		db.execSQL("DROP TABLE IF EXISTS task_attachment_mapping");

		db.execSQL("DROP TABLE IF EXISTS field_settings");
		db.execSQL("DROP TABLE IF EXISTS incident_type_facility_map");
		db.execSQL("DROP TABLE IF EXISTS incidentTypeDept");
		db.execSQL("DROP TABLE IF EXISTS attachmentUpdate");
		db.execSQL("DROP TABLE IF EXISTS incident_reported_via");
		db.execSQL("DROP TABLE IF EXISTS incident_assigneto");
		db.execSQL("DROP TABLE IF EXISTS incident_device");
		db.execSQL("DROP TABLE IF EXISTS device_sections");
		db.execSQL("DROP TABLE IF EXISTS department_facility_map");
		db.execSQL("DROP TABLE IF EXISTS messages");
		db.execSQL("DROP TABLE IF EXISTS contact_facility_map");
		db.execSQL("DROP TABLE IF EXISTS email_incident");
		db.execSQL("DROP TABLE IF EXISTS request_types");

		db.execSQL("DROP TABLE IF EXISTS request_type_facility_map");

		db.execSQL("DROP TABLE IF EXISTS request_type_department_map");

		db.execSQL("DROP TABLE IF EXISTS request");
		db.execSQL("DROP TABLE IF EXISTS push_notifications");
		db.execSQL("DROP TABLE IF EXISTS request_media");
		db.execSQL("DROP TABLE IF EXISTS request_reported_via");
		db.execSQL("DROP TABLE IF EXISTS request_assigned_to");
		db.execSQL("DROP TABLE IF EXISTS request_field_settings");
		db.execSQL("DROP TABLE IF EXISTS email_request");
		
		db.execSQL("DROP TABLE IF EXISTS priority");
		db.execSQL("DROP TABLE IF EXISTS task_settings");
		db.execSQL("DROP TABLE IF EXISTS daily_task");
		db.execSQL("DROP TABLE IF EXISTS daily_task_contact_map");
		db.execSQL("DROP TABLE IF EXISTS daily_task_device_map");
		db.execSQL("DROP TABLE IF EXISTS daily_task_attachment_map");
		db.execSQL("DROP TABLE IF EXISTS daily_task_location_map");
		db.execSQL("DROP TABLE IF EXISTS respond_template");
		db.execSQL("DROP TABLE IF EXISTS device_location_map");
		db.execSQL("DROP TABLE IF EXISTS assigned_to_respond");
	
		
		// The custom header and field tables read by getCustFieldHeaders and getCustomFields are
		// dropped here along with their related value and option tables.
		db.execSQL("DROP TABLE IF EXISTS custom_header");
		db.execSQL("DROP TABLE IF EXISTS custom_field_data");	
		db.execSQL("DROP TABLE IF EXISTS associated_field_data");
		
		db.execSQL("DROP TABLE IF EXISTS medical_field_data");
		
		db.execSQL("DROP TABLE IF EXISTS police_field_data");
		
		db.execSQL("DROP TABLE IF EXISTS vehicle_detail");	
		
		db.execSQL("DROP TABLE IF EXISTS witness_detail");	
		
		
		db.execSQL("DROP TABLE IF EXISTS custom_field_value");
		
		db.execSQL("DROP TABLE IF EXISTS associated_field_detail");
		
		db.execSQL("DROP TABLE IF EXISTS asso_ticket_detail");
		
		db.execSQL("DROP TABLE IF EXISTS asso_resolution");
		
		db.execSQL("DROP TABLE IF EXISTS asso_person_map");
		
		db.execSQL("DROP TABLE IF EXISTS inc_comments");
		
		db.execSQL("DROP TABLE IF EXISTS request_device_assignedto");

		db.execSQL("DROP TABLE IF EXISTS custom_field_options");
		
		
		db.execSQL("DROP TABLE IF EXISTS linked_locations");
		
				
		db.execSQL("DROP TABLE IF EXISTS linked_sections");

		db.execSQL("DROP TABLE IF EXISTS contact_emails");

		db.execSQL("DROP TABLE IF EXISTS daily_task_section_mapping");
		db.execSQL("DROP TABLE IF EXISTS tasks_sections");
		db.execSQL("DROP TABLE IF EXISTS trackpad_devices");
		db.execSQL("DROP TABLE IF EXISTS trackpad_devices_facility_mapping");

	}
	
	/**
	 * Removes every row from each listed table but keeps their schemas, unlike dropAllTables, and
	 * manages its own open and close.
	 */
	public static void clearAllTables() {
		SQLiteDatabase db=DatabaseManager.getInstance().openDatabase();
		// The deletes run one by one with no transaction around them. If one throws, for example
		// on a table that does not exist, it is caught below, the remaining deletes are skipped
		// and the rows already deleted stay deleted.
		try {
			db.execSQL("DELETE FROM login");
			db.execSQL("DELETE FROM device_settings");
			db.execSQL("DELETE FROM locationTable");
			db.execSQL("DELETE FROM devices");
			db.execSQL("DELETE FROM contact");
			db.execSQL("DELETE FROM deviceContact");
			db.execSQL("DELETE FROM contact_task_departments");
			// Emptying incidentType makes getProtocolDevice return "" and getIncidentType return
			// null until the table is filled again.
			db.execSQL("DELETE FROM incidentType");
			db.execSQL("DELETE FROM incidentTypeDept");
			db.execSQL("DELETE FROM department");
			db.execSQL("DELETE FROM section");
			db.execSQL("DELETE FROM reportedVia");
			db.execSQL("DELETE FROM resolution");
			db.execSQL("DELETE FROM incidents");
			db.execSQL("DELETE FROM LocationMap");
			db.execSQL("DELETE FROM IncidentResolutions");
			db.execSQL("DELETE FROM incident_handled_by");
			db.execSQL("DELETE FROM incidentMedia");
			db.execSQL("DELETE FROM incident_link_to");
			db.execSQL("DELETE FROM event_marker");
			db.execSQL("DELETE FROM tasks");
			db.execSQL("DELETE FROM tasks_devices");
			db.execSQL("DELETE FROM tasks_contact");
			db.execSQL("DELETE FROM tasks_locations");
			db.execSQL("DELETE FROM tasks_sections");

			db.execSQL("DELETE FROM task_attachment_mapping");

			db.execSQL("DELETE FROM field_settings");	
			db.execSQL("DELETE FROM incident_type_facility_map");
			db.execSQL("DELETE FROM incidentTypeDept");
			db.execSQL("DELETE FROM attachmentUpdate");
			db.execSQL("DELETE FROM incident_reported_via");
			db.execSQL("DELETE FROM incident_assigneto");
			db.execSQL("DELETE FROM incident_device");
			db.execSQL("DELETE FROM device_sections");
			db.execSQL("DELETE FROM department_facility_map");
			db.execSQL("DELETE FROM messages");
			db.execSQL("DELETE FROM contact_facility_map");
			db.execSQL("DELETE FROM email_incident");
			db.execSQL("DELETE FROM request_types");

			db.execSQL("DELETE FROM request_type_facility_map");

			db.execSQL("DELETE FROM request_type_department_map");

			db.execSQL("DELETE FROM request");
			db.execSQL("DELETE FROM push_notifications");
			db.execSQL("DELETE FROM request_media");
			db.execSQL("DELETE FROM request_reported_via");
			db.execSQL("DELETE FROM request_assigned_to");
			db.execSQL("DELETE FROM request_field_settings");
			db.execSQL("DELETE FROM email_request");
			db.execSQL("DELETE FROM priority");
			db.execSQL("DELETE FROM task_settings");
			db.execSQL("DELETE FROM daily_task");
			db.execSQL("DELETE FROM daily_task_contact_map");
			db.execSQL("DELETE FROM daily_task_device_map");
			db.execSQL("DELETE FROM daily_task_attachment_map");
			db.execSQL("DELETE FROM daily_task_location_map");
			db.execSQL("DELETE FROM respond_template");
			db.execSQL("DELETE FROM device_location_map");
			db.execSQL("DELETE FROM assigned_to_respond");
			
			// Once custom_header and custom_field_data are empty, getCustFieldHeaders and
			// getCustomFields return empty lists.
			db.execSQL("DELETE FROM custom_header");
			db.execSQL("DELETE FROM custom_field_data");
			db.execSQL("DELETE FROM associated_field_data");
			
			db.execSQL("DELETE FROM medical_field_data");
			
			db.execSQL("DELETE FROM police_field_data");
			
			db.execSQL("DELETE FROM vehicle_detail");
			
			
			db.execSQL("DELETE FROM witness_detail");
			
			
			db.execSQL("DELETE FROM custom_field_value");
			
			
			db.execSQL("DELETE FROM associated_field_detail");
			

			db.execSQL("DELETE FROM asso_ticket_detail");
			
			
			db.execSQL("DELETE FROM asso_resolution");
			
			
			db.execSQL("DELETE FROM asso_person_map");
			
			
			db.execSQL("DELETE FROM inc_comments");
			
			
			db.execSQL("DELETE FROM request_device_assignedto");
			
			db.execSQL("DELETE FROM custom_field_options");
			
			//Linked Locations Table
			db.execSQL("DELETE FROM linked_locations");

			//Linked Sections Table
			db.execSQL("DELETE FROM linked_sections");

			//Contact Emails Table
			db.execSQL("DELETE FROM contact_emails");

			db.execSQL("DELETE FROM daily_task_section_mapping");

			db.execSQL("DELETE FROM trackpad_devices");

			db.execSQL("DELETE FROM trackpad_devices_facility_mapping");


		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			// The close in finally balances the openDatabase above, even when a delete fails
			// partway through.
			DatabaseManager.getInstance().closeDatabase();
		}
	}
	

	
	
}
