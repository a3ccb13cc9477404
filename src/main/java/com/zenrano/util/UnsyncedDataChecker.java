/*
 * Reports whether any local table still holds rows waiting to be sent to the server. The
 * constructor builds a fixed list of SELECT statements once. hasUnsyncedRecords runs them in order
 * against the shared database and stops at the first one that returns a row. Each query's own
 * filters leave out draft incidents and requests, deleted media, and incident media whose
 * upload_status is not 0.
 */
package com.zenrano.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenrano.database2.DatabaseManager;

import java.util.ArrayList;

public class UnsyncedDataChecker {

    /**
     * Holds the result of the latest scan; every path through hasUnsyncedRecords overwrites it, so
     * an earlier answer never carries into a later call.
     */
    private boolean unsynced = false;
    private ArrayList<String> syncQueries = new ArrayList<>();

    public UnsyncedDataChecker() {
        buildSyncQueries();
    }

    private void buildSyncQueries() {
        /**
         * DAILY TASK SYNC QUERIES
         */
        syncQueries.add("select * from daily_task where is_sync=1");
        syncQueries.add("select * from daily_task_attachment_map where is_sync=1");

        /**
         * Email requests or incidents sync queries
         */
        syncQueries.add("select * from email_incident where isSync=1");
        syncQueries.add("select * from email_request where isSync=1");

        /**
         * TASK RELATED SYNC QUERIES
         */
        syncQueries.add("select * from tasks where is_sync=1");
        syncQueries.add("select * from task_attachment_mapping where is_sync=1");

        /**
         * REQUESTS SYNC QUERIES
         */
        syncQueries.add("select * from request where is_sync=1 and is_draft!='1'");
        syncQueries.add("select * from request_media where is_sync=1 and is_deleted=0 and is_draft!='1'");

        /**
         * MESSAGE SYNC RELATED QUERIES
         */
        syncQueries.add("select * from messages where sync_to_server=1");
        syncQueries.add("select * from messages where is_media_sync=1");

        /**
         * INCIDENT SYNC RELATED QUERIES
         */
        syncQueries.add("select * from incidents where is_syn=1 and is_draft!='1'");
        // The joins limit attachments and signatures to incidents that are not drafts; the last
        // three select only a few columns because only the presence of a row is tested.
        syncQueries.add("select * from incidentMedia IM JOIN incidents AS I ON IM.incident_map_id=I._id " +
                "where IM.is_syn=1 and IM.is_deleted=0 and IM.upload_status=0 and I.is_draft!='1'");
        syncQueries.add("select * from associated_field_data AFD JOIN associated_field_detail AS FD ON AFD._id=FD.associated_db_id " +
                "where AFD.is_image_sync=1 and AFD.is_draft!=1");
        syncQueries.add("select * from associated_field_detail FD JOIN associated_field_data as AFD ON FD.associated_db_id=AFD._id " +
                "where FD.is_sign_sync=1 and AFD.is_draft!=1");
        syncQueries.add("select * from inc_comments C JOIN incidents AS I ON C.incident_no=I._id " +
                "where C.is_sign_sync=1 and C.is_deleted=0 and I.is_draft!='1'");
        syncQueries.add("select MFD.medical_id,MFD._id,MFD.medical_signature_name from medical_field_data MFD " +
                "JOIN incidents AS I ON MFD.incident_no=I._id " +
                "where MFD.is_sign_sync=1 and I.is_draft!='1'");
        syncQueries.add("select PFD.police_id,PFD._id,PFD.police_signature_name from police_field_data PFD " +
                "JOIN incidents AS I ON PFD.incident_no=I._id " +
                "where PFD.is_sign_sync=1 and I.is_draft!='1'");
        syncQueries.add("select WD.witness_id,WD._id,WD.witness_signature_name from witness_detail WD " +
                "JOIN incidents AS I ON WD.incident_no=I._id where " +
                "WD.is_sign_sync=1 and I.is_draft!='1'");

    }

    public boolean hasUnsyncedRecords() {
        try {

            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

            // The first query with rows breaks out of the loop, so a pending daily task means the
            // later queries never run.
            for (int index = 0; index < syncQueries.size(); index++) {
                Cursor cursor = db.rawQuery(syncQueries.get(index), null);
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    unsynced = true;
                    cursor.close();
                    break;
                } else {
                    // false is provisional here and is replaced if a later query finds rows; after
                    // the last query it is the final answer.
                    unsynced = false;
                    cursor.close();
                }
            }


        } catch (Exception ex) {
            // A query that throws ends the scan, and the flag is reported as true so that rows
            // that could not be checked are not treated as synced.
            unsynced = true;
            ex.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return unsynced;
    }


}
