/*
 * Manages the police detail records of an incident as a list that the user can add to, edit,
 * delete from and sign. Each action opens its own activity for a result, and onActivityResult
 * writes the returned entity into the shared entities list and refreshes the adapter. setupAdapter
 * has to be called after listView is set and before loadDetails, since it builds the adapter, the
 * dialog helper and the "POLICE" field settings that the other methods read. validate enforces
 * those settings per record, and saveDetails and loadDetails move the list to and from the
 * incident data.
 */
package com.zenrano.ui.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.zenrano.activities.ActAddPoliceDetail_;
import com.zenrano.activities.ActSignature_;
import com.zenrano.adapters.AssignedPersonAdapter;
import com.zenrano.entity.AFieldSetting;
import com.zenrano.entity.AIncidentData;
import com.zenrano.entity.AttachmentEntity;
import com.zenrano.entity.Entity;
import com.zenrano.entity.PolicePersonEntity;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.util.AppUtils;
import com.zenrano.util.DialogHelper;
import com.zenrano.views.LinearListView;

import java.util.ArrayList;
import java.util.HashMap;

public class PoliceDetailsFragment extends BaseFragment {

	/**
	 * Wraps the entities list directly, so edits to the list become visible only when
	 * notifyDataSetChanged is called.
	 */
	private AssignedPersonAdapter adapter;
	protected LinearListView listView;
	protected DialogHelper messenger;
	/**
	 * Holds PolicePersonEntity objects only, which the casts in every method assume.
	 */
	private ArrayList<Entity> entities = new ArrayList<Entity>();
	/**
	 * Empty until setupAdapter fills it with settings keyed by codes such as POLICE_PERSON. While
	 * it is empty, validate enforces no per-field rule.
	 */
	private HashMap<String, AFieldSetting> fieldSettings = new HashMap<String, AFieldSetting>();

	/**
	 * Index of the row sent to the signature screen, read back when code 2004 returns. It is
	 * static, so all instances of this class share it.
	 */
	private static int signaturePosition;

	protected void setupAdapter(){
		// Nothing is built unless the fragment is attached, because getActivity and getString need
		// an attached fragment.
		if(isAdded()){

			fieldSettings = AFieldSetting.getFieldSettingByType("POLICE");

			messenger = new DialogHelper(getActivity());
			adapter = new AssignedPersonAdapter(getActivity(), entities, new AssignedPersonAdapter.AssignedPersonListener() {
				@Override
				public void onEditClick(int position) {
					Intent i = new Intent(getActivity(), ActAddPoliceDetail_.class);
					// Sends the current record so the edit screen opens with its values; the
					// result returns under code 5002.
					i.putExtra("ITEM", (PolicePersonEntity) entities.get(position));
					startActivityForResult(i, 5002);
				}

				@Override
				public void onDeleteClick(final int position) {
					// Deletion waits for the yes button. The final position is the row index at
					// the moment delete was tapped.
					new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.app_name))
					.setMessage(getString(R.string.msg_delete_this_police_details))
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { 
							// continue with delete
							entities.remove(position);
							adapter.notifyDataSetChanged();
		
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { 
								// do nothing
							}
					})				 
					.show();

				}

				@Override
				public void onSignatureClick(int position) {
					// Remembered here because the result callback receives only the returned
					// attachment, not the row.
					signaturePosition = position;
					AttachmentEntity entity = buildSignatureAttachment(position);
					Intent i = new Intent(getActivity(), ActSignature_.class);
					i.putExtra("TAG", "police");
					i.putExtra("ITEM", entity);
					startActivityForResult(i, 2004);
				}
			});
			listView.setAdapter(adapter);
		}
	}

	protected void addNewDetail(){
		Intent i = new Intent(getActivity(), ActAddPoliceDetail_.class);
		startActivityForResult(i, 5001);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Appends the record returned by the add screen under code 5001.
		if(requestCode == 5001 && resultCode == Activity.RESULT_OK) {
			PolicePersonEntity entity = (PolicePersonEntity)data.getSerializableExtra("ITEM");
			entities.add(entity);
			adapter.notifyDataSetChanged();
		}

		getActivity();
		// Replaces the first record whose uniqueId equals the returned one ignoring case. With no
		// match, nothing is replaced, yet the adapter is still refreshed.
		if(requestCode == 5002 && resultCode == Activity.RESULT_OK) {
			PolicePersonEntity entity = (PolicePersonEntity)data.getSerializableExtra("ITEM");
			for (int i = 0; i < entities.size(); i++) {
				if (((PolicePersonEntity)entities.get(i)).uniqueId.equalsIgnoreCase(entity.uniqueId)) {
					entities.set(i, entity);
					break;
				}
			}
			adapter.notifyDataSetChanged();
		}
		
		if(requestCode == 2004 && resultCode == Activity.RESULT_OK) {
			AttachmentEntity entity = (AttachmentEntity)data.getSerializableExtra("ITEM");
			PolicePersonEntity item = (PolicePersonEntity)entities.get(signaturePosition);
			// && groups before ||, so isSignSync becomes 1 if the row had no signature name, or if
			// the new name is non-empty and differs from the stored one after trimming. For
			// example, stored X and returned Y marks it, while stored X and returned empty leaves
			// it as it was.
			if(TextUtils.isEmpty(item.police_signature_name) || !TextUtils.isEmpty(entity.getName())
					&& !item.police_signature_name.trim().equals(entity.getName().trim())){
				item.isSignSync = 1;
			}
			// Signer, name and disclaimer are copied from the result whether or not the flag
			// changed.
			item.signature_signby_name = entity.getSignedBy();
			item.police_signature_name = entity.getName();
			item.signatureDisclaimer = entity.getSignatureDisclaimer();
			entities.set(signaturePosition, item);
			adapter.notifyDataSetChanged();
		}
	}

	public boolean saveDetails(AIncidentData data){
		// When detached the incident data is left as is; otherwise data.policeDetailsData is
		// cleared and refilled from the list. It returns true either way.
		if(isAdded()){
			data.policeDetailsData.clear();
			if(entities != null && entities.size()>0){
				for(Entity entity : entities){
					data.policeDetailsData.add((PolicePersonEntity)entity);
				}
			}
		}
		return true;
	}

	public void loadDetails(AIncidentData data){
		// Clears first so records from an earlier load do not remain. If data has records, the
		// adapter must already exist, which requires setupAdapter to have run.
		entities.clear();
		if(data.policeDetailsData != null && data.policeDetailsData.size()>0){
			entities.addAll(data.policeDetailsData);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Builds an attachment from the row's stored signature fields, with media id "-1" and type
	 * "signature", for the signature screen to start from.
	 */
	private AttachmentEntity buildSignatureAttachment(int position){

		PolicePersonEntity item = (PolicePersonEntity) entities.get(position);
		AttachmentEntity entity = new AttachmentEntity();
		entity.setMediaId("-1");
		entity.setName(item.police_signature_name);
		entity.setType("signature");
		entity.setSignedBy(item.signature_signby_name);
		entity.setSignatureDisclaimer(item.signatureDisclaimer);
		return entity;
	}

	/**
	 * Checks records in order and returns false at the first broken rule after showing its
	 * message; an empty list passes. Each field rule applies only if its setting exists, is shown
	 * on device and is mandatory.
	 */
	public boolean validate(){
		if(entities != null && entities.size()>0 && fieldSettings != null){
			for(int i=0;i < entities.size();i++){
				PolicePersonEntity entity = (PolicePersonEntity)entities.get(i);
				if(fieldSettings.containsKey("POLICE_PERSON") && fieldSettings.get("POLICE_PERSON").isShowOnDevice()){
					if(fieldSettings.get("POLICE_PERSON").isMandetory() && !AppUtils.hasValue(entity.involvedperson)){
						messenger.showMessageDialog(fieldSettings.get("POLICE_PERSON").getFiledDisplayName()+getResources().getString(R.string.label_is_required));
						return false;
					}
				}

				if(fieldSettings.containsKey("POLICE_OFFICER") && fieldSettings.get("POLICE_OFFICER").isShowOnDevice()){
					if(fieldSettings.get("POLICE_OFFICER").isMandetory() && !AppUtils.hasValue(entity.officername)){
						messenger.showMessageDialog(fieldSettings.get("POLICE_OFFICER").getFiledDisplayName()+getResources().getString(R.string.label_is_required));
						return false;
					}
				}

				if(fieldSettings.containsKey("POLICE_DEPARTMENT") && fieldSettings.get("POLICE_DEPARTMENT").isShowOnDevice()){
					if(fieldSettings.get("POLICE_DEPARTMENT").isMandetory() && !AppUtils.hasValue(entity.department)){
						messenger.showMessageDialog(fieldSettings.get("POLICE_DEPARTMENT").getFiledDisplayName()+getResources().getString(R.string.label_is_required));
						return false;
					}
				}

				if(fieldSettings.containsKey("POLICE_ALCOHOL") && fieldSettings.get("POLICE_ALCOHOL").isShowOnDevice()){
					// The alcohol, drug, physical, other, ejection, detox, released and arrest
					// flags pass a mandatory check only when their value is exactly "1".
					if(fieldSettings.get("POLICE_ALCOHOL").isMandetory() && !entity.alcoholrelated.equals("1")) {
						messenger.showMessageDialog(fieldSettings.get("POLICE_ALCOHOL").getFiledDisplayName() + getResources().getString(R.string.label_is_required));
						return false;
					}
				}

				if(fieldSettings.containsKey("POLICE_DRUG") && fieldSettings.get("POLICE_DRUG").isShowOnDevice()){
					if(fieldSettings.get("POLICE_DRUG").isMandetory() && !entity.drugrelated.equals("1")){
						messenger.showMessageDialog(fieldSettings.get("POLICE_DRUG").getFiledDisplayName()+getResources().getString(R.string.label_is_required));
						return false;
					}
				}

				if(fieldSettings.containsKey("POLICE_PHYSICAL") && fieldSettings.get("POLICE_PHYSICAL").isShowOnDevice()){
					if(fieldSettings.get("POLICE_PHYSICAL").isMandetory() && !entity.physicalaltercation.equals("1")){
						messenger.showMessageDialog(fieldSettings.get("POLICE_PHYSICAL").getFiledDisplayName()+getResources().getString(R.string.label_is_required));
						return false;
					}
				}

				if(fieldSettings.containsKey("POLICE_OTHER") && fieldSettings.get("POLICE_OTHER").isShowOnDevice()){
					if(fieldSettings.get("POLICE_OTHER").isMandetory() && !entity.other.equals("1")){
						messenger.showMessageDialog(fieldSettings.get("POLICE_OTHER").getFiledDisplayName()+getResources().getString(R.string.label_is_required));
						return false;
					}
				}

				if(fieldSettings.containsKey("POLICE_EJECTION") && fieldSettings.get("POLICE_EJECTION").isShowOnDevice()){
					if(fieldSettings.get("POLICE_EJECTION").isMandetory() && !entity.ejection.equals("1")){
						messenger.showMessageDialog(fieldSettings.get("POLICE_EJECTION").getFiledDisplayName()+getResources().getString(R.string.label_is_required));
						return false;
					}
				}

				if(fieldSettings.containsKey("POLICE_DETOX") && fieldSettings.get("POLICE_DETOX").isShowOnDevice()){
					if(fieldSettings.get("POLICE_DETOX").isMandetory() && !entity.detox.equals("1")){
						messenger.showMessageDialog(fieldSettings.get("POLICE_DETOX").getFiledDisplayName()+getResources().getString(R.string.label_is_required));
						return false;
					}
				}

				if(fieldSettings.containsKey("POLICE_RELEASED") && fieldSettings.get("POLICE_RELEASED").isShowOnDevice()){
					if(fieldSettings.get("POLICE_RELEASED").isMandetory() && !entity.released.equals("1")){
						messenger.showMessageDialog(fieldSettings.get("POLICE_RELEASED").getFiledDisplayName()+getResources().getString(R.string.label_is_required));
						return false;
					}
				}

				if(fieldSettings.containsKey("POLICE_ARREST") && fieldSettings.get("POLICE_ARREST").isShowOnDevice()){
					if(fieldSettings.get("POLICE_ARREST").isMandetory() && !entity.arrest.equals("1")){
						messenger.showMessageDialog(fieldSettings.get("POLICE_ARREST").getFiledDisplayName()+getResources().getString(R.string.label_is_required));
						return false;
					}
				}

				if(fieldSettings.containsKey("POLICE_STATE_CHARGES") && fieldSettings.get("POLICE_STATE_CHARGES").isShowOnDevice()){
					// State charges is a text field, so it uses AppUtils.hasValue rather than the
					// "1" comparison.
					if(fieldSettings.get("POLICE_STATE_CHARGES").isMandetory() && !AppUtils.hasValue(entity.statecharged)){
						messenger.showMessageDialog(fieldSettings.get("POLICE_STATE_CHARGES").getFiledDisplayName()+getResources().getString(R.string.label_is_required));
						return false;
					}
				}

				// A signer name without a signature name, or a signature name without a signer
				// name, each fail with a separate message.
				if (!TextUtils.isEmpty(entity.signature_signby_name)){
					if (TextUtils.isEmpty(entity.police_signature_name)) {
						messenger.showMessageDialog(getResources().getString(R.string.validation_please_sign));
						return false;
					}
				}

				if (!TextUtils.isEmpty(entity.police_signature_name)){
					if (TextUtils.isEmpty(entity.signature_signby_name)) {
						messenger.showMessageDialog(getResources().getString(R.string.validation_please_enter_signed_name));
						return false;
					}
				}
			}
		}
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Calls the shared cleanup helper once the base class has finished its destroy handling.
		CleanupHelper.cleanup();

	}

}
