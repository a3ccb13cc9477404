/*
 * Holds resolutions that Gson maps from a JSON "body" array and upserts each one into the
 * resolution table within one transaction.
 */
package com.zenrano.models;

import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.ResolutionEntity;

import java.util.ArrayList;

public class Resolutions {

    @SerializedName("body")
    private ArrayList<ResolutionEntity> resolutionEntities;


    public void insertIntoDb() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {
            db.beginTransaction();
            for (ResolutionEntity entity : resolutionEntities) {
                // replace overwrites a stored resolution that clashes on the table's key instead
                // of failing.
                db.replace("resolution", null, entity.getContentValues());
            }
            // Any exception skips this, so endTransaction rolls the batch back and the error is
            // only printed.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    public ArrayList<ResolutionEntity> getResolutionEntities() {
        return resolutionEntities;
    }

    public void setResolutionEntities(ArrayList<ResolutionEntity> resolutionEntities) {
        this.resolutionEntities = resolutionEntities;
    }
}
