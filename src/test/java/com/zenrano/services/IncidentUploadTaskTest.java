package com.zenrano.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenrano.database2.DatabaseHelper;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.prefs.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubbackend.StubBackend;

/** Y3: an incident saved offline goes up to the stand-in and takes the server's ids. */
@RunWith(RobolectricTestRunner.class)
public class IncidentUploadTaskTest {

    @Test
    public void savedIncidentGoesUpAndTakesTheServersNumber() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        savedIncident(app, "Lost child", "dev-77");
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        assertTrue(upload(app));
        Cursor c = db.rawQuery("select is_syn, id from incidents where device_incident_uniq_id=?", new String[]{"dev-77"});
        assertTrue(c.moveToFirst());
        assertEquals("0", c.getString(0));
        assertTrue(Long.parseLong(c.getString(1)) > 0);
        c.close();
    }

    /** A resolution kept on the incident goes up under its own id even when the resolution list lacks that id. */
    @Test
    public void resolutionGoesUpWithItsIdWhenTheListLacksIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        long id = savedIncident(app, "Fight at gate", "dev-78");
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ContentValues row = new ContentValues();
        row.put("incident_no", "" + id);
        row.put("resolution_id", "1377");
        row.put("resolution_name", "Escorted out");
        row.put("resolution_count", 1);
        db.insert("IncidentResolutions", null, row);
        assertTrue(upload(app));
        assertTrue(ServiceTasksTest.called("save_ims_incident", "\"resolution_id\":\"1377\""));
    }

    /** Starts the stand-in and stores an incident saved offline, as the device leaves it for upload; returns its row id. */
    static long savedIncident(Context app, String name, String uniqueId) throws Exception {
        StubBackend.start();
        DatabaseManager.initializeInstance(new DatabaseHelper(app, "IMSDB", null, 64));
        PrefsStore prefs = new PrefsStore(app);
        prefs.setStadiumId("101");
        prefs.setAccessToken("token");
        ContentValues row = new ContentValues();
        row.put("incident_name", name);
        row.put("events", "501");
        row.put("device_incident_uniq_id", uniqueId);
        row.put("is_syn", "1");
        row.put("is_draft", "0");
        return DatabaseManager.getInstance().openDatabase().insert("incidents", null, row);
    }

    /** Runs the app's incident upload once; true when it told its listener it finished. */
    public static boolean upload(Context app) {
        final boolean[] finished = {false};
        new IncidentUploadTask(app, new IncidentUploadTask.UploadListener() {
            @Override public void onUploadStarted() { }
            @Override public void onUploadFinished() { finished[0] = true; }
        }).run();
        return finished[0];
    }
}
