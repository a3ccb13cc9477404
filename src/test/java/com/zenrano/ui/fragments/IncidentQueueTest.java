package com.zenrano.ui.fragments;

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
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrano.activities.ActAdminDashBoard;
import com.zenrano.activities.ActDispatchQueueNew;
import com.zenrano.activities.ActIncidentDetail;
import com.zenrano.activities.ActTabletDashboard;
import com.zenrano.activities.ActivitySplash;
import com.zenrano.database2.DatabaseHelper;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.imsapp.R;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.services.ServiceIncident;
import com.zenrano.services.ServiceTasksTest;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubbackend.StubBackend;

/** I1/I4: the queue downloads the stand-in's incident through ServiceIncident, and deletes it there. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IncidentQueueTest {

    private ListView list;

    private void openQueue() throws Exception {
        StubBackend.start();
        Application app = RuntimeEnvironment.getApplication();
        DatabaseManager.initializeInstance2(new DatabaseHelper(app, "IMSDB", null, 64));
        PrefsStore prefs = new PrefsStore(app);
        prefs.setStadiumId("101");
        prefs.setAccessToken("token");
        prefs.setEventId("501");
        showQueue();
    }

    private void showQueue() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceIncident service = Robolectric.buildService(ServiceIncident.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceIncident.class),
                service.onBind(new Intent(app, ServiceIncident.class)));
        list = (ListView) Robolectric.buildActivity(ActDispatchQueueNew.class).setup().get()
                .findViewById(R.id.pull_to_refresh_listview);
        waitFor(() -> list.getAdapter().getCount() == 1);
    }

    @Test
    public void downloadedIncidentShowsInTheQueue() throws Exception {
        openQueue();
        Cursor row = (Cursor) list.getAdapter().getItem(0);
        assertEquals("2301", row.getString(row.getColumnIndex("incident_id")));
    }

    @Test
    public void aPullToRefreshAsksTheServiceAndItsReplyEndsTheSpinner() throws Exception {
        openQueue();
        View progress = list.getRootView().findViewById(R.id.frameLayoutIncidentProgressbar);
        waitFor(() -> progress.getVisibility() == View.GONE); // what 2 answers the bind's what 1
        DatabaseManager.getInstance().openDatabase().delete("incidents", "incident_id=?", new String[]{"2301"});
        LocalBroadcastManager.getInstance(list.getContext()).sendBroadcast(new Intent("incident_updated"));
        waitFor(() -> list.getAdapter().getCount() == 0);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getRootView().findViewById(R.id.swipe_refresh_layout_incident_queue);
        ((DispatchQueueFragment) ((FragmentActivity) list.getContext()).getSupportFragmentManager()
                .findFragmentById(R.id.act_dispatch_queue)).onRefresh();
        assertTrue(swipe.isRefreshing() && progress.getVisibility() == View.VISIBLE);
        waitFor(() -> !swipe.isRefreshing() && progress.getVisibility() == View.GONE && list.getAdapter().getCount() == 1);
        Cursor row = (Cursor) list.getAdapter().getItem(0);
        assertEquals("2301", row.getString(row.getColumnIndex("incident_id")));
    }

    @Test
    public void detailsOpenFromTheQueueWithTheirStatusButtonsAfterSignIn() throws Exception {
        signInFromStart("officer1", "secret1");
        showQueue();
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActIncidentDetail act = Robolectric.buildActivity(ActIncidentDetail.class, next).setup().get();
        assertEquals(3, ((ViewPager) act.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals("North Stand|Block 101|4|12", ((TextView) act.findViewById(R.id.txtLoactionDetails)).getText().toString());
        assertTrue(((TextView) act.findViewById(R.id.txtCreatedDetails)).getText().toString().contains("08:55"));
        for (int id : new int[]{R.id.layCreated, R.id.btnDispatchedDetails, R.id.btnOnsceneDetails, R.id.btnClosedDetails}) {
            assertEquals(View.VISIBLE, act.findViewById(id).getVisibility());
        }
    }

    @Test
    public void longPressDeletesTheIncidentOnTheStandIn() throws Exception {
        openQueue();
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> called("inicdent_delete", "incident_id=2301"));
        Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery("select strike from incidents where incident_id='2301'", null);
        waitFor(() -> c.requery() && c.moveToFirst() && "1".equals(c.getString(0)));
    }

    static boolean called(String endpoint, String param) {
        return ServiceTasksTest.called(endpoint, param);
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        ServiceTasksTest.waitFor(done, 15);
    }

    /** Signs in from the splash as a phone would, taking the first device and event offered; returns the dashboard. */
    public static Activity signInFromStart(String username, String password) throws Exception {
        StubBackend.start();
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d6e7f");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Activity[] at = {Robolectric.buildActivity(ActivitySplash.class).setup().get()};
        Set<Activity> done = new HashSet<>();
        follow(at, () -> at[0] instanceof ActTabletDashboard || at[0] instanceof ActAdminDashBoard
                || (!done.contains(at[0]) && step(at[0], username, password) && !done.add(at[0])));
        return at[0];
    }

    /** Fills in and confirms the sign-in screen at hand; false while it has nothing to act on yet. */
    private static boolean step(Activity a, String username, String password) {
        ListView list = (ListView) (a.findViewById(R.id.listview) != null ? a.findViewById(R.id.listview) : a.findViewById(R.id.lstEventSelection));
        if (a.findViewById(R.id.edtActLoginUsername) != null) {
            ((TextView) a.findViewById(R.id.edtActLoginUsername)).setText(username);
            ((TextView) a.findViewById(R.id.edtActLoginPassword)).setText(password);
            ((TextView) a.findViewById(R.id.edtNameActLogin)).setText("Gate A");
            a.findViewById(R.id.btnActLoginLogin).performClick();
        } else if (a.findViewById(R.id.edtAuthenticationPassword) != null) {
            ((TextView) a.findViewById(R.id.edtAuthenticationPassword)).setText("gate-7");
            a.findViewById(R.id.btnAuthenticate).performClick();
        } else if (a.findViewById(R.id.btnLanguageContinue) != null) {
            a.findViewById(R.id.btnLanguageContinue).performClick();
        } else if (list != null && list.getCount() > 0) {
            list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
            shadowOf(a).clickMenuItem(R.id.menu_save_event);
        } else {
            return false;
        }
        return true;
    }

    private static void follow(Activity[] at, BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                at[0] = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
        }
        assertTrue("still on " + at[0].getClass().getSimpleName(), done.getAsBoolean());
    }
}
