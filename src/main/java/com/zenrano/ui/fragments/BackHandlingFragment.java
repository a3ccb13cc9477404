/*
 * Builds and saves an incident report from many child section fragments (when, where, status,
 * persons, medical, police, vehicle, witness, additional detail, comments, custom fields and a
 * rich-text note editor), plus a list of image, video and audio attachments. reloadFormData reads
 * the incident type and stored field settings, then refreshSections shows, hides, collapses or
 * adds sections to match. saveIncident validates every section before saving, while saveDraft
 * copies whatever was entered without validation. Both start with collectFormData and then pass
 * the filled AIncidentData to persistIncident on a new thread, which writes the incident, inserts
 * the attachment rows in one database transaction and sends broadcasts. The attachments list is
 * shared between UI callbacks and that thread, so changes to it and reads of it synchronize on the
 * list.
 */
package com.zenrano.ui.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.emilsjolander.components.StickyScrollViewItems.StickyScrollView;
import com.zenrano.activities.ActNewIncident;
import com.zenrano.activities.ActTabletDashboard;
import com.zenrano.activities.AudioRecorder;
import com.zenrano.adapters.AttachmentAdapter;
import com.zenrano.advancededitor.AdvancedEditorFragment;
import com.zenrano.callback.NavigationListener;
import com.zenrano.callbacks.ResultCallback;
import com.zenrano.database.IncidentDbQueries;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.AFieldSetting;
import com.zenrano.entity.AIncidentData;
import com.zenrano.entity.AttachmentEntity;
import com.zenrano.entity.CustFieldHeader;
import com.zenrano.entity.IncidenceTypeEntity;
import com.zenrano.helpers.AppHelper;
import com.zenrano.imsapp.R;
import com.zenrano.items.ConfirmDialog2;
import com.zenrano.items.ImageOpener;
import com.zenrano.items.LoadingDialog;
import com.zenrano.items.MessageDialog;
import com.zenrano.services.ServiceRefreshTemplateData;
import com.zenrano.util.AppLogger;
import com.zenrano.util.AppUtils;
import com.zenrano.util.MediaUtils;
import com.zenrano.util.VideoUploadTask;
import com.zenrano.views.ExpandibleController;
import com.zenrano.views.LinearListView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * settings, context, broadcastManager, capturedFilePath and the media chooser methods are not
 * declared here and come from the superclass chain, which also calls back into onImageReady and
 * onVideoReady.
 */
public class BackHandlingFragment extends MediaAttachFragment {

	/**
	 * Keyed by section keys such as "WHEN" and "WHERE"; it is replaced only by reloadFormData in
	 * prefilled mode 1 and is read by applyAutoHide.
	 */
	private HashMap<String, AFieldSetting> autoHideFlags = new HashMap<String, AFieldSetting>();
	/**
	 * refreshSections adds one CustomFieldFragment for each header in this list; when the list is
	 * empty, the custom sections container is hidden.
	 */
	private ArrayList<CustFieldHeader> customFieldHeaders = new ArrayList<CustFieldHeader>();
	/**
	 * The adapter displays this same list, so every change is followed by notifyDataSetChanged;
	 * sortAttachments keeps it grouped by type.
	 */
	private ArrayList<AttachmentEntity> attachments = new ArrayList<AttachmentEntity>();


	/**
	 * Holds the fragments from the latest refreshSections pass; saveIncident validates through
	 * them and fillIncidentData copies through them.
	 */
	private ArrayList<CustomFieldFragment> customFieldFrags = new ArrayList<CustomFieldFragment>();
	/**
	 * Where fragments keyed by the index they were given; each value is either an
	 * IncidentWhereFragment2 or an IncidentWhereFragment, and both save paths cast on that basis.
	 */
	Hashtable<Integer, Fragment> fragmentsByIndex = new Hashtable<Integer, Fragment>();
	/**
	 * Next key for fragmentsByIndex; it only grows, so keys are not reused: adding twice gives
	 * keys 0 and 1, and after removing 0 the next add gets key 2.
	 */
	int whereFragmentCount = 0;


	AdvancedEditorFragment advancedEditorFrag;
	protected LinearListView attachmentList;
	AssociatedPersonFragment associatedPersonFrag;
	AdditionalDetailFragment additionalDetailFrag;
	ImsCommentFrag commentsFrag;
	AIncidentData incidentData;
	protected String incidentName = "";
	protected String incidentType;
	protected String deptAssignToId = "";
	protected String deptAssignToName = "";
	protected String notes = "";
	private ProgressDialog progressDialog;
	/**
	 * Loaded by reloadFormData; collectFormData dereferences it, so reloadFormData must have run
	 * before any save or draft.
	 */
	public IncidenceTypeEntity incidenceType;
	Button saveDraftButton;
	private String protocolText = "";
	EventSelectionFragment whenFrag;
	IncidentStatusFragment incidentStatusFrag;
	/**
	 * refreshSections, applyAutoHide and addAttachment use these controllers directly, so they
	 * must be bound before initViews runs.
	 */
	ExpandibleController whenSection,whereSection,incidentStatusSection,
	associatedPersonSection,medicalSection,policeSection,vehicleSection,
	witnessSection,additionalDetailSection,attachmentSection,customFieldSection,
	customSectionsContainer,additionalCommentsSection;
	MedicalDetailsFragment medicalDetailFrag;
	PoliceDetailsFragment policeDetailFrag;
	VehicleDetailsFragment vehicleDetailFrag;
	WitnessFragment witnessDetailFrag;	
	/**
	 * When any section reference is still unset, every section fragment is looked up again by its
	 * container id in the child fragment manager, so references are refreshed together after a
	 * restore.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (whenFrag == null || incidentStatusFrag == null || associatedPersonFrag == null
		|| medicalDetailFrag == null || policeDetailFrag == null || vehicleDetailFrag == null
		|| witnessDetailFrag == null || additionalDetailFrag == null || additionalDetailFrag == null
		|| commentsFrag == null) {
			whenFrag = (EventSelectionFragment) getChildFragmentManager().findFragmentById(
					R.id.when_container);
			incidentStatusFrag = (IncidentStatusFragment) getChildFragmentManager().findFragmentById(
					R.id.incident_status_container);
			associatedPersonFrag = (AssociatedPersonFragment) getChildFragmentManager().findFragmentById(
					R.id.associated_person_container);
			medicalDetailFrag = (MedicalDetailsFragment) getChildFragmentManager().findFragmentById(
					R.id.medical_detail_container);
			policeDetailFrag = (PoliceDetailsFragment) getChildFragmentManager().findFragmentById(
					R.id.police_detail_container);
			vehicleDetailFrag = (VehicleDetailsFragment) getChildFragmentManager().findFragmentById(
					R.id.vehicle_detail_container);
			witnessDetailFrag = (WitnessFragment) getChildFragmentManager().findFragmentById(R.id.witness_detail_container);
			additionalDetailFrag = (AdditionalDetailFragment) getChildFragmentManager().findFragmentById(
					R.id.additional_detail_container);
			commentsFrag = (ImsCommentFrag) getChildFragmentManager().findFragmentById(
					R.id.comments_container);
		}
		
		// An editor fragment is created only when none was restored, and collectFormData reads the
		// note text from this field.
		advancedEditorFrag = (AdvancedEditorFragment) getChildFragmentManager().findFragmentById(
				R.id.advanced_editor_frag_new_incident);
		if (advancedEditorFrag == null) {
			advancedEditorFrag = new AdvancedEditorFragment();
			getChildFragmentManager().beginTransaction().add(R.id.advanced_editor_frag_new_incident, advancedEditorFrag).commit();
		}
	
	}
	
	
	
	/**
	 * Returns early while detached. Otherwise it wires the attachment list to the adapter and
	 * starts a template download when the location or section tables are empty. It then builds the
	 * sections at once from stored data; a "template_updated_action" broadcast later rebuilds them
	 * through templateUpdateReceiver.
	 */
	protected void initViews() {
		if (getActivity() == null) {
			return;
		}
		setHasOptionsMenu(true);
		// Paired with the unregisterReceiver call in onDestroy.
		broadcastManager.registerReceiver(templateUpdateReceiver,new IntentFilter("template_updated_action"));

		if(advancedEditorFrag != null){
			advancedEditorFrag.setNoteChangeListener(new AdvancedEditorFragment.NoteChangeListener() {
				@Override
				public void onNoteUpdated(String noteText) {
				}
			});
		}
		// Not cancelable by the user; within this class it is dismissed only in onDestroy.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setCancelable(false);
		setTitleText(incidentName);
		notifyDashboard(R.id.linearLayoutTabletNavigationNewIncident);
		attachmentAdapter = new AttachmentAdapter(getActivity(),attachments);
		attachmentList.setAdapter(attachmentAdapter);
		attachmentList.setOnItemClickListener(onAttachmentClickListener);
		attachmentList.setOnItemLongClickListner(onAttachmentLongClickListener);
		refreshTemplateData();
		reloadFormData();
	
	}


	/**
	 * Passes true so that choosing Yes or No ends in onTitleSet("INCIDENT_TYPE"); exceptions while
	 * building the dialog, such as when the fragment is detached, are printed and swallowed.
	 */
	public void promptSaveOnExit(NavigationListener navigationListener) {
		try {
			showSaveDraftDialog(true,navigationListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDestroy() {
		try {
			super.onDestroy();
			broadcastManager.unregisterReceiver(templateUpdateReceiver);
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Yes saves a draft and then navigates, No navigates without saving, and Cancel only closes
	 * the dialog. isNavigationRequired chooses between onTitleSet("INCIDENT_TYPE") and onDismiss
	 * on the listener.
	 */
	public void showSaveDraftDialog(final boolean isNavigationRequired, final NavigationListener eventListner){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage(getString(R.string.msg_save_draft_incident));
		builder.setPositiveButton(getString(R.string.option_yes),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// With keepShowing false, a tablet dashboard queues the draft toast through
				// setPendingToastMessage instead of showing it here.
				saveDraft(false);
					if(isNavigationRequired){
						eventListner.onTitleSet("INCIDENT_TYPE");
					}else{
						eventListner.onDismiss();
					}
				
			}
		});
		builder.setNegativeButton(getString(R.string.option_no),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(isNavigationRequired){
					eventListner.onTitleSet("INCIDENT_TYPE");
				}else{
					eventListner.onDismiss();
				}
			}
		});
		builder.setNeutralButton(getString(R.string.option_cancel),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// Kept in a field so onDestroyView can dismiss it.
		dialog = builder.create();
		dialog.show();
	}



/**
 * Passes false, so Yes or No ends in onDismiss; true is returned in every case, including when the
 * dialog fails.
 */
public boolean promptSaveOnBack(NavigationListener navigationListener) {
	try{
		showSaveDraftDialog(false,navigationListener);
	}catch(Exception e){
		e.printStackTrace();
	}
	return true;
}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		logDebug("OnConfig changes occures");
	}
	
	
	/**
	 * Reassigned by each caller: refreshSections stores the child manager, while addWhereFragment
	 * and removeWhereFragment store the activity's support manager, so its value depends on the
	 * last call.
	 */
	private FragmentManager fragmentmanager;
	/**
	 * This function refreshes all the sections visibility as per the field settings
	 */
	public void refreshSections() {
		// The protocol text loaded in reloadFormData is posted under its label only when it has a
		// value.
		if (AppUtils.hasValue(protocolText)) {
			AppUtils.postItem(getActivity(), getResources().getString(R.string.protocol_to_handle), protocolText);
		}
		customSectionsContainer.collapse();
		//hiding the prefilled sections
		if(settings.getPrefilledSectionsMode() ==0){
			// Adds the first where fragment only when none exists, so repeated refreshes do not
			// stack where fragments.
			if (fragmentsByIndex.isEmpty()) {
				addWhereFragment(false);
			}
			saveDraftButton.setVisibility(View.GONE);
			fragmentmanager = getChildFragmentManager();
			FragmentTransaction fragmentTransaction =  fragmentmanager.beginTransaction();
			whenSection.setVisibility(View.GONE);
			fragmentTransaction.hide(whenFrag);
			incidentStatusSection.setVisibility(View.GONE);
			fragmentTransaction.hide(incidentStatusFrag);
			associatedPersonSection.setVisibility(View.GONE);
			fragmentTransaction.hide(associatedPersonFrag);
			medicalSection.setVisibility(View.GONE);
			fragmentTransaction.hide(medicalDetailFrag);
			policeSection.setVisibility(View.GONE);
			fragmentTransaction.hide(policeDetailFrag);
			vehicleSection.setVisibility(View.GONE);
			fragmentTransaction.hide(vehicleDetailFrag);
			witnessSection.setVisibility(View.GONE);
			fragmentTransaction.hide(witnessDetailFrag);
			additionalDetailSection.setVisibility(View.GONE);
			fragmentTransaction.hide(additionalDetailFrag);
			additionalCommentsSection.setVisibility(View.GONE);
			fragmentTransaction.hide(commentsFrag);
			fragmentTransaction.commit();
			whereSection.expand();
			customFieldSection.expand();
			customSectionsContainer.setVisibility(View.GONE);
			customSectionsContainer.collapse();
		}
			//this section will check the visibility of sections from the field settings
		else{
			// checkSectionVisibility only ever sets GONE, never VISIBLE, so a section hidden by an
			// earlier pass stays hidden here.
			checkSectionVisibility("WHEN",whenSection);
			checkSectionVisibility("WHERE",whereSection);
			checkSectionVisibility("INCIDENT_STATUS",incidentStatusSection);
			checkSectionVisibility("ASSO_PERSON",associatedPersonSection);
			checkSectionVisibility("MEDICAL",medicalSection);
			checkSectionVisibility("POLICE",policeSection);
			checkSectionVisibility("VEHICLE",vehicleSection);
			checkSectionVisibility("WITNESS",witnessSection);
			checkSectionVisibility("ADDIDETAIL",additionalDetailSection);
			// The comments section is checked under the same "ADDIDETAIL" key; the customer
			// complaint fallback inside checkSectionVisibility applies only to
			// additionalDetailSection.
			checkSectionVisibility("ADDIDETAIL",additionalCommentsSection);
			if (autoHideFlags != null) {
					// Runs after the visibility checks, so it can still hide a section whose field
					// count is 0, but it cannot show one already hidden.
					applyAutoHide("WHEN",whenSection);
					applyAutoHide("WHERE",whereSection);
					applyAutoHide("INCIDENT_STATUS",incidentStatusSection);
					applyAutoHide("ASSO_PERSON",associatedPersonSection);	
					applyAutoHide("MEDICAL",medicalSection);
					applyAutoHide("POLICE",policeSection);
					applyAutoHide("VEHICLE",vehicleSection);
					applyAutoHide("WITNESS",witnessSection);	
					applyAutoHide("ADDIDETAIL",additionalDetailSection);
					applyAutoHide("ADDIDETAIL",additionalCommentsSection);
					// refreshSections runs on every reloadFormData, including each template
					// update. A where fragment is added only when none exists yet.
					if (fragmentsByIndex.isEmpty()) {
						addWhereFragment(false);
					}
			}
			
			
			// When there are headers, fragments from an earlier pass are removed and cleared from
			// customFieldFrags, which saveIncident walks, and one new fragment per header is added.
			if(customFieldHeaders != null && customFieldHeaders.size() >0){
				// Custom field fragments are placed in the activity's support fragment manager, in
				// the custom_field_sections container.
				FragmentTransaction transaction =  getActivity().getSupportFragmentManager().beginTransaction();
				for(CustomFieldFragment old : customFieldFrags){
					transaction.remove(old);
				}
				customFieldFrags.clear();
				for(CustFieldHeader h : customFieldHeaders){
					CustomFieldFragment frag = new CustomFieldFragmentImpl();
					frag.bind(h, null);
					customFieldFrags.add(frag);
					transaction.add(R.id.custom_field_sections, frag);
				}
				transaction.commit();
				customSectionsContainer.setVisibility(View.VISIBLE);
				customSectionsContainer.expand();
			}else{
				customSectionsContainer.setVisibility(View.GONE);
				customSectionsContainer.collapse();
			}
			
			
			
			//show/hide additional commets
			if(fieldSettings != null && fieldSettings.containsKey("ADDIDETAIL_COMMENTS")){
				if(!fieldSettings.get("ADDIDETAIL_COMMENTS").isShowOnDevice()){
					additionalCommentsSection.setVisibility(View.GONE);
					additionalCommentsSection.collapse();
				}
			}else{
				additionalCommentsSection.setVisibility(View.GONE);
				additionalCommentsSection.collapse();
			}
			
		}
		
		// Expanded in both modes, after either branch has finished.
		customFieldSection.expand();
	}
	
	public void showWhereFragmentDraft(){
		addWhereFragment(true);
	}


	/**
	 * Uses a LocationFragment when all three section level names are empty and a SectionsFragment
	 * otherwise; the latter also hides the save draft button. For example, the first call stores
	 * the new fragment under key 0 and leaves whereFragmentCount at 1.
	 */
	private void addWhereFragment(boolean isDraft){
		fragmentmanager = getActivity().getSupportFragmentManager();
		FragmentTransaction transaction = fragmentmanager.beginTransaction();
		if (settings.getSectionLevelOne().length() == 0 && settings.getSectionLevelTwo().length() == 0 && settings.getSectionLevelThree().length() == 0) {
			IncidentWhereFragment2 frag = new LocationFragment();
			frag.setPosition(whereFragmentCount,isDraft);
			transaction.add(R.id.where_container, frag,"LocationFragment");
			fragmentsByIndex.put(whereFragmentCount, frag);
		} else {
			IncidentWhereFragment frag = new SectionsFragment();
			frag.setSelectedSection(whereFragmentCount, isDraft);
			transaction.add(R.id.where_container, frag,"SectionFragment");
			fragmentsByIndex.put(whereFragmentCount, frag);
			saveDraftButton.setVisibility(View.GONE);
		}
		whereFragmentCount++;
		 
		transaction.commit();
	}
	
	/**
	 * An index of -1 or a key not in the map does nothing; otherwise the fragment is removed from
	 * the manager and the map, and whereFragmentCount is left unchanged.
	 */
	public void removeWhereFragment(int index){
		if(index != -1){
			fragmentmanager = getActivity().getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentmanager.beginTransaction();
			if(fragmentsByIndex.containsKey(index)){
				fragmentTransaction.remove(fragmentsByIndex.get(index));
				fragmentTransaction.commit();
				fragmentsByIndex.remove(index);
			}
		}
	}

	/**
	 * This function is used to setting the visibility of sections as per auto hide field
	 * 
	 * @param flagKey
	 * @param v
	 */
	private void applyAutoHide(final String flagKey, final ExpandibleController v) {
		if (autoHideFlags.containsKey(flagKey)) {
			AFieldSetting fieldSetting = autoHideFlags.get(flagKey);

			if (TextUtils.equals(fieldSetting.isToAutoHide, "YES")) {
				v.collapse();
			} else {
				v.expand();
			}
			if (fieldSetting.fieldCount == 0) {
				v.setVisibility(View.GONE);
				v.collapse();
			}
			
		} else {
			v.expand();
		}
	}
	
	
	/**
	 * Does nothing while detached. The incident type and protocol text are reloaded for
	 * incidentType on every call, but the auto hide flags, custom field headers and ADDIDETAIL
	 * field settings are reloaded only in prefilled mode 1; in any other mode they keep their
	 * earlier values.
	 */
	public void reloadFormData(){
		if(getActivity() == null) return ;
		
		incidenceType = IncidentDbQueries.getIncidentType(incidentType);
		protocolText = IncidentDbQueries.getProtocolDevice(incidentType);
		
	if(settings.getPrefilledSectionsMode() == 1){
			autoHideFlags = AFieldSetting.getAutoHideSectionFlag();
			customFieldHeaders = IncidentDbQueries.getCustFieldHeaders();
			fieldSettings = AFieldSetting.getFieldSettingByType("ADDIDETAIL");
	
		}
	
	refreshSections();
		
	}

	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.media_menu, menu);
		if(settings.getImagePermission() == 0){
			menu.findItem(R.id.image).setVisible(false);
		}
		
		if(settings.getAudioPermission() == 0){
			menu.findItem(R.id.audio).setVisible(false);

		}
	
		if(settings.getVideoPermission() == 0){
			menu.findItem(R.id.video).setVisible(false);

		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		
		
		case R.id.image:
			showImageChoiceDialog(getActivity());
			break;

		case R.id.video:
			showVideoChoiceDialog(getActivity());
			break;
		case R.id.audio:
			// The returned path is kept in capturedFilePath so the 11004 result in
			// onActivityResult can build the audio attachment from it.
			capturedFilePath = recordAudio(getActivity());
			break;
		case android.R.id.home:
			if(getActivity() instanceof ActNewIncident){
				showSaveDraftDialog(true,(NavigationListener) getActivity());
			
			}
			break;
			
		case R.id.save:
			try{
				saveIncident();	
			}catch(Exception e){
				e.printStackTrace();
			}
			
			break;

		default:
			break;
		}

		return false;
	}
	
	@Override
	public boolean handleEvent(NavigationListener navigationListener) {
		promptSaveOnExit(navigationListener);
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	
		if (requestCode == 11002 && resultCode == Activity.RESULT_OK) {
			if (capturedFilePath != null) {
				File file = new File(capturedFilePath);

				AttachmentEntity attachmentEntity = new AttachmentEntity();
				// Every attachment created in this class gets media id "-1".
				attachmentEntity.setMediaId("-1");

				attachmentEntity.setName(file.getName());
				attachmentEntity.setPath(capturedFilePath);
				attachmentEntity.setType("image");
				attachmentEntity.setOriginalName(file.getName());
				attachmentEntity.setCreatedById(settings.getDeviceId());
				attachmentEntity.setCreatedBy(settings.getUserName());

				addAttachment(attachmentEntity);
			}
		}

		if (requestCode == 11004 && resultCode == 1000) {
			if (capturedFilePath != null) {
				File file = new File(capturedFilePath);

				AttachmentEntity attachmentEntity = new AttachmentEntity();
				attachmentEntity.setMediaId("-1");

				attachmentEntity.setName(file.getName());
				attachmentEntity.setPath(capturedFilePath);
				attachmentEntity.setType("audio");
				attachmentEntity.setStartIndex(0);
				attachmentEntity.setOriginalName(file.getName());
				attachmentEntity.setCreatedById(settings.getDeviceId());
				attachmentEntity.setCreatedBy(settings.getUserName());

				addAttachment(attachmentEntity);
			}
		}
		if (requestCode == 11003) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					// The task's onSuccess builds a video attachment from the returned file name;
					// onError ignores the failure, and exceptions thrown while starting the task
					// are printed.
					new VideoUploadTask(getActivity(), data.getData(),new ResultCallback() {

								@Override
								public void onSuccess(String fileName,
										String path) {
									if (fileName != null) {
										File file = new File(fileName);
										AttachmentEntity attachmentEntity = new AttachmentEntity();
										attachmentEntity.setMediaId("-1");
										attachmentEntity.setName(file.getName());
										attachmentEntity.setPath(fileName);
										attachmentEntity.setType("video");
										attachmentEntity.setStartIndex(0);
										attachmentEntity.setOriginalName(file.getName());
										attachmentEntity.setCreatedById(settings.getDeviceId());
										attachmentEntity.setCreatedBy(settings.getUserName());
										addAttachment(attachmentEntity);
									}
								}

								@Override
								public void onError(Exception exception) {
								}

							}).execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}
	/**
	 * Does nothing while detached. The list is changed and re-sorted under its lock, since
	 * saveAttachments may read it on another thread. The scroll runs a second later and checks
	 * isAdded first, because the fragment may have been detached by then.
	 */
	private void addAttachment(AttachmentEntity attachmentEntity) {
		if(getActivity() == null) return ;
		
		attachmentSection.setVisibility(View.VISIBLE);
		attachmentSection.expand();
		synchronized (attachments) {
			attachments.add(attachmentEntity);
			sortAttachments();
		}
		attachmentAdapter.notifyDataSetChanged();
		attachmentSection.postDelayed(new Runnable() {

					@Override
					public void run() {
						if(isAdded()){
							StickyScrollView scrollView = (StickyScrollView) getView().findViewById(R.id.sticky_scroll);
							scrollView.fullScroll(ScrollView.FOCUS_DOWN);
						}
					}
				}, 1000);
	}
	/**
	 * Starts ServiceRefreshTemplateData when either the location or the section table is empty;
	 * the loading dialog shown here is dismissed by templateUpdateReceiver.
	 */
	private void refreshTemplateData(){
		if(AppUtils.isTableEmpty("locationTable") || AppUtils.isTableEmpty("section")){
			downloadDialog = new LoadingDialog(getActivity(), getString(R.string.label_downloading_data));
			downloadDialog.show();
			Intent intent = new Intent(getActivity().getApplicationContext(), ServiceRefreshTemplateData.class);
			getActivity().startService(intent);
		}
	}


	/**
	 * position indexes the sorted attachments list. Images open in ImageOpener, videos through
	 * MediaUtils and audio in the AudioRecorder activity, matched case-insensitively; any other
	 * type is ignored.
	 */
	LinearListView.ItemClickCallback onAttachmentClickListener = new LinearListView.ItemClickCallback() {
		@Override
		public void onItemClick(LinearListView parent, View v, int position,
				long id) {
			AttachmentEntity attachment = attachments.get(position);
			if (attachment != null) {
				if (attachment.getType().equalsIgnoreCase("image")) {
					new ImageOpener(getActivity(), attachment.getPath(), 2,new ImageOpener.FinishListener() {
						@Override
						public void onFinished() {
						}
					});
				} else if (attachment.getType().equalsIgnoreCase("video")) {
					
					MediaUtils.openVideo(getActivity(), attachment.getPath());

				} else if (attachment.getType().equalsIgnoreCase("audio")) {
					Intent intent = new Intent(getActivity(),AudioRecorder.class);
					intent.putExtra("AUDIO_FILE_PATH",	attachment.getPath());
					intent.putExtra("MEDIA_TYPE",
							attachment.getType());
					startActivity(intent);
				}
			}
		}
	};
	
	/**
	 * Confirming removes the entry at the position captured at long click, re-sorts under the lock
	 * and hides the attachment section once the list is empty.
	 */
	LinearListView.ItemLongClickCallback onAttachmentLongClickListener = new LinearListView.ItemLongClickCallback() {

		@Override
		public void onItemLongClick(final LinearListView parent, View v, final int position, final long id) {

			new ConfirmDialog2(getActivity(),
					getResources().getString(R.string.delete),
					getResources().getString(R.string.cancel_btn),
					getResources().getString(R.string.delete_or_preview), 1000,
					new ConfirmDialog2.ConfirmListener() {

						@Override
						public void onPositive() {
							synchronized (attachments) {
								attachments.remove(position);
								sortAttachments();
							}
							attachmentAdapter.notifyDataSetChanged();
							if (attachments.size() == 0) {
								attachmentSection.setVisibility(View.GONE);
								attachmentSection.collapse();
							}

						}

						@Override
						public void onNegative() {
						}

					});
		}
	};
	/**
	 * Logs a debug message prefixed with the class name.
	 */
	private void logDebug(String message) {
		String className = this.getClass().getSimpleName();
		AppLogger.logMessage(className + "=>" + message);
	}

	/**
	 * Creates a new AIncidentData on every call, so no values carry over from an earlier save. It
	 * requires incidenceType and advancedEditorFrag to be set. incident_id is left empty.
	 */
	private void collectFormData(){
		incidentData = new AIncidentData(context.getApplicationContext());
		incidentData.incident_name = incidentName;
		incidentData.incident_type = incidentType;
		incidentData.incident_id = "";
		incidentData.dept_assignto_id = deptAssignToId;
		incidentData.dept_assignto_name = deptAssignToName;
		incidentData.notes_narrative = advancedEditorFrag.getNoteText();
		incidentData.person_reporting = buildPersonReporting();
		incidentData.fan_conduct_related = incidenceType.getFan_conduct_related();
	}
	
	
		/**
		 * This function gets the data from all the sections and validates them, if found 
		 * valid the incident is saved on a background thread, which then broadcasts 
		 * the request to start the incident save task 
		 * 
		 */
		public boolean saveIncident() {
			
		collectFormData();
		if(whenFrag != null && !whenFrag.validateAndFill(incidentData)) return false; 

		// Hashtable key order is not guaranteed to follow the keys, so where fragments may be
		// validated in any order.
		for (Integer key : fragmentsByIndex.keySet()) {
			if (fragmentsByIndex.get(key) instanceof IncidentWhereFragment2) {
				IncidentWhereFragment2 whereFrag = (IncidentWhereFragment2) fragmentsByIndex.get(key);
				if (!whereFrag.validateForm(incidentData)) return false;
		
			}else {
				IncidentWhereFragment whereFrag = (IncidentWhereFragment) fragmentsByIndex.get(key);
				if (!whereFrag.validate(incidentData)) return false;
		
			}
		}
		
		// Skipped while the status fragment is hidden, which prefilled mode 0 does.
		if (incidentStatusFrag != null && !incidentStatusFrag.isHidden()) {
			if (!incidentStatusFrag.validate(incidentData)) return false;
		}
		
		if(associatedPersonFrag != null){
			if(!associatedPersonFrag.copyPersonsInto(incidentData)) return false;
		}
		
		
		if(medicalDetailFrag != null){
			medicalDetailFrag.saveDetails(incidentData);
		}
		if(policeDetailFrag != null){
			policeDetailFrag.saveDetails(incidentData);
		}
		if(vehicleDetailFrag != null){
			vehicleDetailFrag.saveVehicles(incidentData);
		}
		if(witnessDetailFrag != null){
			witnessDetailFrag.copyWitnessesTo(incidentData);
		}
		
		if(customFieldFrags != null && customFieldFrags.size() > 0){
			for(CustomFieldFragment frag : customFieldFrags){
				if(!frag.collectFieldValues(incidentData)) return false;
			}
		}
		
		if(additionalDetailFrag != null){
			if(!additionalDetailFrag.validateFields(incidentData)) return false;
		}
		
		if(commentsFrag != null){
			if(!commentsFrag.validateComments(incidentData)) return false;
		}
		
		new AppUtils().hideKeyboard(getActivity());

		// The thread gets the application context, which stays valid after the activity is
		// finished below.
		final Context appcontext = context.getApplicationContext();
		
		final Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				persistIncident(incidentData, false,appcontext);
			}
		});
		t.setPriority(Thread.MAX_PRIORITY);
		t.start();


		if (getActivity() instanceof ActTabletDashboard) {
			((ActTabletDashboard) getActivity())
					.setPendingToastMessage(context.getString(R.string.toast_msg_incident_saved_successfully));
		} else {
			Toast.makeText(
					context,
					context.getString(R.string.toast_msg_incident_saved_successfully),
					Toast.LENGTH_SHORT).show();
		}
		// When the app is ready, only a tablet dashboard navigates, to "DEPARTMENT"; otherwise the
		// activity gets result 200, its cache is cleared and it finishes.
		if(AppHelper.isAppReady(context)){
			if(getActivity() instanceof ActTabletDashboard){
				((NavigationListener) getActivity()).onTitleSet("DEPARTMENT");
			}
		}else{
			Activity activity = getActivity();
			activity.setResult(200);
			AppUtils.clearCache(activity);
			activity.finish();
		}
		return true;
	}
	
	
	
	/**
	 * Saves the incident and its attachments
	 * 
	 * @param isDraft
	 */
	private boolean persistIncident(AIncidentData incidentData,
			boolean isDraft, Context applicationcontext) {
		if (isDraft) {
			incidentData.is_draft = 1;
		} else {
			incidentData.is_draft = 0;
		}
		final long incidentId = incidentData.saveIncident(incidentData);
		// device_incident_uniq_id is read after saveIncident, so the media rows carry the value
		// held once the incident is saved.
		saveAttachments(incidentId,incidentData.device_incident_uniq_id);		
		LocalBroadcastManager.getInstance(applicationcontext).sendBroadcast(new Intent("incident_updated"));

		final Intent startIntent = new Intent();
		startIntent.setAction("com.iss.action.START_INCIDENT_SAVE_TASK");
		applicationcontext.getApplicationContext().sendBroadcast(startIntent);
		
		return true;
	}
	
	/**
	 * All rows go in one transaction. An exception prints and skips setTransactionSuccessful, so
	 * endTransaction rolls back every row inserted so far. closeDatabase in finally pairs with
	 * openDatabase. The list lock is held for the whole loop, so UI adds and deletes wait until it
	 * ends.
	 */
	private void saveAttachments(long incidentID,String uniquid){
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		db.beginTransaction();
		try{
		synchronized (attachments) {
		for(int i=0;i<attachments.size();i++){
			ContentValues values = new ContentValues();
			
			values.put("attachment_type", attachments.get(i).getType());
			// Each inserted row gets fixed flag values here; only type, names, the two incident
			// links and the creator differ.
			values.put("server_media_id", " ");
			values.put("attachment", attachments.get(i).getName());
			values.put("attachment_original_name", attachments.get(i).getOriginalName());
			values.put("incident_no", "");	
			values.put("device_incident_uniq_id", uniquid);
			values.put("incident_map_id", incidentID);
			values.put("is_syn", "1");
			values.put("is_deleted", "0");
			values.put("is_updated", "0");
			values.put("is_new", "1");
			values.put("is_created", "1");
			values.put("created_by_id", attachments.get(i).getCreatedById());
			values.put("created_by", attachments.get(i).getCreatedBy());


			
			db.insert("incidentMedia", null, values);
		}
		}
		db.setTransactionSuccessful();
	}catch(Exception e){
		e.printStackTrace();
	}finally{
		db.endTransaction();
		DatabaseManager.getInstance().closeDatabase();
		
	}
	}
	
	

	/**
	 * Regroups the list as images, then videos, then audios, keeping their order within each type;
	 * entries of any other type are dropped. startIndex is reset to 0, then the first entry of
	 * each group gets 1, 2 or 3. For example, [audio A, image B, image C] becomes [B(1), C(0),
	 * A(3)]. Callers in this class hold the list lock.
	 */
	public void sortAttachments() {
		if (attachments != null) {
			ArrayList<AttachmentEntity> images = new ArrayList<AttachmentEntity>();
			ArrayList<AttachmentEntity> audios = new ArrayList<AttachmentEntity>();
			ArrayList<AttachmentEntity> videos = new ArrayList<AttachmentEntity>();
			for (int i = 0; i < attachments.size(); i++) {
				AttachmentEntity entity = attachments.get(i);
				entity.setStartIndex(0);
				if (entity.getType().equalsIgnoreCase("image")) {
					images.add(entity);
				} else if (entity.getType().equalsIgnoreCase("video")) {
					videos.add(entity);
				} else if (entity.getType().equalsIgnoreCase("audio")) {
					audios.add(entity);
				}
			}
			attachments.clear();
			if (images.size() > 0) {
				AttachmentEntity entity = images.get(0);
				entity.setStartIndex(1);
				attachments.addAll(images);
			}
			if (videos.size() > 0) {
				AttachmentEntity entity = videos.get(0);
				entity.setStartIndex(2);
				attachments.addAll(videos);
			}
			if (audios.size() > 0) {
				AttachmentEntity entity = audios.get(0);
				entity.setStartIndex(3);
				attachments.addAll(audios);
			}
		}
	}
	
	
	
	@Override
	public void onPause() {
		super.onPause();
		clearFocusSafely();
	}
	
	/**
	 * Focus stays on the view with id editor; any other focused view loses it. Exceptions, such as
	 * a null activity, are printed.
	 */
	private void clearFocusSafely() {
		try {
			View view = getActivity().getCurrentFocus();
			if (view != null) {
				if (view.getId() != R.id.editor) {
					view.clearFocus();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Save Incident Details as Draft
	 */
	public void saveDraft(final boolean keepShowing) {
		collectFormData();
		fillIncidentData();
		if (!keepShowing && getActivity() instanceof ActTabletDashboard) {
			((ActTabletDashboard) getActivity()).setPendingToastMessage(context
					.getString(R.string.toast_msg_incident_saved_as_draft));
		} else {
			Toast.makeText(
					context,
					context.getString(R.string.toast_msg_incident_saved_as_draft),
					Toast.LENGTH_SHORT).show();
		}
		final Context appcontext = context.getApplicationContext();
		final AIncidentData draftData = incidentData;
		final Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				persistIncident(draftData, true,appcontext);
			}
		});
		t.setPriority(Thread.MAX_PRIORITY);
		t.start();
	}
	
	
	/**
	 * Collect the data of all the fragments and adds them into the incident data,
	 * this function doesn't do a field validation.
	 */
	private void fillIncidentData() {
		whenFrag.fillIncidentData(incidentData);
		for (Integer key : fragmentsByIndex.keySet()) {
			if (fragmentsByIndex.get(key) instanceof IncidentWhereFragment2) {
				IncidentWhereFragment2 whereFrag = (IncidentWhereFragment2) fragmentsByIndex.get(key);
				whereFrag.saveWhereSection(incidentData);
			} else {
				IncidentWhereFragment whereFrag = (IncidentWhereFragment) fragmentsByIndex.get(key);
				whereFrag.populateWhereSections(incidentData);
			}
		}
		
		if (incidentStatusFrag != null && !incidentStatusFrag.isHidden()) {
			incidentStatusFrag.fillIncident(incidentData);
		}
		if(associatedPersonFrag != null){
			associatedPersonFrag.copyPersonsInto(incidentData);
		}
		if(medicalDetailFrag != null){
			medicalDetailFrag.saveDetails(incidentData);
		}
		if(policeDetailFrag != null){
			policeDetailFrag.saveDetails(incidentData);
		}
		if(vehicleDetailFrag != null){
			vehicleDetailFrag.saveVehicles(incidentData);
		}
		if(witnessDetailFrag != null){
			witnessDetailFrag.copyWitnessesTo(incidentData);
		}
		
		if(customFieldFrags != null && customFieldFrags.size() > 0){
			for(CustomFieldFragment frag : customFieldFrags){
				frag.refreshFieldValues(incidentData);
			}
		}
		
		
		
		if(additionalDetailFrag != null){
			additionalDetailFrag.collectFields(incidentData);
		}
		
		if(commentsFrag != null){
			commentsFrag.saveComments(incidentData);
		}
		
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(listLoader != null){
			listLoader.dismissIfShowing();
		}
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
		
	}

	@Override
	public boolean dispatchEvent(NavigationListener navigationListener) {
		promptSaveOnBack(navigationListener);
		return true;
	}

	@Override
	public void onConnectionChanged() {
		if(getActivity() != null){
			saveDraft(true);
		}
		
	}
	
	/**
	 * This function is used to setting the visibility of sections as per field settings
	 * 
	 * @param fieldType
	 * @param v
	 */
	private void checkSectionVisibility(String fieldType,
			final ExpandibleController v) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			String SQL = "field_type=? AND show_on_device=? AND is_delete=?";
			Cursor c = db.query("field_settings",
					new String[] { "show_on_device" }, SQL,
					new String[] { fieldType, "YES", "0" }, null, null, null);
			// the additional detail section stays visible if the customer complaint field is shown
			if(fieldType.equals("ADDIDETAIL") && v.getContentViewID().equals(additionalDetailSection.getContentViewID()) &&  c.getCount() == 0){
				c.close();
				SQL = "field_type=? AND field_name_key=? AND show_on_device=? AND is_delete=?";
				c = db.query("field_settings",
				new String[] { "show_on_device" }, SQL,
				new String[] {"WHAT","WHAT_CUSTOMER_COMPLAINT", "YES", "0" }, null, null, null);
				if (c.getCount() == 0) {
					v.setVisibility(View.GONE);
					c.close();
				} else
					c.close();
			}
			else if (c.getCount() == 0) {
				v.setVisibility(View.GONE);
				c.close();
			} else
				c.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}
	
	/**
	 * A user name U with designation D gives "U - D"; an empty or null designation leaves the user
	 * name alone.
	 */
	private String buildPersonReporting() {
		String name = settings.getUserName();
		if (!TextUtils.isEmpty(settings.getUserDesignation())) {
			name += " - " + settings.getUserDesignation();
		}
		return name;
	}
	
	@Override
	protected void onImageReady(String fileName, String originalFileName) {
		if (fileName != null) {
			File file = new File(fileName);
			AttachmentEntity attachmentEntity = new AttachmentEntity();
			attachmentEntity.setMediaId("-1");

			attachmentEntity.setName(file.getName());
			attachmentEntity.setPath(fileName);
			attachmentEntity.setType("image");
			attachmentEntity.setOriginalName(originalFileName);
			attachmentEntity.setCreatedById(settings.getDeviceId());
			attachmentEntity.setCreatedBy(settings.getUserName());
			addAttachment(attachmentEntity);
		}
	}
	
	@Override
	protected void onVideoReady(String fileName, String originalFileName) {
		if (fileName != null) {
			File file = new File(fileName);
			AttachmentEntity attachmentEntity = new AttachmentEntity();
			attachmentEntity.setMediaId("-1");
			attachmentEntity.setName(file.getName());
			attachmentEntity.setPath(fileName);
			attachmentEntity.setType("video");
			attachmentEntity.setStartIndex(0);
			attachmentEntity.setOriginalName(originalFileName);
			attachmentEntity.setCreatedById(settings.getDeviceId());
			attachmentEntity.setCreatedBy(settings.getUserName());
			addAttachment(attachmentEntity);
		}
	}
	
	/**
	 * Dismisses the download dialog started by refreshTemplateData and rebuilds the sections;
	 * refreshSections adds no second where fragment and replaces the custom field fragments.
	 */
	BroadcastReceiver templateUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(downloadDialog != null){
				downloadDialog.dismissSafely();
			}
			reloadFormData();
		}
	};
	
	private AttachmentAdapter attachmentAdapter;
	private AlertDialog dialog;
	/**
	 * Stays null until reloadFormData runs in prefilled mode 1; refreshSections treats null as a
	 * reason to hide the comments section.
	 */
	private HashMap<String, AFieldSetting> fieldSettings;
	private LoadingDialog downloadDialog;
	private MessageDialog listLoader;
	protected ScrollView scrollView;
	LinearLayout signatureContainer, whereContainer, customFieldSections;
	TextView signatureName;
	protected String protocolToHandleDevice;
	LinearLayout leftContainer,rightContainer,footerContainer;
	TextView headerText;
}
