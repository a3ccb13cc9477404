/*
 * Collects one vehicle's details (driver, owner, year, make, model, colour, state and licence
 * plate) and hands them back to the caller as a VehicleDetailEntity under the "ITEM" extra. Once
 * the views are bound, initToolbar sets up the action bar, starts listening for push-notification
 * broadcasts and loads the "VEHICLE" field settings. populateFields uses those settings to label
 * each field, mark it as required or hide it, and then prefills the inputs from any vehicle passed
 * in. Save runs validateForm and then saveAndFinish, while a push notification saves without
 * validation if anything was typed. The receiver registered in initToolbar is released in
 * onDestroy.
 */
package com.zenrano.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrano.entity.AFieldSetting;
import com.zenrano.entity.VehicleDetailEntity;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.util.AppUtils;

import java.util.HashMap;

public class ActAddVehicleDetail extends BaseActivity {

	TextView driverLabel;

	TextView ownerLabel;

	TextView yearLabel;

	TextView makeLabel;

	TextView modelLabel;

	TextView colorLabel;

	TextView stateLabel;

	TextView licenseLabel;

	EditText driverEdit;

	EditText ownerEdit;

	EditText yearEdit;

	EditText makeEdit;

	EditText modelEdit;

	EditText colorEdit;

	EditText stateEdit;

	EditText licenseEdit;

	LinearLayout detailsLayout;

	/**
	 * Vehicle being edited; it is null when creating a new one, and saveAndFinish then creates the
	 * entity.
	 */
	protected VehicleDetailEntity vehicle;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the setting for each field key, such as VEHICLE_YEAR, and is replaced as a whole by
	 * loadFieldSettings. An empty map leaves every field visible and optional.
	 */
	private HashMap<String, AFieldSetting> fieldSettings = new HashMap<String, AFieldSetting>();

	/**
	 * When a PUSH_NOTIFICATION_RECEIVED local broadcast arrives, this saves what was typed and
	 * skips validation. If every field is blank, the broadcast is ignored and the screen stays
	 * open.
	 */
	private BroadcastReceiver emptyFieldReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			/* Save the entered data when a push notification arrives. */
			if (hasAnyInput()) {
				saveAndFinish();
			}
		}
	};

	protected void initToolbar() {
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getResources().getString(R.string.act_vehicle_title));

		// The receiver is registered here, once the views exist, and unregistered in onDestroy.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		broadcastManager.registerReceiver(emptyFieldReceiver, new IntentFilter("PUSH_NOTIFICATION_RECEIVED"));

		loadFieldSettings();
	}

	public void loadFieldSettings() {
		fieldSettings = AFieldSetting.getFieldSettingByType("VEHICLE");
		populateFields();
	}

	protected void populateFields() {
		// With no settings loaded, no input is tagged, hidden or relabelled, so every field stays
		// visible and validateField lets each one pass.
		if (fieldSettings != null && fieldSettings.size() > 0) {
			setupField("VEHICLE_DRIVER", driverLabel, driverEdit);
			setupField("VEHICLE_OWNER", ownerLabel, ownerEdit);
			setupField("VEHICLE_YEAR", yearLabel, yearEdit);
			setupField("VEHICLE_MAKE", makeLabel, makeEdit);
			setupField("VEHICLE_MODEL", modelLabel, modelEdit);
			setupField("VEHICLE_COLOR", colorLabel, colorEdit);
			setupField("VEHICLE_STATE", stateLabel, stateEdit);
			setupField("VEHICLE_LICENSE", licenseLabel, licenseEdit);
		}
		// Only non-blank stored values overwrite the inputs, so a blank value leaves the layout's
		// default text in place.
		if (vehicle != null) {
			if (AppUtils.hasValue(vehicle.persondriving)) {
				driverEdit.setText(vehicle.persondriving);
			}
			if (AppUtils.hasValue(vehicle.ownername)) {
				ownerEdit.setText(vehicle.ownername);
			}
			if (AppUtils.hasValue(vehicle.year)) {
				yearEdit.setText(vehicle.year);
			}
			if (AppUtils.hasValue(vehicle.make)) {
				makeEdit.setText(vehicle.make);
			}
			if (AppUtils.hasValue(vehicle.model)) {
				modelEdit.setText(vehicle.model);
			}
			if (AppUtils.hasValue(vehicle.color)) {
				colorEdit.setText(vehicle.color);
			}
			if (AppUtils.hasValue(vehicle.state)) {
				stateEdit.setText(vehicle.state);
			}
			if (AppUtils.hasValue(vehicle.licienseplate)) {
				licenseEdit.setText(vehicle.licienseplate);
			}
		}
	}

	/**
	 * The input is tagged with its setting key first, so validateField can find the setting again
	 * from the view. A field is shown only when its key exists and is flagged for the device.
	 * Otherwise both label and input are removed from the layout, and because validateField
	 * applies the same visibility test, a hidden field never blocks saving. A required field gets
	 * a marker, rendered through Html.fromHtml. An empty display name leaves the layout's own
	 * label.
	 */
	private void setupField(String fieldName, TextView label, View view) {
		view.setTag(fieldName);

		if (fieldSettings.containsKey(fieldName) && fieldSettings.get(fieldName).isShowOnDevice()) {
			AFieldSetting fs = fieldSettings.get(fieldName);
			if (AppUtils.hasValue(fs.getFiledDisplayName())) {
				if (fs.isMandetory()) {
					label.setText(Html.fromHtml(AppUtils.appendRequiredMarker(fs.getFiledDisplayName())));
				} else {
					label.setText(fs.getFiledDisplayName());
				}
			}
		} else {
			label.setVisibility(View.GONE);
			view.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.vehicle_detail_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.save:
			hideKeyboard();
			// On failed validation, one message is shown and the screen stays open.
			if (validateForm()) {
				saveAndFinish();
			}
			break;
		case android.R.id.home:
			hideKeyboard();
			finish();
			break;
		}
		return false;
	}

	/**
	 * All eight inputs are copied, hidden ones included, so a hidden field saves whatever it was
	 * prefilled with or an empty string. The caller reads the entity back from the "ITEM" extra
	 * with RESULT_OK.
	 */
	private void saveAndFinish() {
		if (vehicle == null) {
			vehicle = new VehicleDetailEntity();
		}

		vehicle.persondriving = driverEdit.getText().toString();
		vehicle.ownername = ownerEdit.getText().toString();
		vehicle.year = yearEdit.getText().toString();
		vehicle.make = makeEdit.getText().toString();
		vehicle.model = modelEdit.getText().toString();
		vehicle.color = colorEdit.getText().toString();
		vehicle.state = stateEdit.getText().toString();
		vehicle.licienseplate = licenseEdit.getText().toString();

		Intent result = new Intent();
		result.putExtra("ITEM", vehicle);
		setResult(RESULT_OK, result);
		finish();
	}

	/**
	 * The check fails only when the field's setting exists, is shown and is mandatory, and the
	 * text is blank. For example, a required year left empty shows "<display name> is required."
	 * and moves focus to the year input. An untagged view has a null tag, matches no setting and
	 * passes.
	 */
	public boolean validateField(EditText editText) {

		String fieldName = (String) editText.getTag();
		if (fieldSettings.containsKey(fieldName) && fieldSettings.get(fieldName).isShowOnDevice() && fieldSettings.get(fieldName).isMandetory()
				&& !AppUtils.hasValue(editText.getText().toString())) {

			String errorMessage = fieldSettings.get(fieldName).getFiledDisplayName() + " is required.";
			deviceSession.showMessage(errorMessage);
			editText.requestFocus();
			return false;
		}

		return true;
	}

	/**
	 * Required fields are checked in screen order, stopping at the first failure, so only one
	 * message appears at a time.
	 */
	private boolean validateForm() {

		if (!validateField(driverEdit)) {
			return false;
		}

		if (!validateField(ownerEdit)) {
			return false;
		}

		if (!validateField(yearEdit)) {
			return false;
		}

		if (!validateField(makeEdit)) {
			return false;
		}

		if (!validateField(modelEdit)) {
			return false;
		}

		if (!validateField(colorEdit)) {
			return false;
		}

		if (!validateField(stateEdit)) {
			return false;
		}

		if (!validateField(licenseEdit)) {
			return false;
		}

		// Then a form with every field blank is rejected even when no field is required. formEmpty
		// starts true only if the driver is blank, and any later non-blank field forces it to
		// false.
		boolean formEmpty = !AppUtils.hasValue(driverEdit.getText().toString());
		formEmpty = AppUtils.hasValue(ownerEdit.getText().toString()) ? false : formEmpty;
		formEmpty = AppUtils.hasValue(yearEdit.getText().toString()) ? false : formEmpty;
		formEmpty = AppUtils.hasValue(makeEdit.getText().toString()) ? false : formEmpty;
		formEmpty = AppUtils.hasValue(modelEdit.getText().toString()) ? false : formEmpty;
		formEmpty = AppUtils.hasValue(colorEdit.getText().toString()) ? false : formEmpty;
		formEmpty = AppUtils.hasValue(stateEdit.getText().toString()) ? false : formEmpty;
		formEmpty = AppUtils.hasValue(licenseEdit.getText().toString()) ? false : formEmpty;

		if (formEmpty) {
			deviceSession.showMessage(getResources().getString(R.string.blank_form_validation));
			return false;
		}

		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * A null window token is passed when nothing has focus. Any exception is printed and the
	 * screen carries on.
	 */
	private void hideKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow((getCurrentFocus() == null) ? null : getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This releases the receiver registered in initToolbar before CleanupHelper.cleanup runs.
		broadcastManager.unregisterReceiver(emptyFieldReceiver);
		CleanupHelper.cleanup();
	}

	/*
	 * Purpose: check if all are empty in a form
	 * 
	 * true means at least one field has a value, false means all fields are empty
	 */
	private boolean hasAnyInput() {
		boolean returnValue = false;

		// Only the direct children of detailsLayout are scanned, so an EditText nested inside
		// another container there is not seen. The loop stops at the first non-blank text.
		for (int i = 0; i < detailsLayout.getChildCount(); i++) {
			View view = detailsLayout.getChildAt(i);
			if (view instanceof EditText && AppUtils.hasValue(((EditText) view).getText().toString())) {
				returnValue = true;
				break;
			}
		}

		return returnValue;
	}
}
