/*
 * Keeps the incident's witness list, shows it through an AssignedPersonAdapter, and checks it
 * before the incident data is saved. Add, edit and signature actions each start an activity with
 * request code 7001, 7002 or 2005. onActivityResult reads the returned "ITEM" extra and applies it
 * to the list. loadWitnesses fills the list from an AIncidentData, copyWitnessesTo writes it back,
 * and validateWitnesses runs field-setting and signature checks on each entry. setupList must have
 * run before results arrive, since the adapter is notified after each change.
 */
package com.zenrano.ui.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.zenrano.activities.ActAddWitnessDetail_;
import com.zenrano.activities.ActSignature_;
import com.zenrano.adapters.AssignedPersonAdapter;
import com.zenrano.entity.AFieldSetting;
import com.zenrano.entity.AIncidentData;
import com.zenrano.entity.AttachmentEntity;
import com.zenrano.entity.Entity;
import com.zenrano.entity.WitnessDetailEntity;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.util.AppUtils;
import com.zenrano.util.DialogHelper;
import com.zenrano.views.LinearListView;

import java.util.ArrayList;
import java.util.HashMap;

public class WitnessFragment extends BaseFragment {

	protected LinearListView witnessList;

	private ArrayList<Entity> witnesses = new ArrayList<Entity>();
	private AssignedPersonAdapter adapter;
	/**
	 * Row whose signature is being captured; set just before the signature activity starts and
	 * read back when request 2005 returns.
	 */
	private static int selectedIndex;

	/**
	 * Does nothing while the fragment is not attached, since the adapter needs the activity as
	 * context.
	 */
	protected void setupList() {
		if(!isAdded()){
			return;
		}
		adapter = new AssignedPersonAdapter(getActivity(), witnesses, new AssignedPersonAdapter.AssignedPersonListener() {

			@Override
			public void onSignatureClick(int index) {
				// The signature screen gets an attachment prefilled from this row, so it can show
				// any existing signature and signer.
				selectedIndex = index;
				AttachmentEntity entity = buildSignatureAttachment(index);

				Intent intent = new Intent(getActivity(), ActSignature_.class);
				intent.putExtra("TAG", "witness");
				intent.putExtra("ITEM", entity);
				startActivityForResult(intent, 2005);
			}

			// The edited copy comes back under request 7002 and is matched by uniqueId, not by
			// position.
			@Override
			public void onEditClick(int index) {

				Intent intent = new Intent(getActivity(), ActAddWitnessDetail_.class);
				intent.putExtra("ITEM", (WitnessDetailEntity) witnesses.get(index));
				startActivityForResult(intent, 7002);

			}

			@Override
			public void onDeleteClick(final int index) {
				new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.app_name))
						.setMessage(getString(R.string.msg_delete_this_witness_details))
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The index is the one captured at click time; the row is removed
								// only after the user confirms.
								witnesses.remove(index);
								adapter.notifyDataSetChanged();
							}
						}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// do nothing
							}
						}).show();
			}
		});
		witnessList.setAdapter(adapter);

	}

	/**
	 * A new witness comes back under request 7001 and is appended.
	 */
	protected void openAddWitness() {

		Intent intent = new Intent(getActivity(), ActAddWitnessDetail_.class);
		startActivityForResult(intent, 7001);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The returned witness is appended and the list redrawn; results that are not RESULT_OK
		// change nothing.
		if (requestCode == 7001 && resultCode == getActivity().RESULT_OK) {
			WitnessDetailEntity witness = (WitnessDetailEntity) data.getSerializableExtra("ITEM");
			witnesses.add(witness);
			adapter.notifyDataSetChanged();
		}

		if (requestCode == 7002 && resultCode == getActivity().RESULT_OK) {
			WitnessDetailEntity witness = (WitnessDetailEntity) data.getSerializableExtra("ITEM");

			// Replaces the first entry whose uniqueId matches, ignoring case. If none matches, the
			// list is unchanged but the adapter is still notified.
			for (int i = 0; i < witnesses.size(); i++) {
				WitnessDetailEntity entity = (WitnessDetailEntity) witnesses.get(i);
				if (entity.uniqueId.equalsIgnoreCase(witness.uniqueId)) {
					witnesses.set(i, witness);
					break;
				}
			}
			adapter.notifyDataSetChanged();
		}

		if (requestCode == 2005 && resultCode == getActivity().RESULT_OK) {
			AttachmentEntity entity = (AttachmentEntity) data.getSerializableExtra("ITEM");
			WitnessDetailEntity witness = (WitnessDetailEntity) witnesses.get(selectedIndex);
			
			// Marks the witness with isSignSync = 1 when it had no signature yet, or when the new
			// name differs after trimming. For example "sig1" to "sig2" sets the flag, while
			// "sig1" to " sig1" or to an empty name leaves it unchanged.
			if (TextUtils.isEmpty(witness.witness_signature_name)) {
				// first signature for this witness
				witness.isSignSync = 1;
			} else if (TextUtils.isEmpty(entity.getName()) ||  witness.witness_signature_name.trim().equals(entity.getName().trim())) {
				// do nothing
			} else {
				witness.isSignSync = 1;
			}
			
			// The signer, disclaimer and signature name are copied from the returned attachment in
			// every case, even when the flag was left alone.
			witness.signature_signby_name = entity.getSignedBy();
			witness.witnessSignatureDisclaimer = entity.getSignatureDisclaimer();
			witness.witness_signature_name = entity.getName();
			witnesses.set(selectedIndex, witness);
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * Always returns true; when the fragment is not attached the bean is left untouched. Otherwise
	 * the bean's witness list is cleared and refilled with the same entity objects held here.
	 */
	public boolean copyWitnessesTo(AIncidentData bean) {
		if(!isAdded()){
			return true;
		}
		bean.witneesDetailsData.clear();
		if (witnesses != null && witnesses.size() > 0) {
			for (Entity object : witnesses) {
				bean.witneesDetailsData.add((WitnessDetailEntity) object);
			}
		}
		return true;
	}

	/**
	 * Stops at the first failing witness, shows one dialog and returns false; an empty list
	 * returns true.
	 */
	public boolean validateWitnesses() {
		HashMap<String, AFieldSetting> listWitness = AFieldSetting	.getFieldSettingByType("WITNESS");
		DialogHelper helper = new DialogHelper(getActivity());
		if (witnesses != null && witnesses.size() > 0) {
			for (Entity entity : witnesses) {
				WitnessDetailEntity witness = (WitnessDetailEntity) entity;
				// A field is required only when its "WITNESS" setting exists, is mandatory and is
				// shown on the device. The checks run in a fixed order (name, date of birth,
				// phone, address, ticket, details), so only the first missing field is reported.
				if (listWitness != null && listWitness.containsKey("WITNESS_NAME")
						&& listWitness.get("WITNESS_NAME").isMandetory()
						&& listWitness.get("WITNESS_NAME").isShowOnDevice()
						&& !AppUtils.hasValue(witness.witnessname)) {
					helper.showMessageDialog(listWitness.get("WITNESS_NAME").getFiledDisplayName()
							+ getString(R.string.validation_is_mandatory));
					return false;
				}
				if (listWitness != null && listWitness.containsKey("WITNESS_DOB")
						&& listWitness.get("WITNESS_DOB").isMandetory()
						&& listWitness.get("WITNESS_DOB").isShowOnDevice()
						&& !AppUtils.hasValue(witness.date_of_birth)) {
					helper.showMessageDialog(listWitness.get("WITNESS_DOB").getFiledDisplayName()
							+ getString(R.string.validation_is_mandatory));
					return false;
				}

				if (listWitness != null && listWitness.containsKey("WITNESS_PHONE")
						&& listWitness.get("WITNESS_PHONE").isMandetory()
						&& listWitness.get("WITNESS_PHONE").isShowOnDevice()
						&& !AppUtils.hasValue(witness.phonenumber)) {
					helper.showMessageDialog(listWitness.get("WITNESS_PHONE").getFiledDisplayName()
							+ getString(R.string.validation_is_mandatory));
					return false;
				}

				if (listWitness != null && listWitness.containsKey("WITNESS_ADDRESS")
						&& listWitness.get("WITNESS_ADDRESS").isMandetory()
						&& listWitness.get("WITNESS_ADDRESS").isShowOnDevice()
						&& !AppUtils.hasValue(witness.address)) {
					helper.showMessageDialog(listWitness.get("WITNESS_ADDRESS").getFiledDisplayName()
							+ getString(R.string.validation_is_mandatory));
					return false;
				}

				if (listWitness != null && listWitness.containsKey("WITNESS_TICKET")
						&& listWitness.get("WITNESS_TICKET").isMandetory()
						&& listWitness.get("WITNESS_TICKET").isShowOnDevice()
						&& !AppUtils.hasValue(witness.ticketinfo)) {
					helper.showMessageDialog(listWitness.get("WITNESS_TICKET").getFiledDisplayName()
							+ getString(R.string.validation_is_mandatory));
					return false;
				}

				if (listWitness != null && listWitness.containsKey("WITNESS_DETAILS")
						&& listWitness.get("WITNESS_DETAILS").isMandetory()
						&& listWitness.get("WITNESS_DETAILS").isShowOnDevice()
						&& !AppUtils.hasValue(witness.witnessdetail)) {
					helper.showMessageDialog(listWitness.get("WITNESS_DETAILS").getFiledDisplayName()
							+ getString(R.string.validation_is_mandatory));
					return false;
				}

				// Signer name and signature must be given together: a signer without a signature
				// asks for a signature, and a signature without a signer asks for the signed name.
				if (!TextUtils.isEmpty(witness.signature_signby_name)
						&& TextUtils.isEmpty(witness.witness_signature_name)) {
					helper.showMessageDialog(getResources().getString(R.string.validation_please_sign));
					return false;
				}

				if (!TextUtils.isEmpty(witness.witness_signature_name)
						&& TextUtils.isEmpty(witness.signature_signby_name)) {
					helper.showMessageDialog(getResources().getString(R.string.validation_please_enter_signed_name));
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Replaces the current list with the model's witnesses; the adapter is notified only when the
	 * model has at least one.
	 */
	public void loadWitnesses(AIncidentData model) {
		witnesses.clear();
		if (model.witneesDetailsData != null && model.witneesDetailsData.size() > 0) {
			witnesses.addAll(model.witneesDetailsData);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Builds the attachment handed to the signature screen from the row's current values; media id
	 * "-1" and type "signature" are fixed.
	 */
	private AttachmentEntity buildSignatureAttachment(int index) {

		WitnessDetailEntity witness = (WitnessDetailEntity) witnesses.get(index);
		AttachmentEntity item = new AttachmentEntity();
		item.setMediaId("-1");
		item.setName(witness.witness_signature_name);
		item.setType("signature");
		item.setSignedBy(witness.signature_signby_name);
		item.setSignatureDisclaimer(witness.witnessSignatureDisclaimer);
		return item;
	}
	
	 /**
	  * CleanupHelper.cleanup runs only after the superclass has finished its own destroy handling.
	  */
	 @Override
	public void onDestroy() {
		super.onDestroy();
		CleanupHelper.cleanup();
	}
	 
}
