/*
 * Drives ActDispatchQueueNew against StubBackend and checks that the incident downloaded through
 * ServiceIncident lists, refreshes, opens into ActIncidentDetail and is deleted on long press.
 * openQueue starts the backend and sets up the database and preferences, then calls showQueue.
 * showQueue binds a real ServiceIncident binder for the activity and waits until the list holds
 * one row. The details test signs in instead and calls showQueue alone. Every test reads the list
 * field that showQueue sets. NAME_ASCENDING fixes the run order, so the long-press deletion runs
 * last.
 */
package com.zenrano.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrano.activities.ActDispatchQueueNew;
import com.zenrano.activities.ActIncidentDetail;
import com.zenrano.activities.SignInTest;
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

import java.util.function.BooleanSupplier;

import stubbackend.StubBackend;

/** I1/I4: the queue downloads the stand-in's incident through ServiceIncident, and deletes it there. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IncidentQueueTest {

    private ListView list;

    /**
     * Re-initializes DatabaseManager with the IMSDB helper at version 64 and writes stadium 101,
     * event 501 and a token before the queue opens, so the activity sees them on its first load.
     */
    private void openQueue() throws Exception {
        StubBackend.start();
        Application app = RuntimeEnvironment.getApplication();
        DatabaseManager.initializeInstance(new DatabaseHelper(app, "IMSDB", null, 64));
        PrefsStore prefs = new PrefsStore(app);
        prefs.setStadiumId("101");
        prefs.setAccessToken("token");
        prefs.setEventId("501");
        showQueue();
    }

    private void showQueue() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The created service's onBind binder is what the shadow application hands back when the
        // activity binds ServiceIncident; without this registration the bind finds no service.
        ServiceIncident service = Robolectric.buildService(ServiceIncident.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceIncident.class),
                service.onBind(new Intent(app, ServiceIncident.class)));
        list = (ListView) Robolectric.buildActivity(ActDispatchQueueNew.class).setup().get()
                .findViewById(R.id.pull_to_refresh_listview);
        // Holds only once the downloaded incident is in the adapter, so each caller starts with
        // that single row at position 0.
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
        // With the local row gone, the row that returns at the end can only come from the
        // refresh's new download.
        DatabaseManager.getInstance().openDatabase().delete("incidents", "incident_id=?", new String[]{"2301"});
        // The queue reloads on this broadcast; the wait for zero rows confirms the list reflects
        // the emptied table.
        LocalBroadcastManager.getInstance(list.getContext()).sendBroadcast(new Intent("incident_updated"));
        waitFor(() -> list.getAdapter().getCount() == 0);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getRootView().findViewById(R.id.swipe_refresh_layout_incident_queue);
        ((DispatchQueueFragment) ((FragmentActivity) list.getContext()).getSupportFragmentManager()
                .findFragmentById(R.id.act_dispatch_queue)).onRefresh();
        // Checked as soon as onRefresh returns, before any wait, so both indicators must already
        // be on.
        assertTrue(swipe.isRefreshing() && progress.getVisibility() == View.VISIBLE);
        // All three must hold together: the reply clears both indicators and the re-downloaded
        // incident is back as the only row.
        waitFor(() -> !swipe.isRefreshing() && progress.getVisibility() == View.GONE && list.getAdapter().getCount() == 1);
        Cursor row = (Cursor) list.getAdapter().getItem(0);
        assertEquals("2301", row.getString(row.getColumnIndex("incident_id")));
    }

    @Test
    public void detailsOpenFromTheQueueWithTheirStatusButtonsAfterSignIn() throws Exception {
        SignInTest.signIn("officer1", "secret1");
        showQueue();
        // A click at position 0 with a null view reaches the list's item listener, which starts
        // the detail screen.
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        // The started intent is reused to build ActIncidentDetail, so it carries the extras the
        // queue put on it.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActIncidentDetail act = Robolectric.buildActivity(ActIncidentDetail.class, next).setup().get();
        assertEquals(3, ((ViewPager) act.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals("North Stand|Block 101|4|12", ((TextView) act.findViewById(R.id.txtLoactionDetails)).getText().toString());
        assertTrue(((TextView) act.findViewById(R.id.txtCreatedDetails)).getText().toString().contains("08:55"));
        for (int id : new int[]{R.id.layCreated, R.id.btnDispatchedDetails, R.id.btnOnsceneDetails, R.id.btnClosedDetails,
                R.id.bottom_lay_status}) {
            assertEquals(View.VISIBLE, act.findViewById(id).getVisibility());
        }
        assertEquals("Gates open", ((TextView) act.findViewById(R.id.txtMarkerDetails)).getText().toString());
        // A note saved there goes up, and the incident keeps its number.
        ((ViewPager) act.findViewById(R.id.pager)).setCurrentItem(1);
        // Idling lets the pager attach page 1 before its notes editor frame is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) ((ViewGroup) act.findViewById(R.id.advanced_editor_frag_notes)).getChildAt(0)).setText("Gate cleared");
        shadowOf(act).clickMenuItem(R.id.save);
        // Needs both the save_ims_incident call carrying the note and the local is_syn read back
        // as "0".
        waitFor(() -> called("save_ims_incident", "Gate cleared") && "0".equals(ServiceTasksTest.value("select is_syn from incidents where id='2301'")));
        assertEquals("2301", ServiceTasksTest.value("select incident_id from incidents where id='2301'"));
    }

    @Test
    public void longPressDeletesTheIncidentOnTheStandIn() throws Exception {
        openQueue();
        // The long-click listener is called directly for position 0, opening the confirmation
        // dialog confirmed on the next line.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> called("inicdent_delete", "incident_id=2301"));
        Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery("select strike from incidents where incident_id='2301'", null);
        // requery() re-runs the query on each poll so later changes are seen; moveToFirst fails
        // while no row matches.
        waitFor(() -> c.requery() && c.moveToFirst() && "1".equals(c.getString(0)));
    }

    static boolean called(String endpoint, String param) {
        return ServiceTasksTest.called(endpoint, param);
    }

    /**
     * Every wait in this class passes 15 as the second argument of ServiceTasksTest.waitFor.
     */
    static void waitFor(BooleanSupplier done) throws Exception {
        ServiceTasksTest.waitFor(done, 15);
    }
}
