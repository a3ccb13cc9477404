/*
 * Tests ServiceTasks, ServiceTasksWorker, the task reminder activities and TaskSyncTask against
 * the stub backend for device 301 and event 501. It also holds the static helpers the other test
 * classes import: signIn, insert, value, waitFor and called. Data flows through the shared IMSDB
 * database that signIn reinitializes. Tests insert task rows, let the scheduler or an activity act
 * on them, and read the results back with value. Uploads are checked through the backend's
 * recorded calls. waitFor advances both real time and the main looper's fake clock, which is what
 * lets timers, posted callbacks and background threads progress in these tests.
 */
package com.zenrano.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.zenrano.activities.ActDailyTaskReminder;
import com.zenrano.activities.ActEventTaskListing;
import com.zenrano.activities.ActTaskReminder;
import com.zenrano.database2.DatabaseHelper;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.imsapp.MyApplication;
import com.zenrano.imsapp.R;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.util.AesCipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubbackend.StubBackend;

/** T6-T9: the task scheduler, reminders, pulls and uploads against the stand-in (device 301, event 501). */
@RunWith(RobolectricTestRunner.class)
public class ServiceTasksTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Signed in as the app leaves it: prefs and the login row of officer1 on device 301. */
    public static void signIn(Application app) throws Exception {
        // The backend is started before the database is opened and the prefs are written, so
        // services created afterwards find it running.
        StubBackend.start();
        DatabaseManager.initializeInstance(new DatabaseHelper(app, "IMSDB", null, 64));
        PrefsStore p = new PrefsStore(app);
        p.setUserName("officer1");
        p.setStadiumId("101");
        p.setFacilityId("11");
        p.setDeviceId("301");
        p.setEventId("501");
        p.setAccessToken("token");
        p.setCurrentLoginType("admin");
        // The username is AES-encrypted to match how the app stores it. time_format "0" is the
        // value the reminder screens read for this user.
        insert("login", "username", AesCipher.encrypt("officer1"), "stadium_id", "101", "device_server_id", "301",
                "access_token", "token", "time_format", "0");
    }

    /**
     * Takes alternating column and value pairs. For example, insert("t", "a", "1", "b", "2")
     * stores a=1 and b=2. An odd-length list throws on kv[i + 1]. Returns the row id, or -1 when
     * SQLiteDatabase.insert fails. Each call opens and closes the database around its single
     * insert.
     */
    public static long insert(String table, String... kv) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) v.put(kv[i], kv[i + 1]);
        long id = DatabaseManager.getInstance().openDatabase().insert(table, null, v);
        DatabaseManager.getInstance().closeDatabase();
        return id;
    }

    /**
     * Returns the first column of the first row as a string. For example, a count(*) query gives
     * "1". The result is null when there is no row or the column is NULL, and callers use that
     * null to mean "not there yet".
     */
    public static String value(String sql) {
        Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery(sql, null);
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return v;
    }

    /**
     * Polls up to seconds × 10 times. Each round sleeps 100 ms of real time and advances the main
     * looper 100 ms. For example, waitFor(x, 10) allows 100 rounds, about ten seconds. Both clocks
     * move, so background threads and delayed main-thread work can both progress. The final check
     * fails the test if the condition is still false.
     */
    public static void waitFor(BooleanSupplier done, int seconds) throws Exception {
        for (int i = 0; i < seconds * 10 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * StubBackend.start() gives access to the backend's recorded calls. Each entry holds the API
     * name at c[0] and the request text at c[1]. Checked exceptions are rethrown as AssertionError
     * so the helper can be used inside BooleanSupplier lambdas.
     */
    public static boolean called(String api, String part) {
        try {
            return StubBackend.start().api.calls.stream().anyMatch(c -> c[0].equals(api) && c[1].contains(part));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Idling after the click runs whatever the dialog's handler posted to the main thread before
     * the caller checks its effects.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dueTaskRaisesItsReminderAndDeferralReachesTheServer() throws Exception {
        signIn(app);
        MyApplication.isAppVisible = true;
        ServiceController<ServiceTasks> scheduler = Robolectric.buildService(ServiceTasks.class).create();
        // The task falls due one minute from now, and the 65-second wait below covers it. For
        // example, at 14:37:20 the row gets hours 14, minute 38 and time "14:38".
        Calendar due = Calendar.getInstance();
        due.add(Calendar.MINUTE, 1);
        String hhmm = new SimpleDateFormat("HH:mm").format(due.getTime());
        long id = insert("tasks", "id", "2501", "task", "Check exit gates", "event_id", "501", "status", "Schedule",
                "schedule_date", new SimpleDateFormat("yyyy-MM-dd").format(due.getTime()), "notification_time", hhmm,
                "task_time", hhmm, "hours", "" + due.get(Calendar.HOUR_OF_DAY), "minute", "" + due.get(Calendar.MINUTE),
                "reminder", "5", "is_deleted", "0", "texts", "0", "email", "0", "device", "1", "link_task_id", "0");
        // Links the task's local row id to device 301, so the task counts as this device's.
        insert("tasks_devices", "task_map_id", "" + id, "device_id", "301");

        List<Intent> started = new ArrayList<>();
        // getNextStartedActivity removes each intent from the queue, so the first one found is
        // kept in started.
        waitFor(() -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null) started.add(i);
            return !started.isEmpty();
        }, 65);
        // The upload is requested by broadcasting START_TASK_UPLOAD.
        waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(b -> "com.iss.admin.action.START_TASK_UPLOAD".equals(b.getAction())), 5);
        Intent reminder = started.get(0);
        assertEquals(ActTaskReminder.class.getName(), reminder.getComponent().getClassName());
        // The reminder identifies the task by its local row id, not by the server id 2501.
        assertEquals(id, reminder.getIntExtra("tasks_id", 0));
        assertEquals(ServiceTasksWorker.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        Robolectric.buildActivity(ActTaskReminder.class, reminder).setup();
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Check exit gates", ((TextView) shown.findViewById(R.id.txtTaskTaskDetails)).getText().toString());
        // The reminder line starts with the row's reminder value of 5.
        assertTrue(((TextView) shown.findViewById(R.id.txtReminderTaskDetails)).getText().toString().startsWith("5 "));
        // The neutral button defers the task. The deferral must reach the server and leave is_sync
        // at "0".
        press(AlertDialog.BUTTON_NEUTRAL);
        waitFor(() -> "Deferred".equals(value("select status from tasks where _id=" + id)), 10);
        assertEquals("0", value("select is_sync from tasks where _id=" + id));
        assertTrue(called("update_task_status", "status=Deferred"));
        // Removing the active network makes the completion below stay pending, with is_sync "1".
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(0, null);
        Robolectric.buildActivity(ActTaskReminder.class, reminder).setup();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("1", value("select is_sync from tasks where status='Completed' and _id=" + id));
        scheduler.destroy();
    }

    @Test
    public void dailyReminderCompletesTheTask() throws Exception {
        signIn(app);
        long id = insert("daily_task", "task_id", "2601", "task", "Radio check", "facility_id", "11", "status", "Schedule",
                "task_date_time", LocalDate.now() + " 10:00:00", "notification_time", LocalDate.now() + " 09:55:00", "is_deleted", "0", "text", "0", "email", "0", "device", "1");
        // task_id carries the local row id, cast to int.
        Intent intent = new Intent(app, ActDailyTaskReminder.class).putExtra("task_id", (int) id).putExtra("is_reminder", 1);
        Robolectric.buildActivity(ActDailyTaskReminder.class, intent).setup();
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> "Completed".equals(value("select status from daily_task where _id=" + id)), 10);
        assertTrue(called("update_daily_task_status", "id=2601"));
    }

    @Test
    public void taskListAsksTheWorkerToPullTasksAndMarkers() throws Exception {
        signIn(app);
        ServiceController<ServiceTasks> scheduler = Robolectric.buildService(ServiceTasks.class).create();
        List<Integer> markers = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { markers.add(intent.getIntExtra("marker_id", 0)); }
        }, new IntentFilter("COM.ISS.EVENT_MARKER"));
        // Opening the task listing starts services. The loop drains the started-service queue and
        // keeps the last intent that carries account_data, which is the worker's.
        Robolectric.buildActivity(ActEventTaskListing.class).setup();
        Intent worker = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.hasExtra("account_data")) worker = i;
        }
        assertNotNull(worker);
        // onHandleIntent is called directly, so the worker's pull runs right away instead of on an
        // IntentService thread.
        Robolectric.buildService(ServiceTasksWorker.class, worker).create().get().onHandleIntent(worker);
        // The pull must broadcast marker 1 and store daily task 2601 with its next due date set to
        // tomorrow at 10:00:00.
        waitFor(() -> markers.contains(1) && value("select _id from daily_task where task_id='2601'"
                + " and next_due_date='" + LocalDate.now().plusDays(1) + " 10:00:00'") != null, 10);
        scheduler.destroy();
    }

    @Test
    public void taskFromAnEarlierHourTurnsOverdue() throws Exception {
        signIn(app);
        MyApplication.isAppVisible = true;
        ServiceController<ServiceTasks> scheduler = Robolectric.buildService(ServiceTasks.class).create();
        Calendar past = Calendar.getInstance();
        past.add(Calendar.HOUR_OF_DAY, -1);
        // The test is skipped when an hour ago falls on the previous day, for example at 00:30,
        // because the row's schedule_date would then be yesterday's.
        org.junit.Assume.assumeTrue(past.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
        // An hour ago at minute 59: past, though its minute is not below the current one.
        long id = insert("tasks", "id", "2502", "task", "Lock gate C", "event_id", "501", "status", "Schedule",
                "schedule_date", new SimpleDateFormat("yyyy-MM-dd").format(past.getTime()),
                "hours", "" + past.get(Calendar.HOUR_OF_DAY), "minute", "59", "is_deleted", "0");
        // One ReminderTask pass is run directly rather than waiting for the scheduler's timer.
        scheduler.get().new ReminderTask().run();
        assertEquals("Overdue", value("select status from tasks where _id=" + id));
        scheduler.destroy();
    }

    @Test
    public void taskWithoutDeviceUniqueIdIsMarkedSyncedAfterUpload() throws Exception {
        signIn(app);
        // is_sync "1" marks the completed task as pending upload. No device unique id column is
        // set on the row.
        long id = insert("tasks", "id", "2501", "task", "Check exit gates", "event_id", "501", "status", "Completed",
                "hours", "9", "minute", "30", "reminder", "0", "is_deleted", "0", "texts", "0", "email", "0",
                "device", "1", "link_task_id", "0", "facility_id", "11", "is_sync", "1");
        new com.zenrano.sync.TaskSyncTask(app, new com.zenrano.sync.TaskSyncTask.TaskSyncListener() {
            @Override public void onSyncStarted() { }
            @Override public void onSyncFinished() { }
        }).run();
        waitFor(() -> called("save_task_v2", "Check exit gates"), 10);
        // After save_task_v2 has carried the task, the row must be flagged as synced with is_sync
        // "0".
        waitFor(() -> "0".equals(value("select is_sync from tasks where _id=" + id)), 10);
    }
}
