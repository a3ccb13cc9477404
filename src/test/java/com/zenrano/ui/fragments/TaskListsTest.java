package com.zenrano.ui.fragments;

import static com.zenrano.services.ServiceTasksTest.called;
import static com.zenrano.services.ServiceTasksTest.insert;
import static com.zenrano.services.ServiceTasksTest.value;
import static com.zenrano.services.ServiceTasksTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.zenrano.activities.ActCreateNewDailyTask;
import com.zenrano.activities.ActCreateNewEventTask;
import com.zenrano.activities.ActEventTaskListing;
import com.zenrano.activities.ActTabletDashboard;
import com.zenrano.activities.SignInTest;
import com.zenrano.entity.DepartmentEntity;
import com.zenrano.imsapp.R;
import com.zenrano.services.SaveNewTaskService;
import com.zenrano.services.ServiceTasksTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Arrays;

/** T1, T3, T4, Y5: the task lists show what the stand-in assigns; the forms complete and upload tasks. */
@RunWith(RobolectricTestRunner.class)
public class TaskListsTest {

    /**
     * The test application, shared by all the tests in this class.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns true when any adapter row, read as a Cursor, holds name in the given column. It
     * returns false while the list has no adapter yet, which makes it safe to poll before loading
     * finishes.
     */
    private static boolean shows(ListView list, String column, String name) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            if (name.equals(row.getString(row.getColumnIndex(column)))) return true;
        }
        return false;
    }

    @Test
    public void eventTaskListShowsTheServersTasks() throws Exception {
        ServiceTasksTest.signIn(app);
        ActEventTaskListing screen = Robolectric.buildActivity(ActEventTaskListing.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.pull_to_refresh_listview);
        waitFor(() -> shows(list, "task", "Check exit gates"), 10);
    }

    @Test
    public void eventTaskListSortsByTimeAndFiltersToDeletedTasks() throws Exception {
        ServiceTasksTest.signIn(app);
        // A local task, id 2502, marked deleted; only a filter that shows deleted tasks lists it.
        insert("tasks", "id", "2502", "task", "Sweep hall", "event_id", "501", "status", "Schedule",
                "hours", "9", "minute", "30", "reminder", "0", "is_deleted", "1", "texts", "0", "email", "0", "device", "0", "link_task_id", "0");
        ActEventTaskListing screen = Robolectric.buildActivity(ActEventTaskListing.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.pull_to_refresh_listview);
        // Waiting for the server's task first makes sure loading has finished before sorting and
        // filtering.
        waitFor(() -> shows(list, "task", "Check exit gates"), 10);
        screen.findViewById(R.id.txtTimeSort).performClick();
        // Taps each of the six status filters in turn.
        for (int id : new int[]{R.id.chkTxtOverdue, R.id.chkTxtComingDue, R.id.chkTxtScheduled, R.id.chkTxtDeferred,
                R.id.chkTxtCompleted, R.id.chkTxtDeleted}) {
            screen.findViewById(id).performClick();
        }
        // After the taps, the deleted local task must be listed and the server's task must not.
        waitFor(() -> shows(list, "task", "Sweep hall") && !shows(list, "task", "Check exit gates"), 10);
    }

    /** Daily task 2601 opened from the list shows its department and, saved without touching its time, keeps that time. */
    @Test
    public void supervisorsDashboardTasksShowTodaysDailyTasksAndSaveOneAsItIs() throws Exception {
        SignInTest.signIn("supervisor", "secret2");
        // create() runs the service's onCreate before any save happens; the controller itself is
        // not kept.
        Robolectric.buildService(SaveNewTaskService.class).create();
        ActTabletDashboard d = Robolectric.buildActivity(ActTabletDashboard.class).setup().get();
        d.findViewById(R.id.linearLayoutTabletNavigationTasks).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) d.findViewById(R.id.pull_to_refresh_listview);
        // The dashboard's task rows use the task_name and task_department columns, unlike the
        // event list's task column.
        waitFor(() -> shows(list, "task_name", "Radio check") && shows(list, "task_department", "Security"), 10);
        Activity task = SignInTest.open(d, R.id.pull_to_refresh_listview, ActCreateNewDailyTask.class);
        Spinner assignedTo = (Spinner) task.findViewById(R.id.taskSpinnerAssinedTo);
        // The opened daily task's assigned-to spinner must select its own department, Security.
        assertEquals("Security", ((DepartmentEntity) assignedTo.getSelectedItem()).getDepartment());
        shadowOf(task).clickMenuItem(R.id.save);
        assertEquals("Task saved successfully", ShadowToast.getTextOfLatestToast());
        // Saved without touching its time, the task must reach save_daily_task_v2 with today's
        // date at 10:00:00, for example today's date followed by " 10:00:00".
        waitFor(() -> called("save_daily_task_v2", "task_date_time= " + LocalDate.now() + " 10:00:00"), 15);
    }

    /** officer1 on Gate B Tablet, an administrator device: the event tasks offer New task, and the task made there reaches the server. */
    @Test
    public void officerOnAnAdministratorDeviceMakesAnEventTask() throws Exception {
        Activity listing = SignInTest.open(SignInTest.signIn("officer1", "secret1", 1), R.id.dashTasks, ActEventTaskListing.class);
        // On this device the options menu must offer New task.
        assertTrue(shadowOf(listing).getOptionsMenu().findItem(R.id.menu_newtask).isVisible());
        Robolectric.buildService(SaveNewTaskService.class).create();
        shadowOf(listing).clickMenuItem(R.id.menu_newtask);
        // The form is the ActCreateNewEventTask the menu tap started.
        Activity form = SignInTest.next(ActCreateNewEventTask.class);
        ((EditText) form.findViewById(R.id.editxtTaskName)).setText("Lock gate B");
        ((Spinner) form.findViewById(R.id.taskSpinnerAssinedTo)).setSelection(1);
        form.findViewById(R.id.radBtnTaskEventMarker).performClick();
        ((Spinner) form.findViewById(R.id.taskSpinnerEventMarker)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(form).clickMenuItem(R.id.save);
        waitFor(() -> called("save_task_v2", "Lock gate B"), 15);
    }

    @Test
    public void completingAnEventTaskInItsFormReachesTheServer() throws Exception {
        ServiceTasksTest.signIn(app);
        TaskListFragmentTest.seedReferenceData(app);
        // Row id 2501, device "1"; insert returns the local _id used for the TASK_ID extra and the
        // status query.
        long id = insert("tasks", "id", "2501", "task", "Check exit gates", "event_id", "501", "status", "Schedule",
                "hours", "9", "minute", "30", "reminder", "0", "is_deleted", "0", "texts", "0", "email", "0", "device", "1", "link_task_id", "0");
        Intent open = new Intent(app, ActCreateNewEventTask.class).putExtra("is_reminder", 2).putExtra("TASK_ID", id);
        ActCreateNewEventTask form = Robolectric.buildActivity(ActCreateNewEventTask.class, open).setup().get();
        // Completing from the form must update the local status and call update_task_status.
        form.findViewById(R.id.btnTaskCompleted).performClick();
        // The local status is polled for up to 20 until it reads "Completed".
        waitFor(() -> "Completed".equals(value("select status from tasks where _id=" + id)), 20);
        assertTrue(called("update_task_status", "status=Completed"));
    }

    @Test
    public void tasksMadeInTheAppReachTheServer() throws Exception {
        ServiceTasksTest.signIn(app);
        TaskListFragmentTest.seedReferenceData(app);
        Robolectric.buildService(SaveNewTaskService.class).create();
        // Each form saves a task named "Sweep " plus its class's simple name, for example "Sweep
        // ActCreateNewEventTask".
        for (Class<? extends Activity> form : Arrays.asList(ActCreateNewEventTask.class, ActCreateNewDailyTask.class)) {
            Activity screen = Robolectric.buildActivity(form).setup().get();
            ((EditText) screen.findViewById(R.id.editxtTaskName)).setText("Sweep " + form.getSimpleName());
            ((Spinner) screen.findViewById(R.id.taskSpinnerAssinedTo)).setSelection(1);
            // The event form picks the marker radio button. The daily form instead taps its time
            // picker, whose dialog is confirmed on the next line.
            screen.findViewById(form == ActCreateNewEventTask.class ? R.id.radBtnTaskEventMarker : R.id.taskSpinnerTimePicker).performClick();
            if (form == ActCreateNewDailyTask.class) ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ((Spinner) screen.findViewById(R.id.taskSpinnerEventMarker)).setSelection(1);
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(screen).clickMenuItem(R.id.save);
        }
        // Right after saving, the other tests see is_sync "1"; here both rows must reach "0" once
        // SaveNewTaskService has uploaded them.
        waitFor(() -> "0".equals(value("select is_sync from tasks where task='Sweep ActCreateNewEventTask'"))
                && "0".equals(value("select is_sync from daily_task where task='Sweep ActCreateNewDailyTask'")), 15);
        assertTrue(called("save_task_v2", "Sweep ActCreateNewEventTask"));
        assertTrue(called("save_daily_task_v2", "Sweep ActCreateNewDailyTask"));
    }
}
