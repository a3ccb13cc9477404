/*
 * Holds one link between a contact and a department as four strings, set through setters, and
 * turns it into ContentValues for a database row; the class is Serializable.
 */
package com.zenrano.entity;

import android.content.ContentValues;

import java.io.Serializable;

public class ContactDepartmentEntity implements Serializable {

    private String contact_map_id, department_id, department, display_in_assigned_to;


    /**
     * Puts each field under the column of the same name, except contact_map_id, which goes into
     * contact_id. A null field is stored as an SQL NULL value.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("contact_id", contact_map_id);
        values.put("department_id", department_id);
        values.put("department", department);
        values.put("display_in_assigned_to", display_in_assigned_to);
        return values;

    }


    public String getContact_map_id() {
        return contact_map_id;
    }

    public void setContact_map_id(String contact_map_id) {
        this.contact_map_id = contact_map_id;
    }

    public String getDepartment_id() {
        return department_id;
    }

    public void setDepartment_id(String department_id) {
        this.department_id = department_id;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getDisplay_in_assigned_to() {
        return display_in_assigned_to;
    }

    public void setDisplay_in_assigned_to(String display_in_assigned_to) {
        this.display_in_assigned_to = display_in_assigned_to;
    }
}
