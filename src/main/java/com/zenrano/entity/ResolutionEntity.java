/*
 * Models a resolution in two roles. getContentValues gives its catalog columns, and
 * getContentValue gives a per-incident row for IncidentResolutions that carries a usage count.
 * getResolutionData reads an incident's IncidentResolutions rows back and joins the resolution
 * table only to fetch can_add_multiple. isResolutionSelected lives in memory only, since none of
 * these methods writes or reads it. equals and hashCode compare a chosen subset of fields, so
 * instances can be used in sets and maps.
 */
package com.zenrano.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenrano.database2.DatabaseManager;
import com.zenrano.util.TrimmedEqualsBuilder;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ResolutionEntity implements Serializable {
    /**
     * Holds resolution_id in both roles, the column the join matches on.
     */
    private String id;
    private String resolution;
    private String ims;
    private String can_add_multiple;
    private String showon_device;
    /**
     * Stored as an int column, unlike the other flags, which are strings.
     */
    private int show_on_assoc_person;
    private String last_updated_on;
    private String deleted;
    private boolean isResolutionSelected = false;
    /**
     * Persisted as resolution_count by getContentValue and restored by getResolutionData; starts
     * at 0.
     */
    private int howManyTimes = 0;

    /**
     * Catalog columns, including these renames: showon_device goes to show_on_device, deleted to
     * deleted_status, and id to resolution_id. howManyTimes and isResolutionSelected are not part
     * of this set.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("resolution_id", getResolution_id());
        cv.put("resolution", getResolution());
        cv.put("ims", getIms());
        cv.put("can_add_multiple", getCan_add_multiple());
        cv.put("deleted_status", getDeleted());
        cv.put("last_updated_on", getLast_updated_on());
        cv.put("show_on_device", getShowon_device());
        cv.put("show_on_assoc_person", show_on_assoc_person);
        return cv;
    }

    public int getShow_on_assoc_person() {
        return show_on_assoc_person;
    }

    public void setShow_on_assoc_person(int show_on_assoc_person) {
        this.show_on_assoc_person = show_on_assoc_person;
    }

    public boolean isResolutionSelectede() {
        return isResolutionSelected;
    }

    public void setResolutionSelectede(boolean isResolutionSelected) {
        this.isResolutionSelected = isResolutionSelected;
    }

    public int getHowManyTimes() {
        return howManyTimes;
    }

    public void setHowManyTimes(int howManyTimes) {
        this.howManyTimes = howManyTimes;
    }

    public String getResolution_id() {
        return id;
    }

    public void setResolution_id(String id) {
        this.id = id;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public String getIms() {
        return ims;
    }

    public void setIms(String ims) {
        this.ims = ims;
    }

    public String getCan_add_multiple() {
        return can_add_multiple;
    }

    public void setCan_add_multiple(String can_add_multiple) {
        this.can_add_multiple = can_add_multiple;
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

    /**
     * The incident number is passed in because this class has no incident field. The name is
     * copied into resolution_name, so reading the row back does not need the catalog for it.
     */
    public ContentValues getContentValue(String incident) {
        ContentValues values = new ContentValues();
        values.put("resolution_id", getResolution_id());
        values.put("resolution_name", getResolution());
        values.put("resolution_count", getHowManyTimes());
        values.put("incident_no", incident);
        return values;
    }

    /**
     * Returns one entity per IncidentResolutions row of the incident, with only id, resolution,
     * howManyTimes and can_add_multiple filled in. ims, showon_device, deleted and last_updated_on
     * stay null, show_on_assoc_person stays 0 and isResolutionSelected stays false. Because of the
     * left join, a row without a matching catalog entry is still returned, with can_add_multiple
     * null. A null incident number is bound as "".
     */
    public static ArrayList<ResolutionEntity> getResolutionData(String incidentno) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ArrayList<ResolutionEntity> list = new ArrayList<ResolutionEntity>();
        Cursor cursor = db.rawQuery("select IR.*, R.can_add_multiple from " + "IncidentResolutions as IR left join  " + "resolution as R on IR.resolution_id=R.resolution_id" + " where incident_no=?",
                new String[]{incidentno == null ? "" : incidentno});
        if ((cursor != null) && cursor.moveToFirst()) {
            do {
                ResolutionEntity bean = new ResolutionEntity();
                // Only the link table's columns and can_add_multiple are selected, so
                // resolution_id is the link row's own id.
                bean.id = cursor.getString(cursor.getColumnIndex("resolution_id"));
                bean.resolution = cursor.getString(cursor.getColumnIndex("resolution_name"));
                bean.howManyTimes = cursor.getInt(cursor.getColumnIndex("resolution_count"));
                bean.can_add_multiple = cursor.getString(cursor.getColumnIndex("can_add_multiple"));
                list.add(bean);
            } while (cursor.moveToNext());
        }
        if ((cursor != null) && !cursor.isClosed()) {
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
        return list;
    }

    /**
     * Compares show_on_assoc_person, isResolutionSelected, howManyTimes, id, ims,
     * can_add_multiple, showon_device and deleted. resolution and last_updated_on are ignored, so
     * two objects that differ only in name or update time are not told apart. Toggling selection
     * or changing the count changes equality.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ResolutionEntity other = (ResolutionEntity) obj;
        return new TrimmedEqualsBuilder()
                .append(show_on_assoc_person, other.show_on_assoc_person)
                .append(isResolutionSelected, other.isResolutionSelected)
                .append(howManyTimes, other.howManyTimes)
                .isMeaningfulValue(id, other.id)
                .isMeaningfulValue(ims, other.ims)
                .isMeaningfulValue(can_add_multiple, other.can_add_multiple)
                .isMeaningfulValue(showon_device, other.showon_device)
                .isMeaningfulValue(deleted, other.deleted)
                .isEquals();
    }

    /**
     * Hashes exactly the eight fields that equals compares, with HashCodeBuilder's 17 and 37.
     * Changing the selection or count of an instance held in a hash-based collection therefore
     * changes its hash.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(id)
                .append(ims)
                .append(can_add_multiple)
                .append(showon_device)
                .append(show_on_assoc_person)
                .append(deleted)
                .append(isResolutionSelected)
                .append(howManyTimes)
                .toHashCode();
    }
}
