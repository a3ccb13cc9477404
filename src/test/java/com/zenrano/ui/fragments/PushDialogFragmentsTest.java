/*
 * Opens ActPushNotificationAlert on a push_notifications row written by openAlert and checks two
 * dialogs. Closing an announcement finishes the activity, and confirming an event-end message
 * starts ActSelectRunningEvent.
 */
package com.zenrano.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.zenrano.activities.ActPushNotificationAlert;
import com.zenrano.activities.ActSelectRunningEvent;
import com.zenrano.database2.DatabaseHelper;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.imsapp.R;
import com.zenrano.prefs.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PushDialogFragmentsTest {

    /**
     * Writes one push row and passes its insert id as the long extra notification_id, so the
     * activity reads type, message and extra_param from the database.
     */
    private ActPushNotificationAlert openAlert(int type, String message, String extra) {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseManager.initializeInstance(new DatabaseHelper(app, "IMSDB", null, 64));
        ContentValues v = new ContentValues();
        v.put("message_type", type);
        v.put("message", message);
        v.put("extra_param", extra);
        long id = DatabaseManager.getInstance().openDatabase().insert("push_notifications", null, v);
        DatabaseManager.getInstance().closeDatabase();
        Intent intent = new Intent(app, ActPushNotificationAlert.class).putExtra("notification_id", id);
        return Robolectric.buildActivity(ActPushNotificationAlert.class, intent).setup().get();
    }

    @Test
    public void announcementCloseEndsTheAlert() {
        // For type 10 the message column is empty and the text sits in the JSON of extra_param.
        ActPushNotificationAlert act = openAlert(10, "", "{\"message\":\"Gates open at six\",\"from_id\":3}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnClose).performClick();
        // The click's effect is checked only after the main looper has idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(act.isFinishing());
    }

    @Test
    public void eventEndLeadsToANewEventChoice() {
        // The current event 5 equals the event_id in the push's extra_param.
        new PrefsStore(RuntimeEnvironment.getApplication()).setEventId("5");
        ActPushNotificationAlert act = openAlert(11, "Event 5 has ended", "{\"event_id\":\"5\"}");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog shows the row's message column.
        assertEquals("Event 5 has ended", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming starts ActSelectRunningEvent, read from the alert activity's shadow.
        assertEquals(ActSelectRunningEvent.class.getName(),
                shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }
}
