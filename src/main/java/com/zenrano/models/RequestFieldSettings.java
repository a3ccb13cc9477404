/*
 * Loads request field settings from request_field_settings, optionally filtered by field type, and
 * writes received settings back. The constructors store a select query with its arguments and run
 * it once. getFieldSettings() reruns the stored query and returns the rows with is_delete=0, keyed
 * by field_name_key, each row built into an entity by parseCursor. insertIntoDb upserts the "body"
 * list in one transaction.
 */
package com.zenrano.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.ARequestTrackerFieldSettingsEntity;

import java.util.ArrayList;
import java.util.HashMap;

public class RequestFieldSettings {

    /**
     * Starts as an empty list, so insertIntoDb writes nothing unless the list has been filled, for
     * example by Gson.
     */
    @SerializedName("body")
    private ArrayList<ARequestTrackerFieldSettingsEntity> requestTrackerFieldSettingsEntities = new ArrayList<ARequestTrackerFieldSettingsEntity>();
    private String requestTrackerFieldSettingsQ;
    /**
     * Bound to the ? placeholder of the stored query. The no-argument constructor leaves it null
     * because its query has no placeholders.
     */
    private String[] requestTrackerFieldSettingsArgs;

    /**
     * Gson uses a no-argument constructor when one exists, so deserializing this class also runs
     * the query below.
     */
    public RequestFieldSettings() {
        requestTrackerFieldSettingsQ = "select * from request_field_settings where is_delete=0";
        getFieldSettings(requestTrackerFieldSettingsQ);
    }

    public RequestFieldSettings(String type) {

        requestTrackerFieldSettingsQ = "select * from request_field_settings where is_delete=0 AND field_type=?";
        requestTrackerFieldSettingsArgs = new String[]{type};

        getFieldSettings(requestTrackerFieldSettingsQ);
    }

    public void insertIntoDb() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            db.beginTransaction();
            for (ARequestTrackerFieldSettingsEntity entity : requestTrackerFieldSettingsEntities) {
                db.replace("request_field_settings", null, entity.getContentValues());
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            DatabaseManager.getInstance().closeDatabase();
        }

    }

    /**
     * Runs rawQuery with the stored argument array rather than its own arguments, so the query
     * must have as many placeholders as those arguments. If two rows share a field_name_key, the
     * later row wins, and no rows give an empty map. A null or empty query throws
     * NullPointerException.
     */
    private HashMap<String, ARequestTrackerFieldSettingsEntity> getFieldSettings(String rawQuery) {

        if (TextUtils.isEmpty(rawQuery)) {
            throw new NullPointerException("rawQuery not to be null or empty");
        }

        HashMap<String, ARequestTrackerFieldSettingsEntity> result = new HashMap<String, ARequestTrackerFieldSettingsEntity>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery(rawQuery, requestTrackerFieldSettingsArgs);
        if (cursor.moveToFirst()) {
            do {
                ARequestTrackerFieldSettingsEntity mFieldSetting = parseCursor(cursor);
                result.put(mFieldSetting.getField_name_key(), mFieldSetting);
            } while (cursor.moveToNext());
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return result;
    }

    /**
     * Reads the database on every call, so the result reflects the table as it is now, filtered as
     * chosen at construction.
     */
    public HashMap<String, ARequestTrackerFieldSettingsEntity> getFieldSettings() {

        if (TextUtils.isEmpty(requestTrackerFieldSettingsQ)) {
            throw new NullPointerException("rawQuery not to be null or empty");
        }

        return getFieldSettings(requestTrackerFieldSettingsQ);
    }

    /**
     * Copies one row into a new entity: field_id becomes the id and last_updated_on the updated-on
     * value. The select * query supplies every column read here.
     */
    private ARequestTrackerFieldSettingsEntity parseCursor(Cursor cursor) {
        ARequestTrackerFieldSettingsEntity entity = new ARequestTrackerFieldSettingsEntity();
        entity.setId(cursor.getInt(cursor.getColumnIndex("field_id")));
        entity.setField_type(cursor.getString(cursor.getColumnIndex("field_type")));
        entity.setField_name_key(cursor.getString(cursor.getColumnIndex("field_name_key")));
        entity.setField_name(cursor.getString(cursor.getColumnIndex("field_name")));
        entity.setField_custom_name(cursor.getString(cursor.getColumnIndex("field_custom_name")));
        entity.setShow_on_device(cursor.getString(cursor.getColumnIndex("show_on_device")));
        entity.setIs_mandatory(cursor.getString(cursor.getColumnIndex("is_mandatory")));
        entity.setIs_delete(cursor.getString(cursor.getColumnIndex("is_delete")));
        entity.setUpdated_on(cursor.getString(cursor.getColumnIndex("last_updated_on")));
        return entity;
    }
}
