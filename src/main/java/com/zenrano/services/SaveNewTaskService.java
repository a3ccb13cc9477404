/*
 * Runs two background uploads, one for event tasks and one for daily tasks, whenever a
 * START_TASK_UPLOAD broadcast arrives while the network is connected. onStart registers the
 * receiver and then sends that same broadcast to itself, so each start attempts both uploads. Each
 * upload runs once on its own Timer, and that timer field doubles as a busy flag: a trigger that
 * arrives while an upload is running does nothing. An upload sets its syncing flag in PrefsStore
 * and announces itself with a data-type code; when it finishes it clears the flag, nulls its timer
 * and broadcasts a request to start the matching media upload.
 */
package com.zenrano.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.zenrano.entity.ANewTask;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.sync.DailyTaskSyncTask;
import com.zenrano.sync.TaskSyncTask;
import com.zenrano.util.AppUtils;

import java.util.ArrayList;
import java.util.Timer;

public class SaveNewTaskService extends BaseService {

    private ArrayList<ANewTask> pendingTasks = new ArrayList<>();
    private Timer pendingTimer;
    private boolean isRunning = false;
    private PrefsStore appPreferences;
    /**
     * Non-null only while an event task upload is scheduled or running; startEventSync and the
     * finish callback use it as the busy flag.
     */
    private Timer eventSyncTimer = null;
    private Timer requestTimer = null;
    private Timer dailySyncTimer = null;
    private Timer mediaTimer = null;
    private Context context;


    @Override
    public void onCreate() {
        super.onCreate();
        registerUploadReceiver();
        appPreferences = new PrefsStore(getApplicationContext());
        // Application context used by the receiver's network check and handed to both sync tasks.
        context = getApplicationContext();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        registerUploadReceiver();

        // Sends the action the receiver listens for, so starting the service kicks off both
        // uploads, subject to the network check.
        Intent startUploadIntent = new Intent();
        startUploadIntent.setAction("com.iss.admin.action.START_TASK_UPLOAD");
        sendBroadcast(startUploadIntent);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until something starts it again.
        return START_NOT_STICKY;
    }

    BroadcastReceiver uploadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // With no network the broadcast is dropped and nothing retries it; the next
            // START_TASK_UPLOAD is the next chance.
            if (AppUtils.isNetworkConnected(SaveNewTaskService.this.context)) {
                startEventSync();
                startDailySync();


            }
        }
    };

    private void registerUploadReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.iss.admin.action.START_TASK_UPLOAD");
        registerReceiver(uploadReceiver, intentFilter);
    }

    public void startEventSync() {

        // A second trigger while the timer exists is ignored rather than queued.
        if (eventSyncTimer == null) {
            eventSyncTimer = new Timer();


            TaskSyncTask syncTask = new TaskSyncTask(context, new TaskSyncTask.TaskSyncListener() {

                @Override
                public void onSyncStarted() {
                    appPreferences.setEventTaskSyncing(true);
                    // Type code 7 marks event tasks in the MEDIA_SYNCING_START broadcast; the
                    // daily sync uses 9.
                    SaveNewTaskService.this.sendBroadcast(new Intent("com.action.iss247.MEDIA_SYNCING_START").putExtra("UNSYNC_DATA_TYPE", 7));
                }

                @Override
                public void onSyncFinished() {
                    // Cancelling ends the timer thread after its one-shot task, and nulling the
                    // field lets the next trigger start a fresh upload.
                    if (eventSyncTimer != null)
                        eventSyncTimer.cancel();
                    eventSyncTimer = null;
                    appPreferences.setEventTaskSyncing(false);
                    sendEventMediaUploadBroadcast();

                }
            });

            // A delay of 0 runs the task right away on the timer's own thread, not the main
            // thread.
            eventSyncTimer.schedule(syncTask, 0);


        }

    }

    public void startDailySync() {

        if (dailySyncTimer == null) {
            dailySyncTimer = new Timer();


            // Same one-shot pattern as startEventSync, guarded by dailySyncTimer.
            DailyTaskSyncTask syncTask = new DailyTaskSyncTask(context, new DailyTaskSyncTask.DailyTaskSyncCallback() {

                @Override
                public void onTasksLoaded() {
                    appPreferences.setDailyTaskSyncing(true);
                    SaveNewTaskService.this.sendBroadcast(new Intent("com.action.iss247.MEDIA_SYNCING_START").putExtra("UNSYNC_DATA_TYPE", 9));
                }

                @Override
                public void onComplete() {
                    if (dailySyncTimer != null)
                        dailySyncTimer.cancel();
                    dailySyncTimer = null;
                    appPreferences.setDailyTaskSyncing(false);
                    // Media upload for daily tasks is requested only after the task data sync
                    // reports completion.
                    sendDailyMediaUploadBroadcast();

                }
            });

            dailySyncTimer.schedule(syncTask, 0);


        }


    }

    private void sendEventMediaUploadBroadcast() {

        Intent startMediaIntent = new Intent();
        startMediaIntent.setAction("com.iss.action.START_EVENT_TASK_MEDIA_UPLOAD");
        sendBroadcast(startMediaIntent);
    }

    private void sendDailyMediaUploadBroadcast() {

        Intent startMediaIntent = new Intent();
        startMediaIntent.setAction("com.iss.action.START_DAILY_TASK_MEDIA_UPLOAD");
        sendBroadcast(startMediaIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // unregisterReceiver throws if the receiver is not registered; the catch keeps that from
        // crashing shutdown after the timers have been cancelled.
        try {
            if (pendingTimer != null)
                pendingTimer.cancel();
            if (eventSyncTimer != null)
                eventSyncTimer.cancel();
            if (dailySyncTimer != null)
                dailySyncTimer.cancel();
            if (mediaTimer != null)
                mediaTimer.cancel();
            pendingTasks.clear();
            unregisterReceiver(uploadReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
