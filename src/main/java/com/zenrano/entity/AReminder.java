package com.zenrano.entity;

/**
 * Spinner item for the reminder minutes before a task. The key is the minute count as text ("-1"
 * for the prompt row), the value the label shown.
 */
public class AReminder extends Entity {

	private String key;
	private String value;
	private boolean isSelected;

	public AReminder(String key, String value) {
		this.key = key;
		this.value = value;
	}

	@Override
	public String getKey() {
		return key;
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
