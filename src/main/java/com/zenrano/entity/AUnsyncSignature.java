/*
 * Gathers signatures that still need syncing from six sources into one list of Entity items.
 * getUnsyncSignatureList calls one private query per source in a fixed order, each appending to
 * the shared list, and then flags the first item as in progress. Each item's key is the source
 * row's _id plus a suffix naming the source, and its value is the stored signature file name. This
 * lets one list mix rows from different tables without key clashes. Every helper opens and closes
 * the database and catches its own errors, so one failing source still leaves the other sources'
 * rows in the list.
 */
package com.zenrano.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenrano.database2.DatabaseManager;

import java.util.ArrayList;

public class AUnsyncSignature extends Entity {
    public String signId;
    public String signName;
    /**
     * Set to 1 only on the first element returned by getUnsyncSignatureList.
     */
    public int isSyncInProgress = 0;    
    /**
     * Selection is not tracked: setSelected does nothing and getSelected always returns false.
     */
    @Override
    public void setSelected(boolean value) {
        
    }


    @Override
    public boolean getSelected() {
        return false;
    }

    @Override
    public String getKey() {
        return signId;
    }

    @Override
    public String getValue() {
        return signName;
    }
    
    /**
     * The call order sets the list order, and so decides which item gets the in-progress flag: an
     * associated signature comes first when any exists. The helpers catch their own exceptions, so
     * the outer catch only handles what escapes them.
     */
    public ArrayList<AUnsyncSignature> getUnsyncSignatureList() {
        ArrayList<AUnsyncSignature> list = new ArrayList<AUnsyncSignature>();
        try {
            // Associated signatures.
            getAssociatedSignatureList(list);
            // Medical signatures
            getMedicalSignatureList(list);
            // Police signatures.
            getPoliceSignatureList(list);
            // Witness signatures.
            getWitnessSignatureList(list);
            // Comments signatures.
            getCommentsList(list);
            // Additional signatures.
            getAdditionalSignatureList(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When all six sources are empty, nothing is flagged and an empty list is returned.
        if (list.size() > 0) {
            list.get(0).isSyncInProgress = 1;
        }
        return list;
    }
    /**
     * Reads associated field details whose signature is unsynced, skipping those whose parent
     * associated_field_data row is a draft. Row 12 gets the key "12_associate".
     */
    private void getAssociatedSignatureList(ArrayList<AUnsyncSignature> list) {
        Cursor res = null;
        try {           
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            res = db.rawQuery("select FD._id,FD.signature_name from associated_field_detail FD " +
            		"JOIN associated_field_data as AFD ON FD.associated_db_id=AFD._id where FD.is_sign_sync=1 and AFD.is_draft!=1", null);
            res.moveToFirst();
            if (res.getCount() > 0) {
                do {
                    AUnsyncSignature signObj = new AUnsyncSignature();
                    signObj.signId = res.getString(res.getColumnIndex("_id")) + "_associate";
                    signObj.signName = res.getString(res.getColumnIndex("signature_name"));
                    list.add(signObj);
                } while (res.moveToNext());
            }
            res.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }
    
    /**
     * Medical signatures come from medical_field_data rows of non-draft incidents, joined on
     * incident_no, and get the suffix _medical.
     */
    private void getMedicalSignatureList(ArrayList<AUnsyncSignature> list) {
        Cursor res = null;
        try {           
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            res = db.rawQuery("select MFD._id,MFD.medical_signature_name from medical_field_data MFD " +
            		"JOIN incidents AS I ON MFD.incident_no=I._id where MFD.is_sign_sync=1 and I.is_draft!='1'", null);
            res.moveToFirst();
            if (res.getCount() > 0) {
                do {
                    AUnsyncSignature signObj = new AUnsyncSignature();
                    signObj.signId = res.getString(res.getColumnIndex("_id")) + "_medical";
                    signObj.signName = res.getString(res.getColumnIndex("medical_signature_name"));
                    list.add(signObj);
                } while (res.moveToNext());
            }
            res.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }
    
    /**
     * Police signatures use the same join on incidents. The suffix keeps "12_police" distinct from
     * "12_medical".
     */
    private void getPoliceSignatureList(ArrayList<AUnsyncSignature> list) {
        Cursor res = null;
        try {           
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            res = db.rawQuery("select PFD._id,PFD.police_signature_name from police_field_data PFD " +
            		"JOIN incidents AS I ON PFD.incident_no=I._id where PFD.is_sign_sync=1 and I.is_draft!='1'", null);
            res.moveToFirst();
            if (res.getCount() > 0) {
                do {
                    AUnsyncSignature signObj = new AUnsyncSignature();
                    signObj.signId = res.getString(res.getColumnIndex("_id")) + "_police";
                    signObj.signName = res.getString(res.getColumnIndex("police_signature_name"));
                    list.add(signObj);
                } while (res.moveToNext());
            }
            res.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }
    
    /**
     * Witness signatures come from witness_detail rows of non-draft incidents and get the suffix
     * _witness.
     */
    private void getWitnessSignatureList(ArrayList<AUnsyncSignature> list) {
        Cursor res = null;
        try {           
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            res = db.rawQuery("select WD._id,WD.witness_signature_name from witness_detail WD " +
                    "JOIN incidents AS I ON WD.incident_no=I._id where WD.is_sign_sync=1 and I.is_draft!='1'", null);
            res.moveToFirst();
            if (res.getCount() > 0) {
                do {
                    AUnsyncSignature signObj = new AUnsyncSignature();
                    signObj.signId = res.getString(res.getColumnIndex("_id")) + "_witness";
                    signObj.signName = res.getString(res.getColumnIndex("witness_signature_name"));
                    list.add(signObj);
                } while (res.moveToNext());
            }
            res.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }
    
    /**
     * Comment signatures also skip comments whose is_deleted is not 0. The name comes from
     * signature_image and the suffix is _comments.
     */
    private void getCommentsList(ArrayList<AUnsyncSignature> list) {
        Cursor res = null;
        try {           
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            res = db.rawQuery("select C._id,C.signature_image from inc_comments C " +
                    "JOIN incidents AS I ON C.incident_no=I._id where C.is_sign_sync=1 and C.is_deleted=0 and I.is_draft!='1'", null);
            res.moveToFirst();
            if (res.getCount() > 0) {
                do {
                    AUnsyncSignature signObj = new AUnsyncSignature();
                    signObj.signId = res.getString(res.getColumnIndex("_id")) + "_comments";
                    signObj.signName = res.getString(res.getColumnIndex("signature_image"));
                    list.add(signObj);
                } while (res.moveToNext());
            }
            res.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }
    
    /**
     * Additional signatures live on the incidents row itself and are flagged by is_ad_sign_sync
     * rather than is_sign_sync. The name comes from ad_signature_image and the suffix is
     * _additional.
     */
    private void getAdditionalSignatureList(ArrayList<AUnsyncSignature> list) {
        Cursor res = null;
        try {           
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            res = db.rawQuery("select _id,ad_signature_image,is_ad_sign_sync from incidents " +
                    "where is_ad_sign_sync=1 and is_draft!='1'", null);
            res.moveToFirst();
            if (res.getCount() > 0) {
                do {
                    AUnsyncSignature signObj = new AUnsyncSignature();
                    signObj.signId = res.getString(res.getColumnIndex("_id")) + "_additional";
                    signObj.signName = res.getString(res.getColumnIndex("ad_signature_image"));
                    list.add(signObj);
                } while (res.moveToNext());
            }
            res.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

}
