/*
 * Uploads the daily-task attachments that the attachment store reports as unsynced, one file after
 * another, as the body of a TimerTask. run loads the pending list into pendingMedia and either
 * reports an empty batch as finished or starts uploadPendingMedia, which reuses one UploadClient
 * for every file in the batch. Each file moves the notification through start, progress, and then
 * complete or fail. On every progress step reportProgress checks the media-service preference, and
 * when it is off it releases the client and cancels the task. A confirmed server success marks the
 * attachment synced in the database and tells the listener, while any exception thrown in the loop
 * ends the whole batch.
 */
package com.zenrano.sync;

import android.content.Context;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.StatusLine;

import com.zenrano.entity.ATaskAttachment;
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

public class DailyTaskMediaUploader extends TimerTask {

    public interface DailyUploadListener {
        void onUploadStarted();

        void onUploadFinished();

        void onAttachmentSynced(ATaskAttachment attachment);
    }

    //data repositories
    private PrefsStore preferences;
    private ATaskAttachment attachmentRepo = null;
    private UploadNotifier notification = null;

    //media uploading related declarations
    private UploadClient uploader = null;
    private String uploadFieldName = "additional_file";
    /**
     * Replaced by the result of getUnsyncDailyTaskMedia on every run; both the upload loop and the
     * exception path index into it.
     */
    private ArrayList<ATaskAttachment> pendingMedia = new ArrayList<>();
    /**
     * Kept in fields so the progress callback, which only receives a count, can report it against
     * the current file's total.
     */
    private File mediaFile;
    private long mediaSize;

    //app context and callback listener
    private Context context;
    private DailyUploadListener listener;


    public DailyTaskMediaUploader(Context context, DailyUploadListener listener) {
        super();

        //initialize app context and listener
        this.context = context;
        this.listener = listener;

        //initialize repo objects and notification
        this.preferences = new PrefsStore(context);
        this.attachmentRepo = new ATaskAttachment();
        this.notification = new UploadNotifier(context, 104);
        this.notification.setAction("com.iss.action.START_DAILY_TASK_MEDIA_UPLOAD");

    }

    @Override
    public void run() {
        // A run with nothing pending still calls onUploadFinished, so listeners get a finished
        // signal on every run even when onUploadStarted never fired.
        pendingMedia = attachmentRepo.getUnsyncDailyTaskMedia(context);
        if (pendingMedia.size() > 0) {
            listener.onUploadStarted();
            uploadPendingMedia();
        } else {
            listener.onUploadFinished();
        }
    }

    private void uploadPendingMedia() {
        // Declared outside the try so the catch block can tell which attachment was in flight when
        // the exception was thrown.
        int index = 0;

        try {
            //create uploader for each uploading batch of media
            uploader = new UploadClient();

            //get pending media immediately and proceed
            for (index = 0; index < pendingMedia.size(); index++) {

                //prepare media file
                Map params = attachmentRepo.getMediaParams(pendingMedia.get(index));
                mediaFile = new File(pendingMedia.get(index).getPath());
                // File.length returns 0 for a file that does not exist, so the notification total
                // is 0 in that case.
                mediaSize = mediaFile.length();

                //initialize notification
                notification.cancel();
                // Cancelling first clears the previous file's notification; the reportProgress(1,
                // ...) call that follows also runs the media-service check before any bytes are
                // sent.
                notification.start(mediaFile.getName());

                //set initial progress to show as loading
                reportProgress(1, mediaSize);

                //configure uploader for current upload batch
                uploader.configure("https://api.backend.example" + context.getResources().getString(R.string.url_task_media_upload),
                        params, mediaFile, uploadFieldName);

                //send this request instantly and report progress of request back to this global handler
                HttpResponse response = uploader.send(new ProgressBody.ProgressListener() {
                    @Override
                    public void transferred(long num) {
                        // Each transfer callback forwards num against mediaSize, and
                        // reportProgress re-checks the preference on every call.
                        reportProgress(num, mediaSize);
                    }

                    @Override
                    public void onError(String message) {
                    }
                });

                //get the status of the response
                StatusLine responseStatus = response.getStatusLine();

                //check if we were successful or not
                if (responseStatus.getStatusCode() == 200) {
                    markMediaSynced(response, pendingMedia.get(index));
                } else {
                    // A non-200 status only marks the notification failed; the loop goes on to the
                    // next attachment, and this one keeps its unsynced status in the database.
                    handleUploadError(pendingMedia.get(index), responseStatus, false);
                }
            }

            //all media processed, finish the batch
            if (index == pendingMedia.size()) {
                // Reached when the loop ends without an exception and index has stepped past the
                // last attachment, so the batch is finished for the listener.
                pendingMedia.clear();
                listener.onUploadFinished();
            }


        } catch (Exception e) {
            e.printStackTrace();
            // Passing true makes any exception from the loop abandon the remaining attachments in
            // this run instead of moving on to the next one.
            handleUploadError(pendingMedia.get(index), null, true);
        }
    }

    /**
     * Only a 200 response reaches here, and the JSON body must also carry statuscode "1000" before
     * the database row is updated; otherwise the notification is marked failed.
     */
    private void markMediaSynced(HttpResponse response, ATaskAttachment attachment) {
        try {
            JSONObject obj = uploader.parseResponse(response);
            if (obj.getString("statuscode").equalsIgnoreCase("1000")) {

                //update status in db
                ATaskAttachment.updateDailyTaskAttachmentStatus(attachment);

                //notify listener
                listener.onAttachmentSynced(attachment);

                //complete upload
                notification.complete();
            } else {
                handleUploadError(attachment, null, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // A body that cannot be parsed, or a failed database update, is treated the same as a
            // rejected upload for this attachment only.
            handleUploadError(attachment, null, false);
        }
    }

    /**
     * With uploaderFails false only the notification changes. With true it also empties the batch,
     * tells the listener it finished, releases the client and cancels this TimerTask so the Timer
     * schedules it no more.
     */
    private void handleUploadError(ATaskAttachment attachment, StatusLine responseStatus, boolean uploaderFails) {
        try {

            //mark notification failure
            notification.fail();

            //finalize
            if (uploaderFails) {
                pendingMedia.clear();
                listener.onUploadFinished();
                uploader.release();
                cancel();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Values go straight to the notification while isMediaServiceStatus is true. Otherwise the
     * client is released and the task cancelled, but TimerTask.cancel only stops later scheduled
     * runs and does not break out of the loop already running.
     */
    private void reportProgress(long progress, long total) {
        try {

            if (preferences.isMediaServiceStatus()) {
                notification.updateProgress(progress, total);
            } else {
                uploader.release();
                cancel();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
