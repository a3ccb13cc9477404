package com.zenrano.entity;

/**
 * Spinner item for the minutes after the previous (linked) task. The key is the minute count as
 * text ("-1" for the prompt row), the value the label shown.
 */
public class APrevTaskMinute extends Entity {

	private String key;
	private String value;
	private boolean isSelected;

	public APrevTaskMinute() {
	}

	public APrevTaskMinute(String key, String value) {
		this.key = key;
		this.value = value;
	}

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
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	@Override
	public boolean getSelected() {
		return isSelected;
	}
}
