/*
 * Robolectric tests of what the phone and tablet dashboards start from their tiles, navigation
 * items, settings rows and options menu. Each test first calls open, which seeds preferences and
 * database rows, registers the service binders and builds the chosen dashboard. The tests then
 * check started intents, the current fragment, or backend calls and table values through the
 * ServiceTasksTest helpers. Confirmation prompts are accepted through ok(), and answers that
 * arrive off the main thread are awaited through next().
 */
package com.zenrano.activities;

import static com.zenrano.services.ServiceTasksTest.called;
import static com.zenrano.services.ServiceTasksTest.insert;
import static com.zenrano.services.ServiceTasksTest.value;
import static com.zenrano.services.ServiceTasksTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.zenrano.database2.DatabaseHelper;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.helpers.MenuNavigator;
import com.zenrano.imsapp.R;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.services.ServiceIncident;
import com.zenrano.services.ServiceMessaging;
import com.zenrano.util.AesCipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubbackend.StubBackend;

/** D1-D8: the dashboards and the settings rows / menu, signed in as the app leaves it (admin, device 301). */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobsTest {

    /**
     * This is the application whose started-activity record and content resolver the tests
     * inspect.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Order matters here. The backend and database are set up before rows are inserted, and the
     * binders are registered before setup() binds the services.
     */
    private <T extends Activity> T open(Class<T> dashboard) throws Exception {
        StubBackend.start();
        // A fixed ANDROID_ID gives the device the same identity in every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d6e7f");
        DatabaseManager.initializeInstance(new DatabaseHelper(app, "IMSDB", null, 64));
        PrefsStore p = new PrefsStore(app);
        p.setUserName("officer1");
        p.setStadiumId("101");
        p.setFacilityId("11");
        p.setDeviceId("301");
        p.setCurrentLoginType("admin");
        // The login row keeps the username encrypted with AesCipher, carries the same stadium and
        // device ids as the preferences, and has both create flags set to 1.
        insert("login", "username", AesCipher.encrypt("officer1"), "stadium_id", "101", "device_server_id", "301",
                "device_can_create_incident", "1", "device_can_create_request", "1");
        // Device 301 matches the device id stored in preferences and is flagged as administrator.
        insert("devices", "_id", "301", "administrator", "1");
        // A single undeleted admin message gives the clear-messages test a row to change.
        insert("messages", "message_text", "hi", "user_type", "admin", "deleted", "0");
        // The screens bind these services; the host hands them the running services' binders.
        for (Class<? extends Service> c : java.util.Arrays.asList(ServiceIncident.class, ServiceMessaging.class)) {
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, c), Robolectric.buildService(c).create().get().onBind(null));
        }
        T d = Robolectric.buildActivity(dashboard).setup().get();
        MenuNavigator.getInstance(d).resetInstance();
        // The tablet opens its settings pane first, and the tests below use rows from it such as
        // txtLogout and txtChangeEvent.
        if (d instanceof ActTabletDashboard) click(d, R.id.linearLayoutTabletNavigationSettings);
        return d;
    }

    /**
     * Taps the view, then runs queued main-looper work so that dialogs and fragment changes exist
     * by the next check.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses the positive button of the latest dialog, which must be an appcompat AlertDialog,
     * and runs the work that follows.
     */
    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The class of the next started activity, waiting in real time for the stand-in's answer. */
    private String next() throws Exception {
        // peek leaves the intent in place, so the get on the next line still returns it.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 10);
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * tiles and screens are parallel arrays: tapping tiles[i] must start screens[i].
     */
    @Test
    public void adminDashboardTilesOpenTheirScreens() throws Exception {
        ActAdminDashBoard d = open(ActAdminDashBoard.class);
        int[] tiles = {R.id.dashDispatchQueue, R.id.dashMyIncidents, R.id.dashNewIncident, R.id.dashRequestQueue,
                R.id.dashMyRequests, R.id.dashNewRequest, R.id.dashTasks, R.id.dashMessages, R.id.dashContacts};
        Class<?>[] screens = {ActDispatchQueueNew.class, ActDispatchQueueUsherNew.class, Departments.class,
                ActRequestQueueTemp.class, ActRequestQueueUsherTemp.class, ActNewRequestTemp.class,
                ActDailyTaskListing.class, ActMessageInbox.class, ActContactList.class};
        for (int i = 0; i < tiles.length; i++) {
            click(d, tiles[i]);
            // getNextStartedActivity also removes the intent, so each pass sees only the intent
            // from its own tap.
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Each started screen is also built from its intent, which checks that it opens
            // without throwing.
            Robolectric.buildActivity(screens[i].asSubclass(Activity.class), started).setup();
        }
    }

    @Test
    public void phoneTasksOpenTheListOfTheTaskMode() throws Exception {
        ActAdminDashBoard d = open(ActAdminDashBoard.class);
        PrefsStore p = new PrefsStore(app);
        // Task mode 0 must send Tasks to the daily list, and mode 1 (set further down) to the
        // event list.
        p.setEventTaskMode("0");
        click(d, R.id.dashTasks);
        Intent tasks = shadowOf(app).getNextStartedActivity();
        assertEquals(ActDailyTaskListing.class.getName(), tasks.getComponent().getClassName());
        ActDailyTaskListing daily = Robolectric.buildActivity(ActDailyTaskListing.class, tasks).setup().get();
        // The title is compared exactly, including its leading space.
        assertEquals(" Daily tasks", daily.getSupportActionBar().getTitle());
        ListView list = (ListView) daily.findViewById(R.id.pull_to_refresh_listview);
        // Waits until the list holds one row whose column 1 is "Radio check".
        waitFor(() -> list.getCount() == 1 && "Radio check".equals(((Cursor) list.getItemAtPosition(0)).getString(1)), 10);
        // Tapping that row should open the daily task editor, checked through next().
        shadowOf(list).performItemClick(0);
        assertEquals(ActCreateNewDailyTask.class.getName(), next());
        p.setEventTaskMode("1");
        click(d, R.id.dashTasks);
        assertEquals(ActEventTaskListing.class.getName(), next());
    }

    @Test
    public void tabletNavigationItemsShowTheirScreens() throws Exception {
        ActTabletDashboard d = open(ActTabletDashboard.class);
        int[] items = {R.id.linearLayoutTabletNavigationDispatchQueue, R.id.linearLayoutTabletNavigationMyIncidents,
                R.id.linearLayoutTabletNavigationNewIncident, R.id.linearLayoutTabletNavigationRequestQueue,
                R.id.linearLayoutTabletNavigationMyRequests, R.id.linearLayoutTabletNavigationNewRequest,
                R.id.linearLayoutTabletNavigationTasks, R.id.linearLayoutTabletNavigationMessages,
                R.id.linearLayoutTabletNavigationContacts};
        // Compared by simple class name; RequestQueueFragment2 is a separate class from
        // RequestQueueFragment.
        String[] panes = {"DispatchQueueFragment", "DispatchQueueUsherFragment", "DepartmentFragment",
                "RequestQueueFragment", "RequestQueueFragment2", "NewRequestFragment", "DailyTaskFragment",
                "MessageInboxFragment", "ContactsFragment"};
        for (int i = 0; i < items.length; i++) {
            click(d, items[i]);
            assertEquals(panes[i], d.getSupportFragmentManager()
                    .findFragmentById(R.id.containerToReplaceFragments).getClass().getSimpleName());
        }
    }

    @Test
    public void syncAndLanguageRowsOpenTheirScreens() throws Exception {
        ActTabletDashboard d = open(ActTabletDashboard.class);
        click(d, R.id.txtItemTosync);
        assertEquals(ItemsToSync.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        click(d, R.id.txtChangeLanguage);
        // The language screen is started for a result, so its intent is read from the activity's
        // own record instead of the application's.
        assertEquals(ISSLanguageManager.class.getName(),
                shadowOf(d).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void logoutRowReturnsToLogin() throws Exception {
        ActTabletDashboard d = open(ActTabletDashboard.class);
        click(d, R.id.txtLogout);
        // The login screen only starts after the logout prompt is accepted.
        ok();
        assertEquals(ActLogin.class.getName(), next());
        // The dashboard also finishes itself.
        assertTrue(d.isFinishing());
    }

    @Test
    public void resetDeviceFreesItAndRestartsAtTheSplash() throws Exception {
        ActAdminDashBoard d = open(ActAdminDashBoard.class);
        // The shadow clicks the menu item directly, without opening the options menu.
        shadowOf(d).clickMenuItem(R.id.menu_reset_device);
        ok();
        assertEquals(ActivitySplash.class.getName(), next());
        // A reset must both report the device as free to the backend and empty the local login
        // table.
        assertTrue(called("update_device_status", "status=free"));
        assertEquals("0", value("select count(*) from login"));
    }

    @Test
    public void changeDeviceIdRowReleasesItAndOpensDeviceSelection() throws Exception {
        ActTabletDashboard d = open(ActTabletDashboard.class);
        click(d, R.id.txtChangeDeviceId);
        ok();
        assertEquals(ActDeviceSelection.class.getName(), next());
        // Changing the device id releases the device the same way a reset does.
        assertTrue(called("update_device_status", "status=free"));
    }

    @Test
    public void refreshDataOpensTheDownload() throws Exception {
        ActAdminDashBoard d = open(ActAdminDashBoard.class);
        shadowOf(d).clickMenuItem(R.id.menu_refresh_data_dashboard);
        ok();
        // Unlike next(), this reads the intent straight away, so the download screen must already
        // be started when ok() returns.
        assertEquals(ActDataDownLoad.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changeEventRowOpensTheEventChoiceFromTheDashboard() throws Exception {
        ActTabletDashboard d = open(ActTabletDashboard.class);
        click(d, R.id.txtChangeEvent);
        Intent i = shadowOf(d).getNextStartedActivityForResult().intent;
        assertEquals(ActSelectRunningEvent.class.getName(), i.getComponent().getClassName());
        // getIntExtra falls back to 0, so a missing call_from_dash extra also fails this check.
        assertEquals(1, i.getIntExtra("call_from_dash", 0));
    }

    @Test
    public void clearMessagesRowMarksTheMessagesDeleted() throws Exception {
        click(open(ActTabletDashboard.class), R.id.txtClearMessage);
        ok();
        // Passes when no message row is left with deleted='0', which here means the one seeded
        // message was marked deleted.
        assertEquals("0", value("select count(*) from messages where deleted='0'"));
    }
}
