/*
 * Plain holder for the settings of one configurable field, with a getter and setter per value and
 * no logic of its own. Every value is kept as a String, including flags such as is_mandatory,
 * is_delete and show_on_device, so callers compare text rather than booleans.
 */
package com.zenrano.entity;

public class EntityFieldSettings {
    private String id ;
    private String field_name ;
    /**
     * Capitalised unlike the other fields, and setLocation assigns it without this. because the
     * parameter name differs only in case.
     */
    private String Location ;
    private String field_type ;
    private String show_on_device ;
    private String field_name_key ;
    private String updated_on ;
    private String is_mandatory;
    private String is_delete;

    private String field_custom_name;

    public String getField_name() {
        return field_name;
    }

    public void setField_name(String field_name) {
        this.field_name = field_name;
    }

    public String getLocation() {
        return Location;
    }

    public void setLocation(String location) {
        Location = location;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getField_type() {
        return field_type;
    }

    public void setField_type(String field_type) {
        this.field_type = field_type;
    }

    public String getShow_on_device() {
        return show_on_device;
    }

    public void setShow_on_device(String show_on_device) {
        this.show_on_device = show_on_device;
    }

    public String getField_name_key() {
        return field_name_key;
    }

    public void setField_name_key(String field_name_key) {
        this.field_name_key = field_name_key;
    }

    public String getUpdated_on() {
        return updated_on;
    }

    public void setUpdated_on(String updated_on) {
        this.updated_on = updated_on;
    }

    public String getIs_delete() {
        return is_delete;
    }

    public void setIs_delete(String is_delete) {
        this.is_delete = is_delete;
    }

    public String getIs_mandatory() {
        return is_mandatory;
    }

    public void setIs_mandatory(String is_mandatory) {
        this.is_mandatory = is_mandatory;
    }

    public String getField_custom_name() {
        return field_custom_name;
    }

    public void setField_custom_name(String field_custom_name) {
        this.field_custom_name = field_custom_name;
    }
}
