/*
 * Holds one request type record, filled from JSON through Gson's SerializedName mappings, and
 * turns it into ContentValues for the local database. getContentValues writes the request type's
 * own scalar fields. The department and facility links are kept in two lists of inner-class
 * objects, and each of those objects builds its own ContentValues. The Entity overrides keep no
 * selection state and return fixed values, so these objects carry no key or label for Entity-based
 * code.
 */
package com.zenrano.entity;

import android.content.ContentValues;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ARequestTypes extends Entity implements Serializable {

    /**
     * Fixed serial version, so serialized instances stay compatible as long as the field set is
     * unchanged.
     */
    private static final long serialVersionUID = 8311882162927910864L;
    /**
     * Written to the column request_type_id, not id, by getContentValues.
     */
    private int id;
    private String request_type;
    private String default_request;
    private String request_tracker;
    /**
     * Written to the column last_updated_on rather than updated_on.
     */
    private String updated_on;
    private String deleted;
    private String description;
    private String account_id;
    /**
     * Kept as a string and passed to the blink_before_mins column without parsing.
     */
    private String blink_before_mins;
    /**
     * Gson fills this list from the JSON key department_id, whose value must be an array for this
     * field type. Each element's request_type_map_id and department_id members map onto the
     * inner-class fields.
     */
    @SerializedName("department_id")
    private ArrayList<RequestTypeDepartment> departments;
    /**
     * Filled the same way from the JSON key facility_id, with elements carrying
     * request_type_map_id and facility_id.
     */
    @SerializedName("facility_id")
    private ArrayList<RequestTypeFacilities> facilities;
    

    /**
     * Maps the scalar fields to column names, renaming id and updated_on on the way. The
     * departments and facilities lists are left out, so storing them takes each element's own
     * getContentValues. Null strings are put as null values.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("request_type_id", id);
        cv.put("account_id", account_id);
        cv.put("request_type", request_type);
        cv.put("description", description);
        cv.put("blink_before_mins", blink_before_mins);
        cv.put("default_request", default_request);        
        cv.put("request_tracker", request_tracker);
        cv.put("last_updated_on", updated_on);
        cv.put("deleted", deleted);

        return cv;
    }

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return the request_type
     */
    public String getRequest_type() {
        return request_type;
    }

    /**
     * @param request_type
     *            the request_type to set
     */
    public void setRequest_type(String request_type) {
        this.request_type = request_type;
    }

    /**
     * @return the default_request
     */
    public String getDefault_request() {
        return default_request;
    }

    /**
     * @param default_request
     *            the default_request to set
     */
    public void setDefault_request(String default_request) {
        this.default_request = default_request;
    }

    /**
     * @return the request_tracker
     */
    public String getRequest_tracker() {
        return request_tracker;
    }

    /**
     * @param request_tracker
     *            the request_tracker to set
     */
    public void setRequest_tracker(String request_tracker) {
        this.request_tracker = request_tracker;
    }

    /**
     * @return the updated_on
     */
    public String getUpdated_on() {
        return updated_on;
    }

    /**
     * @param updated_on
     *            the updated_on to set
     */
    public void setUpdated_on(String updated_on) {
        this.updated_on = updated_on;
    }

    /**
     * @return the deleted
     */
    public String getDeleted() {
        return deleted;
    }

    /**
     * @param deleted
     *            the deleted to set
     */
    public void setDeleted(String deleted) {
        this.deleted = deleted;
    }

    /**
     * @return the departments
     */
    public ArrayList<RequestTypeDepartment> getDepartments() {
        return departments;
    }

    /**
     * @param departments
     *            the departments to set
     */
    public void setDepartments(ArrayList<RequestTypeDepartment> departments) {
        this.departments = departments;
    }

    /**
     * @return the facilities
     */
    public ArrayList<RequestTypeFacilities> getFacilities() {
        return facilities;
    }

    /**
     * @param facilities
     *            the facilities to set
     */
    public void setFacilities(ArrayList<RequestTypeFacilities> facilities) {
        this.facilities = facilities;
    }

    /**
     * One department link of a request type. Its ContentValues hold only request_type_map_id and
     * department_id and carry no request type id of their own.
     */
    public class RequestTypeDepartment implements Serializable {
        private int request_type_map_id;
        private int department_id;
        public ContentValues getContentValues() {
            ContentValues cv = new ContentValues();
            cv.put("request_type_map_id", request_type_map_id);
            cv.put("department_id", department_id);
            return cv;
        }
        public int getDepartment_id() {
            return department_id;
        }
        public void setDepartment_id(int department_id) {
            this.department_id = department_id;
        }
        public int getRequest_type_map_id() {
            return request_type_map_id;
        }
        public void setRequest_type_map_id(int request_type_map_id) {
            this.request_type_map_id = request_type_map_id;
        }
    }

    /**
     * Same shape as RequestTypeDepartment, with facility_id in place of department_id.
     */
    public class RequestTypeFacilities implements Serializable {
        private int request_type_map_id;
        private int facility_id;
        public int getFacility_id() {
            return facility_id;
        }
        public void setFacility_id(int facility_id) {
            this.facility_id = facility_id;
        }
        public int getRequest_type_map_id() {
            return request_type_map_id;
        }
        public void setRequest_type_map_id(int request_type_map_id) {
            this.request_type_map_id = request_type_map_id;
        }
        public ContentValues getContentValues() {
            ContentValues cv = new ContentValues();
            cv.put("request_type_map_id", request_type_map_id);
            cv.put("facility_id", facility_id);
            return cv;
        }
        
    }

    /**
     * Selection is not tracked: setSelected ignores its argument and getSelected always answers
     * false.
     */
    @Override
    public void setSelected(boolean selected) {
        return;
        
    }

    @Override
    public boolean getSelected() {
        return false;
    }

    /**
     * Both key and value are null, so code that reads Entity keys or labels gets null for a
     * request type.
     */
    @Override
    public String getKey() {
        return null;
    }

    @Override
    public String getValue() {
        return null;
    }
}
