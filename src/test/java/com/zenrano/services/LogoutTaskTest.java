package com.zenrano.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.zenrano.prefs.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogoutTaskTest {

    @Test
    public void automaticLogoutClearsTheSessionAndStopsRunningServices() {
        Context app = RuntimeEnvironment.getApplication();
        PrefsStore prefs = new PrefsStore(app);
        prefs.setLoggedIn(true);
        BaseService service = Robolectric.buildService(BaseService.class).create().startCommand(0, 1).get();

        new LogoutTask(app).run();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(prefs.isLoggedIn());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
