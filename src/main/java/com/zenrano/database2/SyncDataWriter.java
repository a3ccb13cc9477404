/*
 * Copies server sync responses into the local SQLite database: incident types, event markers,
 * associated persons, incidents, tasks, daily tasks, requests, field and task settings, custom
 * fields and contact emails. Each save method takes a handle from DatabaseManager and many wrap
 * their writes in one transaction. The usual pattern finds the parent row's local id from its
 * server id, updates or inserts the parent, deletes its child rows, and reinserts the children
 * from nested JSON arrays, linked by that local id. Several methods then broadcast a local intent
 * and record a last-updated time in PrefsStore. Helpers such as hasRows and findRequestId query
 * the same database while the caller's handle is still open.
 */
package com.zenrano.database2;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.zenrano.config.AppConstants;
import com.zenrano.entity.AIncidentData;
import com.zenrano.entity.AssoTicketDetail;
import com.zenrano.entity.AssociatedPersionEntity;
import com.zenrano.entity.IncidenceDepartmentEntity;
import com.zenrano.entity.IncidenceTypeEntity;
import com.zenrano.ui.fragments.TaskListFragment2;
import com.zenrano.helpers.Placeholder;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.util.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the master class to handle all database transactions during sync
 */
public class SyncDataWriter {

    /**
     * Used for LocalBroadcastManager, for the network check in updateDailyTaskStatus and for the
     * system-wide upload broadcast.
     */
    private Context context;
    /**
     * Read for the event system mode, facility id and device id written into rows, and written
     * with last-updated times after incident, task, daily task and request syncs.
     */
    private PrefsStore prefs;

    /**
     * The PrefsStore is built once from the same context and reused by every save method on this
     * instance.
     */
    public SyncDataWriter(Context context) {
        this.context = context;
        prefs = new PrefsStore(context);
    }

    /**
     * Each entity is written with replace, and its department and facility mappings are rebuilt
     * from the entity. All writes share one transaction, so an exception from any entity (a null
     * list, a null facility string, a null department list) is printed and every row written by
     * the call is rolled back.
     */
    public void saveIncidenceTypes(ArrayList<IncidenceTypeEntity> alIncidenceType) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        database.beginTransaction();
        try {
            // The size is read once. A null list throws here, inside the try, so the call writes
            // nothing and the catch swallows the error.
            int size = alIncidenceType.size();
            for (int i = 0; i < size; i++) {
                IncidenceTypeEntity incidenceTypeEntity = alIncidenceType.get(i);
                ContentValues cvalues = new ContentValues();
                String incidentType_id = incidenceTypeEntity.getIncident_type_id();
                cvalues.put("incident_type_id", incidenceTypeEntity.getIncident_type_id());
                cvalues.put("incident_name", incidenceTypeEntity.getIncident_name());
                cvalues.put("ims_status", incidenceTypeEntity.getIms());
                cvalues.put("icon", incidenceTypeEntity.getIcon());
                cvalues.put("protocol_status", incidenceTypeEntity.getProtocol_status());
                cvalues.put("protocol_device", incidenceTypeEntity.getProtocol_device());
                cvalues.put("last_updated_on", incidenceTypeEntity.getLast_updated_on());
                cvalues.put("deleted_status", incidenceTypeEntity.getDeleted());
                cvalues.put("show_device", incidenceTypeEntity.getShowon_device());
                cvalues.put("alcohol_related", incidenceTypeEntity.getAlcohol_related());
                cvalues.put("customer_complaint", incidenceTypeEntity.getCustomer_complaint());
                // The facility string is split on commas, one mapping row per piece: "3,7" gives
                // two rows with facility_id "3" and "7". An empty string splits into one empty
                // piece, so it still produces one mapping row whose facility_id is empty.
                String[] facilityIds = incidenceTypeEntity.getFacility_id().split(",");
                // The server id is the only bind argument for the existence lookup and both
                // mapping deletes below.
                String[] typeIdArgs = {String.valueOf(incidentType_id)};
                Cursor cursor = database.rawQuery("select incident_type_id from incidentType where incident_type_id=?", typeIdArgs);
                // When the type already exists its old mapping rows are removed first. Both
                // mapping helpers use plain insert, so without this delete a repeated sync would
                // add a second copy of every department and facility mapping.
                if (cursor.moveToFirst()) {
                    // delete department data & facilities for this incident type
                    database.delete("incidentTypeDept", "incident_type_id=?", typeIdArgs);
                    database.delete("incident_type_facility_map", "incident_type_id=?", typeIdArgs);
                }
                // The cursor is closed before the replace so no query stays open while the row is
                // rewritten.
                cursor.close();
                // insert or replace incident type table
                database.replace("incidentType", null, cvalues);

                // insert incident type mapping with departments
                ArrayList<IncidenceDepartmentEntity> arrDepartments = incidenceTypeEntity.getDepttype();
                // A null department list throws here and rolls back every type written in this
                // call, not just this one.
                int deptSize = arrDepartments.size();
                // Each department becomes one incidentTypeDept row holding its id and display
                // name.
                for (int j = 0; j < deptSize; j++) {
                    insertDepartmentMapping(incidentType_id, arrDepartments.get(j).getDepartment_id(),
                            arrDepartments.get(j).getDepartment(), database);
                }

                // insert incident type mapping with facilities
                insertFacilityMappings(facilityIds, incidentType_id, database);

            }
            // Reached only after every entity has been processed. endTransaction in the finally
            // block commits only when this flag has been set, and rolls back otherwise.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The transaction must end on this handle before the handle is released by
            // closeDatabase below.
            database.endTransaction();
            DatabaseManager.getInstance().closeDatabase();
            Placeholder.placeholder();
        }
    }

    /**
     * Inserts one incident_type_facility_map row per array element, with no existence check, so
     * callers must delete the old rows first, as saveIncidenceTypes does. It uses the caller's
     * handle and does not open, close or start a transaction, so its writes belong to whatever
     * transaction the caller holds.
     */
    public void insertFacilityMappings(String[] facilityIds, String incidenceTypeId, SQLiteDatabase database) {
        int facCount = facilityIds.length;
        for (int j = 0; j < facCount; j++) {
            ContentValues cvFac = new ContentValues();
            cvFac.put("incident_type_id", incidenceTypeId);
            cvFac.put("facility_id", facilityIds[j]);
            // insert returns -1 instead of throwing when the table rejects a row, so a rejected
            // mapping is skipped and the loop goes on.
            database.insert("incident_type_facility_map", null, cvFac);
        }
    }

    /**
     * Inserts a single incidentTypeDept row for one department of one incident type. Like
     * insertFacilityMappings it runs on the caller's handle and inside the caller's transaction,
     * and it never checks for an existing row.
     */
    public void insertDepartmentMapping(String incidentTypeId, String departmentid, String departmentname, SQLiteDatabase database) {
        ContentValues cvdpt = new ContentValues();
        cvdpt.put("incident_type_id", incidentTypeId);
        cvdpt.put("department_id", departmentid);
        cvdpt.put("department_name", departmentname);
        // A duplicate pair is inserted again; only the caller's earlier delete keeps the table
        // free of copies.
        database.insert("incidentTypeDept", null, cvdpt);
    }

    /**
     * Rebuilds event_marker from scratch: every row is deleted, then body.event_mode_marker is
     * inserted with mode_type 0 and body.247_event_mode_marker with mode_type 1. No transaction is
     * used, so the delete takes effect at once; if "body" or either array is absent, the
     * JSONException is caught after the delete and the table keeps only what was inserted before
     * the failure.
     */
    public void saveEventMarkers(JSONObject response) {

        try {
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            // A null where clause deletes every row in the table.
            database.delete("event_marker", null, null);
            // getJSONObject and getJSONArray throw when the key is absent, unlike the opt methods
            // used for fields, so shape errors end the method here.
            JSONObject body = response.getJSONObject("body");
            JSONArray eventModeMarkers = body.getJSONArray("event_mode_marker");
            // The first group of markers is tagged with mode 0.
            insertEventMarkers(0, eventModeMarkers);
            JSONArray eventModeMarkers247 = body.getJSONArray("247_event_mode_marker");
            // The second group is tagged with mode 1 and inserted after the first, so both groups
            // live in the same table and are told apart only by mode_type.
            insertEventMarkers(1, eventModeMarkers247);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
            Placeholder.placeholder();

        }
    }

    /**
     * Inserts one row per element of the array, tagging each with the given mode. It opens and
     * closes its own handle, so it nests its own open/close pair inside the caller's. Any
     * exception stops the loop, is printed, and leaves the rows inserted so far in place because
     * no transaction is open.
     */
    private void insertEventMarkers(int mode, JSONArray eventmarker) {

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            // An empty array inserts nothing; a null array throws here and is caught below.
            int size = eventmarker.length();
            for (int i = 0; i < size; i++) {
                JSONObject jsonObject = eventmarker.getJSONObject(i);
                ContentValues cvalues = new ContentValues();
                // _id comes straight from the server's id field, so local rows carry the server's
                // key rather than a generated one.
                cvalues.put("_id", jsonObject.optString("id"));
                cvalues.put("marker_id", jsonObject.optString("marker_id"));
                cvalues.put("marker_name", jsonObject.optString("marker_name"));
                cvalues.put("status", jsonObject.optString("status"));
                cvalues.put("event_type", jsonObject.optString("event_type"));
                cvalues.put("event_id", jsonObject.optString("event_id"));
                cvalues.put("deleted", jsonObject.optString("deleted"));
                // mode_type is the only column not read from the JSON entry; it is what separates
                // the two marker groups.
                cvalues.put("mode_type", mode);
                cvalues.put("last_updated_on", jsonObject.optString("last_updated_on"));
                // If the table rejects a row, insert returns -1 and the loop moves on to the next
                // marker.
                database.insert("event_marker", null, cvalues);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }

    }

    /**
     * Merges a list of associated persons into associated_field_data and four child tables:
     * associated_field_detail, asso_ticket_detail, asso_resolution and asso_person_map. Each
     * person is matched to a local row by server id; child rows are deleted and reinserted from
     * the person's nested arrays, keyed by the server id and the local row id. All persons share
     * one transaction, which is committed only when statuscode is "1000" and every person was
     * processed without a JSONException.
     */
    public boolean saveAssociatedPersons(JSONObject response) {
        boolean flag = false;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        database.beginTransaction();

        try {

            // getString throws when statuscode is absent. Any other value skips the body, so
            // setTransactionSuccessful is never reached and the transaction ends with nothing
            // written.
            if (response.getString("statuscode").equals("1000")) {

                // save in associated_field_data table

                JSONArray possons_array = response.getJSONArray("body");
                // An empty body writes nothing but still reaches setTransactionSuccessful below.
                if (possons_array != null && possons_array.length() > 0) {
                    for (int j = 0; j < possons_array.length(); j++) {
                        JSONObject jsonObject = possons_array.getJSONObject(j);
                        ContentValues cvassociated_filed_data = new ContentValues();
                        // optString returns an empty string for an absent key and the text "null"
                        // for a JSON null, so absent person fields are stored as empty strings,
                        // never as SQL NULL.
                        cvassociated_filed_data.put("assoc_id", jsonObject.optString("id"));
                        cvassociated_filed_data.put("firstName", jsonObject.optString("assoc_first_name"));
                        cvassociated_filed_data.put("middleName",
                                jsonObject.optString("assoc_middle_name"));
                        cvassociated_filed_data.put("lastName",
                                jsonObject.optString("assoc_last_name"));
                        cvassociated_filed_data.put("dateOfBirth", jsonObject.optString("assoc_dob"));
                        cvassociated_filed_data.put("gender", jsonObject.optString("assoc_gender"));
                        cvassociated_filed_data.put("race", jsonObject.optString("assoc_race"));
                        cvassociated_filed_data.put("height", jsonObject.optString("assoc_height"));
                        cvassociated_filed_data.put("weight", jsonObject.optString("assoc_weight"));
                        cvassociated_filed_data.put("build", jsonObject.optString("assoc_build"));
                        cvassociated_filed_data.put("hairColor",
                                jsonObject.optString("assoc_hair_color"));
                        cvassociated_filed_data.put("eyeColor", jsonObject.optString("assoc_eye_color"));
                        cvassociated_filed_data.put("marksScars",
                                jsonObject.optString("assoc_marks_scars"));
                        cvassociated_filed_data.put("occEmp", jsonObject.optString("assoc_occupation"));
                        cvassociated_filed_data.put("minor", jsonObject.optString("assoc_minor"));
                        cvassociated_filed_data.put("address", jsonObject.optString("assoc_address"));
                        cvassociated_filed_data.put("city", jsonObject.optString("assoc_city"));
                        cvassociated_filed_data.put("state", jsonObject.optString("assoc_state"));
                        cvassociated_filed_data.put("zip", jsonObject.optString("assoc_zip_code"));
                        cvassociated_filed_data.put("phone", jsonObject.optString("assoc_phone"));
                        cvassociated_filed_data.put("email", jsonObject.optString("assoc_email"));
                        cvassociated_filed_data.put("imageFileName", jsonObject.optString("assoc_photo"));
                        cvassociated_filed_data.put("drivingLic",
                                jsonObject.optString("assoc_license"));
                        cvassociated_filed_data.put("social", jsonObject.optString("assoc_social"));
                        cvassociated_filed_data
                                .put("last_updated_on", jsonObject.optString("updated_on"));
                        cvassociated_filed_data.put("assoc_original_photo", jsonObject.optString("assoc_original_photo"));
                        // Every row built from server data is marked with is_draft 0.
                        cvassociated_filed_data.put("is_draft", 0);

                        // isExists maps the server id to a local row id; a value above 0 is
                        // treated as an existing row, and that id becomes associated_db_id for
                        // every child row below.
                        long associated_db_id = AssociatedPersionEntity.isExists(jsonObject.optString("id"));
                        if (associated_db_id > 0) {
                            // The bind pair is server id then local row id, matching the
                            // "assoc_id=? and associated_db_id=?" clauses of the four child
                            // deletes.
                            String[] whereArgsAssoc = {jsonObject.optString("id"), associated_db_id + ""};
                            // The parent is updated only while its is_image_sync is 0. If that
                            // column holds another value the parent keeps its local values, yet
                            // its children are still deleted and rebuilt below when the sync check
                            // passes.
                            database.update("associated_field_data", cvassociated_filed_data, "is_image_sync=0 and _id=" + associated_db_id, null);
                            // When isAssociatedPersonsDataSynced reports false, the continue in
                            // the else branch leaves this person's parent row and all its child
                            // rows untouched and ignores the server copy.
                            boolean status = AssociatedPersionEntity.isAssociatedPersonsDataSynced(associated_db_id);
                            if (status) {
                                // Only detail rows whose is_sign_sync is 0 are removed; rows with
                                // another value survive this delete while the server's detail rows
                                // are still inserted below.
                                database.delete("associated_field_detail", "is_sign_sync=0 AND "
                                        + "assoc_id=? and associated_db_id=?", whereArgsAssoc);
                                database.delete("asso_ticket_detail", "assoc_id=? and associated_db_id=?", whereArgsAssoc);
                                database.delete("asso_resolution", "assoc_id=? and associated_db_id=?", whereArgsAssoc);
                                database.delete("asso_person_map", "assoc_id=? and associated_db_id=?", whereArgsAssoc);

                                // optInt returns 0 for an absent or non-numeric flag, so only an
                                // explicit 1 removes the parent. The child rows were already
                                // deleted above, so a deleted person leaves nothing behind except
                                // a parent whose is_image_sync is not 0.
                                if (jsonObject.optInt("assoc_deleted")==1) {
                                    database.delete("associated_field_data", "is_image_sync=0 and _id=" + associated_db_id, null);
                                    continue;
                                }
                            } else {
                                // A person that exists locally but is not reported as synced is
                                // skipped entirely, including its nested arrays.
                                continue;
                            }
                        } else {
                            // A server person that is already deleted and has no local row is
                            // never inserted.
                            if (jsonObject.optInt("assoc_deleted")==1) {
                                continue;
                            }
                            // The new row id becomes associated_db_id for the children; if the
                            // insert is rejected, insert returns -1 and the children are linked to
                            // -1.
                            associated_db_id = database.insert("associated_field_data",
                                    null, cvassociated_filed_data);
                        }

                        // save data in associated_field_detail table


                        JSONArray assoc_detail_array = jsonObject.getJSONArray("assoc_person_detail");
                        // getJSONArray throws when assoc_person_detail is absent, which jumps to
                        // the catch and rolls back every person in the call, not only this one.
                        for (int i = 0; i < assoc_detail_array.length(); i++) {
                            JSONObject jsondetail_associated_filed_detail = assoc_detail_array
                                    .getJSONObject(i);
                            ContentValues cvassociated_filed_detail = new ContentValues();
                            // The detail row keeps the server's detail id in its id column;
                            // assoc_id is taken from the detail entry itself, not from the
                            // enclosing person.
                            cvassociated_filed_detail.put("id", jsondetail_associated_filed_detail.optString("assoc_person_detail_id"));
                            cvassociated_filed_detail.put("assoc_id", jsondetail_associated_filed_detail.optString("assoc_id"));
                            cvassociated_filed_detail.put("incident_id", jsondetail_associated_filed_detail.optString("incident_id"));
                            // The local parent id links the detail to the parent row; incident_no
                            // is fixed at "0" for rows written here.
                            cvassociated_filed_detail.put("associated_db_id", associated_db_id);
                            cvassociated_filed_detail.put("incident_no", "0");
                            cvassociated_filed_detail.put("parents_notified", jsondetail_associated_filed_detail.optString("parents_notified"));
                            cvassociated_filed_detail.put("who_notified_parents", jsondetail_associated_filed_detail.optString("who_notified_parents"));
                            cvassociated_filed_detail.put("assoc_involved_reason", jsondetail_associated_filed_detail.optString("assoc_involved_reason"));
                            cvassociated_filed_detail.put("other_details", jsondetail_associated_filed_detail.optString("other_details"));
                            cvassociated_filed_detail.put("last_updated_on", jsondetail_associated_filed_detail.optString("last_updated_on"));
                            cvassociated_filed_detail.put("signature_created_by", jsondetail_associated_filed_detail.optString("signature_created_by"));
                            cvassociated_filed_detail.put("signature_name", jsondetail_associated_filed_detail.optString("signature_name"));
                            cvassociated_filed_detail.put("disclaimer", jsondetail_associated_filed_detail.optString("disclaimer", ""));
                            cvassociated_filed_detail.put("event_id", jsondetail_associated_filed_detail.optString("event_id"));
                            // Entries flagged is_deleted 1 are not reinserted. Because the old
                            // rows were deleted above, this is how a server-side delete removes a
                            // detail locally; an absent flag defaults to 0 and the row is kept.
                            if(jsondetail_associated_filed_detail.optInt("is_deleted", 0)!=1) {
                                database.insert("associated_field_detail", null, cvassociated_filed_detail);
                            }

                        }

                        //*****************************************************************
                        // save data in asso_ticket_detail
                        //*****************************************************************

                        JSONArray assoc_ticket_array = jsonObject
                                .getJSONArray("ticketArray");
                        // Each ticket becomes one asso_ticket_detail row. Tickets are inserted
                        // whatever their ticket_deleted value; that value is only stored in its
                        // own column.
                        for (int i = 0; i < assoc_ticket_array.length(); i++) {
                            JSONObject jsondetail_associated_filed_detail = assoc_ticket_array
                                    .getJSONObject(i);
                            ContentValues cvasso_ticket_detail = new ContentValues();

                            cvasso_ticket_detail.put("ticket_id", jsondetail_associated_filed_detail.optString("ticket_id"));
                            // Unlike the detail and resolution rows, assoc_id for a ticket comes
                            // from the enclosing person, not from the ticket entry.
                            cvasso_ticket_detail.put("assoc_id", jsonObject.optString("id"));
                            cvasso_ticket_detail.put("associated_db_id", associated_db_id);
                            cvasso_ticket_detail.put("ticket", jsondetail_associated_filed_detail.optString("ticket"));
                            cvasso_ticket_detail.put("ticket_number", jsondetail_associated_filed_detail.optString("ticket_number"));
                            cvasso_ticket_detail.put("ticket_facility_id", jsondetail_associated_filed_detail.optString("ticket_facility_id"));
                            cvasso_ticket_detail.put("ticket_facility_name", jsondetail_associated_filed_detail.optString("ticket_facility_name"));
                            cvasso_ticket_detail.put("section_id", jsondetail_associated_filed_detail.optString("section_id"));
                            cvasso_ticket_detail.put("section_name", jsondetail_associated_filed_detail.optString("section_name"));
                            cvasso_ticket_detail.put("row", jsondetail_associated_filed_detail.optString("row"));
                            cvasso_ticket_detail.put("seat", jsondetail_associated_filed_detail.optString("seat"));
                            cvasso_ticket_detail.put("ticket_deleted", jsondetail_associated_filed_detail.optString("ticket_deleted"));
                            // This runs before the person map loop, so ticket rows for this person
                            // already exist when the map entries look up their local ticket ids.
                            database.insert("asso_ticket_detail", null, cvasso_ticket_detail);
                        }

                        //*****************************************************************
                        // save data in asso_resolution
                        //*****************************************************************
                        JSONArray assoc_resolution_array = jsonObject
                                .getJSONArray("assoc_person_resolution_id");
                        // In this response the resolution list sits under the key
                        // assoc_person_resolution_id; each entry becomes one asso_resolution row
                        // linked by the local parent id.
                        for (int i = 0; i < assoc_resolution_array.length(); i++) {
                            JSONObject jsondetail_associated_filed_detail = assoc_resolution_array
                                    .getJSONObject(i);
                            ContentValues cvasso_resolution = new ContentValues();
                            cvasso_resolution.put("assoc_person_resolution_id", jsondetail_associated_filed_detail.optString("assoc_person_resolution_id"));
                            cvasso_resolution.put("assoc_id", jsondetail_associated_filed_detail.optString("assoc_id"));
                            cvasso_resolution.put("incident_id", jsondetail_associated_filed_detail.optString("incident_id"));
                            cvasso_resolution.put("associated_db_id", associated_db_id);
                            cvasso_resolution.put("resolution_id", jsondetail_associated_filed_detail.optString("resolution_id"));
                            cvasso_resolution.put("resolution_name", jsondetail_associated_filed_detail.optString("resolution_name"));
                            cvasso_resolution.put("count", jsondetail_associated_filed_detail.optString("count"));
                            cvasso_resolution.put("event_id", jsondetail_associated_filed_detail.optString("event_id"));
                            cvasso_resolution.put("last_updated_on", jsondetail_associated_filed_detail.optString("last_updated_on"));
                            cvasso_resolution.put("incident_no", "0");
                            database.insert("asso_resolution", null, cvasso_resolution);
                        }

                        //*****************************************************************
                        // save data in associated person map
                        //*****************************************************************
                        JSONArray assoc_person_map_array = jsonObject
                                .getJSONArray("assoc_person_map");
                        // Each map entry becomes one asso_person_map row; the server's "order"
                        // field is stored in the order_by column.
                        for (int i = 0; i < assoc_person_map_array.length(); i++) {
                            JSONObject jsondetail_associated_filed_detail = assoc_person_map_array
                                    .getJSONObject(i);
                            ContentValues cvasso_person_map = new ContentValues();
                            cvasso_person_map.put("assoc_person_map_id", jsondetail_associated_filed_detail.optString("assoc_person_map_id"));
                            cvasso_person_map.put("facility_id", jsondetail_associated_filed_detail.optString("facility_id"));
                            cvasso_person_map.put("incident_id", jsondetail_associated_filed_detail.optString("incident_id"));
                            cvasso_person_map.put("incident_no", "0");
                            cvasso_person_map.put("assoc_id", jsondetail_associated_filed_detail.optString("assoc_id"));
                            cvasso_person_map.put("assoc_first_name", jsondetail_associated_filed_detail.optString("assoc_first_name"));
                            cvasso_person_map.put("assoc_last_name", jsondetail_associated_filed_detail.optString("assoc_last_name"));
                            cvasso_person_map.put("asso_person_ticket_id", jsondetail_associated_filed_detail.optString("asso_person_ticket_id"));
                            cvasso_person_map.put("order_by", jsondetail_associated_filed_detail.optString("order"));
                            cvasso_person_map.put("is_deleted", jsondetail_associated_filed_detail.optString("is_deleted"));
                            cvasso_person_map.put("last_updated_on", jsondetail_associated_filed_detail.optString("last_updated_on"));
                            cvasso_person_map.put("associated_db_id", associated_db_id);
                            // A ticket id of "0" means the entry has no ticket and the local link
                            // is stored as an empty string. Any other value, including the empty
                            // string optString gives for an absent key, is looked up with
                            // checkForExistance and its result stored: an entry with ticket id
                            // "12" stores whatever local id that lookup returns for "12".
                            if(!jsondetail_associated_filed_detail.optString("asso_person_ticket_id").equals("0")){
                                long asso_person_ticket_id_local =  AssoTicketDetail.checkForExistance(jsondetail_associated_filed_detail.optString("asso_person_ticket_id"));
                                cvasso_person_map.put("asso_person_ticket_id_local",  asso_person_ticket_id_local);
                            }else{
                                cvasso_person_map.put("asso_person_ticket_id_local","");
                            }
                            database.insert("asso_person_map"
                                    , null, cvasso_person_map);
                        }
                    }
                }
                // Only reached when statuscode is "1000" and no JSONException was thrown. Other
                // exception types are not caught here: they propagate after the finally block ends
                // the transaction without committing.
                database.setTransactionSuccessful();
            }
        } catch (JSONException e) {
            // A JSONException from any person skips setTransactionSuccessful, so the whole batch
            // is rolled back.
            e.printStackTrace();
        } finally {

            database.endTransaction();
            DatabaseManager.getInstance().closeDatabase();
            Placeholder.placeholder();
        }
        return flag;
    }

    /**
     * Same per-person merge as saveAssociatedPersons, for a JSON array passed in directly, without
     * a statuscode check and with different array keys. The resolution, map and detail deletes are
     * scoped to the given incident id and the local row id, so this person's rows for other
     * incidents stay; ticket rows are deleted for the person across every incident. saveIncident
     * calls this with the incident's server id, and it runs in a transaction of its own.
     */
    public boolean saveAssociatedPersonsList(JSONArray possons_array, String incident_id) {
        boolean flag = false;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        database.beginTransaction();

        try {

            // save in associated_field_data table
            if (possons_array != null && possons_array.length() > 0) {
                // length() is re-read on each pass; the array is not modified inside the loop.
                for (int j = 0; j < possons_array.length(); j++) {
                    JSONObject jsonObject = possons_array.getJSONObject(j);
                    ContentValues cvassociated_filed_data = new ContentValues();
                    cvassociated_filed_data.put("assoc_id", jsonObject.optString("id"));
                    cvassociated_filed_data.put("firstName", jsonObject.optString("assoc_first_name"));
                    cvassociated_filed_data.put("middleName",
                            jsonObject.optString("assoc_middle_name"));
                    cvassociated_filed_data.put("lastName",
                            jsonObject.optString("assoc_last_name"));
                    cvassociated_filed_data.put("dateOfBirth", jsonObject.optString("assoc_dob"));
                    cvassociated_filed_data.put("gender", jsonObject.optString("assoc_gender"));
                    cvassociated_filed_data.put("race", jsonObject.optString("assoc_race"));
                    cvassociated_filed_data.put("height", jsonObject.optString("assoc_height"));
                    cvassociated_filed_data.put("weight", jsonObject.optString("assoc_weight"));
                    cvassociated_filed_data.put("build", jsonObject.optString("assoc_build"));
                    cvassociated_filed_data.put("hairColor",
                            jsonObject.optString("assoc_hair_color"));
                    cvassociated_filed_data.put("eyeColor", jsonObject.optString("assoc_eye_color"));
                    cvassociated_filed_data.put("marksScars",
                            jsonObject.optString("assoc_marks_scars"));
                    cvassociated_filed_data.put("occEmp", jsonObject.optString("assoc_occupation"));
                    cvassociated_filed_data.put("minor", jsonObject.optString("assoc_minor"));
                    cvassociated_filed_data.put("address", jsonObject.optString("assoc_address"));
                    cvassociated_filed_data.put("city", jsonObject.optString("assoc_city"));
                    cvassociated_filed_data.put("state", jsonObject.optString("assoc_state"));
                    cvassociated_filed_data.put("zip", jsonObject.optString("assoc_zip_code"));
                    cvassociated_filed_data.put("phone", jsonObject.optString("assoc_phone"));
                    cvassociated_filed_data.put("email", jsonObject.optString("assoc_email"));
                    cvassociated_filed_data.put("imageFileName", jsonObject.optString("assoc_photo"));
                    cvassociated_filed_data.put("drivingLic",
                            jsonObject.optString("assoc_license"));
                    cvassociated_filed_data.put("social", jsonObject.optString("assoc_social"));
                    cvassociated_filed_data
                            .put("last_updated_on", jsonObject.optString("updated_on"));
                    cvassociated_filed_data.put("assoc_original_photo", jsonObject.optString("assoc_original_photo"));
                    cvassociated_filed_data.put("is_draft", 0);

                    // A local row id above 0 means the person is already stored; that id links
                    // every child row written below.
                    long associated_db_id = AssociatedPersionEntity.isExists(jsonObject.optString("id"));
                    if (associated_db_id > 0) {
                        // Here the sync check comes before the parent update, so a person not
                        // reported as synced keeps its parent row exactly as it is.
                        boolean status = AssociatedPersionEntity.isAssociatedPersonsDataSynced(associated_db_id);
                        if (status) {
                            // Unlike saveAssociatedPersons, the bind pair here is incident id then
                            // local row id, matching the incident-scoped deletes below.
                            String[] whereArgsAssoc = {incident_id, associated_db_id + ""};
                            String[] assocIdArgs = {jsonObject.optString("id")};
                            // The parent is overwritten only when its is_image_sync is 0 and its
                            // assoc_id still equals the server id.
                            database.update("associated_field_data", cvassociated_filed_data, "is_image_sync=0 AND assoc_id=? and _id=" + associated_db_id, assocIdArgs);
                            // Tickets are matched by server id and local row id only, with no
                            // incident filter, so all of this person's tickets are cleared and
                            // rebuilt from ticket_array.
                            database.delete("asso_ticket_detail","assoc_id=? and associated_db_id="+associated_db_id, assocIdArgs);
                            // Resolutions and map rows are removed only for this incident; rows
                            // for the same person under other incidents remain.
                            database.delete("asso_resolution", "incident_id=? and associated_db_id=?", whereArgsAssoc);
                            database.delete("asso_person_map", "incident_id=? and associated_db_id=?", whereArgsAssoc);
                            database.delete("associated_field_detail", "is_sign_sync=0 AND "
                                    + "incident_id=? and associated_db_id=?", whereArgsAssoc);

                            // An explicit assoc_deleted of 1 removes the parent after its
                            // incident-scoped children have already been cleared; an absent flag
                            // reads as 0 and keeps it.
                            if (jsonObject.optInt("assoc_deleted")==1) {
                                database.delete("associated_field_data", "is_image_sync=0 AND assoc_id=? and _id=" + associated_db_id, assocIdArgs);
                                continue;
                            }
                        } else {
                            // An existing person not reported as synced is skipped with all of its
                            // nested arrays.
                            continue;
                        }
                    } else {
                        // A deleted person with no local row is never inserted.
                        if (jsonObject.optInt("assoc_deleted")==1) {
                            continue;
                        }
                        // The new local row id is what the nested rows below store in
                        // associated_db_id.
                        associated_db_id = database.insert("associated_field_data",
                                null, cvassociated_filed_data);
                    }

                    // save data in associated_field_detail table


                    JSONArray assoc_detail_array = jsonObject.getJSONArray("assoc_person_detail_array");
                    // This variant reads assoc_person_detail_array; an absent key throws and rolls
                    // back the whole list.
                    for (int i = 0; i < assoc_detail_array.length(); i++) {
                        JSONObject jsondetail_associated_filed_detail = assoc_detail_array
                                .getJSONObject(i);
                        ContentValues cvassociated_filed_detail = new ContentValues();
                        cvassociated_filed_detail.put("id", jsondetail_associated_filed_detail.optString("assoc_person_detail_id"));
                        cvassociated_filed_detail.put("assoc_id", jsondetail_associated_filed_detail.optString("assoc_id"));
                        cvassociated_filed_detail.put("incident_id", jsondetail_associated_filed_detail.optString("incident_id"));
                        cvassociated_filed_detail.put("associated_db_id", associated_db_id);
                        cvassociated_filed_detail.put("incident_no", "0");
                        cvassociated_filed_detail.put("parents_notified", jsondetail_associated_filed_detail.optString("parents_notified"));
                        cvassociated_filed_detail.put("who_notified_parents", jsondetail_associated_filed_detail.optString("who_notified_parents"));
                        cvassociated_filed_detail.put("assoc_involved_reason", jsondetail_associated_filed_detail.optString("assoc_involved_reason"));
                        cvassociated_filed_detail.put("other_details", jsondetail_associated_filed_detail.optString("other_details"));
                        cvassociated_filed_detail.put("last_updated_on", jsondetail_associated_filed_detail.optString("last_updated_on"));
                        cvassociated_filed_detail.put("signature_created_by", jsondetail_associated_filed_detail.optString("signature_created_by"));
                        cvassociated_filed_detail.put("event_id", jsondetail_associated_filed_detail.optString("event_id"));
                        cvassociated_filed_detail.put("signature_name", jsondetail_associated_filed_detail.optString("signature_name"));
                        cvassociated_filed_detail.put("disclaimer", jsondetail_associated_filed_detail.optString("disclaimer", ""));

                        if(jsondetail_associated_filed_detail.optInt("is_deleted", 0)!=1) {
                            database.insert("associated_field_detail", null, cvassociated_filed_detail);
                        }

                    }

                    //*****************************************************************
                    // save data in asso_ticket_detail
                    //*****************************************************************

                    JSONArray assoc_ticket_array = jsonObject.getJSONArray("ticket_array");
                    // Tickets come from ticket_array here, not ticketArray as in
                    // saveAssociatedPersons.
                    for (int i = 0; i < assoc_ticket_array.length(); i++) {
                        JSONObject jsondetail_associated_filed_detail = assoc_ticket_array
                                .getJSONObject(i);
                        ContentValues cvasso_ticket_detail = new ContentValues();

                        cvasso_ticket_detail.put("ticket_id", jsondetail_associated_filed_detail.optString("ticket_id"));
                        // The ticket's assoc_id is the enclosing person's server id, not a field
                        // of the ticket entry.
                        cvasso_ticket_detail.put("assoc_id", jsonObject.optString("id"));
                        cvasso_ticket_detail.put("associated_db_id", associated_db_id);
                        cvasso_ticket_detail.put("ticket", jsondetail_associated_filed_detail.optString("ticket"));
                        cvasso_ticket_detail.put("ticket_number", jsondetail_associated_filed_detail.optString("ticket_number"));
                        cvasso_ticket_detail.put("ticket_facility_id", jsondetail_associated_filed_detail.optString("ticket_facility_id"));
                        cvasso_ticket_detail.put("ticket_facility_name", jsondetail_associated_filed_detail.optString("ticket_facility_name"));
                        cvasso_ticket_detail.put("section_id", jsondetail_associated_filed_detail.optString("section_id"));
                        cvasso_ticket_detail.put("section_name", jsondetail_associated_filed_detail.optString("section_name"));
                        cvasso_ticket_detail.put("row", jsondetail_associated_filed_detail.optString("row"));
                        cvasso_ticket_detail.put("seat", jsondetail_associated_filed_detail.optString("seat"));
                        cvasso_ticket_detail.put("ticket_deleted", jsondetail_associated_filed_detail.optString("ticket_deleted"));
                        database.insert("asso_ticket_detail", null, cvasso_ticket_detail);
                    }

                    //*****************************************************************
                    // save data in asso_resolution
                    //*****************************************************************
                    JSONArray assoc_resolution_array = jsonObject.getJSONArray("assoc_person_resolution_array");
                    // Resolutions come from assoc_person_resolution_array in this variant.
                    for (int i = 0; i < assoc_resolution_array.length(); i++) {
                        JSONObject jsondetail_associated_filed_detail = assoc_resolution_array
                                .getJSONObject(i);
                        ContentValues cvasso_resolution = new ContentValues();
                        cvasso_resolution.put("assoc_person_resolution_id", jsondetail_associated_filed_detail.optString("assoc_person_resolution_id"));
                        cvasso_resolution.put("assoc_id", jsondetail_associated_filed_detail.optString("assoc_id"));
                        cvasso_resolution.put("incident_id", jsondetail_associated_filed_detail.optString("incident_id"));
                        cvasso_resolution.put("associated_db_id", associated_db_id);
                        cvasso_resolution.put("resolution_id", jsondetail_associated_filed_detail.optString("resolution_id"));
                        cvasso_resolution.put("resolution_name", jsondetail_associated_filed_detail.optString("resolution_name"));
                        cvasso_resolution.put("count", jsondetail_associated_filed_detail.optString("count"));
                        cvasso_resolution.put("event_id", jsondetail_associated_filed_detail.optString("event_id"));
                        cvasso_resolution.put("last_updated_on", jsondetail_associated_filed_detail.optString("last_updated_on"));
                        cvasso_resolution.put("incident_no", "0");
                        database.insert("asso_resolution", null, cvasso_resolution);
                    }

                    //*****************************************************************
                    // save data in associated person map
                    //*****************************************************************
                    JSONArray assoc_person_map_array = jsonObject
                            .getJSONArray("assoc_person_map_array");
                    // Map entries come from assoc_person_map_array in this variant.
                    for (int i = 0; i < assoc_person_map_array.length(); i++) {
                        JSONObject jsondetail_associated_filed_detail = assoc_person_map_array
                                .getJSONObject(i);
                        ContentValues cvasso_person_map = new ContentValues();
                        cvasso_person_map.put("assoc_person_map_id", jsondetail_associated_filed_detail.optString("assoc_person_map_id"));
                        cvasso_person_map.put("facility_id", jsondetail_associated_filed_detail.optString("facility_id"));
                        cvasso_person_map.put("incident_id", jsondetail_associated_filed_detail.optString("incident_id"));
                        cvasso_person_map.put("incident_no", "0");
                        cvasso_person_map.put("assoc_id", jsondetail_associated_filed_detail.optString("assoc_id"));
                        cvasso_person_map.put("assoc_first_name", jsondetail_associated_filed_detail.optString("assoc_first_name"));
                        cvasso_person_map.put("assoc_last_name", jsondetail_associated_filed_detail.optString("assoc_last_name"));
                        cvasso_person_map.put("asso_person_ticket_id", jsondetail_associated_filed_detail.optString("asso_person_ticket_id"));
                        cvasso_person_map.put("order_by", jsondetail_associated_filed_detail.optString("order"));
                        cvasso_person_map.put("is_deleted", jsondetail_associated_filed_detail.optString("is_deleted"));
                        cvasso_person_map.put("last_updated_on", jsondetail_associated_filed_detail.optString("last_updated_on"));
                        cvasso_person_map.put("associated_db_id", associated_db_id);
                        // "0" stores an empty local ticket link; any other value is looked up with
                        // checkForExistance and the returned local id is stored.
                        if (!jsondetail_associated_filed_detail.optString("asso_person_ticket_id").equals("0")) {
                            long asso_person_ticket_id_local = AssoTicketDetail.checkForExistance(jsondetail_associated_filed_detail.optString("asso_person_ticket_id"));
                            cvasso_person_map.put("asso_person_ticket_id_local", asso_person_ticket_id_local);
                        } else {
                            cvasso_person_map.put("asso_person_ticket_id_local", "");
                        }
                        database.insert("asso_person_map"
                                , null, cvasso_person_map);
                    }
                }
            }
            // Reached even when the array is null or empty, so the transaction commits with
            // nothing written.
            database.setTransactionSuccessful();
        } catch (JSONException e) {
            // Only JSONException is caught; other exceptions leave the method after the finally
            // block rolls the transaction back.
            e.printStackTrace();
        } finally {

            database.endTransaction();
            DatabaseManager.getInstance().closeDatabase();
            Placeholder.placeholder();
        }
        return flag;
    }

    /**
     * Stores a response whose body.associated_person_details object holds four separate arrays:
     * assoc_person (each person with a nested ticketArray), then assoc_person_detail,
     * assoc_person_resolution_id and assoc_person_map. Persons are merged first; each detail,
     * resolution and map entry then finds its parent with isExists on the entry's assoc_id.
     * Returns true only when statuscode is "1000", nothing threw, and is_sync_again is "YES".
     */
    public boolean saveAssociatedPersonDetails(JSONObject response) {
        boolean flag = false;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        database.beginTransaction();

        try {
            // A statuscode other than "1000" skips everything and ends on the final return false,
            // with the transaction rolled back.
            if (response.getString("statuscode").equals("1000")) {

                // save in associated_field_data table

                JSONObject jsonObjectBody = response.getJSONObject("body");
                // getJSONObject throws when the key is absent, so jsonObject is never null after
                // this line.
                JSONObject jsonObject = jsonObjectBody.getJSONObject("associated_person_details");
                // has() plus the length check means an absent or empty assoc_person array is
                // skipped without error, and the sibling arrays below are still processed.
                if (jsonObject != null && jsonObject.has("assoc_person") && jsonObject.getJSONArray("assoc_person").length() > 0) {
                    JSONArray possons_array = jsonObject.getJSONArray("assoc_person");
                    for (int j = 0; j < possons_array.length(); j++) {
                        JSONObject jsonObjectPerson = possons_array.getJSONObject(j);
                        ContentValues cvassociated_filed_data = new ContentValues();
                        cvassociated_filed_data.put("assoc_id", jsonObjectPerson.optString("id"));
                        cvassociated_filed_data.put("firstName", jsonObjectPerson.optString("assoc_first_name"));
                        cvassociated_filed_data.put("middleName",
                                jsonObjectPerson.optString("assoc_middle_name"));
                        cvassociated_filed_data.put("lastName",
                                jsonObjectPerson.optString("assoc_last_name"));
                        cvassociated_filed_data.put("dateOfBirth", jsonObjectPerson.optString("assoc_dob"));
                        cvassociated_filed_data.put("gender", jsonObjectPerson.optString("assoc_gender"));
                        cvassociated_filed_data.put("race", jsonObjectPerson.optString("assoc_race"));
                        cvassociated_filed_data.put("height", jsonObjectPerson.optString("assoc_height"));
                        cvassociated_filed_data.put("weight", jsonObjectPerson.optString("assoc_weight"));
                        cvassociated_filed_data.put("build", jsonObjectPerson.optString("assoc_build"));
                        cvassociated_filed_data.put("hairColor",
                                jsonObjectPerson.optString("assoc_hair_color"));
                        cvassociated_filed_data.put("eyeColor", jsonObjectPerson.optString("assoc_eye_color"));
                        cvassociated_filed_data.put("marksScars",
                                jsonObjectPerson.optString("assoc_marks_scars"));
                        cvassociated_filed_data.put("occEmp", jsonObjectPerson.optString("assoc_occupation"));
                        cvassociated_filed_data.put("minor", jsonObjectPerson.optString("assoc_minor"));
                        cvassociated_filed_data.put("address", jsonObjectPerson.optString("assoc_address"));
                        cvassociated_filed_data.put("city", jsonObjectPerson.optString("assoc_city"));
                        cvassociated_filed_data.put("state", jsonObjectPerson.optString("assoc_state"));
                        cvassociated_filed_data.put("zip", jsonObjectPerson.optString("assoc_zip_code"));
                        cvassociated_filed_data.put("phone", jsonObjectPerson.optString("assoc_phone"));
                        cvassociated_filed_data.put("email", jsonObjectPerson.optString("assoc_email"));
                        cvassociated_filed_data.put("drivingLic",
                                jsonObjectPerson.optString("assoc_license"));
                        cvassociated_filed_data.put("social", jsonObjectPerson.optString("assoc_social"));
                        // This variant writes no assoc_original_photo column; only the fields set
                        // here change on an update.
                        cvassociated_filed_data.put("imageFileName", jsonObjectPerson.optString("assoc_photo"));
                        cvassociated_filed_data
                                .put("last_updated_on", jsonObjectPerson.optString("updated_on"));
                        // Every row written from this response is marked is_draft 0.
                        cvassociated_filed_data.put("is_draft", 0);

                        // isExists returns the local row id for the server id; above 0 means the
                        // person is already stored.
                        long associated_db_id = AssociatedPersionEntity.isExists(jsonObjectPerson.optString("id"));
                        if (associated_db_id > 0) {
                            // When the person is not reported as synced, nothing of theirs is
                            // touched here and their tickets below are skipped too.
                            boolean status = AssociatedPersionEntity.isAssociatedPersonsDataSynced(associated_db_id);
                            if (status) {
                                // Server id then local row id, matching the four child deletes
                                // that follow.
                                String[] whereArgsAssoc = {jsonObjectPerson.optString("id"), associated_db_id + ""};
                                // The parent is overwritten only while is_image_sync is 0.
                                database.update("associated_field_data", cvassociated_filed_data, "is_image_sync=0 and _id=" + associated_db_id, null);
                                database.delete("associated_field_detail", "is_sign_sync=0 AND "
                                        + "assoc_id=? and associated_db_id=?", whereArgsAssoc);
                                database.delete("asso_ticket_detail", "assoc_id=? and associated_db_id=?", whereArgsAssoc);
                                database.delete("asso_resolution", "assoc_id=? and associated_db_id=?", whereArgsAssoc);
                                database.delete("asso_person_map", "assoc_id=? and associated_db_id=?", whereArgsAssoc);

                                // An explicit assoc_deleted of 1 also removes the parent, guarded
                                // by is_image_sync=0 and the server id.
                                if (jsonObjectPerson.optInt("assoc_deleted")==1) {
                                    database.delete("associated_field_data", "is_image_sync=0 AND assoc_id=? and _id=" + associated_db_id, new String[]{jsonObjectPerson.optString("id")});
                                    continue;
                                }
                            } else {
                                // Skipping here also skips this person's tickets, but the sibling
                                // detail, resolution and map arrays below are still inserted for
                                // them.
                                continue;
                            }
                        } else {
                            if (jsonObjectPerson.optInt("assoc_deleted")==1) {
                                continue;
                            }
                            // The new local row id links this person's tickets below.
                            associated_db_id = database.insert("associated_field_data",
                                    null, cvassociated_filed_data);
                        }

                        //*****************************************************************
                        // save data in asso_ticket_detail
                        //*****************************************************************

                        JSONArray assoc_ticket_array = jsonObjectPerson
                                .getJSONArray("ticketArray");
                        // ticketArray is read with getJSONArray, so a person without it aborts the
                        // whole call and rolls back.
                        for (int i = 0; i < assoc_ticket_array.length(); i++) {
                            JSONObject jsondetail_associated_filed_detail = assoc_ticket_array
                                    .getJSONObject(i);
                            ContentValues cvasso_ticket_detail = new ContentValues();

                            cvasso_ticket_detail.put("ticket_id", jsondetail_associated_filed_detail.optString("ticket_id"));
                            // The ticket's assoc_id comes from the enclosing person.
                            cvasso_ticket_detail.put("assoc_id", jsonObjectPerson.optString("id"));
                            cvasso_ticket_detail.put("associated_db_id", associated_db_id);
                            cvasso_ticket_detail.put("ticket", jsondetail_associated_filed_detail.optString("ticket"));
                            cvasso_ticket_detail.put("ticket_number", jsondetail_associated_filed_detail.optString("ticket_number"));
                            cvasso_ticket_detail.put("ticket_facility_id", jsondetail_associated_filed_detail.optString("ticket_facility_id"));
                            cvasso_ticket_detail.put("ticket_facility_name", jsondetail_associated_filed_detail.optString("ticket_facility_name"));
                            cvasso_ticket_detail.put("section_id", jsondetail_associated_filed_detail.optString("section_id"));
                            cvasso_ticket_detail.put("section_name", jsondetail_associated_filed_detail.optString("section_name"));
                            cvasso_ticket_detail.put("row", jsondetail_associated_filed_detail.optString("row"));
                            cvasso_ticket_detail.put("seat", jsondetail_associated_filed_detail.optString("seat"));
                            cvasso_ticket_detail.put("ticket_deleted", jsondetail_associated_filed_detail.optString("ticket_deleted"));
                            database.insert("asso_ticket_detail", null, cvasso_ticket_detail);
                        }
                    }
                }
                // save data in associated_field_detail table
                if (jsonObject != null && jsonObject.has("assoc_person_detail") && jsonObject.getJSONArray("assoc_person_detail").length() > 0) {
                    // Detail rows are inserted without checking is_deleted and without deleting
                    // older rows beyond those cleared in the person loop above.
                    JSONArray assoc_detail_array = jsonObject.getJSONArray("assoc_person_detail");
                    for (int i = 0; i < assoc_detail_array.length(); i++) {
                        JSONObject jsondetail_associated_filed_detail = assoc_detail_array
                                .getJSONObject(i);
                        ContentValues cvassociated_filed_detail = new ContentValues();
                        cvassociated_filed_detail.put("id", jsondetail_associated_filed_detail.optString("assoc_person_detail_id"));
                        cvassociated_filed_detail.put("assoc_id", jsondetail_associated_filed_detail.optString("assoc_id"));
                        cvassociated_filed_detail.put("incident_id", jsondetail_associated_filed_detail.optString("incident_id"));
                        cvassociated_filed_detail.put("parents_notified", jsondetail_associated_filed_detail.optString("parents_notified"));
                        cvassociated_filed_detail.put("who_notified_parents", jsondetail_associated_filed_detail.optString("who_notified_parents"));
                        cvassociated_filed_detail.put("assoc_involved_reason", jsondetail_associated_filed_detail.optString("assoc_involved_reason"));
                        cvassociated_filed_detail.put("other_details", jsondetail_associated_filed_detail.optString("other_details"));
                        cvassociated_filed_detail.put("last_updated_on", jsondetail_associated_filed_detail.optString("last_updated_on"));
                        cvassociated_filed_detail.put("signature_created_by", jsondetail_associated_filed_detail.optString("signature_created_by"));
                        cvassociated_filed_detail.put("signature_name", jsondetail_associated_filed_detail.optString("signature_name"));
                        cvassociated_filed_detail.put("disclaimer", jsondetail_associated_filed_detail.optString("disclaimer", ""));
                        cvassociated_filed_detail.put("event_id", jsondetail_associated_filed_detail.optString("event_id"));
                        cvassociated_filed_detail.put("incident_no", "0");
                        // associated_db_id is whatever isExists returns for the entry's assoc_id
                        // at this point, which runs after the person loop; a value of 0 or below
                        // is stored unchanged.
                        cvassociated_filed_detail.put("associated_db_id",AssociatedPersionEntity.isExists(jsondetail_associated_filed_detail.optString("assoc_id")));
                        database.insert("associated_field_detail", null, cvassociated_filed_detail);
                    }
                }
                // save data in asso_resolution table
                if (jsonObject != null && jsonObject.has("assoc_person_resolution_id") && jsonObject.getJSONArray("assoc_person_resolution_id").length() > 0) {
                    JSONArray assoc_resolution_array = jsonObject.getJSONArray("assoc_person_resolution_id");
                    for (int i = 0; i < assoc_resolution_array.length(); i++) {
                        JSONObject jsondetail_associated_filed_detail = assoc_resolution_array
                                .getJSONObject(i);
                        ContentValues cvasso_resolution = new ContentValues();
                        cvasso_resolution.put("assoc_person_resolution_id", jsondetail_associated_filed_detail.optString("assoc_person_resolution_id"));
                        cvasso_resolution.put("assoc_id", jsondetail_associated_filed_detail.optString("assoc_id"));
                        cvasso_resolution.put("incident_id", jsondetail_associated_filed_detail.optString("incident_id"));
                        cvasso_resolution.put("resolution_id", jsondetail_associated_filed_detail.optString("resolution_id"));
                        cvasso_resolution.put("resolution_name", jsondetail_associated_filed_detail.optString("resolution_name"));
                        cvasso_resolution.put("count", jsondetail_associated_filed_detail.optString("count"));
                        cvasso_resolution.put("event_id", jsondetail_associated_filed_detail.optString("event_id"));
                        cvasso_resolution.put("last_updated_on", jsondetail_associated_filed_detail.optString("last_updated_on"));
                        cvasso_resolution.put("incident_no", "0");
                        // Resolutions are linked to their person the same way, by a fresh isExists
                        // lookup per entry.
                        cvasso_resolution.put("associated_db_id",AssociatedPersionEntity.isExists(jsondetail_associated_filed_detail.optString("assoc_id")));
                        database.insert("asso_resolution", null, cvasso_resolution);
                    }
                }
                // save data in asso_person_map table
                if (jsonObject != null && jsonObject.has("assoc_person_map") && jsonObject.getJSONArray("assoc_person_map").length() > 0) {
                    JSONArray assoc_person_map_array = jsonObject
                            .getJSONArray("assoc_person_map");
                    for (int i = 0; i < assoc_person_map_array.length(); i++) {
                        JSONObject jsondetail_associated_filed_detail = assoc_person_map_array
                                .getJSONObject(i);
                        ContentValues cvasso_person_map = new ContentValues();
                        cvasso_person_map.put("assoc_person_map_id", jsondetail_associated_filed_detail.optString("assoc_person_map_id"));
                        cvasso_person_map.put("facility_id", jsondetail_associated_filed_detail.optString("facility_id"));
                        cvasso_person_map.put("incident_id", jsondetail_associated_filed_detail.optString("incident_id"));
                        cvasso_person_map.put("incident_no", "0");
                        cvasso_person_map.put("assoc_id", jsondetail_associated_filed_detail.optString("assoc_id"));
                        cvasso_person_map.put("assoc_first_name", jsondetail_associated_filed_detail.optString("assoc_first_name"));
                        cvasso_person_map.put("assoc_last_name", jsondetail_associated_filed_detail.optString("assoc_last_name"));
                        cvasso_person_map.put("asso_person_ticket_id", jsondetail_associated_filed_detail.optString("asso_person_ticket_id"));
                        cvasso_person_map.put("order_by", jsondetail_associated_filed_detail.optString("order"));
                        cvasso_person_map.put("is_deleted", jsondetail_associated_filed_detail.optString("is_deleted"));
                        cvasso_person_map.put("last_updated_on", jsondetail_associated_filed_detail.optString("last_updated_on"));
                        if (!jsondetail_associated_filed_detail.optString("asso_person_ticket_id").equals("0")) {
                            long asso_person_ticket_id_local = AssoTicketDetail.checkForExistance(jsondetail_associated_filed_detail.optString("asso_person_ticket_id"));
                            cvasso_person_map.put("asso_person_ticket_id_local", asso_person_ticket_id_local);
                        } else {
                            cvasso_person_map.put("asso_person_ticket_id_local", "");
                        }
                        // Map rows are linked by a fresh isExists lookup on the entry's assoc_id.
                        cvasso_person_map.put("associated_db_id",AssociatedPersionEntity.isExists(jsondetail_associated_filed_detail.optString("assoc_id")));
                        database.insert("asso_person_map"
                                , null, cvasso_person_map);
                    }
                }

                // The transaction is marked successful before is_sync_again is read; if that key
                // is absent, getString throws, the catch returns false, and the writes still
                // commit in the finally block.
                database.setTransactionSuccessful();
                // Returning from inside the try still runs the finally block, which ends the
                // transaction and releases the handle.
                if (response.getString("is_sync_again").equals("YES")) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {

            database.endTransaction();
            DatabaseManager.getInstance().closeDatabase();
            Placeholder.placeholder();
        }
        // Reached for a non-"1000" statuscode or after a caught JSONException.
        return false;
    }


    /**
     * Merges a batch of incidents and all their child tables inside one transaction. Each incident
     * is matched to a local row by server id or device unique id; an existing row is overwritten
     * only while its is_syn is 0, otherwise the incident and its children are skipped. Child
     * tables are cleared and refilled, except signed rows, locally added media and comments, which
     * are merged. Returns true when is_sync_again is "YES"; any exception returns false and rolls
     * back the whole batch.
     */
    public boolean saveIncidents(JSONObject response, int isNotify) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        database.beginTransaction();
        try {
            // Returning here still runs the finally block; nothing has been written, so ending the
            // transaction unmarked discards nothing.
            if (!response.getString("statuscode").equals("1000")) {
                return false;
            }
            // An absent body throws and is caught below, returning false.
            JSONArray incidentsArray = response.getJSONArray("body");
            int arrayLength = incidentsArray.length();
            for (int i = 0; i < arrayLength; i++) {
                JSONObject jsonObject = incidentsArray.getJSONObject(i);
                ContentValues cvalues = new ContentValues();
                cvalues.put("id", jsonObject.optString("id"));
                // The incident number is zero-padded to at least four digits: 7 becomes "0007" and
                // 12345 stays "12345". An absent or non-numeric value reads as 0 and becomes
                // "0000".
                cvalues.put("incident_id", String.format("%04d", jsonObject.optLong("incident_id")));
                cvalues.put("facility_id", jsonObject.optString("facility_id"));
                cvalues.put("incident_name", jsonObject.optString("incident_name"));
                cvalues.put("incident_status", jsonObject.optString("incident_status"));
                cvalues.put("events", jsonObject.optString("events"));
                cvalues.put("event_marker_id", jsonObject.optString("event_marker"));
                cvalues.put("event_marker", jsonObject.optString("event_marker_name"));
                cvalues.put("inc_priority", jsonObject.optString("inc_priority"));
                // event_system_mode comes from the stored preference, not from the server record.
                cvalues.put("event_system_mode", prefs.getEventSystemMode());
                cvalues.put("approved", jsonObject.optString("approved"));
                cvalues.put("incident_type", jsonObject.optString("incident_type"));
                cvalues.put("department", jsonObject.optString("department"));
                cvalues.put("department_id", jsonObject.optString("department_id"));
                cvalues.put("dept_reporting", jsonObject.optString("dept_reporting"));
                cvalues.put("dept_reporting_name", jsonObject.optString("dept_reporting_name"));
                cvalues.put("person_reporting", jsonObject.optString("person_reporting"));
                cvalues.put("createdby", jsonObject.optString("createdby"));
                cvalues.put("createdby_name", jsonObject.optString("createdby_name"));
                cvalues.put("createdby_id", jsonObject.optString("createdby_id"));
                cvalues.put("created_from", jsonObject.optString("created_from"));
                cvalues.put("dispatched", jsonObject.optString("dispatched"));
                cvalues.put("dispatchedby_name", jsonObject.optString("dispatchedby_name"));
                cvalues.put("onscene", jsonObject.optString("onscene"));
                cvalues.put("onsceneby_name", jsonObject.optString("onsceneby_name"));
                cvalues.put("closed", jsonObject.optString("closed"));
                cvalues.put("closedby_name", jsonObject.optString("closedby_name"));
                cvalues.put("last_updated_on", jsonObject.optString("last_updated_on"));
                cvalues.put("strike", jsonObject.optString("strike"));
                cvalues.put("device_incident_uniq_id", jsonObject.optString("device_incident_uniq_id"));
                // is_syn "0" marks the row as server-sourced; the update below only matches rows
                // still holding 0, so a row with another value is not overwritten by the server
                // copy.
                cvalues.put("is_syn", "0");
                cvalues.put("ad_agency_incident", jsonObject.optString("ad_agency_incident"));
                cvalues.put("ad_call_sign", jsonObject.optString("ad_call_sign"));
                cvalues.put("ad_ticket_no", jsonObject.optString("ad_ticket_no"));
                cvalues.put("ad_alcohol_related", jsonObject.optString("ad_alcohol_related"));
                cvalues.put("ad_customer_complaint", jsonObject.optString("ad_customer_complaint"));
                cvalues.put("ad_personupdating_name", jsonObject.optString("ad_personupdating_name"));
                cvalues.put("ad_signature_image", jsonObject.optString("ad_signature_image"));
                cvalues.put("ad_signby_name", jsonObject.optString("ad_signby_name"));
                cvalues.put("ad_disclaimer", jsonObject.optString("ad_disclaimer"));
                cvalues.put("assignto_text", jsonObject.optString("assignto_text"));
                cvalues.put("assignto_email", jsonObject.optString("assignto_email"));
                cvalues.put("fan_conduct_related", jsonObject.optString("fan_conduct_related"));
                // getString throws when notes_narrative is absent, failing the whole batch. The
                // replace turns each two-character backslash-n sequence in the text into the
                // platform line separator, so "a\nb" arriving as literal characters is stored as
                // two lines.
                cvalues.put("notes_narrative", jsonObject.getString("notes_narrative").replace("\\n", System.getProperty("line.separator")));
                cvalues.put("notepad_disclaimer", jsonObject.optString("notepad_disclaimer"));
                // The server id is used both for the update's where clause and for the existence
                // lookup.
                String incidentId = jsonObject.optString("id");
                // checkForExistStance matches either the server id or the device unique id and
                // returns the local row id, above 0 when found.
                long incidentuid = AIncidentData.checkForExistStance(incidentId, jsonObject.optString("device_incident_uniq_id"));
                // With isNotify 1, a local incident whose read_flag is 1 gets read_flag 0 and
                // keeps its seen_flag; an incident not found, or whose read_flag is anything else,
                // gets seen_flag "unread". With any other isNotify, seen_flag is "read".
                if (isNotify == 1) {
                    AIncidentData mIncData = AIncidentData.getIncident(String.valueOf(incidentuid));
                    if (mIncData != null) {
                        // When no local row exists, incidentuid is 0 or below and getIncident is
                        // asked for that value; a null result falls to the "unread" branch.
                        if (mIncData.read_flag == 1) {
                            cvalues.put("read_flag", 0);
                        } else {
                            cvalues.put("seen_flag", "unread");
                        }
                    } else {
                        cvalues.put("seen_flag", "unread");
                    }
                } else {
                    cvalues.put("seen_flag", "read");
                }
                // Existing incidents are updated and their children rebuilt; new ones are
                // inserted.
                if (incidentuid > 0) {
                    // The update matches on the server id and is_syn=0, not on the local uid found
                    // above.
                    int status = database.update("incidents", cvalues, "id=? and is_syn=0", new String[]{incidentId});
                    // Zero rows updated means the local row's is_syn is not 0; the continue keeps
                    // the local incident and all its child rows exactly as they are.
                    if (status <= 0)
                        continue;

                    // delete previous data for duplicate incident

                    database.delete("incident_link_to", "incident_no=" + incidentuid, null);
                    database.delete("LocationMap", "incident_no=" + incidentuid, null);
                    database.delete("IncidentResolutions", "incident_no=" + incidentuid, null);
                    // Media rows with is_new other than 0 survive this delete. Witness, police and
                    // medical rows are deleted only where is_sign_sync is 0; the hasRows checks
                    // below stop the surviving rows being duplicated.
                    database.delete("incidentMedia", "incident_map_id=" + incidentuid + " AND is_new=0", null);
                    database.delete("incident_handled_by", "incident_no=" + incidentuid, null);
                    database.delete("incident_reported_via", "incident_no=" + incidentuid, null);
                    database.delete("incident_assigneto", "incident_no=" + incidentuid, null);
                    database.delete("incident_device", "incident_no=" + incidentuid, null);
                    database.delete("witness_detail", "is_sign_sync=0 AND incident_no=" + incidentuid, null);
                    database.delete("vehicle_detail", "incident_no=" + incidentuid, null);
                    database.delete("police_field_data", "is_sign_sync=0 AND incident_no=" + incidentuid, null);
                    database.delete("medical_field_data", "is_sign_sync=0 AND incident_no=" + incidentuid, null);
                    database.delete("custom_field_value", "incident_no=" + incidentuid, null);
                } else {
                    // notification_status "1" is set only on newly inserted incidents.
                    cvalues.put("notification_status", "1");
                    // The generated row id becomes incident_no for every child row inserted below.
                    incidentuid = database.insert("incidents", null, cvalues);
                }

                //insert location details
                JSONArray locationMapArray = jsonObject.getJSONArray("location_map");
                // Child arrays are read with getJSONArray or optJSONArray. An absent key either
                // throws or yields null and a NullPointerException on length(); both reach the
                // catch, which returns false and rolls back the whole batch.
                int locationLength = locationMapArray.length();
                for (int j = 0; j < locationLength; j++) {
                    JSONObject jsonObjectlocationMap = locationMapArray.getJSONObject(j);
                    ContentValues cvlocationMap = new ContentValues();
                    cvlocationMap.put("location_id", jsonObjectlocationMap.optString("location_id"));
                    cvlocationMap.put("location_name", jsonObjectlocationMap.optString("location_name"));
                    cvlocationMap.put("section_id", jsonObjectlocationMap.optString("section_id"));
                    cvlocationMap.put("section_name", jsonObjectlocationMap.optString("section_name"));
                    cvlocationMap.put("row", jsonObjectlocationMap.optString("row"));
                    cvlocationMap.put("seat", jsonObjectlocationMap.optString("seat"));
                    cvlocationMap.put("obstacles_present", jsonObjectlocationMap.optString("obstacles_present"));
                    cvlocationMap.put("normal_lighting", jsonObjectlocationMap.optString("normal_lighting"));
                    cvlocationMap.put("facility", jsonObjectlocationMap.optString("facility"));
                    cvlocationMap.put("conditions", jsonObjectlocationMap.optString("conditions"));
                    cvlocationMap.put("incident_no", incidentuid);
                    database.insert("LocationMap", null, cvlocationMap);
                }

                // insert resolution details
                JSONArray resolutionArray = jsonObject.getJSONArray("saved_resolution");
                // Resolution rows are inserted without filtering on resolution_id, unlike
                // saveIncident.
                int resolutionLength = resolutionArray.length();
                for (int j = 0; j < resolutionLength; j++) {
                    JSONObject jsonObjectResolution = resolutionArray.getJSONObject(j);
                    ContentValues cvresolution = new ContentValues();
                    cvresolution.put("resolution_id", jsonObjectResolution.optString("resolution_id"));
                    cvresolution.put("resolution_name", jsonObjectResolution.optString("resolution_name"));
                    cvresolution.put("resolution_count", jsonObjectResolution.optString("resolution_count"));
                    cvresolution.put("incident_no", incidentuid);
                    database.insert("IncidentResolutions", null, cvresolution);
                }
                // insert media details
                JSONArray mediaArray = jsonObject.getJSONArray("media");
                int mediaLength = mediaArray.length();
                for (int j = 0; j < mediaLength; j++) {
                    JSONObject jsonObjectMedia = mediaArray.getJSONObject(j);
                    // Only media with media_deleted "0" is considered; getString throws when the
                    // flag is absent, failing the batch.
                    if (jsonObjectMedia.getString("media_deleted").equalsIgnoreCase("0")) {
                        // hasMedia skips an attachment already stored for this incident, such as
                        // one kept by the is_new filter on the delete above or repeated earlier in
                        // the same response.
                        if (!hasMedia(incidentuid, jsonObjectMedia.optString("attachment"))) {
                            // Entries with a blank media_id are ignored.
                            if (jsonObjectMedia.optString("media_id").trim().length() > 0) {
                                ContentValues cvresolution = new ContentValues();
                                cvresolution.put("server_media_id", jsonObjectMedia.optString("media_id"));
                                cvresolution.put("attachment_type", jsonObjectMedia.optString("attachment_type"));
                                cvresolution.put("attachment", jsonObjectMedia.optString("attachment"));
                                cvresolution.put("attachment_original_name", jsonObjectMedia.optString("attachment_original_name"));
                                cvresolution.put("incident_map_id", incidentuid);
                                // incident_no on a media row holds the server incident id, while
                                // incident_map_id holds the local row id.
                                cvresolution.put("incident_no", jsonObject.optString("id"));
                                cvresolution.put("is_syn", "0");
                                cvresolution.put("is_deleted", "0");
                                cvresolution.put("is_updated", "0");
                                cvresolution.put("is_new", "0");
                                database.insert("incidentMedia", null, cvresolution);
                            }
                        }
                    }
                }
                // insert link details
                JSONArray linkToArray = jsonObject.getJSONArray("link_to");
                int linkToLength = linkToArray.length();
                for (int j = 0; j < linkToLength; j++) {
                    JSONObject jsonObjectLinkTo = linkToArray.getJSONObject(j);
                    ContentValues cvlinkTo = new ContentValues();
                    cvlinkTo.put("link_to_incident_id", jsonObjectLinkTo.optString("link_to_incident_id"));
                    // The linked number is zero-padded like the incident number: 42 becomes
                    // "0042", and an absent value becomes "0000".
                    cvlinkTo.put("link_to_incident_number", String.format("%04d", (Integer.valueOf(jsonObjectLinkTo.optInt("link_to_incident_number")))));
                    cvlinkTo.put("incident_no", incidentuid);
                    // The row is built first but inserted only when the linked incident id is
                    // non-empty.
                    if (!TextUtils.isEmpty(jsonObjectLinkTo.optString("link_to_incident_id"))) {
                        database.insert("incident_link_to", null, cvlinkTo);
                    }
                }

                // insert handled by details
                JSONArray handledByArray = jsonObject.getJSONArray("handledby");
                int handledByLength = handledByArray.length();
                for (int j = 0; j < handledByLength; j++) {
                    JSONObject jsonObjecthandledBy = handledByArray.getJSONObject(j);
                    ContentValues cvhandledBy = new ContentValues();
                    cvhandledBy.put("handledby_id", jsonObjecthandledBy.optString("handledby_id"));
                    cvhandledBy.put("handledby_name", jsonObjecthandledBy.optString("handledby_name"));
                    cvhandledBy.put("incident_no", incidentuid);
                    database.insert("incident_handled_by", null, cvhandledBy);
                }

                // insert assignedto details
                JSONArray assignToArray = jsonObject.getJSONArray("assignedto");
                int assignToLength = assignToArray.length();
                for (int j = 0; j < assignToLength; j++) {
                    JSONObject jsonObjectAssignTo = assignToArray.getJSONObject(j);
                    ContentValues cvassignedTo = new ContentValues();
                    cvassignedTo.put("assignedto_map_id", jsonObjectAssignTo.optString("assignedto_map_id"));
                    cvassignedTo.put("assignedto_id", jsonObjectAssignTo.optString("assignedto_id"));
                    cvassignedTo.put("assignedto_name", jsonObjectAssignTo.optString("assignedto_name"));
                    cvassignedTo.put("incident_no", incidentuid);
                    database.insert("incident_assigneto", null, cvassignedTo);
                }

                // insert assignedto device details
                JSONArray assignDeviceArray = jsonObject.getJSONArray("assignedto_device");
                int assignDeviceLength = assignDeviceArray.length();
                for (int j = 0; j < assignDeviceLength; j++) {
                    JSONObject jsonObjectdeviceAssignTo = assignDeviceArray.getJSONObject(j);
                    ContentValues cvdeviceassignedTo = new ContentValues();
                    cvdeviceassignedTo.put("device_id", jsonObjectdeviceAssignTo.optString("device_id"));
                    cvdeviceassignedTo.put("device_name", jsonObjectdeviceAssignTo.optString("device_name"));
                    cvdeviceassignedTo.put("device_type", jsonObjectdeviceAssignTo.optString("device_type"));
                    cvdeviceassignedTo.put("incident_no", incidentuid);
                    database.insert("incident_device", null, cvdeviceassignedTo);
                }

                // insert reported via details
                JSONArray reportedViaArray = jsonObject.optJSONArray("reported_via");
                // optJSONArray yields null for an absent key, and length() then throws, failing
                // the batch.
                int reportedViaLength = reportedViaArray.length();
                for (int j = 0; j < reportedViaLength; j++) {
                    JSONObject jsonObjectreportedViaTo = reportedViaArray.getJSONObject(j);
                    ContentValues cvreportedViaTo = new ContentValues();
                    cvreportedViaTo.put("incident_no", incidentuid);
                    cvreportedViaTo.put("reported_via_map_id", jsonObjectreportedViaTo.optString("reported_via_map_id"));
                    cvreportedViaTo.put("reported_via_id", jsonObjectreportedViaTo.optString("reported_via_id"));
                    cvreportedViaTo.put("reported_via_name", jsonObjectreportedViaTo.optString("reported_via_name"));
                    database.insert("incident_reported_via", null, cvreportedViaTo);
                }

                // insert witness details
                JSONArray witnessDetailArray = jsonObject.optJSONArray("witness_detail");
                int witnessDetailLength = witnessDetailArray.length();
                for (int j = 0; j < witnessDetailLength; j++) {
                    JSONObject jsonObjectWitnessDetail = witnessDetailArray.getJSONObject(j);
                    // The local uid is concatenated into the SQL; only the server witness id is
                    // bound.
                    String queryWitness = "select * from witness_detail where witness_id=? AND incident_no=" + incidentuid;
                    // A witness already stored for this incident is not inserted again. For an
                    // updated incident this is the row kept because its is_sign_sync is not 0; for
                    // a new incident no rows exist yet, so every witness is inserted.
                    if (!hasRows(queryWitness, new String[]{jsonObjectWitnessDetail.optString("witness_id")})) {
                        ContentValues cvwitnessDetail = new ContentValues();
                        cvwitnessDetail.put("incident_no", incidentuid);
                        cvwitnessDetail.put("witness_id", jsonObjectWitnessDetail.optString("witness_id"));
                        cvwitnessDetail.put("witness_name", jsonObjectWitnessDetail.optString("witness_name"));
                        cvwitnessDetail.put("date_of_birth", jsonObjectWitnessDetail.optString("date_of_birth"));
                        cvwitnessDetail.put("phone_num", jsonObjectWitnessDetail.optString("phone_num"));
                        cvwitnessDetail.put("address", jsonObjectWitnessDetail.optString("address"));
                        cvwitnessDetail.put("ticket", jsonObjectWitnessDetail.optString("ticket"));
                        cvwitnessDetail.put("details", jsonObjectWitnessDetail.optString("details"));
                        cvwitnessDetail.put("witness_signature_name", jsonObjectWitnessDetail.optString("witness_signature_image"));
                        cvwitnessDetail.put("signature_signby_name", jsonObjectWitnessDetail.optString("witness_signature_signby_name"));
                        cvwitnessDetail.put("disclaimer", jsonObjectWitnessDetail.optString("disclaimer"));
                        database.insert("witness_detail", null, cvwitnessDetail);
                    }
                }

                // insert vehicle details
                JSONArray vehichleDetailArray = jsonObject.optJSONArray("vehicle_detail");
                // Vehicle rows have no existence check; the delete above removes all of them, so
                // every entry is inserted.
                int vehicleDetailLength = vehichleDetailArray.length();
                for (int j = 0; j < vehicleDetailLength; j++) {
                    JSONObject jsonObjectvehicleDetail = vehichleDetailArray.getJSONObject(j);
                    ContentValues cvvehicleDetail = new ContentValues();
                    cvvehicleDetail.put("incident_no", incidentuid);
                    cvvehicleDetail.put("vehicle_id", jsonObjectvehicleDetail.optString("vehicle_id"));
                    cvvehicleDetail.put("person_driving", jsonObjectvehicleDetail.optString("person_driving"));
                    cvvehicleDetail.put("owner_name", jsonObjectvehicleDetail.optString("owner_name"));
                    cvvehicleDetail.put("year", jsonObjectvehicleDetail.optString("year"));
                    cvvehicleDetail.put("make", jsonObjectvehicleDetail.optString("make"));
                    cvvehicleDetail.put("model", jsonObjectvehicleDetail.optString("model"));
                    cvvehicleDetail.put("color", jsonObjectvehicleDetail.optString("color"));
                    cvvehicleDetail.put("state", jsonObjectvehicleDetail.optString("state"));
                    cvvehicleDetail.put("license_plate", jsonObjectvehicleDetail.optString("license_plate"));
                    database.insert("vehicle_detail", null, cvvehicleDetail);
                }

                // insert police details
                JSONArray policeDetailArray = jsonObject.optJSONArray("police_detail");
                int policeDetailLength = policeDetailArray.length();
                for (int j = 0; j < policeDetailLength; j++) {
                    JSONObject jsonObjectpoliceDetail = policeDetailArray.getJSONObject(j);
                    // Same rule as witnesses: a police row already present for this incident, kept
                    // by the is_sign_sync filter, is not duplicated.
                    String queryPolice = "select * from police_field_data where police_id=? AND incident_no=" + incidentuid;
                    if (!hasRows(queryPolice, new String[]{jsonObjectpoliceDetail.optString("police_id")})) {
                        ContentValues cvpoliceDetail = new ContentValues();
                        cvpoliceDetail.put("incident_no", incidentuid);
                        cvpoliceDetail.put("police_id", jsonObjectpoliceDetail.optString("police_id"));
                        cvpoliceDetail.put("person_involved", jsonObjectpoliceDetail.optString("person_involved"));
                        cvpoliceDetail.put("officer_name", jsonObjectpoliceDetail.optString("officer_name"));
                        cvpoliceDetail.put("department", jsonObjectpoliceDetail.optString("department"));
                        cvpoliceDetail.put("alcohol_related", jsonObjectpoliceDetail.optString("alcohol_related"));
                        cvpoliceDetail.put("drug_related", jsonObjectpoliceDetail.optString("drug_related"));
                        cvpoliceDetail.put("physical_altercation", jsonObjectpoliceDetail.optString("physical_altercation"));
                        cvpoliceDetail.put("other_status", jsonObjectpoliceDetail.optString("other_status"));
                        cvpoliceDetail.put("other_reason", jsonObjectpoliceDetail.optString("other_reason"));
                        cvpoliceDetail.put("disposition_ejection", jsonObjectpoliceDetail.optString("disposition_ejection"));
                        cvpoliceDetail.put("disposition_detox", jsonObjectpoliceDetail.optString("disposition_detox"));
                        cvpoliceDetail.put("disposition_released", jsonObjectpoliceDetail.optString("disposition_released"));
                        cvpoliceDetail.put("disposition_arrest", jsonObjectpoliceDetail.optString("disposition_arrest"));
                        cvpoliceDetail.put("state_charges", jsonObjectpoliceDetail.optString("state_charges"));
                        cvpoliceDetail.put("police_signature_name", jsonObjectpoliceDetail.optString("police_signature_image"));
                        cvpoliceDetail.put("signature_signby_name", jsonObjectpoliceDetail.optString("police_signature_signby_name"));
                        cvpoliceDetail.put("disclaimer", jsonObjectpoliceDetail.optString("disclaimer"));
                        database.insert("police_field_data", null, cvpoliceDetail);
                    }
                }

                // insert medical details
                JSONArray medicalDetailArray = jsonObject.optJSONArray("medical_detail");
                int medicalDetailLength = medicalDetailArray.length();
                for (int j = 0; j < medicalDetailLength; j++) {
                    JSONObject jsonObjectMedicalDetail = medicalDetailArray.getJSONObject(j);
                    // Same rule for medical rows: one already stored for this incident and police
                    // id pair is not inserted again.
                    String queryMedical = "select * from medical_field_data where medical_id=? AND incident_no=" + incidentuid;
                    if (!hasRows(queryMedical, new String[]{jsonObjectMedicalDetail.optString("medical_id")})) {
                        ContentValues cvmedicalDetail = new ContentValues();
                        cvmedicalDetail.put("incident_no", incidentuid);
                        cvmedicalDetail.put("medical_id", jsonObjectMedicalDetail.optString("medical_id"));
                        cvmedicalDetail.put("name_of_injured", jsonObjectMedicalDetail.optString("name_of_injured"));
                        cvmedicalDetail.put("observed_injuries", jsonObjectMedicalDetail.optString("observed_injuries"));
                        cvmedicalDetail.put("injured_body_part", jsonObjectMedicalDetail.optString("injured_body_part"));
                        cvmedicalDetail.put("alcohol_drug_related", jsonObjectMedicalDetail.optString("alcohol_drug_related"));
                        cvmedicalDetail.put("type_illness", jsonObjectMedicalDetail.optString("type_illness"));
                        cvmedicalDetail.put("pre_existing_condition", jsonObjectMedicalDetail.optString("pre_existing_condition"));
                        cvmedicalDetail.put("first_aid", jsonObjectMedicalDetail.optString("first_aid"));
                        cvmedicalDetail.put("onsite_treatment", jsonObjectMedicalDetail.optString("onsite_treatment"));
                        cvmedicalDetail.put("transport_to_hospital", jsonObjectMedicalDetail.optString("transport_to_hospital"));
                        cvmedicalDetail.put("hospital_taken", jsonObjectMedicalDetail.optString("hospital_taken"));
                        cvmedicalDetail.put("transport_agency", jsonObjectMedicalDetail.optString("transport_agency"));
                        cvmedicalDetail.put("paramedic_involved", jsonObjectMedicalDetail.optString("paramedic_involved"));
                        cvmedicalDetail.put("medical_signature_name", jsonObjectMedicalDetail.optString("medical_signature_image"));
                        cvmedicalDetail.put("signature_signby_name", jsonObjectMedicalDetail.optString("medical_signature_signby_name"));
                        cvmedicalDetail.put("disclaimer", jsonObjectMedicalDetail.optString("disclaimer"));
                        database.insert("medical_field_data", null, cvmedicalDetail);
                    }
                }

                // insert custom field details
                JSONArray customFieldDetailArray = jsonObject.optJSONArray("custom_field_detail");
                // Custom field rows are fully deleted above and reinserted without a check.
                int customFieldDetailLength = customFieldDetailArray.length();
                for (int j = 0; j < customFieldDetailLength; j++) {
                    JSONObject jsonObjectCustomFieldDetail = customFieldDetailArray.getJSONObject(j);
                    ContentValues cvcustomFieldDetail = new ContentValues();
                    cvcustomFieldDetail.put("incident_no", incidentuid);
                    cvcustomFieldDetail.put("custom_id", jsonObjectCustomFieldDetail.optString("custom_id"));
                    cvcustomFieldDetail.put("custom_field_id", jsonObjectCustomFieldDetail.optString("custom_field_id"));
                    cvcustomFieldDetail.put("custom_field_type", jsonObjectCustomFieldDetail.optString("custom_field_type"));
                    cvcustomFieldDetail.put("custom_field_data", jsonObjectCustomFieldDetail.optString("custom_field_data"));
                    database.insert("custom_field_value", null, cvcustomFieldDetail);
                }
                // insert comments details
                JSONArray commentDetailArray = jsonObject.optJSONArray("comment_detail");
                // Comments are never deleted above; they are merged one by one instead.
                int commentDetailLength = commentDetailArray.length();
                for (int j = 0; j < commentDetailLength; j++) {
                    JSONObject jsonObjectCommentDetail = commentDetailArray.getJSONObject(j);
                    // The bind value is the server's comment_db_id, which is stored in the
                    // comment_id column.
                    String[] commentArgs = {jsonObjectCommentDetail.optString("comment_db_id")};
                    String queryComment = "select * from inc_comments where comment_id=? AND incident_no=" + incidentuid;
                    ContentValues cvcomments = new ContentValues();
                    cvcomments.put("incident_no", incidentuid);
                    // Column names are crossed with JSON names: comment_id holds comment_db_id and
                    // comment_no holds the server's comment_id.
                    cvcomments.put("comment_id", jsonObjectCommentDetail.optString("comment_db_id"));
                    cvcomments.put("comment_no", jsonObjectCommentDetail.optString("comment_id"));
                    cvcomments.put("comment", jsonObjectCommentDetail.optString("comment"));
                    cvcomments.put("signedby_name", jsonObjectCommentDetail.optString("comment_signby_name"));
                    cvcomments.put("signature_image", jsonObjectCommentDetail.optString("comment_signature_image"));
                    cvcomments.put("disclaimer", jsonObjectCommentDetail.optString("disclaimer"));
                    cvcomments.put("created_by", jsonObjectCommentDetail.optString("created_by"));
                    cvcomments.put("created_on", jsonObjectCommentDetail.optString("created_on"));
                    cvcomments.put("updated_by", jsonObjectCommentDetail.optString("updated_by"));
                    cvcomments.put("last_updated_on", jsonObjectCommentDetail.optString("updated_on"));
                    cvcomments.put("is_deleted", jsonObjectCommentDetail.optString("comment_is_deleted"));
                    // New comments are inserted. An existing one is updated only while its
                    // is_sign_sync is 0, so a comment with another value keeps its local content.
                    if (!hasRows(queryComment, commentArgs)) {
                        database.insert("inc_comments", null, cvcomments);
                    } else {
                        // The incident uid is concatenated; the comment id is bound.
                        database.update("inc_comments", cvcomments, "comment_id=? AND is_sign_sync=0 AND incident_no=" + incidentuid, commentArgs);
                    }
                }
            }

            // Reached only after every incident has been processed without any exception.
            database.setTransactionSuccessful();
            // The last-updated preference is written only when the body held at least one
            // incident.
            if (incidentsArray.length() > 0) {
                prefs.setIncidentLastUpdatedDate(AppUtils.currentDateTime());
            }
            // The transaction is already marked, so an absent is_sync_again makes getString throw,
            // the catch returns false, and the writes still commit in the finally block.
            if (response.getString("is_sync_again").equals("YES")) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("incident_updated"));
                return true;
            } else {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("incident_updated"));
                return false;
            }
        } catch (Exception e) {
            // Any exception, JSON or otherwise, returns false; if it happened before
            // setTransactionSuccessful, every incident in the batch is rolled back.
            e.printStackTrace();
            return false;
        } finally {
            database.endTransaction();
            DatabaseManager.getInstance().closeDatabase();
            Placeholder.placeholder();
        }
    }

    /**
     * Saves the tasks from the sync response.
     */
    public void saveTasks(JSONObject response, int isNotify) {

        // Becomes true as soon as one task is read; only then is TASK_UPDATE_ACTION broadcast.
        boolean flag = false;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {
            // The transaction starts inside the try; the finally block ends it whether or not it
            // was marked successful.
            database.beginTransaction();
            // For any other statuscode, flag stays false, no broadcast is sent, and an empty
            // transaction is marked successful.
            if (response.getString("statuscode").equals("1000")) {
                JSONArray mTaskArray = response.getJSONArray("body");
                int length = mTaskArray.length();

                for (int i = 0; i < length; i++) {
                    // flag is set before the task is parsed, so a batch that fails on its first
                    // task still sets it, although the catch skips the broadcast.
                    flag = true;
                    JSONObject eachObject = mTaskArray.getJSONObject(i);
                    // -1 marks an absent or non-numeric value; optInt also accepts numeric strings
                    // such as "9".
                    int hours = eachObject.optInt("hours", -1);
                    int minutes = eachObject.optInt("minute", -1);
                    int reminder = eachObject.optInt("reminder", -1);

                    ContentValues cv = new ContentValues();
                    cv.put("status", eachObject.optString("status"));
                    cv.put("task", eachObject.optString("task"));
                    // hours and minute are stored as the raw strings; the int copies above are
                    // used only to compute the time columns.
                    cv.put("hours", eachObject.optString("hours"));
                    cv.put("event_id", eachObject.optString("event_id"));

                    cv.put("assign_to", eachObject.optString("assign_to"));
                    cv.put("event_marker", eachObject.optString("event_marker"));
                    cv.put("minute", eachObject.optString("minute"));
                    cv.put("id", eachObject.optString("id"));
                    cv.put("last_deferred_status_on", eachObject.optString("last_deferred_status_on"));
                    cv.put("last_completed_status_on", eachObject.optString("last_completed_status_on"));
                    cv.put("is_deleted", eachObject.optString("is_deleted"));
                    cv.put("flag", eachObject.optString("flag"));
                    cv.put("orders", eachObject.optString("order"));
                    cv.put("email", eachObject.optString("email"));
                    cv.put("device", eachObject.optString("device"));

                    cv.put("texts", eachObject.optString("text"));
                    cv.put("last_updated_on", eachObject.optString("last_updated"));
                    cv.put("notes", eachObject.optString("notes"));
                    cv.put("priority_id", eachObject.optInt("priority_id", 0));
                    cv.put("link_task_id", eachObject.optInt("link_task_id", 0));
                    cv.put("is_sync", "0");
                    cv.put("created_by", eachObject.optString("created_by"));
                    cv.put("created_by_id", eachObject.optString("created_by_id"));
                    // A -1 hours value gives an empty notification time.
                    String notificationTime = formatNotificationTime(hours, minutes, reminder);
                    cv.put("notification_time", notificationTime);
                    // The caller's notify value is stored as the read status for every task in the
                    // batch.
                    cv.put("read_status", isNotify);

                    cv.put("schedule_date", eachObject.optString("schedule_date"));
                    // isNull is true for an absent key and for a JSON null, and both store 0;
                    // otherwise optString would store "" or the text "null".
                    if (eachObject.isNull("reminder")) {
                        cv.put("reminder", 0);
                    } else {
                        cv.put("reminder", eachObject.optString("reminder"));
                    }
                    // task_time is "HH:MM" only when both parts are present: hours 9, minute 5
                    // gives "09:05"; if either is -1 it is empty.
                    if (hours != -1 && minutes != -1) {
                        cv.put("task_time", String.format("%02d", hours) + ":" + String.format("%02d", minutes));
                    } else {
                        cv.put("task_time", "");
                    }
                    // Server-sourced tasks get an empty device unique id.
                    cv.put("device_task_unique_id", "");
                    String[] whereArgs = {"reminder", "texts", "status",
                            "task", "hours", "event_id",
                            "assign_to", "event_marker", "minute",
                            "id", "is_deleted", "flag",
                            "orders", "email", "device",
                            "last_updated_on", "notes", "notification_time",
                            "device_task_unique_id"};

                    long mTaskRowId;
                    // Tasks are matched by server id. String.valueOf on an absent id gives the
                    // text "null", which matches no stored id, so such a task is inserted as new.
                    Cursor c = database.rawQuery("select _id,id from tasks where id=?", new String[]{String.valueOf(eachObject.opt("id"))});
                    if (c.moveToFirst()) {
                        // The existing task is overwritten by local _id, then its contacts,
                        // devices, locations, sections and attachments are cleared and rebuilt
                        // below.
                        mTaskRowId = c.getLong(c.getColumnIndex("_id"));
                        database.update("tasks", cv, "_id=" + mTaskRowId, null);
                        database.delete("tasks_devices", "task_map_id=" + mTaskRowId, null);
                        database.delete("tasks_contact", "task_map_id=" + mTaskRowId, null);
                        // Attachments with is_new other than 0 survive this delete.
                        database.delete("task_attachment_mapping", "task_map_id=" + mTaskRowId + " AND is_new=0", null);
                        database.delete("tasks_locations", "task_map_id=" + mTaskRowId, null);
                        database.delete("tasks_sections", "task_map_id=" + mTaskRowId, null);
                    } else {
                        // notification_status "1" is set only when the task is new.
                        cv.put("notification_status", "1");
                        mTaskRowId = database.insert("tasks", null, cv);
                    }
                    c.close();
                    // getJSONArray throws when contact is absent, rolling back every task in the
                    // batch.
                    JSONArray array = eachObject.getJSONArray("contact");
                    for (int j = 0; j < array.length(); j++) {
                        JSONObject jObj = array.getJSONObject(j);
                        ContentValues cvs = new ContentValues();
                        // Contacts with an empty user_id are dropped.
                        if (!TextUtils.isEmpty(jObj.optString("user_id"))) {
                            cvs.put("contact_id", jObj.optString("user_id"));
                            cvs.put("task_map_id", mTaskRowId);
                            cvs.put("task_id", eachObject.optString("id"));
                            database.insert("tasks_contact", null, cvs);
                        }
                    }
                    // device_detail is required; an absent key throws and rolls back the batch.
                    JSONArray deviceArray = eachObject.getJSONArray("device_detail");

                    for (int k = 0; k < deviceArray.length(); k++) {
                        ContentValues cv_file_data = new ContentValues();
                        JSONObject dOb = deviceArray.getJSONObject(k);
                        cv_file_data.put("device_type", dOb.optString("device_type"));
                        cv_file_data.put("device_type", dOb.optString("device_type"));
                        cv_file_data.put("device_id", dOb.optString("device_id"));
                        cv_file_data.put("device_name", dOb.optString("device_name"));
                        cv_file_data.put("task_map_id", mTaskRowId);
                        cv_file_data.put("task_id", eachObject.optString("id"));
                        database.insert("tasks_devices", null, cv_file_data);

                    }

                    // optJSONArray gives null for an absent key and length() then throws, with the
                    // same rollback; the locations and sections arrays below behave the same way.
                    JSONArray attachrArray = eachObject.optJSONArray("attachment_detail");
                    for (int j = 0; j < attachrArray.length(); j++) {
                        JSONObject imgObj = attachrArray.getJSONObject(j);
                        ContentValues cv_image = new ContentValues();
                        cv_image.put("attachment", imgObj.optString("attachment"));
                        cv_image.put("original_attachment", imgObj.optString("original_attachment"));
                        cv_image.put("attachment_type", imgObj.optString("attachment_type"));
                        // path is stored as a single space for server-sourced attachments.
                        cv_image.put("path", " ");
                        cv_image.put("task_map_id", mTaskRowId);
                        cv_image.put("is_sync", "0");
                        cv_image.put("is_new", "0");

                        database.insert("task_attachment_mapping", null, cv_image);
                    }
                    // Each location becomes one tasks_locations row linked by the local task row
                    // id.
                    JSONArray taskLoc_array = eachObject.optJSONArray("locations");
                    for (int j = 0; j < taskLoc_array.length(); j++) {
                        JSONObject mJsonObject = taskLoc_array.getJSONObject(j);
                        ContentValues mCVarues = new ContentValues();
                        mCVarues.put("location_id", mJsonObject.optString("location_id"));
                        mCVarues.put("task_map_id", mTaskRowId);
                        database.insert("tasks_locations", null, mCVarues);
                    }
                    JSONArray taskSections_array = eachObject.optJSONArray("sections");
                    for (int j = 0; j < taskSections_array.length(); j++) {
                        JSONObject mJsonObject = taskSections_array.getJSONObject(j);
                        ContentValues mCVarues = new ContentValues();
                        mCVarues.put("section_id", mJsonObject.optString("section_id"));
                        mCVarues.put("section_name", mJsonObject.optString("section_name"));
                        mCVarues.put("task_map_id", mTaskRowId);

                        database.insert("tasks_sections", null, mCVarues);
                    }
                    // Written once per task, inside the loop and before the transaction is marked
                    // successful.
                    prefs.setEventTaskLastUpdatedDate(AppUtils.currentDateTime());
                }
            }
            // The broadcast is sent before setTransactionSuccessful and endTransaction run.
            if (flag) {
                Intent intent = new Intent(TaskListFragment2.TASK_UPDATE_ACTION);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            // Also reached for a non-"1000" statuscode, committing an empty transaction.
            database.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // When the transaction was never begun, for example because openDatabase failed, this
            // check does not apply and endTransaction is still called on the handle if it exists.
            if (database != null)
                database.endTransaction();
            DatabaseManager.getInstance().closeDatabase();
            Placeholder.placeholder();
        }

        return;
    }

    /**
     * Builds an "HH:mm" time that is reminder minutes before hours:minutes on the current day;
     * only the time of day is kept.
     */
    private String formatNotificationTime(int hours, int minutes, int reminder) {
        // An absent hour (-1) gives an empty string; minutes and reminder are not checked.
        if (hours == -1)
            return "";

        Calendar cl = Calendar.getInstance();
        cl.set(Calendar.HOUR_OF_DAY, hours);
        // Calendar is lenient, so a negative minute rolls back into the previous hour: hours 9,
        // minutes 5, reminder 15 sets minute -10 and yields "08:50". Hours 0, minutes 10, reminder
        // 30 yields "23:40". A reminder of -1 moves the time one minute later.
        cl.set(Calendar.MINUTE, minutes - reminder);
        cl.set(Calendar.SECOND, 0);
        Date d = cl.getTime();
        // A new formatter is built on each call and uses the device's default time zone and
        // locale.
        return "" + new SimpleDateFormat("HH:mm").format(d);
    }

    /**
     * Replaces every field setting inside one transaction. The delete happens before the status
     * check but in the same transaction, so a non-"1000" statuscode or a JSONException rolls the
     * delete back and the old settings remain.
     */
    public void saveFieldSettings(JSONObject response) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        database.beginTransaction();
        // An empty where clause deletes every row.
        database.delete("field_settings", "", null);
        try {
            // getString throws when statuscode is absent; the catch leaves the transaction
            // unmarked, which also undoes the delete above.
            if (response.getString("statuscode").equals("1000")) {
                JSONArray dataArray = response.getJSONArray("body");

                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject dataObject = dataArray.getJSONObject(i);
                    ContentValues cvalues = new ContentValues();
                    cvalues.put("field_name", dataObject.optString("field_name"));
                    // _id is taken from the server id rather than generated locally.
                    cvalues.put("_id", dataObject.optString("id"));
                    cvalues.put("field_type", dataObject.optString("field_type"));
                    cvalues.put("show_on_device", dataObject.optString("show_on_device"));
                    cvalues.put("field_name_key", dataObject.optString("field_name_key"));
                    cvalues.put("last_updated_on", dataObject.optString("updated_on"));
                    cvalues.put("is_delete", dataObject.optString("is_delete"));
                    cvalues.put("is_mandatory", dataObject.optString("is_mandatory"));
                    cvalues.put("field_custom_name", dataObject.optString("field_custom_name"));
                    cvalues.put("field_custom_name", dataObject.optString("field_custom_name"));
                    cvalues.put("auto_hide_on_comm", dataObject.optString("auto_hide_on_comm"));
                    // replace is INSERT OR REPLACE: a row clashing with an existing key is deleted
                    // and the new one inserted.
                    database.replace("field_settings", null, cvalues);
                }
                // Marked successful only when every setting has been written.
                database.setTransactionSuccessful();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            DatabaseManager.getInstance().closeDatabase();
            Placeholder.placeholder();
        }

    }

    /**
     * method to update the status of task in local database
     */
    public void updateTaskStatus(String status, long taskUid, String syncStatus) {

        // Writes the new status and the caller's sync value to one local task row, with no
        // transaction.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        ContentValues cv = new ContentValues();
        cv.put("status", status);
        cv.put("is_sync", syncStatus);
        // The comparison is case-sensitive: only "Deferred" or "Completed" stamp the matching time
        // column; any other status changes only status and is_sync.
        if (status.equals("Deferred")) {
            cv.put("last_deferred_status_on", AppUtils.currentTimestamp());
        } else if (status.equals("Completed")) {
            cv.put("last_completed_status_on", AppUtils.currentTimestamp());
        }
        // The local task id is concatenated into the where clause; an id that matches no row
        // changes nothing.
        database.update("tasks", cv, "_id=" + taskUid, null);
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * saves root level incident and returns its unique id
     */
    public long saveIncident(JSONObject response) {
        // Unlike saveIncidents, no transaction is opened, so each write below commits on its own
        // and an exception partway leaves the rows already written in place.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // Stays -1 when statuscode is not 1000 or a failure happens before the local uid is known.
        long incidentuid = -1;
        try {
            // optInt accepts 1000 as a number or as the string "1000", and gives 0 when the key is
            // absent.
            if (response.optInt("statuscode") == 1000) {
                // optJSONObject gives null for an absent or non-object body; the next access then
                // throws, is caught, and -1 is returned.
                JSONObject jsonObject = response.optJSONObject("body");

                ContentValues cvalues = new ContentValues();
                cvalues.put("id", jsonObject.optString("id"));
                // The server id is kept to scope the associated-person deletes at the end to this
                // incident.
                String localId = jsonObject.optString("id");
                cvalues.put("incident_id", String.format("%04d", jsonObject.optLong("incident_id")));
                cvalues.put("incident_name", jsonObject.optString("incident_name"));
                cvalues.put("incident_status", jsonObject.optString("incident_status"));
                cvalues.put("events", jsonObject.optString("events"));
                cvalues.put("event_marker", jsonObject.optString("event_marker_name"));
                cvalues.put("event_marker_id", jsonObject.optString("event_marker"));
                // event_system_mode is fixed at 0 here rather than read from preferences.
                cvalues.put("event_system_mode", 0);
                cvalues.put("incident_type", jsonObject.optString("incident_type"));
                cvalues.put("approved", jsonObject.optString("approved"));
                cvalues.put("department", jsonObject.optString("department"));
                cvalues.put("department_id", jsonObject.optString("department_id"));
                cvalues.put("dept_reporting", jsonObject.optString("dept_reporting"));
                cvalues.put("dept_reporting_name", jsonObject.optString("dept_reporting_name"));
                cvalues.put("person_reporting", jsonObject.optString("person_reporting"));
                cvalues.put("createdby", jsonObject.optString("createdby"));
                cvalues.put("createdby_name", jsonObject.optString("createdby_name"));
                cvalues.put("createdby_id", jsonObject.optString("createdby_id"));
                cvalues.put("created_from", jsonObject.optString("created_from"));
                cvalues.put("dispatched", jsonObject.optString("dispatched"));
                cvalues.put("dispatchedby_name", jsonObject.optString("dispatchedby_name"));
                cvalues.put("onscene", jsonObject.optString("onscene"));
                cvalues.put("onsceneby_name", jsonObject.optString("onsceneby_name"));
                cvalues.put("closed", jsonObject.optString("closed"));
                cvalues.put("closedby_name", jsonObject.optString("closedby_name"));
                cvalues.put("notes_narrative", jsonObject.optString("notes_narrative"));
                cvalues.put("facility_id", jsonObject.optString("facility_id"));
                cvalues.put("inc_priority", jsonObject.optInt("inc_priority"));
                cvalues.put("assignto_text", jsonObject.optString("assignto_text"));
                cvalues.put("assignto_email", jsonObject.optString("assignto_email"));
                cvalues.put("fan_conduct_related", jsonObject.optString("fan_conduct_related"));
                cvalues.put("ad_signature_image", jsonObject.optString("ad_signature_image"));
                cvalues.put("ad_signby_name", jsonObject.optString("ad_signby_name"));
                cvalues.put("ad_call_sign", jsonObject.optString("ad_call_sign"));
                cvalues.put("ad_ticket_no", jsonObject.optString("ad_ticket_no"));
                cvalues.put("ad_agency_incident", jsonObject.optString("ad_agency_incident"));
                cvalues.put("ad_personupdating_name", jsonObject.optString("ad_personupdating_name"));
                cvalues.put("ad_alcohol_related", jsonObject.optString("ad_alcohol_related"));
                cvalues.put("notepad_disclaimer", jsonObject.optString("notepad_disclaimer"));
                cvalues.put("ad_disclaimer", jsonObject.optString("ad_disclaimer"));
                // last_updated_on is cleared on every save through this method.
                cvalues.put("last_updated_on", "");
                cvalues.put("strike", jsonObject.optString("strike"));
                cvalues.put("device_incident_uniq_id", jsonObject.optString("device_incident_uniq_id"));
                cvalues.put("ad_customer_complaint", jsonObject.optString("ad_customer_complaint"));
                cvalues.put("is_syn", "0");
                // Incidents saved here are marked read, with read_flag 1.
                cvalues.put("read_flag", 1);
                cvalues.put("seen_flag", "read");

                // Matches on server id or device unique id and returns the local row id, above 0
                // when found.
                long existingUid = AIncidentData.checkForExistStance(jsonObject.optString("id"), jsonObject.optString("device_incident_uniq_id"));
                if (existingUid > 0) {
                    // Unlike saveIncidents, the update targets the local _id and also requires
                    // is_ad_sign_sync to be 0.
                    String whereClause = "_id=" + existingUid + " and is_syn=0 AND is_ad_sign_sync=0";
                    int status = database.update("incidents", cvalues, whereClause, null);
                    // When no row qualifies, the existing uid is returned at once: the finally
                    // block releases the handle, but the incident_updated broadcast after it is
                    // not sent and no children are touched.
                    if (status <= 0)
                        return existingUid;

                    // delete previous data for duplicate incident

                    database.delete("incident_link_to", "incident_no=" + existingUid, null);
                    database.delete("LocationMap", "incident_no=" + existingUid, null);
                    database.delete("IncidentResolutions", "incident_no=" + existingUid, null);
                    // Locally added media with is_new other than 0 survive, and signature tables
                    // lose only rows whose is_sign_sync is 0.
                    database.delete("incidentMedia", "incident_map_id=" + existingUid + " AND is_new=0", null);
                    database.delete("incident_handled_by", "incident_no=" + existingUid, null);
                    database.delete("incident_reported_via", "incident_no=" + existingUid, null);
                    database.delete("incident_assigneto", "incident_no=" + existingUid, null);
                    database.delete("incident_device", "incident_no=" + existingUid, null);
                    database.delete("medical_field_data", "is_sign_sync=0 AND incident_no=" + existingUid, null);
                    database.delete("police_field_data", "is_sign_sync=0 AND incident_no=" + existingUid, null);
                    database.delete("vehicle_detail", "incident_no=" + existingUid, null);
                    database.delete("witness_detail", "is_sign_sync=0 AND incident_no=" + existingUid, null);
                    database.delete("custom_field_value", "incident_no=" + existingUid, null);
                } else {
                    // notification_status "1" is set only on a newly inserted incident.
                    cvalues.put("notification_status", "1");
                    existingUid = database.insert("incidents", null, cvalues);
                }
                // From here on incidentuid holds the row id, so a later exception still returns
                // this id with only some children written.
                incidentuid = existingUid;

                //insert location details
                JSONArray locationMapArray = jsonObject.getJSONArray("location_map");
                // An absent location_map throws; because there is no transaction, the incident row
                // and deletes above stay committed.
                int locationLength = locationMapArray.length();
                for (int j = 0; j < locationLength; j++) {
                    JSONObject jsonObjectlocationMap = locationMapArray.getJSONObject(j);
                    ContentValues cvlocationMap = new ContentValues();
                    cvlocationMap.put("location_id", jsonObjectlocationMap.optString("location_id"));
                    cvlocationMap.put("location_name", jsonObjectlocationMap.optString("location_name"));
                    cvlocationMap.put("section_id", jsonObjectlocationMap.optString("section_id"));
                    cvlocationMap.put("section_name", jsonObjectlocationMap.optString("section_name"));
                    cvlocationMap.put("row", jsonObjectlocationMap.optString("row"));
                    cvlocationMap.put("seat", jsonObjectlocationMap.optString("seat"));
                    cvlocationMap.put("conditions", jsonObjectlocationMap.optString("conditions"));
                    cvlocationMap.put("facility", jsonObjectlocationMap.optString("facility"));
                    cvlocationMap.put("obstacles_present", jsonObjectlocationMap.optString("obstacles_present"));
                    cvlocationMap.put("normal_lighting", jsonObjectlocationMap.optString("normal_lighting"));
                    cvlocationMap.put("incident_no", incidentuid);
                    database.insert("LocationMap", null, cvlocationMap);
                }

                // insert resolution details
                JSONArray resolutionArray = jsonObject.getJSONArray("saved_resolution");
                int resolutionLength = resolutionArray.length();
                for (int j = 0; j < resolutionLength; j++) {
                    JSONObject jsonObjectResolution = resolutionArray.getJSONObject(j);
                    // Resolutions with an empty resolution_id are skipped here, unlike
                    // saveIncidents.
                    if (!TextUtils.isEmpty(jsonObjectResolution.optString("resolution_id"))) {
                        ContentValues cvresolution = new ContentValues();
                        cvresolution.put("resolution_id", jsonObjectResolution.optString("resolution_id"));
                        cvresolution.put("resolution_name", jsonObjectResolution.optString("resolution_name"));
                        cvresolution.put("resolution_count", jsonObjectResolution.optString("resolution_count"));
                        cvresolution.put("incident_no", incidentuid);
                        // This method also stores resolution_alert_others, which saveIncidents
                        // does not.
                        cvresolution.put("alert_others", jsonObjectResolution.optString("resolution_alert_others"));
                        database.insert("IncidentResolutions", null, cvresolution);
                    }
                }
                // insert media details
                JSONArray mediaArray = jsonObject.getJSONArray("media");
                int mediaLength = mediaArray.length();
                for (int j = 0; j < mediaLength; j++) {
                    JSONObject jsonObjectMedia = mediaArray.getJSONObject(j);
                    // Media is inserted whenever media_id is non-blank, with no hasMedia check and
                    // no media_deleted filter.
                    if (jsonObjectMedia.optString("media_id").trim().length() > 0) {
                        ContentValues cvresolution = new ContentValues();
                        cvresolution.put("server_media_id", jsonObjectMedia.optString("media_id"));
                        cvresolution.put("attachment_type", jsonObjectMedia.optString("attachment_type"));
                        cvresolution.put("attachment", jsonObjectMedia.optString("attachment"));
                        cvresolution.put("attachment_original_name", jsonObjectMedia.optString("attachment_original_name"));
                        cvresolution.put("incident_map_id", incidentuid);
                        cvresolution.put("incident_no", jsonObject.optString("id"));
                        cvresolution.put("is_syn", "0");
                        // The server's media_deleted value is kept in is_deleted rather than being
                        // used to skip the entry.
                        cvresolution.put("is_deleted", jsonObjectMedia.optString("media_deleted"));
                        cvresolution.put("is_updated", "0");
                        cvresolution.put("is_new", "0");
                        database.insert("incidentMedia", null, cvresolution);
                    }
                }
                // insert link details
                JSONArray linkToArray = jsonObject.getJSONArray("link_to");
                int linkToLength = linkToArray.length();
                for (int j = 0; j < linkToLength; j++) {
                    JSONObject jsonObjectLinkTo = linkToArray.getJSONObject(j);
                    ContentValues cvlinkTo = new ContentValues();
                    cvlinkTo.put("link_to_incident_id", jsonObjectLinkTo.optString("link_to_incident_id"));
                    cvlinkTo.put("link_to_incident_number", String.format("%04d", (Integer.valueOf(jsonObjectLinkTo.optInt("link_to_incident_number")))));
                    cvlinkTo.put("incident_no", incidentuid);
                    // A link is inserted only when its linked incident id is non-empty; the number
                    // is padded to four digits, 9 becoming "0009".
                    if (!TextUtils.isEmpty(jsonObjectLinkTo.optString("link_to_incident_id"))) {
                        database.insert("incident_link_to", null, cvlinkTo);
                    }
                }

                // insert handled by details
                JSONArray handledByArray = jsonObject.getJSONArray("handledby");
                int handledByLength = handledByArray.length();
                for (int j = 0; j < handledByLength; j++) {
                    JSONObject jsonObjecthandledBy = handledByArray.getJSONObject(j);
                    ContentValues cvhandledBy = new ContentValues();
                    cvhandledBy.put("handledby_id", jsonObjecthandledBy.optString("handledby_id"));
                    cvhandledBy.put("handledby_name", jsonObjecthandledBy.optString("handledby_name"));
                    cvhandledBy.put("incident_no", incidentuid);
                    database.insert("incident_handled_by", null, cvhandledBy);
                }

                // insert assignedto details
                JSONArray assignToArray = jsonObject.getJSONArray("assignedto");
                int assignToLength = assignToArray.length();
                for (int j = 0; j < assignToLength; j++) {
                    JSONObject jsonObjectAssignTo = assignToArray.getJSONObject(j);
                    ContentValues cvassignedTo = new ContentValues();
                    cvassignedTo.put("assignedto_map_id", jsonObjectAssignTo.optString("assignedto_map_id"));
                    cvassignedTo.put("assignedto_id", jsonObjectAssignTo.optString("assignedto_id"));
                    cvassignedTo.put("assignedto_name", jsonObjectAssignTo.optString("assignedto_name"));
                    cvassignedTo.put("incident_no", incidentuid);
                    database.insert("incident_assigneto", null, cvassignedTo);
                }

                // insert assignedto device details
                JSONArray assignDeviceArray = jsonObject.getJSONArray("assignedto_device");
                int assignDeviceLength = assignDeviceArray.length();
                for (int j = 0; j < assignDeviceLength; j++) {
                    JSONObject jsonObjectdeviceAssignTo = assignDeviceArray.getJSONObject(j);
                    ContentValues cvdeviceassignedTo = new ContentValues();
                    cvdeviceassignedTo.put("device_id", jsonObjectdeviceAssignTo.optString("device_id"));
                    cvdeviceassignedTo.put("device_name", jsonObjectdeviceAssignTo.optString("device_name"));
                    cvdeviceassignedTo.put("device_type", jsonObjectdeviceAssignTo.optString("device_type"));
                    cvdeviceassignedTo.put("incident_no", incidentuid);
                    database.insert("incident_device", null, cvdeviceassignedTo);
                }

                // insert reported via details
                JSONArray reportedViaArray = jsonObject.optJSONArray("reported_via");
                int reportedViaLength = reportedViaArray.length();
                for (int j = 0; j < reportedViaLength; j++) {
                    JSONObject jsonObjectreportedViaTo = reportedViaArray.getJSONObject(j);
                    ContentValues cvreportedViaTo = new ContentValues();
                    cvreportedViaTo.put("incident_no", incidentuid);
                    cvreportedViaTo.put("reported_via_map_id", jsonObjectreportedViaTo.optString("reported_via_map_id"));
                    cvreportedViaTo.put("reported_via_id", jsonObjectreportedViaTo.optString("reported_via_id"));
                    cvreportedViaTo.put("reported_via_name", jsonObjectreportedViaTo.optString("reported_via_name"));
                    database.insert("incident_reported_via", null, cvreportedViaTo);
                }

                // insert witness details
                JSONArray witnessDetailArray = jsonObject.optJSONArray("witness_detail");
                int witnessDetailLength = witnessDetailArray.length();
                for (int j = 0; j < witnessDetailLength; j++) {
                    JSONObject jsonObjectWitnessDetail = witnessDetailArray.getJSONObject(j);
                    String queryWitness = "select * from witness_detail where witness_id=? AND incident_no=" + incidentuid;
                    // A witness kept by the is_sign_sync filter above is not inserted twice; the
                    // police and medical loops below follow the same rule.
                    if (!hasRows(queryWitness, new String[]{jsonObjectWitnessDetail.optString("witness_id")})) {
                        ContentValues cvwitnessDetail = new ContentValues();
                        cvwitnessDetail.put("incident_no", incidentuid);
                        cvwitnessDetail.put("witness_id", jsonObjectWitnessDetail.optString("witness_id"));
                        cvwitnessDetail.put("witness_name", jsonObjectWitnessDetail.optString("witness_name"));
                        cvwitnessDetail.put("date_of_birth", jsonObjectWitnessDetail.optString("date_of_birth"));
                        cvwitnessDetail.put("phone_num", jsonObjectWitnessDetail.optString("phone_num"));
                        cvwitnessDetail.put("address", jsonObjectWitnessDetail.optString("address"));
                        cvwitnessDetail.put("ticket", jsonObjectWitnessDetail.optString("ticket"));
                        cvwitnessDetail.put("details", jsonObjectWitnessDetail.optString("details"));
                        cvwitnessDetail.put("witness_signature_name", jsonObjectWitnessDetail.optString("witness_signature_image"));
                        cvwitnessDetail.put("signature_signby_name", jsonObjectWitnessDetail.optString("witness_signature_signby_name"));
                        cvwitnessDetail.put("disclaimer", jsonObjectWitnessDetail.optString("disclaimer"));
                        database.insert("witness_detail", null, cvwitnessDetail);
                    }
                }

                // insert vehicle details
                JSONArray vehichleDetailArray = jsonObject.optJSONArray("vehicle_detail");
                int vehicleDetailLength = vehichleDetailArray.length();
                for (int j = 0; j < vehicleDetailLength; j++) {
                    JSONObject jsonObjectvehicleDetail = vehichleDetailArray.getJSONObject(j);
                    ContentValues cvvehicleDetail = new ContentValues();
                    cvvehicleDetail.put("incident_no", incidentuid);
                    cvvehicleDetail.put("vehicle_id", jsonObjectvehicleDetail.optString("vehicle_id"));
                    cvvehicleDetail.put("person_driving", jsonObjectvehicleDetail.optString("person_driving"));
                    cvvehicleDetail.put("owner_name", jsonObjectvehicleDetail.optString("owner_name"));
                    cvvehicleDetail.put("year", jsonObjectvehicleDetail.optString("year"));
                    cvvehicleDetail.put("make", jsonObjectvehicleDetail.optString("make"));
                    cvvehicleDetail.put("model", jsonObjectvehicleDetail.optString("model"));
                    cvvehicleDetail.put("color", jsonObjectvehicleDetail.optString("color"));
                    cvvehicleDetail.put("state", jsonObjectvehicleDetail.optString("state"));
                    cvvehicleDetail.put("license_plate", jsonObjectvehicleDetail.optString("license_plate"));
                    database.insert("vehicle_detail", null, cvvehicleDetail);
                }

                // insert police details
                JSONArray policeDetailArray = jsonObject.optJSONArray("police_detail");
                int policeDetailLength = policeDetailArray.length();
                for (int j = 0; j < policeDetailLength; j++) {
                    JSONObject jsonObjectpoliceDetail = policeDetailArray.getJSONObject(j);
                    String queryPolice = "select * from police_field_data where police_id=? AND incident_no=" + incidentuid;
                    if (!hasRows(queryPolice, new String[]{jsonObjectpoliceDetail.optString("police_id")})) {
                        ContentValues cvpoliceDetail = new ContentValues();
                        cvpoliceDetail.put("incident_no", incidentuid);
                        cvpoliceDetail.put("police_id", jsonObjectpoliceDetail.optString("police_id"));
                        cvpoliceDetail.put("person_involved", jsonObjectpoliceDetail.optString("person_involved"));
                        cvpoliceDetail.put("alcohol_related", jsonObjectpoliceDetail.optString("alcohol_related"));
                        cvpoliceDetail.put("drug_related", jsonObjectpoliceDetail.optString("drug_related"));
                        cvpoliceDetail.put("physical_altercation", jsonObjectpoliceDetail.optString("physical_altercation"));
                        cvpoliceDetail.put("other_status", jsonObjectpoliceDetail.optString("other_status"));
                        cvpoliceDetail.put("other_reason", jsonObjectpoliceDetail.optString("other_reason"));
                        cvpoliceDetail.put("disposition_ejection", jsonObjectpoliceDetail.optString("disposition_ejection"));
                        cvpoliceDetail.put("disposition_detox", jsonObjectpoliceDetail.optString("disposition_detox"));
                        cvpoliceDetail.put("disposition_released", jsonObjectpoliceDetail.optString("disposition_released"));
                        cvpoliceDetail.put("disposition_arrest", jsonObjectpoliceDetail.optString("disposition_arrest"));
                        cvpoliceDetail.put("state_charges", jsonObjectpoliceDetail.optString("state_charges"));
                        cvpoliceDetail.put("officer_name", jsonObjectpoliceDetail.optString("officer_name"));
                        cvpoliceDetail.put("department", jsonObjectpoliceDetail.optString("department"));
                        cvpoliceDetail.put("police_signature_name", jsonObjectpoliceDetail.optString("police_signature_image"));
                        cvpoliceDetail.put("signature_signby_name", jsonObjectpoliceDetail.optString("police_signature_signby_name"));
                        cvpoliceDetail.put("disclaimer", jsonObjectpoliceDetail.optString("disclaimer"));
                        database.insert("police_field_data", null, cvpoliceDetail);
                    }
                }

                // insert medical details
                JSONArray medicalDetailArray = jsonObject.optJSONArray("medical_detail");
                int medicalDetailLength = medicalDetailArray.length();
                for (int j = 0; j < medicalDetailLength; j++) {
                    JSONObject jsonObjectMedicalDetail = medicalDetailArray.getJSONObject(j);
                    String queryMedical = "select * from medical_field_data where medical_id=? AND incident_no=" + incidentuid;
                    if (!hasRows(queryMedical, new String[]{jsonObjectMedicalDetail.optString("medical_id")})) {
                        ContentValues cvmedicalDetail = new ContentValues();
                        cvmedicalDetail.put("incident_no", incidentuid);
                        cvmedicalDetail.put("medical_id", jsonObjectMedicalDetail.optString("medical_id"));
                        cvmedicalDetail.put("name_of_injured", jsonObjectMedicalDetail.optString("name_of_injured"));
                        cvmedicalDetail.put("observed_injuries", jsonObjectMedicalDetail.optString("observed_injuries"));
                        cvmedicalDetail.put("injured_body_part", jsonObjectMedicalDetail.optString("injured_body_part"));
                        cvmedicalDetail.put("alcohol_drug_related", jsonObjectMedicalDetail.optString("alcohol_drug_related"));
                        cvmedicalDetail.put("type_illness", jsonObjectMedicalDetail.optString("type_illness"));
                        cvmedicalDetail.put("pre_existing_condition", jsonObjectMedicalDetail.optString("pre_existing_condition"));
                        cvmedicalDetail.put("first_aid", jsonObjectMedicalDetail.optString("first_aid"));
                        cvmedicalDetail.put("onsite_treatment", jsonObjectMedicalDetail.optString("onsite_treatment"));
                        cvmedicalDetail.put("transport_to_hospital", jsonObjectMedicalDetail.optString("transport_to_hospital"));
                        cvmedicalDetail.put("hospital_taken", jsonObjectMedicalDetail.optString("hospital_taken"));
                        cvmedicalDetail.put("transport_agency", jsonObjectMedicalDetail.optString("transport_agency"));
                        cvmedicalDetail.put("paramedic_involved", jsonObjectMedicalDetail.optString("paramedic_involved"));
                        cvmedicalDetail.put("medical_signature_name", jsonObjectMedicalDetail.optString("medical_signature_image"));
                        cvmedicalDetail.put("signature_signby_name", jsonObjectMedicalDetail.optString("medical_signature_signby_name"));
                        cvmedicalDetail.put("disclaimer", jsonObjectMedicalDetail.optString("disclaimer"));
                        database.insert("medical_field_data", null, cvmedicalDetail);
                    }
                }

                // insert custom field details
                JSONArray customFieldDetailArray = jsonObject.optJSONArray("custom_field_detail");
                int customFieldDetailLength = customFieldDetailArray.length();
                for (int j = 0; j < customFieldDetailLength; j++) {
                    JSONObject jsonObjectCustomFieldDetail = customFieldDetailArray.getJSONObject(j);
                    ContentValues cvcustomFieldDetail = new ContentValues();
                    cvcustomFieldDetail.put("incident_no", incidentuid);
                    cvcustomFieldDetail.put("custom_id", jsonObjectCustomFieldDetail.optString("custom_id"));
                    cvcustomFieldDetail.put("custom_field_id", jsonObjectCustomFieldDetail.optString("custom_field_id"));
                    cvcustomFieldDetail.put("custom_field_type", jsonObjectCustomFieldDetail.optString("custom_field_type"));
                    cvcustomFieldDetail.put("custom_field_data", jsonObjectCustomFieldDetail.optString("custom_field_data"));
                    database.insert("custom_field_value", null, cvcustomFieldDetail);
                }
                // insert comments details
                JSONArray commentDetailArray = jsonObject.optJSONArray("comment_detail");
                int commentDetailLength = commentDetailArray.length();
                for (int j = 0; j < commentDetailLength; j++) {
                    JSONObject jsonObjectCommentDetail = commentDetailArray.getJSONObject(j);
                    String[] commentArgs = {jsonObjectCommentDetail.optString("comment_db_id")};
                    String queryComment = "select * from inc_comments where comment_id=? AND incident_no=" + incidentuid;
                    ContentValues cvcomments = new ContentValues();
                    cvcomments.put("incident_no", incidentuid);
                    cvcomments.put("comment_id", jsonObjectCommentDetail.optString("comment_db_id"));
                    cvcomments.put("comment_no", jsonObjectCommentDetail.optString("comment_id"));
                    cvcomments.put("comment", jsonObjectCommentDetail.optString("comment"));
                    cvcomments.put("signedby_name", jsonObjectCommentDetail.optString("comment_signby_name"));
                    cvcomments.put("signature_image", jsonObjectCommentDetail.optString("comment_signature_image"));
                    cvcomments.put("disclaimer", jsonObjectCommentDetail.optString("disclaimer"));
                    cvcomments.put("created_by", jsonObjectCommentDetail.optString("created_by"));
                    cvcomments.put("created_on", jsonObjectCommentDetail.optString("created_on"));
                    cvcomments.put("updated_by", jsonObjectCommentDetail.optString("updated_by"));
                    cvcomments.put("last_updated_on", jsonObjectCommentDetail.optString("updated_on"));
                    cvcomments.put("is_deleted", jsonObjectCommentDetail.optString("comment_is_deleted"));
                    if (!hasRows(queryComment, commentArgs)) {
                        database.insert("inc_comments", null, cvcomments);
                    } else {
                        database.update("inc_comments", cvcomments, "comment_id=? AND is_sign_sync=0 AND incident_no=" + incidentuid, commentArgs);
                    }
                }

                // for associated person data saving
                // save in associated_field_data table
                JSONArray possons_array = jsonObject.optJSONArray("associated_person_details");
                // optJSONArray returns null for an absent key, so incidents without associated
                // persons skip this step.
                if (possons_array != null) {
                    // saveAssociatedPersonsList opens its own transaction and catches its own JSON
                    // errors; its resolution, map and detail deletes are limited to this
                    // incident's server id.
                    saveAssociatedPersonsList(possons_array, localId);
                }
            }
        } catch (Exception e) {
            // Any exception is printed and the incident uid is returned as far as it was set: -1
            // before the parent row was written, otherwise the row id.
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
            Placeholder.placeholder();
        }
        // Sent after the finally block on every path except the early return for an incident that
        // could not be updated.
        Intent mIntent = new Intent("incident_updated");
        LocalBroadcastManager.getInstance(context).sendBroadcast(mIntent);
        // The local row id of the saved incident, or -1 as described above.
        return incidentuid;
    }

    /**
     * parse root level json and saves request main data
     */
    public long saveRequests(JSONObject response, int isNotify, boolean isUpdatedDate) {
        // Writes each request and its child rows without a transaction, so every write commits
        // immediately.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // Ends up holding the local row id of the last request processed; it stays 0 when
        // statuscode is not 1000 or the body is empty.
        long mRequestRowId = 0;
        try {

            // optInt accepts the status as a number or a numeric string.
            if (response.optInt("statuscode") == 1000) {

                // optJSONArray gives null for an absent body and length() then throws; the catch
                // returns 0.
                JSONArray requestItemsArray = response.optJSONArray("body");
                int rLength = requestItemsArray.length();

                for (int i = 0; i < rLength; i++) {

                    JSONObject eachObject = requestItemsArray.getJSONObject(i);
                    ContentValues cv = new ContentValues();
                    cv.put("account_id", eachObject.optInt("account_id"));
                    cv.put("event_id", eachObject.optInt("event_id"));
                    // facility_id comes from preferences, not from the server record.
                    cv.put("facility_id", prefs.getFacilityId());
                    cv.put("request_id", eachObject.optLong("id"));
                    // The request number is padded to four digits: 31 becomes "0031".
                    cv.put("request_number", String.format("%04d", eachObject.optLong("request_number")));
                    cv.put("request_type_id", eachObject.optLong("request_type"));
                    // The request text and the location, section and drop-off names are stored
                    // empty; only their ids come from the server record.
                    cv.put("request", "");
                    cv.put("status_id", eachObject.optInt("status"));
                    cv.put("created_on", eachObject.optString("created_on"));
                    cv.put("created_from", eachObject.optString("created_from"));
                    cv.put("createdby_id", eachObject.optString("createdby_id"));
                    cv.put("requested_time", eachObject.optString("requested_time", ""));
                    cv.put("dispatched_time", eachObject.optString("dispatched_time", ""));
                    cv.put("completed_time", eachObject.optString("completed_time", ""));
                    cv.put("deleted_time", eachObject.optString("deleted_time", ""));
                    cv.put("priority", eachObject.optString("priority_level"));
                    cv.put("show_in_request_queue", eachObject.optInt("show_in_request_queue"));
                    cv.put("for_whom", eachObject.optString("request_for_whom"));
                    cv.put("phone_no", eachObject.optString("phone_no"));
                    cv.put("how_many", eachObject.optString("how_many"));
                    cv.put("department_assigned_id", eachObject.optString("dept_assigned_to"));
                    cv.put("reported_via_department", eachObject.optString("dept_reporting"));
                    cv.put("person_reporting", eachObject.optString("person_reporting"));
                    cv.put("requested_by", eachObject.optString("person_reporting"));
                    cv.put("notes", eachObject.optString("notes"));
                    cv.put("event_marker_id", eachObject.optInt("event_marker_id"));
                    cv.put("location_id", eachObject.optInt("location"));
                    cv.put("sectionId", eachObject.optInt("section"));
                    cv.put("location", "");
                    cv.put("section", "");
                    cv.put("row", eachObject.optString("row"));
                    cv.put("seat", eachObject.optString("seat"));

                    cv.put("drop_off_location_id", eachObject.optInt("dropoff_location"));
                    cv.put("drop_off_section_id", eachObject.optInt("dropoff_section"));
                    cv.put("drop_off_location_name", "");
                    cv.put("drop_off_section_name", "");
                    cv.put("drop_off_row", eachObject.optString("dropoff_row"));
                    cv.put("drop_off_seat", eachObject.optString("dropoff_seat"));
                    cv.put("strike", eachObject.optInt("deleted"));
                    cv.put("is_sync", 0);
                    cv.put("device_request_uniq_id", eachObject.optString("device_request_uniq_id"));
                    // Looks the name up in the local department table; an empty id or an unknown
                    // department gives an empty name.
                    String deptName = getDepartmentName(database, eachObject.optString("dept_reporting"));
                    cv.put("reported_via_department_name", deptName);
                    // When isUpdatedDate is true, last_updated_on is left out of the values, so an
                    // update keeps the stored value and an insert gets the column's default.
                    if (!isUpdatedDate) {

                        cv.put("last_updated_on", eachObject.optString("updated_on"));
                    }
                    // isNotify 1 marks the request unread; any other value marks it read.
                    if (isNotify == 1) {
                        cv.put("seen_flag", "unread");
                    } else {
                        cv.put("seen_flag", "read");
                    }
                    // Matches by server id or device unique id; 0 means no local row.
                    mRequestRowId = findRequestId(database, eachObject.optLong("id"), eachObject.optString("device_request_uniq_id"));

                    // A positive id is updated; 0 leads to an insert whose new row id links the
                    // children below.
                    if (mRequestRowId > 0) {
                        // The update only applies while the row's is_sync is 0; the child deletes
                        // and inserts below run whether or not the update matched a row.
                        database.update("request", cv, "_id=" + mRequestRowId + " and is_sync=0", null);
                    } else {
                        mRequestRowId = database.insert("request", null, cv);
                    }

                    // Media rows with is_new other than 0 survive; reported-via, assigned-to and
                    // device rows are all cleared before being reinserted.
                    database.delete("request_media", "request_map_id=" + mRequestRowId + " and is_new=0", null);
                    database.delete("request_reported_via", "request_map_id=" + mRequestRowId, null);
                    database.delete("request_reported_via", "request_map_id=" + mRequestRowId, null);
                    database.delete("request_assigned_to", "request_map_id=" + mRequestRowId, null);
                    database.delete("request_device_assignedto", "request_map_id=" + mRequestRowId, null);

                    // media array

                    JSONArray media_array = eachObject.optJSONArray("media");
                    // optJSONArray returns null for an absent key and length() then throws, ending
                    // the whole batch with earlier requests already committed; the other child
                    // arrays behave the same way.
                    int media_len = media_array.length();

                    for (int k = 0; k < media_len; k++) {

                        // optJSONObject returns null for a non-object element, and the first put
                        // then throws.
                        JSONObject media_object = media_array.optJSONObject(k);
                        ContentValues cv_media_record = new ContentValues();

                        cv_media_record.put("media_server_id", media_object.optInt("media_id"));
                        cv_media_record.put("request_id", eachObject.optInt("id"));
                        // The request number is stored unpadded on media rows, unlike the padded
                        // request_number on the request row.
                        cv_media_record.put("request_no", eachObject.optString("request_number"));
                        cv_media_record.put("request_device_unique_id", eachObject.optString("device_request_uniq_id"));
                        cv_media_record.put("request_map_id", mRequestRowId);
                        cv_media_record.put("media_server_name", media_object.optString("attachment_original_name"));
                        cv_media_record.put("media_name", media_object.optString("attachment"));
                        cv_media_record.put("media_type", media_object.optString("attachment_type"));
                        cv_media_record.put("path", "");
                        cv_media_record.put("is_sync", "0");
                        cv_media_record.put("is_new", "0");
                        cv_media_record.put("is_deleted", "0");
                        cv_media_record.put("is_updated", "0");

                        database.insert("request_media", null, cv_media_record);
                    }

                    // reported via value array

                    JSONArray mReported_Via_Value_Array = eachObject.optJSONArray("reported_via");
                    int reported_Via_Value_Len = mReported_Via_Value_Array.length();

                    for (int k = 0; k < reported_Via_Value_Len; k++) {

                        JSONObject mReported_Via_Value_Ob = mReported_Via_Value_Array
                                .optJSONObject(k);
                        ContentValues cv_rptd_via_value = new ContentValues();
                        cv_rptd_via_value.put("request_map_id", mRequestRowId);
                        cv_rptd_via_value.put("reported_via_map_id", mReported_Via_Value_Ob.optInt("reported_via_map_id"));
                        cv_rptd_via_value.put("reported_via_id", mReported_Via_Value_Ob.optInt("reported_via_id"));

                        database.insert("request_reported_via",
                                null, cv_rptd_via_value);
                    }

                    // assigned to array
                    JSONArray mAssigned_Ass_Array = eachObject.optJSONArray("assignedto");
                    int mAssigned_Array_Len = mAssigned_Ass_Array.length();

                    for (int k = 0; k < mAssigned_Array_Len; k++) {

                        JSONObject mAssigned_Ob = mAssigned_Ass_Array.getJSONObject(k);
                        ContentValues cv_assign_to_value = new ContentValues();
                        cv_assign_to_value.put("request_map_id", mRequestRowId);
                        cv_assign_to_value.put("assignedto_map_id", mAssigned_Ob.optInt("assignedto_map_id"));
                        cv_assign_to_value.put("assigned_to_id", mAssigned_Ob.optInt("assigned_to_id"));
                        cv_assign_to_value.put("assigned_to_type", mAssigned_Ob.optInt("assigned_to_type"));

                        database.insert("request_assigned_to", null,
                                cv_assign_to_value);
                    }
                    // assigned to device array

                    JSONArray mAssigned_Dev_Array = eachObject.optJSONArray("deviceassignedto");
                    int mAssigned_Dev_Array_Len = mAssigned_Dev_Array.length();

                    for (int k = 0; k < mAssigned_Dev_Array_Len; k++) {

                        JSONObject mDevice_Ob = mAssigned_Dev_Array.optJSONObject(k);
                        ContentValues cv_assign_to_Dev_value = new ContentValues();
                        cv_assign_to_Dev_value.put("request_map_id", mRequestRowId);
                        cv_assign_to_Dev_value.put("device_id", mDevice_Ob.optInt("device_id"));
                        cv_assign_to_Dev_value.put("device_type", mDevice_Ob.optString("device_type"));
                        cv_assign_to_Dev_value.put("device_name", mDevice_Ob.optString("device_name"));

                        database.insert("request_device_assignedto",
                                null, cv_assign_to_Dev_value);
                    }
                }

                // only reached when every request was saved
                Intent mIntent = new Intent("requset_updated");
                LocalBroadcastManager.getInstance(context).sendBroadcast(mIntent);
                // The last-updated preference is written only when at least one request was in the
                // body.
                if (rLength > 0) {
                    prefs.setRequestLastUpdatedDate(AppUtils.currentDateTime());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            DatabaseManager.getInstance().closeDatabase();
            Placeholder.placeholder();
        }

        // The local row id of the last request in the body, 0 when none was processed.
        return mRequestRowId;

    }

    /**
     * Returns the _id of a request row whose server id or device unique id matches, or 0 when
     * neither matches. If several rows match, the first row the query returns is used.
     */
    private long findRequestId(SQLiteDatabase database, long serverId, String deviceId) {
        long mRequestRowId = 0;
        // Both branches of the OR are bound, so the device id needs no quoting.
        String selection_str = "select _id from request where request_id=? or device_request_uniq_id=?";

        // An empty device id is bound as "-1" instead, so the OR branch does not match rows whose
        // device_request_uniq_id is empty.
        Cursor cursor = database.rawQuery(selection_str,
                new String[]{String.valueOf(serverId), TextUtils.isEmpty(deviceId) ? "-1" : deviceId});
        // No matching row leaves the result at 0, which callers treat as a new request.
        if (cursor.moveToFirst()) {
            mRequestRowId = cursor.getLong(cursor.getColumnIndex("_id"));
        }
        cursor.close();
        return mRequestRowId;

    }

    /**
     * Returns the department_name for a department id, or an empty string when the id is empty or
     * no row matches. It runs on the caller's handle.
     */
    private String getDepartmentName(SQLiteDatabase database, String department_id) {
        String name = "";
        // An empty id returns early without a query; a null id would throw on equals.
        if (!department_id.equals("")) {
            String query = "select department_name from department where department_id=?";
            Cursor cursor = database.rawQuery(query, new String[]{department_id});
            // Only the first matching row is read.
            if (cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndex("department_name"));
            }
            cursor.close();
        }
        return name;

    }

    /**
     * Replaces the single task_settings row with the values from body. There is no transaction:
     * when statuscode is 1000 but body is absent, the delete has already run and the table is left
     * empty.
     */
    public void saveTaskSettings(JSONObject response) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            // Any other status leaves the existing settings untouched.
            if (response.optInt("statuscode") == 1000) {
                // An empty where clause deletes every row.
                database.delete("task_settings", "", null);
                JSONObject body = response.getJSONObject("body");
                // Each setting defaults to 0 when absent or non-numeric.
                ContentValues cv = new ContentValues();
                cv.put("coming_due_time", body.optInt("coming_due_time", 0));
                cv.put("show_reminder_popup", body.optInt("show_reminder_popup", 0));
                cv.put("notification_settings", body.optInt("notification_settings", 0));
                database.insert("task_settings", null, cv);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
            Placeholder.placeholder();
        }
    }

    /**
     * Saves the daily tasks from the sync response.
     */
    public void saveDailyTasks(JSONObject response, int isNotify) {
        // Merges daily tasks and their contact, device, attachment, location and section maps in
        // one transaction. A task is matched by server id; an existing one is overwritten and its
        // maps rebuilt, while locally added attachments are kept. The transaction commits, and
        // taskListUpdatedAction is broadcast, only for a non-empty body processed without
        // exceptions.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        database.beginTransaction();
        try {

            // optInt accepts 1000 as a number or numeric string; other values write nothing.
            if (response.optInt("statuscode") == 1000) {

                // An absent body yields null; length() then throws and the catch leaves the
                // transaction rolled back.
                JSONArray task_array = response.optJSONArray("body");
                // An empty array skips both the broadcast and setTransactionSuccessful, ending an
                // empty transaction.
                if (task_array.length() > 0) {
                    for (int i = 0; i < task_array.length(); i++) {

                        JSONObject eachObject = task_array.getJSONObject(i);
                        ContentValues cv = new ContentValues();
                        // The server id is stored as an int in task_id and used as the match key
                        // below.
                        cv.put("task_id", eachObject.optInt("id"));
                        cv.put("facility_id",
                                eachObject.optInt("facility_id"));
                        cv.put("event_marker",
                                eachObject.optInt("event_marker"));
                        cv.put("task", eachObject.optString("task"));
                        cv.put("assign_to",
                                eachObject.optInt("assign_to"));
                        cv.put("text", eachObject.optInt("text"));
                        cv.put("email", eachObject.optInt("email"));
                        cv.put("reminder",
                                eachObject.optInt("reminder"));
                        cv.put("notes", eachObject.optString("notes"));
                        cv.put("device", eachObject.optInt("device"));
                        cv.put("status", eachObject.optString("status"));
                        cv.put("priority_id",
                                eachObject.optInt("priority_id"));
                        cv.put("task_type",
                                eachObject.optInt("task_type"));
                        cv.put("last_updated_on",
                                eachObject.optString("last_updated_on"));
                        cv.put("task_date_time",
                                eachObject.optString("task_date_time"));
                        cv.put("next_due_date",
                                eachObject.optString("next_due_date"));
                        cv.put("is_deleted",
                                eachObject.optInt("is_deleted"));
                        cv.put("original_task_date_time",
                                eachObject.optString("original_task_date_time"));
                        cv.put("status_updated_date_time",
                                eachObject.optString("status_updated_date_time"));
                        cv.put("last_updated_status_on",
                                eachObject.optString("last_updated_status_on"));
                        cv.put("last_completed_status_on",
                                eachObject.optString("last_completed_status_on"));
                        // The notification time is task_date_time moved back by the reminder
                        // minutes: 10:00:00 with reminder 15 gives 09:45:00 on the same day, and
                        // 00:10:00 with 30 gives 23:40:00 on the previous day. An absent or
                        // malformed date gives null.
                        String notificationTime = shiftDateTime(eachObject.optString("task_date_time"), eachObject.optInt("reminder"));
                        cv.put("notification_time", notificationTime);
                        // The caller's notify value becomes the read status of every task in the
                        // batch.
                        cv.put("read_status", isNotify);


                        // CHECK FOR RECORD
                        Cursor c = database.rawQuery(
                                "SELECT _id,notification_time FROM daily_task WHERE task_id="
                                        + eachObject.optInt("id"), null);

                        // Set to the existing row's _id or to the newly inserted row id; every map
                        // row below links to it.
                        long primaryKey;
                        // The first column of the query is _id, read by position.
                        if (c.moveToFirst()) { // IF RECORDS FOUND UPDATE THE
                            // ROW
                            primaryKey = c.getLong(0);
                            // When AppUtils.compareDateTimes returns a nonzero value for the
                            // stored and the new notification time, notification_displayed is set
                            // to 1; otherwise that column is left unchanged.
                            if(AppUtils.compareDateTimes(c.getString(c.getColumnIndex("notification_time")),
                                    notificationTime)!=0){
                                // A null stored or new time is passed to compareDateTimes as it
                                // is.
                                cv.put("notification_displayed", 1);
                            }
                            // The row is overwritten by local _id, then all its map rows are
                            // cleared for rebuilding.
                            database.update("daily_task", cv,
                                    "_id=" + primaryKey, null);
                            database.delete("daily_task_contact_map",
                                    "task_map_id=" + primaryKey, null);
                            database.delete(
                                    "daily_task_device_map",
                                    "task_map_id=" + primaryKey, null);
                            // Attachments with is_new other than 0 are not deleted.
                            database.delete(
                                    "daily_task_attachment_map",
                                    "task_map_id="
                                            + primaryKey + " AND is_new=0", null);
                            database.delete("daily_task_location_map",
                                    "task_map_id="
                                            + primaryKey, null);
                            database.delete("daily_task_section_mapping",
                                    "task_map_id="
                                            + primaryKey, null);

                        } else { // IF NO RECORD FOUND CREATE NEW
                            // New tasks also get notification_displayed 1.
                            cv.put("notification_displayed", 1);
                            primaryKey = database.insert("daily_task",
                                    null, cv);
                        }
                        // The cursor is closed before the map inserts.
                        c.close();

                        // contact map

                        JSONArray contact_array = eachObject
                                .optJSONArray("contact");
                        // optJSONArray gives null for an absent key, and length() then throws,
                        // rolling back the whole batch; the device, attachment, location and
                        // section arrays behave the same way.
                        int contact_len = contact_array.length();
                        for (int k = 0; k < contact_len; k++) {
                            JSONObject jObj = contact_array.getJSONObject(k);
                            ContentValues cv_map_contact = new ContentValues();
                            cv_map_contact.put("task_map_id",
                                    primaryKey);
                            cv_map_contact.put(
                                    "task_id",
                                    eachObject.optInt("id"));
                            cv_map_contact.put(
                                    "contact_id",
                                    jObj.optInt("user_id"));
                            database.insert("daily_task_contact_map",
                                    null, cv_map_contact);

                        }

                        // device map
                        JSONArray d_array = eachObject.optJSONArray("device_detail");
                        // Each device becomes one daily_task_device_map row holding both the local
                        // and the server task id.
                        int d_len = d_array.length();
                        for (int j = 0; j < d_len; j++) {

                            JSONObject d_obj = d_array.getJSONObject(j);

                            ContentValues cv_device = new ContentValues();
                            cv_device.put("task_map_id",
                                    primaryKey);
                            cv_device.put("task_id",
                                    eachObject.optInt("id"));
                            cv_device.put("device_id",
                                    d_obj.optInt("device_id"));
                            cv_device.put("device_name",
                                    d_obj.optString("device_name"));
                            cv_device.put("device_type",
                                    d_obj.optInt("device_type"));
                            database.insert("daily_task_device_map",
                                    null, cv_device);

                        }

                        // attachment map
                        JSONArray attachment_array = eachObject.optJSONArray("attachment_detail");
                        // Each attachment becomes one map row marked is_sync 0 and is_new 0, so a
                        // later sync may delete and rebuild it.
                        int a_len = attachment_array.length();

                        for (int k = 0; k < a_len; k++) {
                            JSONObject mMedia_Object = attachment_array.getJSONObject(k);
                            ContentValues cv_media = new ContentValues();

                            cv_media.put("task_map_id",
                                    primaryKey);
                            cv_media.put("task_id",
                                    eachObject.optInt("id"));
                            cv_media.put("attachment",
                                    mMedia_Object.optString("attachment"));
                            cv_media.put("original_attachment",
                                    mMedia_Object.optString("original_attachment"));
                            cv_media.put("attachment_type",
                                    mMedia_Object.optString("attachment_type"));
                            cv_media.put("is_sync", 0);
                            cv_media.put("is_new", 0);
                            // path is stored as a single space for server attachments.
                            cv_media.put("path", " ");
                            database.insert("daily_task_attachment_map",
                                    null, cv_media);

                        }

                        // location array
                        JSONArray taskLoc_array = eachObject.optJSONArray("locations");
                        // Each location becomes one daily_task_location_map row.
                        for (int j = 0; j < taskLoc_array.length(); j++) {
                            JSONObject mJsonObject = taskLoc_array.getJSONObject(j);
                            ContentValues mCVarues = new ContentValues();
                            mCVarues.put("task_map_id", primaryKey);
                            mCVarues.put("task_id", eachObject.optInt("id"));
                            mCVarues.put("location_id", mJsonObject.optInt("location_id"));
                            database.insert("daily_task_location_map", null, mCVarues);
                        }
                        // section array
                        JSONArray taskSections_array = eachObject.optJSONArray("sections");
                        for (int j = 0; j < taskSections_array.length(); j++) {
                            JSONObject mJsonObject = taskSections_array.getJSONObject(j);
                            ContentValues mCVarues = new ContentValues();
                            mCVarues.put("task_map_id", primaryKey);
                            mCVarues.put("task_id", eachObject.optInt("id"));
                            mCVarues.put("section_id", mJsonObject.optInt("section_id"));
                            mCVarues.put("section_name", mJsonObject.optString("section_name"));
                            database.insert("daily_task_section_mapping", null, mCVarues);
                        }
                        // Written once per task, inside the loop, before the transaction is marked
                        // successful.
                        prefs.setDailyTaskLastUpdatedDate(AppUtils.currentDateTime());
                    }
                    // The broadcast is sent before setTransactionSuccessful and endTransaction
                    // run.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(AppConstants.taskListUpdatedAction));
                    // Marked only after every task and map row has been written.
                    database.setTransactionSuccessful();
                }
            }
        } catch (JSONException e) {
            // Both catches only print; either way the transaction ends unmarked and is rolled
            // back.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            DatabaseManager.getInstance().closeDatabase();
            Placeholder.placeholder();
        }

    }

    /**
     * Upserts custom field definitions and rebuilds their options in one transaction, with no
     * statuscode check. Each field's option_array is stored twice: as JSON text in field_gson_data
     * and as one custom_field_options row per option. Any exception, such as an absent
     * option_array, rolls back the whole batch.
     */
    public void saveCustomFields(JSONObject response) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        database.beginTransaction();
        try {

            // optJSONArray gives null for an absent body and length() then throws, caught below.
            JSONArray mBody_Array = response.optJSONArray("body");
            // len is captured once at loop start.
            for (int i = 0, len = mBody_Array.length(); i < len; i++) {
                JSONObject mJsonObject = mBody_Array.optJSONObject(i);
                ContentValues mCv_custom_field = new ContentValues();
                // An absent or non-numeric id reads as 0.
                mCv_custom_field.put("field_id",
                        mJsonObject.optLong("id"));
                mCv_custom_field.put("field_type",
                        mJsonObject.optString("field_type"));
                mCv_custom_field.put("field_name",
                        mJsonObject.optString("field_name"));
                mCv_custom_field.put("header_id",
                        mJsonObject.optString("header_id"));
                mCv_custom_field.put("label_order",
                        mJsonObject.optString("label_order"));
                mCv_custom_field.put("mandatory",
                        mJsonObject.optString("mandatory"));
                mCv_custom_field.put(
                        "show_on_communicator",
                        mJsonObject.optString("show_on_communicator"));
                mCv_custom_field.put("label_deleted",
                        mJsonObject.optInt("label_deleted"));
                mCv_custom_field.put("last_updated_on",
                        mJsonObject.optString("label_updated_on"));
                // getJSONArray throws when option_array is absent; toString stores the array as
                // compact JSON text.
                mCv_custom_field.put("field_gson_data",
                        mJsonObject.getJSONArray("option_array").toString());

                // check for existing ID
                Cursor mCursor = database.rawQuery(
                        "select _id from custom_field_data where field_id='"
                                + mJsonObject.optLong("id") + "'", null);
                // Stays 0 when no stored row has this field id.
                long LocalId = 0;
                // moveToFirst already reports whether a row exists; only the first match is read.
                if (mCursor.moveToFirst() && mCursor.getCount() > 0) {
                    // The _id text is parsed as an int and widened to long.
                    LocalId = Integer.parseInt(mCursor.getString(mCursor.getColumnIndex("_id")));
                }
                mCursor.close();
                // An existing field is updated in place and its options are deleted so they can be
                // rebuilt from option_array.
                if (LocalId > 0) {
                    database.update("custom_field_data", mCv_custom_field, "_id=" + LocalId, null);
                    // Options are deleted by server field id, not by the local row id.
                    database.delete("custom_field_options",
                            "field_id=\""
                                    + mJsonObject.optLong("id") + "\"", null);
                } else {
                    // replace returns the new row id, which links the option rows below; -1 means
                    // the row was rejected.
                    LocalId = database.replace("custom_field_data",
                            null, mCv_custom_field);
                }

                // The same option_array is read again, this time to write one row per option.
                JSONArray mField_Array = mJsonObject.getJSONArray("option_array");

                for (int j = 0; j < mField_Array.length(); j++) {
                    JSONObject mFiledObject = mField_Array.getJSONObject(j);
                    ContentValues mCv_option_data = new ContentValues();
                    mCv_option_data.put("header_id", mJsonObject.optString("header_id"));
                    // local_field_map_id ties each option row to the local field row.
                    mCv_option_data.put("local_field_map_id", LocalId);
                    mCv_option_data.put("field_id", mJsonObject.optLong("id"));
                    mCv_option_data.put("field_type", mJsonObject.optString("field_type"));
                    mCv_option_data.put("field_name", mJsonObject.optString("field_name"));
                    mCv_option_data.put("option_id", mFiledObject.optString("option_id"));
                    mCv_option_data.put("option_name", mFiledObject.optString("option_name"));
                    mCv_option_data.put("option_order", mFiledObject.optString("option_order"));
                    mCv_option_data.put("option_deleted", mFiledObject.optString("option_deleted"));
                    mCv_option_data.put("option_updated_on", mFiledObject.optString("option_updated_on"));
                    database.insert("custom_field_options", null, mCv_option_data);
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            DatabaseManager.getInstance().closeDatabase();
            Placeholder.placeholder();
        }

    }

    /**
     * Sets a daily task's status and marks it is_sync "1" without a transaction, then asks for an
     * upload when online and tells the task list to refresh. Unlike updateTaskStatus, the status
     * match here ignores case and the sync value is fixed.
     */
    public void updateDailyTaskStatus(int localTaskId, String updatedStatus) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ContentValues cv = new ContentValues();
        cv.put("status", updatedStatus);
        // is_sync is always "1" here, regardless of the caller.
        cv.put("is_sync", "1");
        // "deferred" in any case stamps last_deferred_status_on; "completed" in any case stamps
        // last_completed_status_on; other statuses stamp nothing.
        if (updatedStatus.equalsIgnoreCase("Deferred")) {
            cv.put("last_deferred_status_on", AppUtils.currentTimestamp());
        } else if (updatedStatus.equalsIgnoreCase("Completed")) {
            cv.put("last_completed_status_on", AppUtils.currentTimestamp());
        }
        db.update("daily_task", cv, "_id=" + localTaskId, null);
        // The upload broadcast is sent only when AppUtils reports a network connection.
        if (AppUtils.isNetworkConnected(context)) {
            Intent intent = new Intent();
            // This goes through context.sendBroadcast, a system-wide broadcast, not the
            // LocalBroadcastManager used for the list refresh.
            intent.setAction("com.iss.admin.action.START_TASK_UPLOAD");
            context.sendBroadcast(intent);
        }
        // The local refresh broadcast is sent whether or not the device is online.
        Intent intent = new Intent(AppConstants.taskListUpdatedAction);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        // The handle is released only after both broadcasts have been sent.
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" timestamp, subtracts the given minutes and formats it back in
     * the same pattern: 08:30:00 shifted by 45 becomes 07:45:00 on the same day. A negative count
     * shifts the time later.
     */
    public String shiftDateTime(String TimeStamp, int minuteToShiftRearward) {
        Calendar calendar = Calendar.getInstance();
        String updatedTimeStamp;
        try {
            // The pattern is used both to parse and to format, in the device's default time zone.
            SimpleDateFormat f=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            calendar.setTime(f.parse(TimeStamp));
            // Calendar.add carries across hours and days, so subtracting 90 minutes from 01:00:00
            // lands at 23:30:00 on the previous day.
            calendar.add(Calendar.MINUTE, -minuteToShiftRearward);
            updatedTimeStamp = f.format(calendar.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
            // An unparsable string, including the empty string optString gives for an absent key,
            // yields null.
            updatedTimeStamp = null;
        }
        return updatedTimeStamp;
    }

    /**
     * Reports whether incidentMedia already has a row with this attachment name for the given
     * local incident id. It opens and closes its own handle, so it can run while a caller's
     * transaction is open on another open/close pair; any exception is printed and yields false.
     */
    public boolean hasMedia(long incident_uid, String attachment_name) {
        boolean has_rows = false;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = DatabaseManager.getInstance().openDatabase();
            // The incident id is concatenated; the attachment name is bound.
            String query = "select media_id from incidentMedia where attachment=? AND incident_map_id="
                    + incident_uid;
            // An attachment name of null would be rejected by the bind, so the catch returns
            // false.
            cursor = db.rawQuery(query, new String[]{attachment_name});
            cursor.moveToFirst();
            // Any count of one or more means the attachment is already stored.
            if (cursor.getCount() > 0) {
                has_rows = true;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The handle is released on every path, including after an exception.
            DatabaseManager.getInstance().closeDatabase();
        }
        return has_rows;
    }

    /**
     * Runs SQL that has no bind placeholders.
     */
    public boolean hasRows(String SQL) {
        return hasRows(SQL, null);
    }

    /**
     * Returns true when the query yields at least one row. It opens and closes its own handle. An
     * exception is printed and returns false, which callers such as the witness, police and
     * medical checks treat as "no row" and then insert.
     */
    private boolean hasRows(String SQL, String[] selectionArgs) {
        boolean has_rows = false;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = DatabaseManager.getInstance().openDatabase();
            // Placeholders in SQL are filled from selectionArgs in order; null means none.
            cursor = db.rawQuery(SQL, selectionArgs);
            cursor.moveToFirst();
            // Only the count is checked; row contents are never read.
            if (cursor.getCount() > 0) {
                has_rows = true;
            }
            cursor.close();
        } catch (Exception e) {
            // A failing query, such as a bad table name, lands here and yields false.
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        // False when the query found nothing or failed.
        return has_rows;
    }

    /**
     * Replaces all contact emails with the body's list, with no statuscode check and no
     * transaction. An empty body leaves the existing rows untouched. Field values are read with
     * getString, so an entry missing any required key throws partway through: the earlier delete
     * and the rows inserted so far stay in the table.
     */
    public void saveContactEmails(JSONObject response) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            // An absent body throws before anything is deleted.
            JSONArray dataArray = response.getJSONArray("body");
            // The table is cleared only when the body has at least one contact.
            if (dataArray.length() > 0) {
                // A null where clause deletes every row.
                database.delete("contact_emails", null, null);
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject dataObject = dataArray.getJSONObject(i);
                    ContentValues contentValues = new ContentValues();

                    // The server id is written into both _server_id and email_contact_id.
                    contentValues.put("_server_id", dataObject.getString("id"));
                    contentValues.put("name", dataObject.getString("name"));
                    contentValues.put("email", dataObject.getString("email"));
                    // user_device_id comes from preferences and is the same for every row.
                    contentValues.put("user_device_id", prefs.getDeviceId());
                    contentValues.put("email_contact_id", dataObject.getString("id"));
                    contentValues.put("last_updated_on", dataObject.getString("last_updated_on"));
                    contentValues.put("count_permission", dataObject.getString("count_permission"));
                    contentValues.put("ims_admin", dataObject.getString("ims_admin"));
                    contentValues.put("is_acc_super_admin", dataObject.getString("is_account_super_admin"));
                    contentValues.put("available_status", dataObject.getString("available_status"));
                    // display_on_device is the only optional field here and defaults to "1" when
                    // absent.
                    contentValues.put("display_on_device", dataObject.optString("display_on_device", "1"));
                    contentValues.put("deleted", dataObject.getString("deleted"));
                    database.insert("contact_emails", null,
                            contentValues);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
            Placeholder.placeholder();
        }

    }

}
