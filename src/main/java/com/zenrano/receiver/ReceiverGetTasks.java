/*
 * Forwards a broadcast to ServiceTasksWorker. It copies stadiumId, deviceId, accessToken and
 * eventId from the incoming extras onto a service intent, attaches the whole extras bundle as
 * account_data, and starts the service.
 */
package com.zenrano.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.zenrano.services.ServiceTasksWorker;

public class ReceiverGetTasks extends BroadcastReceiver
{
    private String eventId;
    private String stadiumId;
    private String accessToken;
    private String deviceId;
    private String eventCheck;

    @Override
    public void onReceive(Context context, Intent _intent) {

        Bundle extras = _intent.getExtras();
        stadiumId = extras.getString("stadiumId");
        deviceId = extras.getString("deviceId");
        accessToken = extras.getString("accessToken");
        eventId = extras.getString("eventId");
        eventCheck = extras.getString("event_check");

        Intent serviceIntent = new Intent(context,ServiceTasksWorker.class)
                .putExtra("stadiumId", stadiumId)
                .putExtra("deviceId", deviceId)
                .putExtra("accessToken", accessToken)
                .putExtra("eventId", eventId)
                .putExtra("account_data", extras);

        // From Android O onward, a receiver must start the service with startForegroundService,
        // and that service must then call startForeground within the system time limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
        }

}
