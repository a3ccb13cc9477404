/*
 * Checks the SQLite schema that DatabaseHelper builds under the name IMSDB: incident types saved
 * through SyncDataWriter are stored and then replaced, and an upgrade from version 63 to 64 leaves
 * the expected tables in place and empty.
 */
package com.zenrano.database2;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenrano.database.IncidentDbQueries;
import com.zenrano.entity.IncidenceTypeEntity;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /**
     * Builds a one-element list holding incident type 7, facility 3 and the given protocol, in the
     * ArrayList form that saveIncidenceTypes is given.
     */
    private static ArrayList<IncidenceTypeEntity> type(String protocol) {
        IncidenceTypeEntity type = new IncidenceTypeEntity();
        type.setIncident_type_id("7");
        type.setProtocol_device(protocol);
        type.setFacility_id("3");
        return new ArrayList<IncidenceTypeEntity>(Collections.singletonList(type));
    }

    @Test
    public void splashDatabaseStoresAndReplacesIncidentTypes() {
        Application app = RuntimeEnvironment.getApplication();
        // As ActivitySplash: the helper goes to DatabaseManager, which the code's classes use.
        DatabaseManager.initializeInstance(new DatabaseHelper(app, "IMSDB", null, 64));
        new SyncDataWriter(app).saveIncidenceTypes(type("P1"));
        // getProtocolDevice reads through DatabaseManager, so the value stored for type 7 is P1.
        assertEquals("P1", IncidentDbQueries.getProtocolDevice("7"));
        // A later download of the same type replaces its row.
        new SyncDataWriter(app).saveIncidenceTypes(type("P2"));
        assertEquals("P2", IncidentDbQueries.getProtocolDevice("7"));
    }

    @Test
    public void upgradeDropsAndRecreatesEveryTable() {
        Application app = RuntimeEnvironment.getApplication();
        // Opening at version 63 creates that schema and inserts one login row; reopening at 64
        // runs the upgrade.
        SQLiteDatabase old = new DatabaseHelper(app, "IMSDB", null, 63).getWritableDatabase();
        old.execSQL("insert into login (username) values ('u')");
        old.close();
        SQLiteDatabase db = new DatabaseHelper(app, "IMSDB", null, 64).getWritableDatabase();
        // One query counts the user tables, leaving out Android's android_metadata and SQLite's
        // sqlite_sequence, and also counts the login rows.
        Cursor c = db.rawQuery("select (select count(*) from sqlite_master where type='table'"
                + " and name not in ('android_metadata','sqlite_sequence')), (select count(*) from login)", null);
        c.moveToFirst();
        // 78 tables with zero login rows means the upgrade dropped the old tables and created the
        // full set again.
        assertEquals(78, c.getInt(0));
        assertEquals(0, c.getInt(1));
        c.close();
        db.close();
    }
}
