/*
 * Simulates Firebase pushes received while the app is in the foreground. push signs a device in
 * through preferences, feeds the message to FCMPushNotificationService, and checks that a
 * push_notifications row of the same type was stored. It also checks that ActPushNotificationAlert
 * was started, then builds that activity. popup waits for the alert's named dialog fragment. Each
 * test then clicks through and checks the screen started next: type 2 leads to
 * ActCreateNewEventTask, 1 to ActIncidentDetail, 6 to ActRequestDetailsPage, 9 to
 * ActCreateNewDailyTask and 12 to MessagePopup. Type 7 is checked for a read-status call to the
 * backend.
 */
package com.zenrano.activities;

import static com.zenrano.activities.RequestDetailsPageTest.value;
import static com.zenrano.activities.RequestDetailsPageTest.waitFor;
import static com.zenrano.services.ServiceTasksTest.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.zenrano.database2.DatabaseHelper;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.imsapp.MyApplication;
import com.zenrano.imsapp.R;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.services.FCMPushNotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubbackend.StubBackend;

/** P4-P6, P9: a push received in the foreground opens ActPushNotificationAlert and its popup. */
@RunWith(RobolectricTestRunner.class)
public class PushAlertJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Signs device 301 in, hands the push service a push for it and opens the alert the app starts. */
    static ActPushNotificationAlert push(int type, String extra) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StubBackend.start();
        // The database manager is reinitialized on IMSDB, so rows a test inserted before calling
        // push stay visible through the manager.
        DatabaseManager.initializeInstance(new DatabaseHelper(app, "IMSDB", null, 64));
        PrefsStore p = new PrefsStore(app);
        p.setStadiumId("101");
        p.setEventId("501");
        p.setDeviceId("301");
        p.setAccessToken("token");
        p.setLoggedIn(true);
        // The foreground flag selects the in-app alert path these tests cover.
        MyApplication.isAppInForeground = true;
        ActPushNotificationAlert.isVisible = false; // no earlier alert is still on screen
        // extra_param is built by string concatenation. The caller's fragment is appended after
        // to_name, so it must be comma-separated JSON key-value pairs without braces. to_id 301
        // matches the device id set above.
        Robolectric.buildService(FCMPushNotificationService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("sns").addData("comm_message_type", "" + type).addData("alert", "Assigned to you")
                        .addData("extra_param", "{\"account_id\":\"101\",\"event_id\":\"501\",\"to_id\":\"301\","
                                + "\"to_name\":\"Gate A Tablet\"," + extra + "}").build());
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(ActPushNotificationAlert.class.getName(), alert.getComponent().getClassName());
        // The notification_id extra is the stored row's _id, and that row must hold the same
        // message type. The default of 0 makes a missing extra look up no row.
        assertEquals("" + type, value("select message_type from push_notifications where _id="
                + alert.getLongExtra("notification_id", 0)));
        return Robolectric.buildActivity(ActPushNotificationAlert.class, alert).setup().get();
    }

    static Dialog popup(ActPushNotificationAlert act, String tag) throws Exception {
        // The alert adds its dialog fragment asynchronously, so this waits for the tag and then
        // idles the looper so the fragment's dialog has been created.
        waitFor(() -> act.getSupportFragmentManager().findFragmentByTag(tag) != null);
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) act.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void taskPushShowsTheAlertAndOpensTheTask() throws Exception {
        push(2, "\"task_id\":2501");
        // A type 2 push shows a plain AlertDialog whose message is the push's alert text.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Assigned to you", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActCreateNewEventTask.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void incidentPushShowsTheIncidentPopup() throws Exception {
        // The manager is set up before push so the field settings row can be inserted first. That
        // row marks the incident type field as shown on the device.
        DatabaseManager.initializeInstance(new DatabaseHelper(app, "IMSDB", null, 64));
        insert("field_settings", "field_name_key", "WHAT_INCIDENT_TYPE", "field_custom_name", "Incident type", "show_on_device", "YES", "is_delete", "0");
        Dialog d = popup(push(1, "\"inc_id\":2301,\"from_id\":0"), "NotificationDialogFragment");
        // The label is capped at half its row once, and the dialog's layout then settles.
        TextView label = d.findViewById(R.id.txtIncidentTypeLableIncidentPopUp);
        // The label's maximum width must be half of its row's width, and the decor view must have
        // no pending layout afterwards.
        assertEquals(((View) d.findViewById(R.id.layoutIncidentTypeIncidentPopUp)).getWidth() / 2, label.getMaxWidth());
        assertFalse(d.getWindow().getDecorView().isLayoutRequested());
        assertEquals("Steward 12", ((TextView) d.findViewById(R.id.txtPersonReportingIncidentPopUp)).getText().toString());
        d.findViewById(R.id.btnViewIncidentPopUp).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActIncidentDetail.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void requestPushShowsTheRequestPopup() throws Exception {
        DatabaseManager.initializeInstance(new DatabaseHelper(app, "IMSDB", null, 64));
        // The request type field is enabled through request_field_settings in the same way, before
        // the push arrives.
        insert("request_field_settings", "field_id", "1701", "field_name_key", "WHAT_REQ_TYPE", "field_custom_name", "Request type", "show_on_device", "YES", "is_delete", "0");
        Dialog d = popup(push(6, "\"req_id\":\"2401\",\"from_id\":0"), "requestDialogFragment");
        TextView label = d.findViewById(R.id.txtRequestTypeLableRequestPopUp);
        assertEquals(((View) d.findViewById(R.id.linearRequestType)).getWidth() / 2, label.getMaxWidth());
        assertFalse(d.getWindow().getDecorView().isLayoutRequested());
        assertEquals("Steward 4", ((TextView) d.findViewById(R.id.txtPersonReportingRequestPopUp)).getText().toString());
        d.findViewById(R.id.btnViewRequestPopUp).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActRequestDetailsPage.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void viewedGroupManagerPushReportsItsReadStatus() throws Exception {
        Dialog d = popup(push(7, "\"inc_id\":2301,\"from_id\":0"), "NotificationDialogFragment");
        d.findViewById(R.id.btnViewIncidentPopUp).performClick();
        // Once the view button is clicked, the test waits until the type 7 row's is_sync reads
        // "0". It then looks in the backend's call log, where c[0] is the endpoint and c[1] holds
        // the parameters, for a read-status call naming incident 2301.
        waitFor(() -> "0".equals(value("select is_sync from push_notifications where message_type=7")));
        assertTrue(StubBackend.start().api.calls.stream().anyMatch(c -> c[0].equals("update_message_read_status")
                && c[1].contains("incident_id=2301")));
    }

    @Test
    public void alertRoutesDailyTaskAndChatPushes() throws Exception {
        push(9, "\"task_id\":\"2601\",\"facility_id\":\"11\"");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The daily task screen is started after the click, so the test polls for it before
        // reading it.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(ActCreateNewDailyTask.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A second push runs in the same test. push clears isVisible again, so a new alert opens,
        // and that alert starts MessagePopup with the chat text.
        push(12, "\"from\":\"web_101_user_41\",\"from_name\":\"Ann Lee\",\"message\":\"Gate B please\"");
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(MessagePopup.class.getName(), popup.getComponent().getClassName());
        assertEquals("Gate B please", popup.getStringExtra("MESSAGE"));
    }
}
