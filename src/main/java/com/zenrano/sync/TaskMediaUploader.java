/*
 * Uploads event-task attachments that the attachment store reports as unsynced, sequentially, each
 * time its Timer runs it. run fills pendingMedia and hands a non-empty list to uploadPendingMedia,
 * which configures and sends one shared UploadClient per file. The client is then released once
 * the loop finishes or when an exception stops it. Progress updates drive the notification and
 * re-check the media-service preference, which can release the client and cancel the task
 * mid-batch. An attachment counts as synced only when a 200 response also carries statuscode
 * "1000". The database row is then updated and the listener is told.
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

public class TaskMediaUploader extends TimerTask {

    public interface TaskUploadListener {
        void onUploadStarted();

        void onUploadFinished();

        void onAttachmentSynced(ATaskAttachment attachment);
    }

    //shared preferences
    private static PrefsStore preferences;

    //data repositories
    private ATaskAttachment attachmentRepo = null;
    private UploadNotifier notification = null;

    //media uploading related declarations
    private UploadClient uploader = null;
    private String uploadFieldName = "additional_file";
    private ArrayList<ATaskAttachment> pendingMedia = new ArrayList<>();
    private File mediaFile;
    private long mediaSize;

    //app context and callback listener
    private Context context;
    private TaskUploadListener listener;


    public TaskMediaUploader(Context context, TaskUploadListener listener) {
        super();

        //initialize app context and listener
        this.context = context;
        this.listener = listener;

        //initialize repo objects and notification
        preferences = new PrefsStore(context);
        // The preferences assignment just above writes a static field, so every new
        // TaskMediaUploader replaces the store that reportProgress in all instances reads.
        this.attachmentRepo = new ATaskAttachment();
        this.notification = new UploadNotifier(context, 103);
        this.notification.setAction("com.iss.action.START_EVENT_TASK_MEDIA_UPLOAD");

    }

    @Override
    public void run() {
        //get all unsynced task media as a list
        pendingMedia = attachmentRepo.getUnsyncTaskMedia(context);
        // An empty list skips onUploadStarted but still reports onUploadFinished, so each run ends
        // with exactly one finished signal on this path.
        if (pendingMedia.size() > 0) {
            listener.onUploadStarted();
            uploadPendingMedia();
        } else {
            listener.onUploadFinished();
        }
    }

    private void uploadPendingMedia() {
        // Kept outside the try so the catch block can pass the attachment that was being processed
        // when the exception was thrown.
        int index = 0;

        try {
            //create uploader for each uploading batch of media
            uploader = new UploadClient();

            //get pending media immediately and proceed
            for (index = 0; index < pendingMedia.size(); index++) {

                //prepare media file
                Map params = attachmentRepo.getMediaParams(pendingMedia.get(index));
                mediaFile = new File(pendingMedia.get(index).getPath());
                // A missing file gives a length of 0, which becomes the progress total shown for
                // it.
                mediaSize = mediaFile.length();

                //initialize notification
                notification.cancel();
                // The old notification is cleared before the new file name is shown, so only the
                // current file's progress is visible.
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
                        // Every callback re-enters reportProgress, so switching the media service
                        // off during a transfer releases the client at the next reported count.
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
                    // A non-200 status only flags the notification; the attachment is left
                    // unsynced and the loop carries on with the next one.
                    handleUploadError(pendingMedia.get(index), responseStatus, false);
                }
            }

            //all media processed, finish the batch
            if (index == pendingMedia.size()) {
                // Runs only after the loop finishes without an exception, once index equals the
                // list size.
                pendingMedia.clear();
                listener.onUploadFinished();
                // On this normal finish the client is released but the task is not cancelled, so a
                // repeating schedule keeps running it and fetches a fresh list.
                uploader.release();
            }


        } catch (Exception e) {
            e.printStackTrace();
            // Any exception passes true, so the rest of the batch is dropped and the task is
            // cancelled.
            handleUploadError(pendingMedia.get(index), null, true);
        }
    }

    private void markMediaSynced(HttpResponse response, ATaskAttachment attachment) {
        try {
            JSONObject obj = uploader.parseResponse(response);
            // A 200 response whose statuscode is not "1000", or whose body fails to parse, leaves
            // the attachment unsynced and the notification unchanged; the loop simply continues.
            if (obj.getString("statuscode").equalsIgnoreCase("1000")) {

                //update status in db
                ATaskAttachment.updateTaskAttachmentStatus(attachment);

                //notify listener
                listener.onAttachmentSynced(attachment);

                //complete upload
                notification.complete();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The attachment and status arguments are not read. uploaderFails alone decides whether this
     * only marks the notification failed or also ends the batch and cancels the task.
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
     * While isMediaServiceStatus holds, values go to the notification. Otherwise the client is
     * released and the task cancelled, which stops later scheduled runs but not the loop already
     * executing.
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
