/*
 * Uploads pending request media files one at a time through UploadClient and shows per-file
 * progress in a notification. run loads the matching rows with unsyncQuery; an empty result only
 * calls onFinish. uploadMedia blocks on each send and reads its HTTP response before moving to the
 * next file. A 200 response with statuscode 1000 updates the local upload status and calls
 * onSuccess. An exception reports onError and onFinish, cancels this TimerTask and releases the
 * client. Every progress callback first checks the media-service preference.
 */
package com.zenrano.sync;

import android.content.Context;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.StatusLine;

import com.zenrano.entity.ARequestAttachment;
import com.zenrano.imsapp.R;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.transfer.ProgressBody;
import com.zenrano.transfer.UploadClient;
import com.zenrano.transfer.UploadNotifier;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONObject;

public class RequestMediaUploadTask extends TimerTask
{
  private ArrayList<ARequestAttachment> attachments;
  private Context context;
  private RequestMediaUploadCallback listener;
  private UploadClient uploader;
  private File file;
  private String fileKey;
  /**
   * Static, so each new instance replaces the store shared by all instances.
   */
  private static PrefsStore prefs;
  private UploadNotifier progressNotifier;
  private long fileSize;
  /**
   * Selects rows that are new, unsynced, not yet uploaded, not deleted and not drafts (compared as
   * text), with a request_id that is neither null nor blank after trimming.
   */
  private final String unsyncQuery = "select * from request_media where is_sync=1 AND is_new=1 AND upload_status=0 AND is_deleted=0 "
      + "AND is_draft!='1'"
      + " AND request_id IS NOT NULL"
      + " AND trim(request_id) != ''";

  public RequestMediaUploadTask(Context context,
      RequestMediaUploadCallback listener)
  {
    this.attachments = new ArrayList<ARequestAttachment>();
    this.uploader = null;
    this.fileKey = "data";
    this.context = context;
    this.prefs = new PrefsStore(context);
    this.listener = listener;
    progressNotifier = new UploadNotifier(context, 102);
    progressNotifier.setAction("com.iss.action.START_REQUEST_MEDIA_UPLOADING");
  }

  @Override
  public void run()
  {
    attachments = ARequestAttachment.getUnsyncRequestMedia(context,
        unsyncQuery);

    if (attachments.size() > 0)
    {

      listener.onStart();
      uploadMedia();
      attachments.clear();
    }
    else
    {
      listener.onFinish();
    }

  }

  private void uploadMedia()
  {
    int i = 0;
    try
    {
      uploader = new UploadClient();
      for (i = 0; i < attachments.size(); i++)
      {
        Map<String, String> data = ARequestAttachment.getParams(attachments
            .get(i));
        file = new File(attachments.get(i).getPath());
        fileSize = file.length();
        // Clears the previous file's notification before starting one titled with this file's
        // name.
        progressNotifier.cancel();
        progressNotifier.start(file.getName());

        // Reporting 1 of fileSize up front also runs the media-service check before the file is
        // sent.
        reportProgress(1, fileSize);

        uploader.configure("https://api.example"
            + context.getResources()
                .getString(R.string.upload_request_media), data, file, fileKey);

        HttpResponse httpResponse = uploader.send(new ProgressBody.ProgressListener()
        {
          @Override
          public void transferred(long num)
          {
            reportProgress(num, fileSize);
          }

          @Override
          public void onError(String message)
          {
          }
        });

        StatusLine status = httpResponse.getStatusLine();

        // A non-200 status only marks the notification failed; the loop goes on to the next file.
        if (status.getStatusCode() == 200)
          handleUploadResponse(httpResponse, attachments.get(i));
        else
          handleUploadFailure(attachments.get(i), status, false, null);
      }

      // Reached only when every file was attempted without an exception.
      if (i == attachments.size())
      {
        attachments.clear();
        listener.onFinish();
        uploader.release();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // i still points at the entry that threw: a failure on the third file reports
      // attachments.get(2).
      handleUploadFailure(attachments.get(i), null, true, e);
    }
  }

  private void handleUploadResponse(HttpResponse response,
      ARequestAttachment attachment)
  {
    try
    {
      JSONObject data = uploader.parseResponse(response);
      String status = data.getString("statuscode");
      // Any other statuscode gives no callback and leaves the notification uncompleted.
      if (status.equalsIgnoreCase("1000"))
      {
        ARequestAttachment.updateRequestMediaUploadStatus(context,
            attachment);
        listener.onSuccess(attachment);
        progressNotifier.complete();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * The notification is always marked failed. Only for exceptions (isError) does it also report
   * onError and onFinish, cancel future runs of this task and release the client.
   */
  private void handleUploadFailure(ARequestAttachment attachment, StatusLine status,
      boolean isError, Exception error)
  {
    progressNotifier.fail();

    if (isError)
    {
      listener.onError(error.toString());
      listener.onFinish();
      cancel();
      uploader.release();
    }
  }

  private void reportProgress(long num, long total)
  {
    // When the preference is off, the client is released and TimerTask.cancel stops future
    // scheduled runs.
    if (prefs.isMediaServiceStatus())
      progressNotifier.updateProgress(num, total);
    else
    {
      // the media service was switched off: stop uploading
      uploader.release();
      cancel();
    }
  }

  public interface RequestMediaUploadCallback
  {
    void onStart();

    void onSuccess(ARequestAttachment attachment);

    void onError(String reason);

    void onFinish();
  }
}
