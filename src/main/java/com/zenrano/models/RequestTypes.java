/*
 * Holds request types that Gson maps from a JSON "body" array and writes them in one transaction.
 * Each type is upserted into request_types. Its facility and department links are then deleted and
 * reinserted from the type's nested lists, tagged with the type id.
 */
package com.zenrano.models;

import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.ARequestTypes;

import java.util.ArrayList;

public class RequestTypes {

    @SerializedName("body")
    ArrayList<ARequestTypes> requestTypes;

    public void insertIntoDb() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            db.beginTransaction();
            for (ARequestTypes entity : requestTypes) {
                db.replace("request_types", null, entity.getContentValues());
                // Both map tables use request_type_map_id. Clearing them first leaves exactly the
                // received links, or none when a list is empty.
                db.delete("request_type_facility_map", "request_type_map_id=" + entity.getId(), null);
                db.delete("request_type_department_map", "request_type_map_id=" + entity.getId(), null);
                for (ARequestTypes.RequestTypeFacilities facilities : entity.getFacilities()) {
                    facilities.setRequest_type_map_id(entity.getId());
                    db.insert("request_type_facility_map", null, facilities.getContentValues());
                }

                for (ARequestTypes.RequestTypeDepartment departments : entity.getDepartments()) {
                    departments.setRequest_type_map_id(entity.getId());
                    db.insert("request_type_department_map", null, departments.getContentValues());
                }
            }

            // Reached only when every write succeeded. An exception skips it, so the whole batch
            // rolls back and the error is only printed.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    public ArrayList<ARequestTypes> getRequestTypes() {
        return requestTypes;
    }

    public void setRequestTypes(ArrayList<ARequestTypes> requestTypes) {
        this.requestTypes = requestTypes;
    }
}
