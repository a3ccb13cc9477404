/*
 * Drives FCMPushNotificationService and the tasks it triggers, with a stub backend and a fresh
 * IMSDB database behind them. signedIn prepares preferences that match the pushes' payload.
 * pushInBackground feeds one push through onMessageReceived and reads back the notification it
 * posted. The tests then follow the notification's PendingIntent into activities, or follow a new
 * token through AwsEndpointService to the server. Static state is shared between steps:
 * MyApplication.isAppInForeground chooses the delivery path, and Robolectric's started-activity
 * and started-service queues are consumed in order.
 */
package com.zenrano.services;

import static com.zenrano.services.ServiceTasksTest.called;
import static com.zenrano.services.ServiceTasksTest.value;
import static com.zenrano.services.ServiceTasksTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.amazonaws.services.sns.AmazonSNSClient;
import com.google.firebase.messaging.RemoteMessage;
import com.zenrano.activities.ActDeviceResetAlert;
import com.zenrano.activities.ActLogin;
import com.zenrano.activities.ActMessageThread;
import com.zenrano.activities.ActPushDraft;
import com.zenrano.activities.ActRequestDetailsPage;
import com.zenrano.database2.DatabaseHelper;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.imsapp.MyApplication;
import com.zenrano.imsapp.R;
import com.zenrano.prefs.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubbackend.StubBackend;

/** P1-P3, P10: pushes as the push service hands them over, the token registration, the device reset. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Starts the stub backend, then opens IMSDB at schema version 64. It stores stadium 101, event
     * 501, a token and the given device id, and marks the session logged in. The push payload
     * names account 101, event 501 and to_id 301, so only device 301 matches it.
     */
    private PrefsStore signedIn(String deviceId) throws Exception {
        StubBackend.start();
        DatabaseManager.initializeInstance(new DatabaseHelper(app, "IMSDB", null, 64));
        PrefsStore p = new PrefsStore(app);
        p.setStadiumId("101");
        p.setEventId("501");
        p.setDeviceId(deviceId);
        p.setAccessToken("token");
        p.setLoggedIn(true);
        return p;
    }

    /** A push of the given type for device 301, delivered while the app is in the background. */
    private Notification pushInBackground(int type) throws Exception {
        // Clearing the foreground flag selects the background path, whose result this helper reads
        // from NotificationManager.
        MyApplication.isAppInForeground = false;
        Robolectric.buildService(FCMPushNotificationService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("sns").addData("comm_message_type", "" + type).addData("alert", "For you")
                        .addData("extra_param", "{\"account_id\":\"101\",\"event_id\":\"501\",\"to_id\":\"301\","
                                + "\"to_name\":\"Gate A Tablet\",\"req_id\":2401,\"facility_id\":\"11\",\"from_id\":0}").build());
        // The notification id rule below picks which posted notification is returned: chat type 12
        // uses 0, and every other type uses the newest push_notifications row id.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each push is posted under its row id, chat type 12 under 0.
        return shadowOf(nm).getNotification(type == 12 ? 0 : Integer.parseInt(value("select max(_id) from push_notifications")));
    }

    @Test
    public void backgroundPushOfEachTypeIsStoredAndNotifiedOnItsChannel() throws Exception {
        signedIn("301");
        // Indexed by type minus one. For example, type 6 maps to index 5, "ASSIGNED_TO_REQUEST".
        // The null entries for types 5 and 8 are skipped by the loop.
        String[] channels = {"ASSIGNED_TO_INCIDENT", "ASSIGNED_TO_TASK", "TASK_REMINDERS", "TASK_REMINDERS", null,
                "ASSIGNED_TO_REQUEST", "GROUP_MANAGER", null, "ASSIGNED_TO_TASK", "ANNOUNCEMENT", "EVENT", "CHAT", "CHAT",
                "REQUEST_REMINDERS"};
        for (int type = 1; type <= 14; type++) {
            if (channels[type - 1] == null) continue;
            Notification n = pushInBackground(type);
            assertEquals(channels[type - 1] + "_NOTIFICATION_CHANNEL_ID", n.getChannelId());
            // Chat types 12 and 13 must open ActMessageThread. Every other type opens
            // ActPushDraft.
            assertEquals((type == 12 || type == 13 ? ActMessageThread.class : ActPushDraft.class).getName(),
                    shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        }
        // For type 6, the stored message text is the app's own new-request label, not the "For
        // you" alert carried by the push.
        assertEquals(app.getString(R.string.label_push_notify_new_request), value("select message_text from messages "
                + "where push_notification_id=(select max(_id) from push_notifications where message_type=6)"));
        // Once the session is logged out, a fresh type 6 push must route its tap to ActLogin
        // instead of ActPushDraft.
        new PrefsStore(app).setLoggedIn(false);
        assertEquals(ActLogin.class.getName(),
                shadowOf(pushInBackground(6).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void tappedNotificationOpensTheRequest() throws Exception {
        signedIn("301");
        // The intent saved inside the notification's PendingIntent is what a real tap would
        // deliver.
        Intent tap = shadowOf(pushInBackground(6).contentIntent).getSavedIntent();
        Robolectric.buildActivity(ActPushDraft.class, tap).setup();
        // Idling lets ActPushDraft finish its forwarding before the next started activity is read.
        // That activity carries the push's extra_param JSON, including req_id 2401.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ActRequestDetailsPage.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("extra_params").contains("\"req_id\":2401"));
    }

    @Test
    public void newTokenIsRegisteredWithSnsAndTheServer() throws Exception {
        signedIn("301");
        // A fixed ANDROID_ID gives the secure setting a value before the token arrives.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d6e7f");
        Robolectric.buildService(FCMPushNotificationService.class).create().get().onNewToken("fcm-token-1");
        // onNewToken only records a service start in Robolectric. The test therefore builds
        // AwsEndpointService itself from the recorded intent and starts it.
        Intent start = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AwsEndpointService.class, start).create().startCommand(0, 1);
        waitFor(() -> called("update_device_token", ""), 10);
        PrefsStore p = new PrefsStore(app);
        // The endpoint ARN saved in prefs is the key into the SNS client's ENDPOINTS map, and that
        // entry must hold the new token.
        assertEquals("fcm-token-1", AmazonSNSClient.ENDPOINTS.get(p.getAmazonEndpointArnId()).getToken());
        assertTrue(called("update_device_token", "EndpointArn=" + p.getAmazonEndpointArnId()));
    }

    @Test
    public void resetDeviceIsToldSoOnRequestPoll() throws Exception {
        // Device 304 is used here instead of 301. The stub backend's poll answer for it is
        // expected to lead to ActDeviceResetAlert.
        signedIn("304");
        MyApplication.isAppInForeground = true;
        new RequestPollTask(app).run();
        waitFor(() -> {
            // peekNextStartedActivity leaves the intent queued, so the getNextStartedActivity call
            // further down still finds it.
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && ActDeviceResetAlert.class.getName().equals(next.getComponent().getClassName());
        }, 10);
        Robolectric.buildActivity(ActDeviceResetAlert.class, shadowOf(app).getNextStartedActivity()).setup();
        // The alert's text is read from the standard message view of the latest dialog.
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.msg_device_reset_by_server), message.getText().toString());
    }
}
