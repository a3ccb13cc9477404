/*
 * Defines the local SQLite schema through SQLiteOpenHelper. The framework calls onCreate when it
 * opens a database file that has no version yet, and calls onUpgrade when the stored version is
 * lower than the one given to the constructor. onCreate issues one CREATE TABLE per table, in a
 * fixed order, and none of them uses IF NOT EXISTS, so it only succeeds on a database that has
 * none of these tables. onUpgrade removes the tables through IncidentDbQueries and then reruns
 * onCreate, so an upgrade discards all local rows instead of migrating them. Tables refer to each
 * other only through plain id columns, and no statement declares a foreign key.
 */
package com.zenrano.database2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenrano.database.IncidentDbQueries;

/**
 * Open helper of the app database ("IMSDB", version 64 as ActivitySplash opens it). onCreate makes
 * every table the code reads and writes; _id (incidentMedia: media_id) is the local row key that
 * insert returns. onUpgrade drops the same tables through IncidentDbQueries.dropAllTables and
 * creates them anew.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Nothing is opened here. SQLiteOpenHelper opens the file on the first getWritableDatabase or
	 * getReadableDatabase call and only then compares the stored version with version. A stored
	 * version higher than version goes to onDowngrade, which this class does not override, so the
	 * default one throws. A change to any CREATE statement below reaches existing installs only if
	 * the version passed in is raised, because onCreate never runs again on a file that already
	 * has a version.
	 */
	public DatabaseHelper(Context context, String name, CursorFactory factory, int version) {
		// A null name makes SQLiteOpenHelper keep the database in memory, and it is lost when
		// closed. A null factory gives the default cursors.
		super(context, name, factory, version);
	}

	/**
	 * Runs inside the transaction that SQLiteOpenHelper opens for creation. If any statement
	 * throws, every table made before it is rolled back and the version stays 0, so the next open
	 * runs the whole method again from the start.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column types are SQLite affinities, not checks. Writing the string "1" into the INTEGER
		// column audio stores the integer 1, and writing the number 1 into the TEXT column
		// device_status stores the text "1". Readers must use the getter that matches what is
		// stored.
		db.execSQL("CREATE TABLE login (_id INTEGER PRIMARY KEY AUTOINCREMENT, access_token TEXT,"
				+ " admin_device_detail INTEGER, approved_app_version TEXT, audio INTEGER,"
				+ " auto_approve_inc INTEGER, auto_approve_requests INTEGER, can_use_advance_editor INTEGER,"
				+ " can_view_incident INTEGER, can_view_request INTEGER, chat_from_web_to_device TEXT,"
				+ " chat_with_device_admin TEXT, chat_with_device_operator TEXT, chat_with_web_operator TEXT,"
				+ " date_format TEXT, device_24_7_event_mode INTEGER, device_admin_pass TEXT,"
				+ " device_admin_username TEXT, device_auto_approve INTEGER,"
				+ " device_auto_approve_request INTEGER, device_can_create_incident INTEGER,"
				+ " device_can_create_request INTEGER, device_clear_message_task INTEGER,"
				+ " device_event_mode INTEGER, device_name TEXT, device_permission TEXT, device_server_id TEXT,"
				+ " device_status TEXT, device_type TEXT, disclaimer TEXT, facilities TEXT, grab_and_go TEXT,"
				+ " inc_signature_disclaimer TEXT, location TEXT, location_section_mapping TEXT,"
				+ " medical_details_disclaimer TEXT, note INTEGER, password TEXT, photo TEXT,"
				+ " police_details_disclaimer TEXT, row_seat TEXT, section TEXT, signature INTEGER,"
				+ " stadium_id TEXT, time_format TEXT, username TEXT, video INTEGER,"
				+ " witness_details_disclaimer TEXT)");
		db.execSQL("CREATE TABLE device_settings (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
		// location_id is UNIQUE. A second plain insert with an existing location_id fails, and
		// SQLiteDatabase.insert returns -1. insertWithOnConflict with CONFLICT_REPLACE instead
		// deletes the old row, which gives the new row a fresh _id. Rows whose location_id is NULL
		// never collide with each other.
		db.execSQL("CREATE TABLE locationTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " default_facility INTEGER, deleted_status TEXT, facility_id TEXT, ims_status TEXT,"
				+ " last_updated_on TEXT, link_sec_ids TEXT, location_id TEXT UNIQUE, locationName TEXT,"
				+ " protocol_to_handle TEXT, request_tracker TEXT, show_on_device TEXT, task TEXT)");
		// No column is unique here, so inserting the same device_id twice leaves two rows.
		// Refreshing this list therefore means updating or deleting by device_id rather than only
		// inserting.
		db.execSQL("CREATE TABLE devices (_id INTEGER PRIMARY KEY AUTOINCREMENT, administrator TEXT,"
				+ " deleted TEXT, device_id TEXT, device_type TEXT, is_online TEXT, last_updated_on TEXT,"
				+ " request_read_only_mode TEXT)");
		// contact_id is UNIQUE with the same insert and replace rules as locationTable. The
		// separate id column has no constraint and can repeat.
		db.execSQL("CREATE TABLE contact (_id INTEGER PRIMARY KEY AUTOINCREMENT, available_status TEXT,"
				+ " cell_phone TEXT, contact TEXT, contact_id TEXT UNIQUE, deleted TEXT, device_id TEXT,"
				+ " email TEXT, firstname TEXT, id TEXT, is_online TEXT, lastname TEXT, photo TEXT, title TEXT,"
				+ " username TEXT, work_phone TEXT, display_on_device TEXT, last_updated_on TEXT)");
		// One row per contact and department pair, so a contact in three departments takes three
		// rows. Nothing stops the same pair from being inserted twice.
		db.execSQL("CREATE TABLE deviceContact (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id TEXT,"
				+ " department TEXT, department_id TEXT, display_in_assigned_to TEXT)");
		// Same columns as deviceContact but a separate table. Rows written to one are not seen
		// when reading the other.
		db.execSQL("CREATE TABLE contact_task_departments (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " contact_id TEXT, department TEXT, department_id TEXT, display_in_assigned_to TEXT)");
		// incident_type_id is UNIQUE. Because of this, a replace-on-conflict insert changes the
		// row's _id, and any reference held as _id then no longer matches.
		db.execSQL("CREATE TABLE incidentType (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " alcohol_related TEXT, customer_complaint TEXT, deleted_status TEXT,"
				+ " fan_conduct_related TEXT, icon TEXT, ims_status TEXT, incident_name TEXT,"
				+ " incident_type_id TEXT UNIQUE, last_updated_on TEXT, priority_id TEXT, protocol_device TEXT,"
				+ " protocol_status TEXT, show_device TEXT)");
		// Rows link to incidentType by the text incident_type_id, not by _id. They are kept when
		// an incidentType row is replaced, and removed only by an explicit delete.
		db.execSQL("CREATE TABLE incidentTypeDept (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " department_id TEXT, department_name TEXT, incident_type_id TEXT)");
		// department_id is UNIQUE with the same insert and replace rules as locationTable.
		db.execSQL("CREATE TABLE department (_id INTEGER PRIMARY KEY AUTOINCREMENT, deleted_status TEXT,"
				+ " department_id TEXT UNIQUE, department_name TEXT, facility_id TEXT, icon TEXT,"
				+ " ims_status TEXT, last_updated_on TEXT, request_tracker TEXT, show_on_device TEXT,"
				+ " task_permission TEXT)");
		// Only section_id is UNIQUE. The id column beside it may repeat or be NULL.
		db.execSQL("CREATE TABLE section (_id INTEGER PRIMARY KEY AUTOINCREMENT, deleted_status TEXT,"
				+ " description TEXT, facility_id TEXT, id TEXT, ims_status TEXT, last_updated_on TEXT,"
				+ " protocol_to_handle_device TEXT, request_tracker TEXT, section_id TEXT UNIQUE,"
				+ " section_name TEXT, show_on_device TEXT, task TEXT)");
		// reported_id is UNIQUE. The by_default flag is plain TEXT, so nothing limits how many
		// rows mark themselves as the default.
		db.execSQL("CREATE TABLE reportedVia (_id INTEGER PRIMARY KEY AUTOINCREMENT, by_default TEXT,"
				+ " deleted_status TEXT, ims_status TEXT, last_updated_on TEXT, name TEXT,"
				+ " reported_id TEXT UNIQUE)");
		// ActResolution and AddAssociatedPersion read "select *" by position: resolution_id,
		// resolution, ims, can_add_multiple come first.
		db.execSQL("CREATE TABLE resolution (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " resolution_id TEXT UNIQUE, resolution TEXT, ims TEXT, can_add_multiple TEXT,"
				+ " deleted_status TEXT, last_updated_on TEXT, show_on_assoc_person TEXT, show_on_device TEXT)");
		// The defaults apply only to columns left out of an insert. A new row inserted without
		// is_draft gets '0', so a query on is_draft = '0' finds it. is_new_draft has no default
		// and stays NULL, and NULL matches neither = '0' nor = '1'. is_ad_sign_sync uses the
		// unquoted default 0.
		db.execSQL("CREATE TABLE incidents (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " ad_agency_incident TEXT, ad_alcohol_related TEXT, ad_call_sign TEXT,"
				+ " ad_customer_complaint TEXT, ad_disclaimer TEXT, ad_personupdating_name TEXT,"
				+ " ad_signature_image TEXT, ad_signby_name TEXT, ad_ticket_no TEXT, approved TEXT,"
				+ " assignto_email TEXT, assignto_text TEXT, closed TEXT, closedby_name TEXT,"
				+ " created_from TEXT, createdby TEXT, createdby_id TEXT, createdby_name TEXT, department TEXT,"
				+ " department_id TEXT, dept_reporting TEXT, dept_reporting_name TEXT,"
				+ " device_incident_uniq_id TEXT, dispatched TEXT, dispatchedby_name TEXT,"
				+ " draft_prev_State INTEGER, email_addresses TEXT, email_notes TEXT, email_subject TEXT,"
				+ " event_marker TEXT, event_marker_id TEXT, event_system_mode TEXT, events TEXT,"
				+ " facility_id TEXT, fan_conduct_related TEXT, id TEXT, inc_priority TEXT, incident_id TEXT,"
				+ " incident_name TEXT, incident_status TEXT, incident_type TEXT, is_ad_sign_sync TEXT DEFAULT 0,"
				+ " is_draft TEXT DEFAULT '0', is_new_draft TEXT, is_syn TEXT, last_updated_on TEXT,"
				+ " notepad_disclaimer TEXT, notes_narrative TEXT, notification_status TEXT, onscene TEXT,"
				+ " onsceneby_name TEXT, person_reporting TEXT, read_flag INTEGER, seen_flag TEXT, strike TEXT,"
				+ " updated_by TEXT, updated_by_id TEXT)");
		// Keyed to an incident only by the text incident_no, with nothing unique, so one incident
		// can own several rows. Deleting an incident does not remove them.
		db.execSQL("CREATE TABLE LocationMap (_id INTEGER PRIMARY KEY AUTOINCREMENT, conditions INTEGER,"
				+ " facility INTEGER, incident_no TEXT, location_id TEXT, location_name TEXT,"
				+ " normal_lighting INTEGER, obstacles_present TEXT, row TEXT, seat TEXT, section_id TEXT,"
				+ " section_name TEXT)");
		// resolution_count has INTEGER affinity, so it sorts and sums numerically. The other
		// columns are text.
		db.execSQL("CREATE TABLE IncidentResolutions (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " alert_others TEXT, incident_no TEXT, resolution_count INTEGER, resolution_id TEXT,"
				+ " resolution_name TEXT)");
		// One row per handler and incident pair. Like the other incident_no child tables, these
		// rows are removed only by an explicit delete.
		db.execSQL("CREATE TABLE incident_handled_by (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " handledby_id TEXT, handledby_name TEXT, incident_no TEXT)");
		// The key here is media_id, not _id. Code that needs a column named _id, such as a
		// CursorAdapter, has to alias it (media_id AS _id). A new row gets upload_status and
		// is_draft as '0' unless the insert sets them.
		db.execSQL("CREATE TABLE incidentMedia (media_id INTEGER PRIMARY KEY AUTOINCREMENT, attachment TEXT,"
				+ " attachment_original_name TEXT, attachment_type TEXT, created_by TEXT, created_by_id TEXT,"
				+ " device_incident_uniq_id TEXT, incident_map_id TEXT, incident_no TEXT, is_created TEXT,"
				+ " is_deleted TEXT, is_draft TEXT DEFAULT '0', is_new TEXT, is_syn TEXT, is_updated TEXT,"
				+ " server_media_id TEXT, upload_status TEXT DEFAULT '0')");
		// Links store both the target's id and its number as text, so the two can be written
		// independently.
		db.execSQL("CREATE TABLE incident_link_to (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " incident_no TEXT, link_to_incident_id TEXT, link_to_incident_number TEXT)");
		// marker_id has INTEGER affinity but is not unique, so repeated syncs of the same marker
		// add rows unless they update or delete first.
		db.execSQL("CREATE TABLE event_marker (_id INTEGER PRIMARY KEY AUTOINCREMENT, deleted TEXT,"
				+ " event_id TEXT, event_type TEXT, last_updated_on TEXT, marker_id INTEGER, marker_name TEXT,"
				+ " mode_type TEXT, status TEXT)");
		// Tasks carry their own device_task_unique_id. The child tables below point back to a task
		// through task_map_id and task_id text columns, not through a foreign key.
		db.execSQL("CREATE TABLE tasks (_id INTEGER PRIMARY KEY AUTOINCREMENT, assign_to TEXT,"
				+ " created_by TEXT, created_by_id TEXT, device TEXT, reminder TEXT, hours TEXT, minute TEXT,"
				+ " device_task_unique_id TEXT, email TEXT, event_id TEXT, event_marker TEXT, facility_id TEXT, flag TEXT, id TEXT,"
				+ " is_deleted TEXT, is_sync TEXT, last_completed_status_on TEXT, last_deferred_status_on TEXT,"
				+ " last_updated_on TEXT, last_updated_status_on TEXT, link_task_id TEXT,"
				+ " linked_task_id_device TEXT, notes TEXT, notification_status TEXT,"
				+ " notification_time TEXT, orders TEXT, priority_id TEXT, read_status TEXT,"
				+ " reminder_show TEXT, schedule_date TEXT, status TEXT, task TEXT, task_time TEXT, texts TEXT,"
				+ " updated_by TEXT)");
		// One row per task and device pair, with its own is_sync flag, so each pair can be marked
		// sent on its own.
		db.execSQL("CREATE TABLE tasks_devices (_id INTEGER PRIMARY KEY AUTOINCREMENT, device_id TEXT,"
				+ " device_name TEXT, device_task_unique_id TEXT, device_type TEXT, is_sync TEXT, task_id TEXT,"
				+ " task_map_id TEXT)");
		db.execSQL("CREATE TABLE tasks_contact (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id TEXT,"
				+ " device_task_unique_id TEXT, is_sync TEXT, task_id TEXT, task_map_id TEXT)");
		// Holds only location_id and task_map_id, so a task with four locations takes four rows.
		db.execSQL("CREATE TABLE tasks_locations (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " location_id TEXT, task_map_id TEXT)");
		// Same columns as daily_task_attachment_map, kept separately for tasks. Both path and
		// attachment are stored, so the local file and the sent name can differ.
		db.execSQL("CREATE TABLE task_attachment_mapping (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " attachment TEXT, attachment_type TEXT, is_new TEXT, is_sync TEXT, original_attachment TEXT,"
				+ " path TEXT, task_id TEXT, task_map_id TEXT)");
		// Unlike request_field_settings, nothing here is unique, so re-syncing the same field
		// without deleting first adds a second row.
		db.execSQL("CREATE TABLE field_settings (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " auto_hide_on_comm TEXT, field_custom_name TEXT, field_name TEXT, field_name_key TEXT,"
				+ " field_type TEXT, is_delete TEXT, is_mandatory TEXT, last_updated_on TEXT,"
				+ " show_on_device TEXT)");
		// Pure pair table of facility_id and incident_type_id with no uniqueness, so a repeated
		// pair gives duplicate rows in a join.
		db.execSQL("CREATE TABLE incident_type_facility_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " facility_id TEXT, incident_type_id TEXT)");
		db.execSQL("CREATE TABLE attachmentUpdate (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " device_incident_unique_id TEXT, incident_id TEXT)");
		db.execSQL("CREATE TABLE incident_reported_via (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " incident_no TEXT, reported_via_id TEXT, reported_via_map_id TEXT, reported_via_name TEXT)");
		// assignedto_map_id and assignedto_id are separate text columns, so the row carries both
		// ids alongside the name.
		db.execSQL("CREATE TABLE incident_assigneto (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " assignedto_id TEXT, assignedto_map_id TEXT, assignedto_name TEXT, incident_no TEXT)");
		db.execSQL("CREATE TABLE incident_device (_id INTEGER PRIMARY KEY AUTOINCREMENT, device_id TEXT,"
				+ " device_name TEXT, device_type TEXT, incident_no TEXT)");
		// current_section, next_section and previous_section have INTEGER affinity, so a stored
		// "7" reads back as the integer 7.
		db.execSQL("CREATE TABLE device_sections (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " current_section INTEGER, device_map_id TEXT, facility_id TEXT, next_section INTEGER,"
				+ " previous_section INTEGER)");
		db.execSQL("CREATE TABLE department_facility_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " department_id TEXT, facility_id TEXT)");
		// is_push_notification and push_notification_id are INTEGER while every flag beside them
		// is TEXT, so those two compare and sort numerically.
		db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, attachment_type TEXT,"
				+ " deleted TEXT, device_id TEXT, event_id TEXT, file_name TEXT, file_path TEXT, from_id TEXT,"
				+ " from_name TEXT, is_media_sync TEXT, is_push_notification INTEGER, last_updated_on TEXT,"
				+ " message_id TEXT, message_text TEXT, mode TEXT, push_notification_id INTEGER,"
				+ " read_status TEXT, sync_to_server TEXT, time_stamp TEXT, to_id TEXT, to_name TEXT,"
				+ " user_type TEXT)");
		db.execSQL("CREATE TABLE contact_facility_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " contact_id TEXT, facility_id TEXT)");
		// Links an email to an incident through _inc_local_map_id and incident_id, and isSync
		// marks each link separately.
		db.execSQL("CREATE TABLE email_incident (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " _inc_local_map_id TEXT, email_id TEXT, incident_id TEXT, isSync TEXT)");
		// request_type_id is UNIQUE with the same insert and replace rules as locationTable.
		// blink_before_mins is TEXT, so it sorts as text.
		db.execSQL("CREATE TABLE request_types (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id TEXT,"
				+ " blink_before_mins TEXT, default_request TEXT, deleted TEXT, description TEXT,"
				+ " last_updated_on TEXT, request_tracker TEXT, request_type TEXT,"
				+ " request_type_id TEXT UNIQUE)");
		db.execSQL("CREATE TABLE request_type_facility_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " facility_id TEXT, request_type_map_id TEXT)");
		db.execSQL("CREATE TABLE request_type_department_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " department_id TEXT, request_type_map_id TEXT)");
		// requested_time defaults to the empty string rather than NULL, so a row inserted without
		// it fails an IS NULL test but matches = ''. strike and is_draft default to '0', while
		// is_new_draft has no default.
		db.execSQL("CREATE TABLE request (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id TEXT,"
				+ " completed_by TEXT, completed_time TEXT, created_from TEXT, created_on TEXT,"
				+ " createdby_id TEXT, deleted_time TEXT, department_assigned_id TEXT,"
				+ " department_assigned_name TEXT, device_request_uniq_id TEXT, dispatched_by TEXT,"
				+ " dispatched_time TEXT, drop_off_location_id TEXT, drop_off_location_name TEXT,"
				+ " drop_off_row TEXT, drop_off_seat TEXT, drop_off_section_id TEXT,"
				+ " drop_off_section_name TEXT, event_id TEXT, event_marker_id TEXT, facility_id TEXT,"
				+ " for_whom TEXT, how_many TEXT, is_draft TEXT DEFAULT '0', is_new_draft TEXT, is_sync TEXT,"
				+ " last_updated_on TEXT, location TEXT, location_id TEXT, notes TEXT, person_reporting TEXT,"
				+ " phone_no TEXT, priority TEXT, reported_via_department TEXT,"
				+ " reported_via_department_name TEXT, request TEXT, request_id TEXT, request_number TEXT,"
				+ " request_type_id TEXT, requested_by TEXT, requested_time TEXT DEFAULT '', row TEXT, seat TEXT,"
				+ " section TEXT, sectionId TEXT, seen_flag TEXT, show_in_request_queue TEXT, status TEXT,"
				+ " status_id INTEGER, strike TEXT DEFAULT '0', updated_by TEXT)");
		// message_type, badge, sound and is_sceen have INTEGER affinity, while is_sync and
		// is_due_seen are TEXT, so the two groups need different comparisons.
		db.execSQL("CREATE TABLE push_notifications (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " account_id TEXT, badge INTEGER, extra_param TEXT, from_group_manager INTEGER,"
				+ " is_due_seen TEXT, is_sceen INTEGER, is_sync TEXT, message TEXT,"
				+ " message_read_date_time TEXT, message_type INTEGER, sound INTEGER, to_id TEXT, to_name TEXT,"
				+ " web_id TEXT)");
		// request_map_id has INTEGER affinity, so the text "12" is stored as the integer 12 and
		// sorts numerically. upload_status and is_draft default to '0'.
		db.execSQL("CREATE TABLE request_media (_id INTEGER PRIMARY KEY AUTOINCREMENT, is_deleted TEXT,"
				+ " is_draft TEXT DEFAULT '0', is_new TEXT, is_sync TEXT, is_updated TEXT, media_name TEXT,"
				+ " media_server_id TEXT, media_server_name TEXT, media_status TEXT, media_type TEXT,"
				+ " path TEXT, request_device_unique_id TEXT, request_id TEXT, request_map_id INTEGER,"
				+ " request_no TEXT, upload_status TEXT DEFAULT '0')");
		// Child of a request only through the INTEGER request_map_id. No delete is tied to the
		// parent row.
		db.execSQL("CREATE TABLE request_reported_via (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " reported_via_id TEXT, reported_via_map_id TEXT, request_map_id INTEGER)");
		db.execSQL("CREATE TABLE request_assigned_to (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " assigned_to_id TEXT, assigned_to_type TEXT, assignedto_map_id TEXT,"
				+ " request_map_id INTEGER)");
		// field_id is UNIQUE here, so a repeated field is rejected, or replaced with a new _id,
		// instead of being duplicated as in field_settings.
		db.execSQL("CREATE TABLE request_field_settings (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " field_custom_name TEXT, field_id TEXT UNIQUE, field_name TEXT, field_name_key TEXT,"
				+ " field_type TEXT, is_delete TEXT, is_mandatory TEXT, last_updated_on TEXT,"
				+ " show_on_device TEXT)");
		db.execSQL("CREATE TABLE email_request (_id INTEGER PRIMARY KEY AUTOINCREMENT, email_id TEXT,"
				+ " isSync TEXT, request_id TEXT)");
		// priority_id is UNIQUE. priority_order is TEXT, so ORDER BY priority_order puts "10"
		// before "9". Numeric order needs a cast, for example CAST(priority_order AS INTEGER).
		db.execSQL("CREATE TABLE priority (_id INTEGER PRIMARY KEY AUTOINCREMENT, default_priority TEXT,"
				+ " icon TEXT, ims TEXT, is_deleted TEXT, last_updated_on TEXT, priority TEXT,"
				+ " priority_id TEXT UNIQUE, priority_order TEXT, task TEXT)");
		// coming_due_time is the only INTEGER column, so arithmetic on it in SQL works without a
		// cast.
		db.execSQL("CREATE TABLE task_settings (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " coming_due_time INTEGER, notification_settings TEXT, show_reminder_popup TEXT,"
				+ " last_updated_on TEXT)");
		// task_order is TEXT and sorts as text, the same as priority_order. next_due_date and
		// task_date_time are also plain TEXT, so they compare as strings.
		db.execSQL("CREATE TABLE daily_task (_id INTEGER PRIMARY KEY AUTOINCREMENT, assign_to TEXT,"
				+ " created_by TEXT, created_by_id TEXT, device TEXT, device_task_unique_id TEXT, email TEXT,"
				+ " event_marker TEXT, facility_id TEXT, flag TEXT, is_deleted TEXT, is_sync TEXT,"
				+ " last_completed_status_on TEXT, last_deferred_status_on TEXT, last_updated_on TEXT,"
				+ " last_updated_status_on TEXT, marker_or_time TEXT, next_due_date TEXT, notes TEXT,"
				+ " notification_displayed TEXT, notification_time TEXT, original_task_date_time TEXT,"
				+ " priority_id TEXT, read_status TEXT, reminder TEXT, status TEXT,"
				+ " status_updated_date_time TEXT, task TEXT, task_date_time TEXT, task_id TEXT,"
				+ " task_order TEXT, task_type TEXT, text TEXT)");
		// This table and the three daily_task maps below tie rows to a daily task through both
		// task_id and task_map_id.
		db.execSQL("CREATE TABLE daily_task_contact_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " contact_id TEXT, task_id TEXT, task_map_id TEXT)");
		db.execSQL("CREATE TABLE daily_task_device_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " device_id TEXT, device_name TEXT, device_type TEXT, task_id TEXT, task_map_id TEXT)");
		db.execSQL("CREATE TABLE daily_task_attachment_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " attachment TEXT, attachment_type TEXT, is_new TEXT, is_sync TEXT, original_attachment TEXT,"
				+ " path TEXT, task_id TEXT, task_map_id TEXT)");
		db.execSQL("CREATE TABLE daily_task_location_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " location_id TEXT, task_id TEXT, task_map_id TEXT)");
		// _server_id is kept apart from the local _id. The show_in_incident, show_in_message and
		// show_in_request flags let one template row serve several screens.
		db.execSQL("CREATE TABLE respond_template (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " _server_id TEXT, content TEXT, is_deleted TEXT, last_updated_on TEXT, name TEXT,"
				+ " show_in_incident TEXT, show_in_message TEXT, show_in_request TEXT)");
		db.execSQL("CREATE TABLE device_location_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " device_local_map_id TEXT, location_server_id TEXT)");
		// Holds sender and receiver as separate id, name and type columns, with module and
		// module_prim_id naming the record the row refers to.
		db.execSQL("CREATE TABLE assigned_to_respond (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " account TEXT, created_on TEXT, device_id TEXT, device_name TEXT, event_id TEXT,"
				+ " facility_id TEXT, from_id TEXT, from_name TEXT, from_type TEXT, is_sync TEXT, message TEXT,"
				+ " module TEXT, module_prim_id TEXT, module_prim_no TEXT, to_id TEXT, to_name TEXT,"
				+ " to_type TEXT, user_id TEXT, view_status TEXT)");
		// header_id is UNIQUE, but header_order is TEXT, so headers sort as text: "10" comes
		// before "2".
		db.execSQL("CREATE TABLE custom_header (_id INTEGER PRIMARY KEY AUTOINCREMENT, auto_hide TEXT,"
				+ " header_id TEXT UNIQUE, header_name TEXT, header_order TEXT, is_deleted TEXT,"
				+ " last_updated_on TEXT)");
		// label_order has INTEGER affinity, so labels under a header sort numerically, unlike
		// header_order. Rows match a header by the text header_id.
		db.execSQL("CREATE TABLE custom_field_data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " field_gson_data TEXT, field_id TEXT, field_name TEXT, field_type TEXT, header_id TEXT,"
				+ " label_deleted TEXT, label_order INTEGER, last_updated_on TEXT, mandatory TEXT,"
				+ " show_on_communicator TEXT)");
		// is_draft and is_image_sync default to '0', so a new row counts as a non-draft with an
		// unsent image until set otherwise.
		db.execSQL("CREATE TABLE associated_field_data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " address TEXT, assoc_id TEXT, assoc_original_photo TEXT, build TEXT, city TEXT,"
				+ " dateOfBirth TEXT, drivingLic TEXT, email TEXT, eyeColor TEXT, firstName TEXT, gender TEXT,"
				+ " hairColor TEXT, height TEXT, imageFileName TEXT, is_draft TEXT DEFAULT '0', is_image_sync TEXT DEFAULT '0',"
				+ " last_updated_on TEXT, lastName TEXT, marksScars TEXT, middleName TEXT, minor TEXT,"
				+ " occEmp TEXT, phone TEXT, race TEXT, social TEXT, state TEXT, weight TEXT, zip TEXT)");
		// is_sign_sync defaults to '0'. The same default is used by the police, witness,
		// associated-person and comment tables that also hold a signature.
		db.execSQL("CREATE TABLE medical_field_data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " alcohol_drug_related TEXT, disclaimer TEXT, first_aid TEXT, hospital_taken TEXT,"
				+ " incident_no TEXT, injured_body_part TEXT, is_sign_sync TEXT DEFAULT '0', medical_id TEXT,"
				+ " medical_signature_name TEXT, name_of_injured TEXT, observed_injuries TEXT,"
				+ " onsite_treatment TEXT, paramedic_involved TEXT, pre_existing_condition TEXT,"
				+ " signature_signby_name TEXT, transport_agency TEXT, transport_to_hospital TEXT,"
				+ " type_illness TEXT)");
		// Rows belong to an incident only through incident_no. The several disposition_ columns
		// are independent text values, so more than one can be set in a row.
		db.execSQL("CREATE TABLE police_field_data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " alcohol_related TEXT, department TEXT, disclaimer TEXT, disposition_arrest TEXT,"
				+ " disposition_detox TEXT, disposition_ejection TEXT, disposition_released TEXT,"
				+ " drug_related TEXT, incident_no TEXT, is_sign_sync TEXT DEFAULT '0', officer_name TEXT,"
				+ " other_reason TEXT, other_status TEXT, person_involved TEXT, physical_altercation TEXT,"
				+ " police_id TEXT, police_signature_name TEXT, signature_signby_name TEXT,"
				+ " state_charges TEXT)");
		// year is TEXT, so range filters on it compare strings. This only gives numeric results
		// when every value has four digits.
		db.execSQL("CREATE TABLE vehicle_detail (_id INTEGER PRIMARY KEY AUTOINCREMENT, color TEXT,"
				+ " incident_no TEXT, license_plate TEXT, make TEXT, model TEXT, owner_name TEXT,"
				+ " person_driving TEXT, state TEXT, vehicle_id TEXT, year TEXT)");
		db.execSQL("CREATE TABLE witness_detail (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT,"
				+ " date_of_birth TEXT, details TEXT, disclaimer TEXT, incident_no TEXT, is_sign_sync TEXT DEFAULT '0',"
				+ " phone_num TEXT, signature_signby_name TEXT, ticket TEXT, witness_id TEXT,"
				+ " witness_name TEXT, witness_signature_name TEXT)");
		// Stores one value per custom field and incident. custom_field_data holds the value as
		// text whatever custom_field_type says.
		db.execSQL("CREATE TABLE custom_field_value (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " custom_field_data TEXT, custom_field_id TEXT, custom_field_type TEXT, custom_id TEXT,"
				+ " incident_no TEXT)");
		// Carries both assoc_id and associated_db_id, so a detail row can be matched by either
		// column.
		db.execSQL("CREATE TABLE associated_field_detail (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " assoc_id TEXT, assoc_involved_reason TEXT, associated_db_id TEXT, disclaimer TEXT,"
				+ " event_id TEXT, id TEXT, incident_id TEXT, incident_no TEXT, is_sign_sync TEXT DEFAULT '0',"
				+ " last_updated_on TEXT, other_details TEXT, parents_notified TEXT, signature_created_by TEXT,"
				+ " signature_name TEXT, who_notified_parents TEXT)");
		db.execSQL("CREATE TABLE asso_ticket_detail (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " assoc_id TEXT, associated_db_id TEXT, row TEXT, seat TEXT, section_id TEXT,"
				+ " section_name TEXT, ticket TEXT, ticket_deleted TEXT, ticket_facility_id TEXT,"
				+ " ticket_facility_name TEXT, ticket_id TEXT, ticket_number TEXT)");
		// count is TEXT, so summing it in SQL relies on SQLite converting each value, and a
		// non-numeric value counts as 0.
		db.execSQL("CREATE TABLE asso_resolution (_id INTEGER PRIMARY KEY AUTOINCREMENT, assoc_id TEXT,"
				+ " assoc_person_resolution_id TEXT, associated_db_id TEXT, count TEXT, event_id TEXT,"
				+ " incident_id TEXT, incident_no TEXT, last_updated_on TEXT, resolution_id TEXT,"
				+ " resolution_name TEXT)");
		// order_by is TEXT, so people sort as text: "10" comes before "2".
		db.execSQL("CREATE TABLE asso_person_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " asso_person_ticket_id TEXT, asso_person_ticket_id_local TEXT, assoc_first_name TEXT,"
				+ " assoc_id TEXT, assoc_last_name TEXT, assoc_person_map_id TEXT, associated_db_id TEXT,"
				+ " facility_id TEXT, incident_id TEXT, incident_no TEXT, is_deleted TEXT,"
				+ " last_updated_on TEXT, order_by TEXT)");
		// comment_no has INTEGER affinity and sorts numerically. uniq_comment_id and comment_id
		// are separate text keys.
		db.execSQL("CREATE TABLE inc_comments (_id INTEGER PRIMARY KEY AUTOINCREMENT, comment TEXT,"
				+ " comment_id TEXT, comment_no INTEGER, created_by TEXT, created_on TEXT, disclaimer TEXT,"
				+ " incident_no TEXT, is_deleted TEXT, is_sign_sync TEXT DEFAULT '0', last_updated_on TEXT,"
				+ " signature_image TEXT, signedby_name TEXT, uniq_comment_id TEXT, updated_by TEXT)");
		db.execSQL("CREATE TABLE request_device_assignedto (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " device_id TEXT, device_name TEXT, device_type TEXT, request_map_id INTEGER)");
		// option_order is TEXT, so it sorts the same way as header_order. Options reach their
		// field through field_id and local_field_map_id.
		db.execSQL("CREATE TABLE custom_field_options (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " field_id TEXT, field_name TEXT, field_type TEXT, header_id TEXT, local_field_map_id TEXT,"
				+ " option_deleted TEXT, option_id TEXT, option_name TEXT, option_order TEXT,"
				+ " option_updated_on TEXT)");
		// Holds both location and section facility columns beside facility_id, so each side of the
		// link keeps its own facility.
		db.execSQL("CREATE TABLE linked_locations (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " facility_id TEXT, location_facility TEXT, location_id TEXT, section_facility TEXT,"
				+ " section_id TEXT)");
		db.execSQL("CREATE TABLE linked_sections (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " location_id TEXT, section_facility TEXT, section_id TEXT)");
		// _server_id is separate from the local _id. Nothing is unique, so a re-synced address
		// adds a row unless it is updated first.
		db.execSQL("CREATE TABLE contact_emails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _server_id TEXT,"
				+ " available_status TEXT, count_permission TEXT, deleted TEXT, display_on_device TEXT,"
				+ " email TEXT, email_contact_id TEXT, ims_admin TEXT, is_acc_super_admin TEXT,"
				+ " last_updated_on TEXT, name TEXT, user_device_id TEXT)");
		db.execSQL("CREATE TABLE daily_task_section_mapping (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " section_id TEXT, section_name TEXT, task_id TEXT, task_map_id TEXT)");
		db.execSQL("CREATE TABLE tasks_sections (_id INTEGER PRIMARY KEY AUTOINCREMENT, section_id TEXT,"
				+ " section_name TEXT, task_map_id TEXT)");
		// id is UNIQUE with the same insert and replace rules as locationTable. last_online and
		// last_updated_on are text and compare as strings.
		db.execSQL("CREATE TABLE trackpad_devices (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " administrator TEXT, assigned_to TEXT, assigned_to_name TEXT, availability TEXT,"
				+ " description TEXT, device_name TEXT, device_status TEXT, device_type TEXT, id TEXT UNIQUE,"
				+ " is_deleted TEXT, last_online TEXT, last_updated_on TEXT)");
		// Last table created. Any table added to onCreate also has to be dropped by
		// IncidentDbQueries.dropAllTables, or onUpgrade fails when it re-creates it.
		db.execSQL("CREATE TABLE trackpad_devices_facility_mapping ("
				+ " _id INTEGER PRIMARY KEY AUTOINCREMENT, facility_id TEXT, trackpad_id TEXT)");
	}

	/**
	 * Called inside SQLiteOpenHelper's version-change transaction. If either step throws, the drop
	 * is rolled back and the stored version is left unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Must run before onCreate, because onCreate's CREATE TABLE statements fail on a table
		// that already exists. Every row is lost here, including rows whose sync flags show they
		// were never sent.
		IncidentDbQueries.dropAllTables(db);
		// Rebuilds every table with the current columns. The new version number is written only
		// after this returns without error.
		onCreate(db);
	}
}
