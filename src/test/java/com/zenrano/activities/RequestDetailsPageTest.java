/*
 * Exercises request 2401's details page against the stub backend: dispatching, saving a note,
 * e-mailing, and storing a synced request's reported-via row. signedIn runs before each test to
 * start the backend, bind DatabaseManager to the IMSDB helper at version 64, and store stadium,
 * event and access-token prefs. open() then polls, so the request row exists before the activity
 * is built from its local _id. The static find, value and waitFor helpers are shared with the
 * other activity tests, with value and waitFor delegating to ServiceTasksTest.
 */
package com.zenrano.activities;

import static com.zenrano.services.ServiceTasksTest.called;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.zenrano.database2.DatabaseHelper;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.imsapp.R;
import com.zenrano.models.RequestFieldSettings;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.services.RequestPollTask;
import com.zenrano.services.ServiceTasksTest;
import com.zenrano.sync.EmailRequestTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import stubbackend.StubBackend;

/** R5-R8: the stand-in's request 2401, pulled by the poll (Y2), opens, is dispatched, takes a note, is e-mailed (Y7). */
@RunWith(RobolectricTestRunner.class)
public class RequestDetailsPageTest {

    @Before
    public void signedIn() throws Exception {
        // Public so the other activity tests can call it from their own setup, not only as this
        // class's @Before.
        StubBackend.start();
        Application app = RuntimeEnvironment.getApplication();
        // Uses the same name and version 64 as DatabaseHelperTest, so every test works against one
        // schema.
        DatabaseManager.initializeInstance(new DatabaseHelper(app, "IMSDB", null, 64));
        PrefsStore prefs = new PrefsStore(app);
        prefs.setStadiumId("101");
        prefs.setEventId("501");
        prefs.setAccessToken("token");
    }

    /**
     * Runs one poll, waits for request 2401 to appear, and then builds the details activity with
     * that row's SQLite _id as the REQUEST_ID extra; that _id is the local key, not the server's
     * request_id 2401.
     */
    static ActRequestDetailsPage open() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new RequestPollTask(app).run();
        waitFor(() -> value("select _id from request where request_id='2401'") != null);
        long id = Long.parseLong(value("select _id from request where request_id='2401'"));
        ActRequestDetailsPage page = Robolectric.buildActivity(ActRequestDetailsPage.class,
                new Intent(app, ActRequestDetailsPage.class).putExtra("REQUEST_ID", id)).setup().get();
        // Idling runs work posted during setup before callers look at views.
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    @Test
    public void dispatchGoesToTheServer() throws Exception {
        ActRequestDetailsPage page = open();
        // Dispatch asks for confirmation; button1 is the dialog's positive button.
        page.findViewById(R.id.btnDispatchedRQDetails).performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // Waits for the local status_id to reach 1 before checking that the backend recorded an
        // update_request_status call and that is_sync reads 0.
        waitFor(() -> "1".equals(value("select status_id from request where request_id='2401'")));
        assertTrue(called("update_request_status", ""));
        assertEquals("0", value("select is_sync from request where request_id='2401'"));
    }

    @Test
    public void savedNoteGoesToTheServer() throws Exception {
        // Inserts a field setting for ADD_DETAIL_NOTES with show_on_device YES before the page
        // opens, so it is in the database when the page is built.
        new Gson().fromJson("{\"body\":[{\"id\":\"2\",\"field_type\":\"ADD\",\"field_name_key\":\"ADD_DETAIL_NOTES\","
                + "\"field_name\":\"Notes\",\"show_on_device\":\"YES\",\"is_mandatory\":\"NO\",\"is_delete\":\"0\"}]}",
                RequestFieldSettings.class).insertIntoDb();
        ActRequestDetailsPage page = open();
        ((EditText) find(page.findViewById(R.id.advanced_editor_frag_notes), EditText.class)).setText("Bring a blanket");
        shadowOf(page).clickMenuItem(R.id.save);
        // The local notes column and a recorded request_notes_update call must both be seen within
        // the same wait.
        waitFor(() -> "Bring a blanket".equals(value("select notes from request where request_id='2401'")) && called("request_notes_update", ""));
    }

    @Test
    public void emailIsQueuedAndSent() throws Exception {
        // Adds one contact that is not deleted and is displayed on the device, so the e-mail
        // dialog's list has an entry at position 0 to check.
        ContentValues contact = new ContentValues();
        contact.put("email", "lead@example.org");
        contact.put("deleted", "0");
        contact.put("display_on_device", "1");
        DatabaseManager.getInstance().openDatabase().insert("contact", null, contact);
        ActRequestDetailsPage page = open();
        shadowOf(page).clickMenuItem(R.id.email);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ListView) find(dialog.getWindow().getDecorView(), ListView.class)).setItemChecked(0, true);
        dialog.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's confirm leaves a row in email_request; EmailRequestTask is then run by
        // hand, and the test waits for that row's isSync to read 0 before checking for a
        // request_email call.
        new EmailRequestTask(page, () -> { }).run();
        waitFor(() -> "0".equals(value("select isSync from email_request where email_id='lead@example.org'")));
        assertTrue(called("request_email", ""));
    }

    /** Issue 36: a synced request's reported-via row keeps the reported-via id, not its mapping id. */
    @Test
    public void syncedRequestKeepsItsReportedViaId() throws Exception {
        // Feeds SyncDataWriter one request whose reported_via entry has different map and
        // reported-via ids (1 and 1201), so the assertion can tell which one was stored.
        new com.zenrano.database2.SyncDataWriter(RuntimeEnvironment.getApplication()).saveRequests(new org.json.JSONObject(
                "{\"statuscode\":1000,\"body\":[{\"id\":2402,\"request_number\":2,\"device_request_uniq_id\":\"web-2402\",\"media\":[],"
                + "\"reported_via\":[{\"reported_via_map_id\":\"1\",\"reported_via_id\":\"1201\"}],\"assignedto\":[],\"deviceassignedto\":[]}]}"), 0, false);
        // Joins through request_map_id, which matches the request's local _id, to reach the
        // reported-via row of server request 2402.
        assertEquals("1201", value("select rr.reported_via_id from request_reported_via rr join request r on r._id=rr.request_map_id"
                + " where r.request_id='2402'"));
    }

    /**
     * Depth-first search that returns the first view, in child order, that is an instance of type,
     * the root included; returns null when none matches.
     */
    static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    static String value(String sql) {
        return ServiceTasksTest.value(sql);
    }

    /**
     * Fixes the limit passed to ServiceTasksTest.waitFor at 10 for every test that uses this
     * helper.
     */
    static void waitFor(BooleanSupplier done) throws Exception {
        ServiceTasksTest.waitFor(done, 10);
    }
}
