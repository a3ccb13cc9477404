/*
 * Checks that an incident row stored with is_syn "1" and is_draft "0" shows up in the unsynced
 * list on ItemsToSync, and that the list empties once an UNSYNC_INCIDENT_UPDATED broadcast names
 * that row. The row is written through DatabaseManager before the activity is built, so the
 * fragment finds it on its first load.
 */
package com.zenrano.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.zenrano.activities.ItemsToSync;
import com.zenrano.database2.DatabaseHelper;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.imsapp.R;
import com.zenrano.views.LinearListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IMSUnsyncIncidentsFragTest {

    @Test
    public void unsyncedIncidentIsListedUntilItsUploadIsAnnounced() {
        Application app = RuntimeEnvironment.getApplication();
        // The singleton must be set up before getInstance is called; the helper arguments match
        // those the other tests in this package use.
        DatabaseManager.initializeInstance(new DatabaseHelper(app, "IMSDB", null, 64));
        ContentValues incident = new ContentValues();
        incident.put("incident_name", "Fall");
        incident.put("department", "Gate A");
        incident.put("is_syn", "1");
        incident.put("is_draft", "0");
        long id = DatabaseManager.getInstance().openDatabase().insert("incidents", null, incident);
        DatabaseManager.getInstance().closeDatabase();

        ItemsToSync screen = Robolectric.buildActivity(ItemsToSync.class).setup().get();
        View section = screen.getSupportFragmentManager().findFragmentById(R.id.incident_container).getView();
        LinearListView list = (LinearListView) section.findViewById(R.id.unsyncListView);
        // Exactly one child means the inserted row was listed and nothing else was.
        assertEquals(1, list.getChildCount());

        // The local row id goes out as a string extra under DATA_ID, and the main looper is idled
        // so the receiver's view changes land before the asserts.
        app.sendBroadcast(new Intent("com.action.iss247.UNSYNC_INCIDENT_UPDATED").putExtra("DATA_ID", "" + id));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, section.findViewById(R.id.emptyView).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }
}
