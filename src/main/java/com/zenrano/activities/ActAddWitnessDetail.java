/*
 * Collects a witness's name, date of birth, phone, address, ticket information, free-text details
 * and an optional signature, and returns them as a WitnessDetailEntity under the "ITEM" extra.
 * initToolbar registers two broadcast receivers and loads the "WITNESS" field settings.
 * populateFields applies those settings, then prefills the inputs from an existing witness and
 * rebuilds its signature. A signature arrives either from ActSignature_ through onActivityResult
 * or from a signature broadcast, and signatureState records whether it is new. The
 * push-notification receiver is unregistered while the signature screen is open and registered
 * again when it returns.
 */
package com.zenrano.activities;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrano.entity.AFieldSetting;
import com.zenrano.entity.ApplicationSettings;
import com.zenrano.entity.AttachmentEntity;
import com.zenrano.entity.WitnessDetailEntity;
import com.zenrano.helpers.AppHelper;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.util.AppUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class ActAddWitnessDetail extends BaseActivity {
	protected TextView nameLabel;

	protected EditText nameEdit;

	protected TextView dobLabel;

	protected TextView dobField;

	protected TextView phoneLabel;

	protected EditText phoneEdit;

	protected TextView addressLabel;

	protected EditText addressEdit;

	protected TextView ticketLabel;

	protected EditText ticketEdit;

	protected TextView detailsLabel;

	protected EditText detailsEdit;

	LinearLayout signatureLayout;

	TextView signedByLabel;

	protected WitnessDetailEntity witness;

	private Date dateOfBirth;
	private AttachmentEntity signature;
	private HashMap<String, AFieldSetting> fieldSettings = new HashMap<String, AFieldSetting>();
	/**
	 * Restored from isSignSync when a witness is loaded and copied back to it on save, but written
	 * as 0 when no signature is held.
	 */
	private int signatureState = 0;// signature sync flag, 1 after a new signature

	/**
	 * If the app is ready and any content exists, this saves without validation when a push
	 * notification arrives. A blank form is left open.
	 */
	private BroadcastReceiver resyncReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!AppHelper.isAppReady(ActAddWitnessDetail.this)) {
				return;
			}

			/* Save the entered data when a push notification arrives. */
			if (!isFormEmpty()) {
				saveAndFinish();
			}
		}
	};

	private BroadcastReceiver signatureReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (!AppHelper.isAppReady(ActAddWitnessDetail.this)) {
				return;
			}

			if (intent != null) {
				// When the sender flags FORM_EMPTY but this screen has content, the data is saved
				// first. If the flag is set and this form is empty, control falls through to the
				// IS_BROADCAST check.
				if (intent.getBooleanExtra("FORM_EMPTY", false) && !isFormEmpty()) {
					saveAndFinish();
				} else {
					if (intent.getBooleanExtra("IS_BROADCAST", false)) {
						onSignatureReceived(intent);
					}
				}
			}
		}
	};

	protected void initToolbar() {
		// Both receivers are registered here and released in onDestroy. The resync receiver is
		// also toggled around the signature screen.
		registerResync();
		registerSignatureReceiver();

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getResources().getString(R.string.act_witness_title));
		loadFieldSettings();
	}

	public void loadFieldSettings() {
		fieldSettings = AFieldSetting.getFieldSettingByType("WITNESS");
		populateFields();
	}

	protected void populateFields() {

		if (fieldSettings != null && fieldSettings.size() > 0) {
			setupField("WITNESS_NAME", nameLabel, nameEdit);
			setupField("WITNESS_DOB", dobLabel, dobField);
			setupField("WITNESS_PHONE", phoneLabel, phoneEdit);
			setupField("WITNESS_ADDRESS", addressLabel, addressEdit);
			setupField("WITNESS_TICKET", ticketLabel, ticketEdit);
			setupField("WITNESS_DETAILS", detailsLabel, detailsEdit);
		}

		if (witness != null) {
			if (AppUtils.hasValue(witness.witnessname)) {
				nameEdit.setText(witness.witnessname);
			}
			if (AppUtils.hasValue(witness.date_of_birth)) {
				// The stored date string is parsed and cut back to midnight, so the picker and the
				// display start from the day alone.
				dateOfBirth = AppUtils.startOfDay(AppUtils.parseDate(witness.date_of_birth));
				dobField.setText(ApplicationSettings.getDateByDeviceSettingsCommunicator(this, dateOfBirth));
			}
			if (AppUtils.hasValue(witness.phonenumber)) {
				phoneEdit.setText(witness.phonenumber);
			}
			if (AppUtils.hasValue(witness.address)) {
				addressEdit.setText(witness.address);
			}
			if (AppUtils.hasValue(witness.ticketinfo)) {
				ticketEdit.setText(witness.ticketinfo);
			}
			if (AppUtils.hasValue(witness.witnessdetail)) {
				detailsEdit.setText(witness.witnessdetail);
			}
			// A signature is rebuilt when either stored name is present, which also hides the
			// signature menu item. signatureState takes the stored isSignSync, so saving again
			// without re-signing keeps the witness's flag.
			if (AppUtils.hasValue(witness.signature_signby_name) || (AppUtils.hasValue(witness.witness_signature_name))) {
				signature = new AttachmentEntity();
				signature.setMediaId("-1");
				signature.setName(witness.witness_signature_name);
				signature.setType("signature");
				signature.setSignedBy(witness.signature_signby_name);
				signature.setSignatureDisclaimer(witness.witnessSignatureDisclaimer);
				signatureLayout.setVisibility(View.VISIBLE);
				signedByLabel.setText(signature.getSignedBy());
				signatureState = witness.isSignSync;
			}
		}
	}

	@TargetApi(11)
	protected void showDatePicker() {
		// The picker opens on today, or on the chosen birth date if one is set.
		Date currentDate = AppUtils.startOfDay(new Date());
		final Calendar c = Calendar.getInstance();
		c.setTime(currentDate);

		if (dateOfBirth != null) {
			c.setTime(dateOfBirth);
		}

		final DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				Calendar c = Calendar.getInstance();
				// Months are zero-based on both sides, so March arrives as 2 and goes to
				// Calendar.set unchanged. Hour and minute stay at the current time.
				c.set(year, monthOfYear, dayOfMonth);

				dateOfBirth = c.getTime();
				dobField.setText(ApplicationSettings.getDateByDeviceSettingsCommunicator(ActAddWitnessDetail.this, dateOfBirth));
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Future dates cannot be picked.
			dialog.getDatePicker().setMaxDate(new Date().getTime());

			// The OK button reads the picker's current year, month and day directly and stores
			// them the same way onDateSet does.
			dialog.setButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					Calendar c = Calendar.getInstance();
					c.set(dialog.getDatePicker().getYear(), dialog.getDatePicker().getMonth(), dialog.getDatePicker().getDayOfMonth());

					dateOfBirth = c.getTime();
					dobField.setText(ApplicationSettings.getDateByDeviceSettingsCommunicator(ActAddWitnessDetail.this, dateOfBirth));
				}
			});
		}
		dialog.show();
	}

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
		getMenuInflater().inflate(R.menu.witness_detail_menu, menu);
		// The signature item is hidden when the user lacks signature permission or a signature
		// already exists. supportInvalidateOptionsMenu re-runs this after a signature is added or
		// deleted.
		if (userSession.getSignaturePermission() == 0 || signature != null) {
			menu.findItem(R.id.signature).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.save:
			hideKeyboard();
			if (validateForm()) {
				saveAndFinish();
			}
			break;
		case R.id.signature:
			// This stops the push-notification receiver from auto-saving while the signature
			// screen is in front; onActivityResult registers it again.
			unregisterResync();
			openSignature();
			break;

		case android.R.id.home:
			hideKeyboard();
			finish();
			break;
		}
		return false;
	}

	private void saveAndFinish() {
		if (witness == null) {
			witness = new WitnessDetailEntity();
		}

		witness.witnessname = nameEdit.getText().toString();
		// An unset birth date is saved as an empty string.
		witness.date_of_birth = (dateOfBirth != null) ? AppUtils.formatDate(dateOfBirth) : "";
		witness.phonenumber = phoneEdit.getText().toString();
		witness.address = addressEdit.getText().toString();
		witness.ticketinfo = ticketEdit.getText().toString();
		witness.witnessdetail = detailsEdit.getText().toString();

		// Without a signature, the stored names are cleared and isSignSync is 0, whatever
		// signatureState held.
		if (signature != null) {
			witness.signature_signby_name = signature.getSignedBy();
			witness.witness_signature_name = signature.getName();
			witness.witnessSignatureDisclaimer = signature.getSignatureDisclaimer();
			witness.isSignSync = signatureState;
		} else {
			witness.signature_signby_name = "";
			witness.witness_signature_name = "";
			witness.isSignSync = 0;
		}

		Intent result = new Intent();
		result.putExtra("ITEM", witness);
		setResult(RESULT_OK, result);
		finish();
	}

	public boolean validateField(EditText editText) {

		String fieldName = (String) editText.getTag();
		if (fieldSettings.containsKey(fieldName) && fieldSettings.get(fieldName).isShowOnDevice() && fieldSettings.get(fieldName).isMandetory()
				&& !AppUtils.hasValue(editText.getText().toString())) {

			String errorMessage = fieldSettings.get(fieldName).getFiledDisplayName();
			errorMessage = errorMessage + " is required.";
			deviceSession.showMessage(errorMessage);
			editText.requestFocus();
			return false;
		}
		return true;
	}

	private boolean validateForm() {

		if (!validateField(nameEdit)) {
			return false;
		}

		// The birth date lives in a TextView, so it is checked against dateOfBirth instead of its
		// text, and no focus is requested.
		String fieldName = (String) dobField.getTag();
		if (fieldSettings.containsKey(fieldName) && fieldSettings.get(fieldName).isShowOnDevice() && fieldSettings.get(fieldName).isMandetory()
				&& dateOfBirth == null) {
			String errorMessage = fieldSettings.get(fieldName).getFiledDisplayName();
			errorMessage = errorMessage + " is required.";
			deviceSession.showMessage(errorMessage);
			return false;
		}

		fieldName = (String) phoneEdit.getTag();
		if (fieldSettings.containsKey(fieldName) && fieldSettings.get(fieldName).isShowOnDevice() && fieldSettings.get(fieldName).isMandetory()
				&& !AppUtils.hasValue(phoneEdit.getText().toString())) {
			String errorMessage = fieldSettings.get(fieldName).getFiledDisplayName();
			errorMessage = errorMessage + " is required.";
			deviceSession.showMessage(errorMessage);
			phoneEdit.requestFocus();
			return false;
		}

		if (!validateField(addressEdit)) {
			return false;
		}

		if (!validateField(ticketEdit)) {
			return false;
		}

		if (!validateField(detailsEdit)) {
			return false;
		}

		// After the per-field checks pass, a form with no content at all is still rejected.
		if (isFormEmpty()) {
			deviceSession.showMessage(getResources().getString(R.string.blank_form_validation));
			return false;
		}
		return true;
	}

	/**
	 * Returns true only when every text input is blank, no birth date is chosen and no signature
	 * is held. A signature alone counts as content.
	 */
	private boolean isFormEmpty() {
		boolean formEmpty = !AppUtils.hasValue(nameEdit.getText().toString());
		formEmpty = AppUtils.hasValue(detailsEdit.getText().toString()) ? false : formEmpty;
		formEmpty = (dateOfBirth != null) ? false : formEmpty;
		formEmpty = AppUtils.hasValue(phoneEdit.getText().toString()) ? false : formEmpty;
		formEmpty = AppUtils.hasValue(addressEdit.getText().toString()) ? false : formEmpty;
		formEmpty = AppUtils.hasValue(ticketEdit.getText().toString()) ? false : formEmpty;
		formEmpty = AppUtils.hasValue(detailsEdit.getText().toString()) ? false : formEmpty;
		formEmpty = (signature != null) ? false : formEmpty;

		return formEmpty;
	}

	private void openSignature() {
		Intent intent = new Intent(this, ActSignature_.class);
		// The signature screen receives the "witness" tag and the typed name as the default
		// signer, and its result returns under request code 7001.
		intent.putExtra("TAG", "witness");
		intent.putExtra("DEFAULT_SIGNED_BY_NAME", nameEdit.getText().toString());
		startActivityForResult(intent, 7001);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The receiver is re-registered on every return, including a cancelled signature, because
		// openSignature and editSignature unregistered it.
		registerResync();

		if (requestCode == 7001 && resultCode == RESULT_OK) {
			signature = (AttachmentEntity) data.getSerializableExtra("ITEM");
			// signatureState becomes 1 when the witness had no stored signature name, or when the
			// new name differs after trimming (stored "sig1" and returned "sig2"). A matching name
			// or an empty returned name leaves the flag as it was.
			if (witness == null || TextUtils.isEmpty(witness.witness_signature_name)) {
				signatureState = 1;
			} else if (!TextUtils.isEmpty(signature.getName()) && !witness.witness_signature_name.trim().equals(signature.getName().trim())) {
				signatureState = 1;
			}

			signatureLayout.setVisibility(View.VISIBLE);
			signedByLabel.setText(signature.getSignedBy());
			// The menu is rebuilt so the signature item hides now that a signature exists.
			supportInvalidateOptionsMenu();
		}
	}

	protected void editSignature() {
		unregisterResync();
		Intent intent = new Intent(this, ActSignature_.class);
		intent.putExtra("TAG", "witness");
		// Editing passes the existing signature so the signature screen can start from it, using
		// the same request code as openSignature.
		intent.putExtra("ITEM", signature);
		startActivityForResult(intent, 7001);
	}

	protected void confirmDeleteSignature() {
		new AlertDialog.Builder(this).setTitle(getString(R.string.app_name)).setMessage(getResources().getString(R.string.delete_signature))
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deleting only clears the in-memory signature; saveAndFinish then blanks
						// the witness's signature names. Rebuilding the menu lets the signature
						// item show again if permission allows.
						signatureLayout.setVisibility(View.GONE);
						signature = null;
						supportInvalidateOptionsMenu();
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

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
		unregisterResync();
		unregisterSignatureReceiver();
		CleanupHelper.cleanup();
	}

	private void registerResync() {
		receiverRegistry.registerReceiver(resyncReceiver, new IntentFilter("PUSH_NOTIFICATION_RECEIVED"));
	}

	private void unregisterResync() {
		receiverRegistry.unregisterReceiver(resyncReceiver);
	}

	private void registerSignatureReceiver() {
		receiverRegistry.registerReceiver(signatureReceiver, new IntentFilter("PUSH_NOTIFICATION_RECEIVED_SIGNATURE"));
	}

	private void unregisterSignatureReceiver() {
		receiverRegistry.unregisterReceiver(signatureReceiver);
	}

	/**
	 * A signature delivered by broadcast is handled the same way as one from onActivityResult, and
	 * the screen then saves and closes straight away.
	 */
	public void onSignatureReceived(Intent data) {
		if (data != null) {
			signature = (AttachmentEntity) data.getSerializableExtra("ITEM");
			if (witness == null || TextUtils.isEmpty(witness.witness_signature_name)) {
				signatureState = 1;
			} else if (!TextUtils.isEmpty(signature.getName()) && !witness.witness_signature_name.trim().equals(signature.getName().trim())) {
				signatureState = 1;
			}

			signatureLayout.setVisibility(View.VISIBLE);
			signedByLabel.setText(signature.getSignedBy());
			supportInvalidateOptionsMenu();
			saveAndFinish();
		}
	}
}
