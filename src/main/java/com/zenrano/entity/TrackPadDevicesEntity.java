/*
 * Holds one trackpad device record and moves it between the trackpad_devices table and objects.
 * getContentValues writes the scalar fields as a row, and parseCursor reads the same columns back.
 * On both sides, updated_on is stored under the last_updated_on column. The facilities list is
 * mapped by Gson from the facilities JSON key, and it is neither written to nor read from the
 * table.
 */
package com.zenrano.entity;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.SerializedName;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.models.TrackPadDevicesFacilityMapping;

import java.io.Serializable;
import java.util.ArrayList;

public class TrackPadDevicesEntity implements Serializable {

    /**
     * Every scalar field, including flags such as availability, device_status and is_deleted, is a
     * String and is stored as text.
     */
    private String id;
    private String availability;
    private String device_type;
    private String device_name;
    private String administrator;
    private String assigned_to;
    private String assigned_to_name;
    private String description;
    private String device_status;
    private String is_deleted;
    private String updated_on;
    private String last_online;

    /**
     * Starts as an empty list; the setter can replace it with any list, including null.
     */
    @SerializedName("facilities")
    private ArrayList<TrackPadDevicesFacilityMapping> trackpadFacilityEntities = new ArrayList<>();

    /**
     * Column names here must match the ones parseCursor reads, including last_updated_on for
     * updated_on.
     */
    public ContentValues getContentValues() {

        ContentValues values = new ContentValues();

        values.put("id", this.id);
        values.put("availability", this.availability);
        values.put("device_type", this.device_type);
        values.put("device_name", this.device_name);
        values.put("administrator", this.administrator);
        values.put("assigned_to", this.assigned_to);
        values.put("assigned_to_name", this.assigned_to_name);
        values.put("description", this.description);
        values.put("device_status", this.device_status);
        values.put("is_deleted", this.is_deleted);
        values.put("last_updated_on", this.updated_on);
        values.put("last_online", this.last_online);

        return values;
    }

    /**
     * Reads the cursor's current row by column name, so the caller must position the cursor first.
     * If a column is missing or a read throws, the exception is printed. The entity is then
     * returned with the fields set before the failure, and the rest stay null.
     */
    private static TrackPadDevicesEntity parseCursor(Cursor cursor) {
        TrackPadDevicesEntity trackPadDevicesEntity = new TrackPadDevicesEntity();

        try {
            trackPadDevicesEntity.setId(cursor.getString(cursor.getColumnIndex("id")));
            trackPadDevicesEntity.setAvailability(cursor.getString(cursor.getColumnIndex("availability")));
            trackPadDevicesEntity.setDevice_type(cursor.getString(cursor.getColumnIndex("device_type")));
            trackPadDevicesEntity.setDevice_name(cursor.getString(cursor.getColumnIndex("device_name")));
            trackPadDevicesEntity.setAdministrator(cursor.getString(cursor.getColumnIndex("administrator")));
            trackPadDevicesEntity.setAssigned_to(cursor.getString(cursor.getColumnIndex("assigned_to")));
            trackPadDevicesEntity.setAssigned_to_name(cursor.getString(cursor.getColumnIndex("assigned_to_name")));
            trackPadDevicesEntity.setDescription(cursor.getString(cursor.getColumnIndex("description")));
            trackPadDevicesEntity.setDevice_status(cursor.getString(cursor.getColumnIndex("device_status")));
            trackPadDevicesEntity.setIs_deleted(cursor.getString(cursor.getColumnIndex("is_deleted")));
            trackPadDevicesEntity.setUpdated_on(cursor.getString(cursor.getColumnIndex("last_updated_on")));
            trackPadDevicesEntity.setLast_online(cursor.getString(cursor.getColumnIndex("last_online")));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return trackPadDevicesEntity;
    }

    public ArrayList<TrackPadDevicesFacilityMapping> getTrackpadFacilityEntities() {
        return trackpadFacilityEntities;
    }

    public void setTrackpadFacilityEntities(ArrayList<TrackPadDevicesFacilityMapping> trackpadFacilityEntities) {
        this.trackpadFacilityEntities = trackpadFacilityEntities;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAvailability() {
        return availability;
    }

    public void setAvailability(String availability) {
        this.availability = availability;
    }

    public String getDevice_type() {
        return device_type;
    }

    public void setDevice_type(String device_type) {
        this.device_type = device_type;
    }

    public String getDevice_name() {
        return device_name;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public String getAdministrator() {
        return administrator;
    }

    public void setAdministrator(String administrator) {
        this.administrator = administrator;
    }

    public String getAssigned_to() {
        return assigned_to;
    }

    public void setAssigned_to(String assigned_to) {
        this.assigned_to = assigned_to;
    }

    public String getAssigned_to_name() {
        return assigned_to_name;
    }

    public void setAssigned_to_name(String assigned_to_name) {
        this.assigned_to_name = assigned_to_name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDevice_status() {
        return device_status;
    }

    public void setDevice_status(String device_status) {
        this.device_status = device_status;
    }

    public String getIs_deleted() {
        return is_deleted;
    }

    public void setIs_deleted(String is_deleted) {
        this.is_deleted = is_deleted;
    }

    public String getUpdated_on() {
        return updated_on;
    }

    public void setUpdated_on(String updated_on) {
        this.updated_on = updated_on;
    }

    public String getLast_online() {
        return last_online;
    }

    public void setLast_online(String last_online) {
        this.last_online = last_online;
    }

    /**
     * Returns the device with the given id, taking the first row if several match. Returns null
     * when no row matches or the query throws.
     */
    public static TrackPadDevicesEntity getTrackPadDevice(String id) {
        TrackPadDevicesEntity trackPadDevicesEntity;
        Cursor cursor = null;

        try {
            cursor = DatabaseManager.getInstance().openDatabase().rawQuery(
                    "SELECT * FROM trackpad_devices WHERE id =?", new String[]{id});

            if (cursor.moveToFirst()) {
                trackPadDevicesEntity = parseCursor(cursor);
            } else {
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            return null;
        } finally {
            // The finally block runs on every path, including the early null returns, so the
            // database is released and any open cursor is closed.
            DatabaseManager.getInstance().closeDatabase();
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        return trackPadDevicesEntity;
    }

}
