/*
 * Drives the messaging path end to end under Robolectric. A signed-in ServiceMessaging connects,
 * and a separate socket.io client joins the web contact's room to act as the other party. The UI
 * is then walked from the contact list, through contact details, into the message thread. The
 * thread is handed the already-connected service through a registered binder, so the text it sends
 * goes out over that service's socket. The test then checks what the other party received and what
 * the app stored in its messages table.
 */
package com.zenrano.fragments;

import static com.zenrano.services.ServiceTasksTest.value;
import static com.zenrano.services.ServiceTasksTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.zenrano.activities.ActContactDetails;
import com.zenrano.activities.ActContactList;
import com.zenrano.activities.ActMessageThread;
import com.zenrano.activities.SignInTest;
import com.zenrano.imsapp.R;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.services.ServiceMessaging;

import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ThreadFragmentTest {

    @Test
    public void chatOpenedFromAContactSendsTrimmedTextFromThisDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SignInTest.signIn("officer1", "secret1");
        ServiceMessaging service = Robolectric.buildService(ServiceMessaging.class).create().get();
        // The service connects asynchronously, so the later steps wait until isConnected reports
        // true.
        waitFor(service::isConnected, 10);
        assertEquals("device_101_android_301", new PrefsStore(app).getChatId());
        // The contact on the stand-in's chat: the web user SA_1401 (Dana Reyes).
        List<String> got = new CopyOnWriteArrayList<>();
        Socket party = IO.socket(app.getString(R.string.url_new_messaging_app));
        party.on("chat_message", a -> got.add(a[0].toString()));
        // The room request is emitted only after the connect event, so it goes out on a live
        // connection; the room name is the same to_id the final database query looks up.
        party.on("connect", a -> party.emit("join_room", new JSONArray().put("messaging").put("101").put("web_101_super_1401")));
        party.connect();
        waitFor(party::connected, 10);

        ListView contacts = (ListView) Robolectric.buildActivity(ActContactList.class).setup().get()
                .findViewById(R.id.pull_to_refresh_listview_contacts);
        // Clicks the first contact row (position 0, id 1); the started ActContactDetails intent is
        // then read back from the shadow application.
        contacts.performItemClick(null, 0, 1);
        Intent details = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(ActContactDetails.class, details).setup().get().findViewById(R.id.web_action).performClick();
        // Registers the live service's binder, so when ActMessageThread binds to ServiceMessaging
        // it receives this connected instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ServiceMessaging.class), service.onBind(null));
        ActMessageThread thread = Robolectric.buildActivity(ActMessageThread.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ((EditText) thread.findViewById(R.id.input)).setText("  Gate 4 is open ");
        // The input has leading and trailing spaces, so the assertions below check that the sent
        // text arrives trimmed.
        thread.findViewById(R.id.btnSend).performClick();

        waitFor(() -> !got.isEmpty(), 10);
        assertEquals("device_101_android_301", new JSONObject(got.get(0)).getString("from"));
        assertEquals("Gate 4 is open", new JSONObject(got.get(0)).getString("message"));
        // The stored row's sender must be this device's chat id, the same value the other party
        // saw in the from field.
        assertEquals("device_101_android_301", value("select from_id from messages where to_id='web_101_super_1401'"));
        party.disconnect();
    }
}
