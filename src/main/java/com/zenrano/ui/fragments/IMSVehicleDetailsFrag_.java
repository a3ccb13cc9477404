/*
 * Extends VehicleDetailsFragment with view binding through the AndroidAnnotations
 * OnViewChangedNotifier. onCreate registers this fragment as a listener while its own notifier is
 * installed. onCreateView keeps the root view, inflating ims_vehicle_details_frag if the parent
 * returns none. onViewCreated then fires onViewChanged, which looks up the vehicle list and add
 * button, hooks the button to openAddVehicle and calls loadVehicles. Lookups search only rootView,
 * so they return null before onCreateView or after onDestroyView.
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

public final class IMSVehicleDetailsFrag_
    extends VehicleDetailsFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    private View rootView;

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The unchecked cast trusts the caller's expected type; a wrong type fails at the caller's
        // assignment.
        return ((T)(rootView == null ? null:rootView.findViewById(id)));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this instance's notifier only for the length of super.onCreate, so
        // registerOnViewChangedListener registers on it. The previous notifier is then restored so
        // other registrations go to their own notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        injectDependencies(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.ims_vehicle_details_frag, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        // Drops view references so the destroyed hierarchy is not kept alive; onViewChanged
        // reassigns them for the next view.
        vehicleListView = null;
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
        vehicleListView = ((LinearListView) hasViews.internalFindViewById(R.id.vehicle_detail_list));
        View view_add_btn = hasViews.internalFindViewById(R.id.add_btn);
        // A layout without add_btn simply gets no click handler.
        if (view_add_btn!= null) {
            view_add_btn.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    openAddVehicle();
                }

            }
            );
        }
        // Runs after vehicleListView is assigned, so loadVehicles can use it; the field is null if
        // the layout lacks that id.
        loadVehicles();
    }

}
