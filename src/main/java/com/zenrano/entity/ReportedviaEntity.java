/*
 * Plain holder for one reported-via option, filled through setters and turned into a table row by
 * getContentValues.
 */
package com.zenrano.entity;

import android.content.ContentValues;

import java.io.Serializable;

public class ReportedviaEntity implements Serializable {

    private String id;
    private String name;
    private String ims_status;
    private String last_updated_on;
    private String deleted;
    private String default_reported_via;

    /**
     * Several column names differ from the property names: id goes to reported_id, deleted to
     * deleted_status, and default_reported_via to by_default. Unset fields are null and are stored
     * as SQL NULL.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("reported_id", getId());
        cv.put("name", getName());
        cv.put("ims_status", getIms_status());
        cv.put("deleted_status", getDeleted());
        cv.put("last_updated_on", getLast_updated_on());
        cv.put("by_default", getBydefault());
        return cv;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIms_status() {
        return ims_status;
    }

    public void setIms_status(String ims_status) {
        this.ims_status = ims_status;
    }

    /**
     * The getBydefault/setBydefault pair reads and writes the field default_reported_via.
     */
    public String getBydefault() {
        return default_reported_via;
    }

    public void setBydefault(String bydefault) {
        this.default_reported_via = bydefault;
    }

    public String getLast_updated_on() {
        return last_updated_on;
    }

    public void setLast_updated_on(String last_updated_on) {
        this.last_updated_on = last_updated_on;
    }

    public String getDeleted() {
        return deleted;
    }

    public void setDeleted(String deleted) {
        this.deleted = deleted;
    }

}
