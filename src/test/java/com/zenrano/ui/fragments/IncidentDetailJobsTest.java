/*
 * Drives ActIncidentDetail through Robolectric on incident rows inserted straight into IMSDB, each
 * opened by passing the insert's _id as the "_ID" extra. The tests cover e-mailing an incident,
 * closing it with a counted resolution picked in ActResolution, saving notes typed in the pager's
 * second tab, folding later edits into a draft made on connection change, and keeping a downloaded
 * photo on save. The tests that reach the server start StubBackend and set the stadium id first.
 * They then run the e-mail sync task or the upload themselves, and finish once
 * IncidentQueueTest.waitFor accepts the expected call.
 */
package com.zenrano.ui.fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrano.activities.ActIncidentDetail;
import com.zenrano.activities.ActResolution;
import com.zenrano.database2.DatabaseHelper;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.imsapp.R;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.services.IncidentUploadTaskTest;
import com.zenrano.sync.EmailIncidentSyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubbackend.StubBackend;

/** I11 e-mail from the details screen to the stand-in, I13 notes tab, I14 a resolution picked in ActResolution at closing, uploaded with its count. */
@RunWith(RobolectricTestRunner.class)
public class IncidentDetailJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sets up the DatabaseManager singleton with the package's usual helper arguments and returns
     * an open database, so tests call it before each insert or query.
     */
    private SQLiteDatabase db() {
        DatabaseManager.initializeInstance(new DatabaseHelper(app, "IMSDB", null, 64));
        return DatabaseManager.getInstance().openDatabase();
    }

    @Test
    public void emailFromDetailsReachesTheStandIn() throws Exception {
        StubBackend.start();
        new PrefsStore(app).setStadiumId("101");
        SQLiteDatabase db = db();
        ContentValues v = new ContentValues();
        v.put("id", "2301");
        v.put("incident_id", "2301");
        v.put("incident_status", "1");
        v.put("is_ad_sign_sync", "0");
        v.put("is_draft", "0");
        long id = db.insert("incidents", null, v);
        v = new ContentValues();
        // A contact with deleted "0" and display_on_device "1" is the only one inserted, so it can
        // be entry 0 in the recipient dialog checked below.
        v.put("email", "dana.reyes@stadium.test");
        v.put("deleted", "0");
        v.put("display_on_device", "1");
        db.insert("contact", null, v);
        ActIncidentDetail act = Robolectric.buildActivity(ActIncidentDetail.class,
                new Intent(app, ActIncidentDetail.class).putExtra("_ID", id)).setup().get();
        shadowOf(act).clickMenuItem(R.id.email);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's ListView is reached by walking its decor view with find, and checking
        // position 0 selects the one contact.
        find(dialog.getWindow().getDecorView()).setItemChecked(0, true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets whatever the positive button posted to the main looper finish before the
        // sync task runs.
        shadowOf(Looper.getMainLooper()).idle();
        // The task is run directly on this thread with a listener that ignores both callbacks.
        new EmailIncidentSyncTask(app, new EmailIncidentSyncTask.EmailSyncListener() {
            @Override public void onSyncStarted() { }
            @Override public void onSyncFinished() { }
        }).run();
        // The test ends once waitFor sees an email_incident call that contains the checked
        // address.
        IncidentQueueTest.waitFor(() -> IncidentQueueTest.called("email_incident", "dana.reyes@stadium.test"));
    }

    /** Closing 2301 with "First aid given" counted 3 uploads that count with its name. */
    @Test
    public void closingWithACountedResolutionUploadsTheCount() throws Exception {
        StubBackend.start();
        new PrefsStore(app).setStadiumId("101");
        ContentValues v = new ContentValues();
        // The flags ims "1", can_add_multiple "1", deleted_status "0" and show_on_device "1" let
        // this resolution be listed in ActResolution and ask for a count when checked.
        v.put("resolution_id", "1302");
        v.put("resolution", "First aid given");
        v.put("ims", "1");
        v.put("can_add_multiple", "1");
        v.put("deleted_status", "0");
        v.put("show_on_device", "1");
        db().insert("resolution", null, v);
        v = new ContentValues();
        v.put("id", "2301");
        // Status "2" is the value the on-scene test in IncidentQueueLocalTest writes, so this
        // incident starts on scene.
        v.put("incident_status", "2");
        v.put("createdby", "2020-01-01 10:00:00");
        v.put("is_ad_sign_sync", "0");
        long id = db().insert("incidents", null, v);
        ActIncidentDetail details = Robolectric.buildActivity(ActIncidentDetail.class,
                new Intent(app, ActIncidentDetail.class).putExtra("_ID", id)).setup().get();
        details.findViewById(R.id.btnClosedDetails).performClick();
        // The close button starts ActResolution for a result, and the same intent is used both to
        // build that activity and to deliver its result back.
        Intent asked = shadowOf(details).getNextStartedActivityForResult().intent;
        ActResolution act = Robolectric.buildActivity(ActResolution.class, asked).setup().get();
        ListView list = (ListView) act.findViewById(R.id.lstItemResolution);
        // populateItems lays out the list rows so that getChildAt(0) returns the resolution's row.
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.chkTxtItmMultipleChoice).performClick();
        AlertDialog howMany = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 2 of the count list turns up as resolution_count 3 in the uploaded payload, so
        // position 0 stands for a count of 1.
        howMany.getListView().performItemClick(null, 2, 2);
        howMany.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(act).clickMenuItem(R.id.save);
        // Robolectric does not pass results between separately built activities, so the result
        // code and intent are handed to the details screen by hand.
        shadowOf(details).receiveResult(asked, shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
        // The upload sends the closed incident, and the check looks for the count and the name
        // side by side in the save_ims_incident body.
        IncidentUploadTaskTest.upload(app);
        IncidentQueueTest.waitFor(() -> IncidentQueueTest.called("save_ims_incident",
                "\"resolution_count\":3,\"resolution_name\":\"First aid given\""));
    }

    @Test
    public void notesTypedInTheTabAreSaved() {
        ContentValues v = new ContentValues();
        v.put("incident_status", "1");
        v.put("is_ad_sign_sync", "0");
        // Notes start empty, so the contains check below can only pass after the save.
        v.put("notes_narrative", "");
        long id = db().insert("incidents", null, v);
        ActIncidentDetail act = Robolectric.buildActivity(ActIncidentDetail.class,
                new Intent(app, ActIncidentDetail.class).putExtra("_ID", id)).setup().get();
        ((ViewPager) act.findViewById(R.id.pager)).setCurrentItem(1);
        // Page 1 holds the notes editor, and idling lets its fragment create its views before the
        // editor frame is read.
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) ((ViewGroup) act.findViewById(R.id.advanced_editor_frag_notes)).getChildAt(0)).setText("Gate cleared");
        // The first child of advanced_editor_frag_notes is the text field, and saving from the
        // menu is what writes it to notes_narrative.
        shadowOf(act).clickMenuItem(R.id.save);
        android.database.Cursor c = db().rawQuery("select notes_narrative from incidents where _id=" + id, null);
        c.moveToFirst();
        assertTrue(c.getString(0).contains("Gate cleared"));
        c.close();
    }

    /** Notes typed after a connection change kept a server incident as a draft go into that draft at the next one. */
    @Test
    public void laterEditsGoIntoTheDraftThatAConnectionChangeMade() {
        ContentValues v = new ContentValues();
        v.put("id", "2301");
        v.put("incident_id", "2301");
        v.put("incident_status", "1");
        v.put("is_ad_sign_sync", "0");
        v.put("is_draft", "0");
        // Having both id and incident_id set, with is_draft "0", makes this a server incident,
        // which the first connection change copies into a draft.
        long id = db().insert("incidents", null, v);
        ActIncidentDetail act = Robolectric.buildActivity(ActIncidentDetail.class,
                new Intent(app, ActIncidentDetail.class).putExtra("_ID", id)).setup().get();
        ((ViewPager) act.findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        TextView notes = (TextView) ((ViewGroup) act.findViewById(R.id.advanced_editor_frag_notes)).getChildAt(0);
        IncidentDetailsFragment details = null;
        // The details fragment is found by type among the activity's fragments so that
        // onConnectionChanged can be called on it directly.
        for (android.support.v4.app.Fragment f : act.getSupportFragmentManager().getFragments()) {
            if (f instanceof IncidentDetailsFragment) details = (IncidentDetailsFragment) f;
        }
        notes.setText("Gate cleared");
        // The first call makes the draft with the first text; the second must update that same
        // draft with the longer text.
        details.onConnectionChanged();
        notes.setText("Gate cleared, crowd gone");
        details.onConnectionChanged();
        // Reading the first row with is_draft=1 checks that the draft holds the later edit.
        android.database.Cursor c = db().rawQuery("select notes_narrative from incidents where is_draft=1", null);
        c.moveToFirst();
        assertTrue(c.getString(0).contains("crowd gone"));
        c.close();
    }

    /** Saving the details keeps a photo that came down with the incident. */
    @Test
    public void savingDetailsKeepsADownloadedPhoto() {
        ContentValues v = new ContentValues();
        v.put("incident_status", "1");
        v.put("is_ad_sign_sync", "0");
        long id = db().insert("incidents", null, v);
        // Stored as the download stores a photo, without is_created.
        v = new ContentValues();
        v.put("server_media_id", "2702");
        v.put("attachment_type", "image");
        v.put("attachment", "gate2702.jpg");
        v.put("attachment_original_name", "gate2702.jpg");
        // incident_map_id ties the media row to the incident's local _id.
        v.put("incident_map_id", "" + id);
        v.put("is_syn", "0");
        v.put("is_deleted", "0");
        v.put("is_updated", "0");
        v.put("is_new", "0");
        db().insert("incidentMedia", null, v);
        ActIncidentDetail act = Robolectric.buildActivity(ActIncidentDetail.class,
                new Intent(app, ActIncidentDetail.class).putExtra("_ID", id)).setup().get();
        shadowOf(act).clickMenuItem(R.id.save);
        // Counting the rows with this map id and file name shows that exactly one photo row is
        // left after the save.
        android.database.Cursor c = db().rawQuery("select count(*) from incidentMedia where incident_map_id=" + id
                + " and attachment='gate2702.jpg'", null);
        c.moveToFirst();
        org.junit.Assert.assertEquals(1, c.getInt(0));
        c.close();
    }

    /**
     * Depth-first search that returns the first ListView in the tree, or null if there is none;
     * the dialog's list is reached this way from its decor view.
     */
    private static ListView find(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = find(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }
}
