/*
 * Holds a list of locations and writes them in one transaction. Each location row is upserted into
 * locationTable, and its linked_sections rows are replaced by the links it carries.
 */
package com.zenrano.models;

import android.database.sqlite.SQLiteDatabase;

import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.LocationEntity;

import java.util.ArrayList;

public class Locations {

    private ArrayList<LocationEntity> locations;

    public ArrayList<LocationEntity> getLocations() {
        return locations;
    }

    public void setLocations(ArrayList<LocationEntity> locations) {
        this.locations = locations;
    }

    public void insertIntoDb() {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {
            db.beginTransaction();
            for (LocationEntity entity : locations) {
                db.replace("locationTable", null, entity.getContentValues());
                // Old links are cleared first, so linked_sections mirrors the received list
                // exactly.
                db.delete("linked_sections", "location_id=" + entity.getId(), null);
                for (LocationEntity.LinkSections linkedLocations : entity.getLink_to_sections()) {
                    // Before insertion, each link gets both of the location's identifiers, getId()
                    // and get_ID() as a string, overriding whatever the link held.
                    linkedLocations.setId(entity.getId());
                    linkedLocations.set_ID(String.valueOf(entity.get_ID()));
                    db.insert("linked_sections", null, linkedLocations.getContentValues());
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
}
