/*
 * Holds departments that Gson maps from a JSON "body" array and writes them in one transaction.
 * Each department row is upserted, and its links in department_facility_map are replaced by the
 * facilities it carries.
 */
package com.zenrano.models;

import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.DepartmentEntity;

import java.util.ArrayList;

public class Departments {

    @SerializedName("body")
    public ArrayList<DepartmentEntity> departments;



    public void insertIntoDb() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {
            db.beginTransaction();
            for (DepartmentEntity entity : departments) {
                db.replace("department", null, entity.getContentValues());
                // The department's old facility links are cleared before inserting, so the map
                // equals the received list, and a department with an empty facility list ends with
                // no links.
                db.delete("department_facility_map", "department_id=" + entity.getId(), null);
                for (DepartmentEntity.DepartmentFacility facility : entity.getFacility_ids()) {
                    facility.setDepartment_id(entity.getId());
                    db.insert("department_facility_map", null, facility.getContentValues());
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
