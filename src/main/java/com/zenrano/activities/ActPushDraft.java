/*
 * Receives a notification tap, forwards it to the screen for its message type with the
 * notification extras copied over, and then finishes. Without a connection it continues only for
 * message types 10 and 11; for any other type it shows a toast and finishes. When the app is in
 * the foreground it first sends a local PUSH_NOTIFICATION_RECEIVED broadcast. The routing runs in
 * a Runnable posted to a main-thread Handler, so it executes after onCreate returns.
 */
package com.zenrano.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.zenrano.imsapp.MyApplication;
import com.zenrano.imsapp.R;
import com.zenrano.util.AppUtils;

public class ActPushDraft extends BaseActivity {

    /**
     * Extra key for the message type, read both for the offline check and for routing. When the
     * extra is absent the type is 0.
     */
    private String messageTypeKey = "comm_message_type";

    @Override
    protected void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        final Intent incomingIntent = getIntent();
        int messageType = incomingIntent.getIntExtra(messageTypeKey, 0);

        // message types 10 and 11 are opened even without a connection
        if (!AppUtils.isNetworkConnected(this) && messageType != 10 && messageType != 11) {

            Toast.makeText(this, getResources().getString(R.string.connection_error_internet), Toast.LENGTH_SHORT).show();
            finish();

        } else {

            if (MyApplication.isAppInForeground()) {
                receiverRegistry.sendBroadcast(new Intent("PUSH_NOTIFICATION_RECEIVED"));
            }

            // A zero delay still defers the routing until the current main-thread message,
            // including onCreate, has finished.
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {

                public void run() {

                    Intent intent = null;

                    // The tablet flag takes precedence over the message type: the switch is
                    // skipped and FRAGMENT_TO_REPLACE is forwarded, defaulting to 0.
                    if (Boolean.valueOf(incomingIntent.getBooleanExtra(
                            "is_talet_view", false))) {

                        intent = new Intent(ActPushDraft.this, ActTabletDashboard.class);
                        intent.putExtra("FRAGMENT_TO_REPLACE",
                                incomingIntent.getIntExtra("FRAGMENT_TO_REPLACE", 0));

                    } else {

                        try {

                            switch (incomingIntent.getIntExtra(
                                    messageTypeKey, 0)) {

                                // Types 1 and 7 route the same way: the edit screen when incident
                                // edit access is exactly 1, otherwise the read-only detail screen.
                                case 1:

                                    if (userSession.getIncidentEditAccess() == 1) {
                                        intent = new Intent(ActPushDraft.this, ActEditIncident.class);
                                    } else {
                                        intent = new Intent(ActPushDraft.this, ActIncidentDetail.class);
                                    }
                                    break;

                                case 2:
                                    intent = new Intent(ActPushDraft.this, ActCreateNewEventTask.class);
                                    break;

                                case 3:
                                case 4:
                                    intent = new Intent(ActPushDraft.this, ActCreateNewEventTask.class);
                                    break;

                                case 9:
                                    intent = new Intent(ActPushDraft.this, ActCreateNewDailyTask.class);
                                    break;

                                case 6:
                                    intent = new Intent(ActPushDraft.this, ActRequestDetailsPage.class);
                                    break;

                                case 14:
                                    intent = new Intent(ActPushDraft.this, ActRequestDetailsPage.class);
                                    break;

                                case 7:

                                    if (userSession.getIncidentEditAccess() == 1) {
                                        intent = new Intent(ActPushDraft.this, ActEditIncident.class);
                                    } else {
                                        intent = new Intent(ActPushDraft.this, ActIncidentDetail.class);
                                    }
                                    break;

                                // These are the same two types allowed through without a
                                // connection. The alert is started with FLAG_ACTIVITY_NEW_TASK.
                                case 10:
                                case 11:
                                    intent = new Intent(ActPushDraft.this, ActPushNotificationAlert.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    break;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Any type not handled by the switch, such as the default 0 or a 5, leaves
                    // intent null, so the activity finishes without starting anything.
                    if (intent == null) {
                        finish();
                        return;
                    }

                    // The extras are copied whatever the target screen. Absent string extras
                    // become null, "notification" and "notification_id" default to 1,
                    // "local_notification_id" and "_ID" default to 0, and TASK_ID is always 0.
                    intent.putExtra("extra_params", incomingIntent.getStringExtra("extra_params"));
                    intent.putExtra("notification", incomingIntent.getIntExtra("notification", 1));
                    intent.putExtra("local_notification_id", incomingIntent.getLongExtra("local_notification_id", 0));

                    intent.putExtra("_ID", incomingIntent.getLongExtra("_ID", 0));
                    intent.putExtra("is_mobile", incomingIntent.getStringExtra("is_mobile"));
                    intent.putExtra("push_message", incomingIntent.getStringExtra("push_message"));
                    intent.putExtra("task_facility_id", incomingIntent.getStringExtra("task_facility_id"));
                    intent.putExtra("TASK_ID", Long.parseLong("0"));
                    intent.putExtra("message_data", incomingIntent.getStringExtra("message_data"));
                    intent.putExtra("notification_id", incomingIntent.getLongExtra("notification_id", 1));

                    startActivity(intent);
                    finish();
                }
            };

            handler.postDelayed(runnable, 0);
        }
    }
}
