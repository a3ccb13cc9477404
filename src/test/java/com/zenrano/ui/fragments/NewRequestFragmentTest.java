/*
 * Tests NewRequestFragment inside ActNewRequestTemp. A plain save writes a final request row, and
 * drafts from connection changes collapse into the final save. A signed-in form enforces its
 * request-type rule before saving the phone number. Drafts kept on back reopen from
 * ActRequestQueueTemp and are sent to StubBackend with their values. The @Before method clears the
 * request tables before each test, and the last test searches the api calls that StubBackend
 * records.
 */
package com.zenrano.ui.fragments;

import static com.zenrano.services.ServiceTasksTest.value;
import static com.zenrano.services.ServiceTasksTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenrano.activities.ActNewRequestTemp;
import com.zenrano.activities.ActRequestQueueTemp;
import com.zenrano.activities.SignInTest;
import com.zenrano.database2.DatabaseHelper;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.imsapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubbackend.Api;
import stubbackend.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class NewRequestFragmentTest {

    /**
     * Set by openDatabase before each test.
     */
    private Application app;

    /**
     * Runs before each test; the deletes go through the shared DatabaseManager, which is closed
     * again before any form opens.
     */
    @Before
    public void openDatabase() {
        app = RuntimeEnvironment.getApplication();
        DatabaseManager.initializeInstance(new DatabaseHelper(app, "IMSDB", null, 64));
        // DatabaseManager keeps its first helper for the whole run, so rows of other tests stay.
        DatabaseManager.getInstance().openDatabase().delete("request_field_settings", null, null);
        DatabaseManager.getInstance().openDatabase().delete("request", null, null); // unsynced, it would stop a sign-in
        DatabaseManager.getInstance().closeDatabase();
    }

    @Test
    public void saveWritesTheRequestRow() {
        // No sign-in here, so the form saves with only the from-whom field filled.
        ActNewRequestTemp act = Robolectric.buildActivity(ActNewRequestTemp.class).setup().get();
        ((EditText) act.findViewById(R.id.edtFromWhomNewRequest)).setText("Ann Lee");
        shadowOf(act).clickMenuItem(R.id.save);
        Cursor c = DatabaseManager.getInstance().openDatabase()
                .rawQuery("select status, is_draft from request where for_whom=?", new String[]{"Ann Lee"});
        c.moveToFirst();
        // A fresh save is stored with status New and is_draft "0".
        assertEquals("New", c.getString(0));
        assertEquals("0", c.getString(1));
        c.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /** Drafts saved when the connection changes are replaced by the final save, not kept beside it. */
    @Test
    public void connectionDraftsLeaveOnlyTheFinalRequest() {
        ActNewRequestTemp act = Robolectric.buildActivity(ActNewRequestTemp.class).setup().get();
        NewRequestFragment form = (NewRequestFragment) act.getSupportFragmentManager().findFragmentById(R.id.new_request);
        ((EditText) act.findViewById(R.id.edtFromWhomNewRequest)).setText("Cy Moss");
        // Two connection changes in a row, each a chance to store a draft of the same form.
        form.onConnectionChanged();
        form.onConnectionChanged();
        shadowOf(act).clickMenuItem(R.id.save);
        // group_concat joins is_draft over every Cy Moss row, so "0" holds only for a single
        // non-draft row; a leftover draft would give "1,0" or "0,1".
        assertEquals("0", value("select group_concat(is_draft) from request where for_whom='Cy Moss'"));
    }

    @Test
    public void signedInFormChecksTheSeededMandatoryFieldAndSavesWithAPhone() throws Exception {
        SignInTest.signIn("officer1", "secret1");
        ActNewRequestTemp act = Robolectric.buildActivity(ActNewRequestTemp.class).setup().get();
        ((EditText) act.findViewById(R.id.edtPhoneNewRequest)).setText("5550100199");
        shadowOf(act).clickMenuItem(R.id.save);
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The message is the validation_please_select string followed by the field name Request
        // type.
        assertEquals(act.getString(R.string.validation_please_select) + "Request type", message.getText().toString());
        ((Spinner) act.findViewById(R.id.spnRequestTypeNewRequest)).setSelection(1);
        // Idling lets the spinner selection reach the form before the second save.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) act.findViewById(R.id.edtFromWhomNewRequest)).setText("Bo Chen");
        shadowOf(act).clickMenuItem(R.id.save);
        // The second save succeeds and keeps the phone typed before the failed one.
        assertEquals("5550100199", value("select phone_no from request where for_whom='Bo Chen'"));
    }

    /** Drafts kept on back, without a time and with the time the form sets, reopen from the Request Queue with their values and save with them. */
    @Test
    public void draftsReopenFromTheQueueWithTheirValuesAndTimeAndSave() throws Exception {
        SignInTest.signIn("officer1", "secret1");
        // Keeps the backend's api so the calls it records can be searched after each save.
        Api api = StubBackend.start().api;
        for (String who : new String[]{"Dee Park", "Eli Ray"}) {
            ActNewRequestTemp form = Robolectric.buildActivity(ActNewRequestTemp.class).setup().get();
            ((Spinner) form.findViewById(R.id.spnRequestTypeNewRequest)).setSelection(1);
            ((Spinner) form.findViewById(R.id.spnLocationNewRequest)).setSelection(1);
            // Idled after the spinner choices so their listeners run before the text fields are
            // filled.
            shadowOf(Looper.getMainLooper()).idle();
            ((EditText) form.findViewById(R.id.edtRowNewRequest)).setText("12");
            ((EditText) form.findViewById(R.id.edtSeatNewRequest)).setText("7");
            ((EditText) form.findViewById(R.id.edtFromWhomNewRequest)).setText(who);
            ((EditText) form.findViewById(R.id.edtPhoneNewRequest)).setText("5550100123");
            ((TextView) ((ViewGroup) form.findViewById(R.id.advanced_editor_frag_request)).getChildAt(0)).setText("By gate 3");
            if (who.equals("Dee Park")) { // Reset clears the time the form sets
                form.findViewById(R.id.timePicker).performClick();
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            }
            // Back brings up a dialog; its positive button keeps the form as an is_draft row.
            form.onBackPressed();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            String time = value("select requested_time from request where is_draft='1' and for_whom='" + who + "'");
            // Dee Park, whose time was reset, has an empty requested_time; Eli Ray keeps the time
            // the form set.
            assertEquals(who.equals("Dee Park"), time.isEmpty());

            Activity queue = Robolectric.buildActivity(ActRequestQueueTemp.class).setup().get();
            Activity draft = SignInTest.open(queue, R.id.pull_to_refresh_listview, ActNewRequestTemp.class);
            // The row field fills only once the draft has loaded, so the other fields are checked
            // after this wait.
            waitFor(() -> "12".equals(((EditText) draft.findViewById(R.id.edtRowNewRequest)).getText().toString()), 10);
            assertEquals(1, ((Spinner) draft.findViewById(R.id.spnLocationNewRequest)).getSelectedItemPosition());
            assertEquals("7", ((EditText) draft.findViewById(R.id.edtSeatNewRequest)).getText().toString());
            assertEquals(who, ((EditText) draft.findViewById(R.id.edtFromWhomNewRequest)).getText().toString());
            assertEquals("5550100123", ((EditText) draft.findViewById(R.id.edtPhoneNewRequest)).getText().toString());
            shadowOf(draft).clickMenuItem(R.id.save);
            // Each call is an endpoint and a parameter text. The trailing commas pin whole values.
            // For Dee Park the empty time makes the match "requested_time= " with its trailing
            // space.
            waitFor(() -> api.calls.stream().anyMatch(c -> c[0].equals("save_request") && c[1].contains("for_whom=" + who + ",")
                    && c[1].contains("notes=By gate 3,") && c[1].contains("requested_time= " + time)), 15);
        }
    }
}
