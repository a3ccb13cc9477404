/*
 * This concrete subclass binds the vehicle screen's views and incoming extras, and moves
 * field-setting work onto threads. During onCreate it swaps in its own notifier, registers itself
 * as the listener and reads the "ITEM" extra before calling the parent's onCreate, and then
 * restores the notifier. Each setContentView variant notifies that notifier, which calls
 * onViewChanged to bind every view and then initToolbar. loadFieldSettings runs on a background
 * executor, and populateFields is posted back to the UI thread.
 */
package com.zenrano.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrano.entity.VehicleDetailEntity;
import com.zenrano.imsapp.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ActAddVehicleDetail_ extends ActAddVehicleDetail implements HasViews, OnViewChangedListener {

	private final OnViewChangedNotifier injectionHelper = new OnViewChangedNotifier();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// While injectionHelper is the current notifier, the listener registration in restoreState
		// lands on it. The previous notifier is put back afterwards.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(injectionHelper);
		restoreState(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
		// Inflating the layout triggers onViewChanged, so views are bound and initToolbar runs
		// only once the layout exists.
		setContentView(R.layout.create_vehicle_detail);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		// The cast is unchecked; a view of the wrong type throws ClassCastException at the field
		// assignment in onViewChanged.
		return ((T) findViewById(id));
	}

	private void restoreState(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
		injectExtras();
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
		// Each id must exist in the create_vehicle_detail layout, otherwise the field stays null.
		driverLabel = ((TextView) hasViews.internalFindViewById(R.id.lbl_person_driving));
		ownerLabel = ((TextView) hasViews.internalFindViewById(R.id.lbl_owner_name));
		yearLabel = ((TextView) hasViews.internalFindViewById(R.id.lbl_year));
		makeLabel = ((TextView) hasViews.internalFindViewById(R.id.lbl_make));
		modelLabel = ((TextView) hasViews.internalFindViewById(R.id.lbl_model));
		colorLabel = ((TextView) hasViews.internalFindViewById(R.id.lbl_color));
		stateLabel = ((TextView) hasViews.internalFindViewById(R.id.lbl_state));
		licenseLabel = ((TextView) hasViews.internalFindViewById(R.id.lbl_license_plate));
		driverEdit = ((EditText) hasViews.internalFindViewById(R.id.person_driving_edtx));
		ownerEdit = ((EditText) hasViews.internalFindViewById(R.id.owner_name_edtx));
		yearEdit = ((EditText) hasViews.internalFindViewById(R.id.year_edtx));
		makeEdit = ((EditText) hasViews.internalFindViewById(R.id.make_edtx));
		modelEdit = ((EditText) hasViews.internalFindViewById(R.id.model_edtx));
		colorEdit = ((EditText) hasViews.internalFindViewById(R.id.color_edtx));
		stateEdit = ((EditText) hasViews.internalFindViewById(R.id.state_edtx));
		licenseEdit = ((EditText) hasViews.internalFindViewById(R.id.license_plate_edtx));
		detailsLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.linear_layout_vehicle_details));
		// initToolbar comes last because the receiver, settings load and populateFields all rely
		// on the views bound above.
		initToolbar();
	}

	private void injectExtras() {
		Bundle bundle_ = this.getIntent().getExtras();
		if (bundle_ != null) {
			if (bundle_.containsKey("ITEM")) {
				// The vehicle is read before views are bound, so populateFields can prefill from
				// it.
				vehicle = ((VehicleDetailEntity) bundle_.getSerializable("ITEM"));
			}
		}
	}

	@Override
	public void setIntent(Intent newIntent) {
		super.setIntent(newIntent);
		// A replacement intent is read again, and vehicle changes only when that intent carries
		// "ITEM".
		injectExtras();
	}

	@Override
	protected void populateFields() {
		// The parent's populateFields is posted to the UI thread with no delay, because
		// loadFieldSettings calls it from a background thread and views may only be touched on the
		// UI thread.
		UiThreadExecutor.runTask("", new Runnable() {

			@Override
			public void run() {
				ActAddVehicleDetail_.super.populateFields();
			}
		}, 0L);
	}

	@Override
	public void loadFieldSettings() {
		// Field settings load off the UI thread. Any Throwable is passed to the default
		// uncaught-exception handler instead of being dropped.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

			@Override
			public void execute() {
				try {
					ActAddVehicleDetail_.super.loadFieldSettings();
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}
}
