/*
 * Request type paired with the department it belongs to, exposed to code that works on Entity
 * through getKey, getValue and the selection flag. The selection field backs both
 * isSelection/setSelection and the overridden getSelected/setSelected, so either pair reads and
 * writes the same state.
 */
package com.zenrano.entity;

import java.io.Serializable;

public class EntityRequestType extends Entity implements Serializable {
    private static final long serialVersionUID = 1L;
    private int department_id;
    private String department_name;
    private String request_type;
    private int request_type_id;
    private int default_request;

    private boolean selection = false;
    public EntityRequestType() {
        super();
    }
    public int getDepartment_id() {
        return department_id;
    }
    public void setDepartment_id(int department_id) {
        this.department_id = department_id;
    }
    public String getDepartment_name() {
        return department_name;
    }
    public void setDepartment_name(String department_name) {
        this.department_name = department_name;
    }
    public String getRequest_type() {
        return request_type;
    }
    public void setRequest_type(String request_type) {
        this.request_type = request_type;
    }
    public int getRequest_type_id() {
        return request_type_id;
    }
    public void setRequest_type_id(int request_type_id) {
        this.request_type_id = request_type_id;
    }
    public int getDefault_request() {
        return default_request;
    }
    public void setDefault_request(int default_request) {
        this.default_request = default_request;
    }
    public boolean isSelection() {
        return selection;
    }
    public void setSelection(boolean selection) {
        this.selection = selection;
    }

    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    @Override
    public String getKey() {
        // The key is the numeric request_type_id as text, so 12 becomes "12".
        return request_type_id+"";
    }
    @Override
    public void setSelected(boolean state){
        this.selection =state;
    }

    @Override
    public boolean getSelected() {
        return selection;
    }

    @Override
    public String getValue() {
        StringBuilder sb = new StringBuilder();
        sb.append(request_type);
        // A department_id of -1 suppresses the bracketed suffix: request_type "Cleaning" with
        // department 4 named "Ops" gives "Cleaning [Ops]", while with -1 it gives just "Cleaning".
        // A null request_type or department_name appears as the text null.
        if (department_id != -1) {
            sb.append(" [" + department_name + "]");
        }
        return sb.toString();
    }
}
