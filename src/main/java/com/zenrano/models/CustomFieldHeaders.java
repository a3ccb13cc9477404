/*
 * Holds custom field headers that Gson maps from a JSON "body" array and upserts each one into
 * custom_header inside one transaction, opening and closing the database through DatabaseManager.
 */
package com.zenrano.models;

import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.CustFieldHeader;

import java.util.ArrayList;

public class CustomFieldHeaders {

    @SerializedName("body")
    public ArrayList<CustFieldHeader> custFieldHeaders;

    public void insertIntoDb() {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {

            db.beginTransaction();
            for (CustFieldHeader entity : custFieldHeaders) {
                db.replace("custom_header", null, entity.getContentValues());
            }
            // Any exception skips this line, so the whole batch rolls back and the error is only
            // logged.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            DatabaseManager.getInstance().closeDatabase();
        }
    }
}
