/*
 * Tests the dispatch queue. openQueue stores incidents rows for event 57, makes 57 the current
 * event, registers a binder for ServiceIncident so the activity can bind to it, and builds
 * ActDispatchQueueNew. The tests read rows through the list adapter, whose items are Cursors moved
 * to the requested row. One calls the fragment's draft long-press handler directly; another binds
 * one row view to two positions and checks the tag left on it.
 */
package com.zenrano.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.zenrano.activities.ActDispatchQueueNew;
import com.zenrano.database2.DatabaseHelper;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.imsapp.R;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.services.ServiceIncident;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DispatchQueueFragmentTest {

    /** Stores the incident rows for event 57, the current event, and opens the Dispatch Queue. */
    private static ActDispatchQueueNew openQueue(ContentValues... rows) {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseManager.initializeInstance(new DatabaseHelper(app, "IMSDB", null, 64));
        // The event id "57" must equal the events column of the stored rows, or the queue lists
        // nothing.
        new PrefsStore(app).setEventId("57");
        // Each row is inserted with its own open and close pair, and all rows are stored before
        // the activity is built, so its first query sees them.
        for (ContentValues v : rows) {
            DatabaseManager.getInstance().openDatabase().insert("incidents", null, v);
            DatabaseManager.getInstance().closeDatabase();
        }
        // ServiceIncident's binder: the queue asks it for a refresh when bound.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceIncident.class),
                new Messenger(new Handler(Looper.getMainLooper())).getBinder());
        // The service binding is registered before the activity is built, so its bind request is
        // answered during setup.
        return Robolectric.buildActivity(ActDispatchQueueNew.class).setup().get();
    }

    @Test
    public void queueListsAnIncidentOfTheCurrentEvent() {
        ContentValues v = new ContentValues();
        v.put("incident_id", "INC-7");
        v.put("incident_name", "Fall");
        v.put("incident_status", "0");
        v.put("approved", "1");
        v.put("strike", "0");
        v.put("is_draft", "0");
        // The row is approved, not struck and not a draft, and belongs to event 57.
        v.put("events", "57");
        ListView list = (ListView) openQueue(v).findViewById(R.id.pull_to_refresh_listview);
        assertEquals(1, list.getAdapter().getCount());
        // getItem returns the adapter's Cursor already moved to position 0, so its columns can be
        // read directly.
        Cursor row = (Cursor) list.getAdapter().getItem(0);
        assertEquals("INC-7", row.getString(row.getColumnIndex("incident_id")));
    }

    @Test
    public void longPressOnTheFirstDraftDeletesThatDraft() {
        // Two new drafts; unapproved rows sort first, so "Fall" is row 0 and "Fire" row 1.
        String[][] drafts = {{"Fall", "0"}, {"Fire", "1"}};
        // Each pair holds an incident name and an approved flag. Both rows are drafts of event 57.
        ContentValues[] rows = new ContentValues[drafts.length];
        for (int i = 0; i < drafts.length; i++) {
            ContentValues v = rows[i] = new ContentValues();
            v.put("incident_name", drafts[i][0]);
            v.put("approved", drafts[i][1]);
            v.put("incident_status", "0");
            v.put("strike", "0");
            v.put("is_draft", "1");
            v.put("events", "57");
        }
        ActDispatchQueueNew act = openQueue(rows);
        ListView list = (ListView) act.findViewById(R.id.pull_to_refresh_listview);
        DispatchQueueFragment fragment = (DispatchQueueFragment) act.getSupportFragmentManager()
                .findFragmentById(R.id.act_dispatch_queue);
        // The id of row 0 is read before any row is bound, while it still belongs to the "Fall"
        // draft.
        long firstId = list.getAdapter().getItemId(0);
        // Binding the rows, as the list does when it shows them, leaves the cursor on the last one.
        list.getAdapter().getView(1, null, list);

        // The handler gets position 0 and row 0's id while the adapter's cursor sits on row 1.
        // Because the test then expects "Fall" to be gone and "Fire" to remain, the deletion must
        // follow the position and id, not the cursor's current row.
        fragment.handleDraftLongPress(list, null, 0, firstId);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the deletion that the positive button queued, before the query below.
        shadowOf(Looper.getMainLooper()).idle();

        Cursor left = DatabaseManager.getInstance().openDatabase()
                .rawQuery("select incident_name from incidents where is_draft=1", null);
        left.moveToFirst();
        // One remaining draft shows that exactly one row was deleted.
        assertEquals(1, left.getCount());
        assertEquals("Fire", left.getString(0));
        left.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /** On a phone turned to landscape, a reused row takes the next incident's times cells, which taps act on. */
    @Test
    @Config(qualifiers = "land")
    public void phoneInLandscapeBindsTheWholeRow() {
        // The id column is "230" followed by the index, giving "2300" and "2301", so the two rows
        // can be told apart.
        ContentValues[] rows = new ContentValues[2];
        for (int i = 0; i < rows.length; i++) {
            ContentValues v = rows[i] = new ContentValues();
            v.put("id", "230" + i);
            v.put("incident_name", "Fall");
            v.put("incident_status", "0");
            v.put("approved", "1");
            v.put("strike", "0");
            v.put("is_draft", "0");
            v.put("events", "57");
        }
        ListView list = (ListView) openQueue(rows).findViewById(R.id.pull_to_refresh_listview);
        // Row 0 is inflated first. The same view is then passed back as convertView for position
        // 1, the way a ListView recycles rows.
        View row = list.getAdapter().getView(0, null, list);
        list.getAdapter().getView(1, row, list);
        // The expected tag is the second row's _id, a slash, its id "2301", a slash and "0". It
        // would still hold row 0's values if rebinding left the times cells unchanged.
        Cursor second = (Cursor) list.getAdapter().getItem(1);
        assertEquals(second.getString(second.getColumnIndex("_id")) + "/" + second.getString(second.getColumnIndex("id")) + "/0",
                row.findViewById(R.id.linearLayoutDQ).getTag());
    }
}
