/*
 * Subclass that is the started activity: before the base onCreate it reads the "ITEM" extra into
 * medicalDetail, then sets the create_medical_person layout. Each setContentView call notifies
 * onViewChanged, which binds every view field, wires the signature edit and delete buttons, and
 * calls setup. loadFieldSettings is moved onto a BackgroundExecutor thread and populateFields onto
 * the UI thread through UiThreadExecutor, so the settings are read off the main thread while views
 * are touched only on it.
 */
package com.zenrano.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenrano.entity.MedicalDetailEntity;
import com.zenrano.imsapp.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ActAddMedicalDetail_
    extends ActAddMedicalDetail
    implements HasViews, OnViewChangedListener
{

    /**
     * Holds the listeners registered during onCreate; notifyViewChanged calls onViewChanged on
     * each of them.
     */
    private final OnViewChangedNotifier annotationHelper = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes annotationHelper the current static notifier so the registration in initFromBundle
        // lands on it, then puts the previous notifier back.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(annotationHelper);
        initFromBundle(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after super.onCreate; through the setContentView override it triggers
        // onViewChanged and so setup.
        setContentView(R.layout.create_medical_person);
    }

	@Override
	public <T extends View> T internalFindViewById(int viewId) {
		// Unchecked cast; a view of another type fails at the caller's own cast.
		return ((T) findViewById(viewId));
	}

	/**
	 * Registers this activity for view-change notice and loads the record from the intent;
	 * savedInstanceState is not read here.
	 */
	private void initFromBundle(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		loadFromIntent();
	}

	/**
	 * Every overload notifies, so each call rebinds the views and runs setup again, including its
	 * receiver registration.
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		annotationHelper.notifyViewChanged((HasViews) this);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		annotationHelper.notifyViewChanged((HasViews) this);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		annotationHelper.notifyViewChanged((HasViews) this);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// Binds every field the base class reads, which is why setup may only run after this
		// block.
		signatureContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.signature_container));
		signatureName = ((TextView) hasViews.internalFindViewById(R.id.signature_name));
		nameLabel = ((TextView) hasViews.internalFindViewById(R.id.lbl_name));
		observedInjuriesLabel = ((TextView) hasViews.internalFindViewById(R.id.lbl_observed_injuries));
		injuredBodyPartLabel = ((TextView) hasViews.internalFindViewById(R.id.lbl_actual_injured_body_part));
		alcoholLabel = ((TextView) hasViews.internalFindViewById(R.id.lbl_alcohol_drug_related_check));
		illnessLabel = ((TextView) hasViews.internalFindViewById(R.id.lbl_type_Of_illness));
		preExistingLabel = ((TextView) hasViews.internalFindViewById(R.id.lbl_existing_condition_check));
		firstAidLabel = ((TextView) hasViews.internalFindViewById(R.id.lbl_first_aid_txt));
		transportLabel = ((TextView) hasViews.internalFindViewById(R.id.lbl_transported_to_hospital_check));
		onsiteTreatmentLabel = ((TextView) hasViews.internalFindViewById(R.id.lbl_onsite_treatment));
		hospitalLabel = ((TextView) hasViews.internalFindViewById(R.id.lbl_hospital_taken_to));
		medicUnitLabel = ((TextView) hasViews.internalFindViewById(R.id.lbl_medic_unit_transport_agency));
		paramedicsLabel = ((TextView) hasViews.internalFindViewById(R.id.lbl_paramedics_involved));
		nameField = ((EditText) hasViews.internalFindViewById(R.id.name_edtx));
		observedInjuriesField = ((EditText) hasViews.internalFindViewById(R.id.observed_injuries_edtx));
		injuredBodyPartField = ((EditText) hasViews.internalFindViewById(R.id.actual_injured_body_part_edtx));
		illnessField = ((EditText) hasViews.internalFindViewById(R.id.type_of_illness_edtx));
		onsiteTreatmentField = ((EditText) hasViews.internalFindViewById(R.id.onsite_treatment_edtx));
		hospitalField = ((EditText) hasViews.internalFindViewById(R.id.hospital_Taken_to_edtx));
		medicUnitField = ((EditText) hasViews.internalFindViewById(R.id.medic_unit_transport_agency_edtx));
		paramedicsField = ((EditText) hasViews.internalFindViewById(R.id.paramedics_involved_edtx));
		alcoholCheckBox = ((CheckBox) hasViews.internalFindViewById(R.id.alcohol_drug_related_check));
		preExistingCheckBox = ((CheckBox) hasViews.internalFindViewById(R.id.pre_existing_condition_check));
		transportCheckBox = ((CheckBox) hasViews.internalFindViewById(R.id.transported_to_hospital_check));
		firstAidRadioGroup = ((RadioGroup) hasViews.internalFindViewById(R.id.first_aid_radiogroup));
		{
			View view = hasViews.internalFindViewById(R.id.sig_edit_btn);
			// A button missing from the layout is skipped rather than wired.
			if (view != null) {
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						ActAddMedicalDetail_.this.editSignature();
					}

				}
				);
			}
		}
		{
			View view = hasViews.internalFindViewById(R.id.sig_del_btn);
			if (view != null) {
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						ActAddMedicalDetail_.this.confirmDeleteSignature();
					}

				}
				);
			}
		}
		// Last, so receivers, settings and prefill see bound views.
		setup();
	}

	/**
	 * Only overwrites medicalDetail when the extras contain "ITEM"; otherwise it keeps its current
	 * value.
	 */
	private void loadFromIntent() {
		Intent intent = getIntent();
		Bundle extras_ = intent.getExtras();
		if (extras_!= null) {
			if (extras_.containsKey("ITEM")) {
				medicalDetail = ((MedicalDetailEntity) extras_.getSerializable("ITEM"));
			}
		}
	}

	@Override
	public void setIntent(Intent newIntent) {
		// Reloads the record from the new intent; the views are not refreshed until populateFields
		// runs again.
		super.setIntent(newIntent);
		loadFromIntent();
	}

	@Override
	protected void populateFields() {
		// Runs the base populateFields on the UI thread, since the background loadFieldSettings
		// ends by calling it.
		UiThreadExecutor.runTask("",new Runnable() {


			@Override
			public void run() {
				ActAddMedicalDetail_.super.populateFields();
			}
		}, 0L);
	}

	@Override
	public void loadFieldSettings() {
		// Runs the base method, which fetches the settings and then calls the UI-thread
		// populateFields above; any Throwable goes to the default uncaught-exception handler.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
			@Override
			public void execute() {
				try {
					ActAddMedicalDetail_.super.loadFieldSettings();
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

}
