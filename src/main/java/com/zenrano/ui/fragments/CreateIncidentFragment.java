/*
 * Screen for writing a new incident report or editing a saved draft, with notes, location or
 * section choices, and media attachments. onCreateView reads the fragment arguments into an
 * AIncident, taking either the type and department extras or the fields of a stored draft. For a
 * draft it keeps a deep copy so edits can be detected later. setupForm adds a notes editor child
 * and one of two location children, picked by whether any section level is configured. The capture
 * callbacks append to a shared attachment list and its view. Saving validates the location child,
 * looks up priority and flags, then inserts or updates the incident; back navigation can offer to
 * save a draft on a background thread.
 */
package com.zenrano.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zenrano.activities.ActTabletDashboard;
import com.zenrano.advancededitor.AdvancedEditorFragment;
import com.zenrano.callback.EntityListener;
import com.zenrano.callback.NavigationListener;
import com.zenrano.callbacks.ResultCallback;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.AIncident;
import com.zenrano.entity.AIncidentData;
import com.zenrano.entity.AttachmentEntity;
import com.zenrano.entity.Entity;
import com.zenrano.entity.SectionEntity;
import com.zenrano.helpers.AppHelper;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.items.ConfirmDialog;
import com.zenrano.items.LoadingDialog;
import com.zenrano.services.ServiceRefreshTemplateData;
import com.zenrano.util.AppUtils;
import com.zenrano.util.VideoUploadTask;
import com.zenrano.views.AttachmentItemBuilder;

import java.util.ArrayList;

/**
 * Also acts as the EntityListener for its child fragments, receiving row and seat text through
 * onTextEntered.
 */
public class CreateIncidentFragment extends MediaAttachFragment implements EntityListener {
    /**
     * draftIncident is the draft as loaded; editedIncident is a copy that hasUnsavedChanges
     * refills and compares against it. Both stay null for a new incident.
     */
    AIncidentData
            draftIncident,
            editedIncident;

    private View rootView;

    /**
     * protocolToHandle is set only for a new incident. priorityId is filled by loadPriority and
     * kept between saves.
     */
    private String
            protocolToHandle = null,
            priorityId;

    /**
     * Shared by every capture path and handed whole to insertIncident or updateDraftIncident, so
     * its order is the order in which items were added.
     */
    private ArrayList<AttachmentEntity> attachments = new ArrayList<AttachmentEntity>();
    private LoadingDialog progressDialog;
    private ConfirmDialog saveDraftDialog;
    /**
     * After setupForm exactly one of the two fragment flags is true; while both are false,
     * collectLocationData returns false. notesRestored makes sure the notes are pushed into the
     * editor only once.
     */
    private boolean
            usingLocationFragment = false,
            usingSectionFragment = false,
            notesRestored = false;

    private WhereSectionFragment sectionFragment;

    private AIncident incident;

    private IncidentWhereFragment3 locationFragment;
    /**
     * Row id of the draft, read from the "_ID" argument; only meaningful when isDraft is true.
     */
    private long draftId;
    private boolean isDraft = false;
    private AdvancedEditorFragment notesEditor;
    /**
     * Set by any new capture; it is one of the signals hasUnsavedChanges checks.
     */
    boolean attachmentsChanged = false;
    private AttachmentItemBuilder attachmentView;
    private boolean saveRequested = false;
    private boolean exitRequested = false;
    private boolean draftRequested = false;
    public String incidentUniqueId;
    /**
     * Taken on the calling thread before a background draft save starts, because
     * saveIncident(true) runs off the UI thread and uses this instead of getActivity().
     */
    private Activity saveActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.create_incident, container, false);
        // A fresh AIncident is built each time the view is created; every later step writes into
        // this object.
        incident = new AIncident();
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // The receiver is registered before refreshTemplateData can start the service, so the
        // completion broadcast is not missed. onDestroy unregisters it.
        broadcastManager.registerReceiver(templateUpdateReceiver, new IntentFilter("template_updated_action"));

        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing or zero "is_draft" argument means a new incident. With no arguments at
            // all, both branches are skipped and the fields stay null.
            if (bundle.getInt("is_draft", 0) == 0) {
                isDraft = false;
                // A new unique id is generated in both branches, so an edited draft also gets a
                // fresh id.
                incidentUniqueId = AIncident.getIncidentUniqueId(settings);
                incident.incidentTypeId = bundle.getString("INCIDENT_TYPE_ID");
                incident.incidentTypeName = bundle.getString("INCIDENT_TYPE_NAME");
                incident.departmentId = bundle.getString("DEPARTMENT_ID");
                incident.departmentName = bundle.getString("DEPARTMENT_NAME");
                protocolToHandle = bundle.getString("PROTOCOL_TO_HANDLE_DEVICE");
                incident.person_reporting = getReporterName();
            } else {
                isDraft = true;
                draftId = bundle.getLong("_ID");
                // The long id is turned into a string for the lookup, for example 42 becomes "42".
                draftIncident = AIncidentData.getIncident("" + draftId);
                // SerializationUtils.clone makes a deep copy through serialization, so later
                // changes to editedIncident leave draftIncident untouched and equals can spot the
                // difference.
                editedIncident = org.apache.commons.lang3.SerializationUtils.clone(draftIncident);
                incidentUniqueId = AIncident.getIncidentUniqueId(settings);
                incident.incidentTypeId = draftIncident.incident_type;
                incident.incidentTypeName = draftIncident.incident_name;
                incident.departmentId = draftIncident.dept_assignto_id;
                incident.departmentName = draftIncident.dept_assignto_name;
                // The notes are only stored here; onResume pushes them into the editor after the
                // child fragment exists.
                incident.notes = draftIncident.notes_narrative;
                incident.person_reporting = draftIncident.person_reporting;
            }
        }

        setTitleText(incident.incidentTypeName);
        notifyDashboard(R.id.linearLayoutTabletNavigationNewIncident);

        // The protocol can only show for a new incident, because the draft branch never sets
        // protocolToHandle.
        if (protocolToHandle != null && protocolToHandle.length() > 0)
            showProtocol();
        // Runs before setupForm; if the template tables are empty, the broadcast receiver later
        // rebuilds the form once the download ends.
        refreshTemplateData();

        setupForm(rootView);

        // Must run after setupForm, because loadAttachments draws through attachmentView, which
        // setupForm creates.
        if (isDraft) {
            loadAttachments();
        }
        return rootView;
    }


    /**
     * Replaces the attachment list with the draft's stored rows. Each row is given the same "-1"
     * media id that new captures use and is rebound to the current incidentUniqueId before it is
     * drawn.
     */
    private void loadAttachments() {
        attachments = AttachmentEntity.getAttachments(draftId);
        for (int i = 0; i < attachments.size(); i++) {

            attachments.get(i).setMediaId("-1");
            attachments.get(i).setDeviceInciUniqId(incidentUniqueId);
            attachmentView.createAttachmentView(attachments, attachments.get(i));
        }
    }

    /**
     * Runs from onCreateView and again from templateUpdateReceiver. The notes editor is added only
     * once, but the location child and attachmentView are replaced on every call.
     */
    private void setupForm(View rootView) {
        LinearLayout mediaLayout = rootView.findViewById(R.id.mediaLayout);
        LinearLayout linearLayoutIRAttachments = rootView.findViewById(R.id.attachLayout);

        // The media area is hidden only when image, audio and video permissions are all 0; any
        // single non-zero permission keeps it.
        if (settings.getImagePermission() == 0 && settings.getAudioPermission() == 0
                && settings.getVideoPermission() == 0) {
            mediaLayout.setVisibility(View.GONE);
        }

        // The null check keeps a second editor from being added when the template refresh calls
        // setupForm again.
        if (notesEditor == null) {
            notesEditor = new AdvancedEditorFragment();
            getChildFragmentManager().beginTransaction()
                    .add(R.id.advanced_editor_frag_short_form, notesEditor).commit();
            notesEditor.setNoteChangeListener(new AdvancedEditorFragment.NoteChangeListener() {
                @Override
                public void onNoteChanged(String notes) {
                    incident.notes = notes;
                }
            });
        }
        android.support.v4.app.FragmentTransaction gstmgr = getChildFragmentManager()
                .beginTransaction();

        // Without any configured section, the plain location form is shown
        if (settings.getSectionLevelOne().length() == 0 && settings.getSectionLevelTwo()
                .length() == 0
                && settings.getSectionLevelThree().length() == 0) {

            locationFragment = new IncidentWhereFragment3();
            // A draft's arguments are forwarded so the location child can restore the saved
            // location.
            if (isDraft) {
                Bundle bundle = getArguments();
                locationFragment.setArguments(bundle);
            }
            gstmgr.replace(R.id.changeFragment, locationFragment, "LocationFragment");
            usingLocationFragment = true;
            usingSectionFragment = false;
        } else {
            sectionFragment = new WhereSectionFragment();

            if (isDraft) {
                Bundle bundle = getArguments();
                // The stored section selection code is written into the fragment's own argument
                // bundle, which is then shared with the section child.
                bundle.putInt("draft_prev_State", draftIncident.draft_prev_State);
                sectionFragment.setArguments(bundle);
            }
            gstmgr.replace(R.id.changeFragment, sectionFragment, "SectionFragment");
            usingSectionFragment = true;
            usingLocationFragment = false;
        }
        // commitAllowingStateLoss lets a rebuild triggered by the broadcast go through even after
        // the host has saved its state, where a plain commit would throw.
        gstmgr.commitAllowingStateLoss();

        attachmentView = new AttachmentItemBuilder(getActivity(), linearLayoutIRAttachments);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the first resume writes incident.notes into the editor; later resumes keep whatever
        // the user has typed since.
        if (!notesRestored) {
            notesEditor.setNotes(incident.notes);
            notesRestored = true;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.media_menu, menu);

        // Image and video items need both a non-zero permission and a camera; audio needs only its
        // permission.
        if (!(settings.getImagePermission() != 0 && settings.hasCamera())) {
            menu.findItem(R.id.image).setVisible(false);
        }
        if (settings.getAudioPermission() == 0) {
            menu.findItem(R.id.audio).setVisible(false);
        }
        if (!(settings.getVideoPermission() != 0 && settings
                .hasCamera())) {
            menu.findItem(R.id.video).setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // When the host is ActTabletDashboard, it is passed as the navigation listener;
                // otherwise null is passed.
                if (hasUnsavedChanges()) {
                    showSaveDraftDialog(true, getActivity() instanceof ActTabletDashboard
                            ? (ActTabletDashboard) getActivity() : null);
                } else {
                    handleExit(null);
                }
                break;
            case R.id.image:
                showImageChoiceDialog(getActivity());
                break;
            case R.id.video:
                showVideoChoiceDialog(getActivity());
                break;
            case R.id.audio:
                // The returned path is held until the audio result arrives under request code
                // 11004.
                capturedFilePath = recordAudio(getActivity());
                break;

            case R.id.save:
                // The incident is saved only if the active location child validates; on failure
                // nothing is saved and the screen stays open.
                if (collectLocationData()) {
                    saveIncident(false);
                }
                break;
            default:
                break;

        }
        // Returning false leaves the event unconsumed for the host and other fragments.
        return false;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Image result: request 11002 with RESULT_OK, and it needs the stored capturedFilePath and
        // a live activity.
        if (requestCode == 11002 && resultCode == Activity.RESULT_OK && capturedFilePath != null && getActivity() != null) {
            attachmentsChanged = true;
            // Each attachment is stamped with the current unique id, device id and user name. This
            // path passes an empty description, while onImageReady passes one.
            attachments.add(AttachmentEntity.getAttachment("-1", capturedFilePath,
                    "image", incidentUniqueId, "", "", "1", "1", 1,
                    "", settings.getDeviceId(),
                    settings.getUserName()));
            attachmentView.createAttachmentView(attachments, attachments.get(attachments.size() - 1));
        }

        // Video result: the returned content Uri is handed to VideoUploadTask, which reports a
        // file path back asynchronously.
        if (requestCode == 11003 && resultCode == Activity.RESULT_OK) {
            try {
                VideoUploadTask offlinePathManager = new VideoUploadTask(getActivity(),
                        data.getData(), new ResultCallback() {
                    @Override
                    public void onSuccess(String filePath, String fileName) {
                        // The callback may arrive after the fragment is detached, so the
                        // attachment is added only while an activity is still present.
                        if (filePath != null && getActivity() != null) {
                            attachmentsChanged = true;
                            attachments.add(AttachmentEntity
                                    .getAttachment("-1", filePath, "video", incidentUniqueId,
                                            "", "", "1", "1", 1, "",
                                            settings.getDeviceId(), settings.getUserName()));
                            attachmentView.createAttachmentView(attachments, attachments.get(attachments.size() - 1));
                        }
                    }

                    @Override
                    public void onError(Exception ex) {

                    }
                });

                offlinePathManager.execute();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Audio result: it is accepted only with request 11004 and result code 1000, not
        // RESULT_OK.
        if (requestCode == 11004 && resultCode == 1000 && capturedFilePath != null && getActivity() != null) {
            attachmentsChanged = true;
            attachments.add(AttachmentEntity.
                    getAttachment("-1", capturedFilePath,
                            "audio", incidentUniqueId, "", "", "1", "1", 1,
                            "", settings.getDeviceId(),
                            settings.getUserName()));
            attachmentView.createAttachmentView(attachments, attachments.get(attachments.size() - 1));
        }
    }

    private void showProtocol() {
        AppUtils.postItem(getActivity(),
                getResources().getString(R.string.protocol_to_handle), protocolToHandle);
    }

    /**
     * Only the type "row", in any letter case, sets the row; every other type writes the seat.
     */
    @Override
    public void onTextEntered(CharSequence text, String type) {
        if (type.equalsIgnoreCase("row")) {
            incident.row = text.toString();
        } else {
            incident.seat = text.toString();
        }
    }

    /**
     * Reads the priority id for the current incident type. When no row matches, priorityId keeps
     * its earlier value, which is null on the first save, and saveIncident then falls back to
     * loadDefaultPriority.
     */
    private void loadPriority() {
        if (!TextUtils.isEmpty(incident.incidentTypeId)) {
            try {
                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                Cursor cursorIncidentTypePrioritieIdId = db
                        .rawQuery("Select priority_id "
                                + "  from incidentType where incident_type_id="
                                + incident.incidentTypeId, null);
                cursorIncidentTypePrioritieIdId.moveToFirst();
                if (cursorIncidentTypePrioritieIdId.getCount() > 0) {
                    priorityId = cursorIncidentTypePrioritieIdId.getString(0);
                    incident.inc_priority = priorityId;
                }
                cursorIncidentTypePrioritieIdId.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Copies the alcohol_related and customer_complaint flags of the incident type. A null or
     * non-numeric value makes Integer.valueOf throw NumberFormatException; the inner finally still
     * closes the cursor, the outer catch logs the error, and the database is released.
     */
    private void loadAlcoholAndComplaint() {
        if (!TextUtils.isEmpty(incident.incidentTypeId)) {
            try {
                SQLiteDatabase database = DatabaseManager.getInstance()
                        .openDatabase();
                Cursor cursorAlcoholAndComplaint = database
                        .rawQuery(
                                "Select alcohol_related,customer_complaint "
                                        + "from incidentType where incident_type_id="
                                        + incident.incidentTypeId, null);
                try {
                    cursorAlcoholAndComplaint.moveToFirst();
                    if (cursorAlcoholAndComplaint.getCount() > 0) {
                        incident.alcohol_related = Integer.valueOf(cursorAlcoholAndComplaint
                                .getString(cursorAlcoholAndComplaint.getColumnIndex("alcohol_related")));
                        incident.customer_complaint = Integer.valueOf(cursorAlcoholAndComplaint
                                .getString(cursorAlcoholAndComplaint.getColumnIndex("customer_complaint")));
                    }
                } finally {
                    cursorAlcoholAndComplaint.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    // Loads Default priority_id from local priority table
    private void loadDefaultPriority() {
        // The loop assigns every matching row, so the last one in priority_id order wins; with
        // defaults "2" and "5", inc_priority ends as "5". When no row matches, inc_priority is
        // left as it was.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String query = "Select _id, priority_id, priority, default_priority from priority where is_deleted='0' and default_priority='1' order by priority_id";
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            do {
                incident.inc_priority = cursor.getString(cursor.getColumnIndex("priority_id"));

            } while (cursor.moveToNext());
        }
        cursor.close();

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Returns true only when a location child is active and its validation passes, and in that
     * case also copies its location map into the incident.
     */
    private boolean collectLocationData() {
        if (usingLocationFragment) {
            if (locationFragment.validateInputs()) {
                incident.entityLocationMap = locationFragment
                        .getLocationMaps();
                return true;
            } else {
                return false;
            }
        } else if (usingSectionFragment) {
            if (sectionFragment.validate()) {
                incident.entityLocationMap = sectionFragment
                        .buildLocationMaps();
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * The download starts when either the location table or the section table is empty. The
     * loading dialog shown here is dismissed by templateUpdateReceiver.
     */
    private void refreshTemplateData() {
        if (AppUtils.isTableEmpty("locationTable")
                || AppUtils.isTableEmpty("section")) {
            progressDialog = new LoadingDialog(getActivity(),
                    getString(R.string.label_downloading_data));
            progressDialog.show();
            Intent refresh = new Intent(getActivity(), ServiceRefreshTemplateData.class);
            getActivity().startService(refresh);
        }
    }

    /**
     * Runs when the template download finishes: it stores this device's sections and rebuilds the
     * form with the new data. The getActivity check skips the rebuild once the fragment is
     * detached.
     */
    BroadcastReceiver templateUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (progressDialog != null) {
                progressDialog.dismissSafely();
            }
            if (getActivity() != null) {
                AppHelper.saveDeviceSections(getActivity(), settings.getDeviceId());
                setupForm(rootView);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView.
        broadcastManager.unregisterReceiver(templateUpdateReceiver);
        CleanupHelper.cleanup();
    }

    /**
     * Location state is read on the calling thread, without validation, before the worker starts.
     * saveActivity is set first so the worker can reach the host.
     */
    public void saveDraftInBackground() {
        collectLocationState();
        saveActivity = getActivity();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                saveIncident(true);
            }
        });
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    /**
     * Unlike collectLocationData it runs no validation, and for the section child it also records
     * the selection code that a reopened draft restores.
     */
    private void collectLocationState() {
        if (usingLocationFragment) {
            incident.entityLocationMap = locationFragment
                    .getLocationMaps();
        } else if (usingSectionFragment) {
            incident.entityLocationMap = sectionFragment.buildLocationMaps();
            incident.draft_prev_State = sectionFragment.getSectionSelectionCode();
        }
    }

    /**
     * The draft flag decides the is_draft and is_new_draft markers and the activity used. isDraft,
     * which says whether the screen was opened from a draft, decides between insert and update.
     */
    private void saveIncident(boolean draft) {
        final boolean saveAsDraft = draft;
        final Activity activity = draft ? saveActivity : getActivity();

        new AppUtils().hideKeyboard(activity);
        if (draft) {
            incident.is_draft = 1;
            incident.is_new_draft = 1;
        } else {
            incident.is_draft = 0;
            incident.is_new_draft = 0;
        }
        try {
            // Order matters: the type priority is tried first, and the default priority is loaded
            // only if priorityId is still empty afterwards.
            loadPriority();
            loadAlcoholAndComplaint();
            if (TextUtils.isEmpty(priorityId)) {
                loadDefaultPriority();
            }

            if (!isDraft) {

                // A new incident is inserted with its unique id and every collected attachment.
                incident.insertIncident(settings, incidentUniqueId, attachments);
            } else {
                // Creator fields are restamped only on the draft update path, since captured
                // attachments already carry them.
                setCreatorOnAttachments(attachments);
                incident.updateDraftIncident(activity, settings, incidentUniqueId, attachments, getArguments().getLong("_ID"));
            }
            // Two broadcasts go out: a local "incident_updated" for in-app listeners, then a
            // system broadcast with the save-task action.
            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("incident_updated"));

            Intent incidentSaveTask = new Intent();
            incidentSaveTask
                    .setAction("com.iss.action.START_INCIDENT_SAVE_TASK");
            activity.sendBroadcast(incidentSaveTask);
            activity.setResult(200);

            if (saveAsDraft) {
                // This branch runs on the background thread, so the toast is posted back to the UI
                // thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!saveAsDraft && getActivity() instanceof ActTabletDashboard)
                            ((ActTabletDashboard) getActivity())
                                    .setPendingToastMessage(context.getString(R.string.toast_msg_incident_saved_as_draft));
                        else
                            Toast.makeText(context, context.getString(R.string.toast_msg_incident_saved_as_draft),
                                    Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                // For a final save, a ready app shows a toast and pops the back stack, one entry
                // for a draft and up to and including the "DEPARTMENT" entry for a new incident;
                // otherwise the activity finishes.
                if (AppHelper.isAppReady(getActivity())) {
                    Toast.makeText(getActivity(), getString(R.string.toast_msg_incident_saved_successfully),
                            Toast.LENGTH_SHORT).show();
                    if (isDraft) {
                        getActivity().getSupportFragmentManager().popBackStackImmediate();
                    } else {
                        getActivity().getSupportFragmentManager().popBackStack("DEPARTMENT", android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);

                    }
                } else {
                    getActivity().finish();
                }

            }

        } catch (Exception e) {
            // Any failure is only logged; no message is shown and the screen stays as it is.
            e.printStackTrace();
        }
    }

    /**
     * Yes saves a draft in the background and then navigates, No navigates without saving, and
     * Cancel only closes the dialog. When the flag is true, navigation sets the title through the
     * callback, or finishes the activity if the app is not ready; when it is false, navigation
     * calls callback.onDismiss.
     */
    public void showSaveDraftDialog(final boolean saveDraftInBackground, final NavigationListener callback) {
        saveDraftDialog = new ConfirmDialog(context, context.getString(R.string.msg_save_draft_incident), new ConfirmDialog.ConfirmListener() {
            @Override
            public void onYes(Dialog dialog) {
                dialog.dismiss();
                saveDraftInBackground();

                if (saveDraftInBackground)
                    if (AppHelper.isAppReady(context)) {
                        if (callback != null)
                            callback.onTitleSet(CreateIncidentFragment.class.getSimpleName());
                    } else {
                        getActivity().finish();
                    }
                else {
                    callback.onDismiss();
                }
            }

            @Override
            public void onNo(Dialog dialog) {
                dialog.dismiss();

                if (saveDraftInBackground) {
                    if (AppHelper.isAppReady(context)) {
                        if (callback != null)
                            callback.onTitleSet(CreateIncidentFragment.class.getSimpleName());
                    } else {
                        getActivity().finish();
                    }
                } else {
                    callback.onDismiss();
                }
            }

            @Override
            public void onCancel(Dialog dialog) {
                dialog.dismiss();

            }
        });
    }

    @Override
    public void onConnectionChanged() {
        if (saveDraftDialog != null)
            saveDraftDialog.dismissIfShowing();
        saveDraftInBackground();
    }

    @Override
    public boolean dispatchEvent(NavigationListener callback) {
        if (hasUnsavedChanges()) {
            showSaveDraftDialog(false, callback);
        } else {
            handleExit(callback);
        }
        return true;
    }

    @Override
    public boolean handleEvent(NavigationListener callback) {
        if (hasUnsavedChanges()) {
            showSaveDraftDialog(true, callback);
        } else {
            handleExit(callback);
        }
        return true;
    }

    /**
     * For a new incident there is no edited copy, so the result is true. For a draft, the copy is
     * rebuilt from the current notes and the active location child, then compared with the loaded
     * draft; any new or modified attachment also counts as a change.
     */
    public boolean hasUnsavedChanges() {

        if (editedIncident != null) {
            // The sections are cleared first so the child can write a full set into the copy, not
            // add to the old one.
            editedIncident.whereSectionDatas.clear();
            editedIncident.notes_narrative = notesEditor.getNotes();
            boolean changed = false;
            if (usingLocationFragment) {
                locationFragment.addWhereSectionData(editedIncident);
                changed = !draftIncident.equals(editedIncident);

            } else if (usingSectionFragment) {
                sectionFragment.saveWhereSections(editedIncident);
                changed = !draftIncident.equals(editedIncident);
            }
            if (changed || attachmentsChanged || attachmentView.modified) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * When the app is not ready the activity finishes. When a callback is given it is dismissed.
     * With no callback, the dashboard host is used, and its title is set only when the back stack
     * has entries and there is no network.
     */
    private void handleExit(NavigationListener callback) {
        if (!AppHelper.isAppReady(getActivity())) {
            getActivity().finish();
        } else {
            if (callback != null) {
                callback.onDismiss();
            } else {
                if (AppHelper.isAppReady(getActivity())) {
                    if (callback == null && getActivity() instanceof ActTabletDashboard) {
                        callback = (ActTabletDashboard) getActivity();
                    }
                    if (fragmentManager.getBackStackEntryCount() > 0 && !isNetworkAvailable()) {
                        callback.onTitleSet(CreateIncidentFragment.class.getSimpleName());
                    }
                }
            }
        }
    }

    /**
     * Appends the designation when present, for example user "user" with designation "Lead" gives
     * "user - Lead".
     */
    private String getReporterName() {
        String reporterName = settings.getUserName();
        if (!TextUtils.isEmpty(settings.getUserDesignation())) {
            reporterName += " - " + settings.getUserDesignation();
        }
        return reporterName;
    }

    /**
     * Sets each attachment's creator to the current device id and user name, overwriting any value
     * loaded with the draft.
     */
    private void setCreatorOnAttachments(ArrayList<AttachmentEntity> attachments) {
        for (int i = 0; i < attachments.size(); i++) {
            attachments.get(i).setCreatedById(settings.getDeviceId());
            attachments.get(i).setCreatedBy(settings.getUserName());
        }
    }

    @Override
    public void onEntitySelected(Entity mEntity) {

    }

    @Override
    public void onSectionsLoaded(ArrayList<SectionEntity> list) {

    }

    @Override
    protected void onImageReady(String filePath, String desc) {
        attachmentsChanged = true;
        attachments.add(AttachmentEntity.getAttachment("-1", filePath,
                "image", incidentUniqueId, "", "", "1", "1", 1, desc,
                settings.getDeviceId(),
                settings.getUserName()));
        attachmentView.createAttachmentView(attachments, attachments.get(attachments.size() - 1));
    }

    @Override
    protected void onVideoReady(String filePath, String desc) {
        attachmentsChanged = true;
        attachments.add(AttachmentEntity
                .getAttachment("-1", filePath, "video", incidentUniqueId,
                        "", "", "1", "1", 1, desc,
                        settings.getDeviceId(),
                        settings.getUserName()));
        attachmentView.createAttachmentView(attachments, attachments.get(attachments.size() - 1));
    }
}
