/*
 * Holds priorities that Gson maps from a JSON "body" array and upserts each one into the priority
 * table inside one transaction, opening and closing the database through DatabaseManager.
 */
package com.zenrano.models;

import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.APriorityEntity;

import java.util.ArrayList;

public class Priorities {

    @SerializedName("body")
    private ArrayList<APriorityEntity> priorities;

    public void insertIntoDb() {


        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {

            db.beginTransaction();
            for (APriorityEntity entity : priorities) {
                db.replace("priority", null, entity.getContentValues());
            }
            // Skipped when any replace throws, so endTransaction rolls back every priority in the
            // batch and the exception is only printed.
            db.setTransactionSuccessful();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            db.endTransaction();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    public ArrayList<APriorityEntity> getPriorities() {
        return priorities;
    }

    public void setPriorities(ArrayList<APriorityEntity> priorities) {
        this.priorities = priorities;
    }
}
