package com.zenrano.entity;

/**
 * Spinner item for a task's priority, read from the priority table ("-1" for the prompt row). The
 * key is the priority id and the value the priority name, so setKey/setPriorityId and
 * setValue/setPriority set the same fields.
 */
public class ATaskPriority extends Entity {

	private String priorityId;
	private String priority;
	private boolean isSelected;

	@Override
	public String getKey() {
		return priorityId;
	}

	public void setKey(String key) {
		this.priorityId = key;
	}

	@Override
	public String getValue() {
		return priority;
	}

	@Override
	public void setValue(String value) {
		this.priority = value;
	}

	@Override
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	@Override
	public boolean getSelected() {
		return isSelected;
	}

	public String getPriorityId() {
		return priorityId;
	}

	public void setPriorityId(String priorityId) {
		this.priorityId = priorityId;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}
}
