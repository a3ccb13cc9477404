/*
 * One link between a trackpad and a facility. getContentValues turns it into a row whose keys
 * match the trackpad_devices_facility_mapping columns.
 */
package com.zenrano.models;

import android.content.ContentValues;

import java.io.Serializable;

public class TrackPadDevicesFacilityMapping implements Serializable {
    private String facility_id;
    private String trackpad_id;

    /**
     * Null fields are stored as SQL NULL values rather than being left out.
     */
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("trackpad_id", trackpad_id);
        contentValues.put("facility_id", facility_id);
        return contentValues;
    }

    public String getFacility_id() {
        return facility_id;
    }

    public void setFacility_id(String facility_id) {
        this.facility_id = facility_id;
    }

    public String getTrackpad_id() {
        return trackpad_id;
    }

    public void setTrackpad_id(String trackpad_id) {
        this.trackpad_id = trackpad_id;
    }
}
