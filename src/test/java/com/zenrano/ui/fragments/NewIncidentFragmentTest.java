/*
 * Tests the save of ActNewIncident and holds static helpers shared with the other form tests in
 * this package. deviceData resets and seeds the tables the form reads, optionally marking field
 * settings mandatory. open launches the activity with the extras for incident type 7 and
 * department 2, settle pumps the main looper, and count and dialogMessage read back the outcome.
 * Tests call deviceData before open so the form loads the seeded rows.
 */
package com.zenrano.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.zenrano.activities.ActNewIncident;
import com.zenrano.database2.DatabaseHelper;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.imsapp.R;
import com.zenrano.prefs.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** I7: the full incident form in ActNewIncident, opened as FragIncidentTypeGrid opens it. */
@RunWith(RobolectricTestRunner.class)
public class NewIncidentFragmentTest {

    /**
     * Arguments alternate column and value; an odd count throws ArrayIndexOutOfBoundsException at
     * i + 1. Every value is stored as a string.
     */
    static void row(String table, String... colsAndValues) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < colsAndValues.length; i += 2) v.put(colsAndValues[i], colsAndValues[i + 1]);
        DatabaseManager.getInstance().openDatabase().insert(table, null, v);
    }

    /** A signed-in device's data: facility 3, department 2 with incident type 7, WHAT/WHEN/WHERE field settings. */
    static void deviceData(String... mandatoryKeys) {
        DatabaseManager.initializeInstance(new DatabaseHelper(RuntimeEnvironment.getApplication(), "IMSDB", null, 64));
        // The manager (and its database) outlives a test, so the tables used here start empty.
        for (String table : new String[]{"incidents", "incidentType", "field_settings", "department",
                "department_facility_map", "incidentTypeDept", "incident_type_facility_map", "custom_header",
                "custom_field_data"}) {
            DatabaseManager.getInstance().openDatabase().delete(table, null, null);
        }
        // Incident type 7 and department 2 are linked to each other and both mapped to facility 3,
        // the facility set in PrefsStore at the end.
        row("incidentType", "incident_type_id", "7", "incident_name", "Fall", "fan_conduct_related", "0",
                "alcohol_related", "0", "customer_complaint", "0", "deleted_status", "0", "ims_status", "1");
        row("incident_type_facility_map", "incident_type_id", "7", "facility_id", "3");
        row("incidentTypeDept", "incident_type_id", "7", "department_id", "2");
        row("department", "department_id", "2", "department_name", "Security", "deleted_status", "0", "ims_status", "1");
        row("department_facility_map", "department_id", "2", "facility_id", "3");
        for (String key : new String[]{"WHAT_DEPARTMENT", "WHAT_INCIDENT_TYPE", "WHEN_MARKER", "WHEN_PRIORITY",
                "WHERE_LOCATION", "WHERE_SECTION", "WHERE_ROW", "WHERE_SEAT"}) {
            // Builds the label from the key: WHEN_MARKER gives field_type WHEN and field_name
            // Marker, and WHAT_INCIDENT_TYPE gives Incident type.
            String name = key.substring(key.indexOf('_') + 1).replace('_', ' ').toLowerCase();
            // A key is mandatory only when passed in mandatoryKeys; with none passed, every
            // setting is shown and optional.
            row("field_settings", "field_type", key.substring(0, key.indexOf('_')), "field_name_key", key,
                    "field_name", Character.toUpperCase(name.charAt(0)) + name.substring(1), "show_on_device", "YES",
                    "is_mandatory", Arrays.asList(mandatoryKeys).contains(key) ? "YES" : "NO", "is_delete", "0");
        }
        new PrefsStore(RuntimeEnvironment.getApplication()).setFacilityId("3");
    }

    /**
     * Runs one round per started 50 ms, each idling the main looper and then sleeping 50 ms so
     * work on other threads can post back: 500 gives 10 rounds, 120 gives 3.
     */
    static void settle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * Reads column 0 of the first row and closes the cursor, which suits count(*) queries since
     * they always return one row.
     */
    static int count(String sql) {
        Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery(sql, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /**
     * Casts the latest dialog to android.app.AlertDialog and returns its message text.
     */
    static String dialogMessage() {
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }

    /**
     * The extras match the seeded type 7 Fall and department 2 Security; the 500 ms settle lets
     * the form finish loading before a test touches it.
     */
    static ActNewIncident open() throws InterruptedException {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ActNewIncident.class).putExtra("INCIDENT_TYPE_ID", "7")
                .putExtra("INCIDENT_TYPE_NAME", "Fall").putExtra("DEPARTMENT_ID", "2").putExtra("DEPARTMENT_NAME", "Security");
        ActNewIncident a = Robolectric.buildActivity(ActNewIncident.class, i).setup().get();
        settle(500);
        return a;
    }

    @Test
    public void saveWritesTheIncident() throws Exception {
        deviceData();
        shadowOf(open()).clickMenuItem(R.id.save);
        settle(1000);
        // is_draft=0 shows the row was saved as a final incident, not a draft.
        assertEquals(1, count("select count(*) from incidents where incident_type='7' and department_id='2' and is_draft=0"));
    }

    @Test
    public void missingMandatoryEventMarkerStopsTheSave() throws Exception {
        deviceData("WHEN_MARKER");
        shadowOf(open()).clickMenuItem(R.id.save);
        settle(500);
        // Marker is the label deviceData built for WHEN_MARKER.
        assertEquals("Marker is mandatory", dialogMessage());
        assertEquals(0, count("select count(*) from incidents"));
    }
}
