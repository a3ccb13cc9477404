/*
 * Checks three sections of the incident forms using the helpers of NewIncidentFragmentTest and
 * EditIncidentFragmentTest. Values typed in the additional-details section land in their incident
 * columns. A mandatory comment or custom field left empty stops the save with a dialog message.
 * Each test first calls deviceData, which empties and reseeds the tables these checks read.
 */
package com.zenrano.ui.fragments;

import static com.zenrano.ui.fragments.EditIncidentFragmentTest.openStoredIncident;
import static com.zenrano.ui.fragments.NewIncidentFragmentTest.count;
import static com.zenrano.ui.fragments.NewIncidentFragmentTest.deviceData;
import static com.zenrano.ui.fragments.NewIncidentFragmentTest.dialogMessage;
import static com.zenrano.ui.fragments.NewIncidentFragmentTest.open;
import static com.zenrano.ui.fragments.NewIncidentFragmentTest.row;
import static com.zenrano.ui.fragments.NewIncidentFragmentTest.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.RadioButton;

import com.zenrano.activities.ActNewIncident;
import com.zenrano.imsapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sections of the incident forms (I24 additional details, I25 comments, I26 custom fields). */
@RunWith(RobolectricTestRunner.class)
public class IncidentSectionsTest {

    @Test
    public void additionalDetailsAreSavedWithTheIncident() throws Exception {
        deviceData();
        ActNewIncident a = open();
        ((EditText) a.findViewById(R.id.agency_incident_edtx)).setText("A-17");
        ((RadioButton) a.findViewById(R.id.alcho_yes_radiobtn)).setChecked(true);
        shadowOf(a).clickMenuItem(R.id.save);
        settle(1000);
        // The agency text and the ticked alcohol button must land in the same saved row, the
        // button stored as "1".
        assertEquals(1, count("select count(*) from incidents where ad_agency_incident='A-17' and ad_alcohol_related='1'"));
    }

    @Test
    public void mandatoryCommentsNeedAComment() throws Exception {
        deviceData();
        // Added after deviceData emptied field_settings, so it is the only comments setting; it is
        // mandatory and no comment is typed.
        row("field_settings", "field_type", "ADDIDETAIL", "field_name_key", "ADDIDETAIL_COMMENTS", "field_name", "Comments",
                "show_on_device", "YES", "is_mandatory", "YES", "is_delete", "0");
        shadowOf(open()).clickMenuItem(R.id.save);
        settle(500);
        assertEquals("Comment is mandatory", dialogMessage());
        // deviceData cleared the incidents table, so zero rows means the validation stopped the
        // write.
        assertEquals(0, count("select count(*) from incidents"));
    }

    @Test
    public void mandatoryCustomFieldMustBeFilled() throws Exception {
        deviceData();
        row("custom_header", "header_id", "5", "header_name", "Extra", "is_deleted", "0", "header_order", "1", "auto_hide", "0");
        // Field 9 joins header 5 through header_id, is mandatory, and is left empty.
        row("custom_field_data", "field_id", "9", "field_type", "TEXTFIELD", "field_name", "Badge", "header_id", "5",
                "label_order", "1", "mandatory", "1", "show_on_communicator", "1", "label_deleted", "0");
        // This check runs on a stored incident opened for editing, not on a new form.
        shadowOf(openStoredIncident()).clickMenuItem(R.id.save);
        settle(500);
        assertEquals("Badge is required", dialogMessage());
    }
}
