/*
 * Sends the server the current non-deleted attachment list of each request whose media rows were
 * changed locally (is_new=0, is_updated=1, is_draft=0). run calls onStart, loads one
 * ARequestAttachment per request_id, then enqueues one POST per request to a single endpoint.
 * Loading reports onFinish when nothing is pending and onError on failure. A statuscode 1000
 * response clears the local media through MediaUtils and calls onSuccess; other codes call
 * onAttachmentError and transport errors call onError. onFinish also fires once all requests are
 * enqueued, before their responses arrive.
 */
package com.zenrano.sync;

import android.content.Context;
import android.database.Cursor;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenrano.entity.ARequestAttachment;
import com.zenrano.imsapp.R;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.net.NetworkStatusJsonRequest;
import com.zenrano.net.RequestQueues;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.util.AppUtils;
import com.zenrano.util.MediaUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestAttachmentUpdateTask extends TimerTask
{
  private ArrayList<ARequestAttachment> attachments;
  private Context context;
  private RequestAttachmentUpdateCallback listener;
  /**
   * Static, so each new instance replaces the store that every instance reads.
   */
  private static PrefsStore prefs;

  public RequestAttachmentUpdateTask(Context context,
      RequestAttachmentUpdateCallback listener)
  {
    this.attachments = new ArrayList<ARequestAttachment>();
    this.context = context;
    this.prefs = new PrefsStore(context);
    this.listener = listener;
  }

  @Override
  public void run()
  {
    // Fires before loading, so callers see onStart even when nothing is pending.
    listener.onStart();

    if (loadPendingAttachments())
    {
      sendAttachmentUpdates();
      attachments.clear();
    }
  }

  /**
   * Returns true only when at least one row was read. On an empty result it calls onFinish and
   * returns false. On an exception it calls onError and returns false. The database is closed
   * in every case.
   */
  private boolean loadPendingAttachments()
  {
    Cursor cur = null;
    try
    {
      // each row holds the request's media as comma-separated
      // "type ISS_SEP name ISS_SEP is_deleted" entries
      cur = DatabaseManager
          .getInstance()
          .openDatabase()
          .rawQuery(
              "select group_concat(media_type||" + "'ISS_SEP'||"
                  + "media_name||" + "'ISS_SEP'||" + "is_deleted)"
                  + " as attachment, request_id, request_map_id from request_media "
                  + " where is_new=0 AND is_updated=1 AND is_draft=0 group by request_id",
              null);

      cur.moveToFirst();
      if (cur.getCount() > 0)
      {
        ARequestAttachment attachment;
        do
        {
          attachment = new ARequestAttachment();
          // Columns are read by position: 0 is the concatenated media, 1 is request_id, 2 is
          // request_map_id, stored as _id.
          attachment.setRequest_id(cur.getString(1));
          attachment.set_id(cur.getString(2));
          // group_concat joins rows with commas.
          // "imageISS_SEPa.jpgISS_SEP0,videoISS_SEPb.mp4ISS_SEP1" yields one image entry and skips
          // the deleted video, giving image count 1 and video count 0.
          String[] data = cur.getString(0).split(",");

          JSONArray imgArray = new JSONArray();
          JSONArray vidArray = new JSONArray();
          JSONArray audArray = new JSONArray();
          String[] pieces = null;
          for (int i = 0; i < data.length; i++)
          {
            pieces = data[i].split("ISS_SEP");

            // only media that is not marked as deleted is sent
            if (pieces[2].equalsIgnoreCase("0"))
            {
              JSONObject obj = new JSONObject();
              try
              {
                obj.put("file_name", pieces[1]);
              }
              catch (Exception e)
              {
                e.printStackTrace();
              }

              // Type matching ignores case. A type other than audio, image or video is dropped
              // without being counted.
              if (pieces[0].equalsIgnoreCase("audio"))
                audArray.put(obj);
              if (pieces[0].equalsIgnoreCase("image"))
                imgArray.put(obj);
              if (pieces[0].equalsIgnoreCase("video"))
                vidArray.put(obj);
            }
          }

          attachment.setAudio_json(audArray.toString());
          attachment.setAudio_files_count(audArray.length());

          attachment.setImage_json(imgArray.toString());
          attachment.setImage_files_count(imgArray.length());

          attachment.setVideo_json(vidArray.toString());
          attachment.setVideo_files_count(vidArray.length());

          // Credentials come from AppUtils and the event id from prefs, and are read again for
          // each request.
          attachment.setStadium_id(AppUtils.getStadiumId(context));
          attachment.setAccess_token(AppUtils.getAccessToken(context));
          attachment.setDevice_id(AppUtils.getDeviceServerId(context));
          attachment.setDevice_name(AppUtils.getDeviceName(context));
          attachment.setEvent_id(prefs.getEventId());
          attachments.add(attachment);

        } while (cur.moveToNext());
        cur.close();
        return true;
      }
      else
      {
        // Reports that nothing is pending. Execution then reaches the close below and returns
        // false, so run sends nothing.
        listener.onFinish();
      }
      cur.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      listener.onError(e.toString());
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
   * Each request goes to the same URL and carries every image, video and audio JSON array with its
   * count.
   */
  private void sendAttachmentUpdates()
  {
    int i = 0;
    String url = "https://api.example"
        + context.getResources().getString(
            R.string.url_request_attachment_update);
    try
    {
      for (i = 0; i < attachments.size(); i++)
      {
        // Captured as final so each listener works on its own entry even after the list is cleared
        // below.
        final ARequestAttachment attachment = attachments.get(i);
        Map<String, String> data = new HashMap<>();

        data.put("stadium_id", attachments.get(i).getStadium_id());
        data.put("access_token", attachments.get(i).getAccess_token());
        data.put("device_id", attachments.get(i).getDevice_id());
        data.put("events", attachments.get(i).getEvent_id());
        // my_device_id and device_id both carry the device server id.
        data.put("my_device_id", attachments.get(i).getDevice_id());
        data.put("device_name", attachments.get(i).getDevice_name());
        data.put("current_device_date", AppUtils.currentDateTime());
        data.put("request_id", attachments.get(i).getRequest_id());

        data.put("additional_image_file", attachments.get(i).getImage_json());

        data.put("additional_video_file", attachments.get(i).getVideo_json());
        data.put("additional_audio_file", attachments.get(i).getAudio_json());

        data.put("total_additional_image_file",
            "" + attachments.get(i).getImage_files_count());
        data.put("total_additional_video_file",
            "" + attachments.get(i).getVideo_files_count());
        data.put("total_additional_audio_file",
            "" + attachments.get(i).getAudio_files_count());

        Response.Listener<JSONObject> successListener;
        successListener = new Response.Listener<JSONObject>()
        {
          @Override
          public void onResponse(JSONObject response)
          {
            try
            {
              // The cast needs statuscode to be a JSON string. Any exception in this block is only
              // logged, and no callback fires.
              String status = (String) response.get("statuscode");
              if (status.equalsIgnoreCase("1000"))
              {
                response.getJSONObject("body");
                MediaUtils.clearRequestMedia(context, attachment);
                listener.onSuccess(attachment);
              }
              else
              {
                listener.onAttachmentError(response.toString(),
                    attachment);
              }
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
          }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener()
        {

          @Override
          public void onErrorResponse(VolleyError error)
          {
            listener.onError(error.toString());
          }
        };

        NetworkStatusJsonRequest exReq = new NetworkStatusJsonRequest(
            Request.Method.POST, url, data, successListener, errorListener);
        exReq.setContext(context);
        RequestQueues.getRequestQueue(context).add(exReq);
      }

      // Reached once every request is enqueued, so onSuccess, onAttachmentError or onError for
      // those requests can arrive after this onFinish.
      if (i == attachments.size())
      {
        attachments.clear();
        listener.onFinish();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      listener.onError(e.toString());
    }
  }

  /**
   * onError can come from a load failure, from a failed request, or from an exception while
   * enqueueing.
   */
  public interface RequestAttachmentUpdateCallback
  {
    void onStart();

    void onSuccess(ARequestAttachment medie);

    void onError(String reason);

    void onAttachmentError(String response, ARequestAttachment attachment);

    void onFinish();
  }
}
