/*
 * Tests the dispatch queue screens, draft reverting and the incident type grid on incident rows
 * written straight into IMSDB. On first use, row() opens the database, stores event id "57" and
 * device id "D1", and registers a main-looper Messenger binder for ServiceIncident. It then
 * inserts an incident in event 57 created from the device, so every test calls row() before
 * touching db. Each test builds one activity and checks either its list adapter, the next intent
 * it starts, or the stored rows after a dialog's positive button.
 */
package com.zenrano.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;
import android.widget.ListView;

import com.zenrano.activities.ActDispatchQueueNew;
import com.zenrano.activities.ActDispatchQueueUsherNew;
import com.zenrano.activities.ActCreateIncident;
import com.zenrano.activities.IncidentTypes;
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
import org.robolectric.shadows.ShadowDialog;

/** I2 "my incidents", I3 on scene from the queue, I5 reverting a draft, I6 picking an incident type, on rows held locally. */
@RunWith(RobolectricTestRunner.class)
public class IncidentQueueLocalTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until the first call to row() opens it.
     */
    private SQLiteDatabase db;

    private long row(String incidentId, String isDraft, String createdBy) {
        // Setup runs once per test, because JUnit creates a new instance for each test method.
        if (db == null) {
            DatabaseManager.initializeInstance(new DatabaseHelper(app, "IMSDB", null, 64));
            db = DatabaseManager.getInstance().openDatabase();
            new PrefsStore(app).setEventId("57");
            new PrefsStore(app).setDeviceId("D1");
            // Binding to ServiceIncident returns a Messenger binder backed by the main looper, so
            // the activities' bind calls succeed under Robolectric.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceIncident.class),
                    new Messenger(new Handler(Looper.getMainLooper())).getBinder());
        }
        ContentValues v = new ContentValues();
        v.put("incident_id", incidentId);
        v.put("incident_status", "1");
        v.put("strike", "0");
        v.put("is_draft", isDraft);
        v.put("events", "57");
        v.put("created_from", "DEVICE");
        v.put("createdby_id", createdBy);
        // Returns the local _id of the inserted row.
        return db.insert("incidents", null, v);
    }

    private static ListView list(Activity act) {
        return (ListView) act.findViewById(R.id.pull_to_refresh_listview);
    }

    @Test
    public void myIncidentsListsOnlyThisDevicesReports() {
        row("INC-1", "0", "D1");
        // This row is in the same event but has createdby_id D9 rather than the device id D1, so
        // only INC-1 should be listed.
        row("INC-2", "0", "D9");
        ListView list = list(Robolectric.buildActivity(ActDispatchQueueUsherNew.class).setup().get());
        assertEquals(1, list.getAdapter().getCount());
        // The adapter is cursor-backed, so item 0 is a Cursor positioned on the listed row.
        Cursor c = (Cursor) list.getAdapter().getItem(0);
        assertEquals("INC-1", c.getString(c.getColumnIndex("incident_id")));
    }

    @Test
    public void revertingADraftBringsBackTheOriginal() {
        // Both rows share INC-5: is_draft "2" marks the original and "1" its draft. After the
        // revert only the original should remain, with is_draft "0".
        long original = row("INC-5", "2", "D1");
        row("INC-5", "1", "D1");
        ListView list = list(Robolectric.buildActivity(ActDispatchQueueNew.class).setup().get());
        // The listener is called directly with no view to open the revert confirmation for
        // position 0.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Cursor c = db.rawQuery("select _id, is_draft from incidents where incident_id='INC-5'", null);
        c.moveToFirst();
        // One row left, carrying the original _id, shows that the draft row was removed and the
        // original restored, rather than the draft being kept.
        assertEquals(1, c.getCount());
        assertEquals(original, c.getLong(0));
        assertEquals("0", c.getString(1));
        c.close();
    }

    @Test
    public void pickedIncidentTypeOpensTheCreateForm() {
        row("INC-1", "0", "D1");
        new PrefsStore(app).setFacilityId("11");
        // The type is linked to department 901 and facility 11, matching the extra and the stored
        // facility id, so the grid lists it.
        db.execSQL("insert into incidentTypeDept (incident_type_id, department_id) values ('1001', '901')");
        db.execSQL("insert into incident_type_facility_map (incident_type_id, facility_id) values ('1001', '11')");
        db.execSQL("insert into incidentType (incident_type_id, incident_name, deleted_status, show_device, ims_status)"
                + " values ('1001', 'Ejection', '0', '1', '1')");
        IncidentTypes act = Robolectric.buildActivity(IncidentTypes.class, new Intent(app, IncidentTypes.class)
                .putExtra("DEPARTMENT_ID", "901").putExtra("DEPARTMENT_NAME", "Security")).setup().get();
        GridView grid = (GridView) act.findViewById(R.id.deptGridview);
        // Position 0 is Ejection, the only type, and picking it starts the create form for a
        // result with its type id.
        grid.performItemClick(null, 0, 0);
        Intent next = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(ActCreateIncident.class.getName(), next.getComponent().getClassName());
        assertEquals("1001", next.getStringExtra("INCIDENT_TYPE_ID"));
    }

    @Test
    @Config(qualifiers = "large-land")
    public void onSceneFromTheQueueWritesTheRow() {
        long id = row("INC-3", "0", "D1");
        // The update has no where clause, so it sets the server id, approval, times and
        // is_ad_sign_sync on the single row inserted.
        db.execSQL("update incidents set id='33', approved='1', createdby='2020-01-01 10:00:00', dispatched='2020-01-01 10:05:00', is_ad_sign_sync='0'");
        // The test runs with the admin login type and on large-land resources, as set by @Config.
        new PrefsStore(app).setCurrentLoginType("admin");
        ListView list = list(Robolectric.buildActivity(ActDispatchQueueNew.class).setup().get());
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.linearLayoutOnSceneDQ).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Cursor c = db.rawQuery("select incident_status, is_syn from incidents where _id=" + id, null);
        c.moveToFirst();
        // After confirming, the row has status "2" and is_syn "1", the same is_syn value that the
        // unsynced list elsewhere shows.
        assertEquals("2", c.getString(0));
        assertEquals("1", c.getString(1));
        c.close();
    }
}
