package com.zenrano.ui.fragments;

import static com.zenrano.ui.fragments.NewIncidentFragmentTest.count;
import static com.zenrano.ui.fragments.NewIncidentFragmentTest.deviceData;
import static com.zenrano.ui.fragments.NewIncidentFragmentTest.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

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
        AIncidentData data = new AIncidentData(RuntimeEnvironment.getApplication());
        data.incident_type = "7"; data.incident_name = "Fall"; data.dept_assignto_id = "2"; data.notes_narrative = "old";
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
        assertEquals(1, count("select count(*) from incidents where notes_narrative='new notes'"));
    }
}
