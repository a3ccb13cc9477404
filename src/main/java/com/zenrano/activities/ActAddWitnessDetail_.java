package com.zenrano.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrano.entity.WitnessDetailEntity;
import com.zenrano.imsapp.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Binds the layout's views and the "ITEM" extra to ActAddWitnessDetail, and runs the
 * field-settings load off the UI thread. The activity must be started as this class.
 */
public final class ActAddWitnessDetail_ extends ActAddWitnessDetail implements HasViews, OnViewChangedListener {

	private final OnViewChangedNotifier injectionHelper = new OnViewChangedNotifier();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(injectionHelper);
		OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
		injectExtras();
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
		setContentView(R.layout.create_witness_detail);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		return ((T) findViewById(id));
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		injectionHelper.notifyViewChanged((HasViews) this);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		injectionHelper.notifyViewChanged((HasViews) this);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		injectionHelper.notifyViewChanged((HasViews) this);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		nameLabel = ((TextView) hasViews.internalFindViewById(R.id.lbl_witness_name));
		nameEdit = ((EditText) hasViews.internalFindViewById(R.id.witness_name_edtx));
		dobLabel = ((TextView) hasViews.internalFindViewById(R.id.lbl_witness_dob));
		dobField = ((TextView) hasViews.internalFindViewById(R.id.witness_dob_txt));
		phoneLabel = ((TextView) hasViews.internalFindViewById(R.id.lbl_witness_phone));
		phoneEdit = ((EditText) hasViews.internalFindViewById(R.id.witness_phone_edtx));
		addressLabel = ((TextView) hasViews.internalFindViewById(R.id.lbl_witness_address));
		addressEdit = ((EditText) hasViews.internalFindViewById(R.id.witness_address_edtx));
		ticketLabel = ((TextView) hasViews.internalFindViewById(R.id.lbl_witness_ticket));
		ticketEdit = ((EditText) hasViews.internalFindViewById(R.id.witness_ticket_edtx));
		detailsLabel = ((TextView) hasViews.internalFindViewById(R.id.lbl_witness_details));
		detailsEdit = ((EditText) hasViews.internalFindViewById(R.id.witness_details_edtx));
		signatureLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.signature_container));
		signedByLabel = ((TextView) hasViews.internalFindViewById(R.id.signature_name));
		dobField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showDatePicker();
			}
		});
		hasViews.internalFindViewById(R.id.sig_edit_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				editSignature();
			}
		});
		hasViews.internalFindViewById(R.id.sig_del_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				confirmDeleteSignature();
			}
		});
		initToolbar();
	}

	private void injectExtras() {
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null && bundle.containsKey("ITEM")) {
			// Without "ITEM", witness stays null and a save creates a new entity.
			witness = ((WitnessDetailEntity) bundle.getSerializable("ITEM"));
		}
	}

	@Override
	public void setIntent(Intent newIntent) {
		super.setIntent(newIntent);
		injectExtras();
	}

	@Override
	protected void populateFields() {
		// loadFieldSettings calls this from a background thread.
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				ActAddWitnessDetail_.super.populateFields();
			}
		}, 0L);
	}

	@Override
	public void loadFieldSettings() {
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
			@Override
			public void execute() {
				try {
					ActAddWitnessDetail_.super.loadFieldSettings();
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}
}
