/*
 * Provides the shared reference data for both task forms and checks the event task form,
 * ActCreateNewEventTask. insert and seedReferenceData are package-level helpers that
 * TaskDetailFragmentTest and TaskListsTest also call. The first test saves a marker task and
 * checks its tasks row and the upload broadcast. The second opens a task linked only by
 * linked_task_id_device and checks that the previous-task spinner selects the linked task.
 */
package com.zenrano.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.zenrano.activities.ActCreateNewEventTask;
import com.zenrano.database2.DatabaseHelper;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.APreviousTask;
import com.zenrano.imsapp.R;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.services.ServiceTasksTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaskListFragmentTest {

    /**
     * Reads the values as column, value pairs. An odd count makes pairs[i + 1] overflow the array
     * on the last name, and the insert's returned row id is not used.
     */
    static void insert(SQLiteDatabase db, String table, String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) values.put(pairs[i], pairs[i + 1]);
        db.insert(table, null, values);
    }

    /** Reference rows both task forms read: a location, a department of facility 2, a marker. */
    static void seedReferenceData(Application app) {
        // Initializes the manager on every call, so each test that seeds data works with a freshly
        // set helper.
        DatabaseManager.initializeInstance(new DatabaseHelper(app, "IMSDB", null, 64));
        PrefsStore prefs = new PrefsStore(app);
        // Facility "2" and event "E1" match the facility_id and event_id of the rows seeded below.
        prefs.setFacilityId("2");
        prefs.setEventId("E1");
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        insert(db, "locationTable", "location_id", "7", "locationName", "Gate A", "facility_id", "2");
        insert(db, "department", "department_id", "5", "department_name", "Security", "deleted_status", "0",
                "show_on_device", "1", "ims_status", "1", "task_permission", "1");
        // This map row links department 5 to facility 2.
        insert(db, "department_facility_map", "department_id", "5", "facility_id", "2");
        insert(db, "event_marker", "marker_id", "1", "marker_name", "Kick-off", "deleted", "0", "event_id", "E1",
                "mode_type", "1");
        // Closes the connection opened above so callers start with the manager's open and close
        // calls balanced.
        DatabaseManager.getInstance().closeDatabase();
    }

    @Test
    public void savingAMarkerTaskWritesItsRowForUpload() {
        Application app = RuntimeEnvironment.getApplication();
        seedReferenceData(app);
        ActCreateNewEventTask screen = Robolectric.buildActivity(ActCreateNewEventTask.class).setup().get();
        ((EditText) screen.findViewById(R.id.editxtTaskName)).setText("Open gates");
        ((Spinner) screen.findViewById(R.id.taskSpinnerAssinedTo)).setSelection(1);
        screen.findViewById(R.id.radBtnTaskEventMarker).performClick();
        ((Spinner) screen.findViewById(R.id.taskSpinnerEventMarker)).setSelection(1);
        // Idling runs the selection callbacks before save reads the form.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(screen).clickMenuItem(R.id.save);

        Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery(
                "select assign_to, status, is_sync from tasks where task='Open gates'", null);
        assertTrue(c.moveToFirst());
        assertEquals("5", c.getString(0));
        // A newly saved event task is stored with status "Schedule".
        assertEquals("Schedule", c.getString(1));
        assertEquals("1", c.getString(2));
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        // The first broadcast sent after saving must carry the task upload action.
        assertEquals("com.iss.admin.action.START_TASK_UPLOAD",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    /** A task linked to a not yet uploaded task (by its local _id only) opens with that task as its previous task. */
    @Test
    public void editingATaskLinkedByLocalIdShowsItsPreviousTask() {
        Application app = RuntimeEnvironment.getApplication();
        seedReferenceData(app);
        long first = ServiceTasksTest.insert("tasks", "task", "Unlock doors", "event_id", "E1", "status", "Schedule", "is_deleted", "0");
        // link_task_id is empty and linked_task_id_device holds the first task's local _id, so the
        // link can only be resolved through the device id.
        long linked = ServiceTasksTest.insert("tasks", "task", "Lock doors", "event_id", "E1", "status", "Link_task", "is_deleted", "0",
                "assign_to", "5", "link_task_id", "", "linked_task_id_device", String.valueOf(first), "texts", "0", "email", "0");
        // The task is opened by the linked row's _id in the TASK_ID extra, with is_reminder set to
        // 2.
        Intent open = new Intent(app, ActCreateNewEventTask.class).putExtra("is_reminder", 2).putExtra("TASK_ID", linked);
        ActCreateNewEventTask screen = Robolectric.buildActivity(ActCreateNewEventTask.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Spinner previous = (Spinner) screen.findViewById(R.id.taskSpinnerPreviousTask);
        // The selected previous task must be the first task's row, compared by _id.
        assertEquals(first, ((APreviousTask) previous.getSelectedItem()).get_id());
    }
}
