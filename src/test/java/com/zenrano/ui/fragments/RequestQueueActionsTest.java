package com.zenrano.ui.fragments;

import static com.zenrano.services.ServiceTasksTest.called;
import static com.zenrano.services.ServiceTasksTest.insert;
import static com.zenrano.services.ServiceTasksTest.value;
import static com.zenrano.services.ServiceTasksTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;

import com.zenrano.activities.ActRequestQueueTemp;
import com.zenrano.activities.ActRequestQueueUsherTemp;
import com.zenrano.activities.SignInTest;
import com.zenrano.database2.DatabaseHelper;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.imsapp.R;
import com.zenrano.prefs.PrefsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubbackend.StubBackend;

/** R2 "my requests" and R3 delete by long press, on a row of the stand-in's request 2401 made on this device; R1 the signed-in queue lists it at the device's location. */
@RunWith(RobolectricTestRunner.class)
public class RequestQueueActionsTest {

    @Before
    public void requestOfThisDevice() throws Exception {
        // The backend is started before any screen is built, so that the network calls the screens
        // make have somewhere to go.
        StubBackend.start();
        Application app = RuntimeEnvironment.getApplication();
        DatabaseManager.initializeInstance(new DatabaseHelper(app, "IMSDB", null, 64));
        DatabaseManager.getInstance().openDatabase().delete("request", null, null); // the helper keeps other tests' rows
        PrefsStore prefs = new PrefsStore(app);
        prefs.setStadiumId("101");
        prefs.setEventId("501");
        prefs.setDeviceId("7");
        prefs.setAccessToken("token");
        // insert takes alternating column and value arguments; createdby_id "7" matches the device
        // id set above, which is what ties this row to this device.
        insert("request", "account_id", "101", "event_id", "501", "request_id", "2401", "strike", "0", "status_id", "0",
                "is_draft", "0", "for_whom", "Visitor", "created_from", "DEVICE", "createdby_id", "7");
    }

    @Test
    public void myRequestsListsTheOneMadeHere() {
        ActRequestQueueUsherTemp act = Robolectric.buildActivity(ActRequestQueueUsherTemp.class).setup().get();
        // Idling runs the loading the screen posted, so the adapter is filled before its rows are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ListView) act.findViewById(R.id.pull_to_refresh_listview)).getAdapter().getCount());
    }

    @Test
    public void signedInQueueListsTheSeededRequestAtThisDevicesLocation() throws Exception {
        SignInTest.signIn("officer1", "secret1");
        ListView list = (ListView) Robolectric.buildActivity(ActRequestQueueTemp.class).setup().get()
                .findViewById(R.id.pull_to_refresh_listview);
        // waitFor re-checks the condition until it holds or its limit of 15 runs out. Row 0 is
        // read as a Cursor, its locationName column must be "North Stand", and the list must hold
        // exactly one row.
        waitFor(() -> list.getAdapter().getCount() == 1 && "North Stand".equals(((Cursor) list.getAdapter().getItem(0))
                .getString(((Cursor) list.getAdapter().getItem(0)).getColumnIndex("locationName"))), 15);
    }

    @Test
    public void longPressDeletesOnTheServer() throws Exception {
        ActRequestQueueTemp act = Robolectric.buildActivity(ActRequestQueueTemp.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) act.findViewById(R.id.pull_to_refresh_listview);
        // The long-click listener is called directly with a row view the adapter builds for
        // position 0, from a null convert view.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        // android.R.id.button1 is the positive button of the confirmation dialog the long press
        // opened.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // The delete shows locally as strike turning to "1" on request 2401; it is polled for up
        // to 10.
        waitFor(() -> "1".equals(value("select strike from request where request_id='2401'")), 10);
        assertTrue(called("delete_request", ""));
    }
}
