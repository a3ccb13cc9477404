/*
 * Tests the logout path in two ways. The first test runs LogoutTask directly against a signed-in
 * PrefsStore and a started BaseService. The second signs in through SignInTest and advances the
 * main looper's clock so that a scheduled logout fires on its own. Both read the result back from
 * PrefsStore, so the test and the app share the same preferences.
 */
package com.zenrano.services;

import static com.zenrano.services.ServiceTasksTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrano.activities.SignInTest;
import com.zenrano.prefs.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LogoutTaskTest {

    @Test
    public void automaticLogoutClearsTheSessionAndStopsRunningServices() {
        Context app = RuntimeEnvironment.getApplication();
        PrefsStore prefs = new PrefsStore(app);
        prefs.setLoggedIn(true);
        // The service is started with a start id, not only created, so that isStoppedBySelf can
        // show that the logout stopped it.
        BaseService service = Robolectric.buildService(BaseService.class).create().startCommand(0, 1).get();

        new LogoutTask(app).run();
        // Idling the main looper runs any main-thread work the task queued, before the assertions
        // read its effects.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(prefs.isLoggedIn());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** officer1's sign-in starts the 12-hour session countdown, which then logs the device out; supervisor on the administrator device gets none. */
    @Test
    public void officersSessionEndsAfterTwelveHoursAndTheAdministratorsHasNone() throws Exception {
        Context app = SignInTest.signIn("officer1", "secret1").getApplicationContext();
        PrefsStore prefs = new PrefsStore(app);
        // The logout time is written after sign-in rather than during it. Waiting for a positive
        // value makes sure the countdown is armed before the clock moves.
        waitFor(() -> prefs.getLogoutTime() > 0, 5);
        List<Intent> logouts = new ArrayList<>();
        // The receiver is registered before the clock is advanced, so the logout broadcast fired
        // by the countdown is recorded in logouts.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { logouts.add(intent); }
        }, new IntentFilter("COM.ISS247.LOGOUT"));
        // Advancing the fake main-looper clock by twelve hours runs the delayed logout without any
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(12, TimeUnit.HOURS);
        waitFor(() -> !logouts.isEmpty() && !prefs.isLoggedIn(), 5);
        SignInTest.signIn("supervisor", "secret2");
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MINUTES);
        // -1 is what getLogoutTime reports when no countdown was armed for this sign-in.
        assertEquals(-1, prefs.getLogoutTime());
    }
}
