/*
 * Shows an editable form for one medical record, whose fields are hidden, labelled and made
 * mandatory by the "MEDICAL" field settings, and returns the edited MedicalDetailEntity to the
 * caller as the "ITEM" extra with RESULT_OK. setup registers two broadcast receivers and then
 * loads the settings, which in turn fills the form from medicalDetail; the save menu item runs
 * validateForm and then saveForm. A signature comes back from ActSignature_ under request code
 * 2002 or through a signature broadcast, is kept in signature together with signSyncState, and is
 * written into the entity on save. The form receiver is unregistered while the signature screen is
 * open and registered again in onActivityResult, and onDestroy unregisters both receivers.
 */
package com.zenrano.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenrano.entity.AFieldSetting;
import com.zenrano.entity.AttachmentEntity;
import com.zenrano.entity.MedicalDetailEntity;
import com.zenrano.helpers.AppHelper;
import com.zenrano.imsapp.R;
import com.zenrano.util.AppUtils;

import java.util.HashMap;

public class ActAddMedicalDetail extends BaseActivity {

	/**
	 * Record being edited, or null for a new entry until saveForm creates one; its non-empty
	 * values prefill the form in populateFields.
	 */
	protected MedicalDetailEntity medicalDetail;

	LinearLayout signatureContainer;

	TextView signatureName;

	/**
	 * Current signature, or null when there is none; null shows the signature menu item and makes
	 * saveForm blank the stored signature names.
	 */
	private AttachmentEntity signature;

	/**
	 * Copied into medicalDetail.isSignSync on save: taken from the loaded record, set to 1 when a
	 * new or renamed signature arrives, and 0 by default.
	 */
	private int signSyncState = 0;
	/**
	 * for standard fields
	 */

	protected TextView nameLabel;

	protected TextView observedInjuriesLabel;

	protected TextView injuredBodyPartLabel;

	protected TextView alcoholLabel;

	protected TextView illnessLabel;

	protected TextView preExistingLabel;

	protected TextView firstAidLabel;

	protected TextView transportLabel;

	protected TextView onsiteTreatmentLabel;

	protected TextView hospitalLabel;

	protected TextView medicUnitLabel;

	protected TextView paramedicsLabel;

	protected EditText nameField;

	protected EditText observedInjuriesField;

	protected EditText injuredBodyPartField;

	protected EditText illnessField;

	protected EditText onsiteTreatmentField;

	protected EditText hospitalField;

	protected EditText medicUnitField;

	protected EditText paramedicsField;

	protected CheckBox alcoholCheckBox;

	protected CheckBox preExistingCheckBox;

	protected CheckBox transportCheckBox;

	RadioGroup firstAidRadioGroup;

	/**
	 * Settings keyed by field keys such as "MEDICAL_NAME"; a key that is absent or not shown on
	 * device hides that field and exempts it from validation, since the validators look settings
	 * up by view tag.
	 */
	private HashMap<String, AFieldSetting> fieldSettings = new HashMap<String, AFieldSetting>();

	/**
	 * Runs once the views are bound; loadFieldSettings comes last because it ends in
	 * populateFields, which reads and writes those views.
	 */
	protected void setup() {

		registerFormReceiver();
		registerSignatureReceiver();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(getResources().getString(R.string.act_medical_title));
		}
		loadFieldSettings();
	}

	public void loadFieldSettings() {
		// Replaces the whole map; a null or empty result makes populateFields skip every
		// applyFieldSetting call, so all fields stay visible, untagged and optional.
		fieldSettings = AFieldSetting.getFieldSettingByType("MEDICAL");
		populateFields();
	}

	/**
	 * Applies visibility and labels first, then copies stored values into the views; both parts
	 * are skipped independently when their source is missing.
	 */
	protected void populateFields() {
		if (fieldSettings != null && fieldSettings.size() > 0) {
			applyFieldSetting("MEDICAL_NAME", nameLabel, nameField);
			applyFieldSetting("MEDICAL_OBSERVED_INJURIES", observedInjuriesLabel, observedInjuriesField);
			applyFieldSetting("MEDICAL_INJURED_BODY_PART", injuredBodyPartLabel, injuredBodyPartField);
			applyFieldSetting("MEDICAL_ALCOHOL", alcoholLabel, alcoholCheckBox);
			applyFieldSetting("MEDICAL_ILLNESS", illnessLabel, illnessField);
			applyFieldSetting("MEDICAL_PRE_EXISTING", preExistingLabel, preExistingCheckBox);
			applyFieldSetting("MEDICAL_FIRST_AID", firstAidLabel, firstAidRadioGroup);
			applyFieldSetting("MEDICAL_ONSITE_TREATMENT", onsiteTreatmentLabel, onsiteTreatmentField);
			applyFieldSetting("MEDICAL_TRANSPORT", transportLabel, transportCheckBox);
			applyFieldSetting("MEDICAL_HOSPITAL_TAKEN_TO", hospitalLabel, hospitalField);
			applyFieldSetting("MEDICAL_MEDIC_UNIT", medicUnitLabel, medicUnitField);
			applyFieldSetting("MEDICAL_PERAMEDICS", paramedicsLabel, paramedicsField);
		}

		// Text fields are only set when the stored value is non-empty, so an empty value leaves
		// the field as it is; each flag checks its box only for "1" (any case) and unchecks it
		// otherwise.
		if (medicalDetail != null) {
			if (AppUtils.hasValue(medicalDetail.name)) {
				nameField.setText(medicalDetail.name);
			}
			if (AppUtils.hasValue(medicalDetail.observedinju)) {
				observedInjuriesField.setText(medicalDetail.observedinju);
			}
			if (AppUtils.hasValue(medicalDetail.actualinju)) {
				injuredBodyPartField.setText(medicalDetail.actualinju);
			}
			if (AppUtils.hasValue(medicalDetail.alcoholrelated) && medicalDetail.alcoholrelated.equalsIgnoreCase("1")) {
				alcoholCheckBox.setChecked(true);
			} else {
				alcoholCheckBox.setChecked(false);
			}
			if (AppUtils.hasValue(medicalDetail.typeillness)) {
				illnessField.setText(medicalDetail.typeillness);
			}
			if (AppUtils.hasValue(medicalDetail.preExistingCondition) && medicalDetail.preExistingCondition.equalsIgnoreCase("1")) {
				preExistingCheckBox.setChecked(true);
			} else {
				preExistingCheckBox.setChecked(false);
			}
			// Selects the first RadioButton whose String tag equals the stored value ignoring
			// case; a value with no matching tag leaves the group as it is, and an empty value
			// clears it.
			String firstaid = medicalDetail.firstaid;
			if (AppUtils.hasValue(firstaid)) {
				int count = firstAidRadioGroup.getChildCount();
				for (int i = 0; i < count; i++) {
					View child = firstAidRadioGroup.getChildAt(i);
					if (child instanceof RadioButton) {
						RadioButton radioBtn = (RadioButton) child;
						if (((String) radioBtn.getTag()).equalsIgnoreCase(firstaid)) {
							radioBtn.setChecked(true);
							break;
						}
					}
				}
			} else {
				firstAidRadioGroup.clearCheck();
			}
			if (AppUtils.hasValue(medicalDetail.onsitetreat)) {
				onsiteTreatmentField.setText(medicalDetail.onsitetreat);
			}
			if (AppUtils.hasValue(medicalDetail.transtohospital) && medicalDetail.transtohospital.equalsIgnoreCase("1")) {
				transportCheckBox.setChecked(true);
			} else {
				transportCheckBox.setChecked(false);
			}
			if (AppUtils.hasValue(medicalDetail.hospitaltaken)) {
				hospitalField.setText(medicalDetail.hospitaltaken);
			}
			if (AppUtils.hasValue(medicalDetail.medicunit)) {
				medicUnitField.setText(medicalDetail.medicunit);
			}
			if (AppUtils.hasValue(medicalDetail.paramedicinvoice)) {
				paramedicsField.setText(medicalDetail.paramedicinvoice);
			}
			// Rebuilds the signature from the record when either the signer name or the signature
			// name is present, with media id "-1", and takes the record's sync flag so an
			// unchanged signature keeps it.
			if (AppUtils.hasValue(medicalDetail.signature_signby_name) || AppUtils.hasValue(medicalDetail.medical_signature_name)) {
				signature = new AttachmentEntity();
				signature.setMediaId("-1");
				signature.setName(medicalDetail.medical_signature_name);
				signature.setType("signature");
				signature.setSignedBy(medicalDetail.signature_signby_name);
				signature.setSignatureDisclaimer(medicalDetail.signatureDisclaimer);
				signatureContainer.setVisibility(View.VISIBLE);
				signatureName.setText(signature.getSignedBy());
				signSyncState = medicalDetail.isSignSync;
			}
		}

	}

	/**
	 * Tags the input view with its key so the validators can find its setting later. The label
	 * text is replaced only when the display name is non-empty; a mandatory field gets
	 * AppUtils.appendRequiredMarker applied to the name, rendered through Html.fromHtml.
	 */
	private void applyFieldSetting(String fieldKey, TextView textView, View view) {
		view.setTag(fieldKey);
		if (!fieldSettings.containsKey(fieldKey) || !fieldSettings.get(fieldKey).isShowOnDevice()) {
			textView.setVisibility(View.GONE);
			view.setVisibility(View.GONE);
		} else {
			AFieldSetting fs = fieldSettings.get(fieldKey);
			if (AppUtils.hasValue(fs.getFiledDisplayName())) {
				if (fs.isMandetory()) {
					textView.setText(Html.fromHtml(AppUtils.appendRequiredMarker(fs.getFiledDisplayName())));
				} else {
					textView.setText(fs.getFiledDisplayName());
				}
			}
		}
	}

	/**
	 * Runs again after each supportInvalidateOptionsMenu call, so the signature item reappears
	 * once a signature is deleted, if the session allows signing.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.medical_detail_menu, menu);
		// hide the signature option if signing is not allowed or a signature already exists
		if (userSession.getSignaturePermission() == 0 || signature != null) {
			menu.findItem(R.id.signature).setVisible(false);
		}
		return true;
	}

	/**
	 * Home closes without setting a result, save finishes only when validation passes, and
	 * signature opens the signing screen; false is returned in every case.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			hideKeyboard();
			finish();
		} else if (itemId == R.id.save) {
			hideKeyboard();
			if (validateForm()) {
				saveForm();
			}
		} else if (itemId == R.id.signature) {
			// Stops push-notification saves while the signing screen is open; onActivityResult
			// registers the receiver again whatever the result.
			unregisterFormReceiver();
			openSignature();
		}
		return false;
	}

	/**
	 * Copies every view back into the entity, hidden ones included, creating it if needed, then
	 * finishes with RESULT_OK and the entity as "ITEM". Also called from both receivers, so a
	 * broadcast can close the screen too.
	 */
	private void saveForm() {
		if (medicalDetail == null) {
			medicalDetail = new MedicalDetailEntity();
		}

		medicalDetail.name = nameField.getText().toString();
		medicalDetail.observedinju = observedInjuriesField.getText().toString();
		medicalDetail.actualinju = injuredBodyPartField.getText().toString();
		// Flags are stored as the strings "1" or "0", the same form populateFields reads back.
		if (alcoholCheckBox.isChecked()) {
			medicalDetail.alcoholrelated = "1";
		} else {
			medicalDetail.alcoholrelated = "0";
		}

		medicalDetail.typeillness = illnessField.getText().toString();

		if (preExistingCheckBox.isChecked()) {
			medicalDetail.preExistingCondition = "1";
		} else {
			medicalDetail.preExistingCondition = "0";
		}

		final int checkedRadioButtonId = firstAidRadioGroup.getCheckedRadioButtonId();
		// No selection stores the empty string; otherwise the checked button's tag is stored,
		// matching the lookup in populateFields.
		String firstAid = "";
		if (checkedRadioButtonId != -1) {
			firstAid = (String) findViewById(checkedRadioButtonId).getTag();
		}
		medicalDetail.firstaid = firstAid;

		medicalDetail.onsitetreat = onsiteTreatmentField.getText().toString();

		if (transportCheckBox.isChecked()) {
			medicalDetail.transtohospital = "1";
		} else {
			medicalDetail.transtohospital = "0";
		}

		// Without a signature both names are blanked and the sync flag reset to 0.
		if (signature != null) {
			medicalDetail.signature_signby_name = signature.getSignedBy();
			medicalDetail.signatureDisclaimer = signature.getSignatureDisclaimer();
			medicalDetail.medical_signature_name = signature.getName();
			medicalDetail.isSignSync = signSyncState;
		} else {
			medicalDetail.signature_signby_name = "";
			medicalDetail.medical_signature_name = "";
			medicalDetail.isSignSync = 0;
		}
		medicalDetail.hospitaltaken = hospitalField.getText().toString();
		medicalDetail.medicunit = medicUnitField.getText().toString();
		medicalDetail.paramedicinvoice = paramedicsField.getText().toString();

		Intent intent = new Intent();
		intent.putExtra("ITEM", medicalDetail);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Prefills the signer with the current name field; the result comes back to onActivityResult
	 * under request code 2002.
	 */
	private void openSignature() {
		Intent intent = new Intent(ActAddMedicalDetail.this, ActSignature_.class);
		intent.putExtra("TAG", "medical");
		intent.putExtra("DEFAULT_SIGNED_BY_NAME", nameField.getText().toString());

		startActivityForResult(intent, 2002);
	}

	/**
	 * Fails only for a field that is shown on device, mandatory and empty per AppUtils.hasValue;
	 * it then shows "<display name> is required." and focuses the field. An untagged or unknown
	 * field always passes.
	 */
	public boolean validateText(EditText editText) {
		final String tag = (String) editText.getTag();
		if (fieldSettings.containsKey(tag) && fieldSettings.get(tag).isShowOnDevice()) {
			if (fieldSettings.get(tag).isMandetory() && !AppUtils.hasValue(editText.getText().toString())) {
				final String msg = fieldSettings.get(tag).getFiledDisplayName() + " is required.";
				deviceSession.showMessage(msg);
				editText.requestFocus();
				return false;
			}
		}
		return true;
	}

	/**
	 * Same rule as validateText, except that a mandatory box must be checked, and no focus change
	 * is made.
	 */
	public boolean validateCheckBox(CheckBox checkBox) {
		final String tag = (String) checkBox.getTag();
		if (fieldSettings.containsKey(tag) && fieldSettings.get(tag).isShowOnDevice()) {
			if (fieldSettings.get(tag).isMandetory() && !checkBox.isChecked()) {
				final String msg = fieldSettings.get(tag).getFiledDisplayName() + " is required.";
				deviceSession.showMessage(msg);
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks the fields in form order and stops at the first failure, so the user sees one message
	 * at a time; a form with nothing filled in fails at the end even when no field is mandatory.
	 */
	private boolean validateForm() {
		if (!validateText(nameField)) {
			return false;
		}

		if (!validateText(observedInjuriesField)) {
			return false;
		}

		if (!validateText(injuredBodyPartField)) {
			return false;
		}

		if (!validateCheckBox(alcoholCheckBox)) {
			return false;
		}

		if (!validateText(illnessField)) {
			return false;
		}

		if (!validateCheckBox(preExistingCheckBox)) {
			return false;
		}

		// The radio group uses the same setting rule, where any selection counts as filled.
		String tag = (String) firstAidRadioGroup.getTag();
		if (fieldSettings.containsKey(tag) && fieldSettings.get(tag).isShowOnDevice()) {
			if (fieldSettings.get(tag).isMandetory()) {
				if (firstAidRadioGroup.getCheckedRadioButtonId() == -1) {
					final String msg = fieldSettings.get(tag).getFiledDisplayName() + " is required.";
					deviceSession.showMessage(msg);
					return false;
				}
			}
		}

		if (!validateText(onsiteTreatmentField)) {
			return false;
		}

		if (!validateCheckBox(transportCheckBox)) {
			return false;
		}

		if (!validateText(hospitalField)) {
			return false;
		}

		if (!validateText(medicUnitField)) {
			return false;
		}

		if (!validateText(paramedicsField)) {
			return false;
		}

		if (isFormEmpty()) {
			deviceSession.showMessage(getResources().getString(R.string.blank_form_validation));
			return false;
		}
		return true;

	}

	/**
	 * True only when every text field is empty per AppUtils.hasValue, no box is checked, no
	 * first-aid option is chosen and no signature is held.
	 */
	private boolean isFormEmpty() {
		boolean isEmpty = true;

		if (AppUtils.hasValue(nameField.getText().toString())) {
			isEmpty = false;
		}

		if (AppUtils.hasValue(observedInjuriesField.getText().toString())) {
			isEmpty = false;
		}

		if (AppUtils.hasValue(injuredBodyPartField.getText().toString())) {
			isEmpty = false;
		}

		if (alcoholCheckBox.isChecked()) {
			isEmpty = false;
		}

		if (AppUtils.hasValue(illnessField.getText().toString())) {
			isEmpty = false;
		}

		if (preExistingCheckBox.isChecked()) {
			isEmpty = false;
		}

		final int checkedRadioButtonId = firstAidRadioGroup.getCheckedRadioButtonId();
		if (checkedRadioButtonId != -1) {
			isEmpty = false;
		}

		if (AppUtils.hasValue(onsiteTreatmentField.getText().toString())) {
			isEmpty = false;
		}

		if (transportCheckBox.isChecked()) {
			isEmpty = false;
		}

		if (AppUtils.hasValue(hospitalField.getText().toString())) {
			isEmpty = false;
		}

		if (AppUtils.hasValue(medicUnitField.getText().toString())) {
			isEmpty = false;
		}

		if (AppUtils.hasValue(paramedicsField.getText().toString())) {
			isEmpty = false;
		}

		if (signature != null) {
			isEmpty = false;
		}

		return isEmpty;
	}

	/**
	 * A cancelled result or another request code leaves the signature as it was.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		registerFormReceiver();
		if (requestCode == 2002 && resultCode == RESULT_OK) {
			signature = (AttachmentEntity) data.getSerializableExtra("ITEM");

			// The sync flag becomes 1 when there is no record, the record has no signature name,
			// or the returned name is non-empty and differs after trimming; for example, stored
			// "a" and returned "b" give 1, while equal names keep the previous value.
			if (medicalDetail == null || TextUtils.isEmpty(medicalDetail.medical_signature_name)
					|| (!TextUtils.isEmpty(signature.getName()) && !medicalDetail.medical_signature_name.trim().equals(signature.getName().trim()))) {

				signSyncState = 1;
			}
			// show signature
			signatureContainer.setVisibility(View.VISIBLE);
			signatureName.setText(signature.getSignedBy());
			// Refreshes the menu so the signature item hides now that a signature exists.
			supportInvalidateOptionsMenu();
		}
	}

	// Navigating to Edit Signature Activity
	protected void editSignature() {
		// Hands the current signature to the signing screen as "ITEM"; the result returns under
		// the same request code, so onActivityResult handles edits and new signatures alike.
		unregisterFormReceiver();
		Intent intent = new Intent(ActAddMedicalDetail.this, ActSignature_.class);
		intent.putExtra("TAG", "medical");
		intent.putExtra("ITEM", signature);
		startActivityForResult(intent, 2002);
	}

	/**
	 * A yes only drops the in-memory signature and shows the menu item again; the record loses its
	 * signature names when saveForm next runs.
	 */
	protected void confirmDeleteSignature() {
		new AlertDialog.Builder(ActAddMedicalDetail.this).setTitle(getString(R.string.app_name))
				.setMessage(R.string.delete_signature).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						signatureContainer.setVisibility(View.GONE);
						signature = null;
						supportInvalidateOptionsMenu();
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				}).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both receivers are unregistered even if the form receiver was already unregistered for
		// signing.
		unregisterFormReceiver();
		unregisterSignatureReceiver();
	}

	private void hideKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Passes a null token when nothing has focus; any exception is printed and ignored.
			imm.hideSoftInputFromWindow(getCurrentFocus() == null ? null : getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void registerFormReceiver() {
		// Uses the base class receiverRegistry; the action strings must match those sent by the
		// broadcasting side.
		receiverRegistry.registerReceiver(formReceiver, new IntentFilter("PUSH_NOTIFICATION_RECEIVED"));
	}

	private void registerSignatureReceiver() {
		receiverRegistry.registerReceiver(signatureReceiver, new IntentFilter("PUSH_NOTIFICATION_RECEIVED_SIGNATURE"));
	}

	private void unregisterFormReceiver() {
		receiverRegistry.unregisterReceiver(formReceiver);
	}

	private void unregisterSignatureReceiver() {
		receiverRegistry.unregisterReceiver(signatureReceiver);
	}

	// saves the form on a push notification unless there is nothing to save
	private BroadcastReceiver formReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Does nothing unless AppHelper reports the app ready; a new record with an empty form
			// is not saved, but an existing record is saved and the screen closed even if every
			// field was cleared.
			if (AppHelper.isAppReady(ActAddMedicalDetail.this)) {

				if (medicalDetail == null && isFormEmpty()) {
					return;
				} else {
					saveForm();
				}

			}

		}
	};

	/**
	 * Handles signature broadcasts: when "FORM_EMPTY" is true and the form has content it saves at
	 * once; otherwise, when "IS_BROADCAST" is true, it takes the signature from the intent.
	 */
	private BroadcastReceiver signatureReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (AppHelper.isAppReady(ActAddMedicalDetail.this)) {
				if (intent != null) {
					final boolean isIntentFormEmpty = intent.getBooleanExtra("FORM_EMPTY", false);
					if (isIntentFormEmpty && !isFormEmpty()) {
						saveForm();
					} else if (intent.getBooleanExtra("IS_BROADCAST", false)) {
						handleSignatureResult(intent);
					}
				}
			}

		}
	};

	/**
	 * Applies the signature the same way as onActivityResult, including the sync-flag rule, then
	 * saves and finishes immediately.
	 */
	public void handleSignatureResult(Intent intent) {
		if (intent != null) {
			signature = (AttachmentEntity) intent.getSerializableExtra("ITEM");

			if (medicalDetail == null || TextUtils.isEmpty(medicalDetail.medical_signature_name)
					|| (!TextUtils.isEmpty(signature.getName()) && !medicalDetail.medical_signature_name.trim().equals(signature.getName().trim()))) {

				signSyncState = 1;
			}
			// show signature
			signatureContainer.setVisibility(View.VISIBLE);
			signatureName.setText(signature.getSignedBy());
			supportInvalidateOptionsMenu();
			saveForm();
		}
	}
}
