/*
 * Describes an incident type and handles both directions of its sync. parseIncidentTypesData turns
 * the server's JSON body into entities, requests icon downloads and hands the list to
 * SyncDataWriter. getIncidentTypes reads back the types visible for a department at the current
 * facility. The getContentValues methods of the outer and inner classes map fields to table
 * columns, renaming some of them. Facility and stadium ids come from PrefsStore, and each database
 * access goes through the DatabaseManager open and close pair.
 */
package com.zenrano.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Environment;

import com.google.gson.annotations.SerializedName;
import com.zenrano.callback.SimpleListener;
import com.zenrano.config.AppConstants;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.database2.SyncDataWriter;
import com.zenrano.helpers.ImageFetcher;
import com.zenrano.imsapp.R;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.util.AppUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class IncidenceTypeEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    private String incident_type_id;
    /**
     * Gson fills this list from the JSON key "facility", even though the field name is spelled
     * differently.
     */
    @SerializedName("facility")
    private ArrayList<IncidentTypeFacility> facilites;
    /**
     * After parseIncidentTypesData this holds the type's facility ids joined by commas, such as
     * "3,7", rather than a single id.
     */
    private String facility_id;
    private String incident_name;
    private String ims;
    private String icon;
    private String protocol_status;
    private String protocol_device;
    private String showon_device;
    private String last_updated_on;
    private String deleted;


    /**
     * Starts as an empty list, so getDepttype returns null only after setDepttype(null).
     * parseIncidentTypesData replaces it with the parsed departments.
     */
    ArrayList<IncidenceDepartmentEntity> depttype = new ArrayList<IncidenceDepartmentEntity>();
    public Bitmap bitmap = null;
    private String priority_id;
    public boolean isReizable = false;
    private String alcohol_related;
    private String customer_complaint;
    private String iconServerPath;
    private String fan_conduct_related;
    private ArrayList<IncidentTypeDepartments> department;

    public String getPriority_id() {
        return priority_id;
    }

    public void setPriority_id(String priority_id) {
        this.priority_id = priority_id;
    }

    public class IncidentTypeFacility {

        private long incident_type_id;
        private long facility_id;

        public long getIncident_type_id() {
            return incident_type_id;
        }

        public void setIncident_type_id(long incident_type_id) {
            this.incident_type_id = incident_type_id;
        }

        public long getFacility_id() {
            return facility_id;
        }

        public void setFacility_id(long facility_id) {
            this.facility_id = facility_id;
        }

        /**
         * The keys incident_type_id and facility_id are the columns that getIncidentTypes joins on
         * in incident_type_facility_map.
         */
        public ContentValues getContentValues() {
            ContentValues contentValues = new ContentValues();
            contentValues.put("incident_type_id", incident_type_id);
            contentValues.put("facility_id", facility_id);
            return contentValues;
        }


    }
    /**
     * Several column names differ from the field names: ims goes to ims_status, deleted to
     * deleted_status and showon_device to show_device, which are the columns getIncidentTypes
     * filters on. facility_id, the icon server path and the lists are not stored here.
     */
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("incident_type_id", getIncident_type_id());
        contentValues.put("incident_name", getIncident_name());
        contentValues.put("ims_status", getIms());
        contentValues.put("icon", getIcon());
        contentValues.put("protocol_status", getProtocol_status());
        contentValues.put("protocol_device", getProtocol_device());
        contentValues.put("last_updated_on", getLast_updated_on());
        contentValues.put("deleted_status", getDeleted());
        contentValues.put("fan_conduct_related", getFan_conduct_related());
        contentValues.put("show_device", getShowon_device());
        contentValues.put("alcohol_related", getAlcohol_related());
        contentValues.put("customer_complaint", getCustomer_complaint());
        contentValues.put("priority_id", getPriority_id());
        return contentValues;
    }

    public class IncidentTypeDepartments {

        private long incident_type_id;
        private long department_id;
        private String department;

        public long getIncident_type_id() {
            return incident_type_id;
        }

        public void setIncident_type_id(long incident_type_id) {
            this.incident_type_id = incident_type_id;
        }

        public long getDepartment_id() {
            return department_id;
        }

        public void setDepartment_id(long department_id) {
            this.department_id = department_id;
        }

        public String getDepartment() {
            return department;
        }

        public void setDepartment(String department) {
            this.department = department;
        }

        /**
         * The department text is stored under department_name. The id pair uses the same
         * incident_type_id and department_id column names that getIncidentTypes reads from
         * incidentTypeDept.
         */
        public ContentValues getContentValues() {
            ContentValues contentValues = new ContentValues();
            contentValues.put("incident_type_id", incident_type_id);
            contentValues.put("department_id", department_id);
            contentValues.put("department_name", department);
            return contentValues;
        }


    }

    public ArrayList<IncidentTypeDepartments> getDepartment() {
        return department;
    }

    public void setDepartment(ArrayList<IncidentTypeDepartments> department) {
        this.department = department;
    }

    public ArrayList<IncidentTypeFacility> getFacilites() {
        return facilites;
    }

    public void setFacilites(ArrayList<IncidentTypeFacility> facilites) {
        this.facilites = facilites;
    }

    public String getAlcohol_related() {
        return alcohol_related;
    }

    public void setAlcohol_related(String alcohol_related) {
        this.alcohol_related = alcohol_related;
    }

    public String getCustomer_complaint() {
        return customer_complaint;
    }

    public void setCustomer_complaint(String customer_complaint) {
        this.customer_complaint = customer_complaint;
    }

    public String getFan_conduct_related() {
        return fan_conduct_related;
    }

    public void setFan_conduct_related(String fan_conduct_related) {
        this.fan_conduct_related = fan_conduct_related;
    }

    /**
     * Returns true only for the text "1" once AppUtils.hasValue accepts the value, so "0" or null
     * give false. isCustomerComplaint applies the same test to customer_complaint.
     */
    public boolean isAlchoholRelated() {
        if (AppUtils.hasValue(alcohol_related) && alcohol_related.equalsIgnoreCase("1"))
            return true;
        else
            return false;
    }

    public boolean isCustomerComplaint() {
        if (AppUtils.hasValue(customer_complaint) && customer_complaint.equalsIgnoreCase("1"))
            return true;
        else
            return false;
    }


    public ArrayList<IncidenceDepartmentEntity> getDepttype() {
        return depttype;
    }

    public void setDepttype(ArrayList<IncidenceDepartmentEntity> depttype) {
        this.depttype = depttype;

    }

    public String getFacility_id() {

        return facility_id;
    }

    public void setFacility_id(String facility_id) {
        this.facility_id = facility_id;
    }

    public String getIncident_type_id() {
        return incident_type_id;
    }

    public void setIncident_type_id(String incident_type_id) {
        this.incident_type_id = incident_type_id;
    }

    public String getIncident_name() {
        return incident_name;
    }

    public void setIncident_name(String incident_name) {
        this.incident_name = incident_name;
    }

    public String getIms() {
        return ims;
    }

    public void setIms(String ims) {
        this.ims = ims;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getProtocol_status() {
        return protocol_status;
    }

    public void setProtocol_status(String protocol_status) {
        this.protocol_status = protocol_status;
    }

    public String getProtocol_device() {
        return protocol_device;
    }

    public void setProtocol_device(String protocol_device) {
        this.protocol_device = protocol_device;
    }

    public String getShowon_device() {
        return showon_device;
    }

    public void setShowon_device(String showon_device) {
        this.showon_device = showon_device;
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

    public String getIconServerPath() {
        return iconServerPath;
    }

    public void setIconServerPath(String iconServerPath) {
        this.iconServerPath = iconServerPath;
    }

    /**
     * Works in two queries. The first collects the incident type ids linked to deptId in
     * incidentTypeDept. The second selects those types that are not deleted, shown on the device,
     * active and mapped to the stored facility, sorted by name. The returned entities carry only
     * id, name, protocol_device and the two icon paths. On any exception the error is printed and
     * the list built so far is returned.
     */
    public ArrayList<IncidenceTypeEntity> getIncidentTypes(Context context,
                                                           String deptId) {
        PrefsStore prefsStore = new PrefsStore(context);
        // Local folder prefix; each row's icon file name is appended to it in setIcon.
        String SD_CARD_PATH = Environment.getExternalStorageDirectory()
                + "/Android/data/com.zenrano.imsapp/files/Images/";
        String searverImagePath = "https://api.example" + context.getResources().getString(
                R.string.url_get_image)+ prefsStore.getStadiumId()+"/Ims/IncidetType/Images/";
        ArrayList<IncidenceTypeEntity> incidentTypes = new ArrayList<IncidenceTypeEntity>();

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            Cursor curser = database.rawQuery("select incident_type_id from incidentTypeDept where department_id=?",
                    new String[]{String.valueOf(deptId)});
            ArrayList<String> queryArgs = new ArrayList<String>();
            if (curser.moveToFirst()) {
                do {
                    String typeId = curser.getString(0);
                    if (typeId != null) {
                        queryArgs.add(typeId);
                    }
                }while (curser.moveToNext());
            }
            curser.close();
            StringBuilder id = new StringBuilder();
            // Adds one placeholder per collected id, so ids "5" and "9" give "?,?" and are bound
            // as arguments rather than spliced into the SQL.
            for (int i = 0; i < queryArgs.size(); i++) {
                if (i > 0) {
                    id.append(",");
                }
                id.append("?");
            }
            // The facility id is added last because its ? follows the IN list in the query, so the
            // arguments become ["5", "9", facilityId].
            queryArgs.add(String.valueOf(prefsStore.getFacilityId()));
            // Although written as a LEFT JOIN, the incf.facility_id condition in WHERE drops types
            // that have no facility mapping, because a NULL facility_id never equals the argument.
            String select_query = "SELECT DISTINCT inc.incident_type_id, inc.incident_name, inc.icon, " +
                    "inc.last_updated_on, inc.deleted_status, inc.show_device, inc.ims_status, " +
                    "inc.protocol_status,inc.protocol_device FROM incidentType AS inc " +
                    "LEFT JOIN  incident_type_facility_map AS incf ON inc.incident_type_id=incf.incident_type_id " +
                    "WHERE inc.incident_type_id in (" + id.toString() + ")" +
                    "AND inc.deleted_status='0' " +
                    "AND inc.show_device='1' " +
                    "AND inc.ims_status='1'  " +
                    "AND incf.facility_id =? " +
                    "ORDER BY  inc.incident_name asc";
            Cursor cursor = database.rawQuery(select_query,
                    queryArgs.toArray(new String[queryArgs.size()]));
            cursor.moveToFirst();
            // moveToFirst positions the cursor, and the count check keeps the do-while from
            // reading an empty result.
            if (cursor.getCount() > 0) {
                do {
                    IncidenceTypeEntity entity = new IncidenceTypeEntity();
                    entity.setIncident_type_id(cursor.getString(0));
                    entity.setIncident_name(cursor.getString(1));
                    // protocol_device is looked up by name, while the other columns use their
                    // positions in the SELECT list (0 id, 1 name, 2 icon).
                    entity.setProtocol_device(cursor.getString(cursor.getColumnIndex("protocol_device")));

                    // A non-empty icon name such as "fire.png" yields SD_CARD_PATH plus "fire.png"
                    // and the server URL plus "fire.png". A null or empty name sets both paths to
                    // AppConstants.nullPlaceholder.
                    if(cursor.getString(2) != null && cursor.getString(2).length() != 0){
                        entity.setIcon(SD_CARD_PATH + cursor.getString(2));
                        entity.setIconServerPath(searverImagePath + cursor.getString(2));
                    } else {
                        entity.setIcon(AppConstants.nullPlaceholder);
                        entity.setIconServerPath(AppConstants.nullPlaceholder);
                    }

                    incidentTypes.add(entity);
                } while (cursor.moveToNext());
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on both success and failure, balancing the openDatabase call above.
            DatabaseManager.getInstance().closeDatabase();
        }

        return incidentTypes;
    }


    /**
     * Parses every element of the "body" array, saves the whole list in one SyncDataWriter call
     * and then notifies evt. getJSONArray throws when "body", "facility" or "department" is
     * missing, and that aborts the whole parse: nothing is saved, onComplete is not called and the
     * exception is only printed.
     */
    public void parseIncidentTypesData(Context ctx, JSONObject jsonObject,SimpleListener evt) {
        try {
            ArrayList<IncidenceTypeEntity> cstList = new ArrayList<IncidenceTypeEntity>();

            JSONArray jsonmainnode = jsonObject.getJSONArray("body");

            for (int i = 0; i < jsonmainnode.length(); i++) {

                IncidenceTypeEntity incidentTypeEntity = new IncidenceTypeEntity();

                JSONObject jsonChildNode = jsonmainnode.getJSONObject(i);

                // optString turns missing keys into empty strings, so none of these fields is set
                // to null.
                incidentTypeEntity.setIncident_name(jsonChildNode
                        .optString("incident_name"));
                incidentTypeEntity.setIncident_type_id(jsonChildNode
                        .optString("incident_type_id"));
                incidentTypeEntity.setIms(jsonChildNode
                        .optString("ims"));
                incidentTypeEntity.setIcon(jsonChildNode
                        .optString("icon"));
                incidentTypeEntity.setProtocol_status(jsonChildNode
                        .optString("protocol_status"));
                incidentTypeEntity.setProtocol_device(jsonChildNode
                        .optString("protocol_device"));
                incidentTypeEntity.setShowon_device(jsonChildNode
                        .optString("showon_device"));
                incidentTypeEntity.setLast_updated_on(jsonChildNode
                        .optString("last_updated_on"));
                incidentTypeEntity.setDeleted(jsonChildNode
                        .optString("deleted"));



                JSONArray facTypeArray = jsonChildNode.getJSONArray("facility");
                int len = facTypeArray.length();
                StringBuilder facStringBuilder = new StringBuilder();
                String[] facilitytype = new String[len];
                // Joins the facility ids with commas. isNull is true past the end of the array, so
                // the last id gets no trailing comma: ids 3 and 7 give "3,7".
                for (int k = 0; k < len; k++) {

                    JSONObject facType = facTypeArray.getJSONObject(k);
                    facilitytype[k] = facType.optString("facility_id");
                    // opt appends the raw value, so a number 3 becomes "3" and a missing key
                    // becomes the text null.
                    facStringBuilder.append(facType.opt("facility_id"));
                    if (!facTypeArray.isNull((k + 1))) {
                        facStringBuilder.append(",");
                    }
                }
                JSONArray deptTypeArray = jsonChildNode.getJSONArray("department");
                int len1 = deptTypeArray.length();

                ArrayList<IncidenceDepartmentEntity> incidentTypeDepttypeslist = new ArrayList<IncidenceDepartmentEntity>();
                // Each department element becomes an IncidenceDepartmentEntity holding its name
                // and id as strings.
                for (int j = 0; j < len1; j++) {
                    JSONObject deptType = deptTypeArray.getJSONObject(j);
                    IncidenceDepartmentEntity incidentTypeDepttypes = new IncidenceDepartmentEntity();
                    incidentTypeDepttypes.setDepartment(deptType.optString("department"));
                    incidentTypeDepttypes.setDepartment_id(deptType.optString("department_id"));

                    incidentTypeDepttypeslist.add(incidentTypeDepttypes);
                }

                incidentTypeEntity.setDepttype(incidentTypeDepttypeslist);
                incidentTypeEntity.setFacility_id(facStringBuilder.toString());
                cstList.add(incidentTypeEntity);

                // An icon download is requested only when the parsed icon name is non-empty.
                if (incidentTypeEntity.getIcon() != null && incidentTypeEntity.getIcon().length() > 0) {
                    ImageFetcher.loadImage(ctx, incidentTypeEntity.getIcon(), "incidentType");
                }


            }

            //insert data into database
            (new SyncDataWriter(ctx)).saveIncidenceTypes(cstList);
            // Reached only after the save returns normally. Any earlier exception skips this call,
            // so the listener hears nothing on failure.
            evt.onComplete();

        } catch (Exception e2) {
            e2.printStackTrace();
        }

    }
}
