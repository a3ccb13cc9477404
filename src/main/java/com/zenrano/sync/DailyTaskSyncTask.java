/*
 * Uploads every local daily task flagged is_sync=1 to the server, one POST per task. run loads all
 * flagged rows into tasks, each filled with credentials from PrefsStore and with its mapped
 * contacts, devices, attachments, locations and sections flattened into strings. If nothing loads,
 * run calls onComplete at once. Otherwise it calls onTasksLoaded and enqueues the requests. Every
 * response, error or enqueue failure bumps successCount, and onTaskFinished calls onComplete once
 * that equals totalCount. A response with statuscode 1000 marks the row synced and broadcasts its
 * local id.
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
import com.zenrano.entity.ANewTask;
import com.zenrano.imsapp.R;
import com.zenrano.database2.DatabaseManager;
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

public class DailyTaskSyncTask extends TimerTask
{
  /**
   * Filled by loadDailyTasks and emptied by uploadTasks after every request is enqueued, or by
   * loadDailyTasks itself when loading throws.
   */
  private ArrayList<ANewTask> tasks;
  private Context context;
  private DailyTaskSyncCallback listener;
  private PrefsStore prefs;
  // number of finished requests, whether they succeeded or not
  private int successCount = 0;
  /**
   * Row count from the latest successful load. onTaskFinished compares it with successCount, and
   * both go back to 0 when they match, so a repeated run of this instance starts from zero.
   */
  private int totalCount = 0;

  public DailyTaskSyncTask(Context context, DailyTaskSyncCallback listener)
  {
    tasks = new ArrayList<ANewTask>();
    this.context = context;
    this.listener = listener;
    this.prefs = new PrefsStore(context);
  }

  @Override
  public void run()
  {
    // Loading has to finish before uploading because uploadTasks only walks the tasks list. An
    // empty or failed load skips onTasksLoaded and goes straight to onComplete.
    if (loadDailyTasks())
    {
      listener.onTasksLoaded();
      uploadTasks();
    }
    else
      listener.onComplete();
  }

  /**
   * Returns true only when at least one row was read and no exception was thrown. Each load*Params
   * helper opens and closes the database through DatabaseManager on its own while this cursor is
   * still open. The finally block closes this method's own open.
   */
  public boolean loadDailyTasks()
  {
    final SQLiteDatabase database = DatabaseManager.getInstance()
        .openDatabase();
    ANewTask task;
    Cursor cur = null;

    try
    {
      cur = database.rawQuery(
          "select * from daily_task where is_sync=1", null);
      // moveToFirst followed by the getCount check guarantees that the do-while reads a real row
      // on its first pass.
      cur.moveToFirst();

      if (cur.getCount() > 0)
      {
        totalCount = cur.getCount();
        do
        {
          task = new ANewTask();

          task.setStadiumId(prefs.getStadiumId());
          task.setAccessToken(prefs.getAccessToken());
          task.setDeviceId(prefs.getDeviceId());
          task.setFacilityId(prefs.getFacilityId());
          // _id is read as text and parsed, so a non-numeric value throws here and the catch block
          // discards the whole batch.
          task.set_id(Long.parseLong(cur.getString(cur
              .getColumnIndex("_id"))));
          task.setTask_id(cur.getString(cur.getColumnIndex("task_id")));
          task.setmTaskName(cur.getString(cur.getColumnIndex("task")));
          task.setmDeviceTaskUniqueId(cur.getString(cur
              .getColumnIndex("device_task_unique_id")));
          task.setStatus(cur.getString(cur.getColumnIndex("status")));
          task.setmGroupId(cur.getString(cur.getColumnIndex("assign_to")));
          task.setTaskPriority(cur.getString(cur
              .getColumnIndex("priority_id")));
          // text and email must hold integers. A null or non-numeric value throws
          // NumberFormatException and abandons the entire load, not only this row.
          task.setText(Integer.parseInt(cur.getString(cur
              .getColumnIndex("text"))));
          task.setEmail(Integer.parseInt(cur.getString(cur
              .getColumnIndex("email"))));
          task.setDevice(cur.getString(cur.getColumnIndex("device")));
          task.setMarker(cur.getString(cur.getColumnIndex("event_marker")));
          task.setRemindTime(cur.getString(cur.getColumnIndex("reminder")));
          task.setmNotes(cur.getString(cur.getColumnIndex("notes")));
          task.setTaskDateTime(cur.getString(cur
              .getColumnIndex("task_date_time")));
          task.setOriginalTaskDateTime(cur.getString(cur
              .getColumnIndex("original_task_date_time")));
          task.setTaskType(cur.getString(cur.getColumnIndex("task_type")));
          task.setLastCompletedStatusOn(cur.getString(cur
              .getColumnIndex("last_completed_status_on")));
          task.setLastDeferredStatusOn(cur.getString(cur
              .getColumnIndex("last_deferred_status_on")));
          task.setStatusUpdatedDateTime(cur.getString(cur
              .getColumnIndex("status_updated_date_time")));
          // The update time is stamped at load time rather than read from the row.
          task.setUpdatedDateTime(AppUtils.currentDateTime());
          task.setCreatedBy(cur.getString(cur.getColumnIndex("created_by")));
          task.setCreatedById(cur.getString(cur
              .getColumnIndex("created_by_id")));
          task.setMarkerOrTime(cur.getString(cur
              .getColumnIndex("marker_or_time")));
          // The five lookups below are keyed by this row's _id. Contacts come back comma-joined
          // and the other four come back as JSON array strings.
          task.setmContactParams(loadContactParams(cur.getString(cur
              .getColumnIndex("_id"))));
          task.setmDeviceParams(loadDeviceParams(cur.getString(cur
              .getColumnIndex("_id"))));
          task.setTaskAttachment(loadAttachmentParams(cur.getString(cur
              .getColumnIndex("_id"))));
          task.setmTasklocations(loadLocationParams(cur.getString(cur
              .getColumnIndex("_id"))));
          task.setTaskSections(loadSectionParams(cur.getString(cur
              .getColumnIndex("_id"))));
          tasks.add(task);

        } while (cur.moveToNext());
        // Closed here so the cursor is released before returning. The isClosed check in finally
        // prevents a second close.
        cur.close();
        return true;
      }
      else
      {
        cur.close();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // Drops any tasks built before the failure, so no partial list remains for uploadTasks.
      tasks.clear();
    }
    finally
    {
      if (cur != null && !cur.isClosed())
        cur.close();
      DatabaseManager.getInstance().closeDatabase();
    }

    return false;
  }

  /**
   * Joins the contact ids with commas and no trailing separator: rows 7, 9 and 12 give "7,9,12".
   * No rows, or an exception, give an empty string. The id is wrapped in double quotes in the
   * query.
   */
  private String loadContactParams(String id)
  {
    String params = "";

    try
    {
      final SQLiteDatabase db = DatabaseManager.getInstance()
          .openDatabase();
      final Cursor cur = db.rawQuery(
          "select contact_id from daily_task_contact_map"
              + " where task_map_id=\"" + id + "\"", null);
      cur.moveToFirst();
      if (cur.getCount() > 0)
      {
        for (int i = 0; i < cur.getCount(); i++)
        {
          // Only the last row skips the comma.
          if (i == cur.getCount() - 1)
            params += cur.getString(0);
          else
            params += cur.getString(0) + ",";
          cur.moveToNext();
        }
      }
      cur.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      DatabaseManager.getInstance().closeDatabase();
    }

    return params;
  }

  /**
   * Builds a JSON array of {device_id, device_name, device_type} objects. No rows give "[]". If an
   * exception is thrown, the objects already added are still returned.
   */
  private String loadDeviceParams(String id)
  {
    SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
    JSONArray deviceArray = new JSONArray();
    JSONObject device = new JSONObject();
    Cursor cur;
    try
    {
      cur = db
          .rawQuery(
              "select device_id,device_name,device_type from daily_task_device_map where task_map_id="
                  + id, null);
      cur.moveToFirst();
      if (cur.getCount() > 0)
      {
        do
        {
          device = new JSONObject();
          device.put("device_id",
              cur.getString(cur.getColumnIndex("device_id")));
          device.put("device_name",
              cur.getString(cur.getColumnIndex("device_name")));
          device.put("device_type",
              cur.getString(cur.getColumnIndex("device_type")));
          deviceArray.put(device);
        } while (cur.moveToNext());
      }
      cur.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      DatabaseManager.getInstance().closeDatabase();
    }
    return deviceArray.toString();
  }

  /**
   * Same pattern as loadDeviceParams, with one {"location_id": ...} object per row. An empty
   * result gives "[]".
   */
  private String loadLocationParams(String id)
  {
    SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
    JSONArray locationArray = new JSONArray();
    Cursor cur;
    try
    {
      cur = db
          .rawQuery(
              "select location_id from daily_task_location_map where task_map_id="
                  + id, null);
      cur.moveToFirst();

      if (cur.getCount() > 0)
      {
        do
        {
          JSONObject location = new JSONObject();
          location.put("location_id",
              cur.getString(cur.getColumnIndex("location_id")));
          locationArray.put(location);
        } while (cur.moveToNext());
      }
      cur.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      DatabaseManager.getInstance().closeDatabase();
    }
    return locationArray.toString();
  }

  /**
   * One {"section_id": ...} object per row of daily_task_section_mapping. An empty result gives
   * "[]".
   */
  private String loadSectionParams(String id)
  {
    SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
    JSONArray sectionArray = new JSONArray();
    Cursor cur;
    try
    {
      cur = db
          .rawQuery(
              "select section_id from daily_task_section_mapping where task_map_id="
                  + id, null);
      cur.moveToFirst();

      if (cur.getCount() > 0)
      {
        do
        {
          JSONObject section = new JSONObject();
          section.put("section_id",
              cur.getString(cur.getColumnIndex("section_id")));
          sectionArray.put(section);
        } while (cur.moveToNext());
      }
      cur.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      DatabaseManager.getInstance().closeDatabase();
    }
    return sectionArray.toString();
  }

  /**
   * Unlike the other JSON helpers, this returns an empty string rather than "[]" when there are no
   * rows or when loading throws.
   */
  private String loadAttachmentParams(String id)
  {
    SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
    JSONArray attachmentArray = new JSONArray();
    Cursor cur;
    try
    {
      cur = db
          .rawQuery(
              "select attachment,original_attachment,attachment_type from daily_task_attachment_map"
                  + " where task_map_id=\"" + id + "\"",
              null);
      cur.moveToFirst();
      if (cur.getCount() > 0)
      {
        do
        {
          JSONObject attachment = new JSONObject();
          attachment.put("attachment",
              cur.getString(cur.getColumnIndex("attachment")));
          attachment
              .put("original_attachment",
                  cur.getString(cur
                      .getColumnIndex("original_attachment")));
          attachment.put("attachment_type",
              cur.getString(cur.getColumnIndex("attachment_type")));
          attachmentArray.put(attachment);
        } while (cur.moveToNext());
        cur.close();
        return attachmentArray.toString();
      }
      else
        cur.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      DatabaseManager.getInstance().closeDatabase();
    }

    return "";
  }

  /**
   * Only enqueues the requests; their responses arrive later. Clearing the list afterwards is
   * harmless because each listener captured its own task.
   */
  private void uploadTasks()
  {
    try
    {
      int i = 0;
      for (i = 0; i < tasks.size(); i++)
        uploadTask(tasks.get(i));

      // i equals the list size only when the loop ran to the end without throwing.
      if (i == tasks.size())
        tasks.clear();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Exceptions while building or enqueueing are logged and counted as finished. Otherwise
   * onTaskFinished runs from the two response listeners.
   */
  private void uploadTask(final ANewTask task)
  {
    try
    {
      Map<String, String> data = new HashMap<String, String>();
      data.put("stadium_id", task.getStadiumId());
      data.put("device_id", task.getDeviceId());
      data.put("access_token", task.getAccessToken());
      // Values prefixed with a space are never sent as null: a null getter becomes " null" and an
      // empty value becomes " ". Fields without the prefix, such as stadium_id, are sent as they
      // are.
      data.put("task_id", " " + task.getTask_id());
      data.put("status", task.getStatus());
      data.put("facility_id", task.getFacilityId());
      data.put("device_task_uniq_id", " " + task.getmDeviceTaskUniqueId());
      data.put("event_marker", " " + task.getMarker());
      data.put("task", task.getmTaskName());
      data.put("task_type", task.getTaskType());
      data.put("assign_to", task.getmGroupId());
      // text and email are ints, so the empty-string concatenation turns them into form strings.
      data.put("text", "" + task.getText());
      data.put("email", "" + task.getEmail());
      data.put("reminder", " " + task.getRemindTime());
      data.put("notes", " " + task.getmNotes());
      data.put("priority_id", " " + task.getTaskPriority());
      data.put("updated_date_time", task.getUpdatedDateTime());
      data.put("created_by", " " + task.getCreatedBy());
      data.put("created_by_id", " " + task.getCreatedById());
      data.put("contact", " " + task.getmContactParams());
      data.put("device_detail", " " + task.getmDeviceParams());
      data.put("attachment_detail", " " + task.getTaskAttachment());
      data.put("last_completed_status_on",
          " " + task.getLastCompletedStatusOn());
      data.put("last_deferred_status_on",
          " " + task.getLastDeferredStatusOn());
      data.put("status_updated_date_time",
          " " + task.getStatusUpdatedDateTime());
      data.put("task_date_time", " " + task.getTaskDateTime());
      data.put("original_task_date_time",
          " " + task.getOriginalTaskDateTime());
      data.put("locations", " " + task.getmTasklocations());
      data.put("sections", " " + task.getTaskSections());

      // A marker of "0" (case-insensitive) picks the save_daily_task_v2 endpoint, and any other
      // marker picks the marker endpoint. A null marker throws here, and the catch below counts
      // the task as finished.
      String url = task.getMarker().equalsIgnoreCase("0") ? "https://api.example"
          + context.getResources().getString(R.string.url_save_daily_task_v2)
          : "https://api.example"
              + context.getResources().getString(
                  R.string.url_save_marker_daily_task);

      Logger2.info("task", "Save Daily Task:-" + url);

      Response.Listener<JSONObject> responseListener;
      responseListener = new Response.Listener<JSONObject>()
      {
        @Override
        public void onResponse(JSONObject response)
        {
          // Only statuscode "1000" leads to marking the task synced. Any other code, or a body
          // without event_task, still counts as finished, but the row keeps is_sync=1 and the next
          // load selects it again.
          if (response.optString("statuscode").equalsIgnoreCase("1000"))
            try
            {
              String id = response.getJSONObject("body").getString(
                  "event_task");
              // The row is updated before the broadcast, so receivers find it already marked
              // synced. The broadcast carries the local _id as a string.
              markTaskSynced(id, task);
              context.sendBroadcast(new Intent(
                  "com.action.iss247.UNSYNC_DAILY_TASK_UPDATED")
                  .putExtra("DATA_ID", "" + task.get_id()));
            }
            catch (JSONException e)
            {
              e.printStackTrace();
            }

          // Counted whether or not the status was 1000, so every response moves the batch toward
          // onComplete.
          successCount++;
          onTaskFinished();
        }
      };

      Response.ErrorListener errorListener = new Response.ErrorListener()
      {
        @Override
        public void onErrorResponse(VolleyError error)
        {
          // Transport and server errors count the same as responses; without this, onComplete
          // would never fire after a failed request.
          successCount++;
          onTaskFinished();
        }
      };

      NetworkStatusJsonRequest exReq = new NetworkStatusJsonRequest(Request.Method.POST,
          url, data, responseListener, errorListener);
      exReq.setContext(context);
      RequestQueues.getRequestQueue(context).add(exReq);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // A task that fails while its request is being built is still counted, so the count can
      // reach totalCount.
      successCount++;
      onTaskFinished();
    }
  }

  /**
   * Sets is_sync to 0 and stores the server id in task_id. The row is matched by
   * device_task_unique_id when that is set, and otherwise by task_id equal to the server id.
   * Attachment map rows keyed by task.getId() also receive the server task_id.
   */
  private void markTaskSynced(String id, ANewTask task)
  {

    SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
    try
    {
      ContentValues values = new ContentValues();
      values.put("is_sync", "0");
      values.put("task_id", id);

      if (task.getmDeviceTaskUniqueId() == null)
        db.update("daily_task", values, "task_id=?", new String[] { id });
      else
        db.update("daily_task", values, "device_task_unique_id=?",
            new String[] { task.getmDeviceTaskUniqueId() });

      ContentValues taskMapValue = new ContentValues();
      taskMapValue.put("task_id", id);

      db.update("daily_task_attachment_map", taskMapValue,
          "task_map_id=?", new String[] { String.valueOf(task.getId()) });
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      DatabaseManager.getInstance().closeDatabase();
    }
  }

  /**
   * With 3 loaded rows totalCount is 3; the third finished request makes successCount 3, so both
   * counters reset and onComplete fires exactly once.
   */
  private void onTaskFinished()
  {
    if (successCount == totalCount)
    {
      successCount = 0;
      totalCount = 0;
      listener.onComplete();
    }
  }

  /**
   * onTasksLoaded fires before any request is enqueued. onComplete fires either right after an
   * empty or failed load, or after every request has finished.
   */
  public interface DailyTaskSyncCallback
  {
    public void onTasksLoaded();

    public void onComplete();
  }
}
