/*
 * Holds devices that Gson maps from a JSON "body" array and writes them in one transaction. For
 * each device the row is upserted and its section and location rows are deleted. Current sections
 * and previous/next sections are then both written into device_sections, and locations into
 * device_location_map, each tagged with the device id.
 */
package com.zenrano.models;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.DevicesEntity;

import java.util.ArrayList;

public class Devices {

    @SerializedName("body")
    private ArrayList<DevicesEntity> devicesEntities;

    public void insertIntoDb() {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {

            db.beginTransaction();

            for (DevicesEntity entity : devicesEntities) {
                db.replace("devices", null, entity.getContentValues());

                // Both section lists share device_sections, keyed by device_map_id, while
                // locations use a different column, device_local_map_id.
                db.delete("device_sections", "device_map_id=" + entity.getId(), null);
                db.delete("device_location_map", "device_local_map_id=" + entity.getId(), null);

                for (DevicesEntity.CurrentSections currentSections : entity.getCurrentSections()) {
                    ContentValues values = currentSections.getContentValues();
                    // The device id is put after the child builds its values, so it overrides any
                    // device_map_id the child set itself.
                    values.put("device_map_id", entity.getId());
                    db.replace("device_sections", null, values);
                }

                for (DevicesEntity.PreviousNextSections previousNextSections : entity.getPreviousNextSections()) {
                    ContentValues values = previousNextSections.getContentValues();
                    values.put("device_map_id", entity.getId());
                    db.replace("device_sections", null, values);
                }

                for (DevicesEntity.DeviceLocations deviceLocations : entity.getDeviceLocations()) {
                    ContentValues values = deviceLocations.getContentValues();
                    values.put("device_local_map_id", entity.getId());
                    // Locations use insert rather than replace, so a row the table rejects makes
                    // insert return -1 and is skipped without aborting the transaction.
                    db.insert("device_location_map", null, values);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            DatabaseManager.getInstance().closeDatabase();
        }

    }

    public ArrayList<DevicesEntity> getDevicesEntities() {
        return devicesEntities;
    }

    public void setDevicesEntities(ArrayList<DevicesEntity> devicesEntities) {
        this.devicesEntities = devicesEntities;
    }
}
