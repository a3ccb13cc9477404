/*
 * Edits one police-involvement record (PolicePersonEntity) and hands it back to the caller as the
 * activity result. Field settings of type "POLICE" decide which labels, inputs and checkboxes are
 * shown and which are mandatory; populateForm applies them and then fills the widgets from
 * policePerson. saveForm copies the widgets back into the entity, storing checkboxes as "1" or
 * "0", and finishes with RESULT_OK carrying the entity under "ITEM". A signature comes back from
 * the signature screen (request 3002) or by broadcast and is kept in signature with signSyncState.
 * Two receivers force a save, skipping validation, when their broadcasts arrive and the form has
 * content.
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
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrano.entity.AFieldSetting;
import com.zenrano.entity.AttachmentEntity;
import com.zenrano.entity.PolicePersonEntity;
import com.zenrano.helpers.AppHelper;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.util.AppUtils;

import java.util.HashMap;

public class ActAddPoliceDetail extends BaseActivity {

	/**
	 * Made visible whenever a signature is held, and hidden again when the user confirms deleting
	 * it.
	 */
	LinearLayout signatureContainer;

	TextView signatureName;

	protected TextView personInvolvedLabel;

	protected TextView officerNameLabel;

	protected TextView departmentLabel;

	protected TextView dispositionLabel;

	protected TextView stateChargesLabel;

	protected EditText personInvolvedEdit;

	protected EditText officerNameEdit;

	protected EditText departmentEdit;

	protected EditText otherDetailEdit;

	protected EditText stateChargesEdit;

	public CheckBox alcoholCheckBox;

	public CheckBox drugCheckBox;

	public CheckBox physicalAltercationCheckBox;

	public CheckBox otherCheckBox;

	public CheckBox ejectionCheckBox;

	public CheckBox detoxCheckBox;

	public CheckBox releasedCheckBox;

	public CheckBox arrestCheckBox;

	/**
	 * Record being edited; null when no "ITEM" extra was supplied, in which case saveForm creates
	 * a new entity.
	 */
	protected PolicePersonEntity policePerson;

	/**
	 * Current signature, or null when there is none; it hides the signature menu item and counts
	 * as content in both emptiness checks.
	 */
	AttachmentEntity signature;

	/**
	 * Settings keyed by field key such as "POLICE_PERSON"; starts as an empty map so lookups
	 * before loading find nothing instead of failing.
	 */
	private HashMap<String, AFieldSetting> fieldSettings = new HashMap<>();

	/**
	 * 1 when the held signature is new or renamed compared with the saved entity; copied into
	 * isSignSync on save, which writes 0 when there is no signature.
	 */
	private int signSyncState = 0;

	/**
	 * Runs once the views are bound, because populateForm dereferences every widget field.
	 */
	protected void initialize() {
		registerPushReceiver();
		registerSignatureReceiver();
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getResources().getString(R.string.act_police_title));
		loadFieldSettings();
	}

	/**
	 * Replaces the settings, then redraws the form from them.
	 */
	public void loadFieldSettings() {
		fieldSettings = AFieldSetting.getFieldSettingByType("POLICE");
		populateForm();
	}

	/**
	 * With no settings loaded, no widget is hidden and labels keep their layout text, but entity
	 * values are still filled in.
	 */
	protected void populateForm() {
		if (fieldSettings != null && fieldSettings.size() > 0) {

			setupField("POLICE_PERSON", personInvolvedLabel, personInvolvedEdit);
			setupField("POLICE_OFFICER", officerNameLabel, officerNameEdit);
			setupField("POLICE_DEPARTMENT", departmentLabel, departmentEdit);
			setupField("POLICE_STATE_CHARGES", stateChargesLabel, stateChargesEdit);

			setupCheckBox("POLICE_ALCOHOL", alcoholCheckBox);
			setupCheckBox("POLICE_DRUG", drugCheckBox);
			setupCheckBox("POLICE_PHYSICAL", physicalAltercationCheckBox);
			setupCheckBox("POLICE_OTHER", otherCheckBox);

			setupCheckBox("POLICE_EJECTION", ejectionCheckBox);
			setupCheckBox("POLICE_DETOX", detoxCheckBox);
			setupCheckBox("POLICE_RELEASED", releasedCheckBox);
			setupCheckBox("POLICE_ARREST", arrestCheckBox);

			// isShown is false for a box that setupCheckBox set GONE, so the heading disappears
			// when all four disposition boxes are hidden.
			if (!ejectionCheckBox.isShown() && !detoxCheckBox.isShown() && !releasedCheckBox.isShown() && !arrestCheckBox.isShown()) {
				dispositionLabel.setVisibility(View.GONE);
			}

			// The free-text detail belongs to the "other" box and is hidden with it.
			if (!otherCheckBox.isShown()) {
				otherDetailEdit.setVisibility(View.GONE);
			}
		}
		// Text fields are written only when AppUtils.hasValue accepts the stored value, so other
		// values leave the field's current text in place.
		if (policePerson != null) {
			if (AppUtils.hasValue(policePerson.involvedperson)) {
				personInvolvedEdit.setText(policePerson.involvedperson);
			}
			if (AppUtils.hasValue(policePerson.officername)) {
				officerNameEdit.setText(policePerson.officername);
			}
			if (AppUtils.hasValue(policePerson.department)) {
				departmentEdit.setText(policePerson.department);
			}

			setCheckBoxValue(alcoholCheckBox, policePerson.alcoholrelated);
			setCheckBoxValue(drugCheckBox, policePerson.drugrelated);
			setCheckBoxValue(physicalAltercationCheckBox, policePerson.physicalaltercation);
			setCheckBoxValue(otherCheckBox, policePerson.other);
			setCheckBoxValue(ejectionCheckBox, policePerson.ejection);
			setCheckBoxValue(detoxCheckBox, policePerson.detox);
			setCheckBoxValue(releasedCheckBox, policePerson.released);
			setCheckBoxValue(arrestCheckBox, policePerson.arrest);

			if (AppUtils.hasValue(policePerson.otherdetail)) {
				otherDetailEdit.setText(policePerson.otherdetail);
			}
			if (AppUtils.hasValue(policePerson.statecharged)) {
				stateChargesEdit.setText(policePerson.statecharged);
			}

			// A stored signer name or signature name rebuilds a signature object with media id
			// "-1", and the saved sync flag is restored so a later save keeps it.
			if (AppUtils.hasValue(policePerson.signature_signby_name) || AppUtils.hasValue(policePerson.police_signature_name)) { // check if
																																			// signature has
																																			// been saved in
																																			// entity
				signature = new AttachmentEntity();
				signature.setMediaId("-1");
				signature.setName(policePerson.police_signature_name);
				signature.setType("signature");
				signature.setSignedBy(policePerson.signature_signby_name);
				signature.setSignatureDisclaimer(policePerson.signatureDisclaimer);
				signatureContainer.setVisibility(View.VISIBLE);
				signatureName.setText(signature.getSignedBy());
				signSyncState = policePerson.isSignSync;
			}
		}
	}

	/**
	 * The tag carries the settings key so validateCheckBox can find the matching setting; a key
	 * missing from the map or not shown on the device hides the box.
	 */
	private void setupCheckBox(String key, CheckBox checkBox) {
		checkBox.setTag(key);
		if (fieldSettings.containsKey(key) && fieldSettings.get(key).isShowOnDevice()) {
			AFieldSetting fieldSetting = fieldSettings.get(key);
			// Mandatory boxes get a required marker rendered as HTML; a blank display name leaves
			// the layout's own text.
			if (AppUtils.hasValue(fieldSetting.getFiledDisplayName())) {
				if (fieldSetting.isMandetory()) {
					String label = AppUtils.appendRequiredMarker(fieldSetting.getFiledDisplayName());
					checkBox.setText(Html.fromHtml(label));
				} else {
					checkBox.setText(fieldSetting.getFiledDisplayName());
				}
			}
		}
		else {
			checkBox.setVisibility(View.GONE);
		}
	}

	/**
	 * Same rules as setupCheckBox, but the label and input are hidden together and the key is
	 * tagged on the input for validateEditText.
	 */
	private void setupField(String key, TextView label, View editText) {
		editText.setTag(key);
		if (fieldSettings.containsKey(key) && fieldSettings.get(key).isShowOnDevice()) {
			AFieldSetting fieldSetting = fieldSettings.get(key);
			if (AppUtils.hasValue(fieldSetting.getFiledDisplayName())) {
				if (fieldSetting.isMandetory()) {
					String name = AppUtils.appendRequiredMarker(fieldSetting.getFiledDisplayName());
					label.setText(Html.fromHtml(name));
				} else {
					label.setText(fieldSetting.getFiledDisplayName());
				}
			}
		} else {
			label.setVisibility(View.GONE);
			editText.setVisibility(View.GONE);
		}
	}

	/**
	 * Called again after each supportInvalidateOptionsMenu, so the signature item reappears once
	 * the signature is deleted, provided permission is not 0.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.police_detail_menu, menu);

		// Hide signature option if already added
		if ((userSession.getSignaturePermission() == 0) || (signature != null))
			menu.findItem(R.id.signature).setVisible(false);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns false regardless of which item was handled.
		switch (item.getItemId()) {
			case android.R.id.home:
				hideKeyboard();
				finish();
				break;
			case R.id.save:
				hideKeyboard();
				saveForm(false);
				break;

			case R.id.signature:
				// The push receiver is dropped while the signature screen is open, so a push
				// cannot force-save and finish this form meanwhile; onActivityResult registers it
				// again.
				unregisterPushReceiver();
				launchSignature();
				break;
		}
		return false;
	}

	/**
	 * force skips validation; the broadcast receivers pass true so incoming data is saved even
	 * when mandatory fields are blank.
	 */
	private void saveForm(boolean force) {
		if (force || validateForm()) {
			if (policePerson == null) {
				policePerson = new PolicePersonEntity();
			}

			policePerson.involvedperson = personInvolvedEdit.getText().toString();
			policePerson.officername = officerNameEdit.getText().toString();
			policePerson.department = departmentEdit.getText().toString();

			policePerson.alcoholrelated = checkBoxValue(alcoholCheckBox);
			policePerson.drugrelated = checkBoxValue(drugCheckBox);
			policePerson.physicalaltercation = checkBoxValue(physicalAltercationCheckBox);
			policePerson.other = checkBoxValue(otherCheckBox);
			policePerson.otherdetail = otherDetailEdit.getText().toString();

			policePerson.ejection = checkBoxValue(ejectionCheckBox);
			policePerson.detox = checkBoxValue(detoxCheckBox);
			policePerson.released = checkBoxValue(releasedCheckBox);
			policePerson.arrest = checkBoxValue(arrestCheckBox);
			policePerson.statecharged = stateChargesEdit.getText().toString();

			// Without a signature the stored names are blanked and the sync flag reset to 0.
			if (signature != null) {
				policePerson.signature_signby_name = signature.getSignedBy();
				policePerson.signatureDisclaimer = signature.getSignatureDisclaimer();
				policePerson.police_signature_name = signature.getName();
				policePerson.isSignSync = signSyncState;
			} else {
				policePerson.signature_signby_name = "";
				policePerson.police_signature_name = "";
				policePerson.isSignSync = 0;
			}

			// The caller receives the whole entity under "ITEM", and this screen closes.
			Intent intent = new Intent();
			intent.putExtra("ITEM", policePerson);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	public String checkBoxValue(CheckBox checkBox) {
		return checkBox.isChecked() ? "1" : "0";
	}

	/**
	 * Only "1", compared case-insensitively, checks the box; null, empty or any other value
	 * unchecks it.
	 */
	public void setCheckBoxValue(CheckBox checkBox, String value) {
		if (AppUtils.hasValue(value) && value.equalsIgnoreCase("1"))
			checkBox.setChecked(true);
		else
			checkBox.setChecked(false);
	}

	/**
	 * The request code must match the one checked in onActivityResult; the typed person-involved
	 * text is offered as the default signer.
	 */
	private void launchSignature() {
		Intent intent = new Intent(this, ActSignature_.class);
		intent.putExtra("TAG", "police");
		intent.putExtra("DEFAULT_SIGNED_BY_NAME", personInvolvedEdit.getText().toString());
		startActivityForResult(intent, 3002);
	}

	/**
	 * The key comes from the tag set by setupField; a key that is unknown or not shown on the
	 * device passes regardless of content.
	 */
	public boolean validateEditText(EditText editText) {
		String key = (String) editText.getTag();
		if (fieldSettings.containsKey(key) && fieldSettings.get(key).isShowOnDevice()) {
			if (fieldSettings.get(key).isMandetory() && !AppUtils.hasValue(editText.getText().toString())) {
				String message = fieldSettings.get(key).getFiledDisplayName() + " is required.";
				deviceSession.showMessage(message);
				editText.requestFocus();
				return false;
			}
		}

		return true;
	}

	/**
	 * Like validateEditText, but a mandatory box must be ticked, and no focus is requested.
	 */
	public boolean validateCheckBox(CheckBox checkBox) {
		String key = (String) checkBox.getTag();
		if (fieldSettings.containsKey(key) && fieldSettings.get(key).isShowOnDevice()) {
			if (fieldSettings.get(key).isMandetory() && !checkBox.isChecked()) {
				String message = fieldSettings.get(key).getFiledDisplayName() + " is required.";
				deviceSession.showMessage(message);
				return false;
			}
		}

		return true;
	}

	/**
	 * Checks fields in screen order and stops at the first mandatory failure, showing one message,
	 * then rejects a form with nothing entered at all.
	 */
	private boolean validateForm() {
		if (!validateEditText(personInvolvedEdit)) {
			return false;
		}
		if (!validateEditText(officerNameEdit)) {
			return false;
		}
		if (!validateEditText(departmentEdit)) {
			return false;
		}

		if (!validateCheckBox(alcoholCheckBox)) {
			return false;
		}
		if (!validateCheckBox(drugCheckBox)) {
			return false;
		}
		if (!validateCheckBox(physicalAltercationCheckBox)) {
			return false;
		}
		if (!validateCheckBox(otherCheckBox)) {
			return false;
		}
		if (!validateEditText(otherDetailEdit)) {
			return false;
		}

		if (!validateCheckBox(ejectionCheckBox)) {
			return false;
		}
		if (!validateCheckBox(detoxCheckBox)) {
			return false;
		}
		if (!validateCheckBox(releasedCheckBox)) {
			return false;
		}
		if (!validateCheckBox(arrestCheckBox)) {
			return false;
		}
		if (!validateEditText(stateChargesEdit)) {
			return false;
		}

		// Any filled text, ticked box or signature clears the flag; e.g. all fields blank and no
		// signature leaves it true, shows the blank-form message and returns false.
		boolean isEmpty = !AppUtils.hasValue(personInvolvedEdit.getText().toString());
		isEmpty = AppUtils.hasValue(officerNameEdit.getText().toString()) ? false : isEmpty;
		isEmpty = AppUtils.hasValue(departmentEdit.getText().toString()) ? false : isEmpty;
		isEmpty = alcoholCheckBox.isChecked() ? false : isEmpty;
		isEmpty = drugCheckBox.isChecked() ? false : isEmpty;
		isEmpty = physicalAltercationCheckBox.isChecked() ? false : isEmpty;
		isEmpty = otherCheckBox.isChecked() ? false : isEmpty;
		isEmpty = AppUtils.hasValue(otherDetailEdit.getText().toString()) ? false : isEmpty;
		isEmpty = ejectionCheckBox.isChecked() ? false : isEmpty;
		isEmpty = detoxCheckBox.isChecked() ? false : isEmpty;
		isEmpty = releasedCheckBox.isChecked() ? false : isEmpty;
		isEmpty = arrestCheckBox.isChecked() ? false : isEmpty;
		isEmpty = AppUtils.hasValue(stateChargesEdit.getText().toString()) ? false : isEmpty;
		isEmpty = signature != null ? false : isEmpty;

		if (isEmpty == true)
			deviceSession.showMessage(getResources().getString(R.string.blank_form_validation));
		return !isEmpty;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Re-registered for every result, matching the unregistration done before either signature
		// launch.
		registerPushReceiver();
		if (requestCode == 3002 && resultCode == RESULT_OK) {
			signature = (AttachmentEntity) data.getSerializableExtra("ITEM");

			// checking sync value
			if (policePerson == null || TextUtils.isEmpty(policePerson.police_signature_name)) {
				signSyncState = 1;
			} else if (!TextUtils.isEmpty(signature.getName())
					&& !policePerson.police_signature_name.trim().equals(signature.getName().trim())) {
				signSyncState = 1;
			}

			signatureContainer.setVisibility(View.VISIBLE);
			signatureName.setText(signature.getSignedBy());
			// Rebuilds the menu so the signature item is hidden now that one exists.
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Passes the current signature for editing; the result comes back through the same request
	 * code as a new signature.
	 */
	protected void editSignature() {
		unregisterPushReceiver();
		Intent intent = new Intent(this, ActSignature_.class);
		intent.putExtra("TAG", "police");
		intent.putExtra("ITEM", signature);
		startActivityForResult(intent, 3002);
	}

	/**
	 * "Yes" only clears the in-memory signature; the stored names are blanked when the form is
	 * next saved.
	 */
	protected void confirmDeleteSignature() {
		new AlertDialog.Builder(this).setTitle(getString(R.string.app_name))
				.setMessage(getResources().getString(R.string.delete_signature)).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						signatureContainer.setVisibility(View.GONE);
						signature = null;
						supportInvalidateOptionsMenu();
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	/**
	 * Leaves without setting a result, so unsaved edits are dropped.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	private void hideKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// With no focused view a null token is passed; any failure is printed rather than
			// thrown.
			imm.hideSoftInputFromWindow(getCurrentFocus() == null ? null : getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Guarded so a failure while unregistering cannot skip CleanupHelper.cleanup().
		try {
			unregisterPushReceiver();
			unregisterSignatureReceiver();
		} catch (Exception e) {
			e.printStackTrace();
		}
		CleanupHelper.cleanup();
	}

	/**
	 * Same test as the end of validateForm, without showing a message.
	 */
	private boolean isFormEmpty() {
		boolean formEmpty = !AppUtils.hasValue(personInvolvedEdit.getText().toString());
		formEmpty = AppUtils.hasValue(officerNameEdit.getText().toString()) ? false : formEmpty;
		formEmpty = AppUtils.hasValue(departmentEdit.getText().toString()) ? false : formEmpty;
		formEmpty = alcoholCheckBox.isChecked() ? false : formEmpty;
		formEmpty = drugCheckBox.isChecked() ? false : formEmpty;
		formEmpty = physicalAltercationCheckBox.isChecked() ? false : formEmpty;
		formEmpty = otherCheckBox.isChecked() ? false : formEmpty;
		formEmpty = AppUtils.hasValue(otherDetailEdit.getText().toString()) ? false : formEmpty;
		formEmpty = ejectionCheckBox.isChecked() ? false : formEmpty;
		formEmpty = detoxCheckBox.isChecked() ? false : formEmpty;
		formEmpty = releasedCheckBox.isChecked() ? false : formEmpty;
		formEmpty = arrestCheckBox.isChecked() ? false : formEmpty;
		formEmpty = AppUtils.hasValue(stateChargesEdit.getText().toString()) ? false : formEmpty;
		formEmpty = signature != null ? false : formEmpty;
		return formEmpty;
	}

	/**
	 * When the app is ready and the form has content, a push saves it without validation and
	 * finishes the screen.
	 */
	private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (AppHelper.isAppReady(ActAddPoliceDetail.this)) {
				if (isFormEmpty()) {
					return;
				}
				saveForm(true);
			}
		}
	};

	private void registerPushReceiver() {
		receiverRegistry.registerReceiver(pushReceiver, new IntentFilter("PUSH_NOTIFICATION_RECEIVED"));
	}

	private void unregisterPushReceiver() {
		receiverRegistry.unregisterReceiver(pushReceiver);
	}

	private BroadcastReceiver signatureReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (AppHelper.isAppReady(ActAddPoliceDetail.this)) {
				if (intent != null) {
					// A "FORM_EMPTY" broadcast saves a non-empty form; otherwise an "IS_BROADCAST"
					// broadcast delivers a signature to apply.
					if (intent.getBooleanExtra("FORM_EMPTY", false) && !isFormEmpty()) {
						saveForm(true);
					} else if (intent.getBooleanExtra("IS_BROADCAST", false)) {
						handleSignatureResult(intent);
					}
				}
			}
		}
	};

	private void registerSignatureReceiver() {
		receiverRegistry.registerReceiver(signatureReceiver, new IntentFilter("PUSH_NOTIFICATION_RECEIVED_SIGNATURE"));
	}

	private void unregisterSignatureReceiver() {
		receiverRegistry.unregisterReceiver(signatureReceiver);
	}

	/**
	 * Applies a signature delivered by broadcast with the same sync rules as onActivityResult,
	 * then saves and finishes right away.
	 */
	public void handleSignatureResult(Intent data) {
		if (data != null) {
			AttachmentEntity signature = (AttachmentEntity) data.getSerializableExtra("ITEM");
			this.signature = signature;

			// checking sync value
			if (policePerson == null || TextUtils.isEmpty(policePerson.police_signature_name)) {
				signSyncState = 1;
			} else if (!TextUtils.isEmpty(signature.getName())
					&& !policePerson.police_signature_name.trim().equals(signature.getName().trim())) {
				signSyncState = 1;
			}

			signatureContainer.setVisibility(View.VISIBLE);
			signatureName.setText(signature.getSignedBy());
			supportInvalidateOptionsMenu();
			saveForm(true);
		}
	}
}
