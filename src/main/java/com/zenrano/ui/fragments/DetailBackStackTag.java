/*
 * Edits one stored incident and writes the changes back to SQLite, either as a validated final
 * save or as an unvalidated draft. The incident is read into incidentData, deep-cloned into
 * currentIncident, and handed to one child fragment per form section. It comes from the local row
 * when incidentLocalId is set, or from a server refresh that reports the new local id.
 * collectFormData pulls the edits back and compares them with the snapshot. saveIncident validates
 * into a fresh draftIncidentData and calls saveIncidentToDb with finalSave true, while saveAsDraft
 * runs on a background thread and saves currentIncident as an is_draft 1 row. Broadcast receivers
 * reload the form and record media ids and incident numbers reported by sync, which the attachment
 * writes use later.
 */
package com.zenrano.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.zenrano.activities.ActTabletDashboard;
import com.zenrano.adapters.AttachmentAdapter;
import com.zenrano.advancededitor.AdvancedEditorFragment;
import com.zenrano.callbacks.ResultCallback;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.AComments;
import com.zenrano.entity.ACustomFieldValue;
import com.zenrano.entity.AFieldSetting;
import com.zenrano.entity.AIncident;
import com.zenrano.entity.AIncidentData;
import com.zenrano.entity.AWhereSectionData;
import com.zenrano.entity.AssociatedPersionEntity;
import com.zenrano.entity.AttachmentEntity;
import com.zenrano.entity.CustFieldHeader;
import com.zenrano.entity.IncidentTypeEntity;
import com.zenrano.entity.MedicalDetailEntity;
import com.zenrano.entity.PolicePersonEntity;
import com.zenrano.entity.ResolutionEntity;
import com.zenrano.entity.VehicleDetailEntity;
import com.zenrano.entity.WitnessDetailEntity;
import com.zenrano.helpers.AppHelper;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.AppSession;
import com.zenrano.imsapp.R;
import com.zenrano.items.ConfirmDialog;
import com.zenrano.items.LoadingDialog;
import com.zenrano.items.MessageDialog;
import com.zenrano.callback.NavigationListener;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.database.IncidentDbQueries;
import com.zenrano.services.ServiceRefreshTemplateData;
import com.zenrano.util.AppUtils;
import com.zenrano.util.AttachmentHandler;
import com.zenrano.util.IncidentHelper;
import com.zenrano.util.VideoUploadTask;
import com.zenrano.views.ExpandibleController;
import com.zenrano.views.LinearListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * Implements AttachmentHandler.AttachmentListener so that the preview and delete actions started
 * through mediaHelper come back to onPreviewed and onDeleteRequested, which then update the
 * attachments list.
 */
public class DetailBackStackTag extends MediaAttachFragment implements AttachmentHandler.AttachmentListener {

    /**
     * Child fragments found by container id in setupViews. Any of them may be null, so every bind,
     * collect and validate step below checks for null before using one.
     */
    IncidentStatusFragment whatSection;
    AssociatedPersonFragment associatedPersonFragment;
    MedicalDetailsFragment medicalDetailFragment;
    PoliceDetailsFragment policeDetailFragment;
    VehicleDetailsFragment vehicleDetailFragment;
    WitnessFragment witnessDetailFragment;
    AdditionalDetailFragment additionalDetailFragment;
    ImsCommentFrag commentsFragment;

    /**
     * Holds the notes narrative. It is created and added in setupViews, and read by
     * collectFormData and saveIncident.
     */
    AdvancedEditorFragment advancedEditorFragment;

    /**
     * Passed to IncidentDbQueries.getProtocolDevice in reloadIncident to fetch the protocol text
     * shown on bind.
     */
    protected String incidentId;
    protected String incidentIdText = "";
    protected String incidentTypeText = "";
    protected String incidentDateText = "";
    /**
     * Local row id kept as a string. A non-empty value makes setupViews load from the database,
     * and loadIncidentData parses it as a long. Otherwise the server refresh fills it in.
     */
    protected String incidentLocalId = "";

    /**
     * Sent to IncidentHelper.refreshIncident when the incident has to be fetched from the server.
     */
    protected String incidentPassword = "";
    protected int incidentMode = 0;
    /**
     * if set, the notification with this id is marked as read when the views are set up
     */
    protected long pushNotificationId = 0;

    /**
     * Renders the attachments list. Its adapter is rebuilt each time the attachments field is
     * replaced by a new list.
     */
    protected LinearListView attachmentListView;

    protected ScrollView parentScrollView;


    /**
     * Collapsible section controllers. applyAutoHideSections hides them from field_settings and
     * expands or collapses them from autoHideSectionFlags.
     */
    ExpandibleController WhenSection,
            whereSection,
            incidentStatusSection,
            associatedPersonSection,
            medicalSection,
            policeSection,
            vehicleSection,
            witnessSection,
            additionalDetailSection,
            attachmentSection,
            notesSection,
            whatSectionController,
            customFieldSection,
            commentsSection;
    LinearLayout topLayout, middleLayout, bottomLayout, masterView, whereContainer, customFieldSections;
    protected String departmentId, departmentName;


    IncidentFormFragment whatFragment;
    EventSelectionFragment whenFragment;

    /**
     * Created in setupViews as a non-cancelable dialog. finishOrNavigate and onDestroy dismiss it.
     */
    private ProgressDialog savingDialog;
    /**
     * Shown only while template tables are being downloaded. incidentUpdatedReceiver dismisses it.
     */
    private LoadingDialog downloadDialog;

    /**
     * Makes onResume push the notes into the editor on the first resume only.
     */
    private boolean isResumed = false;
    /**
     * Set when data arrives from a server refresh or a broadcast. bindIncidentToViews then writes
     * the notes into the editor and clears the flag, so a plain database load leaves the notes to
     * onResume.
     */
    private boolean needsReload = false;
    /**
     * Set by copyIncidentToDraft when the loaded row has is_draft 1. During a final save,
     * saveIncidentToDb uses it to clear the non-draft associated-person rows before writing new
     * ones.
     */
    private boolean isDraftFromDb = false;

    /**
     * Set whenever an attachment is added or deleted. collectFormData counts it as an edit, and
     * saveIncidentToDb clears it before rewriting the media rows.
     */
    boolean attachmentsChanged = false;
    private String protocolMessage = "";

    /**
     * Field settings of type ADDIDETAIL keyed by name. Only the ADDIDETAIL_COMMENTS entry is read,
     * to decide whether the comments section shows.
     */
    private HashMap<String, AFieldSetting> fieldSettingsByName;
    /**
     * Maps a section key to a collapse flag. A true value collapses the section in toggleSection,
     * and a missing or false value expands it.
     */
    private HashMap<String, Boolean> autoHideSectionFlags = new HashMap<>();

    /**
     * One CustomFieldFragment is built per header in bindIncidentToViews. An empty list hides the
     * custom field section.
     */
    private ArrayList<CustFieldHeader> customFieldHeaders = new ArrayList<>();
    private ArrayList<AttachmentEntity> attachments = new ArrayList<>();
    /**
     * Deep copy of incidentData that the section fragments write into. Comparing it with
     * incidentData in collectFormData is how unsaved edits are detected.
     */
    private AIncidentData currentIncident;
    /**
     * Location fragments keyed by the value of whereFragmentCount when each was created. The
     * counter only grows, so keys are never reused. Removing a fragment leaves a gap, and the
     * sorted keys give creation order.
     */
    private Hashtable<Integer, Fragment> whereFragmentsByIndex = new Hashtable<>();
    int whereFragmentCount = 0;
    /**
     * Custom field fragments currently added. They are kept so that a rebind can remove them
     * before adding new ones.
     */
    private ArrayList<CustomFieldFragment> customFieldFragments = new ArrayList<>();
    private AttachmentAdapter attachmentAdapter;
    private AttachmentHandler mediaHelper;
    private AppSession sessionManager = AppSession.getInstance();
    /**
     * Attachment names taken from the removed saved copy, each single-quoted with inner quotes
     * doubled, for the NOT IN list in saveIncident.
     */
    private ArrayList<String> savedMediaQuoted = new ArrayList<String>();
    /**
     * The same attachment names unquoted. saveAttachmentsToDb uses them to tell the copy's media
     * from media added on this device.
     */
    private ArrayList<String> originalMediaNames = new ArrayList<String>();
    /**
     * Media ids reported by mediaUnsyncReceiver. updateSyncedMediaNumbers resets the sync flag of
     * the matching attachments.
     */
    private ArrayList<String> newMediaIds = new ArrayList<String>();
    /**
     * Incident number reported by incidentIdUnsyncReceiver for this row. It is given to media that
     * have no incident number yet.
     */
    private String newIncidentNumber = "";
    /**
     * incidentData is the snapshot as loaded from the database, and saveAsDraft replaces it after
     * inserting a draft row. draftIncidentData is rebuilt on each saveIncident call.
     */
    AIncidentData incidentData, draftIncidentData;
    /**
     * Both dialogs are dismissed in onDestroyView if they are still showing.
     */
    ConfirmDialog progressTaskDialog;
    private MessageDialog saveDraftTask;

    /**
     * Attached to the what fragment at the end of bindIncidentToViews. Choosing an incident type
     * lets the when fragment pick a matching priority and the additional detail fragment adapt its
     * fields.
     */
    private IncidentFormFragment.IncidentTypeListener whatListener = new IncidentFormFragment.IncidentTypeListener() {
        @Override
        public void onIncidentTypeSelected(IncidentTypeEntity selected) {
            if (whenFragment != null) {
                whenFragment.selectPriorityForType(selected);
            }
            if (additionalDetailFragment != null) {
                additionalDetailFragment.applyIncidentType(selected);
            }
        }
    };

    /**
     * One-time wiring of the screen: child lookups, receivers, the menu, the attachment list and
     * the first load. It does nothing while the fragment is not attached.
     */
    protected void setupViews() {
        if (isAdded()) {

            // If any child reference is missing, every lookup is redone and a new advanced editor
            // is added. When all children are already present, this branch is skipped and no
            // second editor is added.
            if (whenFragment == null || whatSection == null || associatedPersonFragment == null
                    || medicalDetailFragment == null || policeDetailFragment == null
                    || vehicleDetailFragment == null || witnessDetailFragment == null || additionalDetailFragment == null
                    || additionalDetailFragment == null || commentsFragment == null) {
                whatFragment = (IncidentFormFragment) getChildFragmentManager().findFragmentById(R.id.what_container);
                whenFragment = (EventSelectionFragment) getChildFragmentManager().findFragmentById(R.id.when_container);
                whatSection = (IncidentStatusFragment) getChildFragmentManager().findFragmentById(R.id.incident_status_container);
                associatedPersonFragment = (AssociatedPersonFragment) getChildFragmentManager().findFragmentById(R.id.associated_person_container);
                medicalDetailFragment = (MedicalDetailsFragment) getChildFragmentManager().findFragmentById(R.id.medical_detail_container);
                policeDetailFragment = (PoliceDetailsFragment) getChildFragmentManager().findFragmentById(R.id.police_detail_container);
                vehicleDetailFragment = (VehicleDetailsFragment) getChildFragmentManager().findFragmentById(R.id.vehicle_detail_container);
                witnessDetailFragment = (WitnessFragment) getChildFragmentManager().findFragmentById(R.id.witness_detail_container);
                additionalDetailFragment = (AdditionalDetailFragment) getChildFragmentManager().findFragmentById(R.id.additional_detail_container);
                commentsFragment = (ImsCommentFrag) getChildFragmentManager().findFragmentById(R.id.comments_container);
                advancedEditorFragment = new AdvancedEditorFragment();
                // The editor is added through a transaction rather than found by id. The commit
                // runs asynchronously, so the editor's view may not exist right after this call.
                getChildFragmentManager().beginTransaction().add(R.id.advanced_editor_frag_edit_incident, advancedEditorFragment).commit();
            }

            setTitleText(getString(R.string.act_title_edit_incident));

            AppSession session = sessionManager;
            AppSession.setEditing(false);

            mediaHelper = new AttachmentHandler(getActivity());
            mediaHelper.setListener(this);
            // Local receiver for template_updated_action, which reloads the incident. It is
            // unregistered in onDestroy.
            broadcastManager.registerReceiver(incidentUpdatedReceiver, new IntentFilter("template_updated_action"));
            // Both system receivers are registered with a broadcast permission, so they only get
            // intents from senders that hold it. They collect media ids and incident numbers that
            // sync reports as changed.
            getActivity().registerReceiver(mediaUnsyncReceiver, new IntentFilter(
                    "com.action.iss247.UNSYNC_INCIDENT_MEDIA_UPDATED"), "com.zenrano.imsapp.permission.UNSYNC_UPDATES", null);
            getActivity().registerReceiver(incidentIdUnsyncReceiver, new IntentFilter(
                    "com.action.iss247.UNSYNC_INCIDENT_ID_UPDATED"), "com.zenrano.imsapp.permission.UNSYNC_UPDATES", null);
            setHasOptionsMenu(true);

            // The adapter wraps the list object that attachments points to right now. Later code
            // builds a new adapter through createAttachmentAdapter whenever attachments is
            // replaced.
            attachmentAdapter = new AttachmentAdapter(getActivity(), attachments);
            attachmentListView.setAdapter(attachmentAdapter);
            attachmentListView.setOnItemClickListener(onAttachmentClick);
            attachmentListView.setOnItemLongClickListner(onAttachmentLongClick);

            // Starts a template download when lookup tables are empty. Its completion broadcast
            // also triggers a reload.
            checkDownloadTemplates();


            savingDialog = new ProgressDialog(getActivity());
            savingDialog.setCancelable(false);

            // With a local row id the incident is read from the database straight away. Otherwise
            // field settings and section hiding are applied now, and the server refresh calls
            // reloadIncident once the row exists.
            if (!TextUtils.isEmpty(incidentLocalId)) {
                reloadIncident();

            } else {
                loadFieldSettings();
                applyAutoHideSections();
                loadIncidentFromServer(incidentPassword);
            }

            // Zero means no notification is linked. Any other id is marked read once the views are
            // set up.
            if (pushNotificationId != 0) {
                IncidentHelper.markPushNotificationRead(Long.valueOf(pushNotificationId));
            }
        }
    }


    /**
     * Back navigation. It asks about a draft only when collectFormData finds an edit, and
     * otherwise leaves without saving. An exception is printed and nothing else happens.
     */
    public void saveAndGoBack(NavigationListener goBackListaner) {
        try {
            if (collectFormData()) {
                showSaveDraftDialog(true, goBackListaner);
            } else {
                // isListener is true, so finishOrNavigate uses the listener path (or the dashboard
                // when the listener is null) instead of calling onDismiss.
                finishOrNavigate(false, true, goBackListaner, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on the first resume only. It fills the editor when incidentData was already loaded
        // from the database, which is the path that does not set needsReload.
        if (!isResumed) {
            if (incidentData != null) {
                if (AppUtils.hasValue(incidentData.notes_narrative)) {
                    advancedEditorFragment.setNotesText(incidentData.notes_narrative);
                }
            }
            isResumed = true;
        }
    }

    /**
     * Navigates after a successful save. isDraftSaved is passed as showLoading, so a true value
     * queues the success toast on the dashboard.
     */
    private void saveIncidentWithResult(final boolean showLoading) {
        try {
            finishOrNavigate(showLoading, true, null, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Yes saves a draft in the background and then navigates. No resets the media sync flags and
     * navigates without saving. Cancel only closes the dialog and stays on the form. isListner is
     * handed to finishOrNavigate as isListener.
     */
    public void showSaveDraftDialog(final boolean isListner, final NavigationListener goBackListaner) {
        progressTaskDialog = new ConfirmDialog(context,
                context.getString(R.string.msg_save_draft_incident),
                new ConfirmDialog.ConfirmListener() {

                    @Override
                    public void onYes(Dialog dialog) {
                        dialog.dismiss();
                        finishOrNavigate(false, isListner, goBackListaner, true);

                    }

                    @Override
                    public void onNo(Dialog dialog) {
                        try {
                            IncidentHelper.resetMediaSyncFlags();
                            dialog.dismiss();
                            finishOrNavigate(false, isListner, goBackListaner, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Always returns true. It passes false for isListener, so a non-null callback receives
     * onDismiss after the choice.
     */
    public boolean saveAsDraftOnBack(final NavigationListener callback) {
        try {
            showSaveDraftDialog(false, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }


    /**
     * Pushes currentIncident into every section. It must run after loadIncidentData and
     * loadFieldSettings, because it reads currentIncident, the attachments, the custom field
     * headers and the field settings they set.
     */
    public void bindIncidentToViews() {
        if (isAdded()) {
            // Shows a not-found toast and returns before any section is touched when no incident
            // was loaded.
            if (currentIncident == null) {
                Toast.makeText(getActivity(), getString(R.string.label_data_not_found), Toast.LENGTH_SHORT).show();
                return;
            }

            // A non-empty protocol text from reloadIncident is posted to the user before the form
            // is filled.
            if (AppUtils.hasValue(protocolMessage)) {
                AppUtils.postItem(getActivity(), getResources().getString(R.string.protocol_to_handle), protocolMessage);

            }
            if (whatFragment != null) {
                whatFragment.showIncident(currentIncident);
            }

            // Re-applied here because reloadIncident has just reloaded the field settings and hide
            // flags.
            applyAutoHideSections();
            try {

                // The title gets the server incident id appended when there is one. A new incident
                // keeps the plain title.
                if (currentIncident != null && AppUtils.hasValue(currentIncident.incident_id)) {
                    setTitleText(getString(R.string.act_title_edit_incident) + currentIncident.incident_id);
                } else {
                    setTitleText(getString(R.string.act_title_edit_incident));
                }
            } catch (Exception e) {

            }

            if (whenFragment != null) {
                whenFragment.loadIncidentData(currentIncident);
            }
            // Rebuilds the location fragments from currentIncident.whereSectionDatas, removing the
            // previous ones first.
            loadWhereSections();
            if (whatSection != null) {
                whatSection.bindIncident(currentIncident);
            }

            // The notes section is always shown and expanded, whatever the field settings say.
            notesSection.setVisibility(View.VISIBLE);
            notesSection.expand();

            // Only data loaded after a refresh or broadcast rewrites the editor text. The flag is
            // cleared so that a later rebind keeps the user's edits.
            if (AppUtils.hasValue(currentIncident.notes_narrative) && needsReload) {

                advancedEditorFragment.setNotesText(currentIncident.notes_narrative);
                needsReload = false;
            }
            if (associatedPersonFragment != null) {
                associatedPersonFragment.loadPersons(currentIncident);

            }
            if (medicalDetailFragment != null) {
                medicalDetailFragment.loadDetails(currentIncident);

            }
            if (policeDetailFragment != null) {
                policeDetailFragment.loadDetails(currentIncident);

            }
            if (vehicleDetailFragment != null) {
                vehicleDetailFragment.restoreVehicles(currentIncident);

            }
            if (witnessDetailFragment != null) {
                witnessDetailFragment.loadWitnesses(currentIncident);

            }
            if (additionalDetailFragment != null) {
                additionalDetailFragment.restoreFields(currentIncident);
            }
            if (commentsFragment != null) {
                commentsFragment.loadComments(currentIncident);
            }

            // loadIncidentData swapped in a new attachments list, so a new adapter is created over
            // it. With no attachments the section is left as it was.
            if (attachments.size() > 0) {
                attachmentListView.setAdapter(createAttachmentAdapter());
                attachmentSection.setVisibility(View.VISIBLE);
                attachmentSection.expand();
                attachmentAdapter.notifyDataSetChanged();
            }

            // Removing the old custom field fragments and adding the new ones happen in one
            // transaction, so a rebind never shows both sets. commitAllowingStateLoss avoids an
            // exception if the state was already saved.
            if (customFieldHeaders != null && customFieldHeaders.size() > 0) {
                android.support.v4.app.FragmentTransaction ft = fragmentManager.beginTransaction();

                for (CustomFieldFragment old : customFieldFragments) {
                    ft.remove(old);
                }
                customFieldFragments.clear();
                for (CustFieldHeader header : customFieldHeaders) {
                    CustomFieldFragment frag = new CustomFieldFragmentImpl();
                    frag.bind(header, currentIncident);
                    customFieldFragments.add(frag);
                    ft.add(R.id.custom_field_sections, frag);
                }
                ft.commitAllowingStateLoss();
                customFieldSection.setVisibility(View.VISIBLE);
                customFieldSection.expand();
            } else {
                customFieldSection.setVisibility(View.GONE);
                customFieldSection.collapse();
            }
            // Comments show only when ADDIDETAIL_COMMENTS exists and is marked shown on device. If
            // the key is missing from the settings, the section is hidden as well.
            if ((fieldSettingsByName != null) && (fieldSettingsByName.containsKey("ADDIDETAIL_COMMENTS"))) {
                AFieldSetting commentsField = fieldSettingsByName.get("ADDIDETAIL_COMMENTS");
                if (!commentsField.isShowOnDevice()) {
                    commentsSection.setVisibility(View.GONE);
                    commentsSection.collapse();
                }
            } else {
                commentsSection.setVisibility(View.GONE);
                commentsSection.collapse();
            }

            // The type listener is attached last, after the what fragment has already shown the
            // incident.
            if (whatFragment != null) {
                whatFragment.setListener(whatListener);
            }

        }
    }

    /**
     * hides all field groups that are set not to be shown on the device.
     */
    private void applyAutoHideSections() {
        // Custom fields start collapsed here. bindIncidentToViews expands them again when there
        // are headers.
        customFieldSection.collapse();

        // Each call can only hide a section, never show one. The comments section shares the
        // ADDIDETAIL key with additional details but does not get the fallback check in
        // applySectionVisibility.
        applySectionVisibility("WHEN", WhenSection);
        applySectionVisibility("WHERE", whereSection);
        applySectionVisibility("INCIDENT_STATUS", incidentStatusSection);
        applySectionVisibility("ASSO_PERSON", associatedPersonSection);
        applySectionVisibility("MEDICAL", medicalSection);
        applySectionVisibility("POLICE", policeSection);
        applySectionVisibility("VEHICLE", vehicleSection);
        applySectionVisibility("WITNESS", witnessSection);
        applySectionVisibility("ADDIDETAIL", additionalDetailSection);
        applySectionVisibility("ADDIDETAIL", commentsSection);
        // The flags then choose expand or collapse for each section. A section already hidden
        // stays GONE whichever way it is toggled. The what section is only toggled here, never
        // hidden.
        if (autoHideSectionFlags != null) {
            toggleSection("WHAT", whatSectionController);
            toggleSection("WHEN", WhenSection);
            toggleSection("WHERE", whereSection);
            toggleSection("INCIDENT_STATUS", incidentStatusSection);
            toggleSection("ASSO_PERSON", associatedPersonSection);
            toggleSection("MEDICAL", medicalSection);
            toggleSection("POLICE", policeSection);
            toggleSection("VEHICLE", vehicleSection);
            toggleSection("WITNESS", witnessSection);
            toggleSection("ADDIDETAIL", additionalDetailSection);
            toggleSection("ADDIDETAIL", commentsSection);
        }

    }

    /**
     * Rebuilds the location fragments. The first data entry is shown without a header and each
     * later one with a header. With no data, one empty section without a header is added.
     */
    private void loadWhereSections() {
        // Old fragments are removed and the map is cleared, but whereFragmentCount is kept. For
        // example, two sections loaded twice get keys 0 and 1 the first time and 2 and 3 the
        // second.
        if (!whereFragmentsByIndex.isEmpty()) {
            android.support.v4.app.FragmentTransaction removeFt = getChildFragmentManager().beginTransaction();
            for (Fragment old : whereFragmentsByIndex.values()) {
                removeFt.remove(old);
            }
            removeFt.commitAllowingStateLoss();
            whereFragmentsByIndex.clear();
        }
        if (currentIncident.whereSectionDatas != null && currentIncident.whereSectionDatas.size() > 0) {

            android.support.v4.app.FragmentTransaction ft = getChildFragmentManager().beginTransaction();

            for (int i = 0; i < currentIncident.whereSectionDatas.size(); i++) {

                IncidentWhereFragment2 f = new LocationFragment();
                if (i == 0) {
                    f.setPositionWithData(whereFragmentCount, false, currentIncident.whereSectionDatas.get(i));
                } else {
                    f.setPositionWithData(whereFragmentCount, true, currentIncident.whereSectionDatas.get(i));
                }
                // Every location fragment uses the same tag, so they can only be told apart
                // through whereFragmentsByIndex.
                ft.add(R.id.where_container, f, "LocationFragment");
                whereFragmentsByIndex.put(whereFragmentCount, f);
                whereFragmentCount++;
            }

            ft.commitAllowingStateLoss();
        } else {
            addWhereSection(false, (AWhereSectionData) null);
        }

    }

    /**
     * Adds an extra empty location section with a header, keyed by the next counter value.
     */
    public void addNewWhereSection() {
        addWhereSection(true, (AWhereSectionData) null);
    }

    /**
     * Adds one location fragment and records it under the current counter. Null data sets only the
     * position and header; otherwise the data is passed along too.
     */
    private void addWhereSection(boolean showHeader, AWhereSectionData data) {

        android.support.v4.app.FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        IncidentWhereFragment2 f = new LocationFragment();
        if (data != null) {
            f.setPositionWithData(whereFragmentCount, showHeader, data);
        } else {
            f.setPosition(whereFragmentCount, showHeader);
        }
        ft.add(R.id.where_container, f, "LocationFragment");
        whereFragmentsByIndex.put(whereFragmentCount, f);
        whereFragmentCount++;
        ft.commitAllowingStateLoss();

    }

    /**
     * position is a map key, not a list index. A value of -1 or a key that is not present changes
     * nothing.
     */
    public void removeWhereSection(int position) {
        if (position != -1) {
            android.support.v4.app.FragmentTransaction ft = getChildFragmentManager().beginTransaction();

            if (whereFragmentsByIndex.containsKey(position)) {
                ft.remove(whereFragmentsByIndex.get(position));
                ft.commitAllowingStateLoss();
                whereFragmentsByIndex.remove(position);
            }
        }
    }

    /**
     * A missing key counts as false, so the section expands. For example, a flag of {"WHEN": true}
     * collapses only the when section.
     */
    private void toggleSection(String key, ExpandibleController controller) {
        if (autoHideSectionFlags.containsKey(key) && autoHideSectionFlags.get(key)) {
            controller.collapse();

        } else {
            controller.expand();

        }
    }

    /**
     * show incident data stored in db
     */
    public void reloadIncident() {
        // Runs in this order: the row and attachments load, then the protocol text, then the
        // settings, and the form is bound last.
        if (isAdded()) {
            loadIncidentData();

            protocolMessage = IncidentDbQueries.getProtocolDevice(incidentId);

            loadFieldSettings();
            bindIncidentToViews();
        }
    }

    /**
     * Replaces the hide flags, custom field headers and ADDIDETAIL settings with fresh database
     * reads.
     */
    private void loadFieldSettings() {
        autoHideSectionFlags = AFieldSetting.getAutoHideSectionFlags();
        customFieldHeaders = IncidentDbQueries.getCustFieldHeaders();
        fieldSettingsByName = AFieldSetting.getFieldSettingByType("ADDIDETAIL");
    }

    /**
     * loads incident data from db
     */
    private void loadIncidentData() {
        // Sets the static IncidentHelper state that later code reads. lastLoadedValue and
        // lastSyncValue tag new attachments, and incidentRowId picks the row that saveIncident
        // marks as final.
        IncidentHelper.appContext = getActivity();
        IncidentHelper.preferences = new PrefsStore(getActivity());
        // incidentLocalId must be numeric here, because it is parsed before the hasValue check
        // below.
        IncidentHelper.incidentRowId = Long.valueOf(incidentLocalId);
        IncidentHelper.lastSyncValue = IncidentHelper.getIncidentServerId(Long.parseLong(incidentLocalId));
        if (AppUtils.hasValue(incidentLocalId)) {
            incidentData = AIncidentData.getIncident(incidentLocalId);
            attachments = AttachmentEntity.getAttachments(Long.parseLong(incidentLocalId));
        }
        if (incidentData != null)
            IncidentHelper.lastLoadedValue = incidentData.device_incident_uniq_id;
        // The serialization clone gives a separate copy, so edits written into currentIncident
        // never change incidentData, and collectFormData can compare the two.
        currentIncident = org.apache.commons.lang3.SerializationUtils.clone(incidentData);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.media_menu, menu);
        // Settings that hold 0 for a media permission hide that capture item from the menu.
        if (settings.getImagePermission() == 0) {
            menu.findItem(R.id.image).setVisible(false);
        }
        if (settings.getAudioPermission() == 0) {
            menu.findItem(R.id.audio).setVisible(false);
        }
        if (settings.getVideoPermission() == 0) {
            menu.findItem(R.id.video).setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Dispatches menu actions. The audio action stores the recording path in capturedFilePath for
     * onActivityResult. save runs the validated save, and home goes back with a draft prompt. The
     * method returns false in every case.
     */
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
                capturedFilePath = recordAudio(getActivity());
                break;

            case R.id.save:
                try {
                    saveIncident();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case android.R.id.home:
                saveAndGoBack(null);
        }
        return false;
    }


    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // isNew is 1 when the incident has no server incident_id yet, and it is stored on every
        // attachment made below.
        int isNew = 0;
        if (currentIncident != null && TextUtils.isEmpty(currentIncident.incident_id)) {
            isNew = 1;
        }

        // A result for request code 11002 with RESULT_OK becomes an image attachment with media id
        // "-1", which later writes treat as new unsynced media.
        if (requestCode == 11002
                && resultCode == Activity.RESULT_OK && capturedFilePath != null) {
            AttachmentEntity a = AttachmentEntity.getAttachment("-1", capturedFilePath, "image",
                    IncidentHelper.lastLoadedValue, IncidentHelper.lastSyncValue,
                    incidentLocalId, "1",
                    "1", isNew, "", settings.getDeviceId(), settings.getDeviceName());
            a.orderValue = 1;
            addAttachment(a);
        }
        // A result for request code 11004 only counts when resultCode is 1000. It becomes an audio
        // attachment with orderValue 3.
        if (requestCode == 11004
                && resultCode == 1000 && capturedFilePath != null) {
            AttachmentEntity a = AttachmentEntity.getAttachment("-1", capturedFilePath, "audio",
                    IncidentHelper.lastLoadedValue, IncidentHelper.lastSyncValue,
                    incidentLocalId, "1",
                    "1", isNew, "", settings.getDeviceId(), settings.getDeviceName());
            a.orderValue = 3;
            addAttachment(a);

        }
        // For request code 11003 the returned Uri goes to VideoUploadTask, and onSuccess adds a
        // video attachment for the path it reports. isNew is copied into a final local so the
        // anonymous callback can read it.
        if (requestCode == 11003 && resultCode == Activity.RESULT_OK) {
            try {
                final int newIncidentFlag = isNew;
                VideoUploadTask videoUpload = new VideoUploadTask(getActivity(), data.getData(), new ResultCallback() {

                    @Override
                    public void onSuccess(String mediaPath, String quotedName) {

                        if (null != mediaPath) {
                            AttachmentEntity a = AttachmentEntity.getAttachment("-1", mediaPath, "video",
                                    IncidentHelper.lastLoadedValue, IncidentHelper.lastSyncValue,
                                    incidentLocalId, "1",
                                    "1", newIncidentFlag, "", settings.getDeviceId(), settings.getDeviceName());
                            a.orderValue = 1;
                            addAttachment(a);
                        }
                    }

                    // Video task failures are ignored, so no attachment is added.
                    @Override
                    public void onError(Exception e) {


                    }
                });
                videoUpload.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    private void refreshAttachmentAdapter() {
        try {
            attachmentAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * add an attachment item to the attachment list.
     */
    private void addAttachment(AttachmentEntity attachment) {
        // Skipped when the fragment has no activity. addAttachmentToList returns the list to keep,
        // so the adapter is rebuilt over it.
        if (getActivity() != null) {
            attachmentSection.setVisibility(View.VISIBLE);
            attachmentSection.expand();
            attachments = AttachmentEntity.addAttachmentToList(attachments, attachment);
            attachmentListView.setAdapter(createAttachmentAdapter());

            attachmentsChanged = true;
            attachmentAdapter.notifyDataSetChanged();
            // One second later, if the fragment is still attached, the scroll view is moved to the
            // bottom so that the new attachment is visible.
            attachmentSection.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (isAdded()) {
                        ((ScrollView) getActivity().findViewById(R.id.parrent_scroll)).fullScroll(View.FOCUS_DOWN);
                    }
                }
            }, 1000);
        }
    }

    private void checkDownloadTemplates() {
        // If any of the four lookup tables is empty, a loading dialog is shown and the template
        // refresh service starts. incidentUpdatedReceiver closes the dialog.
        if (AppUtils.isTableEmpty("locationTable") || AppUtils.isTableEmpty("section")
                || AppUtils.isTableEmpty("department")
                || AppUtils.isTableEmpty("incidentType")) {
            downloadDialog = new LoadingDialog(getActivity(), getString(R.string.label_downloading_data));
            downloadDialog.show();
            Intent i = new Intent(getActivity(), ServiceRefreshTemplateData.class);
            getActivity().startService(i);
        }
    }

    @Override
    public void onDestroy() {
        // Everything is inside one try block, so a failure while unregistering cannot stop the
        // fragment from being destroyed. The session is cleared and the cleanup helper runs as
        // well.
        try {
            super.onDestroy();
            broadcastManager.unregisterReceiver(incidentUpdatedReceiver);
            if (mediaUnsyncReceiver != null) {
                getActivity().unregisterReceiver(mediaUnsyncReceiver);
            }
            if (incidentIdUnsyncReceiver != null) {
                getActivity().unregisterReceiver(incidentIdUnsyncReceiver);
            }

            AppSession session = sessionManager;
            AppSession.clearSession();
            CleanupHelper.cleanup();

            if (savingDialog != null && savingDialog.isShowing()) {
                savingDialog.dismiss();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (saveDraftTask != null) {
            saveDraftTask.dismissIfShowing();
        }
        if (progressTaskDialog != null) {
            progressTaskDialog.dismissIfShowing();
        }

    }

    /**
     * Copies the UI state into currentIncident and returns true when it differs from incidentData
     * or attachments changed. Any exception returns false, which callers treat as no edits. When
     * detached, no fields are collected but the comparison still runs.
     */
    public boolean collectFormData() {
        try {
            if (isAdded()) {
                currentIncident.notes_narrative = advancedEditorFragment.getNotesText();
                // The disclaimer always comes from the loaded snapshot, so it never counts as an
                // edit.
                currentIncident.notepad_disclaimer = incidentData.notepad_disclaimer;
                if (whenFragment != null) {
                    whenFragment.fillIncidentData(currentIncident);
                }
                if (whatFragment != null) {
                    whatFragment.copySelectionsTo(currentIncident);
                    // When the type is unchanged and is not "-1", the loaded fan_conduct_related
                    // value is restored. For example, a type changed from A to B keeps whatever
                    // copySelectionsTo wrote.
                    if (!TextUtils.equals(currentIncident.incident_type, "-1") &&
                            TextUtils.equals(incidentData.incident_type, currentIncident.incident_type))
                        currentIncident.fan_conduct_related = incidentData.fan_conduct_related;
                }
                if (whenFragment != null) {
                    whenFragment.fillIncidentData(currentIncident);
                }

                if (whatFragment != null) {
                    whatFragment.copySelectionsTo(currentIncident);
                    if (!TextUtils.equals(currentIncident.incident_type, "-1") &&
                            TextUtils.equals(incidentData.incident_type, currentIncident.incident_type))
                        currentIncident.fan_conduct_related = incidentData.fan_conduct_related;
                }
                // The location list is cleared and rebuilt in key order, so keys 2, 3 and 5 are
                // written in that order whatever the Hashtable's iteration order is.
                List<Integer> orderedKeys = Collections.list(whereFragmentsByIndex.keys());

                Collections.sort(orderedKeys);
                currentIncident.whereSectionDatas.clear();
                for (int index : orderedKeys) {
                    // Fragments of type IncidentWhereFragment2 save through saveWhereSection. Any
                    // other fragment is cast to IncidentWhereFragment.
                    if (whereFragmentsByIndex.get(index) instanceof IncidentWhereFragment2) {
                        ((IncidentWhereFragment2) whereFragmentsByIndex.get(index)).saveWhereSection(currentIncident);
                    } else {
                        ((IncidentWhereFragment) whereFragmentsByIndex.get(index)).populateWhereSections(currentIncident);
                    }
                }

                if (whatSection != null) {
                    whatSection.fillIncident(currentIncident);

                }

                if (associatedPersonFragment != null) {
                    associatedPersonFragment.copyPersonsInto(currentIncident);

                }
                if (medicalDetailFragment != null) {
                    medicalDetailFragment.saveDetails(currentIncident);

                }
                if (policeDetailFragment != null) {
                    policeDetailFragment.saveDetails(currentIncident);

                }
                if (vehicleDetailFragment != null) {
                    vehicleDetailFragment.saveVehicles(currentIncident);

                }
                if (witnessDetailFragment != null) {
                    witnessDetailFragment.copyWitnessesTo(currentIncident);

                }
                if (customFieldFragments != null && customFieldFragments.size() > 0) {

                    for (CustomFieldFragment fragment : customFieldFragments) {
                        fragment.refreshFieldValues(currentIncident);

                    }

                }
                if (additionalDetailFragment != null) {
                    additionalDetailFragment.collectFields(currentIncident);
                }

                if (commentsFragment != null) {
                    commentsFragment.saveComments(currentIncident);
                }
            }
            // Uses AIncidentData.equals to compare the edited copy with the loaded snapshot.
            if (!incidentData.equals(currentIncident) || attachmentsChanged) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;

    }

    /**
     * Starts the final-save object from the identity and metadata fields of the loaded row only.
     * The section data is added later by the validating calls in saveIncident. The updater is the
     * current device user.
     */
    private void copyIncidentToDraft() {
        draftIncidentData = new AIncidentData();
        draftIncidentData._id = incidentData._id;
        draftIncidentData.id = incidentData.id;
        draftIncidentData.facility_id = incidentData.facility_id;
        draftIncidentData.incident_id = incidentData.incident_id;
        draftIncidentData.eventMode = incidentData.eventMode;
        draftIncidentData.eventId = incidentData.eventId;
        draftIncidentData.events = incidentData.events;
        draftIncidentData.created_from = incidentData.created_from;
        draftIncidentData.createdby_id = incidentData.createdby_id;
        draftIncidentData.approved = incidentData.approved;
        draftIncidentData.device_incident_uniq_id = incidentData.device_incident_uniq_id;
        draftIncidentData.strike = incidentData.strike;
        draftIncidentData.inc_priority = incidentData.inc_priority;
        draftIncidentData.eventMarkerId = incidentData.eventMarkerId;
        draftIncidentData.eventMarkerName = incidentData.eventMarkerName;
        draftIncidentData.last_updated_on = incidentData.last_updated_on;
        draftIncidentData.person_reporting = incidentData.person_reporting;
        draftIncidentData.updated_by_id = settings.getDeviceId();
        draftIncidentData.updated_by = settings.getDeviceName();
        // A saved copy (2) keeps its value, and any other value becomes 0, so a draft loaded with
        // 1 is saved as final.
        if (incidentData.is_draft == 2) {
            draftIncidentData.is_draft = incidentData.is_draft;
        } else {
            draftIncidentData.is_draft = 0;
        }
        isDraftFromDb = incidentData.is_draft == 1;
        draftIncidentData.fan_conduct_related = incidentData.fan_conduct_related;
    }

    /**
     * Validates every section into draftIncidentData and stops at the first failure, returning
     * false before anything is written. After that it finishes any draft bookkeeping, saves with
     * finalSave true, and navigates.
     */
    public boolean saveIncident() {
        copyIncidentToDraft();
        String notes = advancedEditorFragment.getNotesText();
        draftIncidentData.notes_narrative = notes;
        draftIncidentData.notes_narrative = advancedEditorFragment.getNotesText();
        draftIncidentData.notepad_disclaimer = incidentData.notepad_disclaimer;

        if (whenFragment != null && !whenFragment.validateAndFill(draftIncidentData)) {
            return false;
        }


        // validateAndFill writes the type into the draft. When it matches the loaded type, the
        // loaded fan_conduct_related value is kept.
        if (whatFragment != null) {
            if (!whatFragment.validateAndFill(draftIncidentData)) {
                return false;
            } else if (TextUtils.equals(incidentData.incident_type, draftIncidentData.incident_type)) {
                draftIncidentData.fan_conduct_related = incidentData.fan_conduct_related;
            }
        }
        List<Integer> orderKeys = Collections.list(whereFragmentsByIndex.keys());
        Collections.sort(orderKeys);
        for (int index : orderKeys) {
            if (whereFragmentsByIndex.get(index) instanceof IncidentWhereFragment2) {
                if (!((IncidentWhereFragment2) whereFragmentsByIndex.get(index)).validateForm(draftIncidentData)) {
                    return false;
                }
            } else {
                if (!((IncidentWhereFragment) whereFragmentsByIndex.get(index)).validate(draftIncidentData)) {
                    return false;
                }
            }

        }
        if (whatSection != null && !whatSection.validate(draftIncidentData)) {
            return false;
        }
        // Persons, medical, police, vehicle and witness data are validated only when the loaded
        // row is a draft (is_draft 1). Otherwise they are copied into the draft without
        // validation.
        if (associatedPersonFragment != null) {
            if (incidentData.is_draft == 1 && !associatedPersonFragment.validatePersons()) {
                return false;
            }
            associatedPersonFragment.copyPersonsInto(draftIncidentData);
        }
        if (medicalDetailFragment != null) {
            if (incidentData.is_draft == 1 && !medicalDetailFragment.validate()) {
                return false;
            }
            medicalDetailFragment.saveDetails(draftIncidentData);

        }
        if (policeDetailFragment != null) {
            if (incidentData.is_draft == 1 && !policeDetailFragment.validate()) {
                return false;
            }
            policeDetailFragment.saveDetails(draftIncidentData);

        }
        if (vehicleDetailFragment != null) {
            if (incidentData.is_draft == 1 && !vehicleDetailFragment.validateVehicles()) {
                return false;
            }
            vehicleDetailFragment.saveVehicles(draftIncidentData);

        }
        if (witnessDetailFragment != null) {
            if (incidentData.is_draft == 1 && !witnessDetailFragment.validateWitnesses()) {
                return false;
            }
            witnessDetailFragment.copyWitnessesTo(draftIncidentData);

        }
        if (customFieldFragments != null && customFieldFragments.size() > 0) {
            // Custom values start as a clone of the loaded values, so the fragments edit a
            // separate list. Any fragment that returns false aborts the save.
            draftIncidentData.customFieldValue = org.apache.commons.lang3.SerializationUtils.clone(incidentData.customFieldValue);
            for (CustomFieldFragment fragment : customFieldFragments) {
                if (!fragment.collectFieldValues(draftIncidentData)) {
                    return false;
                }
            }
        }

        if (additionalDetailFragment != null && !additionalDetailFragment.validateFields(draftIncidentData)) {
            return false;
        }

        if (commentsFragment != null && !commentsFragment.validateComments(draftIncidentData)) {
            return false;
        }
        // An edited draft: remove the saved copy (is_draft=2) so only the main data stays in the db
        if (incidentData.is_draft == 1 && !TextUtils.isEmpty(incidentData.id)) {

            // Inside one transaction the saved copy's _id is found and its incidents row is
            // deleted. Its media attribution moves to the matching media of the draft row, its
            // media and mapping rows are removed, and the current row and its media are marked
            // is_draft 0.
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            db.beginTransaction();
            String query = "select _id from incidents where id=? AND is_draft='2'";
            String savedIncidentId = "";
            Cursor cr = db.rawQuery(query, new String[]{incidentData.id});
            // Only the first matching copy's _id is used.
            if (cr.moveToFirst()) {
                savedIncidentId = cr.getString(0);
            }
            cr.close();
            db.delete("incidents", "id=? AND is_draft=2", new String[]{incidentData.id});
            if (!TextUtils.isEmpty(savedIncidentId)) {

                Cursor savedAttachment = db.rawQuery("select attachment, created_by_id, created_by from incidentMedia where incident_map_id=?",
                        new String[]{savedIncidentId});
                if (savedAttachment.moveToFirst()) {
                    do {
                        String savedInciMediaName = savedAttachment.getString(savedAttachment.getColumnIndex("attachment"));
                        // Each name is kept both as is and SQL-quoted, with single quotes doubled.
                        // For example, O'Neil.jpg becomes 'O''Neil.jpg' in the NOT IN list below.
                        originalMediaNames.add(savedInciMediaName);
                        savedMediaQuoted.add("'" + String.valueOf(savedInciMediaName).replace("'", "''") + "'");
                        savedInciMediaName = savedAttachment.getString(savedAttachment.getColumnIndex("attachment"));
                        String incidCreatedById = savedAttachment.getString(savedAttachment.getColumnIndex("created_by_id"));
                        String incidCreatedBy = savedAttachment.getString(savedAttachment.getColumnIndex("created_by"));
                        ContentValues val = new ContentValues();
                        val.put("created_by_id", incidCreatedById);
                        val.put("created_by", incidCreatedBy);
                        // Copies the creator columns from the copy's media row to the draft row's
                        // media row with the same attachment name.
                        db.update("incidentMedia", val, "incident_map_id=" + draftIncidentData._id
                                + " AND attachment='" + String.valueOf(savedInciMediaName).replace("'", "''") + "'", null);
                    } while (savedAttachment.moveToNext());
                }
                savedAttachment.close();
                db.delete("incidentMedia", "incident_map_id=?", new String[]{savedIncidentId});
            }

            // delete the mapping rows of the removed copy
            new AIncident().deleteMappingData(savedIncidentId);


            // incidentRowId was set by loadIncidentData, or by saveAsDraft when it inserted a
            // draft row.
            ContentValues updateDraftVal = new ContentValues();
            updateDraftVal.put("is_draft", 0);
            db.update("incidents", updateDraftVal, "_id=" + IncidentHelper.incidentRowId, null);
            db.update("incidentMedia", updateDraftVal, "incident_map_id=" + IncidentHelper.incidentRowId, null);
            db.setTransactionSuccessful();
            db.endTransaction();
            DatabaseManager.getInstance().closeDatabase();

        }
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.beginTransaction();
        // media not taken from the saved copy is attributed to the current device user
        ContentValues val = new ContentValues();
        val.put("created_by_id", settings.getDeviceId());
        val.put("created_by", settings.getDeviceName());
        // Only media with is_syn=1 are reattributed. With no names collected the list is empty,
        // which SQLite accepts, and NOT IN () then matches every such row.
        db.update("incidentMedia", val, "incident_map_id=" + draftIncidentData._id
                + " and is_syn=1 AND attachment NOT IN (" + TextUtils.join(",", savedMediaQuoted) + ")", null);
        db.setTransactionSuccessful();
        db.endTransaction();
        DatabaseManager.getInstance().closeDatabase();

        // For a row loaded as draft or saved copy, the creator becomes the current device user.
        if (incidentData.is_draft != 0) {
            draftIncidentData.createdby_id = settings.getDeviceId();
            draftIncidentData.createdby_name = settings.getDeviceName();
        }
        boolean saved = saveIncidentToDb(draftIncidentData, true);
        // Sent whether or not the save worked, so that listeners refresh their incident lists.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("incident_updated"));


        // After a successful write the keyboard is hidden and the save-task broadcast goes out.
        // Then the app either navigates with the success toast or shows a toast and finishes the
        // activity.
        if (saved) {
            new AppUtils().hideKeyboard(getActivity());
            Intent broad = new Intent();
            broad.setAction("com.iss.action.START_INCIDENT_SAVE_TASK");
            getActivity().sendBroadcast(broad);
            if (AppHelper.isAppReady(context)) {
                saveIncidentWithResult(true);
            } else {
                Toast.makeText(context, context.getString(R.string.toast_msg_incident_updated_successfully), Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
        }
        return saved;
    }

    /**
     * Saves the incident as a draft without validation.
     **/
    private void saveAsDraft() {
        // A synced final row (has incident_id, is_draft 0) and its media are marked 2 to keep them
        // as the saved copy before a separate draft row is inserted.
        if (!TextUtils.isEmpty(incidentData.incident_id) && incidentData.is_draft == 0) {

            ContentValues val = new ContentValues();
            val.put("is_draft", 2);
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            db.update("incidents", val, "_id=" + incidentData._id, null);
            db.update("incidentMedia", val, "incident_map_id=" + incidentData._id, null);
            DatabaseManager.getInstance().closeDatabase();
        }

        // The edited data is inserted as a new is_draft 1 row, and the current attachments are
        // copied to it as draft media rows.
        if (!TextUtils.isEmpty(incidentData.incident_id) && incidentData.is_draft == 0) {
            currentIncident.is_draft = 1;
            long draftRowId = currentIncident.saveIncident(currentIncident);
            saveMediaRows(draftRowId, "", currentIncident.id, incidentData._id);
            // Later saves update this draft row instead of inserting another one.
            currentIncident._id = String.valueOf(draftRowId);
            // The static row id is moved too, so a later final save clears the draft flag on the
            // new row.
            IncidentHelper.incidentRowId = draftRowId;
            // The snapshot becomes the saved draft, so later change checks compare against it.
            incidentData = org.apache.commons.lang3.SerializationUtils.clone(currentIncident);
        } else if (incidentData.is_draft == 1) {
            // A row that is already a draft is updated in place without the final-save deletes.
            saveIncidentToDb(currentIncident, false);
        } else if (TextUtils.isEmpty(incidentData.incident_id) && incidentData.is_draft == 0) {
            // An unsynced final row becomes a draft in place. A loaded row with is_draft 2 matches
            // none of these branches, so nothing is written.
            currentIncident.is_draft = 1;
            saveIncidentToDb(currentIncident, false);
        }


        // Sent after every draft attempt so that incident lists refresh.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("incident_updated"));
    }

    /**
     * saves the given incident along with media to database.
     *
     * @param finalSave true when saving the edited incident, false when saving it as a draft
     */
    public boolean saveIncidentToDb(AIncidentData data, boolean finalSave) {
        // All writes share one transaction. Any exception returns false, and the finally block
        // ends the transaction without marking it successful, so the writes roll back.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.beginTransaction();
        try {

            db.update("incidents", data.getContentvalues(), "_id=" + data._id, null);

            // Location rows are replaced only when the list is non-empty. An empty or null list
            // leaves the stored rows.
            if (data.whereSectionDatas != null && data.whereSectionDatas.size() > 0) {
                db.delete("LocationMap", "incident_no=" + data._id, null);
                for (AWhereSectionData section : data.whereSectionDatas) {
                    section.incident_no = "" + data._id;
                    db.insert("LocationMap", null, section.getContentValue());
                }
            }

            // Resolutions are always deleted, so an empty list clears them.
            db.delete("IncidentResolutions", "incident_no=" + data._id, null);

            if (data.resolutions != null && data.resolutions.size() > 0) {

                for (ResolutionEntity entity : data.resolutions) {
                    db.insert("IncidentResolutions", null, entity.getContentValue("" + data._id));
                }
            }

            // Which old person rows are deleted depends on the row state. A draft, or a row
            // without a server id, loses its rows with incident_no equal to _id. A final save of a
            // copy (2) with a server id deletes rows with incident_no 0. Other final rows with a
            // server id lose every row for that incident_id. A draft save of a non-draft row
            // deletes the incident_no 0 rows.
            if (data.associatedPersonDatas != null) {
                if (data.is_draft == 1 || !AppUtils.hasValue(data.id)) {
                    db.delete("associated_field_detail", "incident_no=?", new String[]{data._id});
                }

                if (data.is_draft == 1 || !AppUtils.hasValue(data.id)) {
                    db.delete("asso_person_map", "incident_no=?", new String[]{data._id});
                }

                if (finalSave) {
                    if (data.is_draft == 2 && AppUtils.hasValue(data.id)) {
                        db.delete("associated_field_detail", "incident_id=? and incident_no=?", new String[]{data.id, "0"});

                    } else if (data.is_draft != 1 && AppUtils.hasValue(data.id)) {
                        db.delete("associated_field_detail", "incident_id=?", new String[]{data.id});

                    }

                    if (data.is_draft == 2 && AppUtils.hasValue(data.id)) {
                        db.delete("asso_person_map", "incident_id=? and incident_no=?", new String[]{data.id, "0"});

                    } else if (data.is_draft != 1 && AppUtils.hasValue(data.id)) {

                        db.delete("asso_person_map", "incident_id=?", new String[]{data.id});
                    }
                } else {
                    if (data.is_draft != 1 && AppUtils.hasValue(data.id)) {
                        db.delete("associated_field_detail", "incident_id=? and incident_no=?", new String[]{data.id, "0"});

                    }

                    if (data.is_draft != 1 && AppUtils.hasValue(data.id)) {
                        db.delete("asso_person_map", "incident_id=? and incident_no=?", new String[]{data.id, "0"});

                    }
                }

                for (AssociatedPersionEntity entity : data.associatedPersonDatas) {
                    String associatedAssocSvId;
                    String[] values;
                    // A final save of a row loaded as a draft first removes the non-draft person
                    // rows for the same assoc_id, together with their resolutions and tickets. An
                    // empty assoc_id is looked up as "-1".
                    if (isDraftFromDb && finalSave) {
                        String assoc_id;
                        assoc_id = TextUtils.isEmpty(entity.assoc_id) ? "-1" : entity.assoc_id;
                        String associatedDBid = "";
                        // GROUP_CONCAT returns the matching ids as one comma-separated string.
                        // When there are none, the quoted literal is used so that the IN list is
                        // never empty.
                        Cursor getAssociatedDataId = db.rawQuery("SELECT GROUP_CONCAT(_id,\",\") AS asso_db_id from associated_field_data WHERE assoc_id=? AND is_draft=0",
                                new String[]{assoc_id});
                        if (getAssociatedDataId.moveToFirst()) {
                            associatedDBid = getAssociatedDataId.getString(getAssociatedDataId.getColumnIndex("asso_db_id"));
                        }
                        getAssociatedDataId.close();
                        String ASSOC_DB_IDS = "";
                        ASSOC_DB_IDS = TextUtils.isEmpty(associatedDBid) ? "'#EXAMPLE#'" : associatedDBid;

                        db.delete("asso_resolution", " associated_db_id IN (" + ASSOC_DB_IDS + ")", null);
                        db.delete("asso_ticket_detail", " associated_db_id IN (" + ASSOC_DB_IDS + ")", null);

                        associatedAssocSvId = assoc_id;
                        values = new String[]{associatedAssocSvId, "0"};
                        db.delete("associated_field_data", "assoc_id=? and is_draft=?", values);

                    }

                    // A person with a local id is updated, and its draft flag follows the row (0
                    // or 1). A new person is inserted, and the returned id becomes its local id
                    // for the links below.
                    if (AppUtils.hasValue(entity.assoc_local_id)) {
                        String[] args = new String[]{entity.assoc_local_id};
                        if (data.is_draft == 0) {
                            entity.draft = 0;
                        }
                        if (data.is_draft == 1) {
                            entity.draft = 1;
                        }
                        db.update("associated_field_data", entity.getContentValues(), "_id=?", args);

                    } else {
                        if (data.is_draft == 1) {
                            entity.draft = 1;
                        }
                        entity.assoc_local_id = "" + db.insert("associated_field_data", null, entity.getContentValues());
                    }
                    // non-draft incidents that have a server id keep their rows with incident_no 0
                    if (data.is_draft != 1 && AppUtils.hasValue(data.id)) {
                        entity.detailEntity.incident_no = "0";
                    } else {
                        entity.detailEntity.incident_no = "" + data._id;
                    }
                    if (data.is_draft != 1 && AppUtils.hasValue(data.id)) {
                        entity.mAssociatedPersonMap.incident_no = "0";
                    } else {
                        entity.mAssociatedPersonMap.incident_no = "" + data._id;
                    }
                    if (data.is_draft != 1 && AppUtils.hasValue(data.id)) {
                        entity.resolution.incident_no = "0";
                    } else {
                        entity.resolution.incident_no = "" + data._id;
                    }
                    // The detail, map and ticket rows point at the person's local id, and the
                    // detail, map and resolution carry the incident's server id.
                    entity.detailEntity.associated_db_id = entity.assoc_local_id;
                    entity.detailEntity.incident_id = data.id;
                    entity.mAssociatedPersonMap.associated_db_id = entity.assoc_local_id;
                    entity.mAssociatedPersonMap.incident_id = data.id;
                    entity.resolution.incident_id = data.id;
                    entity.ticketDetail.associated_db_id = entity.assoc_local_id;

                    db.insert("associated_field_detail", null, entity.detailEntity.getContentValues());
                    // AppUtils.hasValidDate on the ticket _id picks between updating that ticket
                    // and inserting a new one. For an insert, the new ticket id goes into the
                    // person map before the map row is written.
                    if (AppUtils.hasValidDate(entity.ticketDetail._id)) {
                        String[] PIDargs = new String[]{entity.ticketDetail._id};
                        db.update("asso_ticket_detail", entity.ticketDetail.getContentValues(), "_id=?", PIDargs);
                    } else {
                        long t_id = db.insert("asso_ticket_detail", null, entity.ticketDetail.getContentValues());
                        entity.mAssociatedPersonMap.asso_person_ticket_id_local = String.valueOf(t_id);
                    }

                    db.insert("asso_person_map", null, entity.mAssociatedPersonMap.getContentValues());

                    // A resolution without a server id that is not yet linked to this local id is
                    // inserted. Otherwise the row keyed by the person's local id is updated.
                    if (!AppUtils.hasValidDate(entity.resolution.assoc_person_resolution_id) &&
                            !entity.assoc_local_id.equalsIgnoreCase(entity.resolution.associated_db_id)) {
                        entity.resolution.associated_db_id = entity.assoc_local_id;
                        db.insert("asso_resolution", null, entity.resolution.getContentValues());
                    } else {
                        entity.resolution.associated_db_id = entity.assoc_local_id;
                        String[] args = new String[]{entity.assoc_local_id};
                        db.update("asso_resolution", entity.resolution.getContentValues(), "associated_db_id=?", args);
                    }


                }
            }


            // Medical, police, vehicle and witness rows are replaced as a whole when their list is
            // non-null, and each new row id is stored back on its entity. A null list leaves the
            // stored rows, while an empty list deletes them all.
            if (data.medicalDetailsData != null) {
                db.delete("medical_field_data", "incident_no=" + data._id, null);
                for (MedicalDetailEntity entity : data.medicalDetailsData) {
                    entity.incident_no = "" + data._id;
                    entity.medical_local_id = "" + db.insert("medical_field_data", null, entity.getContentValues());
                }
            }

            if (data.policeDetailsData != null) {
                db.delete("police_field_data", "incident_no=" + data._id, null);
                for (PolicePersonEntity entity : data.policeDetailsData) {
                    entity.incident_no = "" + data._id;
                    entity.police_local_id = "" + db.insert("police_field_data", null, entity.getContentValues());
                }
            }


            if (data.vehicleDetailsData != null) {
                db.delete("vehicle_detail", "incident_no=" + data._id, null);
                for (VehicleDetailEntity entity : data.vehicleDetailsData) {
                    entity.incident_no = "" + data._id;
                    entity.vehicle_local_id = "" + db.insert("vehicle_detail", null, entity.getContentValues());
                }
            }
            if (data.witneesDetailsData != null) {
                db.delete("witness_detail", "incident_no=" + data._id, null);
                for (WitnessDetailEntity entity : data.witneesDetailsData) {
                    entity.incident_no = "" + data._id;
                    entity.witness_local_id = "" + db.insert("witness_detail", null, entity.getContentValues());
                }
            }
            // New comments (_id 0) are inserted and the others updated, and every id is collected.
            // For example, ids 4 and 7 give a filter of NOT IN(literal,4,7), and every other
            // comment of the incident is flagged is_deleted 1 with is_sign_sync 0.
            if (data.comments != null) {
                StringBuilder COMMENT_OLD_IDS = new StringBuilder();
                COMMENT_OLD_IDS.append("'#EXAMPLE#'");
                for (AComments entity : data.comments) {
                    entity.setIncidentLocalId(Long.parseLong(data._id));
                    if (entity._id == 0) {
                        entity._id = entity.insertIntoDb();
                    } else {
                        entity.updateIntoDb();
                    }
                    COMMENT_OLD_IDS.append("," + entity._id);
                }
                // comments no longer in the list are flagged as deleted
                String oldCommentsFilters = "incident_no=" + data._id + " AND _id NOT IN(" + COMMENT_OLD_IDS.toString() + ")";
                ContentValues updateIsDeletedComment = new ContentValues();
                updateIsDeletedComment.put("is_deleted", 1);
                updateIsDeletedComment.put("is_sign_sync", 0);
                db.update("inc_comments", updateIsDeletedComment, oldCommentsFilters, null);
            }

            // Custom values are replaced only when the list is non-empty, and the incident number
            // is quoted as text in the filter.
            if (data.customFieldValue != null && data.customFieldValue.size() > 0) {
                String query = "incident_no=";
                db.delete("custom_field_value", query + "'" + data._id + "'", null);
                for (ACustomFieldValue val : data.customFieldValue) {
                    val.incident_no = "" + data._id;
                    val._id = "" + db.insert("custom_field_value", null, val.getContentValues());
                }
            }

            // The flag is cleared before the write. A final save deletes all media rows for the
            // incident and rewrites them from the list after the sync numbers are applied. A draft
            // save relinks and saves the list through AttachmentEntity.
            if (attachmentsChanged) {
                attachmentsChanged = false;

                if (finalSave) {
                    db.delete("incidentMedia", "incident_map_id=" + data._id, null);
                    updateSyncedMediaNumbers();
                    saveAttachmentsToDb(attachments);
                } else {
                    saveMediaForIncident(Long.valueOf(data._id), data.device_incident_uniq_id);
                }
            }

            db.setTransactionSuccessful();
            db.endTransaction();
            // Runs after the commit, so it sees the media rows just written.
            AttachmentEntity.updateAttachments(Long.parseLong(data._id));
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            // Ends a transaction that an exception left open, before the database is closed.
            if (db.inTransaction()) {
                db.endTransaction();
            }
            DatabaseManager.getInstance().closeDatabase();
        }


        return true;
    }


    // adds all media of this incident as draft media rows
    private void saveMediaRows(long _id, String deviceIncidentUniqId, String id, String existingIncidentId) {
        // Writes without a transaction. Each attachment becomes an is_draft 1 media row linked to
        // the new draft row _id and to the server incident id.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            updateSyncedMediaNumbers();
            for (int i = 0; i < attachments.size(); i++) {
                ContentValues val = new ContentValues();
                val.put("attachment_type", attachments.get(i).getType());
                val.put("server_media_id", " ");
                val.put("attachment", attachments.get(i).getName());
                val.put("attachment_original_name", attachments.get(i).getOriginalName());
                val.put("incident_no", id);
                val.put("device_incident_uniq_id", deviceIncidentUniqId);
                val.put("incident_map_id", _id);
                // Media id "-1" marks media added on this screen, which is stored as new and
                // unsynced. Other media keep their own sync and new flags.
                if (TextUtils.equals(attachments.get(i).getMediaId(), "-1")) {
                    val.put("is_syn", "1");
                    val.put("is_new", "1");
                } else {
                    val.put("is_syn", attachments.get(i).getIs_sync());
                    val.put("is_new", attachments.get(i).getIs_new());
                }
                val.put("is_deleted", "0");
                val.put("is_updated", "0");
                val.put("is_created", attachments.get(i).getIsCreated());
                val.put("created_by_id", attachments.get(i).getCreatedById());
                val.put("created_by", attachments.get(i).getCreatedBy());
                val.put("is_draft", 1);
                db.insert("incidentMedia", null, val);
            }
            // With no attachments, the media rows of existingIncidentId that are marked deleted
            // but not updated are copied to the draft row, so that the deletions carry over. Their
            // flags are kept.
            if (attachments.isEmpty()) {
                try {
                    Cursor savedAttachment = db.rawQuery("select * from incidentMedia where is_deleted=1 AND is_updated=0 AND incident_map_id="
                            + existingIncidentId, null);
                    if (savedAttachment.moveToFirst()) {
                        do {
                            ContentValues val = new ContentValues();
                            val.put("attachment_type", savedAttachment.getString(savedAttachment.getColumnIndex("attachment_type")));
                            val.put("server_media_id", savedAttachment.getString(savedAttachment.getColumnIndex("server_media_id")));
                            val.put("attachment", savedAttachment.getString(savedAttachment.getColumnIndex("attachment")));
                            val.put("attachment_original_name", savedAttachment.getString(savedAttachment.getColumnIndex("attachment_original_name")));
                            val.put("incident_no", savedAttachment.getString(savedAttachment.getColumnIndex("incident_no")));
                            val.put("device_incident_uniq_id", deviceIncidentUniqId);
                            val.put("incident_map_id", _id);
                            val.put("is_syn", savedAttachment.getString(savedAttachment.getColumnIndex("is_syn")));
                            val.put("is_new", savedAttachment.getString(savedAttachment.getColumnIndex("is_new")));
                            val.put("is_deleted", savedAttachment.getString(savedAttachment.getColumnIndex("is_deleted")));
                            val.put("is_updated", savedAttachment.getString(savedAttachment.getColumnIndex("is_updated")));
                            val.put("is_draft", savedAttachment.getString(savedAttachment.getColumnIndex("is_draft")));
                            val.put("is_created", savedAttachment.getString(savedAttachment.getColumnIndex("is_created")));
                            db.insert("incidentMedia", null, val);
                        } while (savedAttachment.moveToNext());
                    }
                    savedAttachment.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }

    }

    /**
     * For each attachment whose media id was reported by mediaUnsyncReceiver, the sync flag is set
     * to 0. A blank incident number is filled with newIncidentNumber when one was received.
     */
    private void updateSyncedMediaNumbers() {
        if (!newMediaIds.isEmpty()) {
            for (int i = 0; i < attachments.size(); i++) {
                if (newMediaIds.contains(attachments.get(i).getMediaId())) {
                    if (!TextUtils.isEmpty(newIncidentNumber) && TextUtils.isEmpty(attachments.get(i).getIncidentNo())) {
                        attachments.get(i).setIncidentNo(newIncidentNumber);
                    }
                    attachments.get(i).setIs_sync(0);
                }
            }
        }
    }

    /**
     * Points every attachment at the given row and saves them. An empty list or a failure writes
     * nothing.
     */
    private void saveMediaForIncident(long incidentId, String deviceIncidentUniqId) {
        try {
            if (!attachments.isEmpty()) {
                AttachmentEntity.updateInciMapId(Long.toString(incidentId), attachments);
                AttachmentEntity.saveMedia(attachments);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        new AppUtils().hideKeyboard(getActivity());
        clearFocusedView();
    }

    /**
     * Clears focus from any view except the notes editor, after onPause has hidden the keyboard.
     */
    private void clearFocusedView() {
        try {
            View focusedView = getActivity().getCurrentFocus();
            if (focusedView != null && focusedView.getId() != R.id.editor) {
                focusedView.clearFocus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPreviewed(AttachmentEntity attachment) {
        // Replaces the entry found by equals with the previewed instance, then redraws the list.
        attachments.set(attachments.indexOf(attachment), attachment);
        refreshAttachmentAdapter();

    }

    @Override
    public void onDeleteRequested(AttachmentEntity attachment) {
        // The removed media id goes into the session's deleted list, and the list is refreshed
        // through AttachmentEntity. When the last attachment goes, the section is hidden.
        attachments.remove(attachment);
        attachmentsChanged = true;
        AppSession session = sessionManager;
        AppSession.deletedMediaIds.add(attachment.getMediaId());
        attachments = AttachmentEntity.getRefreshedDataList(attachments, attachment);
        attachmentListView.setAdapter(createAttachmentAdapter());
        attachmentAdapter.notifyDataSetChanged();

        if (attachments.size() == 0) {
            attachmentSection.setVisibility(View.GONE);
            attachmentSection.collapse();
        }

    }

    /**
     * Builds a new adapter over the current attachments object and stores it as attachmentAdapter
     * for later redraws.
     */
    private AttachmentAdapter createAttachmentAdapter() {
        attachmentAdapter = new AttachmentAdapter(getActivity(), attachments);
        return attachmentAdapter;
    }

    LinearListView.ItemClickCallback onAttachmentClick = new LinearListView.ItemClickCallback() {

        @Override
        public void onItemClick(LinearListView parent, View view, int position, long id) {

            // The type is compared without regard to case. Images open, audio and video play, and
            // any other type does nothing.
            if (attachments.get(position).getType().equalsIgnoreCase("image")) {
                mediaHelper.openAttachment(attachments.get(position));
            }
            if (attachments.get(position).getType().equalsIgnoreCase("audio")) {
                mediaHelper.playAudio(attachments.get(position));
            }
            if (attachments.get(position).getType().equalsIgnoreCase("video")) {
                mediaHelper.playVideo(attachments.get(position));
            }
        }
    };

    LinearListView.ItemLongClickCallback onAttachmentLongClick = new LinearListView.ItemLongClickCallback() {

        @Override
        public void onItemLongClick(LinearListView parent, View view, int position, long id) {
            // A long press asks for confirmation before deleting. A confirmed delete comes back
            // through onDeleteRequested.
            mediaHelper.confirmDelete(attachments.get(position), 1000);
        }
    };

    private void loadIncidentFromServer(String password) {
        IncidentHelper.appContext = getActivity();
        IncidentHelper.preferences = new PrefsStore(getActivity());
        // After the refresh stores the incident, the callback receives its local row id. The form
        // then reloads from the database with needsReload set, so the notes are written into the
        // editor.
        IncidentHelper.refreshIncident(password, new IncidentHelper.IncidentRefreshListener() {

            @Override
            public void onIncidentRefreshed(long incidentId) {
                incidentLocalId = String.valueOf(incidentId);
                needsReload = true;
                reloadIncident();
            }
        });
    }


    BroadcastReceiver incidentUpdatedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Dismissed here because a finished template download sends this action.
            if (downloadDialog != null) {
                downloadDialog.dismissSafely();
            }
            needsReload = true;
            reloadIncident();
        }
    };
    private BroadcastReceiver mediaUnsyncReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Collects every reported media id. They are applied to the attachments at save time
            // by updateSyncedMediaNumbers.
            String mediaId = intent.getStringExtra("DATA_ID");
            if (newMediaIds != null) {
                newMediaIds.add(mediaId);
            }
        }
    };
    private BroadcastReceiver incidentIdUnsyncReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String existingIncidentId = extras.getString("DATA_ID");
                // Only an update whose DATA_ID matches the loaded row's _id stores the new
                // incident number.
                if (existingIncidentId != null && incidentData != null && existingIncidentId.equals(incidentData._id)) {
                    newIncidentNumber = extras.getString("DATA_INCIDENT_NUMBER");
                }
            }


        }
    };

    @Override
    public boolean handleEvent(NavigationListener listener) {
        // Back handling from the host. It always returns true and goes through the same draft
        // prompt as the home button.
        super.handleEvent(listener);
        saveAndGoBack(listener);
        return true;
    }

    @Override
    public boolean dispatchEvent(NavigationListener callback) {
        // With edits, the draft prompt opens with isListener false. Without edits,
        // finishOrNavigate gets isListener false, so a non-null callback receives onDismiss.
        if (collectFormData()) {
            saveAsDraftOnBack(callback);
        } else {
            try {
                finishOrNavigate(false, false, callback, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    @Override
    public void onConnectionChanged() {
        // A connectivity change saves pending edits as a draft without asking.
        if (collectFormData()) {
            saveDraftInBackground(true);
        }
    }

    private void saveDraftInBackground(boolean isFromDrawer) {
        // The draft is written on a new thread, and the toast appears without waiting for it to
        // finish.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                saveAsDraft();
            }
        });
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
        // The toast shows now for drawer saves or outside the tablet dashboard. Otherwise the
        // dashboard is given the message to show later.
        if (isFromDrawer || !(getActivity() instanceof ActTabletDashboard)) {
            Toast.makeText(context, context.getString(R.string.toast_msg_incident_saved_as_draft), Toast.LENGTH_SHORT).show();
        } else {
            ((ActTabletDashboard) getActivity()).setPendingToastMessage(context.getString(R.string.toast_msg_incident_saved_as_draft));
        }
    }

    /**
     * Chooses where to go after a save prompt. For example, saveAndGoBack(null) on the dashboard
     * makes the activity the callback. Then, with back-stack entries and no network, only the
     * title is set; otherwise the incident list fragment opens. If the app is not ready, the
     * activity finishes instead.
     */
    private void finishOrNavigate(boolean isDraftSaved, final boolean isListener, NavigationListener callback, boolean isSaveAsDraft) {
        if (isSaveAsDraft)
            saveDraftInBackground(false);
        try {
            if (!AppHelper.isAppReady(getActivity())) {
                getActivity().finish();
            } else {
                if (isListener || callback == null) {
                    if (AppHelper.isAppReady(getActivity())) {
                        if (isDraftSaved) {
                            if (getActivity() instanceof ActTabletDashboard) {
                                ((ActTabletDashboard) getActivity()).setPendingToastMessage(context.getString(R.string.toast_msg_incident_updated_successfully));
                            }
                        }
                        if (callback == null && getActivity() instanceof ActTabletDashboard)
                            callback = (ActTabletDashboard) getActivity();

                        if (fragmentManager.getBackStackEntryCount() > 0 && !isNetworkAvailable()) {
                            callback.onTitleSet(DetailBackStackTag.class.getSimpleName());
                        } else {
                            callback.onFragmentSelected(new DispatchQueueUsherFragment(), R.id.linearLayoutTabletNavigationMyIncidents);
                        }
                    }
                } else {
                    // With isListener false and a callback, the caller decides what happens
                    // through onDismiss.
                    callback.onDismiss();
                }
            }
            // The saving dialog is closed on every path that did not throw.
            savingDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the section when field_settings has no row of that type that is shown on device and
     * not deleted. It never sets a section visible.
     */
    private void applySectionVisibility(String sectionName, ExpandibleController viewController) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            String query = "field_type=? AND show_on_device=? AND is_delete=?";
            String[] params = new String[]{sectionName, "YES", "0"};
            Cursor c = db.query(
                    "field_settings",
                    new String[]{"show_on_device"},
                    query, params, null, null, null);
            // the additional detail section also stays visible when the customer complaint field is shown
            if (sectionName.equals("ADDIDETAIL") && viewController.getContentViewID().equals(additionalDetailSection.getContentViewID()) && c.getCount() == 0) {
                c.close();
                query = "field_type=? AND field_name_key=? AND show_on_device=? AND is_delete=?";
                params = new String[]{"WHAT", "WHAT_CUSTOMER_COMPLAINT", "YES", "0"};
                Cursor cNew = db.query("field_settings", new String[]{"show_on_device"}, query, params, null, null, null);

                if (cNew.getCount() == 0) {
                    viewController.setVisibility(View.GONE);
                    cNew.close();
                } else {
                    cNew.close();
                }
            } else if (c.getCount() == 0) {
                viewController.setVisibility(View.GONE);
                c.close();
            } else {
                c.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }

    }

    @Override
    protected void onImageReady(String filePath, String originalName) {
        // Builds an image attachment for a file picked or captured through the base class. isNew
        // is 1 for an incident without a server id.
        int isNew = (currentIncident != null && TextUtils.isEmpty(currentIncident.incident_id)) ? 1 : 0;
        if (filePath != null) {
            AttachmentEntity a = AttachmentEntity.getAttachment("-1", filePath, "image",
                    IncidentHelper.lastLoadedValue, IncidentHelper.lastSyncValue,
                    incidentLocalId, "1",
                    "1", isNew, originalName, settings.getDeviceId(), settings.getDeviceName());
            a.orderValue = 1;
            addAttachment(a);
        }

    }

    @Override
    protected void onVideoReady(String filePath, String originalName) {
        // Same as onImageReady, but the attachment type is video.
        int isNew = (currentIncident != null && TextUtils.isEmpty(currentIncident.incident_id)) ? 1 : 0;
        if (filePath != null) {
            AttachmentEntity a = AttachmentEntity.getAttachment("-1", filePath, "video",
                    IncidentHelper.lastLoadedValue, IncidentHelper.lastSyncValue,
                    incidentLocalId, "1",
                    "1", isNew, originalName, settings.getDeviceId(), settings.getDeviceName());
            a.orderValue = 1;
            addAttachment(a);

        }
    }

    /**
     * Inserts or replaces one media row per attachment after marking each as updated. The
     * parameter hides the field of the same name.
     */
    public void saveAttachmentsToDb(List<AttachmentEntity> attachments) {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            try {

                for (int i = 0; i < attachments.size(); i++) {
                    attachments.get(i).setIs_updated(1);
                    // For synced media on a row loaded as draft or saved copy, names that are not
                    // among the saved copy's media are credited to the current device user. This
                    // runs only when such names were recorded.
                    if (attachments.get(i).getIs_sync() == 1 && incidentData.is_draft != 0) {
                        if (!originalMediaNames.isEmpty() && !originalMediaNames.contains(attachments.get(i).getName())) {
                            attachments.get(i).setCreatedById(settings.getDeviceId());
                            attachments.get(i).setCreatedBy(settings.getDeviceName());
                        }
                    }
                    db.replace("incidentMedia", null, buildAttachmentValues(attachments.get(i)));

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * builds the incident media table column values for this attachment entity.
     */
    public ContentValues buildAttachmentValues(AttachmentEntity attachmentEntity) {
        // Maps the entity's getters to the incidentMedia column names written by
        // saveAttachmentsToDb.
        ContentValues val = new ContentValues();
        val.put("attachment_type", attachmentEntity.getType());
        val.put("server_media_id", attachmentEntity.getServerMediaID());
        val.put("attachment", attachmentEntity.getName());
        val.put("attachment_original_name", attachmentEntity.getOriginalName());
        val.put("incident_no", attachmentEntity.getIncidentNo());
        val.put("device_incident_uniq_id", attachmentEntity.getDeviceInciUniqId());
        val.put("incident_map_id", attachmentEntity.getInciMapID());
        val.put("is_syn", attachmentEntity.getIs_sync());
        val.put("is_deleted", attachmentEntity.getIs_deleted());
        val.put("is_updated", attachmentEntity.getIs_updated());
        val.put("is_new", attachmentEntity.getIs_new());
        val.put("upload_status", attachmentEntity.getUploadStatus());
        val.put("is_created", attachmentEntity.getIsCreated());
        val.put("created_by_id", attachmentEntity.getCreatedById());
        val.put("created_by", attachmentEntity.getCreatedBy());

        return val;

    }


}
