/*
 * Seeds a login, one contact and its facility mapping, and binds ServiceMessaging for
 * ActMessageInbox. It then taps the new-chat menu item and checks that ActContactList opens
 * showing the single seeded contact.
 */
package com.zenrano.ui.fragments;

import static com.zenrano.services.ServiceTasksTest.insert;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;

import com.zenrano.activities.ActContactList;
import com.zenrano.activities.ActMessageInbox;
import com.zenrano.database2.DatabaseHelper;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.imsapp.R;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.services.ServiceMessaging;
import com.zenrano.util.AesCipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** M3: a new chat from the inbox on a phone opens the contact list to pick from (then M4, M5). */
@RunWith(RobolectricTestRunner.class)
public class NewChatTest {

    @Test
    public void newChatOpensTheContactList() {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseManager.initializeInstance(new DatabaseHelper(app, "IMSDB", null, 64));
        new PrefsStore(app).setUserName("chat-op");
        // The username is stored as AesCipher.encrypt of the same name given to PrefsStore above,
        // and facilities holds 2, the facility the contact is mapped to below.
        insert("login", "username", AesCipher.encrypt("chat-op"), "device_server_id", "4", "facilities", "2");
        // Contact 9 is flagged for display, available and not deleted.
        insert("contact", "contact_id", "9", "device_id", "0", "firstname", "Ann", "lastname", "Lee",
                "display_on_device", "1", "available_status", "1", "deleted", "0");
        insert("contact_facility_map", "contact_id", "9", "facility_id", "2");
        ServiceMessaging service = Robolectric.buildService(ServiceMessaging.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ServiceMessaging.class), service.onBind(null));

        ActMessageInbox inbox = Robolectric.buildActivity(ActMessageInbox.class).setup().get();
        shadowOf(inbox).clickMenuItem(R.id.menu_new);
        // The new-chat item only starts an activity, so its intent is checked before any screen is
        // built.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ActContactList.class.getName(), next.getComponent().getClassName());
        // Built from that intent, so the contact list gets whatever extras the inbox added.
        ActContactList contacts = Robolectric.buildActivity(ActContactList.class, next).setup().get();
        // One row: the only contact inserted.
        assertEquals(1, ((ListView) contacts.findViewById(R.id.pull_to_refresh_listview_contacts)).getAdapter().getCount());
    }
}
