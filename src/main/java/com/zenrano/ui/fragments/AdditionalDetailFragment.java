/*
 * Drives the additional-detail section of an incident form. It labels or hides inputs from server
 * field settings, checks required entries, and copies values into and out of an AIncidentData
 * record. It also keeps an optional signature and an optional incident email. initHelpers has to
 * run after the views are bound, because applying the settings writes each setting key into its
 * view's tag, and validation later reads those tags. validateFields calls collectFields only after
 * every check passes. The signature arrives through onActivityResult and is kept with a sync flag
 * that collectFields writes out, while the email checkbox feeds a compose dialog whose accepted
 * values go into the same record.
 */
package com.zenrano.ui.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenrano.activities.ActSignature_;
import com.zenrano.entity.AEmail;
import com.zenrano.entity.AFieldSetting;
import com.zenrano.entity.AIncidentData;
import com.zenrano.entity.AttachmentEntity;
import com.zenrano.entity.IncidentTypeEntity;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.items.EmailComposeDialog;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.util.AppUtils;
import com.zenrano.util.DialogHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class AdditionalDetailFragment extends BaseFragment {

	/**
	 * Keyed by setting tag such as "ADDIDETAIL_TICKET"; loadFieldSettings replaces the whole map
	 * rather than merging into it.
	 */
	private HashMap<String, AFieldSetting> fieldSettings = new HashMap<String, AFieldSetting>();

	protected TextView agencyIncidentLabel;
	protected TextView callSignLabel;
	protected TextView ticketLabel;
	protected TextView alcoholRelatedLabel;
	protected TextView customerComplaintLabel;

	protected EditText agencyIncidentInput;
	protected EditText callSignInput;
	protected EditText ticketInput;

	protected RadioGroup alcoholRadioGroup;
	protected RadioGroup complaintRadioGroup;

	RadioButton alcoholYesButton, alcoholNoButton, complaintYesButton,
			complaintNoButton, alcoholUnknownButton;
	CheckBox emailCheckBox;
	LinearLayout signatureLayout;
	TextView signedByText;

	private DialogHelper messageHelper;
	private final int signatureRequestCode = 1001;
	AttachmentEntity signature;
	private MenuItem deleteMenuItem;
	/**
	 * Copied into isSignSync. It is 1 after a new or replaced signature image comes back from the
	 * signature activity, 0 after a delete or when there is no signature, and restoreFields copies
	 * it from the record.
	 */
	private int signatureSynced = 0;

	// for email---------------------
	private String emailSubject;
	private String emailNotes;
	private String emailAddresses;
	/**
	 * The pending values hold the dialog's last draft so that reopening it shows the same text,
	 * while emailSubject, emailNotes and emailAddresses hold only what onSend accepted, and only
	 * those reach collectFields.
	 */
	private String pendingEmailSubject;
	private String pendingEmailNotes;
	private String pendingEmailAddresses;
	/**
	 * Set by onCancel so that the following onDismiss throws the draft away instead of keeping it.
	 */
	private boolean emailCancelled = false;
	private ArrayList<AEmail> emailRecipients = new ArrayList<AEmail>();

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		this.setHasOptionsMenu(true);// for appbar menu
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);// for appbar menu

	}

	protected void initHelpers() {

		// The guard is needed because DialogHelper and the views need the host activity; if the
		// fragment is detached, messageHelper stays null and no settings are applied.
		if (isAdded()) {
			messageHelper = new DialogHelper(getActivity());
			loadFieldSettings();
		}

	}

	public void loadFieldSettings() {

		// The WHAT group is merged over ADDIDETAIL with putAll, so a key present in both takes the
		// WHAT entry; it supplies WHAT_CUSTOMER_COMPLAINT.
		fieldSettings = AFieldSetting.getFieldSettingByType("ADDIDETAIL");
		fieldSettings.putAll(AFieldSetting.getFieldSettingByType("WHAT"));
		applyFieldSettings();
	}

	protected void applyFieldSettings() {

		if (isAdded()) {

			// When there are no settings, nothing is hidden or relabelled and no view gets a tag,
			// so every required check passes and no email listener is attached.
			if (fieldSettings != null && fieldSettings.size() > 0) {
				applyFieldSetting("ADDIDETAIL_AGENCY_INCIDENT",
						agencyIncidentLabel, agencyIncidentInput);
				applyFieldSetting("ADDIDETAIL_CALL_SIGN", callSignLabel,
						callSignInput);
				applyFieldSetting("ADDIDETAIL_TICKET", ticketLabel, ticketInput);
				applyFieldSetting("ADDIDETAIL_ALCOHOL_RELATED",
						alcoholRelatedLabel, alcoholRadioGroup);

				applyEmailFieldSetting("ADDIDETAIL_EMAIL_THIS_INCIDENT");
				applyFieldSetting("WHAT_CUSTOMER_COMPLAINT",
						customerComplaintLabel, complaintRadioGroup);
			}

			// The parent's incident type can only turn Yes on here, never off, and this runs
			// whether or not settings were found.
			if (getParentFragment() instanceof BackHandlingFragment) {
				BackHandlingFragment parentFragment = (BackHandlingFragment) getParentFragment();

				// check alchohol related and customer complaint value from
				// incident type
				if (parentFragment.incidenceType != null) {
					if (parentFragment.incidenceType.isAlchoholRelated()) {
						alcoholYesButton.setChecked(true);
					}
					if (parentFragment.incidenceType.isCustomerComplaint()) {
						complaintYesButton.setChecked(true);
					}
				}

			}
		}

	}

	/**
	 * The view is tagged first in every case. It stays visible only when its key exists with
	 * isShowOnDevice; a mandatory field's name gets the required marker and is rendered as HTML,
	 * and an empty display name leaves the layout's text. Otherwise the label and the input are
	 * both hidden.
	 */
	private void applyFieldSetting(String tag, TextView labelView, View view) {
		view.setTag(tag);
		if (fieldSettings.containsKey(tag)
				&& fieldSettings.get(tag).isShowOnDevice()) {

			AFieldSetting fieldSetting = fieldSettings.get(tag);
			if (AppUtils.hasValue(fieldSetting.getFiledDisplayName())) {
				if (fieldSetting.isMandetory())
					labelView
							.setText(Html.fromHtml(AppUtils
									.appendRequiredMarker(fieldSetting
											.getFiledDisplayName())));
				else
					labelView.setText(fieldSetting.getFiledDisplayName());
			}
		} else {
			labelView.setVisibility(View.GONE);
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * The checkbox serves as its own label, and the listener is attached even when the box is
	 * hidden.
	 */
	private void applyEmailFieldSetting(String tag) {

		emailCheckBox.setTag(tag);
		if (fieldSettings.containsKey(tag)
				&& fieldSettings.get(tag).isShowOnDevice()) {
			AFieldSetting fieldSetting = fieldSettings.get(tag);
			if (AppUtils.hasValue(fieldSetting.getFiledDisplayName())) {
				if (fieldSetting.isMandetory())
					emailCheckBox
							.setText(Html.fromHtml(AppUtils
									.appendRequiredMarker(fieldSetting
											.getFiledDisplayName())));
				else
					emailCheckBox.setText(fieldSetting.getFiledDisplayName());
			}
		} else {
			emailCheckBox.setVisibility(View.GONE);
		}
		setupEmailListener();
	}

	/**
	 * Fails only when the tagged setting exists, is shown and mandatory, and the text is empty by
	 * AppUtils.hasValue. Hidden or untagged fields always pass. On failure the message is the
	 * display name followed by the validation suffix, and focus moves to the field.
	 */
	public boolean validateRequiredField(EditText editText) {

		String tag = (String) editText.getTag();

		if (fieldSettings.containsKey(tag)
				&& fieldSettings.get(tag).isShowOnDevice()
				&& fieldSettings.get(tag).isMandetory()
				&& !AppUtils.hasValue(editText.getText().toString())) {
			String message = fieldSettings.get(tag).getFiledDisplayName()
					+ getString(R.string.validation_is_required);
			messageHelper.showMessageDialog(message);
			editText.requestFocus();
			return false;
		}
		return true;
	}

	/**
	 * Checks run in a fixed order: the three text inputs, the email box, then the signature pair.
	 * The first failure shows a single dialog and stops, and the radio groups are never checked.
	 */
	public boolean validateFields(AIncidentData aIncidentData) {

		if (!validateRequiredField(agencyIncidentInput))
			return false;

		if (!validateRequiredField(callSignInput))
			return false;

		if (!validateRequiredField(ticketInput))
			return false;

		// A mandatory, shown email setting requires the box to be ticked; no view is focused.
		if (!emailCheckBox.isChecked()) {

			String tag = (String) emailCheckBox.getTag();

			if (fieldSettings.containsKey(tag)
					&& fieldSettings.get(tag).isShowOnDevice()
					&& fieldSettings.get(tag).isMandetory()) {
				String message = fieldSettings.get(tag).getFiledDisplayName()
						+ getString(R.string.validation_is_required);
				messageHelper.showMessageDialog(message);
				return false;
			}
		}

		// Rejects a half-filled signature: a signer name with no image name, or, below, an image
		// with no signer name. Both empty or both present passes.
		if (signature != null && !TextUtils.isEmpty(signature.getSignedBy())
				&& TextUtils.isEmpty(signature.getName())) {
			messageHelper
					.showMessageDialog(getResources().getString(
							R.string.validation_please_sign));
			return false;
		}
		if (signature != null && !TextUtils.isEmpty(signature.getName())
				&& TextUtils.isEmpty(signature.getSignedBy())) {
			messageHelper
					.showMessageDialog(getResources().getString(
							R.string.validation_please_enter_signed_name));
			return false;
		}

		collectFields(aIncidentData);

		return true;
	}

	/**
	 * Does nothing when the fragment is detached. A radio answer is the tag of the checked button,
	 * or "" when none is checked.
	 */
	public void collectFields(AIncidentData aIncidentData) {

		if (isAdded()) {

			String alcoholRelated = "";
			String customerComplaint = "";
			if (alcoholRadioGroup.getCheckedRadioButtonId() != -1) {
				View radioButton = alcoholRadioGroup
						.findViewById(alcoholRadioGroup
								.getCheckedRadioButtonId());
				alcoholRelated = radioButton.getTag().toString();
			}
			if (complaintRadioGroup.getCheckedRadioButtonId() != -1) {
				View radioButton = complaintRadioGroup
						.findViewById(complaintRadioGroup
								.getCheckedRadioButtonId());
				customerComplaint = radioButton.getTag().toString();
			}
			
			aIncidentData.ad_agency_incident = agencyIncidentInput.getText()
					.toString();
			aIncidentData.ad_call_sign = callSignInput.getText().toString();
			aIncidentData.ad_ticket_no = ticketInput.getText().toString();
			aIncidentData.ad_alcohol_related = alcoholRelated;
			aIncidentData.ad_customer_complaint = customerComplaint;
			// Without a signature, all four signature fields are cleared and isSignSync is 0.
			if (signature != null) {
				aIncidentData.ad_signby_name = signature.getSignedBy();
				aIncidentData.ad_signature_disclaimer = signature
						.getSignatureDisclaimer();
				aIncidentData.ad_signature_image = signature.getName();
				// for syncing
				aIncidentData.isSignSync = signatureSynced;
			} else {
				aIncidentData.ad_signby_name = "";
				aIncidentData.ad_signature_disclaimer = "";
				aIncidentData.ad_signature_image = "";
				aIncidentData.isSignSync = 0;
			}
			// Email values are copied only while the box is ticked; otherwise the record keeps
			// whatever it already had.
			if (emailCheckBox.isChecked()) {
				aIncidentData.emailAddresses = emailAddresses;
				aIncidentData.emailSubject = emailSubject;
				aIncidentData.emailNotes = emailNotes;
			}
		}

	}

	/**
	 * Only non-empty values overwrite the views, so empty record fields leave current input as is.
	 * The alcohol value is matched case-insensitively against the Yes and No tags, and any other
	 * non-empty value selects Unknown. For complaint, anything other than Yes selects No.
	 */
	public void restoreFields(AIncidentData aIncidentData) {

		if (AppUtils.hasValue(aIncidentData.ad_agency_incident))
			agencyIncidentInput.setText(aIncidentData.ad_agency_incident);

		if (AppUtils.hasValue(aIncidentData.ad_call_sign))
			callSignInput.setText(aIncidentData.ad_call_sign);

		if (AppUtils.hasValue(aIncidentData.ad_ticket_no))
			ticketInput.setText(aIncidentData.ad_ticket_no);

		if (AppUtils.hasValue(aIncidentData.ad_alcohol_related)) {
			if (aIncidentData.ad_alcohol_related
					.equalsIgnoreCase((String) alcoholYesButton.getTag())) {
				alcoholYesButton.setChecked(true);
			} else if (aIncidentData.ad_alcohol_related
					.equalsIgnoreCase((String) alcoholNoButton.getTag())) {
				alcoholNoButton.setChecked(true);
			} else {
				alcoholUnknownButton.setChecked(true);
			}
		}
		if (AppUtils.hasValue(aIncidentData.ad_customer_complaint)) {
			if (aIncidentData.ad_customer_complaint
					.equalsIgnoreCase((String) complaintYesButton.getTag())) {
				complaintYesButton.setChecked(true);
			} else {
				complaintNoButton.setChecked(true);
			}
		}

		// Either a signer name or an image name is enough to rebuild the signature. Its media id
		// is "-1", and the sync flag is taken from the record, so a restored signature that was
		// flagged stays flagged.
		if (AppUtils.hasValue(aIncidentData.ad_signby_name)
				|| AppUtils.hasValue(aIncidentData.ad_signature_image)) {
			signature = new AttachmentEntity();
			signature.setMediaId("-1");
			signature.setName(aIncidentData.ad_signature_image);
			signature.setType("signature");
			signature.setSignedBy(aIncidentData.ad_signby_name);
			signature
					.setSignatureDisclaimer(aIncidentData.ad_signature_disclaimer);
			signatureLayout.setVisibility(View.VISIBLE);
			signedByText.setText(signature.getSignedBy());
			// for syncing
			signatureSynced = aIncidentData.isSignSync;
			if (deleteMenuItem != null)
				deleteMenuItem.setVisible(false);
		}

	}

	protected void openSignatureActivity() {

		// Request code 0 is the one onActivityResult matches.
		Intent intent = new Intent(getActivity(), ActSignature_.class);
		intent.putExtra("TAG", "additional");
		startActivityForResult(intent, 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other codes and cancelled results are ignored. A RESULT_OK result is expected to carry
		// the "ITEM" extra.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {

			if (deleteMenuItem != null)
				deleteMenuItem.setVisible(false);

			AttachmentEntity attachmentItem = (AttachmentEntity) data
					.getSerializableExtra("ITEM");

			// for syncing
			if (signature == null || TextUtils.isEmpty(signature.getName())
					|| !TextUtils.isEmpty(attachmentItem.getName())
					&& !signature.getName().trim()
							.equals(attachmentItem.getName().trim())) {
				// Reached when there was no earlier signature, when the earlier one has an empty
				// image name, or when the returned image name is non-empty and differs after
				// trimming. Because && binds tighter than ||, the last two tests form one case.
				// Returning the same image leaves the earlier flag unchanged.
				signatureSynced = 1;
			}
			signatureLayout.setVisibility(View.VISIBLE);
			signedByText.setText(attachmentItem.getSignedBy());

			signature = attachmentItem;
			// Rebuilding the menu lets onCreateOptionsMenu see the non-null signature and leave
			// the signature action out.
			getActivity().supportInvalidateOptionsMenu();

		}
	}

	/**
	 * Unlike the parent-type defaults in applyFieldSettings, this sets Yes or No explicitly for
	 * both groups.
	 */
	public void applyIncidentType(IncidentTypeEntity entity) {
		if (entity.getAlcohol_related()) {
			alcoholYesButton.setChecked(true);
		} else {
			alcoholNoButton.setChecked(true);
		}
		if (entity.getCustomer_complaint()) {
			complaintYesButton.setChecked(true);
		} else {
			complaintNoButton.setChecked(true);
		}

	}

	/**
	 * Passes the current signature for editing, and the result returns through the same
	 * request-code-0 path.
	 */
	protected void editSignature() {
		Intent intent = new Intent(getActivity(), ActSignature_.class);
		intent.putExtra("TAG", "additional");
		intent.putExtra("ITEM", signature);
		startActivityForResult(intent, 0);

	}

	protected void confirmDeleteSignature() {

		new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.app_name))
				.setMessage(getString(R.string.delete_signature))
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								if (deleteMenuItem != null) {
									deleteMenuItem.setVisible(true);
								}
								signatureLayout.setVisibility(View.GONE);
								// Clearing the signature and then invalidating the menu brings the
								// signature action back.
								signature = null;
								// for syncing
								signatureSynced = 0;
								getActivity().supportInvalidateOptionsMenu();
							}
						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).show();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// The menu is inflated only when the signature permission is non-zero, the ADDIDETAIL
		// auto-hide entry exists with fieldCount above 0, and no signature is held.
		HashMap<String, AFieldSetting> autoHideMainSection = AFieldSetting
				.getAutoHideSectionFlag();
		PrefsStore settings = new PrefsStore(getActivity());
		AFieldSetting addiSignSetting = autoHideMainSection
				.get("ADDIDETAIL");

		if (settings.getSignaturePermission() != 0 && addiSignSetting != null
				&& addiSignSetting.fieldCount > 0 && signature == null) {

			getActivity().getMenuInflater().inflate(
					R.menu.menu_additional_detail, menu);

		}
		super.onCreateOptionsMenu(menu, inflater);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.signature:
			openSignatureActivity();
			return true;

		default:
			break;
		}
		// Returning false lets other handlers receive items this fragment does not own.
		return false;

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		CleanupHelper.cleanup();
	}

	/*
	 * *************************SAVE EMAIL RECEPIENTS*******************
	 */

	private void setupEmailListener() {

		emailCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Unchecking clears only the pending draft; accepted values stay, but
						// collectFields skips them while the box is unticked.
						if (isChecked) {
							openEmailDialog();
						} else {
							pendingEmailSubject = pendingEmailAddresses = pendingEmailNotes = null;
						}
					}
				});
	}

	private void openEmailDialog() {

		if (isAdded()) {
			emailCancelled = false;
			// The pending draft and recipient list are passed in so that reopening the dialog
			// restores them.
			new EmailComposeDialog(getActivity(), settings.getDeviceName(),
					pendingEmailSubject, pendingEmailNotes,
					pendingEmailAddresses, emailRecipients,
					new EmailComposeDialog.ComposeListener() {

						@Override
						public void onSend(String toAdd, String emailSubject,
								String emailNotes) {
							AdditionalDetailFragment.this.emailAddresses = toAdd;
							AdditionalDetailFragment.this.emailSubject = emailSubject;
							AdditionalDetailFragment.this.emailNotes = emailNotes;
						}

						@Override
						public void onDismiss(String toText,
								String subjectText, String noteText,
								ArrayList<AEmail> recipients) {
							// When onCancel has run before this dismissal, the draft and
							// recipients are dropped; otherwise the dismissed text becomes the new
							// draft.
							if (emailCancelled) {
								pendingEmailSubject = pendingEmailAddresses = pendingEmailNotes = null;
								emailRecipients.clear();
							} else {
								pendingEmailSubject = subjectText;
								pendingEmailNotes = noteText;
								pendingEmailAddresses = toText;
								emailRecipients = recipients;
							}
						}

						@Override
						public void onCancel() {

							// Unticking the box also fires the listener, which clears the pending
							// draft as well.
							emailCheckBox.setChecked(false);
							emailCancelled = true;
						}

					});
		}

	}

}
