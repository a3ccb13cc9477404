/*
 * Holds one task priority option that maps from JSON through Gson, with annotations renaming the
 * "default" and "order" keys, and to a database row through getContentValues. getKey exposes the
 * numeric id as text and getValue the priority name, while selection is always false and cannot be
 * set.
 */
package com.zenrano.entity;

import android.content.ContentValues;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class APriorityEntity extends Entity implements Serializable {
	private long id;
	private String priority;
	private String ims;
	private String icon;
	/**
	 * "default" is a Java keyword, so the JSON key is mapped onto a field with a different name.
	 */
	@SerializedName("default")
	private String defaultPriority;
	/**
	 * getContentValues does not write this field, so it is not stored in the row.
	 */
	private String requesttracker_default;
	@SerializedName("order")
	private String priority_order;
	private String last_updated_on;
	private String is_deleted;
	private String task;

	/**
	 * for database
	 */
	public ContentValues getContentValues() {
		// Maps fields to column names: id goes into priority_id, defaultPriority into
		// default_priority. Null fields are written as null values and requesttracker_default is
		// left out.
		ContentValues cv = new ContentValues();
		cv.put("priority_id", id);
		cv.put("priority", priority);
		cv.put("ims", ims);
		cv.put("icon", icon);
		cv.put("default_priority", defaultPriority);
		cv.put("last_updated_on", last_updated_on);
		cv.put("is_deleted", is_deleted);
		cv.put("task", task);
		cv.put("priority_order", priority_order);
		return cv;
	}

	private static final long serialVersionUID = -5730427300918854646L;

	/**
	 * Converts the long id to decimal text, so id 7 gives "7".
	 */
	@Override
	public String getKey() {
		return String.valueOf(id);
	}

	@Override
	public String getValue() {
		return priority;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getIms() {
		return ims;
	}

	public void setIms(String ims) {
		this.ims = ims;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getDefaultPriority() {
		return defaultPriority;
	}

	public void setDefaultPriority(String defaultPriority) {
		this.defaultPriority = defaultPriority;
	}

	public String getRequesttracker_default() {
		return requesttracker_default;
	}

	public void setRequesttracker_default(String requesttracker_default) {
		this.requesttracker_default = requesttracker_default;
	}

	public String getLast_updated_on() {
		return last_updated_on;
	}

	public void setLast_updated_on(String last_updated_on) {
		this.last_updated_on = last_updated_on;
	}

	public String getIs_deleted() {
		return is_deleted;
	}

	public void setIs_deleted(String is_deleted) {
		this.is_deleted = is_deleted;
	}

	public String getTask() {
		return task;
	}

	public void setTask(String task) {
		this.task = task;
	}

	public String getPriority_order() {
		return priority_order;
	}

	public void setPriority_order(String priority_order) {
		this.priority_order = priority_order;
	}

	@Override
	public boolean getSelected() {
		return false;
	}

	/**
	 * Does nothing; getSelected always returns false regardless of calls here.
	 */
	@Override
	public void setSelected(boolean selected) {

	}

}
