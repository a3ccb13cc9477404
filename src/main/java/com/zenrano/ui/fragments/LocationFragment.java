/*
 * Binds the location form's layout views to fields inherited from IncidentWhereFragment2, wires
 * their listeners, and routes two inherited operations onto specific threads, using the
 * AndroidAnnotations view-notifier API. During onCreate the fragment registers itself on its own
 * notifier. onCreateView keeps the created root view so lookups can run against it. onViewCreated
 * then fires the notifier, which calls onViewChanged to fill the fields, attach listeners and load
 * spinner data. onDestroyView clears every reference, so views are only reachable between
 * onCreateView and onDestroyView.
 */
package com.zenrano.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenrano.entity.Entity;
import com.zenrano.imsapp.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LocationFragment
    extends com.zenrano.ui.fragments.IncidentWhereFragment2
    implements HasViews, OnViewChangedListener
{

    /**
     * Notifier owned by this instance; listeners registered while it is the current notifier get
     * called back when notifyViewChanged runs in onViewCreated.
     */
    private final OnViewChangedNotifier viewChangeNotifier = new OnViewChangedNotifier();
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The registration in restoreState goes to whichever notifier is current, so this one is
        // made current first. The previous notifier is put back afterwards so registrations made
        // elsewhere are not caught by this instance.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangeNotifier);
        restoreState(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Lookup used by onViewChanged; returns null before onCreateView has stored a root or after
     * onDestroyView cleared it, which is why the listener wiring checks each view for null.
     */
    @Override
    public<T extends View> T internalFindViewById(int id) {
        return ((rootView == null)?null:rootView.findViewById(id));
    }

    /**
     * Prefers the superclass's view and inflates ims_frag_location only when the superclass
     * returns null; the result is kept for later lookups by id.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.ims_frag_location, container, false);
        }
        return rootView;
    }

    /**
     * Drops the root and every bound view after the superclass has torn down its view, so the
     * fragment keeps no views across a view recreation; onViewChanged rebinds them all next time.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        locationLabel = null;
        sectionLabel = null;
        rowLabel = null;
        seatLabel = null;
        obstaclesLabel = null;
        conditionsLabel = null;
        facilityLabel = null;
        lightingLabel = null;
        locationSpinner = null;
        sectionSpinner = null;
        rowEdit = null;
        seatEdit = null;
        obstaclesEdit = null;
        requiredIcon = null;
        locationLayout = null;
        sectionLayout = null;
        seatLayout = null;
        rowLayout = null;
        facilityLayout = null;
        lightingLayout = null;
        facilityRadioGroup = null;
        facilityGroup = null;
        lightingGroup = null;
        facilityNoButton = null;
        facilityYesButton = null;
        lightingOption1 = null;
        lightingOption2 = null;
        conditionOption1 = null;
        conditionOption2 = null;
        conditionOption3 = null;
        conditionOption4 = null;
        noteLabel = null;
    }

    /**
     * Does not read the bundle; its only job is registering this fragment for the view-changed
     * callback.
     */
    private void restoreState(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the superclass so its view setup is done before onViewChanged binds fields
        // and calls loadSpinnerData.
        viewChangeNotifier.notifyViewChanged(this);
    }

    /**
     * Each field gets the view with the matching layout id, cast to the expected widget type; an
     * id missing from the layout leaves its field null. The ids are used as they stand, for
     * example facilityGroup gets the conditions radio group.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        locationLabel = ((TextView) hasViews.internalFindViewById(R.id.lbl_location));
        sectionLabel = ((TextView) hasViews.internalFindViewById(R.id.lbl_section));
        rowLabel = ((TextView) hasViews.internalFindViewById(R.id.lbl_row));
        seatLabel = ((TextView) hasViews.internalFindViewById(R.id.lbl_seat));
        obstaclesLabel = ((TextView) hasViews.internalFindViewById(R.id.lbl_obstacle));
        conditionsLabel = ((TextView) hasViews.internalFindViewById(R.id.lbl_conditions));
        facilityLabel = ((TextView) hasViews.internalFindViewById(R.id.lbl_facility));
        lightingLabel = ((TextView) hasViews.internalFindViewById(R.id.lbl_lighting));
        locationSpinner = ((Spinner) hasViews.internalFindViewById(R.id.location_spinner));
        sectionSpinner = ((Spinner) hasViews.internalFindViewById(R.id.section_spinner));
        rowEdit = ((EditText) hasViews.internalFindViewById(R.id.row_edtx));
        seatEdit = ((EditText) hasViews.internalFindViewById(R.id.seat_edtx));
        obstaclesEdit = ((EditText) hasViews.internalFindViewById(R.id.obstacle_edtx));
        requiredIcon = ((ImageView) hasViews.internalFindViewById(R.id.close_btn));
        locationLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.location_container));
        sectionLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.section_container));
        seatLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.seat_section));
        rowLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.row_section));
        facilityLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.facility_container));
        lightingLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.lighting_container));
        facilityRadioGroup = ((RadioGroup) hasViews.internalFindViewById(R.id.facility_radiogroup));
        facilityGroup = ((RadioGroup) hasViews.internalFindViewById(R.id.conditions_radiogroup));
        lightingGroup = ((RadioGroup) hasViews.internalFindViewById(R.id.lighting_rgroup));
        facilityNoButton = ((RadioButton) hasViews.internalFindViewById(R.id.inside_radiobtn));
        facilityYesButton = ((RadioButton) hasViews.internalFindViewById(R.id.outside_radiobtn));
        lightingOption1 = ((RadioButton) hasViews.internalFindViewById(R.id.lighting_yes));
        lightingOption2 = ((RadioButton) hasViews.internalFindViewById(R.id.lighting_No));
        conditionOption1 = ((RadioButton) hasViews.internalFindViewById(R.id.dry_radiobtn));
        conditionOption2 = ((RadioButton) hasViews.internalFindViewById(R.id.wet_radiobtn));
        conditionOption3 = ((RadioButton) hasViews.internalFindViewById(R.id.icy_radiobtn));
        conditionOption4 = ((RadioButton) hasViews.internalFindViewById(R.id.clean_radiobtn));
        noteLabel = ((TextView) hasViews.internalFindViewById(R.id.sep_line));
        // A tap on this icon asks the parent fragment to refresh.
        if (requiredIcon!= null) {
            requiredIcon.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    LocationFragment.this.refreshParentFragment();
                }

            }
            );
        }
        // Selecting an item passes true with that adapter item cast to Entity; losing the
        // selection passes false with null, so onLocationSelected must accept a null entity. The
        // section spinner below follows the same pattern.
        if (locationSpinner!= null) {
            locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


                public void onNothingSelected(AdapterView<?> adapterView) {
                    LocationFragment.this.onLocationSelected(false, null);
                }

                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    LocationFragment.this.onLocationSelected(true, ((Entity) adapterView.getAdapter().getItem(position)));
                }

            }
            );
        }
        if (sectionSpinner!= null) {
            sectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


                public void onNothingSelected(AdapterView<?> adapterView) {
                    LocationFragment.this.onSectionSelected(false, null);
                }

                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    LocationFragment.this.onSectionSelected(true, ((Entity) adapterView.getAdapter().getItem(position)));
                }

            }
            );
        }
        // Called last so the spinners already have their selection listeners when their data
        // arrives.
        loadSpinnerData();
    }

    @Override
    protected void bindFormFields() {
        // Posts the superclass's field binding to the UI thread with no delay, so callers on any
        // thread can request it; when it runs depends on the main looper.
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                LocationFragment.super.bindFormFields();
            }

        }
        , 0);
    }

    @Override
    public void refreshViews() {
        // Runs the superclass refresh on a background executor with no delay and no serial key, so
        // the caller returns before it finishes.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0,"") {


            public void execute() {
                try {
                    LocationFragment.super.refreshViews();
                } catch (Throwable e) {
                    // Any throwable from the refresh goes to the default uncaught-exception
                    // handler instead of ending inside the executor task.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
