/*
 * Carries one incident media attachment between the local incidentMedia table and an upload
 * request. getUnsyncIncidentMedias turns the rows of a query, such as unsyncSQL, into AMedia
 * objects; it fills them with session values from AppUtils and a file path built from the media
 * type. getMediaParams turns one object into a request parameter map, and updateMediaUploadStatus
 * clears the row's sync flags. getUpdatedAttachments serializes an incident's live attachments as
 * a JSON array. Each database method opens through DatabaseManager and closes in its finally
 * block.
 */
package com.zenrano.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.zenrano.config.AppConstants;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.util.AppUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AMedia extends Entity implements Serializable {
    private static final long serialVersionUID = 1L;
    private String access_token;
    private String stadium_id;
    private String device_id;
    private String my_device_id;
    private String device_name;
    private String incident_id;
    private String media_id;
    private String media_type;
    private String media_name;
    private String media_original_name;
    private String path;
    private String event_id;

    private String current_device_date;
    private String isSync;
    private String isDeleted;
    private String isFailed;
    private String isNew;
    private String deviceUniqID;
    public String isCreated;
    private String incidentMapId;

    //not needed to send api
    public int isSyncInProgress = 0;
    /**
     * Size in bytes of the file at path, read with File.length, which gives 0 when the file does
     * not exist.
     */
    public long totalSize = 0;

    public String created_by_id;
	public String created_by;
    
    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getStadium_id() {
        return stadium_id;
    }

    public void setStadium_id(String stadium_id) {
        this.stadium_id = stadium_id;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getMy_device_id() {
        return my_device_id;
    }

    public void setMy_device_id(String my_device_id) {
        this.my_device_id = my_device_id;
    }

    public String getDevice_name() {
        return device_name;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public String getIncident_id() {
        return incident_id;
    }

    public void setIncident_id(String incident_id) {
        this.incident_id = incident_id;
    }

    public String getMedia_id() {
        return media_id;
    }

    public void setMedia_id(String media_id) {
        this.media_id = media_id;
    }

    public String getMedia_type() {
        return media_type;
    }

    public void setMedia_type(String media_type) {
        this.media_type = media_type;
    }

    public String getMedia_name() {
        return media_name;
    }

    public void setMedia_name(String media_name) {
        this.media_name = media_name;
    }

    public String getEvent_id() {
        return event_id;
    }

    public void setEvent_id(String event_id) {
        this.event_id = event_id;
    }

    public String getCurrent_device_date() {
        return current_device_date;
    }

    public void setCurrent_device_date(String current_device_date) {
        this.current_device_date = current_device_date;
    }

    public String getIsSync() {
        return isSync;
    }

    public void setIsSync(String isSync) {
        this.isSync = isSync;
    }

    public String getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(String isDeleted) {
        this.isDeleted = isDeleted;
    }

    public String getIsFailed() {
        return isFailed;
    }

    public void setIsFailed(String isFailed) {
        this.isFailed = isFailed;
    }

    public String getIsUploaded() {
        return isUploaded;
    }

    public void setIsUploaded(String isUploaded) {
        this.isUploaded = isUploaded;
    }

    private String isUploaded;

    public String getIsNew() {
        return isNew;
    }

    public void setIsNew(String isNew) {
        this.isNew = isNew;
    }

    public String getDeviceUniqID() {
        return deviceUniqID;
    }

    public void setDeviceUniqID(String deviceUniqID) {
        this.deviceUniqID = deviceUniqID;
    }

    public String getIncidentMapId() {
        return incidentMapId;
    }

    public void setIncidentMapId(String incidentMapId) {
        this.incidentMapId = incidentMapId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getIsCreated() {
        return isCreated;
    }

    public void setIsCreated(String isCreated) {
        this.isCreated = isCreated;
    }

    public String getCreated_by_id() {
		return created_by_id;
	}

	public void setCreated_by_id(String created_by_id) {
		this.created_by_id = created_by_id;
	}

	public String getCreated_by() {
		return created_by;
	}

	public void setCreated_by(String created_by) {
		this.created_by = created_by;
	}

	public String getMedia_original_name() {
        return media_original_name;
    }

    public void setMedia_original_name(String media_original_name) {
        this.media_original_name = media_original_name;
    }

	@Override
	public String getKey() {
		return media_id;
	}

	@Override
	public String getValue() {
		return media_name;
	}

	/**
	 * Selection is not stored. It is whatever AppUtils.hasValidDate reports for media_name, so the
	 * argument passed to setSelected has no effect.
	 */
	@Override
	public boolean getSelected() {
		if (AppUtils.hasValidDate(media_name)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void setSelected(boolean _selected) {

	}
	
	/**
	 * Runs mQry as given and maps each result row to an AMedia, so the query must return the
	 * columns read below, including incident_map_id, incident_no and device_incident_uniq_id.
	 * Token, stadium, device and date come from AppUtils at call time, and the event id is looked
	 * up per row from incident_map_id. An exception stops the loop but keeps the items built so
	 * far, and it is only printed.
	 */
	public static ArrayList<AMedia> getUnsyncIncidentMedias(final Context mContext, String mQry) {
		ArrayList<AMedia> mMedias = new ArrayList<AMedia>();
		Cursor cur = null;
		try {
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			cur = db.rawQuery(mQry, null);
			// moveToFirst is called before the count check, so the do-while starts on the first
			// row and runs once per row.
			cur.moveToFirst();
			if (cur.getCount() > 0) {
				do {
					AMedia mMedia = new AMedia();
					mMedia.setAccess_token(AppUtils.getAccessToken(mContext));
					mMedia.setStadium_id(AppUtils.getStadiumId(mContext));
					mMedia.setDevice_id(AppUtils.getDeviceServerId(mContext));
					mMedia.setDevice_name(AppUtils.getDeviceName(mContext));
					mMedia.setEvent_id(AppUtils.getEventsForIncident(cur.getString(cur.getColumnIndex("incident_map_id"))));
					// device_id and my_device_id both take the device's server id.
					mMedia.setMy_device_id(AppUtils.getDeviceServerId(mContext));
					mMedia.setMedia_id(cur.getString(cur.getColumnIndex("media_id")));
					mMedia.setIncident_id(cur.getString(cur.getColumnIndex("incident_no")));
					mMedia.setMedia_type(cur.getString(cur.getColumnIndex("attachment_type")));
					mMedia.setMedia_name(cur.getString(cur.getColumnIndex("attachment")));
					mMedia.setMedia_original_name(cur.getString(cur.getColumnIndex("attachment_original_name")));
					mMedia.setCurrent_device_date(AppUtils.currentDateTime());
					mMedia.setIsNew(cur.getString(cur.getColumnIndex("is_new")));
					mMedia.setIsSync(cur.getString(cur.getColumnIndex("is_syn")));
					mMedia.setIsDeleted(cur.getString(cur.getColumnIndex("is_deleted")));
					mMedia.setIsFailed(cur.getString(cur.getColumnIndex("is_deleted")));
					mMedia.setDeviceUniqID(cur.getString(cur.getColumnIndex("device_incident_uniq_id")));
					mMedia.setIncidentMapId(cur.getString(cur.getColumnIndex("incident_map_id")));
					mMedia.setIsCreated(cur.getString(cur.getColumnIndex("is_created")));
					mMedia.setCreated_by_id(cur.getString(cur.getColumnIndex("created_by_id")));
					mMedia.setCreated_by(cur.getString(cur.getColumnIndex("created_by")));

					// The path is the media directory for the type followed by the stored file
					// name, with the type matched ignoring case. For type "image" and name
					// "a.jpg", the path is AppConstants.imagesDir followed by "a.jpg".
					if (mMedia.getMedia_type().equalsIgnoreCase("audio")) {
						mMedia.setPath(AppConstants.audioDir + mMedia.getMedia_name());
					} else if (mMedia.getMedia_type().equalsIgnoreCase("image")) {
						mMedia.setPath(AppConstants.imagesDir + mMedia.getMedia_name());
					} else if (mMedia.getMedia_type().equalsIgnoreCase("video")) {
						mMedia.setPath(AppConstants.videosDir + mMedia.getMedia_name());
					}
					long fileSizeInBytes = new File(mMedia.getPath()).length();
					mMedia.totalSize = fileSizeInBytes;
					mMedias.add(mMedia);
				} while (cur.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
			DatabaseManager.getInstance().closeDatabase();
		}
		if (mMedias.size() > 0) {
			mMedias.get(0).isSyncInProgress = 1;
		}
		return mMedias;
	}

	/**
	 * Copies the request fields into a string map, sending media_type under the key "type" and
	 * media_name under "file_name". path, the sync flags and totalSize are left out, and null
	 * fields go in as null values.
	 */
	public static Map<String, String> getMediaParams(AMedia mMedia) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("access_token", mMedia.getAccess_token());
		params.put("current_device_date", mMedia.getCurrent_device_date());
		params.put("stadium_id", mMedia.getStadium_id());
		params.put("device_id", mMedia.getDevice_id());
		params.put("my_device_id", mMedia.getMy_device_id());
		params.put("device_name", mMedia.getDevice_name());
		params.put("incident_id", mMedia.getIncident_id());
		params.put("media_id", mMedia.getMedia_id());
		params.put("type", mMedia.getMedia_type());
		params.put("file_name", mMedia.getMedia_name());
		params.put("event_id", mMedia.getEvent_id());
		params.put("is_created", mMedia.getIsCreated());
		params.put("created_by_id", mMedia.getCreated_by_id());
		params.put("created_by", mMedia.getCreated_by());
		return params;
	}

	/**
	 * Sets is_syn, is_new and is_created to "0" on every incidentMedia row with this media_id.
	 * This takes the row out of unsyncSQL (is_syn=1) and lets AIncident.deleteMappingData remove
	 * it (is_new=0). Only an SQLiteException is caught.
	 */
	public static void updateMediaUploadStatus(final Context mContext, AMedia mMedia) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			ContentValues cv = new ContentValues();
			cv.put("is_syn", "0");
			cv.put("is_new", "0");
			cv.put("is_created", "0");
			db.update("incidentMedia", cv, "media_id=\"" + mMedia.getMedia_id() + "\"", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/*
	 * return incident medias as json
	 */
	public String getUpdatedAttachments(String _incMapId) {
		// Builds a JSON array with one object per matching row whose is_deleted is "0". Each
		// object carries the server id under "id", plus the type, file name and original name. The
		// query keeps only upload_status=0 rows with non-empty type, incident_no, attachment and
		// is_deleted. With no matching row the result is "[]".
		JSONArray allMedias = new JSONArray();
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String mQry = "select attachment_type, attachment, is_deleted, server_media_id, attachment_original_name, incident_no from incidentMedia where incident_map_id="+ _incMapId
				+ " and attachment_type !='' and attachment_type IS NOT NULL and incident_no !='' and incident_no IS NOT NULL and attachment !=''"
				+ " and attachment IS NOT NULL and is_deleted !='' and is_deleted IS NOT NULL and upload_status=0";
		Cursor cur = db.rawQuery(mQry, null);
		try {
			if (cur.moveToFirst()) {
				do {
					JSONObject objMedia = new JSONObject();
					// Rows with any is_deleted value other than "0" pass the query but are left
					// out here.
					if (cur.getString(cur.getColumnIndex("is_deleted")).equalsIgnoreCase("0")) {
						objMedia.put("id", cur.getString(cur.getColumnIndex("server_media_id")));
						objMedia.put("attachment_type", cur.getString(cur.getColumnIndex("attachment_type")));
						objMedia.put("attachment", cur.getString(cur.getColumnIndex("attachment")));
						objMedia.put("attachment_original_name", cur.getString(cur.getColumnIndex("attachment_original_name")));
						allMedias.put(objMedia);
					}
				} while (cur.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cur.close();
			DatabaseManager.getInstance().closeDatabase();
		}
		return allMedias.toString();
	}

	/**
	 * Selects unsynced, undeleted, not-yet-uploaded media of incidents that are not drafts. The
	 * join on incident_map_id = _id gives each row the incident columns, such as
	 * device_incident_uniq_id, that getUnsyncIncidentMedias reads.
	 */
	public static final String unsyncSQL = "select * from incidentMedia IM "
			+ "JOIN incidents AS I ON IM.incident_map_id=I._id "
			+ "where IM.is_syn=1 and IM.is_deleted=0 and IM.upload_status=0 and I.is_draft!='1'";
}
