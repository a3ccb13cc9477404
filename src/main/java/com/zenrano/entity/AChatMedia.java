/*
 * Plain mutable holder: every field is a String set through its own setter, nothing is checked or
 * derived, and a field never set reads as null. The upload credentials and the file details are
 * filled separately before the object is handed on.
 */
package com.zenrano.entity;

/**
 * A chat attachment waiting for upload: the account, device and token the upload is made with, the
 * local message id (mediaId) and the file's name, path and type.
 */
public class AChatMedia {

	private String stadiumId;
	private String access_token;
	private String device_id;
	private String my_device_id;
	private String current_device_date;
	private String mediaId;
	private String mediaName;
	private String mediaPath;
	/**
	 * Type is free text; nothing here limits it to known media kinds.
	 */
	private String mediaType;

	public String getStadiumId() {
		return stadiumId;
	}

	public void setStadiumId(String stadiumId) {
		this.stadiumId = stadiumId;
	}

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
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

	/**
	 * Only a setter exists for the device date, so code shown here can store it on the object but
	 * never read it back.
	 */
	public void setCurrent_device_date(String current_device_date) {
		this.current_device_date = current_device_date;
	}

	public String getMediaId() {
		return mediaId;
	}

	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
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

	public String getMediaType() {
		return mediaType;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}
}
