/*
 * Keeps an editable list of medical detail records for an incident and shows them through an
 * adapter in a linear list view. Records are added, edited and signed in separate activities
 * started for a result, and onActivityResult merges what they return into the shared entities list
 * before refreshing the adapter. setupAdapter must run once listView exists and before
 * loadDetails, because it creates the adapter, the dialog helper and the field settings that the
 * other methods use. validate checks each record against the field settings, and saveDetails
 * copies the list back into the incident data.
 */
package com.zenrano.ui.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.zenrano.activities.ActAddMedicalDetail_;
import com.zenrano.activities.ActSignature_;
import com.zenrano.adapters.AssignedPersonAdapter;
import com.zenrano.entity.AFieldSetting;
import com.zenrano.entity.AIncidentData;
import com.zenrano.entity.AttachmentEntity;
import com.zenrano.entity.Entity;
import com.zenrano.entity.MedicalDetailEntity;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.util.AppUtils;
import com.zenrano.util.DialogHelper;
import com.zenrano.views.LinearListView;

import java.util.ArrayList;
import java.util.HashMap;

public class MedicalDetailsFragment extends BaseFragment {

	/**
	 * Built in setupAdapter over the same entities list, so changes to that list show only after
	 * notifyDataSetChanged.
	 */
	private AssignedPersonAdapter adapter;
	protected LinearListView listView;
	protected DialogHelper messenger;
	/**
	 * Row whose signature is being captured. It is set before the signature screen starts and read
	 * when its result arrives. Being static, it is shared by all instances of this class.
	 */
	private static int signaturePosition;
	/**
	 * Backing list for the adapter; it holds MedicalDetailEntity objects, and every cast below
	 * relies on that.
	 */
	private ArrayList<Entity> entities = new ArrayList<Entity>();

	/**
	 * Field settings keyed by field code such as MEDICAL_NAME. The map stays empty until
	 * setupAdapter loads them, and while it is empty validate skips every per-field check.
	 */
	private HashMap<String, AFieldSetting> fieldSettings = new HashMap<String, AFieldSetting>();

	protected void setupAdapter(){
		// Skips all setup when the fragment is not attached, since getActivity and getString need
		// an attached fragment.
		if(isAdded()){
			
			fieldSettings = AFieldSetting.getFieldSettingByType("MEDICAL");
			
			messenger = new DialogHelper(getActivity());
			adapter = new AssignedPersonAdapter(getActivity(), entities, new AssignedPersonAdapter.AssignedPersonListener() {
				@Override
				public void onEditClick(int position) {
					Intent i = new Intent(getActivity(), ActAddMedicalDetail_.class);
					// Passes the existing record so the edit screen can prefill it; the edited
					// copy comes back under request code 4002.
					i.putExtra("ITEM", (MedicalDetailEntity) entities.get(position));
					startActivityForResult(i, 4002);
				}

				@Override
				public void onDeleteClick(final int position) {
					// Asks for confirmation first. The record at position is removed only on yes,
					// and no does nothing.
					new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.app_name))
					.setMessage(getString(R.string.msg_delete_this_medical_details))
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
					// Stored so the 2003 result in onActivityResult knows which row to update.
					signaturePosition = position;
					AttachmentEntity entity = buildSignatureAttachment(position);
					Intent i = new Intent(getActivity(), ActSignature_.class);
					i.putExtra("TAG", "medical");
					i.putExtra("ITEM", entity);
					startActivityForResult(i, 2003);
				}
			});
			listView.setAdapter(adapter);
		}
	}
	
	protected void addNewDetail(){
		Intent i = new Intent(getActivity(), ActAddMedicalDetail_.class);
		startActivityForResult(i, 4001);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The new record from the add screen is appended to the end of the list. A cancelled
		// screen or a null intent leaves the list as it was.
		if(requestCode == 4001 && resultCode == Activity.RESULT_OK) {
			if(data != null) {
				MedicalDetailEntity entity = (MedicalDetailEntity)data.getSerializableExtra("ITEM");
				entities.add(entity);
				adapter.notifyDataSetChanged();
			}
		}

		
		// The edited record replaces the first entry whose uniqueId matches, ignoring case. If
		// none matches, the list is unchanged but the adapter is still refreshed.
		if(requestCode == 4002 && resultCode == Activity.RESULT_OK) {
			MedicalDetailEntity entity = (MedicalDetailEntity)data.getSerializableExtra("ITEM");
			for (int i = 0; i < entities.size(); i++) {
				if (((MedicalDetailEntity)entities.get(i)).uniqueId.equalsIgnoreCase(entity.uniqueId)) {
					entities.set(i, entity);
					break;
				}
			}

			adapter.notifyDataSetChanged();
		}
		
		if(requestCode == 2003 && resultCode == this.getActivity().RESULT_OK) {
			AttachmentEntity entity = (AttachmentEntity)data.getSerializableExtra("ITEM");
			MedicalDetailEntity item = (MedicalDetailEntity)entities.get(signaturePosition);
			// Because && binds tighter than ||, the sync flag is set when the row had no signature
			// name, or when the returned name is non-empty and differs after trimming. For
			// example, stored A and returned B sets it, stored A and returned empty does not, and
			// stored empty sets it whatever is returned.
			if(TextUtils.isEmpty(item.medical_signature_name) || !TextUtils.isEmpty(entity.getName())
					&& !item.medical_signature_name.trim().equals(entity.getName().trim())){
				item.isSignSync = 1;
			}
			// The returned signer, name and disclaimer overwrite the row even when the flag was
			// not set, so an empty returned name replaces the stored one.
			item.signature_signby_name = entity.getSignedBy();
			item.medical_signature_name = entity.getName();
			item.signatureDisclaimer = entity.getSignatureDisclaimer();
			entities.set(signaturePosition, item);
			adapter.notifyDataSetChanged();
		}
		
	}

	/**
	 * Walks the records in list order and stops at the first failure, showing one message for it.
	 * It returns true when the list is empty. A field is checked only when its setting exists and
	 * is shown on device, and it is enforced only when mandatory.
	 */
	public boolean validate(){
		if(entities != null && entities.size()>0 && fieldSettings != null){
			for(int i=0;i < entities.size();i++){
				MedicalDetailEntity entity = (MedicalDetailEntity)entities.get(i);
				if(fieldSettings.containsKey("MEDICAL_NAME") && fieldSettings.get("MEDICAL_NAME").isShowOnDevice()){
					if(fieldSettings.get("MEDICAL_NAME").isMandetory() && !AppUtils.hasValue(entity.name)){
						messenger.showMessageDialog(fieldSettings.get("MEDICAL_NAME").getFiledDisplayName()+getResources().getString(R.string.label_is_required));
						return false;
					}
				}
				
				if(fieldSettings.containsKey("MEDICAL_OBSERVED_INJURIES") && fieldSettings.get("MEDICAL_OBSERVED_INJURIES").isShowOnDevice()){
					if(fieldSettings.get("MEDICAL_OBSERVED_INJURIES").isMandetory() && !AppUtils.hasValue(entity.observedinju)){
						messenger.showMessageDialog(fieldSettings.get("MEDICAL_OBSERVED_INJURIES").getFiledDisplayName()+getResources().getString(R.string.label_is_required));
						return false;
					}
				}
				
				if(fieldSettings.containsKey("MEDICAL_INJURED_BODY_PART") && fieldSettings.get("MEDICAL_INJURED_BODY_PART").isShowOnDevice()){
					if(fieldSettings.get("MEDICAL_INJURED_BODY_PART").isMandetory() && !AppUtils.hasValue(entity.actualinju)){
						messenger.showMessageDialog(fieldSettings.get("MEDICAL_INJURED_BODY_PART").getFiledDisplayName()+getResources().getString(R.string.label_is_required));
						return false;
					}
				}
				
				if(fieldSettings.containsKey("MEDICAL_ALCOHOL") && fieldSettings.get("MEDICAL_ALCOHOL").isShowOnDevice()){
					// Flag-style fields (alcohol, pre-existing, transport) count as filled only
					// when the value is exactly "1", so "0" or any other text fails a mandatory
					// check.
					if(fieldSettings.get("MEDICAL_ALCOHOL").isMandetory() && !entity.alcoholrelated.equals("1")){
						messenger.showMessageDialog(fieldSettings.get("MEDICAL_ALCOHOL").getFiledDisplayName()+getResources().getString(R.string.label_is_required));
						return false;
					}
				}
				
				
				if(fieldSettings.containsKey("MEDICAL_ILLNESS") && fieldSettings.get("MEDICAL_ILLNESS").isShowOnDevice()){
					if(fieldSettings.get("MEDICAL_ILLNESS").isMandetory() && !AppUtils.hasValue(entity.typeillness)){
						messenger.showMessageDialog(fieldSettings.get("MEDICAL_ILLNESS").getFiledDisplayName()+getResources().getString(R.string.label_is_required));
						return false;
					}
				}
				
				if(fieldSettings.containsKey("MEDICAL_PRE_EXISTING") && fieldSettings.get("MEDICAL_PRE_EXISTING").isShowOnDevice()){
					if(fieldSettings.get("MEDICAL_PRE_EXISTING").isMandetory() && !entity.preExistingCondition.equals("1")){
						messenger.showMessageDialog(fieldSettings.get("MEDICAL_PRE_EXISTING").getFiledDisplayName()+getResources().getString(R.string.label_is_required));
						return false;
					}
				}
				
				
				if(fieldSettings.containsKey("MEDICAL_FIRST_AID") && fieldSettings.get("MEDICAL_FIRST_AID").isShowOnDevice()){
					// Unlike the other text fields, this value is trimmed before AppUtils.hasValue
					// sees it.
					if(fieldSettings.get("MEDICAL_FIRST_AID").isMandetory() && !AppUtils.hasValue(entity.firstaid.trim())){
						messenger.showMessageDialog(fieldSettings.get("MEDICAL_FIRST_AID").getFiledDisplayName()+getResources().getString(R.string.label_is_required));
						return false;
					}
				}
				
				if(fieldSettings.containsKey("MEDICAL_ONSITE_TREATMENT") && fieldSettings.get("MEDICAL_ONSITE_TREATMENT").isShowOnDevice()){
					if(fieldSettings.get("MEDICAL_ONSITE_TREATMENT").isMandetory() && !AppUtils.hasValue(entity.onsitetreat)){
						messenger.showMessageDialog(fieldSettings.get("MEDICAL_ONSITE_TREATMENT").getFiledDisplayName()+getResources().getString(R.string.label_is_required));
						return false;
					}
				}
				
				if(fieldSettings.containsKey("MEDICAL_TRANSPORT") && fieldSettings.get("MEDICAL_TRANSPORT").isShowOnDevice()){
					if(fieldSettings.get("MEDICAL_TRANSPORT").isMandetory() && !entity.transtohospital.equals("1")){
						messenger.showMessageDialog(fieldSettings.get("MEDICAL_TRANSPORT").getFiledDisplayName()+getResources().getString(R.string.label_is_required));
						return false;
					}
				}
				
				if(fieldSettings.containsKey("MEDICAL_HOSPITAL_TAKEN_TO") && fieldSettings.get("MEDICAL_HOSPITAL_TAKEN_TO").isShowOnDevice()){
					if(fieldSettings.get("MEDICAL_HOSPITAL_TAKEN_TO").isMandetory() && !AppUtils.hasValue(entity.hospitaltaken)){
						messenger.showMessageDialog(fieldSettings.get("MEDICAL_HOSPITAL_TAKEN_TO").getFiledDisplayName()+getResources().getString(R.string.label_is_required));
						return false;
					}
				}
				
				if(fieldSettings.containsKey("MEDICAL_MEDIC_UNIT") && fieldSettings.get("MEDICAL_MEDIC_UNIT").isShowOnDevice()){
					if(fieldSettings.get("MEDICAL_MEDIC_UNIT").isMandetory() && !AppUtils.hasValue(entity.medicunit)){
						messenger.showMessageDialog(fieldSettings.get("MEDICAL_MEDIC_UNIT").getFiledDisplayName()+getResources().getString(R.string.label_is_required));
						return false;
					}
				}
				
				if(fieldSettings.containsKey("MEDICAL_PERAMEDICS") && fieldSettings.get("MEDICAL_PERAMEDICS").isShowOnDevice()){
					if(fieldSettings.get("MEDICAL_PERAMEDICS").isMandetory() && !AppUtils.hasValue(entity.paramedicinvoice)){
						messenger.showMessageDialog(fieldSettings.get("MEDICAL_PERAMEDICS").getFiledDisplayName()+getResources().getString(R.string.label_is_required));
						return false;
					}
				}

				// The signer name and the signature name must be both set or both empty, and
				// whichever one is missing gets its own message.
				if (!TextUtils.isEmpty(entity.signature_signby_name)){
					if (TextUtils.isEmpty(entity.medical_signature_name)) {
						messenger.showMessageDialog(getResources().getString(R.string.validation_please_sign));
						return false;
					}
				}

				if (!TextUtils.isEmpty(entity.medical_signature_name)){
					if (TextUtils.isEmpty(entity.signature_signby_name)) {
						messenger.showMessageDialog(getResources().getString(R.string.validation_please_enter_signed_name));
						return false;
					}
				}
				
			}
		}
		return true;
	}
	
	/**
	 * When detached it leaves data untouched; otherwise it replaces data.medicalDetailsData with
	 * the current records. It returns true in both cases.
	 */
	public boolean saveDetails(AIncidentData data){
		if(isAdded()){
			data.medicalDetailsData.clear();
			if(entities != null && entities.size()>0){
				for(Entity entity : entities){
					data.medicalDetailsData.add((MedicalDetailEntity)entity);
				}
			}
		}
		return true;
	}
	
	/**
	 * Replaces the current records with those in data. The adapter must already exist when data
	 * holds records, so setupAdapter has to run first.
	 */
	public void loadDetails(AIncidentData data){
		entities.clear();
		if(data.medicalDetailsData != null && data.medicalDetailsData.size()>0){
			entities.addAll(data.medicalDetailsData);
			adapter.notifyDataSetChanged();
		}
	}
	/**
	 * Packs the row's current signature values into an attachment, with a fixed media id "-1" and
	 * type "signature", so the signature screen starts from them.
	 */
	private AttachmentEntity buildSignatureAttachment(int position){
		MedicalDetailEntity item = (MedicalDetailEntity) entities.get(position);

		AttachmentEntity entity = new AttachmentEntity();
		entity.setMediaId("-1");
		entity.setName(item.medical_signature_name);
		entity.setType("signature");
		entity.setSignedBy(item.signature_signby_name);
		entity.setSignatureDisclaimer(item.signatureDisclaimer);
		return entity;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs the shared cleanup helper after the base class teardown each time this fragment is
		// destroyed.
		CleanupHelper.cleanup();
	}
	
}
