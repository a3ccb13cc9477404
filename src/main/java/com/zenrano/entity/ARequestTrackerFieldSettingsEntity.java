package com.zenrano.entity;

import android.content.ContentValues;
import android.text.TextUtils;

/**
 * The Class ARequestTrackerFieldSettingsEntity.
 */
public class ARequestTrackerFieldSettingsEntity {

	/** The id. */
	private int id;
	
	/** The field_type. */
	private String field_type;
	
	/** The field_name_key. */
	private String field_name_key;
	
	/** The field_name. */
	private String field_name;
	
	/** The field_custom_name. */
	private String field_custom_name;
	
	/** The show_on_device. */
	private String show_on_device;
	
	/** The is_mandatory. */
	private String is_mandatory;
	
	/** The is_delete. */
	private String is_delete;
	
	/** The updated_on. */
	private String updated_on;

	/**
	 * Gets the content values.
	 *
	 * @return the content values
	 */
	public ContentValues getContentValues() {
		// Names differ from the fields: id is stored as field_id and updated_on as
		// last_updated_on.
		ContentValues values = new ContentValues();
		values.put("field_id", id);
		values.put("field_type", field_type);
		values.put("field_name_key", field_name_key);
		values.put("field_name", field_name);
		values.put("field_custom_name", field_custom_name);
		values.put("show_on_device", show_on_device);
		values.put("is_mandatory", is_mandatory);
		values.put("is_delete", is_delete);
		values.put("last_updated_on", updated_on);
		return values;
	}
	
	/**
	 * Gets the id.
	 *
	 * @return the id
	 */
	public int getId() {
		return id;
	}
	
	/**
	 * Sets the id.
	 *
	 * @param id the new id
	 */
	public void setId(int id) {
		this.id = id;
	}
	
	/**
	 * Gets the field_type.
	 *
	 * @return the field_type
	 */
	public String getField_type() {
		return field_type;
	}
	
	/**
	 * Sets the field_type.
	 *
	 * @param field_type the new field_type
	 */
	public void setField_type(String field_type) {
		this.field_type = field_type;
	}
	
	/**
	 * Gets the field_name_key.
	 *
	 * @return the field_name_key
	 */
	public String getField_name_key() {
		return field_name_key;
	}
	
	/**
	 * Sets the field_name_key.
	 *
	 * @param field_name_key the new field_name_key
	 */
	public void setField_name_key(String field_name_key) {
		this.field_name_key = field_name_key;
	}
	
	/**
	 * Gets the field_name.
	 *
	 * @return the field_name
	 */
	public String getField_name() {
		return field_name;
	}
	
	/**
	 * Sets the field_name.
	 *
	 * @param field_name the new field_name
	 */
	public void setField_name(String field_name) {
		this.field_name = field_name;
	}
	
	/**
	 * Gets the field_custom_name.
	 *
	 * @return the field_custom_name
	 */
	public String getField_custom_name() {
		return field_custom_name;
	}
	
	/**
	 * Sets the field_custom_name.
	 *
	 * @param field_custom_name the new field_custom_name
	 */
	public void setField_custom_name(String field_custom_name) {
		this.field_custom_name = field_custom_name;
	}
	
	/**
	 * Gets the show_on_device.
	 *
	 * @return the show_on_device
	 */
	public boolean getShow_on_device() {
		// Case-sensitive. Only exactly "NO" hides the field. null, "" and "no" all count as shown.
		return !TextUtils.equals(show_on_device, "NO");
	}
	
	/**
	 * Sets the show_on_device.
	 *
	 * @param show_on_device the new show_on_device
	 */
	public void setShow_on_device(String show_on_device) {
		this.show_on_device = show_on_device;
	}
	
	/**
	 * Gets the is_mandatory.
	 *
	 * @return the is_mandatory
	 */
	public boolean getIs_mandatory() {
		// Case-sensitive. Only exactly "NO" makes the field optional. null, "" and "no" all count
		// as mandatory.
		return !TextUtils.equals(is_mandatory, "NO");
	}
	
	/**
	 * Sets the is_mandatory.
	 *
	 * @param is_mandatory the new is_mandatory
	 */
	public void setIs_mandatory(String is_mandatory) {
		this.is_mandatory = is_mandatory;
	}
	
	/**
	 * Gets the is_delete.
	 *
	 * @return the is_delete
	 */
	public String getIs_delete() {
		return is_delete;
	}
	
	/**
	 * Sets the is_delete.
	 *
	 * @param is_delete the new is_delete
	 */
	public void setIs_delete(String is_delete) {
		this.is_delete = is_delete;
	}
	
	/**
	 * Gets the updated_on.
	 *
	 * @return the updated_on
	 */
	public String getUpdated_on() {
		return updated_on;
	}
	
	/**
	 * Sets the updated_on.
	 *
	 * @param updated_on the new updated_on
	 */
	public void setUpdated_on(String updated_on) {
		this.updated_on = updated_on;
	}
	
	/**
	 * Gets the displayable lable.
	 *
	 * @return the displayable lable
	 */
	public String getDisplayableLable(){
		// The custom name wins unless it is null or empty. For example, custom "" with name "Seat"
		// gives "Seat".
		return TextUtils.isEmpty(field_custom_name) ? field_name : field_custom_name;
	}
	
}
