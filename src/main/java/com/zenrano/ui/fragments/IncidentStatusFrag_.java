/*
 * Extends IncidentStatusFragment with view binding and thread routing. onViewChanged looks up five
 * value text views and five labels and wires the value views to pickers: the created, dispatched,
 * on-scene and closed values open date pickers, and the resolution value opens its picker. It then
 * calls refresh. loadStatusSettings runs the parent's method on a BackgroundExecutor thread, and
 * applyStatusSettings posts the parent's method to the UI thread. This lets the parent load
 * settings off the main thread and then touch views on it.
 */
package com.zenrano.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrano.imsapp.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class IncidentStatusFrag_
    extends IncidentStatusFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    private View rootView;

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lookups go through rootView only, so they return null before onCreateView or after
        // onDestroyView.
        return ((T)(rootView == null ? null:rootView.findViewById(id)));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this instance's notifier during super.onCreate so the registration below lands
        // on it, then restores whatever notifier was active before.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        injectDependencies(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.img_incident_status_frag, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        // All ten view fields are nulled together with rootView so nothing holds the old
        // hierarchy; onViewChanged assigns them again for a new view.
        dispatchedView = null;
        createdView = null;
        onsceneView = null;
        closedView = null;
        resolutionView = null;
        createdLabel = null;
        dispatchedLabel = null;
        onsceneLabel = null;
        closedLabel = null;
        resolutionLabel = null;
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
        dispatchedView = ((TextView) hasViews.internalFindViewById(R.id.dispatched_txvw));
        createdView = ((TextView) hasViews.internalFindViewById(R.id.created_txvw));
        onsceneView = ((TextView) hasViews.internalFindViewById(R.id.onscene_txvw));
        closedView = ((TextView) hasViews.internalFindViewById(R.id.closed_txvw));
        resolutionView = ((TextView) hasViews.internalFindViewById(R.id.resolution_txvw));
        createdLabel = ((TextView) hasViews.internalFindViewById(R.id.lbl_created));
        dispatchedLabel = ((TextView) hasViews.internalFindViewById(R.id.lbl_dispatched));
        onsceneLabel = ((TextView) hasViews.internalFindViewById(R.id.lbl_onscene));
        closedLabel = ((TextView) hasViews.internalFindViewById(R.id.lbl_close));
        resolutionLabel = ((TextView) hasViews.internalFindViewById(R.id.lbl_resolution));
        // Each listener is attached only if its view exists, so a layout missing one of these ids
        // just loses that picker.
        if (createdView!= null) {
            createdView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    showCreatedDatePicker();
                }

            }
            );
        }
        if (dispatchedView!= null) {
            dispatchedView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    showDispatchedDatePicker();
                }

            }
            );
        }
        if (onsceneView!= null) {
            onsceneView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    showOnsceneDatePicker();
                }

            }
            );
        }
        if (closedView!= null) {
            closedView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    showClosedDatePicker();
                }

            }
            );
        }
        if (resolutionView!= null) {
            resolutionView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    openResolutionPicker();
                }

            }
            );
        }
        // Runs after all ten fields are assigned, so refresh can read them; any view absent from
        // the layout is null.
        refresh();
    }

    @Override
    protected void applyStatusSettings() {
        // Wraps the parent's method so any caller, including a background task, has it run on the
        // main thread with no delay.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                // The qualified super call reaches IncidentStatusFragment's body rather than this
                // override, which would only post itself again.
                IncidentStatusFrag_.super.applyStatusSettings();
            }

        }
        , 0L);
    }

    @Override
    public void loadStatusSettings() {
        // Runs the parent's loader on BackgroundExecutor instead of the calling thread, so
        // loadStatusSettings returns before the loading is done.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    IncidentStatusFrag_.super.loadStatusSettings();
                } catch (Throwable e) {
                    // Forwards any failure to the default uncaught-exception handler, so errors
                    // from the background task reach the same handler as other uncaught exceptions
                    // instead of stopping silently in the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
