/*
 * Tests the short incident form in ActCreateIncident, using the seeding, counting, dialog and
 * settling helpers imported from NewIncidentFragmentTest. Each test seeds device data, opens the
 * form for incident type 7 in department 2, taps the save menu item, and then checks either the
 * incidents table or the message of the dialog shown.
 */
package com.zenrano.ui.fragments;

import static com.zenrano.ui.fragments.NewIncidentFragmentTest.count;
import static com.zenrano.ui.fragments.NewIncidentFragmentTest.deviceData;
import static com.zenrano.ui.fragments.NewIncidentFragmentTest.dialogMessage;
import static com.zenrano.ui.fragments.NewIncidentFragmentTest.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zenrano.activities.ActCreateIncident;
import com.zenrano.imsapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** I8: the short incident form in ActCreateIncident, with the plain location form (no sections set). */
@RunWith(RobolectricTestRunner.class)
public class CreateIncidentFragmentTest {

    /**
     * The four extras give the form its incident type and department as id and name pairs.
     * settle(500) gives the screen time to finish loading before the test interacts with it.
     */
    private ActCreateIncident open() throws InterruptedException {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ActCreateIncident.class).putExtra("INCIDENT_TYPE_ID", "7")
                .putExtra("INCIDENT_TYPE_NAME", "Fall").putExtra("DEPARTMENT_ID", "2").putExtra("DEPARTMENT_NAME", "Security");
        ActCreateIncident a = Robolectric.buildActivity(ActCreateIncident.class, i).setup().get();
        settle(500);
        return a;
    }

    @Test
    public void saveWritesTheIncident() throws Exception {
        // deviceData with no arguments seeds the device with no mandatory field, so a bare save is
        // expected to succeed.
        deviceData();
        ActCreateIncident a = open();
        shadowOf(a).clickMenuItem(R.id.save);
        settle(500);
        // Exactly one row of type "7" with is_draft=0 means the save stored a finished incident
        // rather than a draft.
        assertEquals(1, count("select count(*) from incidents where incident_type='7' and is_draft=0"));
    }

    @Test
    public void mandatoryRowMustBeFilled() throws Exception {
        // The argument passed to deviceData makes the row field required. A save with it empty
        // must show "Row is mandatory" and must write no incident.
        deviceData("WHERE_ROW");
        ActCreateIncident a = open();
        shadowOf(a).clickMenuItem(R.id.save);
        settle(300);
        assertEquals("Row is mandatory", dialogMessage());
        assertEquals(0, count("select count(*) from incidents"));
    }
}
