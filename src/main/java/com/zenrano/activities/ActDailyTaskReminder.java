/*
 * Shows one daily task in an alert dialog inside a window that wraps its content, either as a
 * reminder or as a plain detail view, and lets the user change the task's status. onCreate reads
 * the local row id from the intent and, for reminders, resets the displayed flag. It then loads
 * the task row and its contact, location and section names from SQLite into fields, and only after
 * that builds the dialog, whose views and buttons read those fields. Status buttons call
 * updateTaskStatus, which posts to the server when it can and otherwise writes the status locally.
 * Any dismissal of the dialog finishes the activity, and the static reminderActive flag follows
 * whether a reminder instance is visible.
 */
package com.zenrano.activities;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.database2.SyncDataWriter;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.net.NetworkStatusJsonRequest;
import com.zenrano.net.RequestQueues;
import com.zenrano.util.AppUtils;
import com.zenrano.util.Logger2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActDailyTaskReminder extends BaseActivity implements DialogInterface.OnClickListener {


    private TextView timeText;
    private TextView assignedText;
    private TextView contactText;
    private TextView statusText;
    private TextView reminderText;
    private TextView notesText;
    private TextView notificationText;

    private AlertDialog.Builder dialogBuilder;
    private TextView taskText;
    /**
     * Local _id of the daily_task row, taken from the "task_id" extra and 0 when that extra is
     * absent. Every query and every local status write keys on it, while taskRemoteId holds the
     * server's id that is sent in the update request.
     */
    private int taskId;
    private String taskDateTime;
    private String departmentName;
    private String status;
    private String reminderMinutes;
    private String contactNames;
    private String taskName;
    private String notificationTypes;
    private String notes;
    private String taskRemoteId;
    /**
     * Stays empty when no task row matches taskId, because the cursor loop in loadTaskDetails then
     * never assigns it.
     */
    private String facilityId = "";
    private String locationNames;
    private String sectionNames;
    private TextView sectionText, locationText;
    /**
     * Set to 1 through the "is_reminder" extra. Only then are reminderActive and the
     * notification_displayed column touched.
     */
    private int isReminder = 0;
    /**
     * Static, so it is shared by every instance and readable without one. It becomes true in
     * markNotificationDisplayed and on each resume of a reminder instance, and false on back, stop
     * and destroy.
     */
    public static boolean reminderActive;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Width and height are changed on the window's attribute object before super.onCreate, so
        // the window takes its size from its content instead of the default layout size.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT; params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        super.onCreate(savedInstanceState);

        // Dim-behind is cleared only when the device manufacturer string equals the checked value,
        // ignoring case.
        if("Amazon".equalsIgnoreCase(Build.MANUFACTURER)) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }


        taskId = getIntent().getIntExtra("task_id",0);
        isReminder = getIntent().getIntExtra("is_reminder",0);

        // The order matters: flags first, then loadTaskDetails, then showDialog. populateViews and
        // setStatusButtons read the fields that loadTaskDetails fills, so the dialog cannot be
        // built earlier.
        if (isReminder == 1)
            markNotificationDisplayed();
        loadTaskDetails();
        showDialog();

        // The sound plays once per creation, and only while the app's sound preference is enabled.
        if (AppUtils.isSoundEnabled(this))
            playDefaultRingtone();



    }

    /**
     * Uses an AppCompat alert-themed context so the dialog is styled on its own, whatever the
     * activity theme. It inflates task_detail, binds every view, and fills them through
     * populateViews before attaching the layout to the builder. The dismiss listener finishes the
     * activity, so the OK button with its empty handler, a status button or any cancel all end the
     * screen.
     */
    private void showDialog() {
        Context context = new ContextThemeWrapper(ActDailyTaskReminder.this,R.style.Theme_AppCompat_Dialog_Alert);
        dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(getResources().getString(
                R.string.act__title_daily_task_reminder));

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.task_detail,null);
        taskText = (TextView) layout
                .findViewById(R.id.txtTaskTaskDetails);
        timeText = (TextView) layout
                .findViewById(R.id.txtTimeTaskDetails);
        assignedText = (TextView) layout
                .findViewById(R.id.txtAssignedTaskDetails);
        contactText = (TextView) layout
                .findViewById(R.id.txtContactTaskDetails);
        statusText = (TextView) layout
                .findViewById(R.id.txtStatusTaskDetails);
        reminderText = (TextView) layout
                .findViewById(R.id.txtReminderTaskDetails);
        notesText = (TextView) layout
                .findViewById(R.id.txtNotesTaskDetails);
        notificationText = (TextView) layout
                .findViewById(R.id.txtNotificationTaskDetails);
        locationText = (TextView) layout.findViewById(R.id.txtTaskLocations);
        sectionText = (TextView) layout.findViewById(R.id.txtTaskSections);

        populateViews();
        dialogBuilder.setView(layout);
        dialogBuilder.setInverseBackgroundForced(true);
        final AlertDialog dialog = dialogBuilder.create();

        // Buttons are added to the created dialog before show(). A status button's click therefore
        // both starts updateTaskStatus and dismisses the dialog.
        setStatusButtons(status, dialog);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });
        dialog.show();

        // getButton only returns views once show() has built the dialog layout, which is why the
        // text colours are set after show.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(getApplicationContext().getResources().getColor(R.color.white));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getApplicationContext().getResources().getColor(R.color.white));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getApplicationContext().getResources().getColor(R.color.white));

    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is set again on every resume because onStop clears it, so returning to a reminder
        // marks it active once more.
        if (isReminder == 1)
            reminderActive = true;
    }

    /**
     * For a reminder, sets reminderActive and writes 0 into notification_displayed on this task's
     * row. The database is opened and closed through DatabaseManager as a pair around the update.
     * The inner check repeats the caller's condition.
     */
    private void markNotificationDisplayed() {

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        if (isReminder == 1) {
            reminderActive = true;
            ContentValues values = new ContentValues();
            values.put("notification_displayed", 0);
            database.update("daily_task", values, "_id=" + taskId, null);
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Plays the system default notification sound once through a Ringtone object; no reference is
     * kept, so nothing stops it later.
     */
    private void playDefaultRingtone() {
        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
        ringtone.play();
    }

    /**
     * Runs four queries on one opened database, closes each cursor before the next one and closes
     * the database last. The first query joins the task with its department through assign_to; the
     * do-while keeps the values of the last row read. With no matching row, every field keeps its
     * default: null, or empty for facilityId.
     */
    private void loadTaskDetails() {

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.rawQuery("SELECT T.facility_id,T.task_id,T." +
                "task,T.text,T.email,T.device,T.notes,T.status,T.reminder," +
                "T.priority_id,T.task_date_time,T.reminder,D.department_name FROM daily_task AS T LEFT JOIN department AS D ON T.assign_to=D.department_id" +
                " WHERE T._id=" + taskId, null);
        if (cursor.moveToFirst()) {
            do {
                facilityId = cursor.getString(cursor.getColumnIndex("facility_id"));
                taskRemoteId = cursor.getString(cursor.getColumnIndex("task_id"));
                taskName = cursor.getString(cursor.getColumnIndex("task"));
                // task_date_time is stored as "yyyy-MM-dd HH:mm:ss", and formatTime reduces it to
                // a time-only string for display.
                taskDateTime = formatTime(cursor.getString(cursor.getColumnIndex("task_date_time")));
                reminderMinutes = cursor.getString(cursor
                        .getColumnIndex("reminder"));
                departmentName = cursor.getString(cursor
                        .getColumnIndex("department_name"));
                status = cursor.getString(cursor.getColumnIndex("status"));
                notes = cursor.getString(cursor.getColumnIndex("notes"));
                // Reads the text, email and device columns of the current row, so it must run
                // while the cursor is still positioned on that row.
                notificationTypes = buildNotificationTypes(cursor);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Joins "firstname lastname" pairs with ", ", so two mapped contacts give "A B, C D". An
        // aggregate without GROUP BY still returns one row when no contacts match, and its value
        // is NULL, which makes contactNames null.
        cursor = database.rawQuery("SELECT GROUP_CONCAT(" + "firstname ||' '|| lastname" + ",', ') as contact_name FROM contact WHERE contact_id IN(SELECT contact_id FROM daily_task_contact_map WHERE task_map_id=" + taskId + ") ", null);

        if (cursor.moveToFirst()) {
            contactNames = cursor.getString(cursor.getColumnIndex("contact_name"));
        }

        cursor.close();

        // LEFT JOINs through the location mapping, grouped per task. A task with no mappings
        // yields one row whose concatenation is NULL. A missing task yields no row at all, which
        // leaves locationNames unchanged.
        cursor = database.rawQuery("SELECT GROUP_CONCAT(" + "locationTable.locationName" + ",', ') AS location FROM daily_task LEFT JOIN daily_task_location_map ON daily_task._id=daily_task_location_map.task_map_id LEFT JOIN locationTable ON daily_task_location_map.location_id=locationTable.location_id WHERE daily_task._id=" + taskId + " GROUP BY daily_task._id", null);

        if (cursor.moveToFirst()) {
            do {
                locationNames = cursor.getString(cursor.getColumnIndex("location"));
            } while (cursor.moveToNext());
        }

        cursor.close();

        // Same shape as the location query, using daily_task_section_mapping and section names.
        cursor = database.rawQuery("SELECT GROUP_CONCAT(" + "section.section_name" + ",', ') AS section FROM daily_task LEFT JOIN daily_task_section_mapping ON daily_task._id=daily_task_section_mapping.task_map_id LEFT JOIN section ON daily_task_section_mapping.section_id=section.section_id WHERE daily_task._id=" + taskId + " GROUP BY daily_task._id", null);

        if (cursor.moveToFirst()) {
            do {
                sectionNames = cursor.getString(cursor.getColumnIndex("section"));
            } while (cursor.moveToNext());
        }

        cursor.close();

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Copies the loaded fields into the views. It must run after loadTaskDetails and after
     * showDialog has bound the views. The reminder shows as the stored value, a space and the
     * minutes label, so "15" becomes "15 " followed by that label.
     */
    private void populateViews() {

        taskText.setText(taskName);
        timeText.setText(taskDateTime);
        assignedText.setText(departmentName);
        contactText.setText(contactNames);
        statusText.setText(status);
        reminderText.setText(reminderMinutes + " "
                + getResources().getString(R.string.label_Minutes));
        notesText.setText(notes);
        notificationText.setText(notificationTypes);
        locationText.setText(locationNames);
        sectionText.setText(sectionNames);

    }

    /**
     * Always adds an OK (negative) button with an empty handler; clicking it simply dismisses the
     * dialog, which finishes the activity. Status "Completed" in any letter case adds nothing
     * more. Exactly "Deferred" adds only Completed. Any other value, including null, adds both
     * Deferred and Completed. The parameter shadows the field of the same name, and the caller
     * passes that field.
     */
    private void setStatusButtons(String status, final AlertDialog dialog) {

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getResources().getString(R.string.dialog_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });

        if (status != null && status.equalsIgnoreCase("Completed")) {
            // completed tasks get no status buttons
        } else if (status != null && status.equals("Deferred")) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    getResources().getString(R.string.status_completed),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            updateTaskStatus("Completed");
                        }
                    });
        } else {
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                    getResources().getString(R.string.status_deferred),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            updateTaskStatus("Deferred");
                        }
                    });

            dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    getResources().getString(R.string.status_completed),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            updateTaskStatus("Completed");
                        }
                    });

        }
    }

    /**
     * Builds the POST parameters from the new status, the stored account id, access token and
     * device id, and the facility and remote task ids that loadTaskDetails loaded.
     */
    private void updateTaskStatus(final String currentStatus) {

        Map<String, String> params = new HashMap<>();
        params.put("status", currentStatus);
        params.put("account_id", prefs.getStadiumId());
        params.put("access_token", prefs.getAccessToken());
        params.put("device_id", prefs.getDeviceId());
        params.put("facility_id", facilityId);
        params.put("id", taskRemoteId);

        String urlUpdateDailyTask = "https://api.facilityhub.example" + getResources()
                .getString(R.string.url_update_daily_task_status);
        NetworkStatusJsonRequest updateJsonObjectRequest = new NetworkStatusJsonRequest(
                Request.Method.POST, urlUpdateDailyTask, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        if (response != null) {
                            try {
                                Logger2.debug("test", "Task status update Resonse:-" + response.toString());
                                // Only status code "1000" counts as success, and only then are the
                                // local row updated and a toast shown. Any other code, a null
                                // response or a JSONException skips both, but the activity still
                                // finishes.
                                if (response.getString("statuscode").equals(
                                        "1000")) {


                                    SyncDataWriter syncDataWriter = new SyncDataWriter(getApplicationContext());
                                    syncDataWriter.updateDailyTaskStatus(taskId, currentStatus);

                                    Toast.makeText(
                                            getApplicationContext(),
                                            getResources()
                                                    .getString(
                                                            R.string.task_status_updated_successfully),
                                            Toast.LENGTH_SHORT).show();


                                }

                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }

                        }
                        finish();

                    }


                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or server error the local row stays unchanged; the user sees a
                // failure toast and the activity finishes.
                Logger2
                        .debug("test", "Task status update Resonse:-" + error.toString());
                Toast.makeText(
                        getApplicationContext(),
                        getResources().getString(R.string.update_failed),
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        updateJsonObjectRequest.setContext(getApplicationContext());
        // The request is sent only while a network is connected and taskRemoteId is non-empty.
        // Otherwise the new status goes straight into the local row through SyncDataWriter, with
        // no request.
        if (AppUtils.isNetworkConnected(getApplicationContext()) && !TextUtils.isEmpty(taskRemoteId))
            RequestQueues.getRequestQueue(getApplicationContext()).add(updateJsonObjectRequest);
        else {
            SyncDataWriter syncDataWriter = new SyncDataWriter(getApplicationContext());
            syncDataWriter.updateDailyTaskStatus(taskId, currentStatus);
            finish();
        }
    }

    /**
     * Parses the stored date-time and returns only its time part, formatted to the user's clock
     * preference.
     */
    private String formatTime(String dateString) {
        SimpleDateFormat formatter;
        java.util.Date date = null;
        String formattedTime = "";
        try {
            formatter = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            date = formatter.parse(dateString);
            // Preference value 1 selects the 24-hour form, and any other value selects the 12-hour
            // form with the AM/PM marker after a colon. A stored time of 14:05:00 gives "14:05",
            // or "02:05:" followed by the marker.
            if (prefs.getTimeFormat() == 1)
                formattedTime = String.valueOf(android.text.format.DateFormat
                        .format("HH:mm", date));
            else
                formattedTime = String.valueOf(android.text.format.DateFormat
                        .format("hh:mm:a", date));

            formatter.format(date);
        } catch (ParseException e) {
            // If the text does not parse, the method returns the empty string it started with.
            e.printStackTrace();
        }

        return formattedTime;
    }

    /**
     * Builds a comma-separated list of the enabled channels from the text, email and device
     * columns, where only the value "1" counts as enabled.
     */
    private String buildNotificationTypes(Cursor cursor) {
        StringBuilder builder = new StringBuilder();
        if (cursor.getString(cursor.getColumnIndex("text")).equals("1"))
            builder.append("Text");

        if (cursor.getString(cursor.getColumnIndex("email")).equals("1"))
            builder.append(" Email");

        if (cursor.getString(cursor.getColumnIndex("device")).equals("1"))
            builder.append(" Device");

        String text = builder.toString();
        // Trimming first removes the leading space left when "Text" is absent, so the replacement
        // puts commas only between words. Email plus device gives " Email Device", then "Email,
        // Device". All three give "Text, Email, Device".
        text = text.trim();
        text = text.replaceAll(" ", ", ");
        return text;
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        // Pressing back clears the flag for reminder instances before the activity finishes.
        if (isReminder == 1)
            reminderActive = false;
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen clears the flag, and onResume sets it again if the reminder returns.
        if (isReminder == 1)
            reminderActive = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isReminder == 1)
            reminderActive = false;
        CleanupHelper.cleanup();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }
}
