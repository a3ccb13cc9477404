/*
 * Plain mutable holder for one incident's media record. Every field, counts and flags included, is
 * a String, and each has a getter and setter with no validation. Nothing here parses the counts or
 * the JSON text, and nothing relates the identifiers to one another. A new instance has every
 * field null until a setter runs.
 */
package com.zenrano.entity;

public class AAttachments{
 private String _ID;
 private String deviceID;
 private String stadiumID;
 private String deviceName;
 private String eventId;
 private String accesstoken;
 /**
  * myDeviceId sits beside deviceID; nothing in this class relates the two.
  */
 private String myDeviceId;
 private String incident_number;
 /**
  * Flag held as a String; any text, or null, is accepted.
  */
 private String is_updated;
 /**
  * Media counts are Strings, each beside a JSON text field for the same media type. Setting one
  * never updates the other, so a count can disagree with its JSON.
  */
 private String video_count;
 private String video_json;
 private String image_count;
 private String image_json;
 private String audio_json;
 private String audio_count;
 /**
  * Separate from _ID, incident_number and incident_id; this class keeps no link between these
  * identifiers.
  */
 private String device_incident_uniqID;
 
 private String incident_id;
/**
 * Each getter or setter below only reads or replaces its one field.
 */
public String getIncident_id() {
	return incident_id;
}
public void setIncident_id(String incident_id) {
	this.incident_id = incident_id;
}
public String getAudio_json() {
	return audio_json;
}
public void setAudio_json(String audio_json) {
	this.audio_json = audio_json;
}
public String getAudio_count() {
	return audio_count;
}
public void setAudio_count(String audio_count) {
	this.audio_count = audio_count;
}
public String getImage_json() {
	return image_json;
}
public void setImage_json(String image_json) {
	this.image_json = image_json;
}
public String getImage_count() {
	return image_count;
}
public void setImage_count(String image_count) {
	this.image_count = image_count;
}
public String getVideo_json() {
	return video_json;
}
public void setVideo_json(String video_json) {
	this.video_json = video_json;
}
public String getVideo_count() {
	return video_count;
}
public void setVideo_count(String video_count) {
	this.video_count = video_count;
}
public String getIs_updated() {
	return is_updated;
}
public void setIs_updated(String is_updated) {
	this.is_updated = is_updated;
}
public String getIncident_number() {
	return incident_number;
}
public void setIncident_number(String incident_number) {
	this.incident_number = incident_number;
}
public String get_ID() {
	return _ID;
}
public void set_ID(String _ID) {
	this._ID = _ID;
}
public String getDevice_incident_uniqID() {
	return device_incident_uniqID;
}
public void setDevice_incident_uniqID(String device_incident_uniqID) {
	this.device_incident_uniqID = device_incident_uniqID;
}
public String getStadiumID() {
	return stadiumID;
}
public void setStadiumID(String stadiumID) {
	this.stadiumID = stadiumID;
}
public String getAccesstoken() {
	return accesstoken;
}
public void setAccesstoken(String accesstoken) {
	this.accesstoken = accesstoken;
}
public String getDeviceID() {
	return deviceID;
}
public void setDeviceID(String deviceID) {
	this.deviceID = deviceID;
}
public String getMyDeviceId() {
	return myDeviceId;
}
public void setMyDeviceId(String myDeviceId) {
	this.myDeviceId = myDeviceId;
}
public String getDeviceName() {
	return deviceName;
}
public void setDeviceName(String deviceName) {
	this.deviceName = deviceName;
}
public String getEventId() {
	return eventId;
}
public void setEventId(String eventId) {
	this.eventId = eventId;
}
}
