/*
 * Plain holder for one dispatch-queue entry: incident identifiers, department, location, type,
 * status and several timestamps, all kept as strings and read back through getters.
 */
package com.zenrano.entity;

public class EntityDispatchQueue {
	
	/**
	 * Spelled inicdent_no and kept apart from incidentId and incident_id; the three are not
	 * synced.
	 */
	private String inicdent_no;
	/**
	 * getIncidentId and setIncidentId use this field, while getincident_id and setincident_id use
	 * incident_id below.
	 */
	private String incidentId;
	private String incident_id;
	private String incident_name;
	private String department;
	private String location;
	private String incidentType;
	private String incidentStatus;
	private String time;
	private String ondispatchedTime;
	private String onSceneTime;
	private String createdTime;
	private String closedTime;
	/**
	 * id is a string and _id a long; they are separate fields with separate accessors.
	 */
	private String id;
	private String resolutions;
	/**
	 * An int that defaults to 0 when never set.
	 */
	private int strike;
	/**
	 * Reached only through getDeviceInicdentUniqueId and its setter.
	 */
	private String  deviceInicdentUniqueId;
	private long _id;
		
	public String getInicdent_no() {
		return inicdent_no;
	}
	public void setInicdent_no(String inicdent_no) {
		this.inicdent_no = inicdent_no;
	}
	public int getStrike() {
		return strike;
	}
	public void setStrike(int strike) {
		this.strike = strike;
	}
	public String getDeviceInicdentUniqueId() {
		return deviceInicdentUniqueId;
	}
	public void setDeviceInicdentUniqueId(String deviceInicdentUniqueId) {
		this.deviceInicdentUniqueId = deviceInicdentUniqueId;
	}
	public long get_id() {
		return _id;
	}
	public void set_id(long _id) {
		this._id = _id;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getResolutions() {
		return resolutions;
	}
	public void setResolutions(String resolutions) {
		this.resolutions = resolutions;
	}
	public void setIncident_name(String incident_name)
	{
		this.incident_name = incident_name;
	}
	public String getIncident_name()
	{
		return incident_name;
	}
	public String getCreatedTime() {
		return createdTime;
	}
	public void setCreatedTime(String createdTime) {
		this.createdTime = createdTime;
	}
	
	public String getOnSceneTime() {
		return onSceneTime;
	}
	public void setOnSceneTime(String onSceneTime) {
		this.onSceneTime = onSceneTime;
	}
	
	public String getOndispatchedTime() {
		return ondispatchedTime;
	}
	public void setOndispatchedTime(String ondispatchedTime) {
		this.ondispatchedTime = ondispatchedTime;
	}
	
	
	/**
	 * Lowercase accessors for closedTime, unlike the camel-case getters for the other times.
	 */
	public String getclosedTime() {
		return closedTime;
	}
	public void setclosedTime(String closedTime) {
		this.closedTime = closedTime;
	}
	
	public String getIncidentStatus() {
		return incidentStatus;
	}
	public void setIncidentStatus(String incidentStatus) {
		this.incidentStatus = incidentStatus;
	}
	public String getIncidentId() {
		return incidentId;
	}
	public void setIncidentId(String IncidentId) {
		this.incidentId = IncidentId;
	}
	public String getIncidentType() {
		return incidentType;
	}
	public void setIncidentType(String IncidentType) {
		this.incidentType = IncidentType;
	}
	public String getDepartment() {
		return department;
	}
	public void setDepartment(String department) {
		this.department = department;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	/**
	 * Accessors for incident_id, the identifier that toString uses.
	 */
	public  String getincident_id() {
		return incident_id;
	}
	public  void setincident_id(String incident_id) {
		this.incident_id = incident_id;
	}
	
	/**
	 * Joins department, location, incident_id and incident_name with single spaces; a null field
	 * prints as "null", so department "D1" with the rest unset gives "D1 null null null".
	 */
	@Override
	public String toString() {
		return department + " " + location + " " + incident_id+" "+incident_name;
	}
}
