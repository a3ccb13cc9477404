/*
 * Timer task that uploads the file names of media attached to existing incidents. Each run groups
 * pending incidentMedia rows by incident and sorts the non-deleted file names into audio, image
 * and video JSON arrays. It then posts one request per incident. Progress goes through
 * AttachmentUploadCallback: onStart when the run begins, onItemUploaded or onItemFailed per
 * incident as responses arrive, onFailure for load or network errors, and onComplete when nothing
 * is pending or once every request has been queued. The attachment list is filled by loading, read
 * by uploading and cleared after each pass.
 */
package com.zenrano.sync;

import android.content.Context;
import android.database.Cursor;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.AAttachments;
import com.zenrano.imsapp.R;
import com.zenrano.net.NetworkStatusJsonRequest;
import com.zenrano.net.RequestQueues;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.util.AppUtils;
import com.zenrano.util.MediaUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentUploadTask extends TimerTask {

    /**
     * Static, so every instance writes this same field. The store read during loading belongs to
     * whichever task was constructed last.
     */
    private static PrefsStore session;
    private Context context;
    /**
     * Filled by loadPendingAttachments and read by uploadAttachments within one run. It is cleared
     * at the end of run, so the next timer run starts empty.
     */
    private ArrayList<AAttachments> attachments = new ArrayList<>();
    private AttachmentUploadCallback listener;

    public AttachmentUploadTask(Context context, AttachmentUploadCallback listner) {
        this.context = context;
        this.session = new PrefsStore(this.context);
        this.listener = listner;
    }

    @Override
    public void run() {
        // Fires on every run, even when nothing turns out to be pending.
        listener.onStart();
        if (loadPendingAttachments()) {
            uploadAttachments();
            attachments.clear();
        }
    }

    /**
     * Returns true when at least one incident group was read. On an empty result it reports
     * onComplete itself. On any exception it clears the partly built list, reports onFailure and
     * returns false, so run skips the upload.
     */
    private boolean loadPendingAttachments() {
        boolean hasAttachments = false;
        Cursor cursor = null;

        try {
            // group_concat joins each row as type, ISS_SEP, file name, ISS_SEP, is_deleted, and
            // joins the rows with commas, giving one result row per incident_no. For example,
            // image rows a.jpg and b.jpg that are not deleted give
            // imageISS_SEPa.jpgISS_SEP0,imageISS_SEPb.jpgISS_SEP0. Only rows with a non-empty type
            // and is_new=0, is_updated=1, upload_status=0 and is_draft=0 are included.
            String query = "select group_concat(attachment_type||'ISS_SEP'||attachment||'ISS_SEP'||is_deleted) as attachment," +
                    " incident_no, incident_map_id from incidentMedia  " +
                    "where   attachment_type!='' and attachment_type IS NOT NULL and is_new=0 " +
                    "AND is_updated=1 AND upload_status=0 AND is_draft=0 group by incident_no";
            cursor = DatabaseManager.getInstance().openDatabase().rawQuery(query, null);
            // The result of moveToFirst is not checked. The count test below decides whether the
            // do-while reads any row.
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                hasAttachments = true;
                do {
                    AAttachments attachment = new AAttachments();
                    // Follows the select list order: column 1 is incident_no and column 2 is
                    // incident_map_id. incident_map_id is stored as both the incident number and
                    // the _ID.
                    attachment.setIncident_id(cursor.getString(1));
                    attachment.setIncident_number(cursor.getString(2));
                    attachment.set_ID(cursor.getString(2));
                    // Splitting on commas undoes the group_concat, one piece per media row. This
                    // assumes no file name contains a comma.
                    String attachments[] = cursor.getString(0).split(",");
                    JSONArray audioJsonArray = new JSONArray();
                    JSONArray videoJsonArray = new JSONArray();
                    JSONArray imgeJsonArray = new JSONArray();
                    for (int i = 0; i < attachments.length; i++) {
                        String eachAttach[] = attachments[i].split("ISS_SEP");
                        // Only entries whose is_deleted part is 0 are kept. Deleted files add
                        // nothing to any array or count.
                        if (eachAttach[2].equalsIgnoreCase("0")) {
                            JSONObject jsonfileName = new JSONObject();
                            try {
                                jsonfileName.put("file_name", eachAttach[1]);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The type is matched case-insensitively. A type other than audio,
                            // image or video is dropped.
                            if (eachAttach[0].equalsIgnoreCase("audio")) {
                                audioJsonArray.put(jsonfileName);
                            }
                            if (eachAttach[0].equalsIgnoreCase("image")) {
                                imgeJsonArray.put(jsonfileName);
                            }
                            if (eachAttach[0].equalsIgnoreCase("video")) {
                                videoJsonArray.put(jsonfileName);
                            }
                        }
                    }

                    attachment.setAudio_json(audioJsonArray.toString());
                    // Each count is its array's length as a string, so it always matches the JSON
                    // list. For example, two images and no audio give image_count 2 and
                    // audio_count 0.
                    attachment.setAudio_count("" + audioJsonArray.length());
                    attachment.setImage_json(imgeJsonArray.toString());
                    attachment.setImage_count("" + imgeJsonArray.length());
                    attachment.setVideo_json(videoJsonArray.toString());
                    attachment.setVideo_count("" + videoJsonArray.length());
                    // Session values are copied onto each attachment at load time. The upload then
                    // sends the values that were current when the row was read.
                    attachment.setStadiumID(AppUtils.getStadiumId(context));
                    attachment.setAccesstoken(AppUtils.getAccessToken(context));
                    attachment.setDeviceID(AppUtils.getDeviceId(context));
                    attachment.setDeviceName(AppUtils.getDeviceName(context));
                    attachment.setEventId(session.getEventId());
                    this.attachments.add(attachment);
                } while (cursor.moveToNext());
            } else {
                listener.onComplete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            hasAttachments = false;
            this.attachments.clear();
            listener.onFailure(e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            DatabaseManager.getInstance().closeDatabase();
        }
        return hasAttachments;
    }


    /**
     * Queues one POST per loaded incident. Volley runs them asynchronously, so this method returns
     * before any response arrives, and per-item callbacks can come after onComplete.
     */
    private void uploadAttachments() {
        String saveFilename = "https://api.service.example" + context.getResources().getString(R.string.url_save_media_name);
        int i = 0;
        try {
            // i is declared outside the loop so the check after it can tell that the loop reached
            // the end without an exception.
            for (; i < attachments.size(); i++) {
                final AAttachments attachment = attachments.get(i);
                HashMap<String, String> params = new HashMap<>();
                params.put("stadium_id", attachments.get(i).getStadiumID());
                params.put("access_token", attachments.get(i).getAccesstoken());
                params.put("device_id", attachments.get(i).getDeviceID());
                params.put("events", attachments.get(i).getEventId());
                params.put("my_device_id", attachments.get(i).getDeviceID());
                params.put("device_name", attachments.get(i).getDeviceName());
                params.put("device_incident_uniq_id", " ");
                params.put("current_device_date", AppUtils.currentDateTime());
                params.put("incident_id", attachments.get(i).getIncident_id());
                params.put("additional_image_file", attachments.get(i).getImage_json());
                params.put("additional_video_file", attachments.get(i).getVideo_json());
                params.put("additional_audio_file", attachments.get(i).getAudio_json());
                params.put("total_additional_image_file", attachments.get(i).getImage_count());
                params.put("total_additional_video_file", attachments.get(i).getVideo_count());
                params.put("total_additional_audio_file", attachments.get(i).getAudio_count());
                params.put("device_type", "ANDROID");
                NetworkStatusJsonRequest jsonObjReq = new NetworkStatusJsonRequest(Request.Method.POST,
                        saveFilename, params, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // statuscode is cast to String. A numeric statuscode throws
                            // ClassCastException, which the catch below reports through
                            // onItemFailed.
                            if (((String) response.get("statuscode")).equalsIgnoreCase("1000")) {
                                // The value is not kept. getJSONObject and getString throw when
                                // body or its incident_id is missing, so such a response counts as
                                // failed and the local media is not cleared.
                                response.getJSONObject("body").getString("incident_id");
                                // Local media for this incident is cleared before the listener
                                // hears of the success.
                                MediaUtils.clearIncidentMedia(context, attachment);
                                listener.onItemUploaded(attachment);
                            } else {
                                listener.onItemFailed(response.toString(), attachment);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            listener.onItemFailed(response.toString(), attachment);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // A transport error reports onFailure with only the error text, with no
                        // attachment to say which incident it was.
                        listener.onFailure(volleyError.toString());
                    }
                });
                jsonObjReq.setContext(context);
                RequestQueues.getRequestQueue(context).add(jsonObjReq);
            }
            // Here onComplete means every request has been queued, not that any has finished.
            if (i == attachments.size()) {
                listener.onComplete();
            }

        } catch (Exception exception) {
            exception.printStackTrace();
            listener.onFailure(exception.toString());
        }
    }

    /**
     * The load-time callbacks and onComplete run on the timer thread. The per-item results and
     * network errors arrive through Volley's response delivery.
     */
    public interface AttachmentUploadCallback {

        void onStart();

        void onItemUploaded(AAttachments attachment);

        void onFailure(String msg);

        void onItemFailed(String msg, AAttachments attachment);

        void onComplete();

    }
}
