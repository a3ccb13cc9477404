/*
 * Holds contacts that Gson maps from a JSON "body" array and writes them to the local SQLite
 * database in one transaction. Each contact row is upserted. Its three child mapping tables are
 * then cleared and rebuilt from the contact's nested lists, and every child is stamped with the
 * contact id.
 */
package com.zenrano.models;

import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.ContactDepartmentEntity;
import com.zenrano.entity.ContactEntity;
import com.zenrano.entity.ContactTaskDepartments;
import com.zenrano.entity.EntityContactFacility;

import java.util.ArrayList;

public class Contacts {

    @SerializedName("body")
    private ArrayList<ContactEntity> contactEntities;

    public ArrayList<ContactEntity> getContactEntities() {
        return contactEntities;
    }

    public void setContactEntities(ArrayList<ContactEntity> contactEntities) {
        this.contactEntities = contactEntities;
    }

    public void insertIntoDb() {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            db.beginTransaction();
            for (ContactEntity entity : contactEntities) {
                // replace inserts the row, or on a key conflict deletes the old row and inserts
                // this one, so a resent contact overwrites the stored one.
                db.replace("contact", null, entity.getContentValues());
                // Old child rows are deleted first, so the three mapping tables end up holding
                // exactly the lists received, with no links left from earlier writes.
                db.delete("deviceContact", "contact_id=" + entity.getId(), null);
                db.delete("contact_task_departments", "contact_id=" + entity.getId(), null);
                db.delete("contact_facility_map", "contact_id=" + entity.getId(), null);
                for (ContactDepartmentEntity contdept : entity.getContdeptobj()) {
                    contdept.setContact_map_id(entity.getId());
                    db.insert("deviceContact", null, contdept.getContentValues());
                }

                for (ContactTaskDepartments departments : entity.getmContactTaskDepartments()) {

                    departments.setContact_map_id(entity.getId());
                    db.insert("contact_task_departments", null, departments.getContentValues());
                }

                for (EntityContactFacility facilities : entity.getContactFacilities()) {
                    facilities.setContact_id(entity.getId());
                    db.insert("contact_facility_map", null, facilities.getContentValues());
                }
            }
            // Reached only when every row was written. Any exception skips it, so endTransaction
            // rolls back the whole batch, and the error is printed but not passed to the caller.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

}
