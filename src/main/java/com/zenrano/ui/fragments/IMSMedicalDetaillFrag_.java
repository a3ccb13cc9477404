/*
 * Subclass that binds MedicalDetailsFragment's list view and add button through the
 * AndroidAnnotations runtime. onCreate briefly installs this fragment's notifier so its listener
 * registration lands there, then restores the previous one. onCreateView keeps the root view,
 * inflating ims_medical_detail_frag when the parent returns none. onViewCreated fires the
 * notifier, and onViewChanged looks up medical_person_list, hooks add_btn to addNewDetail and then
 * calls setupAdapter. onDestroyView clears both references.
 */
package com.zenrano.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrano.imsapp.R;
import com.zenrano.views.LinearListView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class IMSMedicalDetaillFrag_ extends  MedicalDetailsFragment implements HasViews, OnViewChangedListener {

    private View rootView;

    private final OnViewChangedNotifier annotationHelper = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier =
            OnViewChangedNotifier.replaceNotifier(this.annotationHelper);
        injectArguments(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Gives null before onCreateView and after onDestroyView.
        return rootView == null ? null : (T) rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.ims_medical_detail_frag, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        // Dropped so the fragment keeps no view after its hierarchy is destroyed.
        listView = null;
    }

    private void injectArguments(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.annotationHelper.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        listView = (LinearListView) hasViews.internalFindViewById(R.id.medical_person_list);
        View add_btn = hasViews.internalFindViewById(R.id.add_btn);
        // Null-checked so a layout without add_btn gets no click handler instead of failing.
        if (add_btn!= null) {
            add_btn.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    IMSMedicalDetaillFrag_.this.addNewDetail();
                }
            });
        }
        // Called only after listView is assigned, since the adapter setup is expected to use it.
        setupAdapter();
    }

}
