/*
 * Binds views for a police-person details screen on top of PoliceDetailsFragment, using the
 * AndroidAnnotations view-change notifier. During onCreate the fragment registers itself as a
 * listener on its own notifier. Once the view exists, onViewCreated fires that notifier, which
 * runs onViewChanged to look up the list and the add button and then calls setupAdapter. rootView
 * backs every view lookup, and it is cleared together with listView when the view is destroyed.
 */
package com.zenrano.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrano.imsapp.R;
import com.zenrano.views.LinearListView;

public final class IMSPoliceDetailFrag_
    extends PoliceDetailsFragment
    implements org.androidannotations.api.view.HasViews, org.androidannotations.api.view.OnViewChangedListener
{

    private View rootView;
    private final org.androidannotations.api.view.OnViewChangedNotifier helper = new org.androidannotations.api.view.OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static current notifier is swapped for this instance's helper so that the
        // registration in bindAnnotations lands on helper. The previous notifier is put back once
        // super.onCreate returns.
        org.androidannotations.api.view.OnViewChangedNotifier previousHelper = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(helper);
        bindAnnotations(savedInstanceState);
        super.onCreate(savedInstanceState);
        org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previousHelper);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lookups made before onCreateView or after onDestroyView return null instead of throwing.
        // The cast to T is unchecked, so a view of the wrong type fails only where the caller uses
        // it.
        if (rootView == null) {
            return null;
        }
        return ((T) rootView.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // A view returned by the superclass is kept. Only a null result inflates
        // ims_police_person_frag, with attachToRoot set to false so the container is used for
        // layout params alone.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.ims_police_person_frag, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        listView = null;
    }

    private void bindAnnotations(Bundle savedInstanceState) {
        org.androidannotations.api.view.OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        helper.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(org.androidannotations.api.view.HasViews hasViews) {
        // listView is assigned before setupAdapter runs, and it is stored even if the lookup
        // returns null. A missing add_btn only skips attaching the click listener.
        listView = ((LinearListView) hasViews.internalFindViewById(R.id.police_person_list));
        View view_add_btn = hasViews.internalFindViewById(R.id.add_btn);
        if (view_add_btn!= null) {
            view_add_btn.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    addNewDetail();
                }

            }
            );
        }
        setupAdapter();
    }
}
