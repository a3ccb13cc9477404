/*
 * Collects attachments that still need uploading from two local tables, task_attachment_mapping
 * and daily_task_attachment_map, and marks them done afterwards. Each getUnsync method reads the
 * rows flagged is_sync=1 and is_new=1 into fresh objects, adding the access token, device id and
 * stadium id from PrefsStore, and flags only the first result with isSyncInProgress.
 * getMediaParams turns one such object into the upload parameter map. The matching static update
 * method then resets both flags to 0 by mediaId, so the row drops out of the next query. Every
 * database use pairs openDatabase with closeDatabase in a finally block.
 */
package com.zenrano.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenrano.database2.DatabaseManager;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.util.AppUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ATaskAttachment extends Entity implements Serializable {
    private static final long serialVersionUID = 1L;
    private String type;
    private String name;
    private String path;
    /**
     * Holds the row's _id as text. It is the key returned by getKey and the where argument for the
     * status updates.
     */
    private String mediaId;
    private String original_attachment;
    private int startIndex = 0;
    private String stadiumId;
    private String accessToken;
    private String deviceId;
    /**
     * Public flag, set to 1 on the first element of a freshly read list; the other elements keep
     * 0.
     */
    public int isSyncInProgress = 0;
    private String taskMapId;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public String getStadiumId() {
        return stadiumId;
    }

    public void setStadiumId(String stadiumId) {
        this.stadiumId = stadiumId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getOriginal_attachment() {
        return original_attachment;
    }

    public void setOriginal_attachment(String original_attachment) {
        this.original_attachment = original_attachment;
    }

    @Override
    public void setSelected(boolean value) {
        return;
    }

    @Override
    public String getKey() {
        return mediaId;
    }

    @Override
    public String getValue() {
        return name;
    }

    /**
     * Answers true exactly when AppUtils.hasValidDate accepts the attachment name, so selection
     * comes from the name and setSelected has no effect.
     */
    @Override
    public boolean getSelected() {
        if (AppUtils.hasValidDate(name))
            return true;
        else
            return false;
    }

    /**
     * Reads every pending row of task_attachment_mapping. For an empty result, the getCount check
     * after moveToFirst keeps the do-while from running. Any exception is printed and the items
     * built so far are still returned, so a failure mid-scan gives a partial list rather than
     * none.
     */
    public ArrayList<ATaskAttachment> getUnsyncTaskMedia(Context context) {
        // Created once per call, so the same token, device id and stadium id are copied into every
        // item.
        PrefsStore mPrefs = new PrefsStore(context);

        ArrayList<ATaskAttachment> mediaList = new ArrayList<ATaskAttachment>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor res = null;
        try {
            // Only rows with both flags at 1 count as unsynced. updateTaskAttachmentStatus clears
            // both flags, so a row is returned on every scan until that call succeeds.
            String sql = "select _id,task_map_id,task_id,attachment,original_attachment,attachment_type,path from task_attachment_mapping where is_sync=1 AND is_new=1";
            res = db.rawQuery(sql, null);
            res.moveToFirst();
            if (res.getCount() > 0) {
                do {
                    ATaskAttachment mItem = new ATaskAttachment();
                    // Access token string.
                    mItem.setAccessToken(mPrefs.getAccessToken());
                    // Device id.
                    mItem.setDeviceId(mPrefs.getDeviceId());
                    // Stadium id.
                    mItem.setStadiumId(mPrefs.getStadiumId());
                    // Set task attachment object id.
                    mItem.setMediaId(res.getString(res.getColumnIndex("_id")));
                    // Set attachment name.
                    mItem.setName(res.getString(res.getColumnIndex("attachment")));
                    // Set original attachment name.
                    mItem.setOriginal_attachment(res.getString(res.getColumnIndex("original_attachment")));
                    // Set the attachment path.
                    mItem.setPath(res.getString(res.getColumnIndex("path")));
                    // Set the attachment type.
                    mItem.setType(res.getString(res.getColumnIndex("attachment_type")));
                    // Replaces the type set just above: "Image" in any letter case becomes
                    // "image", and other types pass through unchanged. A null attachment_type
                    // is kept as null and the scan goes on.
                    if("Image".equalsIgnoreCase(res.getString(res.getColumnIndex("attachment_type")))){
                        mItem.setType("image");
                    }else{
                        mItem.setType(res.getString(res.getColumnIndex("attachment_type")));
                    }
                    
                    // Set media item into the list.
                    mediaList.add(mItem);
                } while (res.moveToNext());
            }
            // Closes the cursor on the normal path. The finally block closes it only when an
            // exception skipped this line, and the isClosed check prevents a second close.
            res.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (res != null && !res.isClosed()) res.close();
            // Balances the openDatabase above even when the query fails.
            DatabaseManager.getInstance().closeDatabase();
        }
        // Only index 0 is flagged. For example, three pending rows give flags 1, 0, 0, and no rows
        // means nothing is flagged.
        if (mediaList.size() > 0) {
            mediaList.get(0).isSyncInProgress = 1;
        }
        return mediaList;
    }
    
    /**
     * Same scan as getUnsyncTaskMedia, run over daily_task_attachment_map with all columns
     * selected. The column names read below must exist in that table.
     */
    public ArrayList<ATaskAttachment> getUnsyncDailyTaskMedia(Context context) {
        PrefsStore mPrefs = new PrefsStore(context);

        ArrayList<ATaskAttachment> mediaList = new ArrayList<ATaskAttachment>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor res = null;
        try {
            String sql = "select * from daily_task_attachment_map where is_sync=1 AND is_new=1";
            res = db.rawQuery(sql, null);
            res.moveToFirst();
            if (res.getCount() > 0) {
                do {
                    ATaskAttachment mItem = new ATaskAttachment();
                    // Access token string.
                    mItem.setAccessToken(mPrefs.getAccessToken());
                    // Device id.
                    mItem.setDeviceId(mPrefs.getDeviceId());
                    // Stadium id.
                    mItem.setStadiumId(mPrefs.getStadiumId());
                    // Set task attachment object id.
                    mItem.setMediaId(res.getString(res.getColumnIndex("_id")));
                    // Set attachment name.
                    mItem.setName(res.getString(res.getColumnIndex("attachment")));
                    // Set original attachment name.
                    mItem.setOriginal_attachment(res.getString(res.getColumnIndex("original_attachment")));
                    // Set the attachment path.
                    mItem.setPath(res.getString(res.getColumnIndex("path")));
                    // Normalizes the type as in the task scan: "Image" in any letter case becomes
                    // "image", and other values are copied as stored.
                    if("Image".equalsIgnoreCase(res.getString(res.getColumnIndex("attachment_type")))){
                        mItem.setType("image");
                    }else{
                        mItem.setType(res.getString(res.getColumnIndex("attachment_type")));
                    }
                    // Set media item into the list.
                    mediaList.add(mItem);
                } while (res.moveToNext());
            }
            res.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (res != null && !res.isClosed()) res.close();
            DatabaseManager.getInstance().closeDatabase();
        }
        if (mediaList.size() > 0) {
            mediaList.get(0).isSyncInProgress = 1;
        }
        return mediaList;
    }

    /**
     * Reads only from the argument, not from this instance, and null fields go into the HashMap as
     * null values. The path and original attachment name are not part of the map.
     */
    public Map<String, String> getMediaParams(ATaskAttachment object) {
        Map<String, String> mParams = new HashMap<String, String>();
        mParams.put("stadium_id", object.getStadiumId());
        mParams.put("device_id", object.getDeviceId());
        mParams.put("access_token", object.getAccessToken());
        mParams.put("type", object.getType());
        mParams.put("media_file_name", object.getName());
        return mParams;
    }

    /**
     * Marks one task attachment as uploaded by setting is_sync and is_new to 0 on the row whose
     * _id equals the object's mediaId. If no row matches, nothing changes. Errors are printed, not
     * thrown, so the caller cannot tell that an update failed.
     */
    public static void updateTaskAttachmentStatus (ATaskAttachment object) {
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            ContentValues cv = new ContentValues();
            cv.put("is_sync", "0");
            cv.put("is_new", "0");
            db.update("task_attachment_mapping", cv, "_id=?", new String[]{object.getMediaId()});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }
    /**
     * Same update against daily_task_attachment_map, meant for items from getUnsyncDailyTaskMedia.
     */
    public static void updateDailyTaskAttachmentStatus (ATaskAttachment object) {
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            ContentValues cv = new ContentValues();
            cv.put("is_sync", "0");
            cv.put("is_new", "0");
            db.update("daily_task_attachment_map", cv, "_id=?", new String[]{object.getMediaId()});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }
}
