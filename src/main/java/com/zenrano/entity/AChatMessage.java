/*
 * Serializable plain holder whose fields are set one by one and read back unchanged; the booleans
 * default to false and the int flags to 0 until set.
 */
package com.zenrano.entity;

import java.io.Serializable;

/**
 * One chat message of a thread: text, date, direction (mine), the attached media (name, path,
 * type), the sync flag (1 = on the server) and, for a push notification shown in the thread, its
 * id and flag.
 */
public class AChatMessage implements Serializable {

	/**
	 * Fixed serial version, so Java serialization accepts previously written instances only while
	 * this value stays unchanged.
	 */
	private static final long serialVersionUID = 1L;
	private String contactID;
	private String message;
	private String date;
	private String type;
	private String mediaName;
	private String mediaPath;
	private String profilePath;
	private boolean hasMedia;
	private boolean mine;
	private boolean selected;
	/**
	 * An int, not a boolean: isSync returns the stored number itself, so callers compare it with 1
	 * rather than test it as true or false.
	 */
	private int sync;
	/**
	 * Stored as an int flag next to the id of the push notification; it reads 0 until set.
	 */
	private int isPushNotification;
	private long pushNotificationId;

	/**
	 * contactID and selected have setters only; nothing in this class reads them back.
	 */
	public void setContactID(String contactID) {
		this.contactID = contactID;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMediaName() {
		return mediaName;
	}

	public void setMediaName(String mediaName) {
		this.mediaName = mediaName;
	}

	public String getMediaPath() {
		return mediaPath;
	}

	public void setMediaPath(String mediaPath) {
		this.mediaPath = mediaPath;
	}

	public String getProfilePath() {
		return profilePath;
	}

	public void setProfilePath(String profilePath) {
		this.profilePath = profilePath;
	}

	public boolean isHasMedia() {
		return hasMedia;
	}

	public void setHasMedia(boolean hasMedia) {
		this.hasMedia = hasMedia;
	}

	public boolean isMine() {
		return mine;
	}

	public void setMine(boolean mine) {
		this.mine = mine;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public int isSync() {
		return sync;
	}

	public void setSync(int sync) {
		this.sync = sync;
	}

	public int getIsPushNotification() {
		return isPushNotification;
	}

	public void setIsPushNotification(int isPushNotification) {
		this.isPushNotification = isPushNotification;
	}

	public long getPushNotificationId() {
		return pushNotificationId;
	}

	public void setPushNotificationId(long pushNotificationId) {
		this.pushNotificationId = pushNotificationId;
	}
}
