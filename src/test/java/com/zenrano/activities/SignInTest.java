package com.zenrano.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrano.database.IncidentDbQueries;
import com.zenrano.database2.DatabaseHelper;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.imsapp.R;
import com.zenrano.services.ServiceIncident;
import com.zenrano.services.ServiceMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubbackend.StubBackend;

/** The first run from the splash against the stand-in backend (jobs S1-S7). */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private static Activity current;
    private static final List<Activity> opened = new ArrayList<>();

    private static void startAtLogin(String user, String password) throws Exception {
        StubBackend.start();
        Application app = RuntimeEnvironment.getApplication();
        // A first run: the database outlives a test, so nothing is kept from an earlier one.
        DatabaseManager.initializeInstance(new DatabaseHelper(app, "IMSDB", null, 64));
        IncidentDbQueries.clearAllTables();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d6e7f");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        current = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        waitFor(() -> current instanceof ActLogin);
        ((TextView) current.findViewById(R.id.edtActLoginUsername)).setText(user);
        ((TextView) current.findViewById(R.id.edtActLoginPassword)).setText(password);
        ((TextView) current.findViewById(R.id.edtNameActLogin)).setText("Gate A");
        current.findViewById(R.id.btnActLoginLogin).performClick();
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        startAtLogin("officer1", "wrong");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Invalid password"));
        assertTrue(current instanceof ActLogin);
    }

    /** Issue 36: a refused login does not mark the session signed in. */
    @Test
    public void wrongPasswordLeavesTheSessionSignedOut() throws Exception {
        startAtLogin("officer1", "wrong");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Invalid password"));
        org.junit.Assert.assertFalse(new com.zenrano.prefs.PrefsStore(RuntimeEnvironment.getApplication()).isLoggedIn());
    }

    @Test
    public void firstRunSignsInDownloadsTheDataAndOpensTheDashboard() throws Exception {
        startAtLogin("officer1", "secret1");
        waitFor(() -> current instanceof ISSLanguageManager);
        assertEquals(1, count("select * from login where stadium_id='101'"));
        waitFor(() -> called("update_device_app_version") && called("update_device_token") && called("save_device_info"));
        current.findViewById(R.id.btnLanguageContinue).performClick();
        waitFor(() -> current instanceof ActDeviceSelection && ((ListView) current.findViewById(R.id.listview)).getCount() == 2);
        pick(R.id.listview, 0);
        waitFor(() -> current instanceof ActSelectRunningEvent && ((ListView) current.findViewById(R.id.lstEventSelection)).getCount() == 2);
        assertEquals(2, count("select * from locationTable"));
        assertEquals(2, count("select * from incidentType"));
        pick(R.id.lstEventSelection, 0);
        waitFor(() -> current instanceof ActAdminDashBoard || current instanceof ActTabletDashboard);
        assertTrue(count("select * from event_marker where event_id='501'") > 0);
    }

    /** Signs in from the splash as the user, up to the language choice; returns that screen. */
    public static Activity login(String user, String password) throws Exception {
        startAtLogin(user, password);
        waitFor(() -> current instanceof ISSLanguageManager);
        return current;
    }

    /** Signs in from the splash as the user, on the first device offered and the first event; returns the dashboard. */
    public static Activity signIn(String user, String password) throws Exception {
        return signIn(user, password, 0);
    }

    /** Signs in as the user on the device offered at that position of the list (0: the first), and the first event. */
    public static Activity signIn(String user, String password, int device) throws Exception {
        login(user, password);
        return continueFromLanguage(device);
    }

    /** From the language screen on: the first device offered and the first event; returns the dashboard. */
    public static Activity continueFromLanguage() throws Exception {
        return continueFromLanguage(0);
    }

    private static Activity continueFromLanguage(int device) throws Exception {
        // The screens bind these services; the host hands each bind its running service's binder (ServiceIncident's by
        // its intent, ServiceMessaging's as the default, which a test may hand another).
        shadowOf(current.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent(current, ServiceIncident.class),
                new ComponentName(current, ServiceIncident.class), Robolectric.buildService(ServiceIncident.class).create().get().onBind(null));
        shadowOf(current.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(current, ServiceMessaging.class),
                Robolectric.buildService(ServiceMessaging.class).create().get().onBind(null));
        current.findViewById(R.id.btnLanguageContinue).performClick();
        waitFor(() -> current instanceof ActDeviceSelection || current instanceof ActNewInstallationAuth);
        if (current instanceof ActNewInstallationAuth) {
            ((TextView) current.findViewById(R.id.edtAuthenticationPassword)).setText("gate-7");
            current.findViewById(R.id.btnAuthenticate).performClick();
        }
        waitFor(() -> current instanceof ActDeviceSelection && ((ListView) current.findViewById(R.id.listview)).getCount() > device);
        pick(R.id.listview, device);
        waitFor(() -> current instanceof ActSelectRunningEvent && ((ListView) current.findViewById(R.id.lstEventSelection)).getCount() > 0);
        pick(R.id.lstEventSelection, 0);
        waitFor(() -> current instanceof ActAdminDashBoard || current instanceof ActTabletDashboard);
        return current;
    }

    /** Lets time pass until the screen on top is one of that class; returns it. */
    public static Activity next(Class<? extends Activity> screen) throws Exception {
        waitFor(() -> screen.isInstance(current));
        return current;
    }

    /** Clicks the view of the screen (a list: its first item) and returns the screen it opens. */
    public static Activity open(Activity from, int id, Class<? extends Activity> screen) throws Exception {
        View v = from.findViewById(id);
        opened.clear();
        if (v instanceof AdapterView) {
            waitFor(() -> ((AdapterView<?>) v).getCount() > 0);
            ((AdapterView<?>) v).performItemClick(null, 0, ((AdapterView<?>) v).getItemIdAtPosition(0));
        } else {
            v.performClick();
        }
        waitFor(() -> opened.stream().anyMatch(screen::isInstance));
        return opened.stream().filter(screen::isInstance).findFirst().get();
    }

    /** Signed in as officer1, New Incident then a department and a type still opens the short form. */
    @Test
    public void officerStillGetsTheShortForm() throws Exception {
        Activity departments = open(signIn("officer1", "secret1"), R.id.dashNewIncident, Departments.class);
        open(open(departments, R.id.deptGridview, IncidentTypes.class), R.id.deptGridview, ActCreateIncident.class);
    }

    private static void pick(int listId, int position) throws Exception {
        ListView list = (ListView) current.findViewById(listId);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        shadowOf(current).clickMenuItem(R.id.menu_save_event);
    }

    private static boolean called(String endpoint) {
        try {
            return StubBackend.start().api.calls.stream().anyMatch(c -> c[0].equals(endpoint));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int count(String sql) {
        Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery(sql, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Lets time pass on the main looper and in real time (the network), following started activities. */
    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            while (next != null) {
                opened.add(current = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get());
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        }
        assertTrue("still on " + current.getClass().getSimpleName(), done.getAsBoolean());
    }

    private static String texts(View v) {
        StringBuilder out = new StringBuilder();
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out.toString();
    }
}
