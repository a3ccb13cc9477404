package com.zenrano.entity;

/**
 * Spinner item for the department a task is assigned to ("-1" for the prompt row). The key is the
 * department id and the value the department name.
 */
public class ADepartMentList extends Entity {

	private String id;
	private String department;
	private boolean isSelected;

	@Override
	public String getKey() {
		return id;
	}

	@Override
	public String getValue() {
		return department;
	}

	@Override
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	@Override
	public boolean getSelected() {
		return isSelected;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setDepartment(String department) {
		this.department = department;
	}
}
