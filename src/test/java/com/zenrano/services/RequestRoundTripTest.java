/*
 * Follows one request from the new-request form through RequestSyncTask to the stub backend. It
 * then checks the request again in the request queue screen and in the My Requests screen. The
 * steps must run in this order: the form stores the row locally, the sync task uploads it, and the
 * queue screens poll the server. Each step is observed through the shared IMSDB database with
 * waitFor and value from ServiceTasksTest.
 */
package com.zenrano.services;

import static com.zenrano.services.ServiceTasksTest.value;
import static com.zenrano.services.ServiceTasksTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import com.zenrano.activities.ActNewRequestTemp;
import com.zenrano.activities.ActRequestQueueTemp;
import com.zenrano.activities.ActRequestQueueUsherTemp;
import com.zenrano.database2.DatabaseHelper;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.imsapp.R;
import com.zenrano.prefs.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubbackend.StubBackend;

/** R4 + Y4 + R1 + R2: a request made in the app goes up to the stand-in and comes back in the queue and in My Requests. */
@RunWith(RobolectricTestRunner.class)
public class RequestRoundTripTest {

    @Test
    public void newRequestReachesTheServerAndShowsInTheQueue() throws Exception {
        StubBackend.start();
        Application app = RuntimeEnvironment.getApplication();
        DatabaseManager.initializeInstance(new DatabaseHelper(app, "IMSDB", null, 64));
        PrefsStore prefs = new PrefsStore(app);
        prefs.setStadiumId("101");
        prefs.setEventId("501");
        prefs.setAccessToken("token");
        prefs.setDeviceId("301");
        // The form needs the prefs written above, because the saved request takes its stadium,
        // event and device from them.
        ActNewRequestTemp form = Robolectric.buildActivity(ActNewRequestTemp.class).setup().get();
        ((EditText) form.findViewById(R.id.edtFromWhomNewRequest)).setText("Ann Lee");
        // Saving through the menu item writes the request to the local request table. It is then
        // uploaded by the sync task below.
        shadowOf(form).clickMenuItem(R.id.save);
        // The listener's callbacks are left empty because the test follows the upload through the
        // database instead.
        new RequestSyncTask(app, new RequestSyncTask.SyncListener() {
            @Override public void onSyncFinished() { }
            @Override public void onSyncStarted() { }
        }).run();
        // is_sync becomes "0" once the row has been uploaded.
        waitFor(() -> "0".equals(value("select is_sync from request where for_whom='Ann Lee'")), 10);
        // A positive request_id shows that the server assigned an id, which replaced the local
        // placeholder.
        assertTrue(Long.parseLong(value("select request_id from request where for_whom='Ann Lee'")) > 0);

        ActRequestQueueTemp queue = Robolectric.buildActivity(ActRequestQueueTemp.class).setup().get();
        ListView list = (ListView) queue.findViewById(R.id.pull_to_refresh_listview);
        // Opening the queue triggers a poll that brings server request 2401 into the local table.
        // Waiting on it makes sure the adapter has been filled after the poll.
        waitFor(() -> value("select _id from request where request_id='2401'") != null, 10);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10);
        // Each adapter item is a Cursor on the request table. The request made here is expected at
        // position 0.
        Cursor row = (Cursor) list.getAdapter().getItem(0);
        assertEquals("Ann Lee", row.getString(row.getColumnIndex("for_whom")));

        // After the poll, My Requests lists the request made here (reported by this device) and 2401 (assigned to it).
        waitFor(() -> value("select seen_flag from request where for_whom='Ann Lee'") != null, 10);
        ListView mine = (ListView) Robolectric.buildActivity(ActRequestQueueUsherTemp.class).setup().get()
                .findViewById(R.id.pull_to_refresh_listview);
        // Exactly two rows are expected: the one reported by device 301 and the one assigned to
        // it.
        waitFor(() -> mine.getAdapter() != null && mine.getAdapter().getCount() == 2, 10);
    }
}
