/*
 * Holds one incident type as string fields and exposes it as a key/value pair, keyed by
 * incident_id and showing incidentName, with its yes/no fields read as booleans.
 */
package com.zenrano.entity;

import com.zenrano.util.AppUtils;

public class IncidentTypeEntity extends Entity {

    public String incident_id = "";
    public String incidentName;
    public String protocolToHandleDevice = "";
    public String fan_conduct_related = "";
    public String alcohol_related = "";
    public String customer_complaint = "";
    public String priority_id = "";

    public String getIncident_id() {
        return incident_id;
    }

    public void setIncident_id(String incident_id) {
        this.incident_id = incident_id;
    }

    public String getIncidentName() {
        return incidentName;
    }

    public void setIncidentName(String incidentName) {
        this.incidentName = incidentName;
    }

    public String getProtocolToHandleDevice() {
        return protocolToHandleDevice;
    }

    /**
     * True only for the text 1, in any case, once AppUtils.hasValue accepts the field; null,
     * empty, 0 or any other value gives false. getCustomer_complaint uses the same rule.
     */
    public boolean getAlcohol_related() {
        if (AppUtils.hasValue(alcohol_related) && alcohol_related.equalsIgnoreCase("1")) {
            return true;
        }
        return false;
    }

    public boolean getCustomer_complaint() {
        if (AppUtils.hasValue(customer_complaint) && customer_complaint.equalsIgnoreCase("1")) {
            return true;
        }
        return false;
    }

    public String getPriority_id() {
        return priority_id;
    }

    public void setProtocolToHandleDevice(String protocolToHandleDevice) {
        this.protocolToHandleDevice = protocolToHandleDevice;
    }

    /**
     * No selection is kept: getSelected always returns false and setSelected ignores its argument.
     */
    @Override
    public boolean getSelected() {
        return false;
    }

    @Override
    public void setSelected(boolean selected) {

    }

    @Override
    public String getKey() {
        return incident_id;
    }

    @Override
    public String getValue() {
        return incidentName;
    }
}
