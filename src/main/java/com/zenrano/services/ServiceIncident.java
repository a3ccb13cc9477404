/*
 * Keeps incident, request and associated-person data in step with the server and shows stored push
 * notifications, all from one long-lived service. onCreate starts a Timer that runs a check task
 * every minute and a poll task every minute from 30 s on. The check task refreshes associated
 * persons when the login is allowed to create incidents and shows the oldest unseen notification
 * while the app is in the foreground. Two Handler loops broadcast the incident and request save
 * actions every 60 one-second ticks, and the matching receivers run one-shot uploads guarded by
 * their timer fields. Associated-person sync pages through the server and then starts a thread
 * that pages incidents by max id. A bound client sending message 1 gets message 2 back when that
 * download ends, fails or hits code 1043, and a CountDownTimer logs a non-admin session out when
 * it expires.
 */
package com.zenrano.services;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenrano.activities.ActDeviceResetAlert;
import com.zenrano.activities.ActPushNotificationAlert;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.database2.SyncDataWriter;
import com.zenrano.entity.AIncidentData;
import com.zenrano.entity.AssociatedPersionEntity;
import com.zenrano.imsapp.MyApplication;
import com.zenrano.imsapp.R;
import com.zenrano.net.NetworkStatusJsonRequest;
import com.zenrano.net.RequestQueues;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.util.AppUtils;
import com.zenrano.util.Logger2;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceIncident extends BaseService {
    /**
     * Static and shared by every IncidentDownloadThread, so only one incident paging loop runs at
     * a time; overlapping triggers wait, then page again from the stored state.
     */
    private static Object downloadLock = new Object();
    /**
     * Set true on each start command and false in onDestroy; the 1043 path opens the reset alert
     * only while it is true.
     */
    public static boolean running = true;
    /**
     * Carries the Volley response from the callback to the worker waiting in downloadIncidents; it
     * is set back to null on the success and 1043 paths.
     */
    protected JSONObject responseJson;
    private RequestPollTask periodicTask;
    private PrefsStore prefs;
    private String contactId;
    private Timer checkTimer;
    /**
     * Last marker id handled by markerReceiver; 0 means none seen yet.
     */
    private int lastMarkerId = 0;
    private IncidentCheckTask checkTask;
    private CountDownTimer sessionTimer;


    @Override
    public IBinder onBind(Intent intent) {

        // Clients bind to this Messenger and send message 1 to request a sync, passing their own
        // Messenger in replyTo.
        return messenger.getBinder();
    }

    /**
     * Messenger for communicating with service.
     */
    private Messenger messenger;


    @Override
    public void onCreate() {
        super.onCreate();
        prefs = new PrefsStore(getApplicationContext());
        // The handler is created on the main thread in onCreate, so client messages are handled
        // there.
        messenger = new Messenger(new IncidentMessageHandler(this));
        loadContactId();
        registerReceivers();

        checkTask = new IncidentCheckTask();
        periodicTask = new RequestPollTask(getApplicationContext());
        checkTimer = new Timer();
        // Delay 0, period 60000 ms: the check task runs at once and then every minute on the
        // timer's thread.
        checkTimer.schedule(checkTask, 0, 60000L);
        // Starts both one-second tick loops; with the counters at 0, the first save broadcasts go
        // out after about 60 seconds.
        tickIncidentSave();
        tickRequestSave();
        // Shares the single Timer thread with checkTask, offset by 30 s, so a slow run of one task
        // delays the other.
        checkTimer.schedule(periodicTask, 30000L, 60000L);
        // Only non-admin logins with a saved remaining time (not -1) resume the countdown here;
        // otherwise it waits for the logout session broadcast.
        if ((!prefs.getCurrentLoginType().equals("admin")) && prefs.getLogoutTime() != -1) {
            startSessionTimer(true);
        }


    }

    BroadcastReceiver pushCheckReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            showScheduledNotifications();
        }
    };
    private Timer syncTimer = null;
    private IncidentUploadTask syncTask;
    private Timer requestMediaTimer = null;
    /**
     * 0 until an incident download first runs out of pages, then 1; passed to saveIncidents and
     * also gates the INCIDENT_UPDATED broadcast.
     */
    private int syncState = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = true;
        return START_NOT_STICKY;
    }

    BroadcastReceiver incidentSaveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Offline triggers are dropped; the tick loop sends another about a minute later.
            if (AppUtils.isNetworkConnected(getApplicationContext())) {

                if (syncTimer == null) {
                    syncTimer = new Timer();

                    syncTask = new IncidentUploadTask(getApplicationContext(), new IncidentUploadTask.UploadListener() {
                        @Override

                        public void onUploadStarted() {
                            prefs.setIncidentSyncing(true);
                            // Type code 1 marks incidents in the MEDIA_SYNCING_START broadcast.
                            sendBroadcast(new Intent("com.action.iss247.MEDIA_SYNCING_START").putExtra("UNSYNC_DATA_TYPE", 1));

                        }

                        @Override
                        public void onUploadFinished() {
                            if (syncTimer != null) {
                                syncTimer.cancel();
                            }
                            syncTimer = null;
                            prefs.setIncidentSyncing(false);
                            Intent sendIntent = new Intent();
                            sendIntent.setAction("SEND_INCIDENT_EMAIL");
                            // SEND_INCIDENT_EMAIL goes out as a global broadcast only after the
                            // upload task reports it has finished.
                            sendBroadcast(sendIntent);
                        }
                    });

                    syncTimer.schedule(syncTask, 0);


                } else {
                    // an upload is already running: queue the id on it
                    try {
                        // Only broadcasts carrying an _id extra add to the running upload; the
                        // tick broadcast has none, so it is ignored while an upload runs.
                        if (intent.hasExtra("_id")) {
                            syncTask.addPendingId(intent.getStringExtra("_id"));
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

        }
    };
    private int incidentTicks = 0;
    private Handler incidentHandler = new Handler();
    private Runnable incidentTick = new Runnable() {

        @Override
        public void run() {
            // Counts the tick and re-enters tickIncidentSave, which broadcasts and resets once the
            // count reaches 60.
            incidentTicks++;

            tickIncidentSave();

        }
    };

    BroadcastReceiver requestSaveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (AppUtils.isNetworkConnected(getApplicationContext())) {

                // Unlike the incident receiver, a trigger that arrives while a request sync is
                // running is dropped, not queued.
                if (requestMediaTimer == null) {
                    requestMediaTimer = new Timer();

                    RequestSyncTask requestSyncTask = new RequestSyncTask(getApplicationContext(), new RequestSyncTask.SyncListener() {
                        @Override
                        public void onSyncStarted() {
                            prefs.setRequestSyncing(true);
                            // Type code 5 marks requests in the MEDIA_SYNCING_START broadcast.
                            sendBroadcast(new Intent("com.action.iss247.MEDIA_SYNCING_START").putExtra("UNSYNC_DATA_TYPE", 5));
                        }

                        @Override
                        public void onSyncFinished() {
                            if (requestMediaTimer != null) {
                                requestMediaTimer.cancel();
                            }
                            requestMediaTimer = null;
                            prefs.setRequestSyncing(false);

                        }
                    });

                    requestMediaTimer.schedule(requestSyncTask, 0);


                }
            }

        }
    };

    private int requestTicks = 0;
    private Handler requestHandler = new Handler();
    private Runnable requestTick = new Runnable() {

        @Override
        public void run() {
            requestTicks++;
            tickRequestSave();

        }
    };


    class IncidentCheckTask extends TimerTask {

        @Override
        public void run() {
            // Admin logins need the device-level create permission and other logins their own
            // incident permission; in both cases the value must be exactly 1.
            if ((prefs.getCurrentLoginType().equals("admin") && prefs.getDeviceCanCreateIncident() == 1) ||
                    (!prefs.getCurrentLoginType().equals("admin") && prefs.getMyIncidentPermission() == 1)) {
                // An empty last id starts associated-person paging from the first page; a null
                // messenger means no reply is sent.
                syncAssociatedPersons(getApplicationContext(), "", null);
            }
            if (MyApplication.isAppInForeground) {
                showScheduledNotifications();
            }
        }

    }

    class IncidentMessageHandler extends Handler {

        public IncidentMessageHandler(ServiceIncident serviceIncident) {
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 1 from a bound client starts the same sync as the timer, replying to
            // msg.replyTo when the download ends.
            if (msg.what == 1) {

                Messenger client = msg.replyTo;
                syncAssociatedPersons(getApplicationContext(), "", client);
            }
        }
    }

    private void loadContactId() {
        try {
            // Looks up the contact row for this device, skipping deleted rows; with no match
            // contactId falls back to "-1".
            Cursor userCursor = DatabaseManager.getInstance().openDatabase().rawQuery("select contact_id from contact where device_id=? and deleted=0", new String[]{String.valueOf(prefs.getDeviceId())});
            if (userCursor.moveToFirst()) {
                contactId = userCursor.getString(userCursor.getColumnIndex("contact_id"));
            }
            if (contactId == null) {
                contactId = "-1";
            }
            userCursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // closeDatabase is in finally, so it is reached even when the query or the cursor
            // reads throw.
            DatabaseManager.getInstance().closeDatabase();
        }
    }


    class IncidentDownloadThread extends Thread {
        private Context context;
        private String lastId;
        private Messenger replyMessenger;

        public IncidentDownloadThread(Context context, String lastId,
                                      Messenger replyMessenger) {
            this.context = context;
            this.lastId = lastId;
            this.replyMessenger = replyMessenger;
        }

        @Override
        public void run() {

            super.run();
            Thread.currentThread().setName("INCIDENT DOWNLOAD THREAD");
            synchronized (downloadLock) {
                String id = null;
                // A nonzero stored total means earlier paging did not reach its last page, so it
                // resumes after the highest stored incident id; otherwise id stays null and the
                // first request uses the last sync date.
                if (prefs.getEventIncidentTotalCount() != 0) {
                    id = String.valueOf(new AIncidentData(
                            getApplicationContext()).getMaxIncidentId());
                }

                // keep downloading pages until the server reports no more data
                do {
                    // Every exit path of downloadIncidents except "more pages" returns "", which
                    // ends this loop.
                    id = downloadIncidents(context, id, replyMessenger);
                }
                while (!TextUtils.isEmpty(id));

            }


        }

    }

    private String downloadIncidents(Context context, String lastId, final Messenger replyMessenger) {
        final Object lock = new Object();
        final boolean[] done = {false};

        // The method waits below for the request callback, so it throws if called on the main
        // thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {

            throw new NullPointerException("Must call on the worker thread");

        }


        String url = "https://api.service.example" + context.getResources().getString(R.string.url_download_incident_temp);
        Map<String, String> params = new HashMap<>();
        params.put("stadium_id", prefs.getStadiumId());
        params.put("access_token", prefs.getAccessToken());
        params.put("device_id", prefs.getDeviceId());
        params.put("event_id", prefs.getEventId());

        // Without a last id the server is asked for changes since the stored incidents sync date;
        // with one, for the page after inc_max_id.
        if (TextUtils.isEmpty(lastId)) {
            params.put("last_sync_date", AppUtils.getLastUpdated(getApplicationContext(), "incidents"));

        } else {
            params.put("inc_max_id", lastId);
        }
        Logger2.info("incident", "Incident get :-" + url + params.toString());
        NetworkStatusJsonRequest incidentRequest = new NetworkStatusJsonRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Logger2.info("incident", "Response on :-" + response.toString());
                responseJson = response;
                // done is set under the lock before notify, so the waiter still wakes correctly if
                // the callback arrives before it starts waiting.
                synchronized (lock) {
                    done[0] = true;
                    lock.notify();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger2.info("incidentthread", "auto update :-" + error.toString());
                // On error the client still gets message 2 and local receivers get
                // incident_updated; responseJson is not set, so the method returns "" and paging
                // stops.
                sendUpdateMessage(replyMessenger);
                Intent intent = new Intent();
                intent.setAction("incident_updated");
                localBroadcastManager.sendBroadcast(intent);

                synchronized (lock) {
                    done[0] = true;
                    lock.notify();
                }
            }


        });
        incidentRequest.setContext(getApplicationContext());
        RequestQueue queue = RequestQueues.getRequestQueue(context);
        queue.add(incidentRequest);


        // block this worker thread until the request callback arrives
        synchronized (lock) {
            try {
                // Looping on done guards against spurious wakeups; an interrupt prints the trace
                // and falls through without a result.
                while (!done[0]) {
                    lock.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }


        // Status "1000" means a page of incidents: it is saved first, then the total count is
        // stored so an interrupted download can resume.
        if (responseJson != null && responseJson.optString("statuscode").equals("1000")) {
            SyncDataWriter dataWriter = new SyncDataWriter(context);
            dataWriter.saveIncidents(responseJson, syncState);

            prefs.setEventIncidentTotalCount(responseJson.optInt("incident_total_count"));
            String tempIsGetAgain = responseJson.optString("is_sync_again");


            // INCIDENT_UPDATED goes out only after a first complete download (syncState 1) and
            // only while more pages remain.
            if (tempIsGetAgain.equalsIgnoreCase("YES") && syncState == 1) {
                Intent intent = new Intent();
                intent.setAction("INCIDENT_UPDATED");
                localBroadcastManager.sendBroadcast(intent);
            }


            // More pages: returns the last body element's id as the next inc_max_id. Example: body
            // ending with id 57 and is_sync_again "YES" returns "57"; a count of 0 or any other
            // is_sync_again ends paging.
            if (responseJson.optInt("incident_total_count") != 0 && tempIsGetAgain.equalsIgnoreCase("YES")) {
                String id = getLastIncidentId(responseJson);
                responseJson = null;
                return id;


            } else {
                responseJson = null;
                // Resetting the total to 0 makes the next download thread start from the last sync
                // date instead of a max id.
                prefs.setEventIncidentTotalCount(0);
                syncState = 1;
                responseJson = null;
                sendUpdateMessage(replyMessenger);
                return "";

            }


        }

        // Code 1043 answers the client and, when the app is visible and the service is running,
        // opens ActDeviceResetAlert in a new task.
        if (responseJson != null && responseJson.optInt("statuscode") == 1043) {
            sendUpdateMessage(replyMessenger);

            if (MyApplication.isAppInForeground && running) {
                Intent intentdetail = new Intent(context,
                        ActDeviceResetAlert.class);

                intentdetail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentdetail);
            }
            responseJson = null;
            return "";
        }

        // Any other status code ends the paging loop without a reply message.
        return "";


    }

    private void sendUpdateMessage(Messenger replyMessenger) {
        if (replyMessenger != null) {
            try {
                // Message what 2 tells the bound client the download has ended; with a null client
                // nothing is sent.
                replyMessenger.send(Message.obtain(null, 2));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Requests one page of associated persons. The response is saved on a new thread, and while
     * the writer reports more data the method calls itself with the last id as assoc_max_id, then
     * starts IncidentDownloadThread. An error skips straight to the incident download, so
     * incidents are fetched either way.
     */
    public void syncAssociatedPersons(final Context context, String lastId, final Messenger messenger) {
        String url = "https://api.service.example" + getResources().getString(R.string.url_download_associated_persion);
        final String lastUpdatedDate = AssociatedPersionEntity.getLastUpdatedDate(context);
        String incidentLastUpdate = AppUtils.getLastUpdated(getApplicationContext(), "incidents");
        Map<String, String> params = new HashMap<>();
        params.put("stadium_id", prefs.getStadiumId());
        params.put("access_token", prefs.getAccessToken());
        params.put("device_id", prefs.getDeviceId());
        params.put("event_id", prefs.getEventId());

        // last_updated_date is sent only when an incidents sync date exists, and its value is the
        // associated-person date.
        if (!TextUtils.isEmpty(incidentLastUpdate)) {
            params.put("last_updated_date", lastUpdatedDate);
        }

        // assoc_max_id is empty on the first page and the last received id on later pages.
        params.put("assoc_max_id", lastId);
        Logger2.info("associate", "associated person update url:-" + url + params.toString());

        NetworkStatusJsonRequest taskGetRequest = new NetworkStatusJsonRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(final JSONObject response) {
                Logger2.info("associate", "associated person update response:-" + response.toString());

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean moreData;
                        // With a stored associated-person date the response is saved as an update;
                        // without one it goes through the details writer. Each returns whether
                        // more pages follow.
                        if (AppUtils.hasValue(lastUpdatedDate)) {
                            moreData = new SyncDataWriter(context).saveAssociatedPersons(response);
                        } else {
                            moreData = new SyncDataWriter(context).saveAssociatedPersonDetails(response);
                        }
                        if (moreData) {
                            String id = getLastAssociatedPersonId(response);
                            syncAssociatedPersons(context, id, messenger);
                        } else {


                            new IncidentDownloadThread(getApplicationContext(), "", messenger).start();
                        }
                    }
                });
                thread.start();


            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                new IncidentDownloadThread(getApplicationContext(), "", messenger).start();

            }


        });

        taskGetRequest.setContext(getApplicationContext());
        RequestQueue queue = RequestQueues.getRequestQueue(this);

        queue.add(taskGetRequest);


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger2.info(ServiceIncident.class.getSimpleName(), "onDestroy: ");
        localBroadcastManager.unregisterReceiver(pushCheckReceiver);
        localBroadcastManager.unregisterReceiver(logoutReceiver);
        localBroadcastManager.unregisterReceiver(markerReceiver);
        // The three local receivers are unregistered before the global ones and the timers are
        // stopped.
        logoutReceiver = null;
        unregisterReceiver(incidentSaveReceiver);
        unregisterReceiver(requestSaveReceiver);
        checkTask.cancel();

        periodicTask.cancel();
        checkTimer.cancel();
        // Passing false cancels the countdown and stores -1, so a new onCreate does not resume the
        // session.
        startSessionTimer(false);
        if (syncTimer != null) {
            syncTimer.cancel();

        }
        if (requestMediaTimer != null) {
            requestMediaTimer.cancel();
        }

        // Removing the pending ticks stops both one-second loops, since each tick reschedules
        // itself.
        incidentHandler.removeCallbacks(incidentTick);
        requestHandler.removeCallbacks(requestTick);

        running = false;
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification this app has posted when its task is removed from recents.
        nm.cancelAll();
        Logger2.info(ServiceIncident.class.getSimpleName(), "onTaskRemoved: ");
        super.onTaskRemoved(rootIntent);
    }

    public BroadcastReceiver markerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (MyApplication.isAppInForeground) {
                int markerId = intent.getExtras().getInt("marker_id");
                // The first marker after start always triggers a check; after that only a changed
                // marker_id does. Because 0 means "none yet", repeated 0 ids trigger every time.
                if (lastMarkerId == 0) {
                    lastMarkerId = markerId;
                    showScheduledNotifications();
                }
                if (lastMarkerId != markerId) {
                    lastMarkerId = markerId;
                    showScheduledNotifications();

                }
            }
        }
    };

    private void showScheduledNotifications() {
        try {
            Logger2.debug("aws", "CHECK FOR LOCAL NOTIFIACTION ONE MIN");
            // Only the first row is used: the lowest _id with is_sceen=1 for this device, so at
            // most one alert per call.
            Cursor userCursor = DatabaseManager.getInstance().openDatabase().rawQuery("select _id,extra_param,badge,message_type,message, sound from push_notifications where to_id=? and is_sceen=1 ORDER BY _id asc", new String[]{String.valueOf(prefs.getDeviceId())});
            if (userCursor.moveToFirst()) {

                JSONObject messageDataInfo = new JSONObject();
                try {
                    messageDataInfo.put("extra_param", userCursor.getString(userCursor.getColumnIndex("extra_param")));
                    messageDataInfo.put("badge", userCursor.getString(userCursor.getColumnIndex("badge")));
                    messageDataInfo.put("message_type", userCursor.getString(userCursor.getColumnIndex("message_type")));
                    messageDataInfo.put("alert", userCursor.getString(userCursor.getColumnIndex("message")));
                    messageDataInfo.put("sound", userCursor.getString(userCursor.getColumnIndex("sound")));


                    Intent dialogIntent = new Intent(getApplicationContext(), ActPushNotificationAlert.class);
                    dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    dialogIntent.putExtra("message_data", messageDataInfo.toString());
                    dialogIntent.putExtra("notification_id", userCursor.getLong(userCursor.getColumnIndex("_id")));
                    Logger2.debug("aws", "alert displayed:-" + ActPushNotificationAlert.isVisible);
                    // If the alert activity is already showing, nothing happens and the system
                    // notification stays; otherwise the alert opens and the notification whose id
                    // is the row's _id, cast to int, is cancelled.
                    if (!ActPushNotificationAlert.isVisible) {

                        startActivity(dialogIntent);
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel((int) (userCursor.getLong(userCursor.getColumnIndex("_id"))));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            userCursor.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }

    }


    /**
     * Returns the last body element's id, or "" when the status is not 1000 or body is missing or
     * empty (getJSONObject(-1) throws and is caught).
     */
    private String getLastIncidentId(JSONObject response) {
        String id = "";
        try {
            if (response.getString("statuscode").equals("1000")) {
                JSONArray array = response.getJSONArray("body");
                id = array.getJSONObject(array.length() - 1).optString("id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return id;

    }

    private String getLastAssociatedPersonId(JSONObject response) {
        String id = "";
        try {
            if (response.getString("statuscode").equals("1000")) {
                // Same rule as getLastIncidentId, but the list sits at
                // body.associated_person_details.assoc_person.
                JSONArray array = response.getJSONObject("body").getJSONObject("associated_person_details").getJSONArray("assoc_person");
                id = array.getJSONObject(array.length() - 1).optString("id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return id;

    }

    BroadcastReceiver logoutReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignored after logout; otherwise the loginSessionKey extra, default false, starts or
            // stops the countdown.
            if (prefs.isLoggedIn()) {
                startSessionTimer(intent.getExtras().getBoolean(LogoutTask.loginSessionKey, false));
            }

        }
    };

    private void registerReceivers() {
        localBroadcastManager.registerReceiver(pushCheckReceiver, new IntentFilter("com.zenrano.assignedTodismiss"));
        localBroadcastManager.registerReceiver(logoutReceiver, new IntentFilter("com.zenrano.logoutsession"));
        localBroadcastManager.registerReceiver(markerReceiver, new IntentFilter("COM.ISS.EVENT_MARKER"));
        // The incident and request save actions are global broadcasts, matching the sendBroadcast
        // calls in the tick loops; the other three are local.
        registerReceiver(incidentSaveReceiver, new IntentFilter("com.iss.action.START_INCIDENT_SAVE_TASK"));
        registerReceiver(requestSaveReceiver, new IntentFilter("com.iss.action.START_REQUEST_SAVE_TASK"));

    }

    // counts one-second ticks and broadcasts the save action every 60 ticks
    private void tickIncidentSave() {
        // When the count reaches 60 the method broadcasts, resets and calls itself once, which
        // then posts the next tick. Example: tick 59 posts again, tick 60 broadcasts, resets to 0
        // and posts.
        if (incidentTicks == 60) {
            incidentTicks = 0;
            Intent intent = new Intent();
            intent.setAction("com.iss.action.START_INCIDENT_SAVE_TASK");
            sendBroadcast(intent);


            tickIncidentSave();

        } else {
            incidentHandler.postDelayed(incidentTick, 1000);
        }
    }

    private void tickRequestSave() {
        // Same 60-tick cycle as tickIncidentSave, for the request save action.
        if (requestTicks == 60) {
            requestTicks = 0;
            sendBroadcast(new Intent("com.iss.action.START_REQUEST_SAVE_TASK"));

            tickRequestSave();

        } else {
            requestHandler.postDelayed(requestTick, 1000);

        }
    }

    private void startSessionTimer(boolean start) {
        if (start) {
            // -1 means no saved remainder, so the full 12 hours (43,200,000 ms) is used; otherwise
            // the saved remaining millis continue the countdown.
            long timer = prefs.getLogoutTime() == -1 ? 12 * 3600 * 1000 : prefs.getLogoutTime();
            // Cancels any existing countdown so that only one session timer runs.
            if (sessionTimer != null) {
                sessionTimer.cancel();
                sessionTimer = null;
            }
            // Ticks every hour (3600000 ms) and saves the remaining time, so a restarted service
            // resumes from the most recent hourly value.
            sessionTimer = new CountDownTimer(timer, 3600000) {
                @Override
                public void onTick(long millis) {
                    prefs.setLogoutTime(millis);
                }

                @Override
                public void onFinish() {
                    // Expiry runs LogoutTask once on a new Timer thread and resets the saved time
                    // to -1.
                    LogoutTask logoutTask = new LogoutTask(getApplicationContext());
                    Timer timer = new Timer();
                    timer.schedule(logoutTask, 0);
                    prefs.setLogoutTime(-1);
                }
            }.start();
        } else {
            if (sessionTimer != null) {
                sessionTimer.cancel();
            }
            prefs.setLogoutTime(-1);
        }
    }

}
