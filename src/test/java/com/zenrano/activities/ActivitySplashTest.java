/*
 * Robolectric test of a new install. Once enough main-looper time has passed, the splash screen
 * must start the login screen next.
 */
package com.zenrano.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ActivitySplashTest {

    @Test
    public void newInstallRoutesToLoginAfterTwoSeconds() {
        Application app = RuntimeEnvironment.getApplication();
        // The four permissions are granted before setup, so the splash starts with all of them
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        Robolectric.buildActivity(ActivitySplash.class).setup();
        // Advancing the main looper by 2100 ms covers the two-second delay in the test name with
        // 100 ms to spare, and runs the delayed start of the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(2100, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ActLogin.class.getName(), next.getComponent().getClassName());
    }
}
