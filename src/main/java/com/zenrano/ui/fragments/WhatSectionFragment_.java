/*
 * Extends IncidentFormFragment with view binding for the incident-type and department widgets.
 * During onCreate this fragment registers on its own OnViewChangedNotifier. onCreateView keeps the
 * root view, inflating ims_what_frag if the parent returns none, and onViewCreated triggers
 * onViewChanged. onViewChanged fills the two spinners, their containers and their labels, routes
 * incident-type selections to onIncidentTypeChosen and finally calls setupAdapters. Only the
 * incident-type spinner gets a selection listener here. View lookups search rootView alone, so
 * they yield null outside the view's lifetime.
 */
package com.zenrano.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenrano.entity.IncidentTypeEntity;
import com.zenrano.imsapp.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class WhatSectionFragment_
    extends IncidentFormFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    private View rootView;

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null rather than throwing when there is no view; the cast to T is unchecked.
        return ((T)(rootView == null ? null:rootView.findViewById(id)));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap is limited to super.onCreate, so only this fragment's registration goes to its
        // notifier before the previous one is restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        injectDependencies(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.ims_what_frag, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        // Clears all six widget fields with rootView so the destroyed views are not retained; the
        // next onViewChanged reassigns them.
        incidentTypeSpinner = null;
        departmentSpinner = null;
        incidentTypeContainer = null;
        departmentContainer = null;
        incidentTypeLabel = null;
        departmentLabel = null;
    }

    private void injectDependencies(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {

        incidentTypeSpinner = ((Spinner) hasViews.internalFindViewById(R.id.incident_type_spinner));
        departmentSpinner = ((Spinner) hasViews.internalFindViewById(R.id.department_spinner));
        incidentTypeContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.incident_type_parent));
        departmentContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.department_parent));
        incidentTypeLabel = ((TextView) hasViews.internalFindViewById(R.id.incident_type_label));
        departmentLabel = ((TextView) hasViews.internalFindViewById(R.id.department_label));
        // A selection passes true and the adapter item at that position, cast to
        // IncidentTypeEntity, so the spinner's adapter must hold that type. Clearing the selection
        // passes false and null.
        if (incidentTypeSpinner!= null) {
            incidentTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    onIncidentTypeChosen(false, null);
                }

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    IncidentTypeEntity item = (IncidentTypeEntity) parent.getAdapter().getItem(position);
                    onIncidentTypeChosen(true, item);
                }

            }
            );
        }
        // Called after the listener is attached, so selections made while or after the spinners
        // are filled reach onIncidentTypeChosen.
        setupAdapters();
    }

}
