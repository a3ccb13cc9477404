/*
 * Holds one attachment of a request: its JSON fields, local path, request links and sync flags.
 * equals and hashCode look only at the attachment type, attachment and original name, so two
 * objects with different ids, paths or flags can count as the same in sets and maps.
 * getRequestMediaData reads every row for one request map id from the local request_media table,
 * mapping its own column names onto these fields, and opens and closes the database through
 * DatabaseManager around the query.
 */
package com.zenrano.models.request;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.util.TrimmedEqualsBuilder;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class RequestMedia implements Serializable {
    @SerializedName("media_id")
    private String mediaId;
    private String requestId;
    private String requestNo;
    private String requestDeviceUniqueId;
    @SerializedName("attachment_type")
    private String attachmentType;
    @SerializedName("attachment")
    private String attachment;
    @SerializedName("attachment_original_name")
    private String attachmentOriginalName;
    /**
     * Separate from mediaId, which is what receives the media_server_id column when loading from
     * the table.
     */
    private String mediaServerID;
    private String mediaStatus;
    private String isSync;
    private String isNew;
    private String isDeleted;
    private String isUpdated;
    private String uploadStatus;
    private String isDraft;

    public String getMediaStatus() {
        return mediaStatus;
    }

    public void setMediaStatus(String mediaStatus) {
        this.mediaStatus = mediaStatus;
    }


    public String getIsSync() {
        return isSync;
    }

    public void setIsSync(String isSync) {
        this.isSync = isSync;
    }

    public String getIsNew() {
        return isNew;
    }

    public void setIsNew(String isNew) {
        this.isNew = isNew;
    }

    public String getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(String isDeleted) {
        this.isDeleted = isDeleted;
    }

    public String getIsUpdated() {
        return isUpdated;
    }

    public void setIsUpdated(String isUpdated) {
        this.isUpdated = isUpdated;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getAttachmentType() {
        return attachmentType;
    }

    public void setAttachmentType(String attachmentType) {
        this.attachmentType = attachmentType;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public String getAttachmentOriginalName() {
        return attachmentOriginalName;
    }

    public void setAttachmentOriginalName(String attachmentOriginalName) {
        this.attachmentOriginalName = attachmentOriginalName;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getRequestNo() {
        return requestNo;
    }

    public void setRequestNo(String requestNo) {
        this.requestNo = requestNo;
    }

    public String getRequestDeviceUniqueId() {
        return requestDeviceUniqueId;
    }

    public void setRequestDeviceUniqueId(String requestDeviceUniqueId) {
        this.requestDeviceUniqueId = requestDeviceUniqueId;
    }

    public long getRequestMapId() {
        return requestMapId;
    }

    public void setRequestMapId(long requestMapId) {
        this.requestMapId = requestMapId;
    }

    /**
     * Declared below its accessors; filled from the request_map_id column and has no JSON key.
     */
    private long requestMapId;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Filled from the path column; not part of equals or hashCode.
     */
    private String path;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof keeps a subclass instance from ever equaling a plain
        // RequestMedia.
        if (o == null || getClass() != o.getClass()) return false;

        RequestMedia that = (RequestMedia) o;
        // Only these three content fields are compared; ids, request links, path and flags are
        // ignored.
        return new TrimmedEqualsBuilder()
                .append(attachmentType, that.attachmentType)
                .append(attachment, that.attachment)
                .append(attachmentOriginalName, that.attachmentOriginalName)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder takes the initial odd number first and the multiplier second, so the
        // total starts at 17 and each append does total = total * 37 + hash of the value, null
        // adding 0; three null fields give 17 * 37 * 37 * 37 = 861101.
        int hashSeed = 37;
        int hashOdd = 17;
        return new HashCodeBuilder(hashOdd, hashSeed)
                .append(StringUtils.trim(attachmentType))
                .append(StringUtils.trim(attachment))
                .append(StringUtils.trim(attachmentOriginalName))
                .toHashCode();

    }

    /**
     * Uses no field of this instance; each row becomes a new RequestMedia. No match gives an empty
     * list, never null.
     */
    public ArrayList<RequestMedia> getRequestMediaData(long request_mapid){
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String strSql = "";
        ArrayList<RequestMedia> listMedia = new ArrayList<>();
        try {

            strSql = "select * from request_media where request_map_id="+request_mapid;
            Cursor cr = db.rawQuery(strSql, null);
            // An empty result makes moveToFirst return false, skipping the loop.
            if(cr.moveToFirst()) {
                do {
                    RequestMedia requestMedia = new RequestMedia();

                    // Column names differ from field names: media_server_id feeds mediaId,
                    // media_name the attachment, media_type the attachment type and
                    // media_server_name the original name, so a schema rename must be changed
                    // here.
                    requestMedia.setMediaId(cr.getString(cr.getColumnIndex("media_server_id")));
                    requestMedia.setAttachment(cr.getString(cr.getColumnIndex("media_name")));
                    requestMedia.setAttachmentType(cr.getString(cr.getColumnIndex("media_type")));
                    requestMedia.setAttachmentOriginalName(cr.getString(cr.getColumnIndex("media_server_name")));
                    requestMedia.setRequestId(cr.getString(cr.getColumnIndex("request_id")));
                    requestMedia.setRequestNo(cr.getString(cr.getColumnIndex("request_no")));
                    requestMedia.setRequestDeviceUniqueId(cr.getString(cr.getColumnIndex("request_device_unique_id")));
                    requestMedia.setRequestMapId(cr.getLong(cr.getColumnIndex("request_map_id")));
                    requestMedia.setPath(cr.getString(cr.getColumnIndex("path")));
                    requestMedia.setIsSync(cr.getString(cr.getColumnIndex("is_sync")));
                    requestMedia.setIsNew(cr.getString(cr.getColumnIndex("is_new")));
                    requestMedia.setIsDeleted(cr.getString(cr.getColumnIndex("is_deleted")));
                    requestMedia.setIsUpdated(cr.getString(cr.getColumnIndex("is_updated")));
                    // mediaServerID, mediaStatus and isDraft get no column here and stay null in
                    // loaded objects.
                    requestMedia.setUploadStatus(cr.getString(cr.getColumnIndex("upload_status")));
                    listMedia.add(requestMedia);
                }while (cr.moveToNext());
            }

                cr.close();
            } catch(Exception e){
                // The error is only printed; rows added before it remain in the returned list.
                e.printStackTrace();
            } finally{
                DatabaseManager.getInstance().closeDatabase();
            }

            return listMedia;
        }

        public String getUploadStatus() {
            return uploadStatus;
        }

        public void setUploadStatus(String uploadStatus) {
            this.uploadStatus = uploadStatus;
        }

        public String getIsDraft() {
            return isDraft;
        }

        public void setIsDraft(String isDraft) {
            this.isDraft = isDraft;
        }

    public String getMediaServerID() {
        return mediaServerID;
    }

    public void setMediaServerID(String mediaServerID) {
        this.mediaServerID = mediaServerID;
    }
}
