/*
 * Holds incident types that Gson maps from a JSON "body" array and writes them in one transaction.
 * Each type row is upserted. Its department links (incidentTypeDept) and facility links
 * (incident_type_facility_map) are then deleted and reinserted from the type's nested lists.
 */
package com.zenrano.models;

import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.IncidenceTypeEntity;

import java.util.ArrayList;

public class IncidentTypes {

    @SerializedName("body")
    private ArrayList<IncidenceTypeEntity> incidentTypes;

    public void insertIntoDb() {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            db.beginTransaction();
            for (IncidenceTypeEntity entity : incidentTypes) {
                db.replace("incidentType", null, entity.getContentValues());
                // The child tables are keyed by getIncident_type_id() converted with Long.valueOf,
                // not by getId(). The same value is set on every child below, so the deletes and
                // the inserts match the same rows.
                db.delete("incidentTypeDept", "incident_type_id=" + Long.valueOf(entity.getIncident_type_id()), null);
                db.delete("incident_type_facility_map", "incident_type_id=" + Long.valueOf(entity.getIncident_type_id()), null);
                for (IncidenceTypeEntity.IncidentTypeDepartments departments : entity.getDepartment()) {
                    departments.setIncident_type_id(Long.valueOf(entity.getIncident_type_id()));
                    db.insert("incidentTypeDept", null, departments.getContentValues());
                }

                for (IncidenceTypeEntity.IncidentTypeFacility facility : entity.getFacilites()) {
                    facility.setIncident_type_id(Long.valueOf(entity.getIncident_type_id()));
                    db.insert("incident_type_facility_map", null, facility.getContentValues());
                }

            }

            // Any exception above skips this call, so endTransaction rolls back every type in the
            // batch and the error is only printed.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            DatabaseManager.getInstance().closeDatabase();
        }

    }

    public ArrayList<IncidenceTypeEntity> getIncidentTypes() {
        return incidentTypes;
    }

    public void setIncidentTypes(ArrayList<IncidenceTypeEntity> incidentTypes) {
        this.incidentTypes = incidentTypes;
    }
}
