/*
 * Fetches server updates each time it is started: running event markers, tasks changed since the
 * last sync, and today's daily tasks for the facility. All request parameters come from
 * PrefsStore, read when each request is built. Marker results are re-sent as local
 * COM.ISS.EVENT_MARKER broadcasts, which ServiceTasks uses to open marker tasks. Task and
 * daily-task bodies are written through SyncDataWriter, followed by a local task-updated
 * broadcast. onHandleIntent only queues the three Volley requests, so the responses arrive later
 * on Volley callbacks, after the intent has been handled.
 */
package com.zenrano.services;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenrano.database2.SyncDataWriter;
import com.zenrano.entity.EntityEventMarker;
import com.zenrano.helpers.AppHelper;
import com.zenrano.imsapp.R;
import com.zenrano.net.NetworkStatusJsonRequest;
import com.zenrano.net.RequestQueues;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.util.AppUtils;
import com.zenrano.util.Logger2;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started once a minute by ServiceTasks. IntentService handles queued intents one at a time on a
 * single worker thread.
 */
public class ServiceTasksWorker extends IntentService {
    private PrefsStore prefsStore;
    public ServiceTasksWorker() {
        // Names the worker thread.
        super("Tasks_service");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From Android O on, a service started from the background must enter the foreground
        // promptly. Id 1 identifies the notification, which needs a channel from then on.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
        {
            NotificationManager notificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel takes the app's label as its name, and minimum importance keeps the
            // required foreground notification unobtrusive.
            notificationManager.createNotificationChannel(new NotificationChannel("TASKS_SERVICE_NOTIFICATION_CHANNEL_ID",getApplicationInfo().loadLabel(getPackageManager()),NotificationManager.IMPORTANCE_MIN));
            startForeground(1,new NotificationCompat.Builder(this,"TASKS_SERVICE_NOTIFICATION_CHANNEL_ID").setSmallIcon(R.drawable.ic_app_logo_silhoutee).build());
        }

        // Must be set before onHandleIntent, because every request builder reads it.
        prefsStore=new PrefsStore(getApplicationContext());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Each call only queues a request and returns, so the three responses may arrive in any
        // order.
        checkRunningEventMarkers();
        fetchTasks();
        fetchDailyTasks();
    }

    private void checkRunningEventMarkers() {
        // The endpoint path comes from a string resource appended to the fixed host.
        String url="https://api.venueops.example"+getResources().getString(R.string.url_check_running_event_marker);

        Map<String,String > map=new HashMap<>();
        map.put("access_token",prefsStore.getAccessToken());
        map.put("device_id",prefsStore.getDeviceId());
        map.put("event_id",prefsStore.getEventId());
        map.put("stadium_id",prefsStore.getStadiumId());
        map.put("event_type_id",prefsStore.getEventType());

        NetworkStatusJsonRequest request=new NetworkStatusJsonRequest(Request.Method.POST, url, map, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String responseCode = response.getString("statuscode");
                    // Only status "1000" is processed; any other status is ignored without
                    // logging.
                    if(responseCode.equals("1000"))
                    {
                        JSONArray jsonArray=response.getJSONArray("body");
                        int length=jsonArray.length();
                        for(int i=0;i<length;i++)
                        {
                            JSONObject jsonObject=jsonArray.getJSONObject(i);
                            EntityEventMarker eventMarker=new EntityEventMarker(jsonObject);

                            LocalBroadcastManager localBroadcastManager= LocalBroadcastManager.getInstance(getApplicationContext());
                            Intent intent=new Intent("COM.ISS.EVENT_MARKER");
                            // Sent as an int to match the getInt("marker_id") read in
                            // ServiceTasks' receiver. One broadcast is sent for each marker in the
                            // body.
                            intent.putExtra("marker_id",Integer.parseInt(eventMarker.getMarker_id()));
                            localBroadcastManager.sendBroadcast(intent);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });

        request.setContext(getApplicationContext());
        // When there is no connection, the request is not queued, and nothing is retried until the
        // next start.
        if(AppUtils.isNetworkConnected(getApplicationContext()))
        {
            RequestQueues.getRequestQueue(getApplicationContext()).add(request);        }
    }

    private void fetchTasks()
    {
        String url="https://api.venueops.example"+getResources().getString(R.string.url_get_tasks);
        // Records when tasks were last synced so the server can return only changes. Null or empty
        // means no earlier sync.
        final String  lastUpdated= AppUtils.getLastUpdated(getApplicationContext(),"tasks");

        Map map=new HashMap();
        map.put("access_token",prefsStore.getAccessToken());
        map.put("device_id",prefsStore.getDeviceId());
        map.put("event_id",prefsStore.getEventId());
        map.put("stadium_id",prefsStore.getStadiumId());

        map.put("last_updated_date",lastUpdated);

        Logger2.info("test", "Tasks background updates:-" + url);
        NetworkStatusJsonRequest jsonRequest=new NetworkStatusJsonRequest(Request.Method.POST,
                url,
                map, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                // write data to database
                Thread thread=new Thread(new Runnable() {
                    @Override
                    public void run() {

                        int lastUpdateAvail;

                        // Tells saveTasks whether this is a first full load (0) or an incremental
                        // update (1).
                        if(lastUpdated == null || lastUpdated.length() == 0) {
                            lastUpdateAvail = 0;
                        }else{
                            lastUpdateAvail = 1;
                        }
                        // optInt accepts a numeric status or a numeric string, so both 1000 and
                        // "1000" pass.
                        if(response.optInt("statuscode") == 1000){
                            if(response.optJSONArray("body").length() > 0){
                                SyncDataWriter dataWriter = new SyncDataWriter(getApplicationContext());
                                dataWriter.saveTasks(response,lastUpdateAvail);
                            }
                        }
                        try {
                            // Broadcast only after saveTasks returns, so listeners reading the
                            // database see the new rows.
                            if (response.getString("statuscode").equalsIgnoreCase("1000")) {
                                if(response.getJSONArray("body").length() > 0){
                                    broadcastTasksUpdated();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged; the next scheduled start retries.
                Logger2.debug("test", "Get Event Task Error :-" + error.getMessage());

                if (error instanceof com.android.volley.NoConnectionError) {
                }
            }
        });

        jsonRequest.setContext(getApplicationContext());
        if(AppUtils.isNetworkConnected(getApplicationContext()))
        {
            RequestQueues.getRequestQueue(getApplicationContext()).add(jsonRequest);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    private void fetchDailyTasks()
    {
        String url= "https://api.venueops.example"+getResources().getString(R.string.url_get_dialy_tasks);
        Map<String,String> map=new HashMap<>();
        map.put("stadium_id",prefsStore.getStadiumId());
        map.put("access_token",prefsStore.getAccessToken());
        map.put("device_id",prefsStore.getDeviceId());
        map.put("facility_id",prefsStore.getFacilityId());
        map.put("current_date", AppHelper.getCurrentDate());
        // Daily tasks keep their own last-updated marker, separate from the one for regular tasks.
        final String  lastUpdated= AppUtils.getLastUpdated(getApplicationContext(),"daily_task");
        map.put("last_updated_date",lastUpdated);


        NetworkStatusJsonRequest request=new NetworkStatusJsonRequest(Request.Method.POST, url, map, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Unlike fetchTasks, this response is saved directly on the callback thread.
                int lastUpdateAvail;
                if(lastUpdated == null || lastUpdated.length() == 0) {
                    lastUpdateAvail = 0;
                }else{
                    lastUpdateAvail = 1;
                }
                if(response.optInt("statuscode") == 1000){
                    if(response.optJSONArray("body").length() > 0){
                        SyncDataWriter dataWriter = new SyncDataWriter(getApplicationContext());
                        dataWriter.saveDailyTasks(response,lastUpdateAvail);

                    }
                }
                try {
                    if (response.optInt("statuscode") == 1000) {
                        if(response.getJSONArray("body").length() > 0){
                            broadcastTasksUpdated();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger2.debug("Sam Test", "Get Daily Task Error :-" + error.getMessage());
                        if (error instanceof com.android.volley.NoConnectionError) {
                        }
                    }
                });

        request.setContext(getApplicationContext());
        // This request is queued without the connectivity check the other two use, so an offline
        // call ends in the error listener.
        RequestQueues.getRequestQueue(getApplicationContext()).add(request);
    }

    /**
     * Sends a local broadcast with is_task_updated set to true, after either kind of task data has
     * been saved.
     */
    private void broadcastTasksUpdated(){
        Intent intent = new Intent();
        intent.setAction("com.iss.action.NEW_TASK_ASSIGNED_TO_DEVICE");
        intent.putExtra("is_task_updated",true);
        LocalBroadcastManager instance = LocalBroadcastManager.getInstance(getApplicationContext());
        instance.sendBroadcast(intent);
    }

}
