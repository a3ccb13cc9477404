/*
 * Binds the section-location layout's views into fields inherited from IncidentWhereFragment and
 * connects their click and selection handlers to that parent's methods. During onCreate the
 * fragment makes its own OnViewChangedNotifier current and registers itself on it. When
 * onViewCreated fires that notifier, onViewChanged looks up every view through
 * internalFindViewById, which searches under rootView. onCreateView keeps the parent's view when
 * one is returned and otherwise inflates ims_frag_sections. bindViews is sent to the UI thread and
 * prepareSections to a background executor, and onDestroyView drops rootView and every bound
 * field.
 */
package com.zenrano.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenrano.entity.Entity;
import com.zenrano.imsapp.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SectionsFragment extends IncidentWhereFragment implements HasViews, OnViewChangedListener
{
    
    /**
     * Set in onCreateView and cleared in onDestroyView; internalFindViewById searches only under
     * it, so lookups outside that span find nothing.
     */
    private View rootView;
    
    /**
     * Holds this fragment's listener registration; it is the current notifier only while onCreate
     * runs, and onViewCreated later fires it.
     */
    private final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Keeps the notifier that was current so it can be put back after super.onCreate;
        // meanwhile registerCallbacks, and any registration made during the parent's onCreate, go
        // to viewInjector.
        OnViewChangedNotifier previousViewFinder = OnViewChangedNotifier.replaceNotifier(this.viewInjector);
        registerCallbacks(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Putting the earlier notifier back means registrations made afterward by other components
        // go to it, not to this fragment's notifier.
        OnViewChangedNotifier.replaceNotifier(previousViewFinder);
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        // Before onCreateView or after onDestroyView there is no hierarchy to search, so every
        // lookup yields null.
        if (rootView == null) {
            return null;
        }
        // The cast to T is unchecked here, so pairing an id with the wrong view type fails at the
        // caller's own cast, for example the explicit casts in onViewChanged.
        return ((T) rootView.findViewById(id));
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view wins; the layout is inflated only when the parent returns null, and
        // attachToRoot is false because the fragment's returned view is added to the container by
        // the fragment manager.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.ims_frag_sections, container, false);
        }
        return rootView;
    }
    
    @Override
    public void onDestroyView() {
        // super runs first, then every view reference is dropped so this fragment no longer holds
        // the destroyed hierarchy while the fragment object itself may live on.
        super.onDestroyView();
        rootView = null;
        highlightIcon = null;
        rowLabel = null;
        seatLabel = null;
        locationLabel = null;
        obstaclesLabel = null;
        conditionsLabel = null;
        facilityLabel = null;
        lightingLabel = null;
        rowEdit = null;
        seatEdit = null;
        obstaclesEdit = null;
        seatLayout = null;
        rowLayout = null;
        locationLayout = null;
        facilityLayout = null;
        lightingLayout = null;
        locationSpinner = null;
        previousCheck = null;
        currentCheck = null;
        nextCheck = null;
        previousSectionLayout = null;
        otherSectionLayout = null;
        nextSectionLayout = null;
        facilityGroup = null;
        conditionsGroup = null;
        lightingGroup = null;
        nextSectionText = null;
        currentSectionText = null;
        previousSectionText = null;
        previousLabel = null;
        currentLabel = null;
        nextLabel = null;
        sectionHeaderText = null;
    }
    
    /**
     * Registers this fragment to be notified once its views are available.
     */
    private void registerCallbacks(Bundle savedInstanceState) {
        // The static registration goes to whichever notifier is current, which onCreate has just
        // set to viewInjector.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super so the parent's view setup is complete before fields are bound and
        // loadFieldSettings runs.
        viewInjector.notifyViewChanged(this);
    }
    
    /** {@inheritDoc} */
    @Override
    public void onViewChanged(HasViews finder) {
        // An id absent from the layout leaves its field null instead of failing.
        highlightIcon = ((ImageView) finder.internalFindViewById(R.id.close_btn));
        rowLabel = ((TextView) finder.internalFindViewById(R.id.lbl_row));
        seatLabel = ((TextView) finder.internalFindViewById(R.id.lbl_seat));
        locationLabel = ((TextView) finder.internalFindViewById(R.id.lbl_other_loc));
        obstaclesLabel = ((TextView) finder.internalFindViewById(R.id.lbl_obstacle));
        conditionsLabel = ((TextView) finder.internalFindViewById(R.id.lbl_conditions));
        facilityLabel = ((TextView) finder.internalFindViewById(R.id.lbl_facility));
        lightingLabel = ((TextView) finder.internalFindViewById(R.id.lbl_lighting));
        rowEdit = ((EditText) finder.internalFindViewById(R.id.row_edtx));
        seatEdit = ((EditText) finder.internalFindViewById(R.id.seat_edtx));
        obstaclesEdit = ((EditText) finder.internalFindViewById(R.id.obstacle_edtx));
        seatLayout = ((LinearLayout) finder.internalFindViewById(R.id.seat_section));
        rowLayout = ((LinearLayout) finder.internalFindViewById(R.id.row_section));
        locationLayout = ((LinearLayout) finder.internalFindViewById(R.id.other_section));
        facilityLayout = ((LinearLayout) finder.internalFindViewById(R.id.facility_container));
        lightingLayout = ((LinearLayout) finder.internalFindViewById(R.id.lighting_container));
        locationSpinner = ((Spinner) finder.internalFindViewById(R.id.loc_spinner));
        previousCheck = ((CheckBox) finder.internalFindViewById(R.id.prevRadio));
        currentCheck = ((CheckBox) finder.internalFindViewById(R.id.currRadio));
        nextCheck = ((CheckBox) finder.internalFindViewById(R.id.nextRadio));
        previousSectionLayout = ((RelativeLayout) finder.internalFindViewById(R.id.previous_section));
        otherSectionLayout = ((RelativeLayout) finder.internalFindViewById(R.id.current_section));
        nextSectionLayout = ((RelativeLayout) finder.internalFindViewById(R.id.next_section));
        facilityGroup = ((RadioGroup) finder.internalFindViewById(R.id.facility_radiogroup));
        conditionsGroup = ((RadioGroup) finder.internalFindViewById(R.id.conditions_radiogroup));
        lightingGroup = ((RadioGroup) finder.internalFindViewById(R.id.lighting_rgroup));
        nextSectionText = ((TextView) finder.internalFindViewById(R.id.nextText));
        currentSectionText = ((TextView) finder.internalFindViewById(R.id.currentText));
        previousSectionText = ((TextView) finder.internalFindViewById(R.id.prevText));
        previousLabel = ((TextView) finder.internalFindViewById(R.id.label_previous_sec));
        currentLabel = ((TextView) finder.internalFindViewById(R.id.label_current_sec));
        nextLabel = ((TextView) finder.internalFindViewById(R.id.label_next_sec));
        sectionHeaderText = ((TextView) finder.internalFindViewById(R.id.sep_line));
        {
            // Each block below looks its view up again and attaches a handler only when the view
            // exists, so a layout without that id simply gets no handler.
            View view = finder.internalFindViewById(R.id.previous_section);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View view) {
                        SectionsFragment.this.onPreviousCheckClick();
                    }
                    
                });
            }
        }
        {
            View view = finder.internalFindViewById(R.id.next_section);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View view) {
                        SectionsFragment.this.onNextCheckClick();
                    }
                    
                });
            }
        }
        {
            View view = finder.internalFindViewById(R.id.current_section);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View view) {
                        SectionsFragment.this.onCurrentCheckClick();
                    }
                    
                });
            }
        }
        {
            // The three checkboxes, prevRadio, currRadio and nextRadio, call onFacilityChecked,
            // onLightingChecked and onConditionsChecked respectively.
            View view = finder.internalFindViewById(R.id.prevRadio);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View view) {
                        SectionsFragment.this.onFacilityChecked();
                    }
                    
                });
            }
        }
        {
            View view = finder.internalFindViewById(R.id.currRadio);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View view) {
                        SectionsFragment.this.onLightingChecked();
                    }
                    
                });
            }
        }
        {
            View view = finder.internalFindViewById(R.id.nextRadio);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View view) {
                        SectionsFragment.this.onConditionsChecked();
                    }
                    
                });
            }
        }
        {
            // The same view is also bound to highlightIcon above; clicking it calls
            // refreshDashboard.
            View view = finder.internalFindViewById(R.id.close_btn);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View view) {
                        SectionsFragment.this.refreshDashboard();
                    }
                    
                });
            }
        }
        {
            // The spinner is fetched as a generic AdapterView to attach the selection listener;
            // clearing the selection calls applyLocation with false and null.
            AdapterView<?> view = ((AdapterView<?> ) finder.internalFindViewById(R.id.loc_spinner));
            if (view!= null) {
                view.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        SectionsFragment.this.applyLocation(false, null);
                    }
                    
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Passes the adapter's item at the chosen position, so the spinner's
                        // adapter must hold Entity items or this cast throws.
                        SectionsFragment.this.applyLocation(true, ((Entity) parent.getAdapter().getItem(position)));
                    }
                    
                });
            }
        }
        // loadFieldSettings runs only once all fields and listeners above are in place.
        loadFieldSettings();
    }
    
    @Override
    protected void bindViews() {
        // Hands the parent's bindViews to UiThreadExecutor with an empty id and zero delay, so the
        // view work runs on the main thread even when requested from the background task below.
        UiThreadExecutor.runTask("", new Runnable() {
            
            @Override
            public void run() {
                SectionsFragment.super.bindViews();
            }
            
        } , 0);
    }
    
    @Override
    protected void prepareSections() {
        // Runs the parent's prepareSections on BackgroundExecutor with an empty id, zero delay and
        // empty serial, so this call returns before that work finishes.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            
            @Override
            public void execute() {
                try {
                    SectionsFragment.super.prepareSections();
                } catch (Throwable e) {
                    // Passes any failure to the default uncaught-exception handler, so an error in
                    // the background work is handled the same way as an uncaught exception.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
            
        });
    }
    
}
