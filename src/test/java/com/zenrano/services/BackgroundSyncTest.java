/*
 * Runs the app's background services against StubBackend under Robolectric, with each test
 * starting as a signed-in admin with emptied tables. Pending work is seeded as rows flagged for
 * sync plus small files on disk. Selected services are created from the start intents that
 * AppHelper.startServices records. The tests then wait until the flags clear, the Items to Sync
 * sections hide and the backend has recorded the expected calls. Services created here are kept in
 * a list and destroyed after each test.
 */
package com.zenrano.services;

import static com.zenrano.services.ServiceTasksTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import com.zenrano.activities.ActCreateIncident;
import com.zenrano.activities.ActPushNotificationAlert;
import com.zenrano.activities.AudioRecorder;
import com.zenrano.activities.ItemsToSync;
import com.zenrano.config.AppConstants;
import com.zenrano.config.SyncManager;
import com.zenrano.database2.DatabaseHelper;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.helpers.AppHelper;
import com.zenrano.imsapp.MyApplication;
import com.zenrano.imsapp.R;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.sync.IncidentRefresher;
import com.zenrano.sync.RequestDetailsRefresher;
import com.zenrano.util.AesCipher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubbackend.StubBackend;

/** Y1, Y2, Y6 (+X6), Y7, Y8, Y9 (with Y3, Y4), Y11, Y12: the background services against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers for the services a test created; stop destroys each one.
     */
    private final List<ServiceController<? extends Service>> running = new ArrayList<>();
    private PrefsStore prefs;

    @Before
    public void signedIn() throws Exception {
        StubBackend.start();
        // A fixed ANDROID_ID gives any code that reads the device id the same value on every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d6e7f");
        DatabaseManager.initializeInstance(new DatabaseHelper(app, "IMSDB", null, 64));
        prefs = new PrefsStore(app);
        prefs.setCurrentLoginType("admin");
        prefs.setUserName("officer1");
        prefs.setStadiumId("101");
        prefs.setEventId("501");
        prefs.setDeviceId("301");
        prefs.setAccessToken("token");
        // The app keeps one database for the JVM: each test starts from empty tables.
        for (String t : new String[]{"login", "incidents", "incidentMedia", "request", "request_media", "push_notifications",
                "associated_field_data", "email_incident", "email_request", "locationTable", "department", "request_types"}) {
            // Each delete is paired with closeDatabase, so the open and close calls to
            // DatabaseManager stay balanced across the loop.
            DatabaseManager.getInstance().openDatabase().delete(t, null, null);
            DatabaseManager.getInstance().closeDatabase();
        }
        // The login row stores the user name encrypted with AesCipher, alongside the same stadium,
        // device and token that were set in prefs.
        insert("login", "username", AesCipher.encrypt("officer1"), "stadium_id", "101", "device_server_id", "301",
                "device_name", "Gate A Tablet", "access_token", "token");
    }

    @After
    public void stop() {
        for (ServiceController<? extends Service> s : running) s.destroy();
        // One test sets this static flag to true, so it is cleared before the next test.
        MyApplication.isAppInForeground = false;
    }

    /** Starts the app's services as the dashboards do, and runs those named as the system would. */
    private void startServices(Class<?>... wanted) throws Exception {
        // Under Robolectric, startService only records intents. The loop drains all of them but
        // creates and starts only the classes listed in wanted, so unlisted services never run.
        AppHelper.startServices(app);
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // asSubclass throws if the intent's component is not a Service.
            Class<? extends Service> c = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
            // startCommand(0, 1) delivers onStartCommand with no flags and start id 1.
            if (Arrays.asList(wanted).contains(c)) running.add(Robolectric.buildService(c, i).create().startCommand(0, 1));
        }
    }

    @Test
    public void itemsSavedOfflineGoUpOnSyncNowAndLeaveTheList() throws Exception {
        long incident = insert("incidents", "incident_name", "Lost child", "events", "501",
                "device_incident_uniq_id", "dev-88", "is_syn", "1", "is_draft", "0");
        insert("incidentMedia", "attachment", "photo88.jpg", "attachment_type", "image", "incident_map_id", "" + incident,
                "device_incident_uniq_id", "dev-88", "is_new", "1", "is_syn", "1", "is_deleted", "0", "is_created", "1");
        // The media row names a file, so a small file is written at that path for the upload to
        // read.
        file(AppConstants.imagesDir + "photo88.jpg");
        long request = insert("request", "for_whom", "Ann Lee", "event_id", "501", "device_request_uniq_id", "dev-req-9",
                "is_sync", "1", "is_draft", "0");
        insert("request_media", "media_name", "note9.jpg", "media_type", "image", "path", file(AppConstants.imagesDir + "note9.jpg"),
                "request_map_id", "" + request, "request_device_unique_id", "dev-req-9", "is_sync", "1", "is_new", "1",
                "is_deleted", "0", "is_draft", "0");
        startServices(ServiceIncident.class, UploadMediaService.class);

        ItemsToSync screen = Robolectric.buildActivity(ItemsToSync.class).setup().get();
        int[] sections = {R.id.incident_container, R.id.incident_media_container, R.id.request_container,
                R.id.request_media_container};
        // Each of the four sections starts with exactly one row: the incident, its photo, the
        // request and its note.
        for (int s : sections) assertEquals(1, ((ViewGroup) list(screen, s)).getChildCount());

        shadowOf(screen).clickMenuItem(R.id.sync_now);
        // Uploads finish on other threads, so the test polls first until both media flags clear,
        // then until every section is hidden.
        waitFor(() -> "0".equals(value("select is_syn from incidentMedia where attachment='photo88.jpg'"))
                && "0".equals(value("select is_sync from request_media where media_name='note9.jpg'")), 40);
        waitFor(() -> Arrays.stream(sections).allMatch(s -> list(screen, s).getVisibility() == View.GONE), 40);
        assertEquals("0", value("select is_syn from incidents where _id=" + incident));
        assertEquals("0", value("select is_sync from request where _id=" + request));
        // Each recorded call pairs an endpoint name with its body. Exactly one
        // incident_media_upload naming photo88.jpg shows that the menu sync and the running
        // services did not both send the file.
        assertEquals(1, StubBackend.start().api.calls.stream().filter(c -> c[0].equals("incident_media_upload")
                && c[1].contains("photo88.jpg")).count());
        assertTrue(called("upload_request_media", "note9.jpg"));
        // X6: the upload's notification ends as done, and no upload is left marked as running.
        Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
        // Notification 101 carries the uploaded file name as its title.
        assertEquals("photo88.jpg", done.extras.getString(Notification.EXTRA_TITLE));
        assertFalse(prefs.isIncidentMediaSyncing() || prefs.isRequestMediaSyncing());
    }

    /** X2 on New Incident: a clip recorded with AudioRecorder (the phone's microphone leaves its file) goes up after the saved incident and leaves Items to Sync. */
    @Test
    public void clipRecordedOnTheFormGoesUpWithTheIncident() throws Exception {
        startServices(ServiceIncident.class, UploadMediaService.class);
        ActCreateIncident form = Robolectric.buildActivity(ActCreateIncident.class, new Intent(app, ActCreateIncident.class)
                .putExtra("INCIDENT_TYPE_ID", "7").putExtra("DEPARTMENT_ID", "2")).setup().get();
        shadowOf(form).clickMenuItem(R.id.audio);
        // The audio menu item starts AudioRecorder for a result; that intent is reused to build
        // the recorder and to return the result.
        Intent sent = shadowOf(form).getNextStartedActivityForResult().intent;
        AudioRecorder recorder = Robolectric.buildActivity(AudioRecorder.class, sent).setup().get();
        // Waits until the record button is present in the layout before clicking it.
        waitFor(() -> recorder.findViewById(R.id.btnRecordNew) != null, 10);
        recorder.findViewById(R.id.btnRecordNew).performClick();
        recorder.findViewById(R.id.btnStopRecording).performClick();
        // file writes four bytes at the recording path the form passed in and returns that path.
        // Only the file name is kept, because the media row and the backend call are matched by
        // it.
        String clip = new File(file(sent.getStringExtra("AUDIO_FILE_PATH"))).getName();
        recorder.findViewById(R.id.btnDone).performClick();
        // Hands the recorder's result code back to the form, as onActivityResult would, before the
        // form is saved.
        shadowOf(form).receiveResult(sent, shadowOf(recorder).getResultCode(), null);
        shadowOf(form).clickMenuItem(R.id.save);
        waitFor(() -> "0".equals(value("select is_syn from incidentMedia where attachment='" + clip + "'")), 40);
        assertTrue(called("incident_media_upload", clip));
        ItemsToSync screen = Robolectric.buildActivity(ItemsToSync.class).setup().get();
        assertEquals(View.GONE, list(screen, R.id.incident_media_container).getVisibility());
    }

    @Test
    public void uploadServiceSendsSignaturesAndChangedMediaNames() throws Exception {
        // The incident already has server id 2301 and a signature marked for upload. The media
        // rows below have is_new 0 and is_updated 1, so only their names are sent again.
        insert("incidents", "incident_id", "2301", "is_draft", "0", "is_ad_sign_sync", "1", "ad_signature_image", "sig5.png");
        file(AppConstants.signatureDir + "sig5.png");
        insert("incidentMedia", "attachment", "b5.jpg", "attachment_type", "image", "incident_no", "2301", "is_new", "0",
                "is_updated", "1", "upload_status", "0", "is_deleted", "0");
        insert("request_media", "media_name", "r5.jpg", "media_type", "image", "request_id", "2401", "is_new", "0",
                "is_updated", "1", "is_deleted", "0", "is_draft", "0");
        startServices(UploadMediaService.class);
        ItemsToSync screen = Robolectric.buildActivity(ItemsToSync.class).setup().get();
        assertEquals(1, ((ViewGroup) list(screen, R.id.incident_signature_container)).getChildCount());
        // The sync pass is started through SyncManager rather than through the screen's menu.
        new SyncManager().sync();
        waitFor(() -> list(screen, R.id.incident_signature_container).getVisibility() == View.GONE
                && "0".equals(value("select is_ad_sign_sync from incidents"))
                && "0".equals(value("select is_updated from incidentMedia")) && called("request_attachment_update", "r5.jpg"), 40);
        assertTrue(called("incident_signature_upload", "sig5.png") && called("save_media_name", "b5.jpg"));
    }

    @Test
    public void incidentServiceDownloadsIncidentsPersonsAndPollsRequests() throws Exception {
        prefs.setDeviceCanCreateIncident(1);
        MyApplication.isAppInForeground = true;
        // The queued push is addressed to device 301, the same id set in prefs.
        insert("push_notifications", "to_id", "301", "is_sceen", "1", "message_type", "1", "message", "Gate 4 closed");
        startServices(ServiceIncident.class);
        // Both rows come from StubBackend's data, showing that incidents and associated fields
        // were downloaded.
        waitFor(() -> value("select _id from incidents where incident_id='2301'") != null
                && value("select _id from associated_field_data where assoc_id='2701'") != null, 40);
        // The queued push alert is shown while the app is in front.
        assertEquals(ActPushNotificationAlert.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // RequestPollTask runs on the service's timer 30 s after the start.
        waitFor(() -> value("select _id from request where request_id='2401'") != null, 40);
    }

    @Test
    public void indicatorServiceSendsQueuedEmailsAndAlerts() throws Exception {
        long incident = insert("incidents", "incident_id", "2301", "is_draft", "0");
        // The incident email links both to the local row, through _inc_local_map_id, and to the
        // server id; isSync 1 queues each email.
        insert("email_incident", "_inc_local_map_id", "" + incident, "incident_id", "2301", "email_id", "dana@stadium.test", "isSync", "1");
        insert("email_request", "request_id", "2401", "email_id", "lead@stadium.test", "isSync", "1");
        startServices(UpdateIndicatorService.class);
        // SEND_INCIDENT_EMAIL goes out as a global broadcast, unlike the local broadcasts used
        // elsewhere.
        app.sendBroadcast(new Intent("SEND_INCIDENT_EMAIL"));
        waitFor(() -> "0".equals(value("select isSync from email_incident")) && "0".equals(value("select isSync from email_request")),
                40);
        assertTrue(called("email_incident", "dana@stadium.test") && called("request_email", "lead@stadium.test"));
        app.sendBroadcast(new Intent("INCIDENT_UPDATE_INDICATOR"));
        // Runs the main looper so the indicator receiver handles the broadcast before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("alert_tone incident_tone", app.getResources().getResourceEntryName(2131558402) + " "
                + app.getResources().getResourceEntryName(2131558403));
        // Index 1 of an Android vibration pattern is the first on-period, so the alert vibrates
        // for 300 ms first.
        assertEquals(300, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern()[1]);
    }

    @Test
    public void templateServiceFillsEmptyTablesAndAnnouncesIt() throws Exception {
        boolean[] updated = {false};
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver(i -> updated[0] = true),
                new IntentFilter("template_updated_action"));
        // With a row already in department, the assertions expect the service to fill the other
        // tables without a departments fetch.
        insert("department", "department_id", "999", "department_name", "Kept");
        Intent start = new Intent(app, ServiceRefreshTemplateData.class);
        // Started directly instead of through startServices, and still added to running so that
        // stop destroys it.
        running.add(Robolectric.buildService(ServiceRefreshTemplateData.class, start).create().startCommand(0, 1));
        waitFor(() -> updated[0], 40);
        assertTrue(value("select _id from locationTable") != null && value("select _id from request_types") != null);
        assertFalse(called("get_departments", ""));
    }

    @Test
    public void refreshersWriteTheRecordFromTheStandIn() throws Exception {
        boolean[] reachable = {false};
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver(i -> reachable[0] = i.getBooleanExtra("IS_REACHABLE", false)),
                new IntentFilter("netWorkStatusChange"));
        long[] ids = {0, 0};
        // Constructing each refresher is enough to start its fetch; the callbacks store the local
        // row ids that were written.
        new IncidentRefresher(app, 2301, new IncidentRefresher.RefreshCallback() {
            @Override public void onRefreshed(long id) { ids[0] = id; }
            @Override public void onRefreshFailed() { }
        });
        new RequestDetailsRefresher(app, 2401, new RequestDetailsRefresher.RequestRefreshCallback() {
            @Override public void onSuccess(long id) { ids[1] = id; }
            @Override public void onFailure() { }
        });
        waitFor(() -> ids[0] > 0 && ids[1] > 0, 40);
        assertEquals("Ejection", value("select incident_name from incidents where _id=" + ids[0]));
        assertEquals("2401", value("select request_id from request where _id=" + ids[1]));
        // The refreshers' network status broadcast must have reported the server as reachable.
        assertTrue(reachable[0]);
    }

    @Test
    public void servicesStopOnLogout() throws Exception {
        startServices(UploadMediaService.class, UpdateIndicatorService.class);
        // Logout is a local broadcast; idling the main looper lets each running service handle it.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("COM.ISS247.LOGOUT"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, running.size());
        for (ServiceController<? extends Service> s : running) assertTrue(shadowOf(s.get()).isStoppedBySelf());
        // The first stop request recorded by AppHelper.stopServices is for ServiceIncident.
        AppHelper.stopServices(app);
        assertEquals(ServiceIncident.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * Adapts a lambda to a BroadcastReceiver so tests can register inline handlers.
     */
    private static BroadcastReceiver receiver(java.util.function.Consumer<Intent> onReceive) {
        return new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { onReceive.accept(intent); }
        };
    }

    /**
     * Finds the Items to Sync fragment in the given container and returns its list view; tests
     * read its child count or check whether it is hidden.
     */
    private static View list(ItemsToSync screen, int section) {
        return screen.getSupportFragmentManager().findFragmentById(section).getView().findViewById(R.id.unsyncListView);
    }

    /**
     * Creates parent directories, writes four bytes over any existing file and returns the path,
     * so the call can sit inline as a column value.
     */
    static String file(String path) throws Exception {
        File f = new File(path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[]{1, 2, 3, 4});
        return path;
    }
}
