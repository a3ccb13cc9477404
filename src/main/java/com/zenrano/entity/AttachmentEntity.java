/*
 * Models one media attachment (image, video or audio) of an incident and maps it to and from rows
 * of the incidentMedia SQLite table. Factory methods build entities from a file path and string
 * flags. getAttachments reads the non-deleted rows of one map id and returns them grouped as
 * images, then videos, then audios. addAttachmentToList and getRefreshedDataList keep a list in
 * that grouped order and mark each group's first item with start index 1 whenever a group's head
 * can change. Writes go through saveMedia or saveMediaInLocal, which store only entities whose
 * media id is "-1", and every database method opens the shared DatabaseManager and closes it in a
 * finally block.
 */
package com.zenrano.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zenrano.database2.DatabaseManager;
import com.zenrano.helpers.Placeholder;
import com.zenrano.util.TrimmedEqualsBuilder;
import com.zenrano.config.AppConstants;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class AttachmentEntity implements Serializable {

    /**
     * Not set anywhere in this class, but it takes part in equals and hashCode.
     */
    public int orderValue;
    private String type, name, mediaId, path, signedBy;
    private int startIndex = 0;
    private boolean isServerImage = false;
    /**
     * Flag fields held as ints; the factories fill is_sync and is_new by parsing strings with
     * Integer.parseInt.
     */
    private int is_sync, is_new, is_deleted, is_updated;
    private String signatureDisclaimer, incidentNo, deviceInciUniqId, inciMapID;
    private String serverMediaID, uploadStatus, originalName;
    private int isCreated;
    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * A fresh random UUID for each new instance. getContentValues never writes it, and equals and
     * hashCode leave it out, so two equal entities can carry different ids; a deserialized copy
     * keeps the serialized value.
     */
    private String uniqueId = UUID.randomUUID().toString();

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

    public String getSignedBy() {
        return signedBy;
    }

    public void setSignedBy(String signedBy) {
        this.signedBy = signedBy;
    }

    public boolean isServerImage() {
        return isServerImage;
    }

    public void setServerImage(boolean serverImage) {
        isServerImage = serverImage;
    }

    public int getIs_sync() {
        return is_sync;
    }

    public void setIs_sync(int is_sync) {
        this.is_sync = is_sync;
    }

    public int getIs_new() {
        return is_new;
    }

    public void setIs_new(int is_new) {
        this.is_new = is_new;
    }

    public int getIs_deleted() {
        return is_deleted;
    }

    public void setIs_deleted(int is_deleted) {
        this.is_deleted = is_deleted;
    }

    public int getIs_updated() {
        return is_updated;
    }

    public void setIs_updated(int is_updated) {
        this.is_updated = is_updated;
    }

    public String getIncidentNo() {
        return incidentNo;
    }

    public void setIncidentNo(String incidentNo) {
        this.incidentNo = incidentNo;
    }

    public String getDeviceInciUniqId() {
        return deviceInciUniqId;
    }

    /**
     * Never returns null: a null disclaimer comes back as the empty string.
     */
    public String getSignatureDisclaimer() {

        if (signatureDisclaimer == null) {
            return "";
        } else {
            return signatureDisclaimer;
        }
    }

    public void setSignatureDisclaimer(String signatureDisclaimer) {
        this.signatureDisclaimer = signatureDisclaimer;
    }


    public void setDeviceInciUniqId(String deviceInciUniqId) {
        this.deviceInciUniqId = deviceInciUniqId;
    }

    public String getInciMapID() {
        return inciMapID;
    }

    public void setInciMapID(String inciMapID) {
        this.inciMapID = inciMapID;
    }

    public int getIsCreated() {
        return isCreated;
    }

    public void setIsCreated(int isCreated) {
        this.isCreated = isCreated;
    }

    public String getServerMediaID() {
        return serverMediaID;
    }

    public void setServerMediaID(String serverMediaID) {
        this.serverMediaID = serverMediaID;
    }

    public String getUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(String uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public String getCreatedById() {
        return createdById;
    }

    public void setCreatedById(String createdById) {
        this.createdById = createdById;
    }

    private String createdById;

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    private String createdBy;

    /**
     * Builds an entity for the file at path and sets its start index to 0 and its upload status to
     * "0". The name is the last path element from File.getName, and the original name falls back
     * to that name when attachmentOriginalName is null or empty. For example, path "/x/a.jpg" with
     * original name "" gives both name and original name "a.jpg". is_sync and is_new must be
     * decimal integer strings, because Integer.parseInt throws NumberFormatException for null or
     * any other text; a null path throws NullPointerException from the File constructor.
     */
    public static AttachmentEntity getAttachment(String mediaId, String path,
                                                 String type, String deviceInciUniqId, String incidentNo,
                                                 String inciMapID, String is_sync, String is_new, String attachmentOriginalName) {

        AttachmentEntity entity = new AttachmentEntity();
        File file = new File(path);
        entity.setMediaId(mediaId);
        entity.setName(file.getName());

        if (TextUtils.isEmpty(attachmentOriginalName)) {

            entity.setOriginalName(file.getName());

        } else {

            entity.setOriginalName(attachmentOriginalName);
        }

        entity.setPath(path);
        entity.setType(type);
        entity.setStartIndex(0);

        entity.setIncidentNo(incidentNo);
        entity.setDeviceInciUniqId(deviceInciUniqId);

        entity.setInciMapID(inciMapID);
        entity.setIs_sync(Integer.parseInt(is_sync));
        entity.setIs_new(Integer.parseInt(is_new));

        entity.setUploadStatus("0");

        return entity;
    }

    /**
     * Delegates to the nine-argument factory and then adds the creator fields, so the same parsing
     * rules and defaults apply.
     */
    public static AttachmentEntity getAttachment(String mediaId, String path,
                                                 String type, String deviceInciUniqId, String incidentNo,
                                                 String inciMapID, String is_sync, String is_new, int isCreated, String attachmentOriginalName,
                                                 String createdById, String createdBy) {

        AttachmentEntity entity = getAttachment(mediaId, path, type, deviceInciUniqId, incidentNo,
                inciMapID, is_sync, is_new, attachmentOriginalName);

        entity.setIsCreated(isCreated);
        entity.setCreatedById(createdById);
        entity.setCreatedBy(createdBy);
        return entity;
    }

    /**
     * Writes each entity whose media id equals "-1", ignoring case, with SQLite replace, which
     * inserts a row or replaces one on a key conflict; all other entities are skipped. An
     * exception from any item, such as a null media id, is printed and ends the loop, so later
     * items are not written.
     */
    public static void saveMedia(ArrayList<AttachmentEntity> mediaList) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            for (int x = 0; x < mediaList.size(); x++) {
                if (mediaList.get(x).getMediaId().equalsIgnoreCase("-1")) {
                    database.replace("incidentMedia", null, getContentValues(mediaList.get(x)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Builds the row for a new attachment. Type, file name, incident ids, sync flag and creator
     * fields come from the entity. server_media_id is a single space, and is_deleted, is_updated,
     * is_new and upload_status are fixed at 0, 0, 1 and 0 whatever the entity holds. No media_id
     * column is put, and the path is stored only as its file name; getAttachments rebuilds the
     * full path from the directory for the type.
     */
    public static ContentValues getContentValues(AttachmentEntity entity) {
        ContentValues values = new ContentValues();
        values.put("attachment_type", entity.getType());

        values.put("server_media_id", " ");
        values.put("attachment", entity.getName());
        values.put("incident_no", entity.getIncidentNo());
        values.put("device_incident_uniq_id", entity.getDeviceInciUniqId());
        values.put("incident_map_id", entity.getInciMapID());
        values.put("is_syn", entity.getIs_sync());
        values.put("is_deleted", "0");
        values.put("is_updated", "0");
        values.put("is_new", "1");
        values.put("upload_status", "0");
        values.put("is_created", entity.getIsCreated()); //created is set who is creating this attachment
        values.put("created_by_id", entity.getCreatedById()); //created by id is set who is creating this attachment
        values.put("created_by", entity.getCreatedBy()); //created by is set who is creating this attachment
        values.put("attachment_original_name", entity.getOriginalName());
        return values;

    }

    /**
     * Sets the same map id on every element in place and returns the list that was passed in, not
     * a copy.
     */
    public static ArrayList<AttachmentEntity> updateInciMapId(String inciMapID, ArrayList<AttachmentEntity> list) {
        for (int x = 0; x < list.size(); x++) {
            list.get(x).setInciMapID(inciMapID);
        }

        return list;

    }

    /**
     * Returns the non-deleted rows of one incident map id, grouped as images, videos, audios. Rows
     * whose attachment_type matches none of the three, compared ignoring case, are skipped. On any
     * exception the stack trace is printed and whatever alldata holds is returned; the database is
     * closed in every case.
     */
    public static ArrayList<AttachmentEntity> getAttachments(long incidentMapID) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        ArrayList<AttachmentEntity> images = new ArrayList<>();
        ArrayList<AttachmentEntity> videos = new ArrayList<>();
        ArrayList<AttachmentEntity> audios = new ArrayList<>();
        ArrayList<AttachmentEntity> alldata = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = database.rawQuery("select * from incidentMedia where is_deleted = 0 AND incident_map_id=" + incidentMapID, null);
            // The getCount check that follows keeps the do-while from reading column values when
            // the result has no rows.
            cursor.moveToFirst();

            if (cursor.getCount() > 0) {
                do {
                    String mediaId = cursor.getString(cursor.getColumnIndex("media_id"));
                    String is_sync = cursor.getString(cursor.getColumnIndex("is_syn"));
                    String is_new = cursor.getString(cursor.getColumnIndex("is_new"));
                    // A null is_created reads as "0", which Integer.valueOf parses below.
                    String isCreated = cursor.isNull(cursor.getColumnIndex("is_created")) ? "0" : cursor.getString(cursor.getColumnIndex("is_created"));
                    String serverMediaID = cursor.getString(cursor.getColumnIndex("server_media_id"));
                    String incidentNo = cursor.getString(cursor.getColumnIndex("incident_no"));
                    String deviceIncidentUniqId = cursor.getString(cursor.getColumnIndex("device_incident_uniq_id"));
                    String uploadStatus = cursor.getString(cursor.getColumnIndex("upload_status"));
                    String attachmentOriginalName = cursor.getString(cursor.getColumnIndex("attachment_original_name"));
                    String createdById = cursor.getString(cursor.getColumnIndex("created_by_id"));
                    String createdBy = cursor.getString(cursor.getColumnIndex("created_by"));
                    if (cursor.getString(cursor.getColumnIndex("attachment_type")).equalsIgnoreCase("audio")) {
                        // The full path is the audio directory constant plus the stored file name.
                        // incidentMapID is passed as its decimal string, so every entity's map id
                        // matches the queried one. The factory's parsing of is_syn and is_new
                        // applies here as well.
                        AttachmentEntity entity = getAttachment(mediaId, AppConstants.audioDir + cursor.getString(cursor.getColumnIndex("attachment")), "audio",
                                deviceIncidentUniqId, incidentNo, incidentMapID + "", is_sync, is_new, attachmentOriginalName);
                        // A non-numeric is_created throws here. The catch then returns
                        // only what was already added to alldata, which is empty at this point in
                        // the loop.
                        entity.setIsCreated(Integer.valueOf(isCreated));
                        entity.setServerMediaID(serverMediaID);
                        entity.setUploadStatus(uploadStatus);
                        entity.setCreatedById(createdById);
                        entity.setCreatedBy(createdBy);
                        audios.add(entity);
                    }

                    // Each type check reads attachment_type again; a row matches at most one of
                    // the three because the literals differ.
                    if (cursor.getString(cursor.getColumnIndex("attachment_type")).equalsIgnoreCase("image")) {
                        AttachmentEntity entity = getAttachment(mediaId, AppConstants.imagesDir + cursor.getString(cursor.getColumnIndex("attachment")), "image",
                                deviceIncidentUniqId, incidentNo, incidentMapID + "", is_sync, is_new, attachmentOriginalName);
                        entity.setIsCreated(Integer.valueOf(isCreated));
                        entity.setServerMediaID(serverMediaID);
                        entity.setUploadStatus(uploadStatus);
                        entity.setCreatedById(createdById);
                        entity.setCreatedBy(createdBy);
                        images.add(entity);
                    }

                    if (cursor.getString(cursor.getColumnIndex("attachment_type")).equalsIgnoreCase("video")) {
                        AttachmentEntity entity = getAttachment(mediaId, AppConstants.videosDir + cursor.getString(cursor.getColumnIndex("attachment")), "video",
                                deviceIncidentUniqId, incidentNo, incidentMapID + "", is_sync, is_new, attachmentOriginalName);
                        entity.setIsCreated(Integer.valueOf(isCreated));
                        entity.setServerMediaID(serverMediaID);
                        entity.setUploadStatus(uploadStatus);
                        entity.setCreatedById(createdById);
                        entity.setCreatedBy(createdBy);
                        videos.add(entity);
                    }
                } while (cursor.moveToNext());

            }
            // Closing here ends use of the cursor before grouping; the finally block closes it
            // again when it is non-null.
            cursor.close();
            // images, then videos, then audios; the first item of each group gets start index 1
            if (images.size() > 0) {

                // Example: rows image, audio, image give images [i1, i2] and audios [a1]; i1 and
                // a1 get start index 1, and alldata becomes [i1, i2, a1].
                images.get(0).setStartIndex(1);

                alldata.addAll(images);
            }

            if (videos.size() > 0) {
                videos.get(0).setStartIndex(1);

                alldata.addAll(videos);
            }

            if (audios.size() > 0) {
                audios.get(0).setStartIndex(1);
                alldata.addAll(audios);
            }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            // Clearing the group lists leaves alldata intact, because addAll copied the entity
            // references into it.
            images.clear();
            audios.clear();
            videos.clear();
            if (cursor != null) {
                cursor.close();
            }
            DatabaseManager.getInstance().closeDatabase();
            Placeholder.placeholder();
        }


        return alldata;
    }

    /**
     * Inserts newEntity at the end of its type group, assuming list is already ordered images,
     * videos, audios, and returns the same list. Positions come from the per-type counts: an image
     * goes after all images, a video after images and videos, and an audio after all three groups.
     * Example: counts 2, 1, 1 put a new video at index 3, before the audio. Start index 1 is set
     * only when the entity's group was empty, and a type other than the three leaves the list
     * unchanged.
     */
    public static ArrayList<AttachmentEntity> addAttachmentToList(ArrayList<AttachmentEntity> list, AttachmentEntity newEntity) {
        int listImageCount = getListTypeCount(list, "image");
        int listVideoCount = getListTypeCount(list, "video");
        int listAudioCount = getListTypeCount(list, "audio");

        if (newEntity.getType().equalsIgnoreCase("image")) {
            if (listImageCount == 0) {
                newEntity.setStartIndex(1);
            }
            list.add(listImageCount, newEntity);
        } else if (newEntity.getType().equalsIgnoreCase("video")) {
            if (listVideoCount == 0) {
                newEntity.setStartIndex(1);
            }
            list.add(listImageCount + listVideoCount, newEntity);
        } else if (newEntity.getType().equalsIgnoreCase("audio")) {
            if (listAudioCount == 0) {
                newEntity.setStartIndex(1);
            }
            list.add(listImageCount + listVideoCount + listAudioCount, newEntity);
        }
        return list;
    }

    /**
     * Counts the elements whose type equals the given type, ignoring case, whatever that type is.
     * An element with a null type throws NullPointerException, because equalsIgnoreCase is called
     * on it.
     */
    public static int getListTypeCount(ArrayList<AttachmentEntity> list, String type) {
        int listImageCount = 0;
        for (int x = 0; x < list.size(); x++) {
            if (list.get(x).getType().equalsIgnoreCase(type)) {
                ++listImageCount;
            }
        }
        return listImageCount;
    }

    /**
     * Returns a new list of the matching elements in their original order. If an exception occurs
     * partway, it is printed and the elements gathered so far are returned.
     */
    public static ArrayList<AttachmentEntity> getDataListByType(ArrayList<AttachmentEntity> list, String type) {
        ArrayList<AttachmentEntity> listNew = new ArrayList<>();
        try {
            for (int x = 0; x < list.size(); x++) {
                if (list.get(x).getType().equalsIgnoreCase(type)) {
                    listNew.add(list.get(x));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return listNew;
    }

    /**
     * Sets is_updated to 1 on every incidentMedia row of the map id, deleted or not. Failures are
     * printed, and the database is still closed.
     */
    public static void updateAttachments(long incidentMapID) {

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("is_updated", "1");
            database.update("incidentMedia", values, "incident_map_id=" + incidentMapID, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }


    }

    /**
     * Compares fifteen fields, the same ones hashCode uses. It ignores uniqueId, isCreated,
     * serverMediaID, uploadStatus, originalName, signatureDisclaimer and the creator fields.
     * Because startIndex is compared, an entity whose start index has changed no longer equals a
     * copy taken earlier, which affects list.remove in getRefreshedDataList.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AttachmentEntity that = (AttachmentEntity) o;

        return new TrimmedEqualsBuilder()
                .append(startIndex, that.startIndex)
                .append(isServerImage, that.isServerImage)
                .append(is_sync, that.is_sync)
                .append(is_new, that.is_new)
                .append(is_deleted, that.is_deleted)
                .append(is_updated, that.is_updated)
                .append(orderValue, that.orderValue)
                .append(type, that.type)
                .append(name, that.name)
                .append(mediaId, that.mediaId)
                .append(path, that.path)
                .append(signedBy, that.signedBy)
                .append(incidentNo, that.incidentNo)
                .append(deviceInciUniqId, that.deviceInciUniqId)
                .append(inciMapID, that.inciMapID)
                .isEqual();
    }

    /**
     * Hashes the same fields that equals compares, using 17 and 37 as HashCodeBuilder's seed and
     * multiplier.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(type)
                .append(name)
                .append(mediaId)
                .append(path)
                .append(signedBy)
                .append(startIndex)
                .append(isServerImage)
                .append(is_sync)
                .append(is_new)
                .append(is_deleted)
                .append(is_updated)
                .append(incidentNo)
                .append(deviceInciUniqId)
                .append(inciMapID)
                .append(orderValue)
                .toHashCode();
    }

    /**
     * Same filtering and error handling as saveMedia, but the rows come from
     * getContentValuesForLocal and so carry upload_status 1.
     */
    public static void saveMediaInLocal(ArrayList<AttachmentEntity> mediaList) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            for (int x = 0; x < mediaList.size(); x++) {
                if (mediaList.get(x).getMediaId().equalsIgnoreCase("-1")) {
                    database.replace("incidentMedia", null, getContentValuesForLocal(mediaList.get(x)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Differs from getContentValues in three ways: attachment_original_name takes the file name
     * rather than getOriginalName, upload_status is "1", and is_created, created_by_id and
     * created_by are not put.
     */
    public static ContentValues getContentValuesForLocal(AttachmentEntity entity) {
        ContentValues values = new ContentValues();
        values.put("attachment_type", entity.getType());

        values.put("server_media_id", " ");
        values.put("attachment", entity.getName());
        values.put("attachment_original_name", entity.getName());
        values.put("incident_no", entity.getIncidentNo());
        values.put("device_incident_uniq_id", entity.getDeviceInciUniqId());
        values.put("incident_map_id", entity.getInciMapID());
        values.put("is_syn", entity.getIs_sync());
        values.put("is_deleted", "0");
        values.put("is_updated", "0");
        values.put("is_new", "1");
        values.put("upload_status", "1");
        return values;

    }

    /**
     * Resets upload_status from 1 to 0 only on rows of this map id that currently hold 1, the
     * status that saveMediaInLocal writes.
     */
    public static void updateAttachmentsInLocal(long incidentMapID) {

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("upload_status", "0");
            database.update("incidentMedia", values, "incident_map_id=" + incidentMapID + " AND upload_status=1", null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }


    }

    /**
     * Same as the nine-argument getAttachment except that there is no original-name handling and
     * the upload status stays null. The same parsing rules for is_sync and is_new apply, and a
     * null path throws.
     */
    public static AttachmentEntity getAttachmentIncidentShortForm(String mediaId, String path,
                                                                  String type, String deviceInciUniqId, String incidentNo,
                                                                  String inciMapID, String is_sync, String is_new) {


        AttachmentEntity entity = new AttachmentEntity();
        File file = new File(path);
        entity.setMediaId(mediaId);
        entity.setName(file.getName());
        entity.setPath(path);
        entity.setType(type);
        entity.setStartIndex(0);

        entity.setIncidentNo(incidentNo);
        entity.setDeviceInciUniqId(deviceInciUniqId);

        entity.setInciMapID(inciMapID);
        entity.setIs_sync(Integer.parseInt(is_sync));
        entity.setIs_new(Integer.parseInt(is_new));


        return entity;


    }

    /**
     * Removes the first element that equals removeItem, then rebuilds the list in place as images,
     * videos, audios and sets start index 1 on the head of each non-empty group. Example: removing
     * i1 from images [i1, i2] makes i2 the head with start index 1. Elements of any other type are
     * dropped, and all other elements keep their start index. An exception is printed, and the
     * list passed in is returned.
     */
    public static ArrayList<AttachmentEntity> getRefreshedDataList(ArrayList<AttachmentEntity> list, AttachmentEntity removeItem) {
        try {


            list.remove(removeItem);
            ArrayList<AttachmentEntity> dataListImages = getDataListByType(list, "image");
            ArrayList<AttachmentEntity> dataListVideos = getDataListByType(list, "video");
            ArrayList<AttachmentEntity> dataListAudios = getDataListByType(list, "audio");
            list.clear();


            if (dataListImages.size() > 0) {
                dataListImages.get(0).setStartIndex(1);
                list.addAll(dataListImages);
            }

            if (dataListVideos.size() > 0) {
                dataListVideos.get(0).setStartIndex(1);
                list.addAll(dataListVideos);
            }

            if (dataListAudios.size() > 0) {
                dataListAudios.get(0).setStartIndex(1);
                list.addAll(dataListAudios);
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
        return list;
    }
}
