/*
 * Tests editing a stored incident. openIncident saves an AIncidentData through saveIncident and
 * opens ActEditIncident with the returned row id as the DB_ID string extra; openStoredIncident
 * does this for a type-7 incident in department 2 and is also used by FullIncidentFormTest. The
 * tests change the notes editor or the spinners, save through the menu or the fragment's
 * connection-change callback, and count matching incidents rows with the NewIncidentFragmentTest
 * helpers.
 */
package com.zenrano.ui.fragments;

import static com.zenrano.ui.fragments.NewIncidentFragmentTest.count;
import static com.zenrano.ui.fragments.NewIncidentFragmentTest.deviceData;
import static com.zenrano.ui.fragments.NewIncidentFragmentTest.row;
import static com.zenrano.ui.fragments.NewIncidentFragmentTest.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.zenrano.activities.ActEditIncident;
import com.zenrano.entity.AIncidentData;
import com.zenrano.imsapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** I12: editing a stored incident in ActEditIncident, as the dispatch queue opens it (DB_ID). */
@RunWith(RobolectricTestRunner.class)
public class EditIncidentFragmentTest {

    /** Stores an incident as the full form stores it (BackHandlingFragment.persistIncident) and opens it. */
    static ActEditIncident openStoredIncident() throws InterruptedException {
        // Other test classes call this, so the stored incident's type, department and notes are
        // shared fixtures.
        return openIncident(storedIncident());
    }

    private static AIncidentData storedIncident() {
        AIncidentData data = new AIncidentData(RuntimeEnvironment.getApplication());
        // Type "7" and department "2" match the incident type and department that deviceData
        // seeds.
        data.incident_type = "7"; data.incident_name = "Fall"; data.dept_assignto_id = "2"; data.notes_narrative = "old";
        return data;
    }

    /** Saves the incident as the device stores it and opens it in the editor. */
    private static ActEditIncident openIncident(AIncidentData data) throws InterruptedException {
        // saveIncident is called on the object with the object itself as its argument. The long it
        // returns is turned into a string, because DB_ID is passed as a string extra.
        long id = data.saveIncident(data);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ActEditIncident.class).putExtra("DB_ID", "" + id);
        ActEditIncident a = Robolectric.buildActivity(ActEditIncident.class, i).setup().get();
        settle(500);
        return a;
    }

    @Test
    public void savedNotesReachTheIncidentRow() throws Exception {
        deviceData();
        ActEditIncident a = openStoredIncident();
        ((EditText) a.findViewById(R.id.editor)).setText("new notes");
        shadowOf(a).clickMenuItem(R.id.save);
        settle(1000);
        // Only one row should hold the new notes, which shows the edit updated the stored incident
        // rather than only the screen.
        assertEquals(1, count("select count(*) from incidents where notes_narrative='new notes'"));
    }

    @Test
    public void incidentWithoutTypeGetsTheTypesOfTheChosenDepartment() throws Exception {
        deviceData();
        // These rows add department 4 and incident type 9, both linked to facility 3, with type 9
        // linked to department 4. This lets the editor offer type 9 once department 4 is chosen.
        row("department", "department_id", "4", "department_name", "Medical", "deleted_status", "0", "ims_status", "1");
        row("department_facility_map", "department_id", "4", "facility_id", "3");
        row("incidentType", "incident_type_id", "9", "incident_name", "Faint", "fan_conduct_related", "0",
                "alcohol_related", "0", "customer_complaint", "0", "deleted_status", "0", "ims_status", "1");
        row("incident_type_facility_map", "incident_type_id", "9", "facility_id", "3");
        row("incidentTypeDept", "incident_type_id", "9", "department_id", "4");
        AIncidentData data = new AIncidentData(RuntimeEnvironment.getApplication());
        // No incident_type is set on this incident, so the editor must get one from the spinners.
        data.dept_assignto_id = "2"; data.notes_narrative = "no type";
        ActEditIncident a = openIncident(data);
        // incident_type_spinner lists the departments (placeholder, Security, Medical) and
        // department_spinner the chosen department's incident types (placeholder, Faint).
        ((Spinner) a.findViewById(R.id.incident_type_spinner)).setSelection(2);
        // The pause lets the spinner of incident types refill for the chosen department before a
        // type is picked from it.
        settle(200);
        ((Spinner) a.findViewById(R.id.department_spinner)).setSelection(1);
        shadowOf(a).clickMenuItem(R.id.save);
        settle(1000);
        // The saved row must carry both the new department, 4, and the type picked from its list,
        // 9.
        assertEquals(1, count("select count(*) from incidents where department_id='4' and incident_type='9'"));
    }

    /** A synced incident saved as a draft on two connection changes, edited in between, keeps one draft row (issue 36). */
    @Test
    public void repeatedDraftSavesKeepOneDraft() throws Exception {
        deviceData();
        AIncidentData data = storedIncident();
        // Giving the incident an incident_id marks it as one already known to the server before it
        // is edited.
        data.incident_id = "1001";
        ActEditIncident a = openIncident(data);
        // The fragment is looked up by a tag equal to its class's simple name.
        EditIncidentFragment form = (EditIncidentFragment) a.getSupportFragmentManager()
                .findFragmentByTag(EditIncidentFragment.class.getSimpleName());
        ((EditText) a.findViewById(R.id.editor)).setText("first edit");
        // Each onConnectionChanged call saves the form as a draft. The pause after it lets that
        // save finish before the next edit.
        form.onConnectionChanged();
        settle(1000);
        ((EditText) a.findViewById(R.id.editor)).setText("second edit");
        form.onConnectionChanged();
        settle(1000);
        // One draft row after two saves shows that the second save replaced the first draft
        // instead of adding another row.
        assertEquals(1, count("select count(*) from incidents where is_draft=1"));
        assertEquals(1, count("select count(*) from incidents where is_draft=1 and notes_narrative='second edit'"));
    }
}
