/*
 * Keeps task reminders running in the background while the app is in use. Once created, it loads
 * the signed-in user's stadium, device, event, facility and contact ids from the local database,
 * registers its receivers, and starts a Timer that fires at the start of the next minute and then
 * every 60 seconds. On each tick, checkReminders runs if the app is visible: it moves task
 * statuses to Overdue or Coming Due and opens reminder screens. Every tick also sends an upload
 * broadcast and starts ServiceTasksWorker with the session ids. Event-marker broadcasts from that
 * worker open the tasks linked to the marker, and a logout broadcast stops the service.
 */
package com.zenrano.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrano.activities.ActDailyTaskReminder;
import com.zenrano.activities.ActTaskReminder;
import com.zenrano.config.AppConstants;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.ui.fragments.TaskListFragment2;
import com.zenrano.imsapp.MyApplication;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.receiver.ReceiverGetTasks;
import com.zenrano.receiver.ReceiverTasksReminder;
import com.zenrano.util.AesCipher;
import com.zenrano.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ServiceTasks extends BaseService
{
    /**
     * Both are created in scheduleReminders and cancelled in onDestroy.
     */
    private ReminderTask reminderTask;
    private Timer timer;
    private ReceiverGetTasks getTasksReceiver;
    private ReceiverTasksReminder tasksReminderReceiver;
    /**
     * Filled by loadUserSession from the login row whose decrypted username matches the stored
     * user name; they stay null if no row matches.
     */
    private String stadiumId, deviceId, eventId, accessToken, facilityId;
    /**
     * Falls back to "-1" when the device has no undeleted contact row, so the queries always bind
     * a non-null contact value.
     */
    private String contactId;
    private LocalBroadcastManager localBroadcastManager2;
    /**
     * Zero means no event marker has been handled yet; it is set from the first marker received.
     */
    private int lastMarkerId=0;



    @Override
    public void onCreate() {
        super.onCreate();
        // This local manager carries the in-process logout and event-marker broadcasts; onDestroy
        // unregisters both receivers through it.
        localBroadcastManager2 = LocalBroadcastManager.getInstance(getApplicationContext());
        getTasksReceiver = new ReceiverGetTasks();
        tasksReminderReceiver = new ReceiverTasksReminder();

        localBroadcastManager2.registerReceiver(logoutReceiver,new IntentFilter("COM.ISS247.LOGOUT"));
        // The timer starts only after the session is loaded and the receivers are registered, both
        // inside scheduleReminders.
        scheduleReminders();

    }

    private void scheduleReminders() {
        // This must run before the timer starts, because every reminder query filters by deviceId
        // and contactId.
        loadUserSession();
        try {
            registerReceivers();
            reminderTask=new ReminderTask();
            timer=new Timer();

            // Builds the next whole minute. For example, if now is 10:15:42.300, scheduleTime
            // becomes 10:16:00.000 and the delay is 17700 ms. At minute 59, the lenient Calendar
            // rolls 60 over into the next hour.
            Calendar now =Calendar.getInstance();
            Calendar scheduleTime=Calendar.getInstance();

            scheduleTime.set(Calendar.YEAR,now.get(Calendar.YEAR));
            scheduleTime.set(Calendar.MONTH,now.get(Calendar.MONTH));
            scheduleTime.set(Calendar.DAY_OF_MONTH,now.get(Calendar.DAY_OF_MONTH));

            scheduleTime.set(Calendar.HOUR_OF_DAY,now.get(Calendar.HOUR_OF_DAY));
            scheduleTime.set(Calendar.MINUTE,now.get(Calendar.MINUTE)+1);
            scheduleTime.set(Calendar.SECOND,0);
            scheduleTime.set(Calendar.MILLISECOND,0);

            // After the first run, the task repeats every 60000 ms, so each minute is checked
            // about once.
            long period=60*1000;
            long delay=scheduleTime.getTimeInMillis()-now.getTimeInMillis();
            timer.schedule(reminderTask,delay,period);

        }catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }

    private BroadcastReceiver eventMarkerReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ServiceTasksWorker puts the marker id as an int. getInt returns 0 if the extra is
            // absent.
            int markerId=intent.getExtras().getInt("marker_id");
            // Only the first marker is stored. After that, tasks are shown for any marker whose id
            // differs from that first one, and repeats of the first id open nothing.
            if(lastMarkerId==0)
            {
                lastMarkerId=markerId;
                showEventMarkerTasks(markerId);
            }else if(lastMarkerId!=markerId) {
                showEventMarkerTasks(markerId);
            }
        }
    };



    public BroadcastReceiver logoutReceiver =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // stopSelf leads to onDestroy, which unregisters the receivers and cancels the timer.
            stopSelf();
        }
    };

    private void checkReminders() {

        try {
            // Opened through the shared DatabaseManager; the finally block closes it on every
            // path, including exceptions.
            SQLiteDatabase database=DatabaseManager.getInstance().openDatabase();
            Calendar now=Calendar.getInstance();

            // currentTime is a zero-padded 24-hour string such as "14:05", so the plain string
            // comparisons in the queries below order times correctly.
            SimpleDateFormat df=new SimpleDateFormat("HH:mm");
            String currentTime=df.format(now.getTime());


            ContentValues contentValues=new ContentValues();
            contentValues.put("status","Overdue");

            /**
             * Mark past scheduled daily tasks as overdue
             */
            int dailyTaskCount=database.update("daily_task",contentValues,
                    " DATETIME(task_date_time)<DATETIME('"+ AppUtils.currentDateTime()+"') and status='Schedule'",null);

            /**
             * trigger for daily task update
             */
            if(dailyTaskCount>0)
            {
                // The list is told to refresh only when at least one daily task row changed.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(AppConstants.taskListUpdatedAction));
            }

            ContentValues contentValues1=new ContentValues();
            contentValues1.put("status","Overdue");

            /**
             * UPDATE TASK STATUS TO OVERDUE
             *
             */
            int taskCount= database.update("tasks",contentValues1,"date(schedule_date)=date('"+ AppUtils.formatDate(new Date()) +"') AND   (cast(hours as integer)<"+now.get(Calendar.HOUR_OF_DAY)+" or (cast(hours as integer)="+now.get(Calendar.HOUR_OF_DAY)+" and cast(minute as integer)<"+now.get(Calendar.MINUTE)+")) and " +
                    "(status='Schedule' OR status='Coming Due')",null);

            // Number of minutes before a task's time at which it counts as Coming Due.
            int reminderMinutes=new PrefsStore(getApplicationContext()).getComingDueTime();

            Calendar temp=Calendar.getInstance();
            temp.set(Calendar.HOUR_OF_DAY,now.get(Calendar.HOUR_OF_DAY));
            temp.set(Calendar.MINUTE,now.get(Calendar.MINUTE)+reminderMinutes);
            temp.set(Calendar.SECOND,0);



            ContentValues contentValues2=new ContentValues();
            contentValues2.put("status","Coming Due");
            // Runs after the Overdue update and touches only Schedule rows, so overdue tasks are
            // never set back. With 15 reminder minutes and task_time 14:20, the shifted time 14:05
            // is <= "14:05", so the task becomes Coming Due. A notification_time at or before now
            // also qualifies.
            int taskCount2=database.update("tasks",contentValues2," date(schedule_date)=date('"+AppUtils.formatDate(new Date())+"') " +
                    "AND  (strftime('%H:%M',task_time,'-"+reminderMinutes+" minute')<='"+currentTime+"' OR time(notification_time)<='"+currentTime+"') " +
                    " and status='Schedule'",null);


            if(taskCount>0 || taskCount2>0)
            {
                // One refresh broadcast covers both the Overdue and the Coming Due updates.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(TaskListFragment2.TASK_UPDATE_ACTION));
            }



            /**
             * GET TASKS WHOSE REMINDER TIME IS NOW
             */
            Cursor cursor=database.rawQuery("select DISTINCT T._id from tasks as T left join tasks_devices as TD on T._id=TD.task_map_id " +
                    "left join tasks_contact as TC on T._id=TC.task_map_id where date(schedule_date)=date('"+ AppUtils.formatDate(new Date())+"') AND  " +
                    "datetime(notification_time)=datetime(\""+currentTime+"\") and (TD.device_id=? or TC.contact_id=?)" +
                    " and is_deleted=0 group by T._id",new String[]{String.valueOf(deviceId),String.valueOf(contactId)});
            // Each matching task opens its own reminder screen. NEW_TASK is required to start an
            // activity from a service context.
            if(cursor.getCount()>0)
            {
                if(cursor.moveToFirst())
                {
                    do
                    {
                        Intent intent1=new Intent(getApplicationContext(), ActTaskReminder.class);
                        intent1.putExtra("tasks_id",cursor.getInt(cursor.getColumnIndex("_id")));

                        intent1.putExtra("is_reminder",1);
                        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent1);
                    }
                    while(cursor.moveToNext());
                }
            }else
            {
                // If no reminder is due this minute, the first Overdue task with
                // notification_status "1" for this device or contact is shown instead.
                Cursor cursor1=database.rawQuery("select DISTINCT T._id from tasks as T left join tasks_devices as TD on T._id=TD.task_map_id " +
                        "left join tasks_contact as TC on T._id=TC.task_map_id where T.status=\"Overdue\" " +
                        "and T.notification_status=\"1\" and (TD.device_id=? or TC.contact_id=?) " +
                        "and T.is_deleted=0",new String[]{String.valueOf(deviceId),String.valueOf(contactId)});

                if(cursor1.moveToFirst())
                {
                    Intent intent1=new Intent(getApplicationContext(), ActTaskReminder.class);
                    intent1.putExtra("tasks_id",cursor1.getInt(cursor1.getColumnIndex("_id")));
                    intent1.putExtra("is_reminder",1);
                    intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // This is skipped when ActTaskReminder.reminderActive is true, so an open
                    // reminder is not stacked again every minute.
                    if(!ActTaskReminder.reminderActive)
                    {
                        startActivity(intent1);
                    }


                }else
                {
                    /**
                     * CHECK DAILY TASKS
                     */
                    Cursor cursor2=database.rawQuery("SELECT T._id,CASE T.status WHEN 'Schedule'" +
                            " THEN 0 WHEN 'Overdue' THEN 1 END FROM daily_task AS T LEFT JOIN daily_task_device_map AS TD ON T._id=TD.task_map_id " +
                            "LEFT JOIN daily_task_contact_map AS TC ON T._id=TC.task_map_id WHERE strftime('%Y-%m-%d %H:%M',T.task_date_time)='"+new SimpleDateFormat("yyyy-MM-dd HH:mm").format(now.getTime())+"' AND (T.status='Schedule'" +
                            " OR T.status='Overdue') AND T.facility_id=? AND T.notification_displayed=1 AND (TD.device_id=?" +
                            " OR TC.contact_id=?) AND is_deleted=0 ORDER BY T.status ASC",
                            new String[]{String.valueOf(facilityId),String.valueOf(deviceId),String.valueOf(contactId)});

                    if(cursor2.moveToFirst())
                    {
                        Intent intent1=new Intent(getApplicationContext(), ActDailyTaskReminder.class);
                        intent1.putExtra("task_id",cursor2.getInt(cursor2.getColumnIndex("_id")));
                        intent1.putExtra("is_reminder",1);
                        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent1);
                    }
                    cursor2.close();
                }
                cursor1.close();
            }

            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            // Pairs with the openDatabase above, so the manager's open and close calls stay
            // balanced.
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Runs on the Timer's own thread, once per minute.
     */
    class ReminderTask  extends TimerTask {

        @Override
        public void run() {
            // The database checks and reminder screens run only while the app is visible. The
            // upload broadcast and the worker start happen on every tick.
            if(MyApplication.isAppVisible)
            {
                checkReminders();
            }

            Intent intent=new Intent();
            intent.setAction("com.iss.admin.action.START_TASK_UPLOAD");
            // This is a global broadcast, not a local one, so it reaches receivers registered on a
            // Context.
            sendBroadcast(intent);
            startWorker();

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try
        {
            // Each receiver is unregistered on the same object it was registered with: the service
            // context, the local manager, or the application context.
            unregisterReceiver(getTasksReceiver);
            localBroadcastManager2.unregisterReceiver(eventMarkerReceiver);
            localBroadcastManager2.unregisterReceiver(logoutReceiver);
            getApplicationContext().unregisterReceiver(tasksReminderReceiver);

            reminderTask.cancel();
            timer.cancel();
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void loadUserSession() {
        try
        {
            SQLiteDatabase database= DatabaseManager.getInstance().openDatabase();
            // Scans every login row. If several rows decrypt to the stored user name, the last
            // one's values are kept.
            Cursor cursor=database.rawQuery("select * from login",null);

            String temp="";
            if(cursor.moveToFirst())
            {
                do
                {
                    temp= AesCipher.decrypt(cursor.getString(cursor.getColumnIndex("username")));
                    if(temp.equals(new PrefsStore(this).getUserName()))
                    {
                        stadiumId=cursor.getString(cursor.getColumnIndex("stadium_id"));
                        deviceId=cursor.getString(cursor.getColumnIndex("device_server_id"));
                        accessToken=cursor.getString(cursor.getColumnIndex("access_token"));
                        PrefsStore prefsStore=new PrefsStore(this);
                        eventId=prefsStore.getEventId();
                        facilityId=prefsStore.getFacilityId();

                    }
                }while(cursor.moveToNext());
            }

            cursor.close();

            // Looked up by the deviceId found above. If no login matched, String.valueOf(null)
            // binds the text "null".
            Cursor cursor1=database.rawQuery("select contact_id from contact where device_id=? and deleted=0",new String[]{String.valueOf(deviceId)});
            if(cursor1.moveToFirst())
            {
                contactId=cursor1.getString(cursor1.getColumnIndex("contact_id"));
            }
            if(contactId==null)contactId="-1";
            cursor1.close();
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }finally
        {
            DatabaseManager.getInstance().closeDatabase();
        }

    }

    private void startWorker()
    {
        // Passes the session ids loaded by loadUserSession. event_check is always "0" here.
        Intent intent=new Intent(getApplicationContext(), ServiceTasksWorker.class);
        intent.putExtra("stadiumId",stadiumId);
        intent.putExtra("deviceId",deviceId);
        intent.putExtra("accessToken",accessToken);
        intent.putExtra("eventId",eventId);
        intent.putExtra("event_check","0");
        startService(intent);
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system will not recreate the service after killing it. All setup happens in
        // onCreate, not here.
        return Service.START_NOT_STICKY;
    }

    /**
     * Uses three registration targets. onDestroy must unregister each receiver through the same
     * one, or the call fails.
     */
    private void registerReceivers() {

        registerReceiver(getTasksReceiver,new IntentFilter("COM.ISS.GET_TASKS"));
        localBroadcastManager2.registerReceiver(eventMarkerReceiver,new IntentFilter("COM.ISS.EVENT_MARKER"));
        getApplicationContext().registerReceiver(tasksReminderReceiver,new IntentFilter("COM.ISS247.COM.TASKS_REMINDER"));

    }

    public BroadcastReceiver stopServiceReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
        }
    };
    /**
     * Opens one reminder screen for each undeleted task linked to this event marker and assigned
     * to this device or contact.
     */
    private void showEventMarkerTasks(int markerId)
    {
        try
        {
            SQLiteDatabase database=DatabaseManager.getInstance().openDatabase();
            Cursor cursor=database.rawQuery("select distinct  T._id from tasks as T left join tasks_contact as tc on T._id=tc.task_map_id left join tasks_devices as td on T._id=td.task_map_id where T.event_marker=\""+markerId+"\" and (td.device_id=? or tc.contact_id=?) and is_deleted=0 group by T._id",
                    new String[]{String.valueOf(deviceId),String.valueOf(contactId)});
            if(cursor.moveToFirst())
            {
                do
                {
                    Intent intent1=new Intent(getApplicationContext(), ActTaskReminder.class);
                    intent1.putExtra("tasks_id",cursor.getInt(cursor.getColumnIndex("_id")));
                    intent1.putExtra("is_reminder",1);
                    intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent1);
                }while (cursor.moveToNext());
            }
            cursor.close();
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }finally
        {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

}
