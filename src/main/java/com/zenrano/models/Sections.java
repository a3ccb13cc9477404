/*
 * Holds a list of sections and writes them in one transaction. Each section row is upserted, and
 * its linked_locations rows are rebuilt from the section's location links.
 */
package com.zenrano.models;

import android.database.sqlite.SQLiteDatabase;

import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.SectionEntity;

import java.util.ArrayList;

public class Sections {

    private ArrayList<SectionEntity> sections;

    public ArrayList<SectionEntity> getSections() {
        return sections;
    }

    public void setSections(ArrayList<SectionEntity> sections) {
        this.sections = sections;
    }

    public void insertIntoDb() {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            db.beginTransaction();
            for (SectionEntity entity : sections) {
                db.replace("section", null, entity.getContentValues());
                // Old links are removed first, so linked_locations matches the received list,
                // leaving no links when the list is empty.
                db.delete("linked_locations", "section_id=" + entity.getId(), null);
                for (SectionEntity.LocationsLinkTo linkedLocations : entity.getLocation_link_to()) {
                    // Each link takes the section's id and facility id, overriding what it
                    // carried, so the rows point back to this section.
                    linkedLocations.setId(entity.getId());
                    linkedLocations.setFacility_id(entity.getFacility_id());
                    db.insert("linked_locations", null, linkedLocations.getContentValues());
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
