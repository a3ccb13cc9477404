/*
 * Opens ActTaskReminder for the task id carried in the tasks_id extra.
 */
package com.zenrano.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrano.activities.ActTaskReminder;

public class ReceiverTasksReminder extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent _intent) {

        int taskId = _intent.getExtras().getInt("tasks_id");

        Intent intent = new Intent(context, ActTaskReminder.class);
        // The new-task flag is required because the activity is started from a receiver's
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("tasks_id", taskId);
        context.getApplicationContext().startActivity(intent);

    }
}
