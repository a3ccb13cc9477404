/*
 * Checks PrefsStore: the device id is kept separately for each login type, and a name with
 * accented characters survives a write and read.
 */
package com.zenrano.prefs;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrefsStoreTest {

    @Test
    public void eachLoginTypeKeepsItsOwnDeviceSlot() {
        PrefsStore prefs = new PrefsStore(RuntimeEnvironment.getApplication());
        prefs.setCurrentLoginType("admin");
        prefs.setDeviceId("A-1");
        prefs.setCurrentLoginType("usher");
        assertEquals("", prefs.getDeviceId());
        prefs.setDeviceId("U-7");
        // Switching back to admin returns A-1, so setting U-7 under usher left admin's slot
        // untouched.
        prefs.setCurrentLoginType("admin");
        assertEquals("A-1", prefs.getDeviceId());
    }

    @Test
    public void userNameWithAccentsIsStoredAndReadBack() {
        PrefsStore prefs = new PrefsStore(RuntimeEnvironment.getApplication());
        prefs.setUserName("José Müller");
        assertEquals("José Müller", prefs.getUserName());
    }
}
