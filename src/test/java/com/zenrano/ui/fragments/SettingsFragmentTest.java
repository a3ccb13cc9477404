/*
 * Opens the settings pane from the tablet dashboard's navigation and checks what it shows and
 * stores. The first test signs in on a large landscape screen as the supervisor. It then checks
 * that the change-device-id row is visible and that Reset device opens an alert with the plain
 * reset message. The second test seeds the sound and vibrate preferences and hands the dashboard a
 * ServiceIncident binder. It then taps both rows and checks the flipped preferences and the sound
 * switch.
 */
package com.zenrano.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.zenrano.activities.ActTabletDashboard;
import com.zenrano.activities.SignInTest;
import com.zenrano.database2.DatabaseHelper;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.imsapp.R;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.services.ServiceIncident;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /** Signed in on the administrator device (Control Room): Change device ID shows and Reset device asks no password. */
    @Test
    @Config(qualifiers = "large-land")
    public void administratorDeviceShowsChangeIdAndResetsWithoutPassword() throws Exception {
        // signIn returns the dashboard the sign-in ends on, so the test continues on that screen.
        Activity dashboard = SignInTest.signIn("supervisor", "secret2");
        dashboard.findViewById(R.id.linearLayoutTabletNavigationSettings).performClick();
        // Idling lets the fragment change posted by the navigation tap complete before its views
        // are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.txtChangeDeviceId).getVisibility());
        dashboard.findViewById(R.id.txtResetDevice).performClick();
        // The message of the latest dialog is compared with the alert_reset_device string.
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(dashboard.getString(R.string.alert_reset_device), message.getText().toString());
    }

    @Test
    public void soundAndVibrateRowsStoreTheToggledSetting() {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseManager.initializeInstance(new DatabaseHelper(app, "IMSDB", null, 64));
        PrefsStore prefs = new PrefsStore(app);
        // The starting values are opposite so each tap shows a flip: sound goes from true to
        // false, and vibrate from false to true.
        prefs.setSoundEnabled(true);
        prefs.setVibrateEnabled(false);
        // The dashboard's queue binds ServiceIncident; the host hands it the service's binder.
        ServiceIncident service = Robolectric.buildService(ServiceIncident.class).create().get();
        // After this call, a bindService to ServiceIncident delivers this service's onBind binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ServiceIncident.class), service.onBind(null));
        ActTabletDashboard dashboard = Robolectric.buildActivity(ActTabletDashboard.class).setup().get();
        dashboard.findViewById(R.id.linearLayoutTabletNavigationSettings).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The rows are tapped, not the switches, so each row's click handler is what must store
        // the setting.
        dashboard.findViewById(R.id.linearLayoutSettingsSound).performClick();
        dashboard.findViewById(R.id.linearLayoutSettingsVibrate).performClick();
        assertFalse(prefs.isSoundEnabled());
        assertTrue(prefs.isVibrateEnabled());
        // The sound switch must show the stored off state as well.
        assertFalse(((SwitchCompat) dashboard.findViewById(R.id.switchCompactSound)).isChecked());
    }
}
