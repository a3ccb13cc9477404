/*
 * Carries report field settings between server JSON (through Gson names), the field_settings table
 * and the checks that decide which fields to show. getFieldSettingByType loads the undeleted
 * settings of one field type, keyed by field_name_key. getAutoHideSectionFlag and
 * getAutoHideSectionFlags read the per-type rows whose key matches %_COMM_AUTOHIDE; the first also
 * counts how many other fields of that type are shown. isShowOnDevice, isMandetory and
 * getFiledDisplayName turn the stored text flags into display decisions. Every query method opens
 * the shared database through DatabaseManager and closes it before returning.
 */
package com.zenrano.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.util.AppUtils;

import java.util.HashMap;

/*
 * Holds and manipulates report field settings.
 */

public class AFieldSetting {
    /**
     * Gson fills this field from the JSON key id.
     */
    @SerializedName("id")
    public String _id;

    /**
     * Set only by getAutoHideSectionFlag, as the count of shown fields of the same type other than
     * the auto-hide row; it is never stored.
     */
    public int fieldCount;

    public String field_name;

    public String field_name_key;

    public String is_delete;

    public String show_on_device;

    public String is_mandatory;

    public String field_custom_name;

    public String field_type;

    /**
     * Gson fills this field from auto_hide_on_comm, the same name used for its column.
     */
    @SerializedName("auto_hide_on_comm")
    public String isToAutoHide;

    public boolean isToValidateSection;

    public String updated_on;

    /**
     * Some column names differ from the field names: isToAutoHide goes to auto_hide_on_comm and
     * updated_on goes to last_updated_on. fieldCount and isToValidateSection are not written.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("field_name", field_name);
        values.put("_id", _id);
        values.put("field_type", field_type);
        values.put("show_on_device", show_on_device);
        values.put("field_name_key", field_name_key);
        values.put("last_updated_on", updated_on);
        values.put("is_delete", is_delete);
        values.put("is_mandatory", is_mandatory);
        values.put("field_custom_name", field_custom_name);
        values.put("field_custom_name", field_custom_name);
        values.put("auto_hide_on_comm", isToAutoHide);
        return values;

    }

    /**
     * Reads only the current cursor row and does not move the cursor; updated_on, isToAutoHide and
     * fieldCount stay at their defaults.
     */
    public static AFieldSetting parseCursor(Cursor cursor) {
        AFieldSetting fieldsetting = new AFieldSetting();
        fieldsetting._id = cursor.getString(cursor.getColumnIndex("_id"));
        fieldsetting.field_name = cursor.getString(cursor.getColumnIndex("field_name"));
        fieldsetting.show_on_device = cursor.getString(cursor.getColumnIndex("show_on_device"));
        fieldsetting.field_name_key = cursor.getString(cursor.getColumnIndex("field_name_key"));
        fieldsetting.is_delete = cursor.getString(cursor.getColumnIndex("is_delete"));
        fieldsetting.is_mandatory = cursor.getString(cursor.getColumnIndex("is_mandatory"));
        fieldsetting.field_custom_name = cursor.getString(cursor.getColumnIndex("field_custom_name"));
        fieldsetting.field_type = cursor.getString(cursor.getColumnIndex("field_type"));
        return fieldsetting;
    }

    public String getFiledDisplayName() {

        // Falls back to field_name when the custom name is null, empty or the literal text "null".
        // For example, a custom name "Site" returns "Site", while a custom name "null" returns
        // field_name.
        if (this.field_custom_name != null && this.field_custom_name.length() > 0) {
            if (field_custom_name.equals("null")) {
                return field_name;
            } else {
                return field_custom_name;
            }

        } else {
            return field_name;
        }
    }

    public boolean isShowOnDevice() {
        boolean isShowOnDevice = false;
        if (show_on_device != null && show_on_device.length() > 0) {
            // YES and MANDATORY, in any case, both count as shown; null, empty or any other text
            // means hidden.
            isShowOnDevice = show_on_device.equalsIgnoreCase("YES") ? true : (show_on_device.equalsIgnoreCase("MANDATORY") ? true
                    : false);
        }
        return isShowOnDevice;
    }

    public boolean isMandetory() {
        boolean isMandatory = false;
        if (is_mandatory != null && is_mandatory.length() > 0) {
            // Only YES, in any case, makes the field mandatory; a MANDATORY value here returns
            // false.
            isMandatory = is_mandatory.equalsIgnoreCase("YES") ? true : false;
        }
        return isMandatory;
    }

    public static HashMap<String, AFieldSetting> getFieldSettingByType(String incidentType) {
        HashMap<String, AFieldSetting> objFieldSettingHashMap = new HashMap<String, AFieldSetting>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] cols = null;
        String selection = "field_type=? AND is_delete=?";

        // is_delete must be the text "0", so deleted settings are never loaded.
        String[] selectionArgs = { incidentType, "0" };
        String groupBy = null;
        String having = null;
        String orderBy = null;
        Cursor cursor = db.query("field_settings", cols, selection, selectionArgs, groupBy, having, orderBy);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                AFieldSetting objFieldSetting = parseCursor(cursor);
                // Settings whose key AppUtils.hasValue rejects are skipped. When two rows share a
                // key, the first one read wins, because later ones fail the containsKey check.
                if (AppUtils.hasValue(objFieldSetting.field_name_key) && !objFieldSettingHashMap.containsKey(objFieldSetting.field_name_key)) {
                    objFieldSettingHashMap.put(objFieldSetting.field_name_key, objFieldSetting);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return objFieldSettingHashMap;
    }

    /**
     * Maps each field type to its auto-hide setting, together with the number of
     * other fields of that type shown on the device.
     */
    public static HashMap<String, AFieldSetting> getAutoHideSectionFlag() {
        HashMap<String, AFieldSetting> objhashMap = new HashMap<String, AFieldSetting>();
        Cursor lobjCursor = null;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String lstr_query = "SELECT * from field_settings WHERE field_name_key like '%_COMM_AUTOHIDE'AND is_delete='0'";
        try {
            lobjCursor = db.rawQuery(lstr_query, null);
            if (lobjCursor != null && lobjCursor.moveToFirst()) {
                do {
                    AFieldSetting obFieldSetting = new AFieldSetting();
                    obFieldSetting._id = lobjCursor.getString(lobjCursor.getColumnIndex("_id"));
                    obFieldSetting.field_name = lobjCursor.getString(lobjCursor.getColumnIndex("field_name"));
                    obFieldSetting.show_on_device = lobjCursor.getString(lobjCursor.getColumnIndex("show_on_device"));
                    obFieldSetting.is_delete = lobjCursor.getString(lobjCursor.getColumnIndex("is_delete"));
                    obFieldSetting.is_mandatory = lobjCursor.getString(lobjCursor.getColumnIndex("is_mandatory"));
                    obFieldSetting.field_custom_name = lobjCursor.getString(lobjCursor.getColumnIndex("field_custom_name"));
                    obFieldSetting.field_type = lobjCursor.getString(lobjCursor.getColumnIndex("field_type"));
                    String fieldType = obFieldSetting.field_type;
                    int checkFlag = 0;
                    if (AppUtils.hasValue(fieldType)) {
                        String query = "SELECT COUNT(*) AS COUNT FROM field_settings WHERE field_name_key NOT like ?"
                                + " AND field_type=?"
                                + " AND (show_on_device='YES' OR show_on_device='MANDATORY')";
                        // Counts the fields of this type shown on the device, leaving out the
                        // auto-hide row's own key. For example, for type A with three shown fields
                        // besides A_COMM_AUTOHIDE, fieldCount becomes 3.
                        Cursor lobjc = db.rawQuery(query, new String[] { fieldType + "_COMM_AUTOHIDE", fieldType });
                        if (lobjc != null && lobjc.moveToFirst()) {
                            checkFlag = lobjc.getInt(0);
                        }
                        lobjc.close();
                    }
                    obFieldSetting.isToAutoHide = lobjCursor.getString(lobjCursor.getColumnIndex("auto_hide_on_comm"));
                    obFieldSetting.fieldCount = checkFlag;
                    // The map is keyed by field_type, so when several auto-hide rows share a type,
                    // the last row read replaces the earlier ones. A row whose type fails
                    // AppUtils.hasValue keeps fieldCount 0.
                    objhashMap.put(fieldType, obFieldSetting);
                } while (lobjCursor.moveToNext());
            }
        } catch (Exception e) {
            // Exceptions are printed and the map built so far is returned; the finally block still
            // closes the cursor and the database.
            e.printStackTrace();
        } finally {
            if (lobjCursor != null) {
                lobjCursor.close();
            }
            DatabaseManager.getInstance().closeDatabase();
        }
        return objhashMap;
    }

    public static HashMap<String, Boolean> getAutoHideSectionFlags() {
        HashMap<String, Boolean> objhashMap = new HashMap<String, Boolean>();
        Cursor lobjCursor = null;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String lstr_query = "SELECT auto_hide_on_comm,field_name_key,field_type from field_settings WHERE field_name_key like '%_COMM_AUTOHIDE'AND is_delete='0'";
        try {
            lobjCursor = db.rawQuery(lstr_query, null);
            if (lobjCursor != null && lobjCursor.moveToFirst()) {
                do {
                    String autoHide = lobjCursor.getString(lobjCursor.getColumnIndex("auto_hide_on_comm"));
                    // TextUtils.equals is case-sensitive and null-safe, so only exactly "YES"
                    // gives true. Unlike isShowOnDevice, "yes" or null gives false.
                    boolean autoHideFlag = TextUtils.equals(autoHide, "YES");
                    // Column 2 of the select list is field_type, so the map is keyed by type, and
                    // later rows of the same type overwrite earlier ones.
                    objhashMap.put(lobjCursor.getString(2), autoHideFlag);
                } while (lobjCursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (lobjCursor != null) {
                lobjCursor.close();
            }
            DatabaseManager.getInstance().closeDatabase();
        }
        return objhashMap;
    }
}
