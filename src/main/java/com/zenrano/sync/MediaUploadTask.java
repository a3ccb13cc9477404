/*
 * Timer task that uploads new incident media files one at a time through a blocking multipart
 * client, with a progress notification. Each run loads unsynced media through AMedia using the
 * query below and sends each file in turn. On statuscode 1000 it marks the item uploaded and calls
 * MediaUploadCallback.onItemUploaded. The task cancels its own future runs when the media-service
 * setting in PrefsStore is off during a progress update, or when an exception escapes the upload
 * loop.
 */
package com.zenrano.sync;

import android.content.Context;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.StatusLine;

import com.zenrano.entity.AMedia;
import com.zenrano.imsapp.R;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.transfer.ProgressBody;
import com.zenrano.transfer.UploadClient;
import com.zenrano.transfer.UploadNotifier;
import com.zenrano.util.Logger2;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONObject;

public class MediaUploadTask extends TimerTask {

    private Context context;
    private PrefsStore session;
    private ArrayList<AMedia> media = new ArrayList<AMedia>();
    private String uploadPath = "data";
    private long fileLength = 0;
    private UploadClient uploader = null;
    private UploadNotifier notification;
    private File file;
    private MediaUploadCallback listener;
    /**
     * Selects media that are new, marked for sync, not yet uploaded and not deleted, and whose
     * incident number is set and not blank. The incident must have is_draft 0 or 2. A media row
     * with no matching incident has a null is_draft after the left join, so it is excluded.
     */
    private String query = "select * from incidentMedia as im Left join incidents as i on im.incident_map_id=i._id  where im.is_new=1 AND im.is_syn=1 AND im.upload_status=0 AND im.is_deleted=0 AND im.incident_no IS NOT NULL AND trim(im.incident_no) != '' AND (i.is_draft=0 or i.is_draft=2) ";

    public MediaUploadTask(Context context, MediaUploadCallback listener) {
        this.context = context;
        this.session = new PrefsStore(this.context);
        this.listener = listener;
        notification = new UploadNotifier(this.context, 101);
        notification.setAction("com.iss.admin.action.START_UPLOAD");
    }

    @Override
    public void run() {
        listener.onStart();
        media = AMedia.getUnsyncIncidentMedias(context, query);
        if (media.size() > 0) {
            uploadMedia();
            media.clear();
        } else {
            listener.onComplete();
        }
    }

    private void uploadMedia() {
        // i lives outside the try so the catch can refer to the item that was being sent.
        int i = 0;
        try {
            uploader = new UploadClient();
            for (i = 0; i < media.size(); i++) {
                Map<String, String> params = AMedia.getMediaParams(media.get(i));
                file = new File(media.get(i).getPath());
                fileLength = file.length();
                // The previous file's notification is cancelled before the next one starts, so one
                // progress notification is shown at a time.
                notification.cancel();
                notification.start(file.getName());
                // Reporting 1 byte before sending shows the notification early. It also checks the
                // media-service setting before the upload begins.
                updateProgress(1, fileLength);
                uploader.configure("https://api.service.example" + context.getResources().getString(R.string.url_incident_media_upload), params, file, uploadPath);
                Logger2.info("task","incident Media upload:-" + context.getResources().getString(R.string.url_incident_media_upload) + params.toString());
                // send blocks the timer thread until the server answers. transferred is called
                // with the running byte count, which updates the notification and rechecks the
                // setting.
                HttpResponse response = uploader.send(new ProgressBody.ProgressListener() {
                    @Override
                    public void transferred(long i) {
                        updateProgress(i, fileLength);
                    }

                    @Override
                    public void onError(String errorMessage) {

                    }
                });
                StatusLine requestStatus = response.getStatusLine();
                // Only HTTP 200 responses are parsed. Any other code marks the notification
                // failed, and the loop moves on to the next file.
                if (requestStatus.getStatusCode() == 200) {
                    handleUploadResponse(response, media.get(i));
                } else {
                    handleUploadFailure(media.get(i), requestStatus, false);
                }
            }
            // complete task
            if (i == media.size()) {
                listener.onComplete();
                media.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
            handleUploadFailure(media.get(i), null, true);
        }
    }

    /**
     * If statuscode is not 1000, the item is not marked, no callback is made and the notification
     * is left as it is. A parse error is routed to handleUploadFailure without cancelling.
     */
    private void handleUploadResponse(HttpResponse response, AMedia item) {
        try {
            JSONObject jsonResp = uploader.parseResponse(response);
            String status = jsonResp.getString("statuscode");
            if (status.equalsIgnoreCase("1000")) {
                // update status to db
                AMedia.updateMediaUploadStatus(context, item);
                listener.onItemUploaded(item);
                notification.complete();
            }

        } catch (Exception e) {
            e.printStackTrace();
            handleUploadFailure(item, null, false);
        }
    }

    /**
     * With cancel true, used after an exception, the caller gets onComplete, the task's future
     * runs are cancelled and the client is released. Otherwise only the notification is set to
     * failed.
     */
    private void handleUploadFailure(AMedia item, StatusLine responseState, boolean cancel) {
        try {
            notification.fail();
            if (cancel) {
                listener.onComplete();
                this.cancel();
                uploader.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on every progress step. While the media-service setting is on, the notification
     * advances. When it is off, the client is released and the task's future runs are cancelled.
     */
    private void updateProgress(long current, long total) {
        if (session.isMediaServiceStatus()) {
            notification.updateProgress(current, total);
        } else {
            uploader.release();
            this.cancel();
        }
    }

    public interface MediaUploadCallback {
        void onStart();

        void onItemUploaded(AMedia media);

        void onComplete();

    }
}
