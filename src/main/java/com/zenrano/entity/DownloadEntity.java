package com.zenrano.entity;

/**
 * A device offered on the device selection screen. The key is the server id and the value the
 * device_id, which the list shows as the device's name.
 */
public class DownloadEntity extends Entity {

	private String id;
	private String device_id;
	private String autoapprove_inc;
	private String uniqIdentifier;
	private boolean isSelected;

	@Override
	public String getKey() {
		return id;
	}

	@Override
	public String getValue() {
		return device_id;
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

	public String getDevice_id() {
		return device_id;
	}

	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}

	public String getAutoapprove_inc() {
		return autoapprove_inc;
	}

	public void setAutoapprove_inc(String autoapprove_inc) {
		this.autoapprove_inc = autoapprove_inc;
	}

	public void setUniqIdentifier(String uniqIdentifier) {
		this.uniqIdentifier = uniqIdentifier;
	}
}
