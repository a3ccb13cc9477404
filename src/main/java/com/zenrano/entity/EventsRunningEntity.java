/*
 * getKey and getValue expose event_id and event_name to code that works on any Entity, so
 * getEvent_id and getKey return the same value. Status, date, deleted flag and update time can be
 * set but have no getters here.
 */
package com.zenrano.entity;

/**
 * A running event offered on the event selection screen. The key is the event id and the value
 * the event name.
 */
public class EventsRunningEntity extends Entity {

	private String event_id;
	private String event_name;
	private String facility_id;
	private String event_status;
	private String event_type;
	private String event_date;
	private String system_mode;
	private String deleted;
	private String last_updated_on;
	/**
	 * Selection flag for lists of entities; false until setSelected is called, and independent of
	 * the event data.
	 */
	private boolean isSelected;

	/**
	 * EntitySelectionDialog compares keys as strings, so an event whose id is null is never shown
	 * as checked there.
	 */
	@Override
	public String getKey() {
		return event_id;
	}

	@Override
	public String getValue() {
		return event_name;
	}

	@Override
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	@Override
	public boolean getSelected() {
		return isSelected;
	}

	public String getEvent_id() {
		return event_id;
	}

	public void setEvent_id(String event_id) {
		this.event_id = event_id;
	}

	public String getEvent_name() {
		return event_name;
	}

	public void setEvent_name(String event_name) {
		this.event_name = event_name;
	}

	public String getFacility_id() {
		return facility_id;
	}

	public void setFacility_id(String facility_id) {
		this.facility_id = facility_id;
	}

	public void setEvent_status(String event_status) {
		this.event_status = event_status;
	}

	public String getEvent_type() {
		return event_type;
	}

	public void setEvent_type(String event_type) {
		this.event_type = event_type;
	}

	public void setEvent_date(String event_date) {
		this.event_date = event_date;
	}

	public String getSystem_mode() {
		return system_mode;
	}

	public void setSystem_mode(String system_mode) {
		this.system_mode = system_mode;
	}

	public void setDeleted(String deleted) {
		this.deleted = deleted;
	}

	public void setLast_updated_on(String last_updated_on) {
		this.last_updated_on = last_updated_on;
	}
}
