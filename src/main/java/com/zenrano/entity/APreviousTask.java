package com.zenrano.entity;

/**
 * Spinner item for the task a new task is linked to: the local row _id (-1 for the prompt row),
 * the server task id (also the key), its event, name (the value shown), status and deleted flag.
 */
public class APreviousTask extends Entity {

	private int _id;
	private String key;
	private String value;
	private String taskId;
	private String taskEventId;
	private String taskName;
	private String taskStatus;
	private String taskIsDeleted;
	private boolean isSelected;

	@Override
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	@Override
	public boolean getSelected() {
		return isSelected;
	}

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public void setTaskEventId(String taskEventId) {
		this.taskEventId = taskEventId;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public void setTaskStatus(String taskStatus) {
		this.taskStatus = taskStatus;
	}

	public void setTaskIsDeleted(String taskIsDeleted) {
		this.taskIsDeleted = taskIsDeleted;
	}
}
