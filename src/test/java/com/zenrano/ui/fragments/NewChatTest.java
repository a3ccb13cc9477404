package com.zenrano.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.zenrano.activities.ActContactDetails;
import com.zenrano.activities.ActContactList;
import com.zenrano.activities.ActMessageInbox;
import com.zenrano.activities.ActMessageThread;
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

/** M3: a new chat from the inbox on a phone: pick a contact, then its thread opens. */
@RunWith(RobolectricTestRunner.class)
public class NewChatTest {

    private static void insert(SQLiteDatabase db, String table, String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) values.put(pairs[i], pairs[i + 1]);
        db.insert(table, null, values);
    }

    @Test
    public void newChatPicksAContactAndOpensItsThread() {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseManager.initializeInstance2(new DatabaseHelper(app, "IMSDB", null, 64));
        new PrefsStore(app).setUserName("chat-op");
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        insert(db, "login", "username", AesCipher.encrypt("chat-op"), "device_server_id", "4", "facilities", "2",
                "chat_with_web_operator", "1");
        insert(db, "contact", "contact_id", "9", "device_id", "0", "firstname", "Ann", "lastname", "Lee", "contact", "U_9",
                "display_on_device", "1", "available_status", "1", "deleted", "0");
        insert(db, "contact_facility_map", "contact_id", "9", "facility_id", "2");
        DatabaseManager.getInstance().closeDatabase();
        ServiceMessaging service = Robolectric.buildService(ServiceMessaging.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ServiceMessaging.class), service.onBind(null));

        ActMessageInbox inbox = Robolectric.buildActivity(ActMessageInbox.class).setup().get();
        shadowOf(inbox).clickMenuItem(R.id.menu_new);
        Intent next = shadowOf(app).getNextStartedActivity();
        ActContactList contacts = Robolectric.buildActivity(ActContactList.class, next).setup().get();
        ((ListView) contacts.findViewById(R.id.pull_to_refresh_listview_contacts)).performItemClick(null, 0, 1);
        next = shadowOf(app).getNextStartedActivity();
        ActContactDetails details = Robolectric.buildActivity(ActContactDetails.class, next).setup().get();
        details.findViewById(R.id.web_action).performClick();
        next = shadowOf(app).getNextStartedActivity();
        assertEquals(ActMessageThread.class.getName(), next.getComponent().getClassName());
        assertEquals("Ann Lee", next.getStringExtra("SENDER_NAME"));
    }
}
