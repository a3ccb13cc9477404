/*
 * Adds runtime wiring to the AddAssociatedPersion screen: it binds views by id, attaches click
 * handlers, reads the entity passed in the intent, and moves two superclass methods onto other
 * threads. In onCreate, this activity's own notifier is made current, the activity registers as
 * its listener, and the "ITEM" extra is loaded before super.onCreate runs. The prior notifier is
 * then restored and the layout is set. Each setContentView overload fires the notifier, which
 * calls onViewChanged to fill every field and then call setupViews. populateForm is handed to the
 * UI thread and refreshLookups to a background task.
 */
package com.zenrano.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenrano.entity.AssociatedPersionEntity;
import com.zenrano.views.LinearListView;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AddAssociatedPersion_
    extends AddAssociatedPersion
    implements org.androidannotations.api.view.HasViews, org.androidannotations.api.view.OnViewChangedListener
{

    /**
     * Notifier owned by this instance; only listeners registered while it is the current static
     * notifier are told when setContentView runs.
     */
    private final OnViewChangedNotifier viewHelper = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was current, so it can be put back afterwards.
        // initInjection must run between the two replace calls; otherwise this activity would
        // register with some other notifier and onViewChanged would never fire.
        OnViewChangedNotifier previousHelper = OnViewChangedNotifier.replaceNotifier(viewHelper);
        // Loads personEntity from the intent first, so it is already set when super.onCreate runs.
        initInjection(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restores the previous notifier so registrations made elsewhere are not redirected to
        // this activity's helper.
        OnViewChangedNotifier.replaceNotifier(previousHelper);
        // Goes through the override below, which notifies viewHelper; that leads to onViewChanged,
        // so all view fields are null until this call returns.
        setContentView(com.zenrano.imsapp.R.layout.create_associated_persion);
    }

    @Override
    public <T extends View> T internalFindViewById(int viewId) {
        // The cast is unchecked, so a view of the wrong type only fails with ClassCastException
        // where the caller casts the result into a typed field.
        return ((T) findViewById(viewId));
    }

    private void initInjection(Bundle savedInstanceState) {
        // Registers with whichever notifier is current, which during onCreate is viewHelper.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        loadEntityFromIntent();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifies only after super.setContentView, so the new hierarchy already exists when the
        // lookups in onViewChanged run.
        viewHelper.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        viewHelper.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        viewHelper.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Called on every setContentView, so all fields are rebound against the newest layout. A
        // lookup yields null when the layout lacks that id.
        this.firstNameLabel = ((TextView) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.lbl_first_name));
        this.middleNameLabel = ((TextView) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.lbl_middlename_txvw));
        this.lastNameLabel = ((TextView) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.lbl_last_name));
        this.dobLabel = ((TextView) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.lbl_date_birth));
        this.genderLabel = ((TextView) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.lbl_sex_txvw));
        this.raceLabel = ((TextView) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.lbl_race_txvw));
        this.heightLabel = ((TextView) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.lbl_height_txvw));
        this.weightLabel = ((TextView) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.lbl_weight_txvw));
        this.buildLabel = ((TextView) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.lbl_build));
        this.hairColorLabel = ((TextView) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.lbl_hair_color_txvw));
        this.eyeColorLabel = ((TextView) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.lbl_eye_color));
        this.marksLabel = ((TextView) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.lbl_mark_scars));
        this.minorLabel = ((TextView) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.lbl_minor_txvw));
        this.parentsNotifiedLabel = ((TextView) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.lbl_parrents_txvw));
        this.whoNotifiedLabel = ((TextView) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.lbl_who_notified));
        this.occupationLabel = ((TextView) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.lbl_occ_emp));
        this.addressLabel = ((TextView) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.lbl_address));
        this.cityLabel = ((TextView) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.lbl_city));
        this.stateLabel = ((TextView) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.lbl_sate_prov));
        this.zipLabel = ((TextView) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.lbl_zip));
        this.phoneLabel = ((TextView) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.lbl_phone));
        this.emailLabel = ((TextView) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.lbl_email));
        this.ticketLabel = ((TextView) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.lbl_ticket_no));
        this.licenseLabel = ((TextView) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.lbl_driving_lic));
        this.socialLabel = ((TextView) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.lbl_social));
        this.sectionLabel = ((TextView) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.lbl_section));
        this.rowLabel = ((TextView) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.lbl_row));
        this.seatLabel = ((TextView) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.lbl_seat));
        this.resolutionLabel = ((TextView) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.lbl_resolution));
        this.involvedReasonLabel = ((TextView) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.lbl_how_this_persion_involed));
        this.photoLabel = ((TextView) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.lbl_attachment));
        this.otherDetailsLabel = ((TextView) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.lbl_other_detail));
        this.dobValue = ((TextView) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.date_of_birth_txvw));
        this.signedByValue = ((TextView) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.signature_name));
        this.genderSpinner = ((Spinner) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.sex_spinner));
        this.minorSpinner = ((Spinner) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.minor_spinner));
        this.parentsNotifiedSpinner = ((Spinner) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.parent_spinner));
        this.sectionSpinner = ((Spinner) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.section_spinner));
        this.resolutionSpinner = ((Spinner) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.resolution_spinner));
        this.firstNameInput = ((EditText) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.fname_edtx));
        this.middleNameInput = ((EditText) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.middle_name_edtx));
        this.lastNameInput = ((EditText) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.last_name_edtx));
        this.raceInput = ((EditText) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.race_edtx));
        this.heightInput = ((EditText) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.height_edtx));
        this.weightInput = ((EditText) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.weight_edtx));
        this.buildInput = ((EditText) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.build_edtx));
        this.hairColorInput = ((EditText) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.hair_color_edtx));
        this.eyeColorInput = ((EditText) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.eye_color_edtx));
        this.marksInput = ((EditText) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.mark_scars_edtx));
        this.whoNotifiedInput = ((EditText) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.who_notified_edtx));
        this.occupationInput = ((EditText) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.occ_emp_edtx));
        this.addressInput = ((EditText) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.address_edtx));
        this.cityInput = ((EditText) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.city_edtx));
        this.stateInput = ((EditText) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.state_prov_edtx));
        this.zipInput = ((EditText) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.zip_edtx));
        this.phoneInput = ((EditText) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.phone_edtx));
        this.emailInput = ((EditText) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.email_edtx));
        this.ticketInput = ((EditText) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.ticket_edtx));
        this.licenseInput = ((EditText) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.lic_edtx));
        this.socialInput = ((EditText) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.social_edtx));
        this.rowInput = ((EditText) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.row_edtx));
        this.seatInput = ((EditText) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.seat_edtx));
        this.involvedReasonInput = ((EditText) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.persion_involved_edtx));
        this.otherDetailsInput = ((EditText) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.other_detail_edtx));
        this.attachmentList = ((LinearListView) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.attchment_layout));
        this.signatureLayout = ((LinearLayout) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.signature_container));
        this.photoLayout = ((LinearLayout) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.attchment_container));
        // The two signature buttons are only needed to attach listeners, so they are kept in
        // locals rather than fields.
        View view_sig_edit_btn = hasViews.internalFindViewById(com.zenrano.imsapp.R.id.sig_edit_btn);
        View view_sig_del_btn = hasViews.internalFindViewById(com.zenrano.imsapp.R.id.sig_del_btn);
        {
            // Each listener is attached only when its view was found, so a layout without that id
            // skips the binding instead of throwing.
            if (dobValue!= null) {
                dobValue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The qualified this reaches the enclosing activity from inside the
                        // anonymous listener class.
                        AddAssociatedPersion_.this.showDatePicker();
                    }
                });
            }
            if (view_sig_edit_btn!= null) {
                view_sig_edit_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AddAssociatedPersion_.this.editSignature();
                    }
                });
            }
            if (view_sig_del_btn!= null) {
                view_sig_del_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AddAssociatedPersion_.this.confirmDeleteSignature();
                    }
                });
            }
        }
        // Runs last, after every field and listener is in place, so setupViews can use any bound
        // view.
        setupViews();
    }

    private void loadEntityFromIntent() {
        // getExtras is null when the intent carries no extras; in that case, or when "ITEM" is
        // absent, personEntity keeps whatever value it had.
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey("ITEM")) {
                // Throws ClassCastException if the "ITEM" extra holds some other Serializable
                // type.
                this.personEntity = ((AssociatedPersionEntity) extras_.getSerializable("ITEM"));
            }
        }
    }

    @Override
    public void setIntent(Intent intent) {
        super.setIntent(intent);
        // Re-reads the extra so personEntity follows the replacement intent; an intent without
        // "ITEM" leaves the old entity in place.
        loadEntityFromIntent();
    }

    @Override
    protected void populateForm() {
        // Posts the work to the UI thread with zero delay, so the caller returns before the form
        // is filled.
        org.androidannotations.api.UiThreadExecutor.runTask((("")), new Runnable() {


            @Override
            public void run() {
                // Calls the superclass body directly; calling populateForm() here would hit this
                // override again and keep reposting itself.
                AddAssociatedPersion_.super.populateForm();
            }
        }
        , 0L);
    }

    @Override
    public void refreshLookups() {
        // The task has an empty id and serial and no delay, so it starts as soon as the executor
        // runs it.
        BackgroundExecutor.Task task_ = new BackgroundExecutor.Task((""), 0L, "") {


            @Override
            public void execute() {
                try {
                    // The superclass logic runs on a background thread, not the UI thread.
                    AddAssociatedPersion_.super.refreshLookups();
                } catch (Throwable e) {
                    // Any Throwable is passed to the process-wide default handler, so a failure is
                    // reported there instead of vanishing inside the executor's worker thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        ;
        // Schedules the task and returns at once; lookups are refreshed only after refreshLookups
        // has returned.
        BackgroundExecutor.execute(task_);
    }

}
