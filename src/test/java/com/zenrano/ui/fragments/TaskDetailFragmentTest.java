/*
 * Checks the daily task form, ActCreateNewDailyTask, against reference rows seeded by
 * TaskListFragmentTest.seedReferenceData. The first test fills in a new event-marker task, saves
 * it and reads its daily_task row back. The second seeds a daily task with two attachment rows and
 * opens it by its TASK_ID extra. It then saves without changes and checks both the toast and that
 * the attachment count stays at two.
 */
package com.zenrano.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.zenrano.activities.ActCreateNewDailyTask;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.imsapp.R;
import com.zenrano.services.ServiceTasksTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TaskDetailFragmentTest {

    @Test
    public void savingADailyMarkerTaskWritesItsRow() {
        Application app = RuntimeEnvironment.getApplication();
        // Seeds location 7, department 5 of facility 2 and marker 1 for event E1, which the form's
        // spinners read.
        TaskListFragmentTest.seedReferenceData(app);
        ActCreateNewDailyTask screen = Robolectric.buildActivity(ActCreateNewDailyTask.class).setup().get();
        ((EditText) screen.findViewById(R.id.editxtTaskName)).setText("Check lights");
        ((Spinner) screen.findViewById(R.id.taskSpinnerAssinedTo)).setSelection(1);
        // The marker radio button is chosen before the marker spinner is set.
        screen.findViewById(R.id.radBtnTaskEventMarker).performClick();
        ((Spinner) screen.findViewById(R.id.taskSpinnerEventMarker)).setSelection(1);
        // Idling runs the spinner selection callbacks before save reads the form.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(screen).clickMenuItem(R.id.save);

        Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery(
                "select assign_to, task_type, is_sync from daily_task where task='Check lights'", null);
        assertTrue(c.moveToFirst());
        // Position 1 of the assigned-to spinner resolves to the seeded department, so assign_to is
        // stored as "5".
        assertEquals("5", c.getString(0));
        // The marker choice is what task_type "1" is checked against here.
        assertEquals("1", c.getString(1));
        assertEquals("1", c.getString(2));
        c.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    @Test
    public void savingADailyTaskKeepsAllItsAttachments() {
        Application app = RuntimeEnvironment.getApplication();
        TaskListFragmentTest.seedReferenceData(app);
        // insert returns the new row's _id, which is reused both as the attachments' task_map_id
        // and as the TASK_ID extra. The time is today at 23:59:00.
        long id = ServiceTasksTest.insert("daily_task", "task", "Water pitch", "assign_to", "5", "text", "0", "email", "0",
                "status", "Schedule", "task_date_time", java.time.LocalDate.now() + " 23:59:00");
        ServiceTasksTest.insert("daily_task_attachment_map", "task_map_id", "" + id, "attachment", "a.jpg", "attachment_type", "Image");
        ServiceTasksTest.insert("daily_task_attachment_map", "task_map_id", "" + id, "attachment", "b.jpg", "attachment_type", "Image");
        Intent open = new Intent(app, ActCreateNewDailyTask.class).putExtra("TASK_ID", id);
        ActCreateNewDailyTask screen = Robolectric.buildActivity(ActCreateNewDailyTask.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(screen).clickMenuItem(R.id.save);

        assertEquals("Task saved successfully", ShadowToast.getTextOfLatestToast());
        // Exactly two attachment rows after the save: none lost and none added again.
        assertEquals("2", ServiceTasksTest.value("select count(*) from daily_task_attachment_map where task_map_id=" + id));
    }
}
