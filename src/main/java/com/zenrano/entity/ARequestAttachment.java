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

/**
 * The Class ARequestAttachment.
 */
public class ARequestAttachment extends Entity implements Serializable {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;
	
	/** The type. */
	private String type;
	
	/** The name. */
	private String name;
	
	/** The media id. */
	private String mediaId;
	
	/** The path. */
	private String path;
	
	/** The start index. */
	private int startIndex=0;
	/**
	 * Not set by getUnsyncRequestMedia.
	 */
	private String uploadStatus;
	
	/** The access_token. */
	private String access_token;
	
	/** The stadium id. */
	private String stadium_id;
	
	/** The device id. */
	private String device_id;
	
	/** The my device id. */
	private String my_device_id;
	/**
	 * Not set by getUnsyncRequestMedia.
	 */
	private String request_no;
	
	/** The current date. */
	private String current_date;
	
	/** The event id. */
	private String event_id;
	
	/** The _id. */
	private String _id;
	
	/** The is sync. */
	private String is_sync;
	
	/** The is new. */
	private String is_new;
	
	/** The is deleted. */
	private String is_deleted;
	
	/** The is failed. */
	private String is_failed;
	
	/** The is updated. */
	private String is_updated;
	
	/** The device uniq id. */
	private String device_uniq_id;
	
	/** The request map id. */
	private String request_map_id;
	
	/** The request id. */
	private String request_id;
	
	/** The device name. */
	private String device_name;
	
	/** The audio json. */
	private String audio_json;
	
	/** The audio_files_count. */
	private int audio_files_count;
	
	/** The image json. */
	private String image_json;
	
	/** The image_files_count. */
	private int image_files_count;
	
	/** The video json. */
	private String video_json;
	
	/** The video_files_count. */
	private int video_files_count;

	/** Set to 1 on the first entry of an unsynced media list. */
	public int isSyncInProgress = 0;
	/**
	 * Filled from the media_server_name column.
	 */
	private String mediaServerName;
	/**
	 * Not set by getUnsyncRequestMedia.
	 */
	private String media_server_id;
	/**
	 * Media still waiting to be sent. updateRequestMediaUploadStatus sets is_sync to 0, which
	 * drops a row from this query. Deleted and draft rows are always excluded.
	 */
	public static final String unsyncSQl ="select * from request_media where is_sync=1 and is_deleted=0 and is_draft!='1'";
	
	/**
	 * Gets the type.
	 *
	 * @return the type
	 */
	public String getType() {
		return type;
	}
	
	/**
	 * Sets the type.
	 *
	 * @param type the new type
	 */
	public void setType(String type) {
		this.type = type;
	}
	
	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Sets the name.
	 *
	 * @param name the new name
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Gets the media id.
	 *
	 * @return the media id
	 */
	public String getMediaId() {
		return mediaId;
	}
	
	/**
	 * Sets the media id.
	 *
	 * @param mediaId the new media id
	 */
	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}
	
	/**
	 * Gets the path.
	 *
	 * @return the path
	 */
	public String getPath() {
		return path;
	}
	
	/**
	 * Sets the path.
	 *
	 * @param path the new path
	 */
	public void setPath(String path) {
		this.path = path;
	}
	
	/**
	 * Gets the start index.
	 *
	 * @return the start index
	 */
	public int getStartIndex() {
		return startIndex;
	}
	
	/**
	 * Sets the start index.
	 *
	 * @param startIndex the new start index
	 */
	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}
	
	/**
	 * Gets the access_token.
	 *
	 * @return the access_token
	 */
	public String getAccess_token() {
		return access_token;
	}
	
	/**
	 * Sets the access_token.
	 *
	 * @param access_token the new access_token
	 */
	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}
	
	/**
	 * Gets the stadium id.
	 *
	 * @return the stadium id
	 */
	public String getStadium_id() {
		return stadium_id;
	}
	
	/**
	 * Sets the stadium id.
	 *
	 * @param stadium_id the new stadium id
	 */
	public void setStadium_id(String stadium_id) {
		this.stadium_id = stadium_id;
	}
	
	/**
	 * Gets the device id.
	 *
	 * @return the device id
	 */
	public String getDevice_id() {
		return device_id;
	}
	
	/**
	 * Sets the device id.
	 *
	 * @param device_id the new device id
	 */
	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}
	
	/**
	 * Gets the my device id.
	 *
	 * @return the my device id
	 */
	public String getMy_device_id() {
		return my_device_id;
	}
	
	/**
	 * Sets the my device id.
	 *
	 * @param my_device_id the new my device id
	 */
	public void setMy_device_id(String my_device_id) {
		this.my_device_id = my_device_id;
	}
	
	/**
	 * Gets the current date.
	 *
	 * @return the current date
	 */
	public String getCurrent_date() {
		return current_date;
	}
	
	/**
	 * Sets the current date.
	 *
	 * @param current_date the new current date
	 */
	public void setCurrent_date(String current_date) {
		this.current_date = current_date;
	}
	
	/**
	 * Gets the event id.
	 *
	 * @return the event id
	 */
	public String getEvent_id() {
		return event_id;
	}
	
	/**
	 * Sets the event id.
	 *
	 * @param event_id the new event id
	 */
	public void setEvent_id(String event_id) {
		this.event_id = event_id;
	}
	
	/**
	 * Gets the _id.
	 *
	 * @return the _id
	 */
	public String get_id() {
		return _id;
	}
	
	/**
	 * Sets the _id.
	 *
	 * @param _id the new _id
	 */
	public void set_id(String _id) {
		this._id = _id;
	}
	
	/**
	 * Gets the checks if is sync.
	 *
	 * @return the checks if is sync
	 */
	public String getIs_sync() {
		return is_sync;
	}
	
	/**
	 * Sets the checks if is sync.
	 *
	 * @param is_sync the new checks if is sync
	 */
	public void setIs_sync(String is_sync) {
		this.is_sync = is_sync;
	}
	
	/**
	 * Gets the checks if is new.
	 *
	 * @return the checks if is new
	 */
	public String getIs_new() {
		return is_new;
	}
	
	/**
	 * Sets the checks if is new.
	 *
	 * @param is_new the new checks if is new
	 */
	public void setIs_new(String is_new) {
		this.is_new = is_new;
	}
	
	/**
	 * Gets the checks if is deleted.
	 *
	 * @return the checks if is deleted
	 */
	public String getIs_deleted() {
		return is_deleted;
	}
	
	/**
	 * Sets the checks if is deleted.
	 *
	 * @param is_deleted the new checks if is deleted
	 */
	public void setIs_deleted(String is_deleted) {
		this.is_deleted = is_deleted;
	}
	
	/**
	 * Gets the checks if is failed.
	 *
	 * @return the checks if is failed
	 */
	public String getIs_failed() {
		return is_failed;
	}
	
	/**
	 * Sets the checks if is failed.
	 *
	 * @param is_failed the new checks if is failed
	 */
	public void setIs_failed(String is_failed) {
		this.is_failed = is_failed;
	}
	
	/**
	 * Gets the checks if is updated.
	 *
	 * @return the checks if is updated
	 */
	public String getIs_updated() {
		return is_updated;
	}
	
	/**
	 * Sets the checks if is updated.
	 *
	 * @param is_updated the new checks if is updated
	 */
	public void setIs_updated(String is_updated) {
		this.is_updated = is_updated;
	}
	
	/**
	 * Gets the device uniq id.
	 *
	 * @return the device uniq id
	 */
	public String getDevice_uniq_id() {
		return device_uniq_id;
	}
	
	/**
	 * Sets the device uniq id.
	 *
	 * @param device_uniq_id the new device uniq id
	 */
	public void setDevice_uniq_id(String device_uniq_id) {
		this.device_uniq_id = device_uniq_id;
	}
	
	/**
	 * Gets the request map id.
	 *
	 * @return the request map id
	 */
	public String getRequest_map_id() {
		return request_map_id;
	}
	
	/**
	 * Sets the request map id.
	 *
	 * @param request_map_id the new request map id
	 */
	public void setRequest_map_id(String request_map_id) {
		this.request_map_id = request_map_id;
	}
	
	/**
	 * Gets the request id.
	 *
	 * @return the request id
	 */
	public String getRequest_id() {
		return request_id;
	}
	
	/**
	 * Sets the request id.
	 *
	 * @param request_id the new request id
	 */
	public void setRequest_id(String request_id) {
		this.request_id = request_id;
	}
	
	/**
	 * Gets the device name.
	 *
	 * @return the device name
	 */
	public String getDevice_name() {
		return device_name;
	}
	
	/**
	 * Sets the device name.
	 *
	 * @param device_name the new device name
	 */
	public void setDevice_name(String device_name) {
		this.device_name = device_name;
	}
	
	/**
	 * Gets the audio json.
	 *
	 * @return the audio json
	 */
	public String getAudio_json() {
		return audio_json;
	}
	
	/**
	 * Sets the audio json.
	 *
	 * @param audio_json the new audio json
	 */
	public void setAudio_json(String audio_json) {
		this.audio_json = audio_json;
	}
	
	/**
	 * Gets the audio_files_count.
	 *
	 * @return the audio_files_count
	 */
	public int getAudio_files_count() {
		return audio_files_count;
	}
	
	/**
	 * Sets the audio_files_count.
	 *
	 * @param audio_files_count the new audio_files_count
	 */
	public void setAudio_files_count(int audio_files_count) {
		this.audio_files_count = audio_files_count;
	}
	
	/**
	 * Gets the image json.
	 *
	 * @return the image json
	 */
	public String getImage_json() {
		return image_json;
	}
	
	/**
	 * Sets the image json.
	 *
	 * @param image_json the new image json
	 */
	public void setImage_json(String image_json) {
		this.image_json = image_json;
	}
	
	/**
	 * Gets the image_files_count.
	 *
	 * @return the image_files_count
	 */
	public int getImage_files_count() {
		return image_files_count;
	}
	
	/**
	 * Sets the image_files_count.
	 *
	 * @param image_files_count the new image_files_count
	 */
	public void setImage_files_count(int image_files_count) {
		this.image_files_count = image_files_count;
	}
	
	/**
	 * Gets the video json.
	 *
	 * @return the video json
	 */
	public String getVideo_json() {
		return video_json;
	}
	
	/**
	 * Sets the video json.
	 *
	 * @param video_json the new video json
	 */
	public void setVideo_json(String video_json) {
		this.video_json = video_json;
	}
	
	/**
	 * Gets the video_files_count.
	 *
	 * @return the video_files_count
	 */
	public int getVideo_files_count() {
		return video_files_count;
	}
	
	/**
	 * Sets the video_files_count.
	 *
	 * @param video_files_count the new video_files_count
	 */
	public void setVideo_files_count(int video_files_count) {
		this.video_files_count = video_files_count;
	}

	/**
	 * @return the request_no
	 */
	public String getRequestNumber() {
		return request_no;
	}

	/**
	 * @param request_no the request_no to set
	 */
	public void setRequestNumber(String request_no) {
		this.request_no = request_no;
	}

	/**
	 * @return the media_server_id
	 */
	public String getMediaServerId() {
		return media_server_id;
	}

	/**
	 * @param media_server_id_ the media_server_id to set
	 */
	public void setMediaServerId(String media_server_id_) {
		this.media_server_id = media_server_id_;
	}

	/**
	 * @return the mediaServerName
	 */
	public String getMediaServerName() {
		return mediaServerName;
	}

	/**
	 * @param mediaServerName the mediaServerName to set
	 */
	public void setMediaServerName(String mediaServerName) {
		this.mediaServerName = mediaServerName;
	}

	@Override
	public String getKey() {
		return _id;
	}

	@Override
	public String getValue() {
		return name;
	}
	
	/**
	 * Delegates to AppUtils.hasValidDate on the media name.
	 */
	@Override
	public boolean getSelected() {
		if (AppUtils.hasValidDate(name))
			return true;
		return false;
	}
	
	@Override
	public void setSelected(boolean selected) {

	}
	/**
	 * Builds upload beans from the given query, which must return every column read below.
	 * unsyncSQl selects all columns. On an exception, the beans built so far are returned. Session
	 * values (token, device, stadium, event) are read again for each row.
	 */
	public static ArrayList<ARequestAttachment> getUnsyncRequestMedia(Context context, String sql) {
		ArrayList<ARequestAttachment> tempArrayList = new ArrayList<ARequestAttachment>();
		try{
			Cursor cur = DatabaseManager.getInstance().openDatabase().rawQuery(sql, null);
			cur.moveToFirst();
			if (cur.getCount() > 0) {
				do {
	
					ARequestAttachment requestAttachmentBean = new ARequestAttachment();
	
					requestAttachmentBean.setAccess_token(AppUtils.getAccessToken(context));
					// device_id and my_device_id both get the device server id.
					requestAttachmentBean.setDevice_id(AppUtils.getDeviceServerId(context));
					requestAttachmentBean.setMy_device_id(AppUtils.getDeviceServerId(context));
					requestAttachmentBean.setStadium_id(AppUtils.getStadiumId(context));
					requestAttachmentBean.setDevice_name(AppUtils.getDeviceName(context));
					requestAttachmentBean.setEvent_id(new PrefsStore(context).getEventId());
					// Taken per row, so entries in one list can carry different timestamps.
					requestAttachmentBean.setCurrent_date(AppUtils.currentDateTime());
	
					requestAttachmentBean.set_id(cur.getString(cur.getColumnIndex("_id")));
					// mediaId and _id both come from the row's _id column.
					requestAttachmentBean.setMediaId(cur.getString(cur.getColumnIndex("_id")));
					requestAttachmentBean.setName(cur.getString(cur.getColumnIndex("media_name")));
					requestAttachmentBean.setMediaServerName(cur.getString(cur.getColumnIndex("media_server_name")));
					requestAttachmentBean.setType(cur.getString(cur.getColumnIndex("media_type")));
					requestAttachmentBean.setRequest_id(cur.getString(cur.getColumnIndex("request_id")));
					requestAttachmentBean.setRequest_map_id(cur.getString(cur.getColumnIndex("request_map_id")));
					requestAttachmentBean.setDevice_uniq_id(cur.getString(cur.getColumnIndex("request_device_unique_id")));
					requestAttachmentBean.setIs_new(cur.getString(cur.getColumnIndex("is_new")));
	
					requestAttachmentBean.setIs_sync(cur.getString(cur.getColumnIndex("is_sync")));
					requestAttachmentBean.setIs_updated(cur.getString(cur.getColumnIndex("is_updated")));
					requestAttachmentBean.setIs_deleted(cur.getString(cur.getColumnIndex("is_deleted")));
	
					requestAttachmentBean.setPath(cur.getString(cur.getColumnIndex("path")));

					tempArrayList.add(requestAttachmentBean);
	
				} while (cur.moveToNext());
			}
			// Reached only when no exception occurred. On an exception the cursor is left open,
			// and the finally block still releases the database.
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		} catch(Exception e){
			e.printStackTrace();
		} finally{
			DatabaseManager.getInstance().closeDatabase();
		}
		// Marks only the first entry, and only after the database has been closed.
		if (tempArrayList.size() > 0) {
			tempArrayList.get(0).isSyncInProgress = 1;
		}
		return tempArrayList;

	}

	/**
	 * Gets the params.
	 *
	 * @param rab the rab
	 * @return the params
	 */
	public static Map<String, String> getParams(ARequestAttachment rab) {
		// Request parameters for sending one media item. media_id is the local _id. Path, request
		// map id and the sync flags are not sent. A null field becomes a null value under its key.
		Map<String, String> params = new HashMap<String, String>();

		params.put("access_token", rab.getAccess_token());
		params.put("current_device_date", rab.getCurrent_date());
		params.put("stadium_id", rab.getStadium_id());
		params.put("device_id", rab.getDevice_id());
		params.put("my_device_id", rab.getMy_device_id());
		params.put("device_name",rab.getDevice_name());
		params.put("event_id", rab.getEvent_id());
		params.put("media_id", rab.get_id());
		params.put("file_name", rab.getName());
		params.put("request_id", rab.getRequest_id());
		params.put("type", rab.getType());

		return params;
	}

	/**
	 * Call after a successful send. Clearing is_sync and is_new stops the row from matching
	 * unsyncSQl. Only the row whose _id equals rab's id is changed.
	 */
	public static void updateRequestMediaUploadStatus(Context context,
			ARequestAttachment rab) {
		try{
			SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
			ContentValues values = new ContentValues();
			values.put("is_sync", "0");
			values.put("is_new", "0");
			database.update("request_media", values, "_id=\""+rab.get_id()+"\"", null);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// Releases the database even if the update throws.
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * @return the uploadStatus
	 */
	public String getUploadStatus() {
		return uploadStatus;
	}

	/**
	 * @param uploadStatus the uploadStatus to set
	 */
	public void setUploadStatus(String uploadStatus) {
		this.uploadStatus = uploadStatus;
	}

}
