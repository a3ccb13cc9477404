/*
 * Holds one device contact, its id, type and selection flag, and exposes the device id as both the
 * key and the display value through the overridden Entity accessors.
 */
package com.zenrano.entity;

import java.io.Serializable;

public class ADeviceContact extends Entity implements Serializable, Cloneable {
    private static final long serialVersionUID = -8826878390145081803L;
    private String _id;
    private String deviceId;
    private String deviceType;
    private boolean isSelected;

    /**
     * getFields and getValues are parallel one-element arrays: the label at index 0 pairs with the
     * device id at index 0.
     */
    public String[] getFields() {
        String[] fields = new String[1];
        fields[0] = "Device Id";
        return fields;
    }

    public String[] getValues() {
        String[] fields = new String[1];
        fields[0] = this.deviceId;
        return fields;

    }

    @Override
    public ADeviceContact clone() {
        ADeviceContact objDeviceContact = null;
        try {
            // Object.clone gives a shallow copy of every field; if it throws, the method returns
            // null.
            objDeviceContact = (ADeviceContact) super.clone();
        } catch (Exception e) {

        }
        return objDeviceContact;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public String getKey() {
        return getDeviceId();
    }

    @Override
    public String getValue() {
        return getDeviceId();
    }

    @Override
    public boolean getSelected() {
        return this.isSelected;
    }

    @Override
    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }
}
