/*
 * Uploads locally changed tasks, the rows of tasks with is_sync 1, to the server. A run loads each
 * row, together with its linked contact, device, attachment, location and section rows, into
 * ANewTask objects and posts one request per task. On a 1000 statuscode, the server's task id is
 * written into tasks and the linked tables, is_sync is cleared and the local id is broadcast.
 * totalToSync and responsesReceived are shared by the timer thread and the response callbacks
 * under this instance's lock: a run is skipped while totalToSync is non-zero, and both counters
 * drop back to 0 once every request has answered.
 */
package com.zenrano.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.ANewTask;
import com.zenrano.imsapp.R;
import com.zenrano.net.NetworkStatusJsonRequest;
import com.zenrano.net.RequestQueues;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.util.AppUtils;
import com.zenrano.util.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task that syncs all pending tasks to server
 */
public class TaskSyncTask extends TimerTask {

    /**
     * onSyncStarted is called only when at least one pending row was loaded. onSyncFinished is
     * called once per run: right away when nothing was loaded or the load failed, otherwise after
     * every queued request has answered. A run that starts while answers are still pending is
     * skipped and calls neither.
     */
    public interface TaskSyncListener {
        void onSyncStarted();
        void onSyncFinished();
    }

    /**
     * totalToSync is the number of rows loaded in the current batch, and responsesReceived counts
     * the answers to it; successes, errors and failures to queue all count. With 3 rows loaded,
     * the third answer fires onSyncFinished and resets both counters to 0, which lets the next run
     * through.
     */
    private int responsesReceived = 0, totalToSync = 0;

    private Context context;

    private TaskSyncListener listener;

    /**
     * This list is reused across runs: it is cleared at the start of each load and again once its
     * tasks are queued.
     */
    private ArrayList<ANewTask> unsyncedTasks = new ArrayList<ANewTask>();

    private PrefsStore session;

    /**
     * The listener is called on every run without a null check, so it must not be null.
     */
    public TaskSyncTask(Context context, TaskSyncListener listener) {
        this.context = context;
        this.listener = listener;
        session = new PrefsStore(this.context);
    }

    @Override
    public void run() {
        // Skip this run while answers from the previous run are still pending.
        synchronized (this) {
            // A non-zero total means answers from the previous batch are still outstanding;
            // loading again here would reset totalToSync while those old answers are still being
            // counted against it.
            if (totalToSync > 0) {
                return;
            }
        }
        if(loadUnsyncedTasks()) {
            listener.onSyncStarted();

            // We now have list of unsynced tasks. Send 'em all!
            sendPendingTasks();
        } else {
            listener.onSyncFinished();
        }
    }

    /**
     * Returns true only when at least one row was loaded. An empty table or any exception returns
     * false, and the exception path also sets totalToSync back to 0 so later runs are not skipped.
     * Session values are copied into each task here, so the token and ids sent are those current
     * at load time.
     */
    private boolean loadUnsyncedTasks() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        Cursor cursor = null;
        try {
            unsyncedTasks.clear();
            String query = "select * from tasks where is_sync = 1";
            cursor = db.rawQuery(query, null);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                // This is set from the row count before any task is built. onResponseReceived
                // waits for exactly this many answers, so it must match the number of tasks sent.
                totalToSync = cursor.getCount();

                do {
                    ANewTask task = new ANewTask();
                    task.setAccessToken(session.getAccessToken());
                    task.setStadiumId(session.getStadiumId());
                    task.setDeviceId(session.getDeviceId());

                    // Long.parseLong throws on a null or non-numeric _id, and the catch then
                    // abandons the whole batch for this run.
                    task.set_id(Long.parseLong(cursor.getString(cursor.getColumnIndex("_id"))));
                    task.setDeviceName(cursor.getString(cursor.getColumnIndex("updated_by")));
                    task.setTask_id("" + cursor.getString(cursor.getColumnIndex("id")));
                    task.setmEventId(cursor.getString(cursor.getColumnIndex("event_id")));

                    task.setmTaskName(cursor.getString(cursor.getColumnIndex("task")));
                    task.setmDeviceTaskUniqueId(cursor.getString(cursor.getColumnIndex("device_task_unique_id")));
                    task.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                    task.setmGroupId(cursor.getString(cursor.getColumnIndex("assign_to")));

                    // The leading space stays in the value sent to the server, and string
                    // concatenation turns a null column into " null".
                    task.setHour(" " + cursor.getString(cursor.getColumnIndex("hours")));
                    task.setMinutes(" " + cursor.getString(cursor.getColumnIndex("minute")));
                    task.setmScheduleDate(cursor.getString(cursor.getColumnIndex("schedule_date")));
                    task.setMarker(" " + cursor.getString(cursor.getColumnIndex("event_marker")));

                    // Integer.parseInt throws on a null or non-numeric texts or email value, which
                    // sends the whole load into the catch.
                    task.setText(Integer.parseInt(cursor.getString(cursor.getColumnIndex("texts"))));
                    task.setEmail(Integer.parseInt(cursor.getString(cursor.getColumnIndex("email"))));
                    task.setRemindTime(" " + cursor.getString(cursor.getColumnIndex("reminder")));
                    task.setmNotes(" " + cursor.getString(cursor.getColumnIndex("notes")));

                    task.setTaskPriority(" " + cursor.getString(cursor.getColumnIndex("priority_id")));
                    task.setPrevTaskId(" " + cursor.getString(cursor.getColumnIndex("link_task_id")));
                    // The update time sent is the moment of loading, not a value stored in the
                    // row.
                    task.setCurrentDeviceDate(AppUtils.currentDateTime());
                    task.setIs_deleted(cursor.getString(cursor.getColumnIndex("is_deleted")));

                    task.setIs_sync(cursor.getString(cursor.getColumnIndex("is_sync")));
                    task.setOrders(cursor.getString(cursor.getColumnIndex("orders")));
                    task.setFlag(cursor.getString(cursor.getColumnIndex("flag")));
                    task.setLast_updated_on(cursor.getString(cursor.getColumnIndex("last_updated_status_on")));
                    // Appending "" turns a null column into the text "null".
                    task.setLastDeferredStatusOn(cursor.getString(cursor.getColumnIndex("last_deferred_status_on")) + "");
                    task.setLastCompletedStatusOn(cursor.getString(cursor.getColumnIndex("last_completed_status_on")) + "");
                    task.setReminder_show(cursor.getString(cursor.getColumnIndex("reminder_show")));

                    //Add contact Ids
                    task.setmContactParams(" " + getContactIds(cursor.getString(cursor.getColumnIndex("_id"))));
                    //Add Devices
                    task.setmDeviceParams(" " + getDeviceRows(cursor.getString(cursor.getColumnIndex("_id"))));
                    //Add Task Attachments
                    task.setTaskAttachment(" " + getAttachmentsJson(cursor.getString(cursor.getColumnIndex("_id"))));
                    task.setCreatedBy(cursor.getString(cursor.getColumnIndex("created_by")));
                    task.setCreatedById(cursor.getString(cursor.getColumnIndex("created_by_id")));

                    //Add Locations
                    task.setmTasklocations(" " + getLocationsJson(cursor.getString(cursor.getColumnIndex("_id"))));

                    //Add Sections
                    task.setTaskSections(getSectionsJson(cursor.getString(cursor.getColumnIndex("_id"))));

                    //Add Facility Id
                    task.setFacilityId(cursor.getString(cursor.getColumnIndex("facility_id")));

                    unsyncedTasks.add(task);

                } while (cursor.moveToNext());

                cursor.close();

                return true;
            }

            cursor.close();

        } catch (Exception ex) {
            ex.printStackTrace();
            totalToSync = 0;
            return false;
        } finally {
            // This also runs on the return true path above, so the database is released on every
            // path.
            if (cursor != null) {
                cursor.close();
            }
            DatabaseManager.getInstance().closeDatabase();
        }

        return false;
    }

    /**
     * Joins the contact_id values linked to a local task row with [|^ISS_SEP^|], with no separator
     * after the last one: ids 4 and 9 give "4[|^ISS_SEP^|]9". No rows give "", and an exception
     * returns whatever was joined before it.
     */
    private String getContactIds(String taskId) {
        String contactIds = "";
        String query = "";
        Cursor contactTask = null;
        try {
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            query = "select contact_id from tasks_contact where task_map_id=\"" + taskId + "\"";
            contactTask = database.rawQuery(query, null);
            contactTask.moveToFirst();
            if (contactTask.getCount() > 0) {
                for (int i = 0, j = contactTask.getCount(); i < j; i++) {
                    if (i == contactTask.getCount() - 1) {
                        contactIds += contactTask.getString(0);
                    } else {
                        contactIds += contactTask.getString(0) + "[|^ISS_SEP^|]";
                    }
                    contactTask.moveToNext();
                }
            }
            contactTask.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return contactIds;
    }

    /**
     * Writes each linked device as its id, name and type joined by [|^ISS_NO^|], and joins the
     * devices with [|^ISS_SEP^|]. Devices (1, A, x) and (2, B, y) give
     * "1[|^ISS_NO^|]A[|^ISS_NO^|]x[|^ISS_SEP^|]2[|^ISS_NO^|]B[|^ISS_NO^|]y". No devices give "".
     */
    private String getDeviceRows(String taskId) {
        String deviceRows = "";
        String query = "";
        Cursor deviceCursor = null;
        try {
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            query = "select device_id,device_name,device_type from tasks_devices where task_map_id=" + taskId;
            deviceCursor = database.rawQuery(query, null);
            deviceCursor.moveToFirst();
            if (deviceCursor.getCount() > 0) {
                for (int i = 0, j = deviceCursor.getCount(); i < j; i++) {
                    if (i == deviceCursor.getCount() - 1) {
                        deviceRows += deviceCursor.getString(0) + "[|^ISS_NO^|]";
                        deviceRows += deviceCursor.getString(1) + "[|^ISS_NO^|]";
                        deviceRows += deviceCursor.getString(2);
                    } else {
                        deviceRows += deviceCursor.getString(0) + "[|^ISS_NO^|]";
                        deviceRows += deviceCursor.getString(1) + "[|^ISS_NO^|]";
                        deviceRows += deviceCursor.getString(2) + "[|^ISS_SEP^|]";
                    }
                    deviceCursor.moveToNext();
                }
            }
            deviceCursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return deviceRows;
    }

    /**
     * Builds a JSON array with one object per linked attachment, holding its attachment,
     * original_attachment and attachment_type columns. With no rows the result is "[]", and after
     * an exception it holds the objects built so far.
     */
    private String getAttachmentsJson(String taskId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        JSONArray attachmentJson = new JSONArray();

        try {
            String query = "select attachment,original_attachment,attachment_type from task_attachment_mapping where task_map_id=\"" + taskId + "\"";
            Cursor cursor = db.rawQuery(query, null);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                do {
                    JSONObject jObj = new JSONObject();
                    jObj.put("attachment", cursor.getString(cursor.getColumnIndex("attachment")));
                    jObj.put("original_attachment", cursor.getString(cursor.getColumnIndex("original_attachment")));
                    jObj.put("attachment_type", cursor.getString(cursor.getColumnIndex("attachment_type")));
                    attachmentJson.put(jObj);
                } while (cursor.moveToNext());
            }

            cursor.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }

        return attachmentJson.toString();
    }

    /**
     * sendTask only queues each request, and each request keeps its own task reference, so the
     * list can be cleared as soon as the loop ends.
     */
    private void sendPendingTasks() {
        try {
            int i = 0;
            for (i = 0; i < unsyncedTasks.size(); i++) {
                sendTask(unsyncedTasks.get(i));
            }
            if (i == unsyncedTasks.size()) {
                unsyncedTasks.clear();
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Builds the form parameters from one loaded task and queues one POST. responsesReceived is
     * then incremented by the success listener or the error listener, or by the catch below when
     * the request cannot be queued.
     */
    private void sendTask(final ANewTask task) {
        try {
            Map<String, String> taskParams = new HashMap<String, String>();
            taskParams.put("stadium_id", "" + task.getStadiumId());
            taskParams.put("device_id", "" + task.getDeviceId());
            taskParams.put("access_token", "" + task.getAccessToken());
            taskParams.put("task_id", "" + task.getTask_id());

            taskParams.put("status", "" + task.getStatus());
            taskParams.put("event_id", "" + task.getmEventId());
            taskParams.put("device_task_uniq_id", "" + task.getmDeviceTaskUniqueId());
            taskParams.put("hours", "" + task.getHour());
            taskParams.put("minute", "" + task.getMinutes());
            taskParams.put("schedule_date", "" + task.getmScheduleDate());
            taskParams.put("event_marker", "" + task.getMarker());
            taskParams.put("task", "" + task.getmTaskName());
            taskParams.put("assign_to", "" + task.getmGroupId());
            taskParams.put("text", "" + task.getText());
            taskParams.put("email", "" + task.getEmail());
            taskParams.put("reminder", "" + task.getRemindTime());
            taskParams.put("notes", "" + task.getmNotes());
            taskParams.put("priority_id", "" + task.getTaskPriority());
            taskParams.put("link_task_id", "" + task.getPrevTaskId());
            taskParams.put("updated_date_time", "" + task.getCurrentDeviceDate());
            // is_deleted is always sent as 0, whatever the stored row holds.
            taskParams.put("is_deleted", "0");

            taskParams.put("created_by", "" + task.getCreatedBy());
            taskParams.put("created_by_id", "" + task.getCreatedById());
            taskParams.put("contact", "" + task.getmContactParams());
            taskParams.put("device_detail", "" + task.getmDeviceParams());
            taskParams.put("attachment_detail", "" + task.getTaskAttachment());
            taskParams.put("last_completed_status_on", "" + task.getLastCompletedStatusOn());
            taskParams.put("last_deferred_status_on", "" + task.getLastDeferredStatusOn());

            // Unlike the values above, these three are not concatenated with "", so a null stays
            // null in the map instead of becoming "null".
            taskParams.put("locations", task.getmTasklocations());
            taskParams.put("facility_id", task.getFacilityId());
            taskParams.put("sections", task.getTaskSections());

            final String url = "https://api.server.example" + context.getResources().getString(R.string.url_save_task_v2);

            // Keep the access token out of the log
            Map<String, String> loggedParams = new HashMap<String, String>(taskParams);
            loggedParams.remove("access_token");
            Logger2.info("COMMUNICATOR", "Save Event Task Url and Params : " + url + loggedParams.toString());

            NetworkStatusJsonRequest networkRequest = new NetworkStatusJsonRequest(Request.Method.POST, url, taskParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    {
                        // optString gives "" for a missing statuscode, so only 1000, compared
                        // case-insensitively, takes the success path.
                        String status = response.optString("statuscode");
                        if (status.equalsIgnoreCase("1000")) {
                            try {
                                // A missing body or event_task throws here, so the task is neither
                                // marked nor broadcast, but the answer is still counted below.
                                JSONObject body = response.getJSONObject("body");
                                String eventTaskId = body.getString("event_task");
                                // Change DB value to not sync
                                markTaskSynced(eventTaskId, task);

                                // Notify that current ID is changed
                                context.sendBroadcast(new Intent("com.action.iss247.UNSYNC_TASK_UPDATED").putExtra("DATA_ID", "" + task.get_id()));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Counting happens outside the success branch so that every reply counts.
                        // The lock is the same one run() checks, since callbacks and runs come
                        // from different threads.
                        synchronized (TaskSyncTask.this) {
                            // Go through all responses
                            responsesReceived++;
                            onResponseReceived();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Failed requests count as responses too
                    synchronized (TaskSyncTask.this) {
                        responsesReceived++;
                        onResponseReceived();
                    }
                }
            });

            networkRequest.setContext(context);
            RequestQueues.getRequestQueue(context).add(networkRequest);
        } catch (Exception ex) {
            ex.printStackTrace();
            // No callback will come for a request that never reached the queue, so the failure is
            // counted here.
            synchronized (this) {
                responsesReceived++;
                onResponseReceived();
            }
        }
    }

    /**
     * Sets is_sync to 0 and stores the server id in the task row, then writes that id into task_id
     * of the attachment, contact and device rows keyed by task.getId(). Each update is separate,
     * so an exception stops the remaining updates but keeps those already done.
     */
    private void markTaskSynced(String taskId, ANewTask task) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("is_sync", "0");
            contentValues.put("id", taskId);
            // With no device_task_unique_id, or a null one, the row is matched on the server id.
            if (task.getmDeviceTaskUniqueId() == null || task.getmDeviceTaskUniqueId().equals("")) {
                database.update("tasks", contentValues, "id=?", new String[]{taskId});
            } else {
                // With a unique id such as "u1", the row is matched on device_task_unique_id "u1",
                // and its id column is overwritten with the server id.
                database.update("tasks", contentValues, "device_task_unique_id=\"" + task.getmDeviceTaskUniqueId() + "\"", null);
            }
            ContentValues attachmentValues = new ContentValues();
            attachmentValues.put("task_id", taskId);
            database.update("task_attachment_mapping", attachmentValues, "task_map_id=\"" + task.getId() + "\"", null);

            ContentValues contactValues = new ContentValues();
            contactValues.put("task_id", taskId);
            database.update("tasks_contact", contactValues, "task_map_id='" + task.getId() + "'", null);

            ContentValues deviceValues = new ContentValues();
            deviceValues.put("task_id", taskId);
            database.update("tasks_devices", deviceValues, "task_map_id='" + task.getId() + "'", null);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Must be called while holding this instance's lock, as every caller does. With totalToSync 2,
     * the first answer only raises responsesReceived to 1; the second makes the two equal, calls
     * onSyncFinished and resets both counters.
     */
    private void onResponseReceived() {
        try {
            if (responsesReceived == totalToSync) {
                // Reset values for new cycle
                listener.onSyncFinished();
                responsesReceived = 0;
                totalToSync = 0;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a JSON array of {"location_id": ...} objects for the task's linked locations, or "[]"
     * when there are none.
     */
    private String getLocationsJson(String taskId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        JSONArray locationIds = new JSONArray();

        try {
            String query = "select location_id from tasks_locations where  task_map_id=\"" + taskId + "\"";
            Cursor cursor = db.rawQuery(query, null);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                do {
                    JSONObject jObj = new JSONObject();
                    jObj.put("location_id", cursor.getString(cursor.getColumnIndex("location_id")));
                    locationIds.put(jObj);
                } while (cursor.moveToNext());
            }

            cursor.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }

        return locationIds.toString();
    }

    /**
     * Builds a JSON array of {"section_id": ...} objects for the task's linked sections. It
     * returns "[]" when there are none, and after an exception the objects built so far. The
     * caller stores it without the leading space the other lookups get.
     */
    private String getSectionsJson(String taskId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        JSONArray sectionIds = new JSONArray();

        try {
            String query = "SELECT section_id, section_name FROM tasks_sections WHERE task_map_id=" + taskId;
            Cursor cursor = db.rawQuery(query, null);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                do {
                    JSONObject jObj = new JSONObject();
                    jObj.put("section_id", cursor.getString(cursor.getColumnIndex("section_id")));
                    sectionIds.put(jObj);
                } while (cursor.moveToNext());
            }

            cursor.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }

        return sectionIds.toString();
    }

}
