package com.zenrano.entity;

import android.content.ContentValues;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Response template from the server. _server_id takes the JSON "id". The local _id is a separate
 * value that is not written by getContentValues.
 */
public class ARespondTemplate extends Entity implements Serializable {
	private static final long serialVersionUID = 1L;
	private int _id;
	/**
	 * The server's "id" lands here. Do not confuse it with the local _id.
	 */
	@SerializedName("id")
	private int _server_id;
	private String name;
	private String content;
	@SerializedName("incidents")
	private int hasIncident;
	@SerializedName("requests")
	private int hasRequest;
	@SerializedName("messages")
	private int hasMessage;
	@SerializedName("is_deleted")
	private int isDeleted;
	@SerializedName("updated_on")
	private String updated_on;
	/**
	 * Selection state only. It is not written by getContentValues.
	 */
	private boolean isSelected;

	/**
	 * The three flags are stored as ints under show_in_incident, show_in_request and
	 * show_in_message. updated_on goes to last_updated_on.
	 */
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();

		cv.put("_server_id", _server_id);
		cv.put("name", name);
		cv.put("content", content);
		cv.put("show_in_incident", hasIncident);
		cv.put("show_in_request", hasRequest);
		cv.put("show_in_message", hasMessage);
		cv.put("is_deleted", isDeleted);
		cv.put("last_updated_on", updated_on);

		return cv;
	}

	@Override
	public String getKey() {
		// Key is the local _id as text. It stays "0" until set_id is called.
		return "" + _id;
	}

	@Override
	public String getValue() {
		return name;
	}

	@Override
	public void setSelected(boolean value) {
		isSelected = value;
	}

	@Override
	public boolean getSelected() {
		return isSelected;
	}

	/**
	 * @return the _id
	 */
	public int get_id() {
		return _id;
	}

	/**
	 * @param _id
	 *            the _id to set
	 */
	public void set_id(int _id) {
		this._id = _id;
	}

	/**
	 * @return the _server_id
	 */
	public int get_server_id() {
		return _server_id;
	}

	/**
	 * @param _server_id
	 *            the _server_id to set
	 */
	public void set_server_id(int _server_id) {
		this._server_id = _server_id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the content
	 */
	public String getContent() {
		return content;
	}

	/**
	 * @param content
	 *            the content to set
	 */
	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * @return the hasIncident
	 */
	public int getHasIncident() {
		return hasIncident;
	}

	/**
	 * @param hasIncident
	 *            the hasIncident to set
	 */
	public void setHasIncident(int hasIncident) {
		this.hasIncident = hasIncident;
	}

	/**
	 * @return the hasRequest
	 */
	public int getHasRequest() {
		return hasRequest;
	}

	/**
	 * @param hasRequest
	 *            the hasRequest to set
	 */
	public void setHasRequest(int hasRequest) {
		this.hasRequest = hasRequest;
	}

	/**
	 * @return the hasMessage
	 */
	public int getHasMessage() {
		return hasMessage;
	}

	/**
	 * @param hasMessage
	 *            the hasMessage to set
	 */
	public void setHasMessage(int hasMessage) {
		this.hasMessage = hasMessage;
	}

	/**
	 * @return the isDeleted
	 */
	public int getIsDeleted() {
		return isDeleted;
	}

	/**
	 * @param isDeleted
	 *            the isDeleted to set
	 */
	public void setIsDeleted(int isDeleted) {
		this.isDeleted = isDeleted;
	}

}
