/*
 * Checks MyApplication's static state: appReady follows the screen-size qualifier, and the
 * foreground and visibility flags follow one activity's lifecycle.
 */
package com.zenrano.imsapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    @Config(qualifiers = "xlarge")
    public void largeScreenMakesTheAppReady() {
        assertTrue(MyApplication.appReady);
    }

    @Test
    public void foregroundAndVisibilityFollowTheScreens() {
        assertFalse(MyApplication.appReady);
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        // After setup the activity is resumed, so both flags are set; pause clears only
        // visibility, and stop then clears the foreground flag.
        assertTrue(MyApplication.isInForeground() && MyApplication.isAppVisible());
        screen.pause();
        assertFalse(MyApplication.isAppVisible());
        assertTrue(MyApplication.isAppInForeground());
        screen.stop();
        assertFalse(MyApplication.isAppInForeground());
    }
}
