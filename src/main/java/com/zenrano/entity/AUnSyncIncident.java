/*
 * Lists the incidents waiting to be synced and presents each one as a labelled Entity.
 * getIncidentList reads rows with is_syn=1 that are not drafts. It builds one object per row, with
 * a display string made from the incident and department names, and flags only the first result as
 * in progress. getKey exposes the local _id and getValue the display string.
 */
package com.zenrano.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenrano.database2.DatabaseManager;
import com.zenrano.util.AppUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class AUnSyncIncident extends Entity implements Serializable {

    private static final long serialVersionUID = 1L;
    public long _id = 0;
    public String inciTypeId;
    public String deptId;
    public String incidentName;
    public String deptName;
    public String dispStr;
    public int isSyncInProgress = 0;

    @Override
    public void setSelected(boolean value) {
        return;
    }

    /**
     * Selection follows AppUtils.hasValidDate applied to dispStr, and setSelected has no effect.
     */
    @Override
    public boolean getSelected() {
        if (AppUtils.hasValidDate(dispStr)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String getKey() {
        return "" + _id;
    }

    @Override
    public String getValue() {
        return dispStr;
    }

    public ArrayList<AUnSyncIncident> getIncidentList() {
        ArrayList<AUnSyncIncident> list = new ArrayList<AUnSyncIncident>();
        Cursor res = null;
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            res = db.rawQuery("select * from incidents where is_syn=1 and is_draft!='1'", null);
            res.moveToFirst();
            if (res.getCount() > 0) {
                do {
                    AUnSyncIncident obj = new AUnSyncIncident();
                    // _id is read as text and then parsed. A value that is not a whole number
                    // throws, and the catch returns only the rows read before it.
                    obj._id = Long.parseLong(res.getString(res.getColumnIndex("_id")));
                    obj.inciTypeId = res.getString(res.getColumnIndex("incident_type"));
                    obj.deptId = res.getString(res.getColumnIndex("department_id"));
                    obj.deptName = res.getString(res.getColumnIndex("department"));
                    obj.incidentName = res.getString(res.getColumnIndex("incident_name"));
                    // For incident "Fall" in department "Security" this gives "Fall [ Security ]".
                    // A null name appears as the text null.
                    obj.dispStr = obj.incidentName + " [ " + obj.deptName + " ]";
                    list.add(obj);
                } while (res.moveToNext());
            }
            res.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        if (list.size() > 0) {
            list.get(0).isSyncInProgress = 1;
        }
        return list;
    }
}
