package com.zenrano.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.zenrano.database2.DatabaseHelper;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.imsapp.R;
import com.zenrano.services.ServiceIncident;
import com.zenrano.ui.fragments.DispatchQueueFragment;
import com.zenrano.ui.fragments.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActTabletDashboardTest {

    @Test
    public void opensTheQueueThenTheTappedNavigationItem() {
        // As ActivitySplash does before any screen.
        Application app = RuntimeEnvironment.getApplication();
        DatabaseManager.initializeInstance2(new DatabaseHelper(app, "IMSDB", null, 64));
        // The queue binds ServiceIncident; the host hands it the running service's binder.
        ServiceIncident service = Robolectric.buildService(ServiceIncident.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ServiceIncident.class), service.onBind(null));
        ActTabletDashboard dashboard = Robolectric.buildActivity(ActTabletDashboard.class).setup().get();
        assertTrue(pane(dashboard) instanceof DispatchQueueFragment);

        dashboard.findViewById(R.id.linearLayoutTabletNavigationSettings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pane(dashboard) instanceof SettingsFragment);
        assertTrue(dashboard.findViewById(R.id.linearLayoutTabletNavigationSettings).isSelected());
    }

    private static Fragment pane(ActTabletDashboard dashboard) {
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.containerToReplaceFragments);
    }
}
