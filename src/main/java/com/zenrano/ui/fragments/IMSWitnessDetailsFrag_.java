/*
 * Extends WitnessFragment with view binding through the AndroidAnnotations OnViewChangedNotifier.
 * The notifier is swapped in during onCreate so this fragment registers on it. onCreateView keeps
 * the root view, inflating ims_witness_detail_frag when the parent supplies none. onViewCreated
 * triggers onViewChanged, which finds the witness list and the add button, routes the button to
 * openAddWitness and then calls setupList. Because lookups go through rootView, they yield null
 * outside the span between onCreateView and onDestroyView.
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

public final class IMSWitnessDetailsFrag_
    extends WitnessFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    private View rootView;

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null rather than throwing when no view exists yet; the cast is unchecked.
        return ((T)(rootView == null ? null:rootView.findViewById(id)));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is restored after super.onCreate, so only registrations made
        // during this call reach this instance's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        injectDependencies(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.ims_witness_detail_frag, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        // Cleared with rootView so no reference to the old view tree survives; onViewChanged
        // reassigns it when a new view is created.
        witnessList = null;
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
        witnessList = ((LinearListView) hasViews.internalFindViewById(R.id.witness_detail_list));
        View view_add_btn = hasViews.internalFindViewById(R.id.add_btn);
        // Null check lets a layout without add_btn skip the listener.
        if (view_add_btn!= null) {
            view_add_btn.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    openAddWitness();
                }

            }
            );
        }
        // Called last, after witnessList is set, so setupList sees the current list view or null
        // if the id is absent.
        setupList();
    }

}
