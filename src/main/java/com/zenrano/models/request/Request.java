/*
 * Holds one service request as a Gson-mapped model and moves it between the local SQLite request
 * table and four child tables (media, device assignments, assignments, reported-via).
 * getAllDataFromId reads one request row by its local _id and fills the four lists through helper
 * objects keyed by that same _id. saveCopyOfRequestDetails inserts a new request row, then child
 * rows that point back to it through request_map_id, all inside one transaction.
 * deleteRequestMappingTables removes those child rows using a database the caller has already
 * opened. equals and hashCode compare only a fixed subset of content fields, leaving out ids,
 * status and most timestamps.
 */
package com.zenrano.models.request;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.util.TrimmedEqualsBuilder;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Request implements Serializable {

    private static final String TAG = Request.class.getSimpleName();

    @SerializedName("account_id")
    private String accountId;
    /**
     * Server-side id, public and also reachable through getId and setId. getAllDataFromId fills it
     * from the request_id column. It is not the local _id that the child tables use as
     * request_map_id.
     */
    @SerializedName("id")
    public String id;
    @SerializedName("request_number")
    public String requestNumber;
    /**
     * Loaded from and saved to the status_id column, not a column named status.
     */
    @SerializedName("status")
    private String status;
    @SerializedName("event_id")
    private String eventId;
    @SerializedName("event_marker_id")
    private String eventMarkerId;
    /**
     * Stored in the request_type_id column, and one of the fields that equals and hashCode
     * compare.
     */
    @SerializedName("request_type")
    private String requestType;
    private String strRequest;
    @SerializedName("show_in_request_queue")
    private String showInRequestQueue;
    @SerializedName("how_many")
    private String howMany;
    @SerializedName("dept_assigned_to")
    private String deptAssignedTo;
    @SerializedName("dept_reporting")
    private String deptReporting;
    @SerializedName("created_from")
    private String createdFrom;
    @SerializedName("person_reporting")
    private String personReporting;
    @SerializedName("priority_id")
    private String priorityId;
    /**
     * Kept in the priority column. priorityId beside it is neither read nor written by the
     * database methods here.
     */
    @SerializedName("priority_level")
    private String priorityLevel;
    @SerializedName("device_name")
    private String deviceName;
    @SerializedName("requested_time")
    private String requestedTime;
    @SerializedName("deleted_time")
    private String deletedTime;
    @SerializedName("dispatched_time")
    private String dispatchedTime;
    @SerializedName("completed_time")
    private String completedTime;
    @SerializedName("dropoff_location")
    private String dropoffLocation;
    /**
     * Holds the value of the location_id column. The human-readable value from the location column
     * goes to locationName instead, so the two must not be swapped when mapping columns.
     */
    @SerializedName("location")
    private String location;
    @SerializedName("section")
    private String section;
    @SerializedName("dropoff_section")
    private String dropoffSection;
    @SerializedName("seat")
    private String seat;
    @SerializedName("dropoff_seat")
    private String dropoffSeat;
    @SerializedName("row")
    private String row;
    @SerializedName("dropoff_row")
    private String dropoffRow;
    @SerializedName("notes")
    private String notes;
    @SerializedName("updated_on")
    private String updatedOn;
    /**
     * Mapped to the strike column in both getAllDataFromId and saveCopyOfRequestDetails.
     */
    @SerializedName("deleted")
    private String deleted;
    @SerializedName("updated_by")
    private String updatedBy;
    @SerializedName("phone_no")
    private String phoneNo;
    @SerializedName("created_on")
    private String createdOn;
    @SerializedName("request_for_whom")
    private String requestForWhom;
    /**
     * The database methods put the createdby_id column into createdBy, not into this field, so
     * this field is set only by Gson or by direct setter calls.
     */
    @SerializedName("createdby_id")
    private String createdbyId;
    @SerializedName("device")
    private String device;
    @SerializedName("facility_id")
    private String facilityId;
    @SerializedName("created_by")
    private String createdBy;
    @SerializedName("last_updated_on_with_timezone")
    private String lastUpdatedOnWithTimezone;
    /**
     * String flag read from and written to is_new_draft. It is separate from the int is_draft
     * below, which is read with getInt.
     */
    private String isNewDraft;
    /**
     * Public int read from the is_draft column. saveCopyOfRequestDetails writes this object's own
     * value, not the value on the request passed to it.
     */
    public int is_draft;

    @SerializedName("device_request_uniq_id")
    private String deviceRequestUniqId;
    /**
     * Local copy of last_updated_on, with no JSON mapping. It is distinct from
     * lastUpdatedOnWithTimezone, and saveCopyOfRequestDetails does not write it.
     */
    private String lastUpdatedOn;

    /**
     * The four lists start as null and stay null until Gson, a setter or getAllDataFromId fills
     * them. saveCopyOfRequestDetails calls size() on each one, so a null list there aborts the
     * whole save.
     */
    @SerializedName("media")
    private List<RequestMedia> media = null;
    @SerializedName("reported_via")
    private List<RequestReportedVia> reportedVia = null;
    @SerializedName("assignedto")
    private List<RequestAssignedTo> assignedTo = null;
    @SerializedName("deviceassignedto")
    private List<RequestDeviceAssignedTo> deviceassignedto = null;
    private String requestedBy;
    /**
     * Display names held next to the ids above. locationName and sectionName come from the
     * location and section columns, and the dropoff names come from drop_off_location_name and
     * drop_off_section_name.
     */
    private String locationName, sectionName, dropoffLocationName, dropoffSectionName;
    /**
     * Not read by getAllDataFromId. saveCopyOfRequestDetails ignores it and always writes "1" to
     * the is_sync column.
     */
    private String is_sync;


    /**
     * Read from seen_flag by getAllDataFromId but not written by saveCopyOfRequestDetails.
     */
    private String seenFlag;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRequestNumber() {
        return requestNumber;
    }

    public void setRequestNumber(String requestNumber) {
        this.requestNumber = requestNumber;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getEventMarkerId() {
        return eventMarkerId;
    }

    public void setEventMarkerId(String eventMarkerId) {
        this.eventMarkerId = eventMarkerId;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public String getShowInRequestQueue() {
        return showInRequestQueue;
    }

    public void setShowInRequestQueue(String showInRequestQueue) {
        this.showInRequestQueue = showInRequestQueue;
    }

    public String getHowMany() {
        return howMany;
    }

    public void setHowMany(String howMany) {
        this.howMany = howMany;
    }

    public String getDeptAssignedTo() {
        return deptAssignedTo;
    }

    public void setDeptAssignedTo(String deptAssignedTo) {
        this.deptAssignedTo = deptAssignedTo;
    }

    public String getDeptReporting() {
        return deptReporting;
    }

    public void setDeptReporting(String deptReporting) {
        this.deptReporting = deptReporting;
    }

    public String getCreatedFrom() {
        return createdFrom;
    }

    public void setCreatedFrom(String createdFrom) {
        this.createdFrom = createdFrom;
    }

    public String getPersonReporting() {
        return personReporting;
    }

    public void setPersonReporting(String personReporting) {
        this.personReporting = personReporting;
    }

    public String getPriorityId() {
        return priorityId;
    }

    public void setPriorityId(String priorityId) {
        this.priorityId = priorityId;
    }

    public String getPriorityLevel() {
        return priorityLevel;
    }

    public void setPriorityLevel(String priorityLevel) {
        this.priorityLevel = priorityLevel;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getRequestedTime() {
        return requestedTime;
    }

    public void setRequestedTime(String requestedTime) {
        this.requestedTime = requestedTime;
    }

    public String getDeletedTime() {
        return deletedTime;
    }

    public void setDeletedTime(String deletedTime) {
        this.deletedTime = deletedTime;
    }

    public String getDispatchedTime() {
        return dispatchedTime;
    }

    public void setDispatchedTime(String dispatchedTime) {
        this.dispatchedTime = dispatchedTime;
    }

    public String getCompletedTime() {
        return completedTime;
    }

    public void setCompletedTime(String completedTime) {
        this.completedTime = completedTime;
    }

    public String getDropoffLocation() {
        return dropoffLocation;
    }

    public void setDropoffLocation(String dropoffLocation) {
        this.dropoffLocation = dropoffLocation;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public String getDropoffSection() {
        return dropoffSection;
    }

    public void setDropoffSection(String dropoffSection) {
        this.dropoffSection = dropoffSection;
    }

    public String getSeat() {
        return seat;
    }

    public void setSeat(String seat) {
        this.seat = seat;
    }

    public String getDropoffSeat() {
        return dropoffSeat;
    }

    public void setDropoffSeat(String dropoffSeat) {
        this.dropoffSeat = dropoffSeat;
    }

    public String getRow() {
        return row;
    }

    public void setRow(String row) {
        this.row = row;
    }

    public String getDropoffRow() {
        return dropoffRow;
    }

    public void setDropoffRow(String dropoffRow) {
        this.dropoffRow = dropoffRow;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getDeviceRequestUniqId() {
        return deviceRequestUniqId;
    }

    public void setDeviceRequestUniqId(String deviceRequestUniqId) {
        this.deviceRequestUniqId = deviceRequestUniqId;
    }

    public String getUpdatedOn() {
        return updatedOn;
    }

    public void setUpdatedOn(String updatedOn) {
        this.updatedOn = updatedOn;
    }

    public String getDeleted() {
        return deleted;
    }

    public void setDeleted(String deleted) {
        this.deleted = deleted;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
    }

    public String getRequestForWhom() {
        return requestForWhom;
    }

    public void setRequestForWhom(String requestForWhom) {
        this.requestForWhom = requestForWhom;
    }

    public String getCreatedbyId() {
        return createdbyId;
    }

    public void setCreatedbyId(String createdbyId) {
        this.createdbyId = createdbyId;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getFacilityId() {
        return facilityId;
    }

    public void setFacilityId(String facilityId) {
        this.facilityId = facilityId;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getLastUpdatedOnWithTimezone() {
        return lastUpdatedOnWithTimezone;
    }

    public void setLastUpdatedOnWithTimezone(String lastUpdatedOnWithTimezone) {
        this.lastUpdatedOnWithTimezone = lastUpdatedOnWithTimezone;
    }

    public String getIsNewDraft() {
        return isNewDraft;
    }

    public void setIsNewDraft(String isNewDraft) {
        this.isNewDraft = isNewDraft;
    }

    public List<RequestMedia> getMedia() {
        return media;
    }

    public void setMedia(List<RequestMedia> media) {
        this.media = media;
    }

    public List<RequestReportedVia> getReportedVia() {
        return reportedVia;
    }

    public void setReportedVia(List<RequestReportedVia> reportedVia) {
        this.reportedVia = reportedVia;
    }

    public List<RequestAssignedTo> getAssignedTo() {
        return assignedTo;
    }

    public void setAssignedTo(List<RequestAssignedTo> assignedTo) {
        this.assignedTo = assignedTo;
    }

    public List<RequestDeviceAssignedTo> getDeviceassignedto() {
        return deviceassignedto;
    }

    public void setDeviceassignedto(List<RequestDeviceAssignedTo> deviceassignedto) {
        this.deviceassignedto = deviceassignedto;
    }

    public String getRequestedBy() {
        return requestedBy;
    }

    public void setRequestedBy(String requestedBy) {
        this.requestedBy = requestedBy;
    }

    /**
     * Returns strRequest; the getter and setter names leave out the str prefix.
     */
    public String getRequest() {
        return strRequest;
    }

    public void setRequest(String request) {
        this.strRequest = request;
    }

    public String getLocationName() {
        return locationName;
    }

    /**
     * Despite the parameter name, this sets locationName (the location column), not the location
     * field (location_id).
     */
    public void setLocationName(String location) {
        this.locationName = location;
    }

    public String getSectionName() {
        return sectionName;
    }

    public void setSectionName(String section) {
        this.sectionName = section;
    }

    public String getDropoffLocationName() {
        return dropoffLocationName;
    }

    public void setDropoffLocationName(String drop_off_location) {
        this.dropoffLocationName = drop_off_location;
    }

    public String getDropoffSectionName() {
        return dropoffSectionName;
    }

    public void setDropoffSectionName(String drop_off_section) {
        this.dropoffSectionName = drop_off_section;
    }

    public String getIs_sync() {
        return is_sync;
    }

    public void setIs_sync(String is_sync) {
        this.is_sync = is_sync;
    }

    public String getSeenFlag() {
        return seenFlag;
    }

    public void setSeenFlag(String seenFlag) {
        this.seenFlag = seenFlag;
    }

    public String getLastUpdatedOn() {
        return lastUpdatedOn;
    }

    public void setLastUpdatedOn(String lastUpdatedOn) {
        this.lastUpdatedOn = lastUpdatedOn;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // Request, even with identical fields.
        if (o == null || getClass() != o.getClass()) return false;
        Request request = (Request) o;
        // Compares sixteen string fields plus the media list through TrimmedEqualsBuilder. id,
        // requestNumber, status and the other timestamps are left out, so two rows that differ
        // only in server id or status can compare equal. The field set must stay in step with
        // hashCode below.
        return new TrimmedEqualsBuilder().append(eventMarkerId, request.eventMarkerId).append(requestType, request.requestType).append(howMany, request.howMany)
                .append(deptAssignedTo, request.deptAssignedTo).append(requestedTime, request.requestedTime).append(dropoffLocation, request.dropoffLocation).append(location, request.location)
                .append(section, request.section).append(dropoffSection, request.dropoffSection).append(seat, request.seat).append(dropoffSeat, request.dropoffSeat).append(row, request.row).append(dropoffRow, request.dropoffRow)
                .append(notes, request.notes).append(phoneNo, request.phoneNo).append(requestForWhom, request.requestForWhom)
                .append(media, request.media).isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same sixteen strings as equals, each passed through trimToEmpty. Because of
        // that, null, "" and "  " all hash as "", and " 5" hashes the same as "5". The media list
        // is appended as-is, so its part of the hash comes from List.hashCode over each
        // RequestMedia's own hashCode. The seeds 17 and 37 must be odd for HashCodeBuilder.
        return new org.apache.commons.lang3.builder.HashCodeBuilder(17, 37).append(StringUtils.trimToEmpty(eventMarkerId)).append(StringUtils.trimToEmpty(requestType)).append(StringUtils.trimToEmpty(howMany)).append(StringUtils.trimToEmpty(deptAssignedTo)).append(StringUtils.trimToEmpty(requestedTime)).append(StringUtils.trimToEmpty(dropoffLocation))
                .append(StringUtils.trimToEmpty(location)).append(StringUtils.trimToEmpty(section)).append(StringUtils.trimToEmpty(dropoffSection)).append(StringUtils.trimToEmpty(seat)).append(StringUtils.trimToEmpty(dropoffSeat)).append(StringUtils.trimToEmpty(row)).append(StringUtils.trimToEmpty(dropoffRow)).append(StringUtils.trimToEmpty(notes)).append(StringUtils.trimToEmpty(phoneNo)).append(StringUtils.trimToEmpty(requestForWhom)).append(media).toHashCode();
    }

    /**
     * Builds a Request from the local row whose _id equals requestMappingId. It returns null when
     * no row matches. Most fields map one column to one setter, but several column names differ
     * from the field names, and the four lists are loaded by separate helper calls keyed by the
     * same _id.
     */
    public static Request getAllDataFromId(long requestMappingId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Request requestObj = null;
        try {
            // The id is concatenated into the SQL as a long, and only the first row the cursor
            // yields is read.
            Cursor cursor = db.rawQuery("select * from request" + " where _id=" + requestMappingId, null);
            // With no matching row, requestObj stays null and that null is returned after the
            // database is closed.
            if (cursor.moveToFirst()) {
                // The object is created before any column is read. If a later getString throws,
                // the catch block runs and the partly filled object is still returned, not null.
                requestObj = new Request();
                requestObj.setAccountId(cursor.getString(cursor.getColumnIndex("account_id")));
                requestObj.setEventId(cursor.getString(cursor.getColumnIndex("event_id")));
                requestObj.setFacilityId(cursor.getString(cursor.getColumnIndex("facility_id")));
                // request_id holds the server id, while the _id used in the query is the local row
                // key.
                requestObj.setId(cursor.getString(cursor.getColumnIndex("request_id")));
                requestObj.setRequestNumber(cursor.getString(cursor.getColumnIndex("request_number")));
                requestObj.setRequestType(cursor.getString(cursor.getColumnIndex("request_type_id")));
                requestObj.setStatus(cursor.getString(cursor.getColumnIndex("status_id")));
                requestObj.setCreatedOn(cursor.getString(cursor.getColumnIndex("created_on")));
                requestObj.setCreatedFrom(cursor.getString(cursor.getColumnIndex("created_from")));
                // The createdby_id column goes into createdBy, not createdbyId.
                requestObj.setCreatedBy(cursor.getString(cursor.getColumnIndex("createdby_id")));
                requestObj.setRequestedTime(cursor.getString(cursor.getColumnIndex("requested_time")));
                requestObj.setDispatchedTime(cursor.getString(cursor.getColumnIndex("dispatched_time")));
                requestObj.setCompletedTime(cursor.getString(cursor.getColumnIndex("completed_time")));
                requestObj.setDeletedTime(cursor.getString(cursor.getColumnIndex("deleted_time")));
                requestObj.setPriorityLevel(cursor.getString(cursor.getColumnIndex("priority")));
                requestObj.setShowInRequestQueue(cursor.getString(cursor.getColumnIndex("show_in_request_queue")));
                requestObj.setRequestForWhom(cursor.getString(cursor.getColumnIndex("for_whom")));
                requestObj.setPhoneNo(cursor.getString(cursor.getColumnIndex("phone_no")));
                requestObj.setHowMany(cursor.getString(cursor.getColumnIndex("how_many")));
                requestObj.setDeptAssignedTo(cursor.getString(cursor.getColumnIndex("department_assigned_id")));
                requestObj.setDeptReporting(cursor.getString(cursor.getColumnIndex("reported_via_department")));
                requestObj.setPersonReporting(cursor.getString(cursor.getColumnIndex("person_reporting")));
                requestObj.setNotes(cursor.getString(cursor.getColumnIndex("notes")));
                requestObj.setEventMarkerId(cursor.getString(cursor.getColumnIndex("event_marker_id")));
                requestObj.setLocation(cursor.getString(cursor.getColumnIndex("location_id")));
                // Column name is camel-case sectionId, unlike the snake_case drop_off_section_id
                // below.
                requestObj.setSection(cursor.getString(cursor.getColumnIndex("sectionId")));
                requestObj.setRow(cursor.getString(cursor.getColumnIndex("row")));
                requestObj.setSeat(cursor.getString(cursor.getColumnIndex("seat")));
                requestObj.setDropoffLocation(cursor.getString(cursor.getColumnIndex("drop_off_location_id")));
                requestObj.setDropoffSection(cursor.getString(cursor.getColumnIndex("drop_off_section_id")));
                requestObj.setDropoffRow(cursor.getString(cursor.getColumnIndex("drop_off_row")));
                requestObj.setDropoffSeat(cursor.getString(cursor.getColumnIndex("drop_off_seat")));
                // strike holds the deleted flag.
                requestObj.setDeleted(cursor.getString(cursor.getColumnIndex("strike")));
                requestObj.setDeviceRequestUniqId(cursor.getString(cursor.getColumnIndex("device_request_uniq_id")));
                requestObj.setRequest(cursor.getString(cursor.getColumnIndex("request")));
                requestObj.setRequestedBy(cursor.getString(cursor.getColumnIndex("requested_by")));
                // The location and section columns hold names, not ids; the ids came from
                // location_id and sectionId above.
                requestObj.setLocationName(cursor.getString(cursor.getColumnIndex("location")));
                requestObj.setSectionName(cursor.getString(cursor.getColumnIndex("section")));
                requestObj.setDropoffLocationName(cursor.getString(cursor.getColumnIndex("drop_off_location_name")));
                requestObj.setDropoffSectionName(cursor.getString(cursor.getColumnIndex("drop_off_section_name")));
                requestObj.setSeenFlag(cursor.getString(cursor.getColumnIndex("seen_flag")));
                requestObj.setLastUpdatedOn(cursor.getString(cursor.getColumnIndex("last_updated_on")));

                // Read as int, while is_new_draft on the next line is read as a string.
                requestObj.is_draft = cursor.getInt(cursor.getColumnIndex("is_draft"));
                requestObj.setIsNewDraft(cursor.getString(cursor.getColumnIndex("is_new_draft")));

                // Each child list is looked up by the local request _id, which is the same value
                // saveCopyOfRequestDetails stores in request_map_id.
                requestObj.setMedia(new RequestMedia().getRequestMediaData(requestMappingId));
                requestObj.setAssignedTo(new RequestAssignedTo().getRequestAssignedTo(requestMappingId));
                requestObj.setDeviceassignedto(new RequestDeviceAssignedTo().getRequestDeviceAssignedTo(requestMappingId));
                requestObj.setReportedVia(new RequestReportedVia().getRequestReportedVia(requestMappingId));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on success, empty result and exception alike, so each openDatabase in this
            // method is matched by one closeDatabase.
            DatabaseManager.getInstance().closeDatabase();
        }
        return requestObj;

    }

    /**
     * Inserts requestDetailObj as a new request row and never updates an existing one, so calling
     * it twice creates two rows with different _id values. Its child lists are then copied into
     * the four child tables, linked to the new _id. It writes most of the columns that
     * getAllDataFromId reads back, but not seen_flag or last_updated_on.
     */
    public void saveCopyOfRequestDetails(Request requestDetailObj) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // The parent insert and every child insert share this transaction, so either all rows are
        // kept or, after any exception, none are.
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("account_id", requestDetailObj.getAccountId());
            values.put("event_id", requestDetailObj.getEventId());
            values.put("facility_id", requestDetailObj.getFacilityId());
            values.put("request_id", requestDetailObj.getId());
            values.put("request_number", requestDetailObj.getRequestNumber());
            values.put("request_type_id", requestDetailObj.getRequestType());
            values.put("request", requestDetailObj.getRequest());
            values.put("status_id", requestDetailObj.getStatus());
            values.put("created_on", requestDetailObj.getCreatedOn());
            values.put("created_from", requestDetailObj.getCreatedFrom());
            values.put("createdby_id", requestDetailObj.getCreatedBy());
            values.put("requested_time", requestDetailObj.getRequestedTime());
            values.put("dispatched_time", requestDetailObj.getDispatchedTime());
            values.put("completed_time", requestDetailObj.getCompletedTime());
            values.put("deleted_time", requestDetailObj.getDeletedTime());
            values.put("priority", requestDetailObj.getPriorityLevel());
            values.put("show_in_request_queue", requestDetailObj.getShowInRequestQueue());
            values.put("for_whom", requestDetailObj.getRequestForWhom());
            values.put("phone_no", requestDetailObj.getPhoneNo());
            values.put("how_many", requestDetailObj.getHowMany());
            values.put("department_assigned_id", requestDetailObj.getDeptAssignedTo());
            values.put("reported_via_department", requestDetailObj.getDeptReporting());
            values.put("person_reporting", requestDetailObj.getPersonReporting());
            values.put("requested_by", requestDetailObj.getRequestedBy());
            values.put("notes", requestDetailObj.getNotes());
            values.put("event_marker_id", requestDetailObj.getEventMarkerId());
            values.put("location_id", requestDetailObj.getLocation());
            values.put("sectionId", requestDetailObj.getSection());
            values.put("location", requestDetailObj.getLocationName());
            values.put("section", requestDetailObj.getSectionName());
            values.put("row", requestDetailObj.getRow());
            values.put("seat", requestDetailObj.getSeat());
            values.put("drop_off_location_id", requestDetailObj.getDropoffLocation());
            values.put("drop_off_section_id", requestDetailObj.getDropoffSection());
            values.put("drop_off_location_name", requestDetailObj.getDropoffLocationName());
            values.put("drop_off_section_name", requestDetailObj.getDropoffSectionName());
            values.put("drop_off_row", requestDetailObj.getDropoffRow());
            values.put("drop_off_seat", requestDetailObj.getDropoffSeat());
            values.put("strike", requestDetailObj.getDeleted());
            // Every saved copy is marked as synced, whatever the source object's is_sync value.
            values.put("is_sync", "1");
            values.put("device_request_uniq_id", requestDetailObj.getDeviceRequestUniqId());

            // This is the one column taken from this receiver rather than from requestDetailObj;
            // the caller's own is_draft decides the stored value.
            values.put("is_draft", is_draft);
            values.put("is_new_draft", requestDetailObj.getIsNewDraft());
            // insert returns the new row's _id. That value becomes request_map_id in every child
            // row below, and getAllDataFromId later needs it to find them.
            long requestMappingId = db.insert("request", null, values);
            // Media
            List<RequestMedia> mediaList = requestDetailObj.getMedia();
            // A null media list throws here. The exception is caught below,
            // setTransactionSuccessful is skipped, and the parent row inserted above is rolled
            // back as well. An empty list simply inserts no media rows.
            for (int k = 0; k < mediaList.size(); k++) {
                RequestMedia mediaObj = mediaList.get(k);
                values = new ContentValues();
                values.put("media_server_id", mediaObj.getMediaServerID());
                values.put("request_id", mediaObj.getRequestId());
                values.put("request_no", mediaObj.getRequestNo());
                values.put("request_device_unique_id", mediaObj.getRequestDeviceUniqueId());
                values.put("request_map_id", requestMappingId);
                // media_server_name takes the attachment's original name, while media_name on the
                // next line takes the attachment value itself.
                values.put("media_server_name", mediaObj.getAttachmentOriginalName());
                values.put("media_name", mediaObj.getAttachment());
                values.put("media_type", mediaObj.getAttachmentType());
                values.put("path", mediaObj.getPath());
                values.put("is_sync", mediaObj.getIsSync());
                values.put("is_new", mediaObj.getIsNew());
                values.put("is_deleted", mediaObj.getIsDeleted());
                values.put("is_updated", mediaObj.getIsUpdated());
                values.put("upload_status", mediaObj.getUploadStatus());

                // Every copied media row is stored as a draft (is_draft = 1), whatever the value
                // on the request row.
                values.put("is_draft", 1);
                db.insert("request_media", null, values);
            }
            // Device Assigned To
            List<RequestDeviceAssignedTo> deviceAssignToList = requestDetailObj.getDeviceassignedto();
            for (int k = 0; k < deviceAssignToList.size(); k++) {
                RequestDeviceAssignedTo deviceAssignToObj = deviceAssignToList.get(k);
                values = new ContentValues();
                values.put("request_map_id", requestMappingId);
                values.put("device_id", deviceAssignToObj.getDeviceId());
                values.put("device_type", deviceAssignToObj.getDeviceType());
                values.put("device_name", deviceAssignToObj.getDeviceName());
                db.insert("request_device_assignedto", null, values);
            }
            // Assigned To
            List<RequestAssignedTo> assignToList = requestDetailObj.getAssignedTo();
            for (int k = 0; k < assignToList.size(); k++) {
                RequestAssignedTo assignToObj = assignToList.get(k);
                values = new ContentValues();
                values.put("request_map_id", requestMappingId);
                values.put("assignedto_map_id", assignToObj.getAssignedtoMapId());
                values.put("assigned_to_id", assignToObj.getAssignedToId());
                values.put("assigned_to_type", assignToObj.getAssignedToType());
                db.insert("request_assigned_to", null, values);
            }

            // Reported Via
            List<RequestReportedVia> reportedViasList = requestDetailObj.getReportedVia();
            for (int k = 0; k < reportedViasList.size(); k++) {
                RequestReportedVia reportedViasObj = reportedViasList.get(k);
                values = new ContentValues();
                values.put("request_map_id", requestMappingId);
                values.put("reported_via_map_id", reportedViasObj.getReportedViaMapId());
                values.put("reported_via_id", reportedViasObj.getReportedViaId());
                db.insert("request_reported_via", null, values);
            }
            // Reached only when all inserts finished without throwing; it marks the transaction
            // for commit.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            // endTransaction commits only if setTransactionSuccessful was called and otherwise
            // rolls back. It must run before closeDatabase releases the connection.
            db.endTransaction();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Deletes the media, reported-via and assignment rows mapped to the given request row.
     */
    public void deleteRequestMappingTables(long requestMapId, SQLiteDatabase db) {
        // Works on the caller's db and neither opens, closes nor starts a transaction. The caller
        // owns that connection and decides whether these four deletes are atomic. Along with the
        // three kinds of row named above, the fourth delete also clears request_device_assignedto.
        db.delete("request_media", "request_map_id=" + requestMapId, null);
        db.delete("request_reported_via", "request_map_id=" + requestMapId, null);
        db.delete("request_assigned_to", "request_map_id=" + requestMapId, null);
        db.delete("request_device_assignedto", "request_map_id=" + requestMapId, null);

    }


}
