/*
 * Holds incident field settings that Gson maps from a JSON "body" array and upserts each one into
 * field_settings in one transaction.
 */
package com.zenrano.models;

import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.AFieldSetting;

import java.util.ArrayList;

public class IncidentFieldSettings {

    @SerializedName("body")
    private ArrayList<AFieldSetting> fieldSettings;


    public void insertIntoDb() {


        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {
            db.beginTransaction();
            for (AFieldSetting mFieldSetting : fieldSettings) {
                // replace overwrites a setting that clashes on the table's key, so resending the
                // list updates stored settings.
                db.replace("field_settings", null, mFieldSetting.getContentValues());
            }
            // Reached only if every row succeeded. Otherwise the batch rolls back and the
            // exception is just printed.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    public ArrayList<AFieldSetting> getFieldSettings() {
        return fieldSettings;
    }

    public void setFieldSettings(ArrayList<AFieldSetting> fieldSettings) {
        this.fieldSettings = fieldSettings;
    }
}
