/*
 * Extends AssociatedPersonFragment with view binding through the AndroidAnnotations
 * OnViewChangedNotifier. Its own notifier is active during onCreate, so this fragment registers
 * there. onCreateView stores the root view and falls back to inflating ims_assocaite_persion_frag.
 * onViewCreated triggers onViewChanged, which assigns listView, hooks add_btn to onAddPerson and
 * calls setUpAdapter. View lookups use rootView only, so they give null until onCreateView and
 * again after onDestroyView.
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

public final class ImsAssociatedPersionFrag_
    extends AssociatedPersonFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    private View rootView;

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The unchecked cast means a wrong expected type surfaces only where the result is used.
        return ((T)(rootView == null ? null:rootView.findViewById(id)));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this instance's notifier around super.onCreate so the listener registration
        // lands on it, then puts the prior one back.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        injectDependencies(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.ims_assocaite_persion_frag, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        // Clears the inherited list reference along with rootView; the next onViewChanged restores
        // it.
        listView = null;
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
        listView = ((LinearListView) hasViews.internalFindViewById(R.id.assiciated_persion_list));
        View view_add_btn = hasViews.internalFindViewById(R.id.add_btn);
        // Without add_btn in the layout, no click handler is attached.
        if (view_add_btn!= null) {
            view_add_btn.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onAddPerson();
                }

            }
            );
        }
        // Runs after listView is set, so setUpAdapter can attach to it; listView is null if the
        // layout lacks assiciated_persion_list.
        setUpAdapter();
    }

}
