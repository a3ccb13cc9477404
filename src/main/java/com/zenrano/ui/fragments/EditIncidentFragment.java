/*
 * Hosts the incident edit screen. It reads the incident and department identifiers from the
 * fragment arguments and supplies or inflates the edit_incident layout. It then binds the section
 * controllers, containers and embedded child fragments into fields declared by DetailBackStackTag
 * before calling setupViews. Order matters: readArguments runs in onCreate ahead of the parent's
 * onCreate, view lookups run only after onViewCreated through the notifier, and onDestroyView
 * clears every bound view. internalFindViewById is the single lookup path used during binding and
 * resolves against rootView.
 */
package com.zenrano.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.zenrano.views.ExpandibleController;
import com.zenrano.views.LinearListView;

public final class EditIncidentFragment extends DetailBackStackTag implements org.androidannotations.api.view.HasViews, org.androidannotations.api.view.OnViewChangedListener {


    /**
     * Holds the layout returned from onCreateView; it is null before the view exists and after
     * onDestroyView.
     */
    private View rootView;
    /**
     * Notifier owned by this fragment; onViewCreated uses it to call back onViewChanged once the
     * layout exists.
     */
    private final org.androidannotations.api.view.OnViewChangedNotifier annotationHelper = new org.androidannotations.api.view.OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped for this fragment's own while onCreate runs, so the
        // listener registered in bindAnnotations attaches to annotationHelper. The previous
        // notifier is put back afterwards.
        org.androidannotations.api.view.OnViewChangedNotifier previousNotifier = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(annotationHelper);
        // Arguments are read before super.onCreate, so the parent's onCreate already sees
        // incidentId, departmentId and the other argument fields.
        bindAnnotations(savedInstanceState);
        super.onCreate(savedInstanceState);
        org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null instead of throwing when no view exists, so any lookup made outside the
        // view lifetime yields null. Because the cast is unchecked, a wrong target type fails only
        // where the result is used.
        return (rootView == null)? null : (T) rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view is kept when it supplies one. edit_incident is inflated only as a
        // fallback, with attachToRoot false so the framework attaches it.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(com.zenrano.imsapp.R.layout.edit_incident, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Every view reference is dropped so a fragment kept on the back stack holds no views from
        // a destroyed layout. internalFindViewById(int) also returns null from here on.
        rootView = null;
        parentScrollView = null;
        WhenSection = null;
        whereSection = null;
        incidentStatusSection = null;
        associatedPersonSection = null;
        medicalSection = null;
        policeSection = null;
        vehicleSection = null;
        witnessSection = null;
        additionalDetailSection = null;
        attachmentSection = null;
        notesSection = null;
        whatSectionController = null;
        customFieldSection = null;
        commentsSection = null;
        masterView = null;
        whereContainer = null;
        customFieldSections = null;
        attachmentListView = null;
    }

    private void bindAnnotations(Bundle savedInstanceState) {
        org.androidannotations.api.view.OnViewChangedNotifier.registerOnViewChangedListener((org.androidannotations.api.view.OnViewChangedListener) this);
        readArguments();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged after super.onViewCreated, so the parent's view setup has run before
        // the fields are bound.
        annotationHelper.notifyViewChanged((org.androidannotations.api.view.HasViews) this);
    }

    @Override
    public void onViewChanged(org.androidannotations.api.view.HasViews hasViews) {
        // Each lookup returns null if the id is absent from the layout. Only the add-where view is
        // null-checked below; the other fields are stored as found.
        parentScrollView = (ScrollView) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.parrent_scroll);
        WhenSection = (ExpandibleController) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.when_controller);
        whereSection = (ExpandibleController) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.where_controller);
        incidentStatusSection = (ExpandibleController) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.incident_status_controller);
        associatedPersonSection = (ExpandibleController) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.associated_person_controller);
        medicalSection = (ExpandibleController) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.medical_detail_controller);
        policeSection = (ExpandibleController) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.police_detail_controller);
        vehicleSection = (ExpandibleController) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.vehicle_detail_controller);
        witnessSection = (ExpandibleController) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.witness_detail_controller);
        additionalDetailSection = (ExpandibleController) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.additional_detail_controller);
        attachmentSection = (ExpandibleController) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.attachment_detail_controller);
        notesSection = (ExpandibleController) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.note_detail_container);
        whatSectionController = (ExpandibleController) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.what_controller);
        customFieldSection = (ExpandibleController) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.custom_detail_controller);
        commentsSection = (ExpandibleController) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.comments_controller);
        masterView = (LinearLayout) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.master_view);
        whereContainer = (LinearLayout) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.where_container);
        customFieldSections = (LinearLayout) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.custom_field_sections);
        attachmentListView = (LinearListView) hasViews.internalFindViewById(com.zenrano.imsapp.R.id.attachement_detail_container);
        // Tapping this view adds another location section through addNewWhereSection. The listener
        // is attached only when the view is present.
        View view_add_where_section = hasViews.internalFindViewById(com.zenrano.imsapp.R.id.add_where_section);
        if (view_add_where_section!= null) {
            view_add_where_section.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    addNewWhereSection();
                }

            }
            );
        }
        // Child fragments are found by their container ids in the fragment manager, and a
        // container holding no fragment yields null. A fragment of another class at one of these
        // ids causes a ClassCastException. setupViews runs last, after all fields are set.
        whatFragment = (IncidentFormFragment) getFragmentManager().findFragmentById(com.zenrano.imsapp.R.id.what_container);
        whenFragment = (EventSelectionFragment) getFragmentManager().findFragmentById(com.zenrano.imsapp.R.id.when_container);
        whatSection = (IncidentStatusFragment) getFragmentManager().findFragmentById(com.zenrano.imsapp.R.id.incident_status_container);
        associatedPersonFragment = (AssociatedPersonFragment) getFragmentManager().findFragmentById(com.zenrano.imsapp.R.id.associated_person_container);
        medicalDetailFragment = (MedicalDetailsFragment) getFragmentManager().findFragmentById(com.zenrano.imsapp.R.id.medical_detail_container);
        policeDetailFragment = (PoliceDetailsFragment) getFragmentManager().findFragmentById(com.zenrano.imsapp.R.id.police_detail_container);
        vehicleDetailFragment = (VehicleDetailsFragment) getFragmentManager().findFragmentById(com.zenrano.imsapp.R.id.vehicle_detail_container);
        witnessDetailFragment = (WitnessFragment) getFragmentManager().findFragmentById(com.zenrano.imsapp.R.id.witness_detail_container);
        additionalDetailFragment = (AdditionalDetailFragment) getFragmentManager().findFragmentById(com.zenrano.imsapp.R.id.additional_detail_container);
        commentsFragment = (ImsCommentFrag) getFragmentManager().findFragmentById(com.zenrano.imsapp.R.id.comments_container);
        setupViews();
    }

    /**
     * Each key is optional: a missing key leaves its field unchanged, and a null bundle changes
     * nothing. "extra_params" goes to incidentPassword, the int "notification" to incidentMode and
     * the long "local_notification_id" to pushNotificationId.
     */
    private void readArguments() {
        Bundle args = getArguments();
        if (args!= null) {
            if (args.containsKey("INCIDENT_TYPE_ID")) {
                incidentId = args.getString("INCIDENT_TYPE_ID");
            }
            if (args.containsKey("INCIDENT_TYPE_NAME")) {
                incidentTypeText = args.getString("INCIDENT_TYPE_NAME");
            }
            if (args.containsKey("DEPARTMENT_ID")) {
                departmentId = args.getString("DEPARTMENT_ID");
            }
            if (args.containsKey("DEPARTMENT_NAME")) {
                departmentName = args.getString("DEPARTMENT_NAME");
            }
            if (args.containsKey("DB_ID")) {
                incidentLocalId = args.getString("DB_ID");
            }
            if (args.containsKey("extra_params")) {
                incidentPassword = args.getString("extra_params");
            }
            if (args.containsKey("notification")) {
                incidentMode = args.getInt("notification");
            }
            if (args.containsKey("local_notification_id")) {
                pushNotificationId = args.getLong("local_notification_id");
            }
        }
    }

}
