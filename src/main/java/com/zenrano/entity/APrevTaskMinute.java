package com.zenrano.entity;

/**
 * Spinner item for the minutes after the previous (linked) task: the same item as
 * AEvtMarkerMinute, under the name its callers use.
 */
public class APrevTaskMinute extends AEvtMarkerMinute {

	public APrevTaskMinute() {
	}

	public APrevTaskMinute(String key, String value) {
		super(key, value);
	}
}
