/*
 * Builds the new-incident screen by using AndroidAnnotations-style view binding on top of
 * BackHandlingFragment. In onCreate, the fragment installs its own OnViewChangedNotifier,
 * registers itself as the listener and reads the incident arguments. Only then does it call the
 * superclass and put the previous notifier back. onCreateView keeps or inflates the root view, and
 * onViewCreated fires the notifier. That runs onViewChanged, which looks up the section views and
 * child fragments through internalFindViewById, wires the button and then calls initViews.
 * onDestroyView drops the view references so they can be bound again when a new view is created.
 */
package com.zenrano.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenrano.imsapp.R;
import com.zenrano.views.ExpandibleController;
import com.zenrano.views.LinearListView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NewIncidentFragment extends
        BackHandlingFragment implements HasViews, OnViewChangedListener {

    private View contentView;
    private final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Listeners registered during init are collected by this fragment's notifier
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
        // init runs while this fragment's notifier is installed, and before super.onCreate, so the
        // argument fields are set before the superclass's onCreate runs.
        init(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Putting the previous notifier back means later registrations from other components do
        // not end up on this fragment's notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Gives null before onCreateView and after onDestroyView, so any lookup outside that
        // window leaves the bound field null.
        return contentView == null ? null : contentView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the superclass is kept, and new_incident is inflated only when it
        // returns null.
        contentView = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView == null) {
            // attachToRoot is false because the fragment manager attaches the returned view to the
            // container itself.
            contentView = inflater.inflate(R.layout.new_incident, container, false);
        }
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only view references are cleared here; the section fragment fields such as whenFrag keep
        // their values until the next onViewChanged assigns them again.
        contentView = null;
        scrollView = null;
        whenSection = null;
        whereSection = null;
        incidentStatusSection = null;
        associatedPersonSection = null;
        medicalSection = null;
        policeSection = null;
        vehicleSection = null;
        witnessSection = null;
        additionalDetailSection = null;
        attachmentSection = null;
        customFieldSection = null;
        customSectionsContainer = null;
        additionalCommentsSection = null;
        signatureContainer = null;
        signatureName = null;
        whereContainer = null;
        customFieldSections = null;
        saveDraftButton = null;
        attachmentList = null;
    }

    private void init(Bundle savedInstanceState) {
        // Registration goes to whichever notifier is installed at that moment, which during
        // onCreate is this fragment's own notifier.
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        loadIncidentArguments();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This must come after onCreateView has set contentView, or every internalFindViewById
        // lookup in onViewChanged returns null.
        onViewChangedNotifier.notifyViewChanged((HasViews) this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        scrollView = (ScrollView) hasViews.internalFindViewById(R.id.parrent_scroll);
        whenSection = (ExpandibleController) hasViews.internalFindViewById(R.id.when_controller);
        whereSection = (ExpandibleController) hasViews.internalFindViewById(R.id.where_controller);
        incidentStatusSection = (ExpandibleController) hasViews.internalFindViewById(R.id.incident_status_controller);
        associatedPersonSection = (ExpandibleController) hasViews.internalFindViewById(R.id.associated_person_controller);
        medicalSection = (ExpandibleController) hasViews.internalFindViewById(R.id.medical_detail_controller);
        policeSection = (ExpandibleController) hasViews.internalFindViewById(R.id.police_detail_controller);
        vehicleSection = (ExpandibleController) hasViews.internalFindViewById(R.id.vehicle_detail_controller);
        witnessSection = (ExpandibleController) hasViews.internalFindViewById(R.id.witness_detail_controller);
        additionalDetailSection = (ExpandibleController) hasViews.internalFindViewById(R.id.additional_detail_controller);
        attachmentSection = (ExpandibleController) hasViews.internalFindViewById(R.id.attachment_detail_controller);
        customFieldSection = (ExpandibleController) hasViews.internalFindViewById(R.id.note_detail_container);
        customSectionsContainer = (ExpandibleController) hasViews.internalFindViewById(R.id.custom_detail_controller);
        additionalCommentsSection = (ExpandibleController) hasViews.internalFindViewById(R.id.comments_controller);
        signatureContainer = (LinearLayout) hasViews.internalFindViewById(R.id.signature_container);
        signatureName = (TextView) hasViews.internalFindViewById(R.id.signature_name);
        whereContainer = (LinearLayout) hasViews.internalFindViewById(R.id.where_container);
        customFieldSections = (LinearLayout) hasViews.internalFindViewById(R.id.custom_field_sections);
        saveDraftButton = (Button) hasViews.internalFindViewById(R.id.add_where_section);
        attachmentList = (LinearListView) hasViews.internalFindViewById(R.id.attachement_detail_container);
        // The lookup gives null when the layout has no add_where_section id, so the listener is
        // attached only when the button exists.
        if (saveDraftButton != null) {
            saveDraftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showWhereFragmentDraft();
                }
            });
        }
        // Section fragments are found by container id; the layout's <fragment> tags put them in
        // the child fragment manager when the view is inflated. A missing one gives null.
        whenFrag = (EventSelectionFragment) getChildFragmentManager().findFragmentById(R.id.when_container);
        incidentStatusFrag = (IncidentStatusFragment) getChildFragmentManager().findFragmentById(R.id.incident_status_container);
        associatedPersonFrag = (AssociatedPersonFragment) getChildFragmentManager().findFragmentById(R.id.associated_person_container);
        medicalDetailFrag = (MedicalDetailsFragment) getChildFragmentManager().findFragmentById(R.id.medical_detail_container);
        policeDetailFrag = (PoliceDetailsFragment) getChildFragmentManager().findFragmentById(R.id.police_detail_container);
        vehicleDetailFrag = (VehicleDetailsFragment) getChildFragmentManager().findFragmentById(R.id.vehicle_detail_container);
        witnessDetailFrag = (WitnessFragment) getChildFragmentManager().findFragmentById(R.id.witness_detail_container);
        additionalDetailFrag = (AdditionalDetailFragment) getChildFragmentManager().findFragmentById(R.id.additional_detail_container);
        commentsFrag = (ImsCommentFrag) getChildFragmentManager().findFragmentById(R.id.comments_container);
        // initViews runs last, after every view and section fragment field has been assigned.
        initViews();
    }
    
    /**
     * Each value is copied only when its key is present, so a missing key leaves the field as it
     * was, and a null bundle changes nothing.
     */
    private void loadIncidentArguments() {
    	Bundle bundle = this.getArguments();
		if (bundle != null) {
			if (bundle.containsKey("INCIDENT_TYPE_ID")) {
				this.incidentType = bundle.getString("INCIDENT_TYPE_ID");
			}
			if (bundle.containsKey("INCIDENT_TYPE_NAME")) {
				this.incidentName = bundle.getString("INCIDENT_TYPE_NAME");
			}
			if (bundle.containsKey("DEPARTMENT_ID")) {
				this.deptAssignToId = bundle.getString("DEPARTMENT_ID");
			}
			if (bundle.containsKey("DEPARTMENT_NAME")) {
				this.deptAssignToName = bundle.getString("DEPARTMENT_NAME");
			}
	        if (bundle.containsKey("PROTOCOL_TO_HANDLE_DEVICE")) {
	            protocolToHandleDevice = bundle.getString("PROTOCOL_TO_HANDLE_DEVICE");
	        }		
		}
	}
}
