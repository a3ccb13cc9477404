/*
 * Holds the list of trackpad devices read from the JSON "body" field and saves it to SQLite in a
 * single transaction. For each device it replaces the device row, deletes that device's old
 * facility mappings, then inserts its current mappings stamped with the device id.
 */
package com.zenrano.models;

import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.TrackPadDevicesEntity;

import java.util.ArrayList;

public class TrackPadDevices {

    @SerializedName("body")
    private ArrayList<TrackPadDevicesEntity> trackPadDevicesEntities;

    /**
     * Any exception, including one from a null device list, is printed and swallowed.
     * setTransactionSuccessful is then skipped, so endTransaction rolls back every row written in
     * this call.
     */
    public void insertIntoDb() {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        try {
            sqLiteDatabase.beginTransaction();
            for (TrackPadDevicesEntity trackPadDevicesEntity : trackPadDevicesEntities) {
                sqLiteDatabase.replace("trackpad_devices", null, trackPadDevicesEntity.getContentValues());
                // Clearing the old mappings first makes the table hold only the mappings in this
                // payload. Without this step, mappings dropped upstream would stay.
                sqLiteDatabase.delete("trackpad_devices_facility_mapping", "trackpad_id=?", new String[]{String.valueOf(trackPadDevicesEntity.getId())});
                for (TrackPadDevicesFacilityMapping trackPadDevicesFacilityMapping : trackPadDevicesEntity.getTrackpadFacilityEntities()) {
                    // Each mapping's trackpad_id is overwritten with its parent's id, so any value
                    // it carried in is ignored.
                    trackPadDevicesFacilityMapping.setTrackpad_id(trackPadDevicesEntity.getId());
                    sqLiteDatabase.insert("trackpad_devices_facility_mapping", null, trackPadDevicesFacilityMapping.getContentValues());
                }
            }
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs in finally so that the transaction ends and the shared database is closed even
            // after a failure.
            sqLiteDatabase.endTransaction();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    public ArrayList<TrackPadDevicesEntity> getTrackPadDevicesEntities() {
        return trackPadDevicesEntities;
    }

    public void setTrackPadDevicesEntities(ArrayList<TrackPadDevicesEntity> trackPadDevicesEntities) {
        this.trackPadDevicesEntities = trackPadDevicesEntities;
    }
} /* class com.zenrano.models.TrackPadDevices */
