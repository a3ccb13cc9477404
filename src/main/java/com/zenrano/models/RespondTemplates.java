/*
 * Holds response templates that Gson maps from a JSON "body" array and adds each one to
 * respond_template inside one transaction.
 */
package com.zenrano.models;

import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.ARespondTemplate;

import java.util.ArrayList;

public class RespondTemplates {

    @SerializedName("body")
    private ArrayList<ARespondTemplate> respondTemplates;


    public void insertIntoDb() {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {
            db.beginTransaction();

            for (ARespondTemplate entity : respondTemplates) {
                // Uses insert, not replace. A row the table rejects makes insert return -1 without
                // throwing, so that row is skipped and the others still commit.
                db.insert("respond_template", null, entity.getContentValues());
            }
            // Only an exception thrown from the loop skips this call, and it rolls the batch back.
            // The exception is only printed.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            DatabaseManager.getInstance().closeDatabase();
        }
    }


    public ArrayList<ARespondTemplate> getRespondTemplates() {
        return respondTemplates;
    }

    public void setRespondTemplates(ArrayList<ARespondTemplate> respondTemplates) {
        this.respondTemplates = respondTemplates;
    }
}
