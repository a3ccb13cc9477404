/*
 * Subclass that wires EventSelectionFragment's views and threading through the AndroidAnnotations
 * runtime. onCreate briefly swaps in this fragment's own notifier so that registering as a
 * listener lands on it. onCreateView keeps the root view, and onViewCreated fires the notifier,
 * which calls onViewChanged to look up six views and then reload(). populateSpinners is rerouted
 * to the UI thread and loadFieldSettings to a background thread. onDestroyView drops every view
 * reference.
 */
package com.zenrano.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenrano.imsapp.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EventSelectionFragment_ extends  EventSelectionFragment implements HasViews, OnViewChangedListener {

    private View rootView;

    private final OnViewChangedNotifier annotationHelper = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier it displaced; registration in injectArguments must
        // happen before that notifier is put back, or the listener would attach to the wrong one.
        OnViewChangedNotifier previousNotifier =
            OnViewChangedNotifier.replaceNotifier(this.annotationHelper);
        injectArguments(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Yields null before onCreateView and after onDestroyView, so lookups made then leave the
        // fields null.
        return rootView == null ? null : (T) rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            // Used only when the parent class returns no view of its own.
            rootView = inflater.inflate(R.layout.inc_event_selection_frag, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these stops the fragment from holding views after its view hierarchy is torn
        // down.
        rootView = null;
        markerSpinner = null;
        prioritySpinner = null;
        markerLayout = null;
        priorityLayout = null;
        markerLabel = null;
        priorityLabel = null;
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
        markerSpinner = (Spinner) hasViews.internalFindViewById(R.id.event_marker_spinner);
        prioritySpinner = (Spinner) hasViews.internalFindViewById(R.id.priority_spinner);
        markerLayout = (LinearLayout) hasViews.internalFindViewById(R.id.event_marker_parent);
        priorityLayout = (LinearLayout) hasViews.internalFindViewById(R.id.priority_parent);
        markerLabel = (TextView) hasViews.internalFindViewById(R.id.event_marker_label);
        priorityLabel = (TextView) hasViews.internalFindViewById(R.id.priority_label);
        // Called only after all six fields are assigned, so reload can rely on them.
        reload();
    }

    @Override
    protected void populateSpinners() {
        // Whatever thread calls this, the parent's body is posted to the UI thread with no delay.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EventSelectionFragment_.super.populateSpinners();
            }
        }, 0);
    }

    @Override
    public void loadFieldSettings() {
        // Runs the parent's loadFieldSettings off the main thread; the arguments are id "", delay
        // 0 and serial "".
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    EventSelectionFragment_.super.loadFieldSettings();
                } catch (Throwable e) {
                    // Hands any throwable to the default uncaught handler so it is not silently
                    // lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
