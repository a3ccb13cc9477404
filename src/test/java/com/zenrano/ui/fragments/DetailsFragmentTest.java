/*
 * Tests the incident detail screen's status buttons. Each test inserts one incidents row, opens
 * ActIncidentDetail with that row's id in the _ID extra, taps the dispatch button, confirms the
 * dialog with its positive button, and idles the main looper so the queued work finishes. The
 * first test reads the stored status back from the database. The second then taps close and
 * expects the resolutions screen to start.
 */
package com.zenrano.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import android.support.v7.app.AlertDialog;

import com.zenrano.activities.ActIncidentDetail;
import com.zenrano.database2.DatabaseHelper;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.imsapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DetailsFragmentTest {

    @Test
    public void dispatchFromDetailsWritesTheIncidentRow() {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseManager.initializeInstance(new DatabaseHelper(app, "IMSDB", null, 64));
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ContentValues v = new ContentValues();
        v.put("incident_id", "INC-8");
        v.put("incident_status", "0");
        v.put("approved", "1");
        // The createdby column holds a timestamp string.
        v.put("createdby", "2020-01-01 10:00:00");
        v.put("is_ad_sign_sync", "0");
        // insert returns the new row id. It is used both as the _ID extra and in the query that
        // reads the row back.
        long id = db.insert("incidents", null, v);
        DatabaseManager.getInstance().closeDatabase();

        Intent intent = new Intent(app, ActIncidentDetail.class).putExtra("_ID", id);
        ActIncidentDetail act = Robolectric.buildActivity(ActIncidentDetail.class, intent).setup().get();
        act.findViewById(R.id.btnDispatchedDetails).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the tasks the confirmation posted, so the update is written
        // before the query below runs.
        shadowOf(Looper.getMainLooper()).idle();

        Cursor c = DatabaseManager.getInstance().openDatabase()
                .rawQuery("select incident_status, is_syn from incidents where _id=" + id, null);
        c.moveToFirst();
        // The status goes from "0" to "1", and is_syn, which the insert left unset, must now be
        // "1".
        assertEquals("1", c.getString(0));
        assertEquals("1", c.getString(1));
        c.close();
        // This closes the handle opened for the query, keeping each openDatabase paired with a
        // closeDatabase.
        DatabaseManager.getInstance().closeDatabase();
    }

    /** After a new dispatch time clears an earlier on-scene time, close goes on to the resolutions (issue 36). */
    @Test
    public void closeAfterRedispatchOpensResolutions() {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseManager.initializeInstance(new DatabaseHelper(app, "IMSDB", null, 64));
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ContentValues v = new ContentValues();
        v.put("incident_id", "INC-9");
        // The row starts at status "2", with dispatch and on-scene times already set, so the
        // dispatch tap below records a new dispatch time on an incident that is already on scene.
        v.put("incident_status", "2");
        v.put("approved", "1");
        v.put("createdby", "2020-01-01 10:00:00");
        v.put("dispatched", "2020-01-01 10:05:00");
        v.put("onscene", "2020-01-01 10:10:00");
        v.put("is_ad_sign_sync", "0");
        long id = db.insert("incidents", null, v);
        DatabaseManager.getInstance().closeDatabase();

        Intent intent = new Intent(app, ActIncidentDetail.class).putExtra("_ID", id);
        ActIncidentDetail act = Robolectric.buildActivity(ActIncidentDetail.class, intent).setup().get();
        act.findViewById(R.id.btnDispatchedDetails).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The close tap comes after the redispatch has been confirmed and the looper idled, so it
        // acts on the updated row.
        act.findViewById(R.id.btnClosedDetails).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        // If no activity was started, null is compared instead of calling getComponent, so the
        // test fails on the assertion rather than with a NullPointerException.
        assertEquals(com.zenrano.activities.ActResolution.class.getName(), next == null ? null : next.getComponent().getClassName());
    }
}
