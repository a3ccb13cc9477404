/*
 * Subclass that binds the views and launch extras, then pushes the base form's loading off the
 * main thread. onCreate reads the "ITEM" extra into policePerson, and the later setContentView
 * triggers onViewChanged, which looks up every widget, wires the signature edit and delete buttons
 * and finally calls initialize. loadFieldSettings is overridden to run on a background executor
 * and populateForm to be posted to the UI thread, so settings are read off the main thread while
 * widgets are touched only on it.
 */
package com.zenrano.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrano.entity.PolicePersonEntity;
import com.zenrano.imsapp.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ActAddPoliceDetail_
    extends ActAddPoliceDetail
    implements HasViews, OnViewChangedListener
{

    /**
     * Notifier that receives this activity as its listener during onCreate and fires onViewChanged
     * after each content change.
     */
    private final OnViewChangedNotifier viewHelper = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this activity's notifier so the listener registered in initFromBundle attaches
        // to it; the previous notifier is restored after super.onCreate.
        OnViewChangedNotifier previousViewHelper = OnViewChangedNotifier.replaceNotifier(viewHelper);
        initFromBundle(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousViewHelper);
        // Set after onCreate's setup; the override below notifies, which runs onViewChanged and
        // through it initialize.
        setContentView(R.layout.create_police_details);
    }

    @Override
    public <T extends View> T internalFindViewById(
        int id) {
        return findViewById(id);
    }

    /**
     * Must run before super.onCreate so the listener is in place and policePerson is set before
     * any view binding.
     */
    private void initFromBundle(Bundle bundle) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras();
    }

    /**
     * Each setContentView variant notifies, so the widget fields are looked up again for the new
     * content.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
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

    /**
     * A widget whose id is missing from the layout leaves its field null; only the two signature
     * buttons are null-checked before use.
     */
    @Override
    public void onViewChanged(HasViews provider) {
        signatureContainer = ((LinearLayout) provider.internalFindViewById(R.id.signature_container));
        signatureName = ((TextView) provider.internalFindViewById(R.id.signature_name));
        personInvolvedLabel = ((TextView) provider.internalFindViewById(R.id.lbl_person_involved));
        officerNameLabel = ((TextView) provider.internalFindViewById(R.id.lbl_offficer_name));
        departmentLabel = ((TextView) provider.internalFindViewById(R.id.lbl_department));
        dispositionLabel = ((TextView) provider.internalFindViewById(R.id.lbl_desposition));
        stateChargesLabel = ((TextView) provider.internalFindViewById(R.id.lbl_state_charges));
        personInvolvedEdit = ((EditText) provider.internalFindViewById(R.id.person_involved_edtx));
        officerNameEdit = ((EditText) provider.internalFindViewById(R.id.officer_name_edtx));
        departmentEdit = ((EditText) provider.internalFindViewById(R.id.department_edtx));
        otherDetailEdit = ((EditText) provider.internalFindViewById(R.id.other_edtx));
        stateChargesEdit = ((EditText) provider.internalFindViewById(R.id.state_charges_edtx));
        alcoholCheckBox = ((CheckBox) provider.internalFindViewById(R.id.alcohol_related_checkbox));
        drugCheckBox = ((CheckBox) provider.internalFindViewById(R.id.drug_related_checkbox));
        physicalAltercationCheckBox = ((CheckBox) provider.internalFindViewById(R.id.physical_altercation_checkbox));
        otherCheckBox = ((CheckBox) provider.internalFindViewById(R.id.other_checkbox));
        ejectionCheckBox = ((CheckBox) provider.internalFindViewById(R.id.ejection_checkbox));
        detoxCheckBox = ((CheckBox) provider.internalFindViewById(R.id.detox_checkbox));
        releasedCheckBox = ((CheckBox) provider.internalFindViewById(R.id.released_checkbox));
        arrestCheckBox = ((CheckBox) provider.internalFindViewById(R.id.arrest_checkbox));
        View view_sig_edit_btn = provider.internalFindViewById(R.id.sig_edit_btn);
        View view_sig_del_btn = provider.internalFindViewById(R.id.sig_del_btn);
        if (view_sig_edit_btn!= null) {
            view_sig_edit_btn.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    editSignature();
                }

            }
            );
        }
        if (view_sig_del_btn!= null) {
            view_sig_del_btn.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    confirmDeleteSignature();
                }

            }
            );
        }
        // Called last so every widget field is assigned before populateForm reads them.
        initialize();
    }

    /**
     * Without an "ITEM" extra policePerson stays null and the form starts as a new record.
     */
    private void injectExtras() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey("ITEM")) {
                policePerson = ((PolicePersonEntity) extras_.getSerializable("ITEM"));
            }
        }
    }

    /**
     * A replacement intent reloads the extras, overwriting policePerson only when it carries
     * "ITEM".
     */
    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras();
    }

    @Override
    protected void populateForm() {
        // Posted with no delay so the base method can run when called from the background load.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ActAddPoliceDetail_.super.populateForm();
            }

        }
        , 0L);
    }

    @Override
    public void loadFieldSettings() {
        // The base loadFieldSettings, and so AFieldSetting.getFieldSettingByType, runs on a
        // background thread; any Throwable is handed to the default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    ActAddPoliceDetail_.super.loadFieldSettings();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
