/*
 * Shows one local task as a details dialog in a wrap-content window, either opened directly or
 * from a reminder (intent extra "is_reminder" equal to 1). onCreate takes the row id from the
 * intent and, for reminders, clears the task's notification flag. getTasks then loads the login
 * credentials and the task's joined details into fields, and showTaskDialog builds the dialog from
 * them; dismissing the dialog finishes the activity. The status buttons call updateTaskStatus,
 * which posts to the server when a network is present and otherwise writes locally, then
 * broadcasts a task-list refresh. Completing a task also reschedules the tasks linked to it.
 */
package com.zenrano.activities;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.NoConnectionError;
import com.android.volley.toolbox.StringRequest;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.database2.SyncDataWriter;
import com.zenrano.entity.ApplicationSettings;
import com.zenrano.ui.fragments.TaskListFragment2;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.net.RequestQueues;
import com.zenrano.util.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActTaskReminder extends BaseActivity implements View.OnClickListener{

    /**
     * Static, so it is shared by every instance in the process. It is set to true only in
     * clearNotificationStatus for a reminder, and reset to false in onBackPressed, onStop and
     * onDestroy when isReminder is 1.
     */
    public static boolean reminderActive;
    private TextView txtTaskTaskDetails,txtTimeTaskDetails,txtAssignedTaskDetails,txtContactTaskDetails,
            txtStatusTaskDetails,txtReminderTaskDetails,txtNotesTaskDetails,txtNotificationTaskDetails,
            txtLocations,txtSections;

    /**
     * The fields from here to timeToDisplay are filled by getTasks and read by populateDetails,
     * setupDialogButtons and the status request, so getTasks must run before the dialog is built.
     */
    private String taskName;

    /**
     * Read by position from columns 6 and 7 of tasks.*, then combined with scheduleDate in
     * formatReminderTime to build timeToDisplay.
     */
    private int starthour,startminute;

    /**
     * stadiumId, deviceServerId and accessToken come from the login row of the stored user. The
     * status request sends them as account_id, device_id and access_token; if no login row exists
     * they stay null.
     */
    private String stadiumId;
    private String deviceServerId;
    private String accessToken;
    private String eventId,scheduleDate;

    private int timeFormat;

    private AlertDialog.Builder alertDialogBuilderTask;
    private String locations;
    private String section;



    private int tasksId;//id of the record we opened from the local database

    private String taskServerId;//id of the record on the server

    private int isReminder = 0;//1 when opened from a reminder

    private String departmentName;
    private String status;
    private String notes;
    private String usernames;
    private String reminderMinutes;
    private String reminderTypes;
    private String markerName;
    private String timeToDisplay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height=WindowManager.LayoutParams.WRAP_CONTENT;


        this.getWindow().setAttributes(params);

        // A missing "tasks_id" defaults to 0, so every later query filters on _id=0. A missing
        // "is_reminder" defaults to 0, which gives the non-reminder behaviour.
        tasksId = getIntent().getIntExtra("tasks_id",0);
        isReminder = getIntent().getIntExtra("is_reminder",0);

        // On devices whose manufacturer string equals Amazon (case ignored), the dim-behind flag
        // is cleared so the screen behind the window is not darkened.
        if (android.os.Build.MANUFACTURER.equalsIgnoreCase("Amazon")) {


            if (getWindow() != null) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);}
        }

        if(isReminder == 1)
        {
            clearNotificationStatus();
        }
        // getTasks must come before showTaskDialog because populateDetails and setupDialogButtons
        // read the fields it sets. If no row matches tasksId, those fields stay null.
        getTasks();
        showTaskDialog();

        // The sound plays after the dialog is shown, and only when AppUtils.isSoundEnabled returns
        // true.
        if(AppUtils.isSoundEnabled(this)){
            playDefaultRingtone();
        }



    }

    /**
     * Sets notification_status to 0 on the opened row and raises reminderActive. The inner check
     * repeats the caller's condition, so a call with isReminder other than 1 only opens and closes
     * the database.
     */
    private void clearNotificationStatus()
    {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        if(isReminder == 1) {
            reminderActive = true;
            ContentValues cv = new ContentValues();
            cv.put("notification_status", 0);
            db.update("tasks", cv, "_id=" + tasksId, null);
        }
        DatabaseManager.getInstance().closeDatabase();
    }



    /**
     * Inflates task_detail in the AppCompat alert theme and fills it from the fields. It then adds
     * the status-dependent buttons, which must happen before show() for them to appear.
     */
    private void showTaskDialog()
    {

        alertDialogBuilderTask = new AlertDialog.Builder(new ContextThemeWrapper(ActTaskReminder.this, R.style.Theme_AppCompat_Dialog_Alert));

        alertDialogBuilderTask.setTitle(getResources().getString(R.string.act_title_task_details));

        View layout = View.inflate(new ContextThemeWrapper(ActTaskReminder.this, R.style.Theme_AppCompat_Dialog_Alert), R.layout.task_detail, null);


        txtTaskTaskDetails = (TextView) layout.findViewById(R.id.txtTaskTaskDetails);
        txtTimeTaskDetails = (TextView) layout.findViewById(R.id.txtTimeTaskDetails);
        txtAssignedTaskDetails = (TextView) layout.findViewById(R.id.txtAssignedTaskDetails);
        txtContactTaskDetails = (TextView) layout.findViewById(R.id.txtContactTaskDetails);
        txtStatusTaskDetails = (TextView) layout.findViewById(R.id.txtStatusTaskDetails);
        txtReminderTaskDetails = (TextView) layout.findViewById(R.id.txtReminderTaskDetails);
        txtNotesTaskDetails = (TextView) layout.findViewById(R.id.txtNotesTaskDetails);
        txtNotificationTaskDetails = (TextView) layout.findViewById(R.id.txtNotificationTaskDetails);
        txtLocations=(TextView)layout.findViewById(R.id.txtTaskLocations);
        txtSections=(TextView)layout.findViewById(R.id.txtTaskSections);


        populateDetails(taskName,timeToDisplay,departmentName,usernames,status,reminderMinutes,notes,reminderTypes,markerName);

        alertDialogBuilderTask.setView(layout);



        final AlertDialog taskDialog = alertDialogBuilderTask.create();
        setupDialogButtons(status,taskDialog);

        // Any dismissal, including the automatic one after a button tap, finishes the activity, so
        // the activity lasts exactly as long as the dialog.
        taskDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                
                finish();
            }
        });

        taskDialog.show();

        // Button colours are set after show(), because AlertDialog creates its button views when
        // it is shown.
        taskDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(getApplicationContext().getResources().getColor(R.color.white));
        taskDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getApplicationContext().getResources().getColor(R.color.white));
        taskDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getApplicationContext().getResources().getColor(R.color.white));
    }


    /**
     * Plays the default notification sound once. The Ringtone is not kept, so nothing here can
     * stop it.
     */
    private void playDefaultRingtone()
    {
        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
        ringtone.play();
    }



    /**
     * Runs three queries on one open database: the login row for the stored username, the task row
     * joined with its department, marker and contact names, and then its grouped location and
     * section names. Each task query groups by tasks._id, so it yields at most one row; the
     * do-while loops keep the last row's values.
     */
    private void getTasks()
    {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor c = db.rawQuery("select stadium_id,device_server_id,access_token,time_format from login where username=?", new String[]{userSession.getStoredUserName()});
        if(c.moveToFirst())
        {
            stadiumId = c.getString(c.getColumnIndex("stadium_id"));
            deviceServerId = c.getString(c.getColumnIndex("device_server_id"));
            accessToken = c.getString(c.getColumnIndex("access_token"));
            eventId = userSession.getEventId();
            timeFormat = c.getInt(c.getColumnIndex("time_format"));
        }
        c.close();
        // The left joins keep the task even without a department, marker or contacts. group_concat
        // joins the contacts' full names with ", " under the alias username, which is null when
        // the task has no contacts.
        Cursor cursor = db.rawQuery("select tasks.* ,department.department_name, event_marker.marker_name,group_concat(tasks_contact.contact_id),group_concat(contact.firstname||' '|| contact.lastname,', ') as username from tasks left join department on tasks.assign_to=department.department_id left join event_marker on tasks.event_marker=event_marker.marker_id left join tasks_contact on tasks._id=tasks_contact.task_map_id left join contact on tasks_contact.contact_id=contact.contact_id where tasks._id=" + tasksId + " group by tasks._id", null);
        if (cursor.moveToFirst()) {
            //positional columns of tasks.*: 5 = reminder minutes, 6 = hour, 7 = minute
            do {
                taskServerId = cursor.getString(cursor.getColumnIndex("id"));
                taskName = cursor.getString(cursor.getColumnIndex("task"));
                starthour = cursor.getInt(6);
                startminute = cursor.getInt(7);
                scheduleDate = cursor.getString(cursor.getColumnIndex("schedule_date"));
                // A schedule_date that fails AppUtils.hasValidDate is replaced by today's date
                // from AppUtils.formatDate, so the displayed time always has a date.
                scheduleDate = AppUtils.hasValidDate(scheduleDate) ? scheduleDate : AppUtils.formatDate(new Date());
                // For example, starthour 9 and startminute 5 give the string "<date> 09:05", which
                // is then reformatted by the device settings.
                timeToDisplay = formatReminderTime(starthour, startminute, scheduleDate);

                reminderMinutes = cursor.getString(5);

                departmentName = cursor.getString(cursor.getColumnIndex("department_name"));
                status = cursor.getString(cursor.getColumnIndex("status"));
                notes = cursor.getString(cursor.getColumnIndex("notes"));
                usernames = cursor.getString(cursor.getColumnIndex("username"));

                // Reads the texts, email and device flag columns of the same cursor row.
                reminderTypes=buildReminderTypes(cursor);
                markerName=cursor.getString(cursor.getColumnIndex("marker_name"));

            } while (cursor.moveToNext());
        }
        cursor.close();
        // SQLite's group_concat returns NULL when every joined name is null, so a task with no
        // locations leaves locations null; the same holds for section below.
        Cursor locationCursor = db.rawQuery("select group_concat(locationTable.locationName,', ') as location from tasks " +
                " left join tasks_locations on tasks._id=tasks_locations.task_map_id left join locationTable on tasks_locations.location_id=locationTable.location_id " +
                " where tasks._id=" + tasksId + " group by tasks._id", null);
        if (locationCursor != null) {
            if (locationCursor.moveToFirst()) {
                do {
                    locations = locationCursor.getString(locationCursor.getColumnIndex("location"));

                } while (locationCursor.moveToNext());
            }
            locationCursor.close();
        }
        Cursor sectionCursor = db.rawQuery("SELECT GROUP_CONCAT(section.section_name,', ') AS section FROM tasks LEFT JOIN tasks_sections ON tasks._id=tasks_sections.task_map_id LEFT JOIN section ON tasks_sections.section_id=section.section_id WHERE tasks._id=" + tasksId + " GROUP BY tasks._id", null);
        if (sectionCursor.moveToFirst()) {
            do {
                section = sectionCursor.getString(sectionCursor.getColumnIndex("section"));

            } while (sectionCursor.moveToNext());
        }
        sectionCursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Writes the loaded values into the views. Except for locations and section, which come from
     * fields, the values arrive as parameters. Reminder minutes get the localized minutes label,
     * so "15" is shown as "15" followed by that label.
     */
    private void populateDetails(String taskName, String time, String department, String username, String status, String reminderMinutes, String notes, String reminderTypes,String markerName) {
        txtTaskTaskDetails.setText(taskName);
        txtTimeTaskDetails.setText(time);
        txtAssignedTaskDetails.setText(department);
        txtContactTaskDetails.setText(username);
        txtStatusTaskDetails.setText(status);

        txtReminderTaskDetails.setText(reminderMinutes+" "+getResources().getString(R.string.label_Minutes));

        // Notes are rendered as HTML only when non-empty; otherwise the view keeps whatever text
        // the layout gives it.
        if(!TextUtils.isEmpty(notes)) {


            txtNotesTaskDetails.setText(Html.fromHtml(notes));
        }

        txtNotificationTaskDetails.setText(reminderTypes);

        // A non-empty marker name overwrites the time text set above, so the marker takes
        // precedence over the scheduled time.
        if(markerName!=null&&!markerName.equals(""))
            txtTimeTaskDetails.setText(markerName);


        txtLocations.setText(locations);
        txtSections.setText(section);
    }

    /**
     * OK is always present. A Deferred task gets only Completed, and any other non-null status
     * except Completed gets Deferred and Completed. A null status gets only OK. "Completed" is
     * compared ignoring case, "Deferred" exactly.
     */
    private void setupDialogButtons(String status, AlertDialog dialog) {
        // The OK listener is empty. Tapping any AlertDialog button dismisses the dialog, and the
        // dismiss listener then finishes the activity.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        if (status != null && !status.equalsIgnoreCase("Completed")) {
            if(status.equals("Deferred")){
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.status_completed), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateTaskStatus("Completed");
                    }
                });
            }
            else {
                dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.status_deferred), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateTaskStatus("Deferred");
                    }
                });
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.status_completed), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateTaskStatus("Completed");
                    }
                });
            }
        }
    }

    /**
     * Online, the local status is written with "0" (synced) only after the server answers statuscode
     * "1000". Offline, it is written at once with "1" (to upload). In both paths, Completed also reschedules
     * the linked tasks.
     */
    private void updateTaskStatus(final String status) {
        // The endpoint path comes from the url_update_task_status string resource and is appended
        // to the base address.
        String url = "https://api.example" + getResources().getString(R.string.url_update_task_status);
        StringRequest statusRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Any response body, including one with a code other than "1000" or one that will
                // not parse, first reports the network as reachable and finishes the activity. The
                // local row is left unchanged unless statuscode is "1000".
                broadcastNetworkReachable();
                finish();
                if (response != null) {

                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        // getString throws JSONException when the key is absent. That is caught
                        // below and leaves the local status untouched.
                        String statuscode = jsonResponse.getString("statuscode");
                        if (statuscode.equals("1000")) {
                            new SyncDataWriter(getApplicationContext()).updateTaskStatus(status, tasksId, "0");
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.task_status_updated_successfully), Toast.LENGTH_SHORT)
                                    .show();

                            // The check is case-sensitive. The dialog buttons only ever pass
                            // "Completed" or "Deferred".
                            if(TextUtils.equals("Completed",status)) {
                                scheduleLinkedTasks();
                            }

                            broadcastTasksChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.update_failed), Toast.LENGTH_SHORT)
                        .show();

                // Only a NoConnectionError reports the network as unreachable and sets AppUtils.enabled to
                // false. Every other error reports it reachable.
                if (error instanceof NoConnectionError) {

                    AppUtils.enabled = false;
                    Intent intent = new Intent("netWorkStatusChange");
                    intent.putExtra("IS_REACHABLE", false);
                    //send broadcast
                    LocalBroadcastManager.getInstance(ActTaskReminder.this).sendBroadcast(intent);
                } else broadcastNetworkReachable();
            }
        }) {
            // Volley calls getParams when it builds the form-encoded POST body, so the values are
            // read from the fields at send time.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("account_id", stadiumId);
                params.put("id", taskServerId);
                params.put("updated_date_time", AppUtils.currentTimestamp());
                params.put("device_id", deviceServerId);
                params.put("access_token", accessToken);
                params.put("status", status);
                params.put("event_id", eventId);
                return params;
            }
        };

        // The connectivity check chooses between the queued server request and the immediate local
        // write below.
        if (AppUtils.isNetworkConnected(getApplicationContext())) {
            RequestQueues.getRequestQueue(getApplicationContext()).add(statusRequest);
        } else {
            // The local-only path writes "1" where the server path writes "0". It then finishes
            // and broadcasts without waiting for anything.
            new SyncDataWriter(getApplicationContext()).updateTaskStatus(status, tasksId, "1");

            if(TextUtils.equals("Completed",status)) {
                scheduleLinkedTasks();
            }

            finish();
            broadcastTasksChanged();
        }
    }

    /**
     * Sets AppUtils.enabled to true and sends the local "netWorkStatusChange" broadcast with
     * IS_REACHABLE true. The error listener sends the false form for NoConnectionError.
     */
    private void broadcastNetworkReachable(){
        AppUtils.enabled = true;
        Intent intent = new Intent("netWorkStatusChange");
        intent.putExtra("IS_REACHABLE", true);
        //send broadcast
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sends TaskListFragment2.TASK_UPDATE_ACTION through the application-context
     * LocalBroadcastManager, so receivers registered for that action can reload their tasks.
     */
    private void broadcastTasksChanged(){
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(TaskListFragment2.TASK_UPDATE_ACTION));
    }

    /**
     * Parses the date as yyyy-MM-dd in the default time zone, sets the hour and minute, formats
     * the result as "yyyy-MM-dd HH:mm" and passes that string, as both arguments, to
     * ApplicationSettings.getDateTimeByDeviceSettings. Because Calendar is lenient by default,
     * hour 24 with minute 0 rolls over to 00:00 on the next day. A parse failure returns "".
     */
    private String formatReminderTime(int reminderHour, int reminderMinute, String date) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date parsedDate = inputFormat.parse(date);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(parsedDate);
            calendar.set(Calendar.HOUR_OF_DAY, reminderHour);
            calendar.set(Calendar.MINUTE, reminderMinute);
            SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String dateToFormat=outputFormat.format(calendar.getTime());

            dateToFormat = ApplicationSettings.getDateTimeByDeviceSettings(getApplicationContext(), dateToFormat, dateToFormat);
            return dateToFormat;

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Empty; the dialog buttons use their own listeners instead.
     */
    @Override
    public void onClick(View v) {

    }

    /**
     * Appends a word for each flag column equal to "1", trims the result and turns the separating
     * spaces into ", ". For example, texts=1, email=0, device=1 builds "Text Device", which
     * becomes "Text, Device". With no flags set the result is "".
     */
    private String buildReminderTypes(Cursor c) {
        StringBuilder reminderType = new StringBuilder();
        String texts = c.getString(c.getColumnIndex("texts"));
        if(texts.equals("1")){
            reminderType.append("Text");
        }
        String email = c.getString(c.getColumnIndex("email"));
        if(email.equals("1")) {
            reminderType.append(" Email");
        }
        String device = c.getString(c.getColumnIndex("device"));
        if(device.equals("1")){
            reminderType.append(" Device");
        }
        String trimmed = reminderType.toString().trim();
        return trimmed.replaceAll(" ", ", ");
    }

    /**
     * For a reminder, reminderActive is cleared here as well as in onStop and onDestroy, so the
     * flag drops on whichever of these runs first.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if(isReminder == 1)
        {
            reminderActive = false;
        }

        finish();

    }

    /**
     * Clearing the flag here drops reminderActive as soon as the activity leaves the screen, not
     * only when it is destroyed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(isReminder == 1)
        {
            reminderActive = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(isReminder == 1)
        {
            reminderActive = false;
        }

        CleanupHelper.cleanup();
    }


    /**
     * Reschedules every task linked to this one, matched either by its server id in link_task_id
     * or by its local id in linked_task_id_device. Each linked row is moved to the current time
     * plus its own reminder minutes, set to "Schedule", and unlinked.
     */
    private void scheduleLinkedTasks() {

        // Both ids are concatenated unquoted. If taskServerId is null, the first comparison reads
        // "= null" and matches nothing, so only the device link applies.
        String query ="SELECT _id ,reminder FROM tasks WHERE link_task_id="+taskServerId+" OR linked_task_id_device="+tasksId;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.rawQuery(query, null);

        // One Calendar is shared by all rows, and calendar.add moves it forward, so offsets add
        // up. For example, at 10:00 a first reminder of 15 gives 10:15 and a following reminder of
        // 10 gives 10:25.
        Calendar calendar = Calendar.getInstance();

        if (cursor.moveToFirst()) {

            do {

                int min;
                int hours;

                // The reminder column is parsed with Integer.parseInt in the else branch, so a
                // non-empty value other than "0" must be a whole number of minutes.
                String reminderMinute = cursor.getString(cursor.getColumnIndex("reminder"));

                // These values are read before this row's add, so a row with no reminder takes the
                // calendar's current, possibly already advanced, time.
                int old_hour = calendar.get(Calendar.HOUR_OF_DAY);
                int old_min = calendar.get(Calendar.MINUTE);

                ContentValues values = new ContentValues();

                if(TextUtils.isEmpty(reminderMinute) || TextUtils.equals(reminderMinute,"0")){
                    hours = old_hour;
                    min = old_min;

                    values.put("hours", hours);
                    values.put("minute", min);
                    values.put("reminder", 0);

                    // %02d pads each part to two digits, so hour 9 and minute 5 become "09:05".
                    values.put("task_time", String.format("%02d", hours) + ":" + String.format("%02d", min));
                    values.put("status", "Schedule");

                    values.put("notification_time", String.format("%02d", hours) + ":" + String.format("%02d", min));
                }else {
                    calendar.add(Calendar.MINUTE, Integer.parseInt(reminderMinute));
                    min = calendar.get(Calendar.MINUTE);
                    hours = calendar.get(Calendar.HOUR_OF_DAY);

                    values.put("hours", hours);
                    values.put("minute", min);
                    values.put("reminder", 0);
                    values.put("task_time", String.format("%02d", hours) + ":" + String.format("%02d", min));
                    values.put("status", "Schedule");

                    values.put("notification_time", String.format("%02d", hours) + ":" + String.format("%02d", min));
                }

                values.put("is_sync", 1);
                // Clearing both link columns means these rows no longer match a later
                // scheduleLinkedTasks query.
                values.put("link_task_id", 0);
                values.put("linked_task_id_device", 0);

                database.update("tasks",values,"_id="+cursor.getInt(cursor.getColumnIndex("_id")),null);


            } while (cursor.moveToNext());
        }

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }


}
