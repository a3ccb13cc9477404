/*
 * Runs end-to-end tests of the incident forms. Each test seeds a device, fills ActNewIncident,
 * ActCreateIncident or ActEditIncident, and checks the incidents and section tables, the dispatch
 * queue, or the calls StubBackend records. The static helpers act as a user would: add runs a
 * section's add screen and hands its result back to the form, pick sets a status time through the
 * picker dialog, tapQueueRow opens the queue's only row, and find searches a view tree by type.
 * Saves complete asynchronously, so tests poll with waitFor or pause with settle before counting
 * rows.
 */
package com.zenrano.ui.fragments;

import static com.zenrano.ui.fragments.NewIncidentFragmentTest.count;
import static com.zenrano.ui.fragments.NewIncidentFragmentTest.deviceData;
import static com.zenrano.ui.fragments.NewIncidentFragmentTest.dialogMessage;
import static com.zenrano.ui.fragments.NewIncidentFragmentTest.open;
import static com.zenrano.ui.fragments.NewIncidentFragmentTest.row;
import static com.zenrano.ui.fragments.NewIncidentFragmentTest.settle;
import static com.zenrano.ui.fragments.IncidentQueueTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.zenrano.activities.ActComments;
import com.zenrano.activities.ActCreateIncident;
import com.zenrano.activities.ActDispatchQueueNew;
import com.zenrano.activities.ActEditIncident;
import com.zenrano.activities.ActNewIncident;
import com.zenrano.activities.AddAssociatedPersion_;
import com.zenrano.activities.Departments;
import com.zenrano.activities.IncidentTypes;
import com.zenrano.activities.MediaScreensTest;
import com.zenrano.activities.SignInTest;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.AIncidentData;
import com.zenrano.imsapp.R;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.services.IncidentUploadTaskTest;
import com.zenrano.services.ServiceIncident;
import com.zenrano.services.ServiceTasksTest;
import com.zenrano.sync.SignatureUploadTask;
import com.zenrano.views.LinearListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubbackend.StubBackend;

/** I7, I8, I12, I15-I26: the incident forms and their sections, through the queue and the upload (Y3) to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FullIncidentFormTest {

    /** Taps the section's add button, types into the screen it opens, saves it and hands the result back. */
    static Activity add(Activity form, Fragment section, Object... idsAndTexts) throws Exception {
        // The add button starts an activity for a result. Robolectric records that start instead
        // of running the activity, so its intent is read back here.
        section.getView().findViewById(R.id.add_btn).performClick();
        Intent request = shadowOf(form).getNextStartedActivityForResult().intent;
        // The activity class is loaded by the name in the intent's component. asSubclass throws
        // ClassCastException if that class is not an Activity.
        Activity screen = Robolectric.buildActivity(Class.forName(request.getComponent().getClassName())
                .asSubclass(Activity.class), request).setup().get();
        settle(200);
        // The varargs are read as pairs: an Integer view id followed by the String to type into
        // that EditText. An odd count or a wrong type throws.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((EditText) screen.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
        // The comment screen saves through its own button. Every other section screen saves
        // through the save menu item.
        if (screen instanceof ActComments) screen.findViewById(R.id.btnSaveComment).performClick();
        else shadowOf(screen).clickMenuItem(R.id.save);
        // The screen's result code and intent are handed to the form as the result of the original
        // request. The screen is returned so callers can check whether it is finishing, for
        // example after a refused save.
        shadowOf(form).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return screen;
    }

    /**
     * Searches depth-first in pre-order and includes v itself. It returns the first view of the
     * type, or null when none is found; only ViewGroups are descended into.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Casts the most recent dialog to the support AlertDialog, so it throws ClassCastException if
     * the latest dialog is of another kind.
     */
    static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void ok(AlertDialog d) throws InterruptedException {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The short pause lets work posted by the button click run before the caller continues.
        settle(100);
    }

    /** Opens the date-time picker of a status field and sets 5 January 2020 at the given time. */
    static void pick(Activity form, int fieldId, int hour, int minute) throws InterruptedException {
        // Tapping the status field opens the picker dialog that latest returns. The month argument
        // 0 is January, because DatePicker counts months from zero.
        form.findViewById(fieldId).performClick();
        ((DatePicker) latest().findViewById(R.id.date_picker)).updateDate(2020, 0, 5);
        TimePicker time = (TimePicker) latest().findViewById(R.id.time_picker);
        time.setCurrentHour(hour);
        time.setCurrentMinute(minute);
        // The time is applied only when the dialog's positive button is pressed.
        ok(latest());
    }

    /** Taps the first row of the dispatch queue and returns the intent it starts. */
    static Intent tapQueueRow(Application app) {
        // The same ServiceIncident binder registration as in DispatchQueueFragmentTest, so the
        // queue can bind during setup.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceIncident.class),
                new Messenger(new Handler(Looper.getMainLooper())).getBinder());
        ActDispatchQueueNew queue = Robolectric.buildActivity(ActDispatchQueueNew.class).setup().get();
        ListView list = (ListView) queue.findViewById(R.id.pull_to_refresh_listview);
        // Exactly one row must be listed. Callers therefore leave a single incident in the current
        // event; backKeepsADraftThatTheQueueReopens deletes earlier rows for this reason.
        assertEquals(1, list.getAdapter().getCount());
        // The click passes the row's real item id, so the queue opens that stored incident.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        return shadowOf(queue).getNextStartedActivity();
    }

    static NewIncidentFragment full(ActNewIncident form) {
        // Returns null when the full form was not added under this tag.
        return (NewIncidentFragment) form.getSupportFragmentManager().findFragmentByTag("NewIncidentFragment");
    }

    static int rows(Fragment section, int listId) {
        // Counts the entries in one of a section's LinearListView lists, for example the persons
        // or witnesses shown after an add.
        return ((LinearListView) section.getView().findViewById(listId)).getAdapter().getCount();
    }

    /** A device whose form shows the sections of these "TYPE:KEY" field settings, on event 57. */
    static void device(String... typeKeys) throws Exception {
        // The supervisor's sign-in brings the device's settings: sections as the field settings say, queue rows open the edit form.
        SignInTest.login("supervisor", "secret2");
        deviceData();
        // Each argument is split at the colon. For example "WITNESS:WITNESS_NAME" gives field_type
        // WITNESS and WITNESS_NAME as both the key and the name. An argument without a colon
        // throws on t[1].
        for (String s : typeKeys) {
            String[] t = s.split(":");
            row("field_settings", "field_type", t[0], "field_name_key", t[1], "field_name", t[1], "show_on_device", "YES",
                    "is_mandatory", "NO", "is_delete", "0");
        }
        // Event 57, stadium 101 and an access token are stored so the queue lists the incidents
        // and the upload can be sent.
        PrefsStore prefs = new PrefsStore(RuntimeEnvironment.getApplication());
        prefs.setEventId("57");
        prefs.setStadiumId("101");
        prefs.setAccessToken("token");
    }

    @Test
    public void everySectionIsSavedShownEditedAndUploaded() throws Exception {
        // The StubBackend.start call at the end of this test gives access to the calls recorded
        // during the upload.
        StubBackend.start();
        Application app = RuntimeEnvironment.getApplication();
        device("ASSO_PERSON:ASSO_PERSON_FIRST_NAME", "ASSO_PERSON:ASSO_PERSON_LAST_NAME", "ASSO_PERSON:ASSO_PERSON_SECTION",
                "WITNESS:WITNESS_NAME", "VEHICLE:VEHICLE_MAKE", "MEDICAL:MEDICAL_NAME", "POLICE:POLICE_OFFICER",
                "ADDIDETAIL:ADDIDETAIL_COMMENTS");
        // Custom header 5 gets one mandatory text field, labelled Badge, which is filled with B-12
        // further down and expected back in the editor and in the upload.
        row("custom_header", "header_id", "5", "header_name", "Extra", "is_deleted", "0", "header_order", "1", "auto_hide", "0");
        row("custom_field_data", "field_id", "9", "field_type", "TEXTFIELD", "field_name", "Badge", "header_id", "5",
                "label_order", "1", "mandatory", "1", "show_on_communicator", "1", "label_deleted", "0");
        ActNewIncident form = open();
        NewIncidentFragment f = full(form);
        // Two persons are added, the first with row C and seat 12, so the upload can be checked
        // for both the names and the seat fields.
        add(form, f.associatedPersonFrag, R.id.fname_edtx, "Ann", R.id.last_name_edtx, "Lee", R.id.row_edtx, "C", R.id.seat_edtx, "12");
        add(form, f.associatedPersonFrag, R.id.fname_edtx, "Bob", R.id.last_name_edtx, "Ray");
        add(form, f.witnessDetailFrag, R.id.witness_name_edtx, "Wendy");
        add(form, f.vehicleDetailFrag, R.id.make_edtx, "Zarvek");
        add(form, f.medicalDetailFrag, R.id.name_edtx, "Medic Max");
        add(form, f.policeDetailFrag, R.id.officer_name_edtx, "Officer Pat");
        add(form, f.commentsFrag, R.id.edtComment, "Seen at gate");
        settle(300);
        // The first EditText under the custom field sections is the Badge field, the only custom
        // field seeded.
        find(form.findViewById(R.id.custom_field_sections), EditText.class).setText("B-12");
        ((EditText) form.findViewById(R.id.editor)).setText("full form");
        shadowOf(form).clickMenuItem(R.id.save);
        // waitFor polls until exactly one finished, non-draft row holds the notes, because the
        // save completes asynchronously.
        waitFor(() -> count("select count(*) from incidents where notes_narrative='full form' and is_draft=0") == 1);

        // The queue row's intent opens the editor on the incident just saved.
        ActEditIncident editor = Robolectric.buildActivity(ActEditIncident.class, tapQueueRow(app)).setup().get();
        settle(500);
        // The editor's first fragment is cast to EditIncidentFragment, so the section fragments'
        // rows can be counted.
        EditIncidentFragment e = (EditIncidentFragment) editor.getSupportFragmentManager().getFragments().get(0);
        // Two persons, one witness and one comment reloaded in the editor show that each section's
        // rows were stored with the incident.
        assertEquals(2, rows(e.associatedPersonFragment, R.id.assiciated_persion_list));
        assertEquals(1, rows(e.witnessDetailFragment, R.id.witness_detail_list));
        assertEquals(1, rows(e.commentsFragment, R.id.comments_list));
        assertEquals("B-12", find(editor.findViewById(R.id.custom_field_sections), EditText.class).getText().toString());
        // A second witness is added in the editor, so the upload must carry a value that was added
        // only while editing.
        add(editor, e.witnessDetailFragment, R.id.witness_name_edtx, "Walt");
        shadowOf(editor).clickMenuItem(R.id.save);

        // upload returns whether the upload succeeded, and that result is asserted.
        assertTrue(IncidentUploadTaskTest.upload(app));
        String sent = null;
        // The loop keeps the body of the last save_ims_incident call. If none was recorded, sent
        // stays null and the contains check below throws.
        for (String[] call : StubBackend.start().api.calls) if (call[0].equals("save_ims_incident")) sent = call[1];
        for (String v : new String[]{"Ann", "Bob", "Wendy", "Walt", "Zarvek", "Medic Max", "Officer Pat", "Seen at gate", "B-12"}) {
            assertTrue(v, sent.contains(v));
        }
        // The seat and row values must appear as JSON string fields in the body.
        assertTrue(sent.contains("\"seat\":\"12\"") && sent.contains("\"row\":\"C\""));
        // After the upload, no incident row still has is_syn set to '1'.
        assertEquals(0, count("select count(*) from incidents where is_syn='1'"));
        // The next download rebuilds the sections from the server's copy: the witnesses are still there.
        boolean[] downloaded = {false};
        // A message with what=1 asks the service for a download. The reply handler sets the flag
        // when the answer has what=2.
        Message ask = Message.obtain(null, 1);
        ask.replyTo = new Messenger(new Handler(Looper.getMainLooper(), m -> downloaded[0] = m.what == 2));
        // The service is built and bound directly, and its binder is wrapped in a Messenger so the
        // request can be sent to it.
        new Messenger(Robolectric.buildService(ServiceIncident.class).create().get().onBind(null)).send(ask);
        waitFor(() -> downloaded[0]);
        // Both witnesses, including the one added in the editor, are in the rebuilt witness rows
        // after the download.
        assertEquals(2, count("select count(*) from witness_detail where witness_name in ('Wendy', 'Walt')"));
        // So are the persons, from the server's copy (their rows carry its ids), and the incident loads them.
        assertEquals(2, count("select count(*) from asso_person_map where assoc_first_name in ('Ann', 'Bob') and assoc_person_map_id<>''"));
        // count returns the first column of the first row, so here it yields the incident's _id,
        // which getIncident uses to load the two persons.
        assertEquals(2, AIncidentData.getIncident("" + count("select _id from incidents where notes_narrative='full form'")).associatedPersonDatas.size());
    }

    /** Signed in as supervisor from the start: New Incident opens the full form with its sections; its queue row opens the editor. */
    @Test
    public void supervisorsNewIncidentIsTheFullFormThatTheQueueEdits() throws Exception {
        // signIn returns the dashboard. Each open call taps a view and returns the screen of the
        // class given.
        Activity dashboard = SignInTest.signIn("supervisor", "secret2");
        Activity types = SignInTest.open(SignInTest.open(dashboard, R.id.dashNewIncident, Departments.class), R.id.deptGridview, IncidentTypes.class);
        ActNewIncident form = (ActNewIncident) SignInTest.open(types, R.id.deptGridview, ActNewIncident.class);
        settle(500);
        // A visible custom detail controller is how the test recognises the full form rather than
        // the short one.
        assertEquals(View.VISIBLE, form.findViewById(R.id.custom_detail_controller).getVisibility());
        ((EditText) form.findViewById(R.id.editor)).setText("from the start");
        ((Spinner) form.findViewById(R.id.location_spinner)).setSelection(1); // the Control Room has no location of its own
        shadowOf(form).clickMenuItem(R.id.save);
        waitFor(() -> count("select count(*) from incidents where notes_narrative='from the start' and is_draft=0") == 1);
        ListView list = (ListView) SignInTest.open(dashboard, R.id.dashDispatchQueue, ActDispatchQueueNew.class)
                .findViewById(R.id.pull_to_refresh_listview);
        // count is used again to read the saved row's _id.
        long id = count("select _id from incidents where notes_narrative='from the start'");
        int at = 0;
        while (list.getItemIdAtPosition(at) != id) at++;
        // The click passes the matching position and id, and the started intent is used to build
        // the editor.
        list.performItemClick(null, at, id);
        ActEditIncident editor = Robolectric.buildActivity(ActEditIncident.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        settle(500);
        assertEquals("from the start", ((EditText) editor.findViewById(R.id.editor)).getText().toString());
    }

    /** I15: another incident type of the department, chosen in the edit form, is saved. */
    @Test
    public void editFormSavesAnotherIncidentType() throws Exception {
        // device() is called without field settings, so only the base device data and the sign-in
        // settings apply.
        device();
        // Incident type 8 is linked to facility 3 and to department 2, the stored incident's
        // department, so the editor can offer it as a second type.
        row("incidentType", "incident_type_id", "8", "incident_name", "Fight", "fan_conduct_related", "0",
                "alcohol_related", "0", "customer_complaint", "0", "deleted_status", "0", "ims_status", "1");
        row("incident_type_facility_map", "incident_type_id", "8", "facility_id", "3");
        row("incidentTypeDept", "incident_type_id", "8", "department_id", "2");
        ActEditIncident a = EditIncidentFragmentTest.openStoredIncident();
        // IncidentFormFragment shows the incident types in department_spinner: placeholder, Fall, Fight.
        assertEquals(a.findViewById(R.id.department_parent), a.findViewById(R.id.incident_type_spinner).getParent());
        ((Spinner) a.findViewById(R.id.department_spinner)).setSelection(2);
        shadowOf(a).clickMenuItem(R.id.save);
        // The saved row must carry both the new type id and its name.
        waitFor(() -> count("select count(*) from incidents where incident_type='8' and incident_name='Fight'") == 1);
    }

    /** I16 + I17: the chosen event marker, the default priority and the chosen location and section are saved. */
    @Test
    public void whenAndWhereChoicesAreSaved() throws Exception {
        device();
        // These rows seed marker 3 for event 57, a default priority with id 11, location 21 and
        // section 31, with the location and section in facility 3.
        row("event_marker", "marker_id", "3", "marker_name", "Half time", "event_id", "57", "deleted", "0");
        row("priority", "priority_id", "11", "priority", "High", "default_priority", "1", "ims", "1", "is_deleted", "0",
                "priority_order", "1");
        row("locationTable", "location_id", "21", "locationName", "Gate", "facility_id", "3", "ims_status", "1",
                "deleted_status", "0", "show_on_device", "1", "default_facility", "0");
        row("section", "section_id", "31", "section_name", "North", "facility_id", "3", "ims_status", "1",
                "deleted_status", "0", "show_on_device", "1");
        ActNewIncident form = open();
        ((Spinner) form.findViewById(R.id.event_marker_spinner)).setSelection(1);
        ((Spinner) form.findViewById(R.id.location_spinner)).setSelection(1);
        // The pause lets the section spinner fill for the chosen location before a section is
        // picked.
        settle(200);
        ((Spinner) form.findViewById(R.id.section_spinner)).setSelection(1);
        shadowOf(form).clickMenuItem(R.id.save);
        // The marker is stored by its name and the priority by its id. The test picks no priority,
        // so 11 comes from the default flag.
        waitFor(() -> count("select count(*) from incidents where event_marker='Half time' and inc_priority='11'") == 1);
        // The chosen location and section are stored as a pair in LocationMap.
        assertEquals(1, count("select count(*) from LocationMap where location_id='21' and section_id='31'"));
    }

    /** I18: a dispatch time before the creation time is refused with the code's message; in order it is saved. */
    @Test
    public void statusTimesMustFollowEachOther() throws Exception {
        // Both status time fields are shown, so both can be picked and compared.
        device("INCIDENT_STATUS:INCIDENT_STATUS_CREATED", "INCIDENT_STATUS:INCIDENT_STATUS_DISPATCH");
        ActNewIncident form = open();
        // A dispatch time of 00:05 is earlier than the creation time of 00:10, so the save must be
        // refused with validation_date_larger.
        pick(form, R.id.created_txvw, 0, 10);
        pick(form, R.id.dispatched_txvw, 0, 5);
        shadowOf(form).clickMenuItem(R.id.save);
        settle(300);
        assertEquals(form.getString(R.string.validation_date_larger), dialogMessage());
        // Moving the dispatch time to 00:20 puts it after the creation time. The LIKE pattern
        // accepts any seconds after 00:20 on the picked day.
        pick(form, R.id.dispatched_txvw, 0, 20);
        shadowOf(form).clickMenuItem(R.id.save);
        waitFor(() -> count("select count(*) from incidents where dispatched like '2020-01-05 00:20%'") == 1);
    }

    /** I19: the person screen keeps a person without the first name and says so. */
    @Test
    public void personNeedsAFirstName() throws Exception {
        device("ASSO_PERSON:ASSO_PERSON_FIRST_NAME", "ASSO_PERSON:ASSO_PERSON_LAST_NAME", "ASSO_PERSON:ASSO_PERSON_SECTION");
        ActNewIncident form = open();
        Activity screen = add(form, full(form).associatedPersonFrag, R.id.last_name_edtx, "Lee");
        // The message is the field key followed by the label_is_required string. A screen that is
        // not finishing and an empty person list show that nothing was kept.
        assertEquals("ASSO_PERSON_FIRST_NAME" + form.getString(R.string.label_is_required), dialogMessage());
        assertFalse(screen.isFinishing());
        assertEquals(0, rows(full(form).associatedPersonFrag, R.id.assiciated_persion_list));
    }

    /** I19 + X1: a signature drawn on the person's pad is saved with the person and goes up after the incident. */
    @Test
    public void personIsSavedWithItsDrawnSignature() throws Exception {
        StubBackend.start();
        Application app = RuntimeEnvironment.getApplication();
        device("ASSO_PERSON:ASSO_PERSON_FIRST_NAME", "ASSO_PERSON:ASSO_PERSON_LAST_NAME", "ASSO_PERSON:ASSO_PERSON_SECTION");
        ActNewIncident form = open();
        // The add round trip is done by hand, because the signature step has to run before the
        // person is saved.
        full(form).associatedPersonFrag.getView().findViewById(R.id.add_btn).performClick();
        Intent request = shadowOf(form).getNextStartedActivityForResult().intent;
        Activity person = Robolectric.buildActivity(AddAssociatedPersion_.class, request).setup().get();
        settle(200);
        ((EditText) person.findViewById(R.id.fname_edtx)).setText("Ann");
        ((EditText) person.findViewById(R.id.last_name_edtx)).setText("Lee");
        // The signature menu item starts the drawing pad. MediaScreensTest.sign runs it, and its
        // result intent is fed back to the person screen.
        shadowOf(person).clickMenuItem(R.id.signature);
        Intent pad = shadowOf(person).getNextStartedActivityForResult().intent;
        shadowOf(person).receiveResult(pad, Activity.RESULT_OK, shadowOf(MediaScreensTest.sign(pad)).getResultIntent());
        shadowOf(person).clickMenuItem(R.id.save);
        shadowOf(form).receiveResult(request, shadowOf(person).getResultCode(), shadowOf(person).getResultIntent());
        shadowOf(form).clickMenuItem(R.id.save);
        // The query prefix is completed with "1" or "0", the value of is_sign_sync.
        String signed = "select count(*) from associated_field_detail where signature_name like 'assoc_person_%' and is_sign_sync=";
        // Before any upload, the person's signature row is stored with is_sign_sync=1.
        waitFor(() -> count(signed + "1") == 1);
        IncidentUploadTaskTest.upload(app);
        // After the incident upload, the signature row's assoc_id becomes a positive number.
        waitFor(() -> count("select count(*) from associated_field_detail where cast(assoc_id as integer) > 0") == 1);
        // The signature task runs synchronously through run, with callbacks that do nothing.
        new SignatureUploadTask(app, new SignatureUploadTask.SignatureUploadCallback() {
            @Override public void onStart() { }
            @Override public void onComplete() { }
        }).run();
        // After the signature upload, is_sign_sync drops to 0, and the recorded calls must include
        // the signature upload for the person.
        waitFor(() -> count(signed + "0") == 1);
        assertTrue(ServiceTasksTest.called("incident_signature_upload", "assoc_person"));
    }

    /** I24: ticking e-mail opens the composer; a recipient picked from the contact e-mails goes with the incident. */
    @Test
    public void pickedRecipientIsSavedWithTheIncident() throws Exception {
        device("ADDIDETAIL:ADDIDETAIL_EMAIL_THIS_INCIDENT");
        row("contact_emails", "_server_id", "4", "name", "Ops", "email", "ops@example.com", "deleted", "0",
                "available_status", "Available", "display_on_device", "1", "count_permission", "1");
        ActNewIncident form = open();
        ((CheckBox) form.findViewById(R.id.chkbx_email)).setChecked(true);
        // Ticking the e-mail box opens the compose dialog. It is kept here because later dialogs
        // replace it as the latest one.
        AlertDialog compose = latest();
        compose.findViewById(R.id.btnAddRecipients).performClick();
        // The recipients dialog's ListView is found in its decor view. Position 1 is clicked, and
        // the test then expects the seeded address in the To field.
        find(latest().getWindow().getDecorView(), ListView.class).performItemClick(null, 1, 1);
        ok(latest());
        assertEquals("ops@example.com", ((EditText) compose.findViewById(R.id.edtxtTo)).getText().toString());
        ((EditText) compose.findViewById(R.id.edtxtSubject)).setText("Fall at gate");
        // Confirming the composer puts the address and subject into the form, and the save below
        // must store both.
        ok(compose);
        shadowOf(form).clickMenuItem(R.id.save);
        waitFor(() -> count("select count(*) from incidents where email_addresses='ops@example.com' and email_subject='Fall at gate'") == 1);
    }

    /** I7 + I8: back on either form keeps a draft; the short form's draft reopens from the queue and is then saved. */
    @Test
    public void backKeepsADraftThatTheQueueReopens() throws Exception {
        // This test seeds the database and event 57 without a sign-in, unlike device().
        deviceData();
        Application app = RuntimeEnvironment.getApplication();
        new PrefsStore(app).setEventId("57");
        ActNewIncident full = open();
        // Back shows a dialog whose positive button keeps a draft.
        full.onBackPressed();
        ok(latest());
        waitFor(() -> count("select count(*) from incidents where is_draft=1 and incident_type='7'") == 1);
        // All incidents are deleted so that the next draft is the only row, which tapQueueRow
        // requires.
        DatabaseManager.getInstance().openDatabase().delete("incidents", null, null);

        ActCreateIncident form = Robolectric.buildActivity(ActCreateIncident.class, new Intent(app, ActCreateIncident.class)
                .putExtra("INCIDENT_TYPE_ID", "7").putExtra("INCIDENT_TYPE_NAME", "Fall").putExtra("DEPARTMENT_ID", "2")
                .putExtra("DEPARTMENT_NAME", "Security")).setup().get();
        settle(500);
        ((EditText) form.findViewById(R.id.editor)).setText("draft note");
        form.onBackPressed();
        ok(latest());
        waitFor(() -> count("select count(*) from incidents where notes_narrative='draft note'") == 1);
        // The queue row opens the short form again, filled from the stored draft.
        ActCreateIncident draft = Robolectric.buildActivity(ActCreateIncident.class, tapQueueRow(app)).setup().get();
        settle(500);
        assertEquals("draft note", ((EditText) draft.findViewById(R.id.editor)).getText().toString());
        shadowOf(draft).clickMenuItem(R.id.save);
        waitFor(() -> count("select count(*) from incidents where is_draft=0 and notes_narrative='draft note'") == 1);
        // A single row in the table shows that the draft was turned into the finished incident in
        // place, not copied.
        assertEquals(1, count("select count(*) from incidents"));
    }

    /** I12 from a push: with no local id the edit form fetches the incident from the stand-in and shows it. */
    @Test
    public void editFormFromAPushLoadsTheIncidentFromTheServer() throws Exception {
        StubBackend.start();
        device();
        // The intent carries no DB_ID, only the notification flag and extra_params JSON with
        // inc_id 2301, so the editor has to get the incident from the server.
        ActEditIncident a = Robolectric.buildActivity(ActEditIncident.class, new Intent().putExtra("notification", 1)
                .putExtra("extra_params", "{\"inc_id\":\"2301\"}")).setup().get();
        EditText notes = (EditText) a.findViewById(R.id.editor);
        // The loop polls up to 60 times at 100 ms each, about six seconds, until the notes editor
        // is filled.
        for (int i = 0; i < 60 && notes.getText().length() == 0; i++) settle(100);
        assertEquals("Fan climbing the barrier at Block 101.", notes.getText().toString());
        // The fetched incident is also stored locally, as one row with id 2301.
        assertEquals(1, count("select count(*) from incidents where id='2301'"));
    }
}
