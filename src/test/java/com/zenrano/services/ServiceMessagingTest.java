/*
 * Runs ServiceMessaging against the stub backend's socket.io chat server, with a second plain
 * socket.io client acting as the web operator. Both sides share the room joined through join_room.
 * Sent messages are checked on the party's chat_message listener, and received ones through the
 * messages table, the popup and the notification. The second test calls
 * NotificationBroadcastReceiver directly with its static fields cleared, to show that the reply
 * path stores messages without any earlier setup.
 */
package com.zenrano.services;

import static com.zenrano.services.ServiceTasksTest.value;
import static com.zenrano.services.ServiceTasksTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.os.Bundle;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrano.activities.ActMessageThread;
import com.zenrano.activities.MessagePopup;
import com.zenrano.database2.DatabaseHelper;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.imsapp.MyApplication;
import com.zenrano.imsapp.R;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.receiver.NotificationBroadcastReceiver;
import com.zenrano.util.AesCipher;

import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubbackend.StubBackend;

/** The chat connection (M9) with a second party on the stand-in: send from the thread (M2), receive, popup (M6), reply from the notification (M8). */
@RunWith(RobolectricTestRunner.class)
public class ServiceMessagingTest {

    @Test
    public void messagesPassBothWaysThroughTheChatServer() throws Exception {
        StubBackend.start();
        Application app = RuntimeEnvironment.getApplication();
        DatabaseManager.initializeInstance(new DatabaseHelper(app, "IMSDB", null, 64));
        PrefsStore prefs = new PrefsStore(app);
        prefs.setStadiumId("101");
        prefs.setDeviceId("12");
        prefs.setUserName("chat-op");
        prefs.setLoggedIn(true);
        // The login row's username is AES-encrypted to match the prefs user name. The chat flags
        // set the chat options the service reads for this user.
        ContentValues login = new ContentValues();
        login.put("username", AesCipher.encrypt("chat-op"));
        login.put("chat_from_web_to_device", "0");
        login.put("chat_with_web_operator", "1");
        // Device row 12 with type ANDROID is combined with stadium 101. Together they give the
        // chat id asserted below: device_101_android_12.
        ContentValues device = new ContentValues();
        device.put("_id", 12);
        device.put("device_type", "ANDROID");
        DatabaseManager.getInstance().openDatabase().insert("login", null, login);
        DatabaseManager.getInstance().openDatabase().insert("devices", null, device);
        DatabaseManager.getInstance().closeDatabase();

        ServiceMessaging service = Robolectric.buildService(ServiceMessaging.class).create().get();
        // Creating the service starts its connection. isConnected is polled because the connection
        // completes on another thread.
        waitFor(service::isConnected, 10);
        assertEquals("device_101_android_12", prefs.getChatId());

        // The second party: a plain socket.io client in the room as a web operator.
        List<String> got = new CopyOnWriteArrayList<>();
        Socket party = IO.socket(app.getString(R.string.url_new_messaging_app));
        party.on("chat_message", a -> got.add(a[0].toString()));
        // Joining inside the connect handler makes the room join follow each connect. It also
        // avoids sending join_room before the socket is open.
        party.on("connect", a -> party.emit("join_room", new JSONArray().put("messaging").put("101").put("web_101_user_41")));
        party.connect();
        waitFor(party::connected, 10);

        // Robolectric's bindService only returns a binder when one is registered for the
        // component. This mapping hands ActMessageThread the binder of the service already
        // connected above.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ServiceMessaging.class), service.onBind(null));
        Intent intent = new Intent(app, ActMessageThread.class)
                .putExtra("SENDER_CHAT_ID", "web_101_user_41").putExtra("SENDER_NAME", "Ann Lee");
        ActivityController<ActMessageThread> thread = Robolectric.buildActivity(ActMessageThread.class, intent).setup();
        ((EditText) thread.get().findViewById(R.id.input)).setText("Gate 4 is open");
        thread.get().findViewById(R.id.btnSend).performClick();
        waitFor(() -> !got.isEmpty(), 10);
        // The party receives the message with the device's chat id as its sender.
        assertEquals("device_101_android_12", new JSONObject(got.get(0)).getString("from"));
        assertEquals("Gate 4 is open", new JSONObject(got.get(0)).getString("message"));

        // Destroying the thread screen takes the conversation out of view. With the foreground
        // flag true, an incoming message then opens MessagePopup instead of a notification.
        thread.pause().stop().destroy();
        MyApplication.isAppInForeground = true; // another screen of the app is in front
        party.emit("chat_message", new JSONObject().put("from", "web_101_user_41").put("from_name", "Ann Lee")
                .put("mode", "private").put("message", "Come to gate 2").put("to", new JSONArray().put(prefs.getChatId())));
        // peekNextStartedActivity keeps the popup intent queued for getNextStartedActivity two
        // lines further down.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 10);
        // The count shows that the incoming message was stored exactly once.
        assertEquals("1", value("select count(*) from messages where from_id='web_101_user_41' and message_text='Come to gate 2'"));
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(MessagePopup.class.getName(), popup.getComponent().getClassName());
        Robolectric.buildActivity(MessagePopup.class, popup).setup();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals("Come to gate 2", ((TextView) shown.findViewById(R.id.message)).getText().toString());
        shown.findViewById(R.id.btnClose).performClick();
        // Closing the popup leaves the stored message unread, with read_status '0'.
        assertEquals("1", value("select count(*) from messages where message_text='Come to gate 2' and read_status='0'"));

        // In the background the message raises a notification whose reply (M8) goes back to the party.
        MyApplication.isAppInForeground = false;
        party.emit("chat_message", new JSONObject().put("from", "web_101_user_41").put("from_name", "Ann Lee")
                .put("mode", "private").put("message", "Still there?").put("to", new JSONArray().put(prefs.getChatId())));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Background chat messages are expected under notification id 1500. The test polls until
        // it appears.
        waitFor(() -> shadowOf(nm).getNotification(1500) != null, 10);
        // The first action's PendingIntent holds the reply intent. RemoteInput results are added
        // to it under key_reply_message, as the system does when the user types a reply.
        Intent reply = shadowOf(shadowOf(nm).getNotification(1500).actions[0].actionIntent).getSavedIntent();
        Bundle text = new Bundle();
        text.putCharSequence("key_reply_message", "Yes, at gate 2");
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("key_reply_message").build()}, reply, text);
        // Broadcasting the reply must send it to the party as a second chat_message, and must also
        // cancel notification 1500.
        app.sendBroadcast(reply);
        waitFor(() -> got.size() == 2, 10);
        assertEquals("Yes, at gate 2", new JSONObject(got.get(1)).getString("message"));
        assertEquals(null, shadowOf(nm).getNotification(1500));
        party.disconnect();
    }

    /** A reply typed into a message notification is stored for the sender also when the app's process was restarted meanwhile. */
    @Test
    public void notificationReplyAfterARestartIsStored() throws Exception {
        // No backend is started here, because the stored row is all that is checked.
        Application app = RuntimeEnvironment.getApplication();
        DatabaseManager.initializeInstance(new DatabaseHelper(app, "IMSDB", null, 64));
        PrefsStore prefs = new PrefsStore(app);
        prefs.setUserName("chat-op");
        ContentValues login = new ContentValues();
        login.put("username", AesCipher.encrypt("chat-op"));
        login.put("chat_from_web_to_device", "0");
        login.put("chat_with_web_operator", "1");
        DatabaseManager.getInstance().openDatabase().insert("login", null, login);
        DatabaseManager.getInstance().closeDatabase();
        // A new process: nothing has built a reply intent in it.
        NotificationBroadcastReceiver.session = null;
        // Both static fields are cleared so the receiver starts from the state of a new process.
        NotificationBroadcastReceiver.localBroadcastManager = null;
        // The intent carries the same extras the notification's reply action uses: notification
        // id, sender chat id and name, and the original message.
        Intent reply = new Intent(app, NotificationBroadcastReceiver.class).putExtra("NOTIFICATION_ID", 1500)
                .putExtra("SENDER_CHAT_ID", "web_101_user_41").putExtra("SENDER_NAME", "Ann Lee").putExtra("MESSAGE", "Still there?");
        Bundle text = new Bundle();
        text.putCharSequence("key_reply_message", "Coming to gate 2");
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("key_reply_message").build()}, reply, text);
        app.sendBroadcast(reply);
        // Idling runs the receiver's main-thread work before the messages table is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The reply is stored with the sender as to_id.
        assertEquals("1", value("select count(*) from messages where to_id='web_101_user_41' and message_text='Coming to gate 2'"));
    }
}
