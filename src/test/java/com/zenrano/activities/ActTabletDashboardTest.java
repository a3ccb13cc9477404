/*
 * Robolectric tests of the tablet dashboard. One test checks that the dispatch queue is the first
 * pane and that a navigation tap swaps in the settings fragment. The other signs in on an xlarge
 * landscape device, marks an incident on scene from its queue row, and follows the change through
 * the local database and the backend call. Panes are looked up through the fragment in the
 * replaceable container.
 */
package com.zenrano.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.zenrano.database2.DatabaseHelper;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.imsapp.R;
import com.zenrano.services.ServiceIncident;
import com.zenrano.services.ServiceTasksTest;
import com.zenrano.ui.fragments.DispatchQueueFragment;
import com.zenrano.ui.fragments.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActTabletDashboardTest {

    @Test
    public void opensTheQueueThenTheTappedNavigationItem() {
        // As ActivitySplash does before any screen.
        Application app = RuntimeEnvironment.getApplication();
        // This must come before the dashboard is built, because setup() below creates it at once.
        DatabaseManager.initializeInstance(new DatabaseHelper(app, "IMSDB", null, 64));
        // The queue binds ServiceIncident; the host hands it the running service's binder.
        ServiceIncident service = Robolectric.buildService(ServiceIncident.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ServiceIncident.class), service.onBind(null));
        ActTabletDashboard dashboard = Robolectric.buildActivity(ActTabletDashboard.class).setup().get();
        // Right after setup, before any tap, the queue is the pane shown.
        assertTrue(pane(dashboard) instanceof DispatchQueueFragment);

        dashboard.findViewById(R.id.linearLayoutTabletNavigationSettings).performClick();
        // Idling the main looper runs the posted fragment change, so the new pane is in place
        // before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pane(dashboard) instanceof SettingsFragment);
        // The tapped navigation item is also left in the selected state.
        assertTrue(dashboard.findViewById(R.id.linearLayoutTabletNavigationSettings).isSelected());
    }

    /** officer1 on a tablet: the queue's On scene cell of 2301 (assigned to Gate A Tablet) marks it, and the upload takes it up. */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void officersQueueStatusCellMarksTheIncidentOnScene() throws Exception {
        // Under the xlarge-land qualifier the sign-in is expected to land on the tablet dashboard,
        // hence the cast.
        ActTabletDashboard dashboard = (ActTabletDashboard) SignInTest.signIn("officer1", "secret1");
        ListView list = (ListView) pane(dashboard).getView().findViewById(R.id.pull_to_refresh_listview);
        // Waits, with a limit of 15, until the queue shows exactly one row.
        ServiceTasksTest.waitFor(() -> list.getChildCount() == 1, 15);
        list.getChildAt(0).findViewById(R.id.linearLayoutOnSceneDQ).performClick();
        // button1 is the platform id of a dialog's positive button, so this confirms the on-scene
        // prompt.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // Passes once the backend has received save_ims_incident with incident_status=2 and the
        // incident's is_syn is back to 0.
        ServiceTasksTest.waitFor(() -> ServiceTasksTest.called("save_ims_incident", "incident_status=2")
                && "0".equals(ServiceTasksTest.value("select is_syn from incidents where id='2301'")), 15);
        // The local row must hold the same status 2 that was uploaded.
        assertEquals("2", ServiceTasksTest.value("select incident_status from incidents where id='2301'"));
        // The row's on-scene label only becomes visible after the list redraws with the new
        // status.
        ServiceTasksTest.waitFor(() -> list.getChildAt(0).findViewById(R.id.txtOnSceneDQ).getVisibility() == View.VISIBLE, 5);
    }

    /**
     * Returns whichever fragment currently fills the dashboard's replaceable container.
     */
    private static Fragment pane(ActTabletDashboard dashboard) {
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.containerToReplaceFragments);
    }
}
