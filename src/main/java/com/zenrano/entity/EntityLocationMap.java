/*
 * Plain holder of one pair: ids and names are kept as text and passed through unchanged, while
 * facility is an int that reads 0 until set.
 */
package com.zenrano.entity;

/**
 * One location/section pair picked for an incident, saved as a LocationMap row (location_id,
 * location_name, section_id, section_name, facility).
 */
public class EntityLocationMap {

	private String location_id;
	private String location_name;
	private String section_id;
	private String section_name;
	/**
	 * The only numeric field; unlike the ids it is stored as an int, so a caller holding text must
	 * convert it first.
	 */
	private int facility;

	public String getLocation_id() {
		return location_id;
	}

	public void setLocation_id(String location_id) {
		this.location_id = location_id;
	}

	public String getLocation_name() {
		return location_name;
	}

	public void setLocation_name(String location_name) {
		this.location_name = location_name;
	}

	public String getSection_id() {
		return section_id;
	}

	public void setSection_id(String section_id) {
		this.section_id = section_id;
	}

	public String getSection_name() {
		return section_name;
	}

	public void setSection_name(String section_name) {
		this.section_name = section_name;
	}

	public int getFacility() {
		return facility;
	}

	public void setFacility(int facility) {
		this.facility = facility;
	}
}
