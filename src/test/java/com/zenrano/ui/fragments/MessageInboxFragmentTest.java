/*
 * Checks that messages reach the inbox list. After sign-in, an announcement push handled by
 * FCMPushNotificationService shows as an "Announcements" thread. A message row written straight to
 * the database shows as a thread, and clicking it opens ActMessageThread for its sender. The
 * second test registers a ServiceMessaging binder before building ActMessageInbox.
 */
package com.zenrano.ui.fragments;

import static com.zenrano.services.ServiceTasksTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.zenrano.activities.ActMessageInbox;
import com.zenrano.activities.ActMessageThread;
import com.zenrano.activities.SignInTest;
import com.zenrano.database2.DatabaseHelper;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.imsapp.R;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.services.FCMPushNotificationService;
import com.zenrano.services.ServiceMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageInboxFragmentTest {

    /** Signed in from the start, a type 10 announcement push shows in Messages as "Announcements". */
    @Test
    public void announcementPushShowsInMessages() throws Exception {
        Activity dashboard = SignInTest.signIn("officer1", "secret1");
        // The service's handler is called directly with a RemoteMessage whose data holds the type,
        // the alert text and a JSON extra_param with account, event and addressee ids.
        Robolectric.buildService(FCMPushNotificationService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("sns").addData("comm_message_type", "10").addData("alert", "Gates open at six")
                        .addData("extra_param", "{\"account_id\":\"101\",\"event_id\":\"501\",\"to_id\":\"301\",\"from_id\":0}").build());
        // Opens ActMessageInbox from the dashboard's Messages entry through SignInTest.open.
        ListView list = (ListView) SignInTest.open(dashboard, R.id.dashMessages, ActMessageInbox.class).findViewById(R.id.messageList);
        // Waited on rather than asserted at once, with 5 as the waitFor limit.
        waitFor(() -> list.getAdapter().getCount() == 1, 5);
        // getView builds row 0 straight from the adapter, so the label is read without a laid-out
        // list.
        assertEquals("Announcements", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.firstname)).getText());
    }

    @Test
    public void receivedMessageShowsAsThreadThatOpensTheChat() {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseManager.initializeInstance(new DatabaseHelper(app, "IMSDB", null, 64));
        PrefsStore prefs = new PrefsStore(app);
        // This login type and device id match the row's user_type and device_id below, and the
        // same 12 ends its to_id.
        prefs.setCurrentLoginType("usher");
        prefs.setDeviceId("12");
        ContentValues row = new ContentValues();
        // The sender id ends in 41, the contact_id of the contact row whose first name is Ann.
        row.put("from_id", "web_3_user_41");
        row.put("to_id", "device_3_android_12");
        row.put("from_name", "Ann Lee");
        row.put("message_text", "Where are you?");
        row.put("time_stamp", "2026-01-05 10:00:00");
        row.put("read_status", "1");
        row.put("user_type", "usher");
        row.put("device_id", "12");
        row.put("deleted", 0);
        ContentValues contact = new ContentValues();
        contact.put("contact_id", "41");
        contact.put("firstname", "Ann");
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.insert("contact", null, contact);
        db.insert("messages", null, row);
        // Closed after both inserts, pairing the openDatabase call above.
        DatabaseManager.getInstance().closeDatabase();

        // The screen binds ServiceMessaging; the host hands it the running service's binder.
        ServiceMessaging service = Robolectric.buildService(ServiceMessaging.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ServiceMessaging.class), service.onBind(null));
        ActMessageInbox inbox = Robolectric.buildActivity(ActMessageInbox.class).setup().get();
        ListView list = (ListView) inbox.findViewById(R.id.messageList);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Exactly one thread, built from the single inserted row.
        assertEquals(1, list.getAdapter().getCount());

        list.performItemClick(null, 0, 0);
        // Clicking position 0 starts the chat screen; its intent is read back from the shadow
        // application.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ActMessageThread.class.getName(), next.getComponent().getClassName());
        // The sender's chat id travels as SENDER_CHAT_ID, equal to the row's from_id.
        assertEquals("web_3_user_41", next.getStringExtra("SENDER_CHAT_ID"));
    }
}
