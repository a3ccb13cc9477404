/*
 * Holds reported-via entries that Gson maps from a JSON "body" array and upserts each one into the
 * reportedVia table in a single transaction.
 */
package com.zenrano.models;

import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.ReportedviaEntity;

import java.util.ArrayList;

public class ReportedVias {

    @SerializedName("body")
    private ArrayList<ReportedviaEntity> reportedviaEntities;


    public void insertIntoDb() {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {
            db.beginTransaction();
            for (ReportedviaEntity entity : reportedviaEntities) {
                // replace deletes any row that clashes on the table's key before inserting, so a
                // resent entry overwrites the stored one.
                db.replace("reportedVia", null, entity.getContentValues());
            }
            // Not reached if any row throws. The batch then rolls back and the error is only
            // logged.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            DatabaseManager.getInstance().closeDatabase();
        }

    }

    public ArrayList<ReportedviaEntity> getReportedviaEntities() {
        return reportedviaEntities;
    }

    public void setReportedviaEntities(ArrayList<ReportedviaEntity> reportedviaEntities) {
        this.reportedviaEntities = reportedviaEntities;
    }
}
