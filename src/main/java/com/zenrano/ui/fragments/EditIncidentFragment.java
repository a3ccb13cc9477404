package com.zenrano.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.zenrano.views.ExpandibleController;
import com.zenrano.views.LinearListView;

/**
 * Binds the edit_incident views and child fragments to the inherited fields, and reads the
 * arguments before the parent's onCreate runs.
 */
public final class EditIncidentFragment extends DetailBackStackTag implements org.androidannotations.api.a.a_2, org.androidannotations.api.a.b_2 {


    private View rootView;
    private final org.androidannotations.api.a.c_2 annotationHelper = new org.androidannotations.api.a.c_2();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        org.androidannotations.api.a.c_2 previousNotifier = org.androidannotations.api.a.c_2.a(annotationHelper);
        // Arguments are read before super.onCreate, so the parent's onCreate already sees
        // incidentTypeId, departmentId and the other argument fields.
        bindAnnotations(savedInstanceState);
        super.onCreate(savedInstanceState);
        // previousNotifier goes back in only after super.onCreate returns. Keep this line after
        // that call so the pair brackets it.
        org.androidannotations.api.a.c_2.a(previousNotifier);
    }

    @Override
    public <T extends View> T a(int id) {
        // Returns null before onCreateView and after onDestroyView. The cast is unchecked, so a
        // wrong view type fails with ClassCastException at the caller's assignment.
        return (rootView == null)? null : (T) rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view is preferred, and edit_incident is inflated only when it returns null.
        // attachToRoot is false because the fragment's view is added to container separately.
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
        // a destroyed layout. a(int) also returns null from here on.
        rootView = null;
        scrollView = null;
        whenController = null;
        whereController = null;
        incidentStatusController = null;
        associatedPersonController = null;
        medicalDetailController = null;
        policeDetailController = null;
        vehicleDetailController = null;
        witnessDetailController = null;
        additionalDetailController = null;
        attachmentDetailController = null;
        noteDetailContainer = null;
        whatController = null;
        customDetailController = null;
        commentsController = null;
        masterView = null;
        whereContainer = null;
        customFieldSections = null;
        attachmentDetailContainer = null;
    }

    private void bindAnnotations(Bundle savedInstanceState) {
        org.androidannotations.api.a.c_2.a((org.androidannotations.api.a.b_2) this);
        readArguments();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        annotationHelper.a((org.androidannotations.api.a.a_2) this);
    }

    @Override
    public void a(org.androidannotations.api.a.a_2 hasViews) {
        // Any of these lookups yields null if the id is missing from the layout. Only
        // add_where_section is checked before use.
        scrollView = (ScrollView) hasViews.a(com.zenrano.imsapp.R.id.parrent_scroll);
        whenController = (ExpandibleController) hasViews.a(com.zenrano.imsapp.R.id.when_controller);
        whereController = (ExpandibleController) hasViews.a(com.zenrano.imsapp.R.id.where_controller);
        incidentStatusController = (ExpandibleController) hasViews.a(com.zenrano.imsapp.R.id.incident_status_controller);
        associatedPersonController = (ExpandibleController) hasViews.a(com.zenrano.imsapp.R.id.associated_person_controller);
        medicalDetailController = (ExpandibleController) hasViews.a(com.zenrano.imsapp.R.id.medical_detail_controller);
        policeDetailController = (ExpandibleController) hasViews.a(com.zenrano.imsapp.R.id.police_detail_controller);
        vehicleDetailController = (ExpandibleController) hasViews.a(com.zenrano.imsapp.R.id.vehicle_detail_controller);
        witnessDetailController = (ExpandibleController) hasViews.a(com.zenrano.imsapp.R.id.witness_detail_controller);
        additionalDetailController = (ExpandibleController) hasViews.a(com.zenrano.imsapp.R.id.additional_detail_controller);
        attachmentDetailController = (ExpandibleController) hasViews.a(com.zenrano.imsapp.R.id.attachment_detail_controller);
        noteDetailContainer = (ExpandibleController) hasViews.a(com.zenrano.imsapp.R.id.note_detail_container);
        whatController = (ExpandibleController) hasViews.a(com.zenrano.imsapp.R.id.what_controller);
        customDetailController = (ExpandibleController) hasViews.a(com.zenrano.imsapp.R.id.custom_detail_controller);
        commentsController = (ExpandibleController) hasViews.a(com.zenrano.imsapp.R.id.comments_controller);
        masterView = (LinearLayout) hasViews.a(com.zenrano.imsapp.R.id.master_view);
        whereContainer = (LinearLayout) hasViews.a(com.zenrano.imsapp.R.id.where_container);
        customFieldSections = (LinearLayout) hasViews.a(com.zenrano.imsapp.R.id.custom_field_sections);
        attachmentDetailContainer = (LinearListView) hasViews.a(com.zenrano.imsapp.R.id.attachement_detail_container);
        View view_add_where_section = hasViews.a(com.zenrano.imsapp.R.id.add_where_section);
        if (view_add_where_section!= null) {
            view_add_where_section.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    addWhereSection();
                }

            }
            );
        }
        // Each cast fails with ClassCastException if the container holds a different fragment
        // type.
        whatFragment = (IncidentFormFragment) getFragmentManager().a(com.zenrano.imsapp.R.id.what_container);
        whenFragment = (EventSelectionFragment) getFragmentManager().a(com.zenrano.imsapp.R.id.when_container);
        incidentStatusFragment = (IncidentStatusFragment) getFragmentManager().a(com.zenrano.imsapp.R.id.incident_status_container);
        associatedPersonFragment = (AssociatedPersonFragment) getFragmentManager().a(com.zenrano.imsapp.R.id.associated_person_container);
        medicalDetailsFragment = (MedicalDetailsFragment) getFragmentManager().a(com.zenrano.imsapp.R.id.medical_detail_container);
        policeDetailsFragment = (PoliceDetailsFragment) getFragmentManager().a(com.zenrano.imsapp.R.id.police_detail_container);
        vehicleDetailsFragment = (VehicleDetailsFragment) getFragmentManager().a(com.zenrano.imsapp.R.id.vehicle_detail_container);
        witnessFragment = (WitnessFragment) getFragmentManager().a(com.zenrano.imsapp.R.id.witness_detail_container);
        additionalDetailFragment = (AdditionalDetailFragment) getFragmentManager().a(com.zenrano.imsapp.R.id.additional_detail_container);
        commentsFragment = (ImsCommentFrag) getFragmentManager().a(com.zenrano.imsapp.R.id.comments_container);
        // Runs last, after every view and child fragment field above has been assigned.
        setupFragments();
    }

    private void readArguments() {
        Bundle args = getArguments();
        // Missing arguments or keys leave the fields at their current values instead of clearing
        // them.
        if (args!= null) {
            if (args.containsKey("INCIDENT_TYPE_ID")) {
                incidentTypeId = args.getString("INCIDENT_TYPE_ID");
            }
            if (args.containsKey("INCIDENT_TYPE_NAME")) {
                incidentTypeName = args.getString("INCIDENT_TYPE_NAME");
            }
            if (args.containsKey("DEPARTMENT_ID")) {
                departmentId = args.getString("DEPARTMENT_ID");
            }
            if (args.containsKey("DEPARTMENT_NAME")) {
                departmentName = args.getString("DEPARTMENT_NAME");
            }
            if (args.containsKey("DB_ID")) {
                dbId = args.getString("DB_ID");
            }
            if (args.containsKey("extra_params")) {
                extraParams = args.getString("extra_params");
            }
            if (args.containsKey("notification")) {
                // The stored types must match: notification is read as int and
                // local_notification_id as long. A Bundle value of another type reads as 0.
                notification = args.getInt("notification");
            }
            if (args.containsKey("local_notification_id")) {
                localNotificationId = args.getLong("local_notification_id");
            }
        }
    }

}
