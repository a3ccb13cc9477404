/*
 * Shows a "where" form for an incident: a location spinner, a section spinner and row and seat
 * text fields, with labels, hints, visibility and required markers taken from the field_settings
 * table. onCreate starts LoadWhereDataTask, which loads locations and sections off the UI thread
 * and then binds them to the spinners, applies the field settings again and, for a draft, restores
 * the saved choices. Picking a real entry in one spinner can narrow the other through the
 * linked_sections or linked_locations tables when the linked mapping setting is "1". Each choice
 * and keystroke is forwarded to the parent through EntityListener, and the host later calls
 * validateInputs, addWhereSectionData or getLocationMaps to read the form.
 */
package com.zenrano.ui.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenrano.adapters.LocationSpinnerAdapter;
import com.zenrano.adapters.SectionSpinnerAdapter;
import com.zenrano.callback.EntityListener;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.AFieldSetting;
import com.zenrano.entity.AIncidentData;
import com.zenrano.entity.AWhereSectionData;
import com.zenrano.entity.Entity;
import com.zenrano.entity.EntityFieldSettings;
import com.zenrano.entity.EntityLocationMap;
import com.zenrano.entity.LocationEntity;
import com.zenrano.entity.SectionEntity;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.items.LoadingDialog;
import com.zenrano.util.AppUtils;
import com.zenrano.util.DialogHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Acts as the selection listener for both spinners. Throughout the class, an entity id of "-1"
 * marks a placeholder row, either the "select" prompt or the "show all" entry, rather than a real
 * location or section.
 */
public class IncidentWhereFragment3 extends BaseFragment implements AdapterView.OnItemSelectedListener {

    /**
     * Created in onPreExecute; dismissed once the lists are bound or when the fragment is
     * destroyed.
     */
    private LoadingDialog loadingDialog;
    /**
     * Receives location choices, single-section lists and row and seat text; resolved in onAttach.
     */
    private EntityListener callback;
    /**
     * Full location list. loadLists replaces it wholesale, so the adapters are built only after
     * that has run.
     */
    private ArrayList<LocationEntity> locations = new ArrayList<>();
    /**
     * Reused buffer for filterLocationsBySection; it is cleared and refilled on each filtering
     * pass.
     */
    private ArrayList<LocationEntity> filteredLocations = new ArrayList<>();
    private ArrayList<SectionEntity> sections = new ArrayList<>();
    private ArrayList<SectionEntity> filteredSections = new ArrayList<>();
    /**
     * Set to true in onLocationSelected and not cleared anywhere in this class; getLocationMaps
     * reads it to decide whether a real choice was ever made.
     */
    private boolean hasLocationSelection = false;
    private boolean hasSectionSelection = false;
    /**
     * Starts as an empty entity so getLocationMaps can call getSelected on it before the user has
     * picked anything.
     */
    private LocationEntity selectedLocation = new LocationEntity();
    private SectionEntity selectedSection = new SectionEntity();
    private LocationSpinnerAdapter locationAdapter;
    private SectionSpinnerAdapter sectionAdapter;
    private DialogHelper errorMessenger;
    /**
     * Each getLocationMaps call appends to this same list and returns it; this class never clears
     * it.
     */
    private ArrayList<EntityLocationMap> locationMaps = new ArrayList<>();
    /**
     * Keyed by names such as "WHERE_LOCATION"; validateInputs and isFieldMandatory read it, and
     * onCreateView fills it.
     */
    private HashMap<String,AFieldSetting> fieldSettings = new HashMap<>();
    private LinearLayout locSecLayout,rowSeatLayout;
    private LinearLayout locationLayout,sectionLayout,rowLayout,seatLayout;
    private Spinner locationSpinner,sectionSpinner;
    private EditText rowEditText,seatEditText;
    private TextView locationLabel,sectionLabel,rowLabel,seatLabel;

    /**
     * Section name used for the fallback entry when neither spinner has a real choice; it matches
     * the literal in the getOtherSectionId query.
     */
    private final String otherSectionName = "Other";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A nested fragment reports to its parent fragment, otherwise to the activity. Whichever
        // one is used must implement EntityListener, or the cast throws.
        callback = getParentFragment()!= null ? (EntityListener) getParentFragment() : (EntityListener) activity;
        context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loading starts before the view exists; the results reach the spinners only in
        // onPostExecute, by which time onCreateView normally has bound them.
        LoadWhereDataTask loadTask = new LoadWhereDataTask();
        loadTask.execute();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_location_default, container, false);
        bindViews(view);
        // The first pass runs while the lists may still be empty, so it can only set labels, hints
        // and visibility. The placeholder renaming happens on the second pass after loading.
        loadFieldSettings();
        // This map drives validation and is separate from the direct table read that styles the
        // labels.
        fieldSettings = AFieldSetting.getFieldSettingByType("WHERE");
        return view;
    }
    /**
     * Looks up every view the other methods use and wires the listeners. It must run before
     * loadFieldSettings, which writes to these views.
     */
    private void bindViews(View view) {
        locSecLayout = (LinearLayout) view.findViewById(R.id.loc_sec_layout);
        rowSeatLayout = (LinearLayout) view.findViewById(R.id.row_seat_layout);
        locationLayout = (LinearLayout) view.findViewById(R.id.location);
        sectionLayout = (LinearLayout) view.findViewById(R.id.section);
        rowLayout = (LinearLayout) view.findViewById(R.id.row);
        seatLayout = (LinearLayout) view.findViewById(R.id.seat);
        locationSpinner = (Spinner) view.findViewById(R.id.locationBtn);
        locationSpinner.setOnItemSelectedListener(this);
        sectionSpinner = (Spinner) view.findViewById(R.id.sectionBtn);
        sectionSpinner.setOnItemSelectedListener(this);
        rowEditText = (EditText) view.findViewById(R.id.rowBtn);
        seatEditText = (EditText) view.findViewById(R.id.seatBtn);
        locationLabel = (TextView) view.findViewById(R.id.locationText);
        sectionLabel = (TextView) view.findViewById(R.id.sectionText);
        rowLabel = (TextView) view.findViewById(R.id.rowText);
        seatLabel = (TextView) view.findViewById(R.id.seatText);
        rowEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change sends the whole current text under the key "row", so the parent
                // always holds the latest value. This also fires when restoreDraft calls setText.
                callback.onTextEntered(s,"row");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        seatEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same forwarding for the seat field, under the key "seat".
                callback.onTextEntered(s, "seat");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        errorMessenger = new DialogHelper(getActivity());
    }

    /**
     * Reads the non-deleted WHAT and WHERE settings and, for the four exact names Location,
     * Section, Row and Seat, hides the row or sets its label, hint or prompt. Rows with any other
     * field_name are skipped. The return value is always null.
     */
    private EntityFieldSettings loadFieldSettings()
    {
        String query = "select field_name,show_on_device,is_mandatory," +
                "field_custom_name,field_name_key from field_settings " +
                "where (field_type='WHAT' or field_type='WHERE') and is_delete='0'";
        // The cursor is walked only if it has at least one row; the database is then released
        // through the manager's open and close pairing.
        Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery(query,null);
        if(cursor.moveToFirst())
        {
            do {
                String fname = "";
                String fshow = "";
                String fmand = "";
                String fcname = "";
                // Null columns become empty strings so the equals checks below cannot throw.
                if (cursor.getString(0) == null) {
                    fname = "";
                } else {
                    fname = cursor.getString(0);
                }
                if (cursor.getString(1) == null) {
                    fshow = "";
                } else {
                    fshow = cursor.getString(1);
                }
                if (cursor.getString(2) == null) {
                    fmand = "";
                } else {
                    fmand = cursor.getString(2);
                }
                if (cursor.getString(3) == null) {
                    fcname = "";
                } else {
                    fcname = cursor.getString(3);
                }
                if (fname.equals("Location")) {

                    // Only the exact value "NO" hides a field; an empty or null show_on_device
                    // keeps it visible.
                    if (!fshow.equals("NO")) {
                        if (fcname.equals("")) {
                            locationLabel.setText(fname);

                        } else {
                            locationLabel.setText(fcname);
                            // With a custom name such as "Venue", the prompt becomes the
                            // select_label string followed by "Venue".
                            locationSpinner.setPrompt(appContext.getResources().getString(R.string.select_label) + fcname);
                            // Index 0 is the placeholder row. It is renamed only when the list is
                            // already loaded, which is why this method runs again from
                            // showLoadedData.
                            if (locations.size() > 0)
                                locations.get(0).setLocation(appContext.getResources().getString(R.string.select_label) + fcname);
                            // Reassigned so that the required marker below is appended to the
                            // custom name, not the stored field name.
                            fname = fcname;
                        }
                        // Replaces the plain label set above with HTML that carries the required
                        // marker; "yes" in any case counts.
                        if ("YES".equalsIgnoreCase(fmand)) {
                            locationLabel.setText(Html.fromHtml(AppUtils.appendRequiredMarker(fname)));
                        }
                    }else{
                        // Hides the whole label-and-spinner row, not just the spinner.
                        locationLayout.setVisibility(View.GONE);
                    }

                } else if (fname.equals("Section")) {
                    if (!fshow.equals("NO")) {
                        if (fcname.equals("")) {
                            sectionLabel.setText(fname);

                        } else {
                            sectionLabel.setText(fcname);
                            sectionSpinner.setPrompt(appContext.getResources().getString(R.string.select_label) + fcname);
                            if (sections.size() > 0)
                                sections.get(0).setSection_name(appContext.getResources().getString(R.string.select_label) + fcname);
                            fname = fcname;
                        }

                        if ("YES".equalsIgnoreCase(fmand)) {
                            sectionLabel.setText(Html.fromHtml(AppUtils.appendRequiredMarker(fname)));
                        }
                    }else{
                        sectionLayout.setVisibility(View.GONE);
                    }

                } else if (fname.equals("Row")) {
                    if (!fshow.equals("NO")) {
                        if (fcname.equals("")) {
                            rowLabel.setText(fname);
                            rowEditText.setHint(fname);

                        } else {
                            rowLabel.setText(fcname);
                            rowEditText.setHint(fcname);
                            fname = fcname;
                        }
                        if ("YES".equalsIgnoreCase(fmand)) {
                            rowLabel.setText(Html.fromHtml(AppUtils.appendRequiredMarker(fname)));
                        }
                    }
                    else{
                        rowLayout.setVisibility(View.GONE);
                    }


                }else if (fname.equals("Seat")) {
                    if (!fshow.equals("NO")) {
                        if (fcname.equals("")) {
                            seatLabel.setText(fname);
                            seatEditText.setHint(fname);

                        } else {
                            seatLabel.setText(fcname);
                            seatEditText.setHint(fcname);
                            fname = fcname;
                        }
                        if ("YES".equalsIgnoreCase(fmand)) {
                            seatLabel.setText(Html.fromHtml(AppUtils.appendRequiredMarker(fname)));
                        }
                    }
                    else{
                        seatLayout.setVisibility(View.GONE);
                    }

                }

            }while (cursor.moveToNext());
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return null;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // Both spinners share this listener, so the view id picks the handler. A selection can
        // fire both on user input and on setSelection or setAdapter.
        Spinner spinner = (Spinner) parent;
        if (spinner.getId() == R.id.locationBtn) {
            onLocationSelected(position);
        }
        if (spinner.getId() == R.id.sectionBtn) {
            onSectionSelected(position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Checks location, section, row and seat in that order and stops at the first failure, showing
     * one dialog. A field is checked only when its setting is both shown and mandatory.
     */
    public boolean validateInputs() {

        if(isFieldMandatory("WHERE_LOCATION"))
        {
            // Position 0 is the placeholder, so it counts as nothing chosen.
            if(locationSpinner.getSelectedItemPosition() == 0)
            {
                // Message is the configured display name followed by the "is mandatory" string.
                String msg = fieldSettings.get("WHERE_LOCATION").getFiledDisplayName()
                        + getString(R.string.validation_is_mandatory);
                errorMessenger.showMessageDialog(msg);
                return false;
            }
        }

        if(isFieldMandatory("WHERE_SECTION"))
        {
            if(sectionSpinner.getSelectedItemPosition() == 0)
            {
                String msg = fieldSettings.get("WHERE_SECTION").getFiledDisplayName()
                        + getString(R.string.validation_is_mandatory);
                errorMessenger.showMessageDialog(msg);
                return false;
            }
        }
        if(isFieldMandatory("WHERE_ROW"))
        {
            // Row and seat are text fields, so emptiness is judged on their current text, not on a
            // selection.
            if(!AppUtils.hasValue(rowEditText.getText().toString()))
            {
                String msg = fieldSettings.get("WHERE_ROW").getFiledDisplayName()
                        + getString(R.string.validation_is_mandatory);
                errorMessenger.showMessageDialog(msg);
                return false;
            }
        }
        if(isFieldMandatory("WHERE_SEAT"))
        {
            if(!AppUtils.hasValue(seatEditText.getText().toString()))
            {
                String msg = fieldSettings.get("WHERE_SEAT").getFiledDisplayName()
                        + getString(R.string.validation_is_mandatory);
                errorMessenger.showMessageDialog(msg);
                return false;
            }
        }
        return true;
    }
    public boolean isFieldMandatory(String key)
    {
        // Gives false for a null map, a missing key, or a field that is hidden on the device; all
        // three conditions must hold.
        return fieldSettings!= null && fieldSettings.containsKey(key) && fieldSettings.get(key).isShowOnDevice() &&
                fieldSettings.get(key).isMandetory();
    }

    private class LoadWhereDataTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

            // Only builds the dialog here; showLoadedData dismisses it if it is showing.
            loadingDialog = new LoadingDialog(getActivity(), getResources().getString(R.string.loading_data_please_wait));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs off the UI thread and touches only the two list fields, not any views.
            loadLists();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread, so the spinners can be updated here.
            showLoadedData();
        }

        protected void showLoadedData() {
            // Skips all view work if the fragment was detached while loading.
            if (isAdded()) {
                locationAdapter = new LocationSpinnerAdapter(context, locations);
                sectionAdapter = new SectionSpinnerAdapter(context, sections);
                locationSpinner.setAdapter(locationAdapter);
                sectionSpinner.setAdapter(sectionAdapter);
                if (loadingDialog != null && loadingDialog.isShowing()){
                    loadingDialog.dismissSafely();
                }
                // Runs after the lists are filled so that index 0 of each can take the custom
                // placeholder text.
                loadFieldSettings();
            }
            // Drafts are flagged by is_draft = 1 in the arguments, and "_ID" names the saved
            // incident.
            if (getArguments() != null && getArguments().getInt("is_draft", 0) == 1) {
                restoreDraft(getArguments());
            }
        }

        /**
         * Only the first saved where-section record is used. setText triggers the text watchers,
         * and setSelection later fires onItemSelected, which may narrow the other spinner.
         */
        private void restoreDraft(Bundle dataBundle) {
            long incidentId = dataBundle.getLong("_ID");
            AIncidentData singleLocation = AIncidentData.getIncident("" + incidentId);
            // An incident with no where records leaves the form untouched.
            if (singleLocation.whereSectionDatas.size() > 0) {
                rowEditText.setText(singleLocation.whereSectionDatas.get(0).row);
                seatEditText.setText(singleLocation.whereSectionDatas.get(0).seat);
                AWhereSectionData awhereSectionData = singleLocation.whereSectionDatas
                        .get(0);
                if(awhereSectionData != null && AppUtils.hasValue(awhereSectionData.location_id)
                        && locations.size()>1) {

                    for (int i = 0; i < locations.size(); i++) {
                        LocationEntity locationEntity = locations.get(i);
                        if(awhereSectionData.location_id.equalsIgnoreCase(locationEntity.getId()))
                        {
                            locationSpinner.setSelection(i);
                            break;
                        }
                    }
                }

                // Same matching for sections, run independently of whether a location was found.
                if(AppUtils.hasValue(awhereSectionData.section_id)&& sections.size() >1)
                {
                    for (int i = 0; i < sections.size(); i++) {
                        SectionEntity sectionEntity  = sections.get(i);
                        if(awhereSectionData.section_id.equalsIgnoreCase(sectionEntity.getId()))
                        {
                            sectionSpinner.setSelection(i);
                            break;
                        }
                    }
                }

            }
        }

        /**
         * Replaces both lists with fresh results from the entity loaders; varargs are accepted but
         * unused.
         */
        protected Void loadLists(Void... params) {
            locations = LocationEntity.getLocations(context);
            sections = SectionEntity.getSections(context);
            return null;
        }
    }

    /**
     * Builds one map from the last real section and location chosen and appends it to
     * locationMaps. If neither spinner ever had a real choice, an "Other" section entry is
     * appended instead, but only when such a section exists.
     */
    public ArrayList<EntityLocationMap> getLocationMaps() {
        // A detached fragment returns the accumulated list without adding to it.
        if (!isAdded())
            return locationMaps;

        EntityLocationMap locationMap = new EntityLocationMap();

        // Uses the entity's key and value as id and name; a placeholder or never-selected entity
        // yields empty strings.
        if (selectedSection.getSelected() && !selectedSection.getId().equalsIgnoreCase("-1")) {
            locationMap.setSection_id(selectedSection.getKey());
            locationMap.setSection_name(selectedSection.getValue());
        } else {
            locationMap.setSection_id("");
            locationMap.setSection_name("");
        }

        if (selectedLocation.getSelected() && !selectedLocation.getId().equalsIgnoreCase("-1")) {
            locationMap.setLocation_id(selectedLocation.getKey());
            locationMap.setLocation_name(selectedLocation.getValue());
            // Only a real location sets a facility; otherwise the facility is left unset.
            locationMap.setFacility(selectedLocation.getDefault_facility());
        } else {
            locationMap.setLocation_id("");
            locationMap.setLocation_name("");
        }

        // Either flag alone is enough. For example, a chosen section with no location gives a map
        // with the section filled and empty location fields.
        if (hasSectionSelection || hasLocationSelection) {
            locationMaps.add(locationMap);
        } else {

            // The fallback entry has empty location fields, the looked-up section id and the name
            // "Other".
            if (!TextUtils.isEmpty(SectionEntity.getOtherSection(getActivity()))) {
                locationMap.setLocation_id("");
                locationMap.setLocation_name("");
                locationMap.setSection_id(SectionEntity.getOtherSection(getActivity()));
                locationMap.setSection_name(otherSectionName);
                locationMaps.add(locationMap);
            }
        }
        return locationMaps;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Covers the case where the fragment is destroyed while loading is still in progress.
        if(loadingDialog!= null && loadingDialog.isShowing()) {
            loadingDialog.dismissSafely();
        }
        CleanupHelper.cleanup();
    }

    /**
     * A real location is remembered and reported, and sections are narrowed only if the section
     * spinner still shows a placeholder. The "show all" row restores the full list and reopens the
     * dropdown. The plain prompt row does nothing.
     */
    private void onLocationSelected(int position) {

        LocationEntity locationEntity = (LocationEntity) locationSpinner.getSelectedItem();
        // Any entry with non-blank protocol text, placeholder or not, posts that text under the
        // protocol_to_handle title.
        if(locationEntity.getProtocol_to_handle() != null
                && locationEntity.getProtocol_to_handle().trim().length() > 0)
        AppUtils.postItem(getActivity(),getResources().getString(R.string.protocol_to_handle),locationEntity.getProtocol_to_handle());
        if (!locationEntity.getId().equalsIgnoreCase("-1")) {
            selectedLocation = locationEntity;
            // The selection flag is set on the list entity itself, the same object the adapter
            // holds.
            selectedLocation.setSelected(true);

            callback.onEntitySelected(selectedLocation);

            hasLocationSelection = true;

            // An existing section choice is never overridden by the location; narrowing happens
            // only while the section is unset.
            if (((SectionEntity) sectionSpinner.getSelectedItem()).getId().equalsIgnoreCase("-1")) {
                filterSectionsByLocation(selectedLocation);
            }
        } else if (locationEntity.getId().equalsIgnoreCase("-1") && locationEntity.getLocation().equalsIgnoreCase(getResources().getString(R.string.entity_label_show_all))) {
            locationAdapter = new LocationSpinnerAdapter(context, locations);
            locationSpinner.setAdapter(locationAdapter);
            // Reopens the dropdown so the user can pick immediately from the full list.
            locationSpinner.performClick();

        }
    }

    /**
     * Mirror of onLocationSelected for sections. The chosen section is reported as a one-element
     * list, and locations are narrowed only while the location spinner shows a placeholder.
     */
    private void onSectionSelected(int position) {

        SectionEntity sectionEntity = (SectionEntity) sectionSpinner.getSelectedItem();

        if (!sectionEntity.getId().equalsIgnoreCase("-1")) {
            ArrayList<SectionEntity> arraySectionEntities = new ArrayList<>();
            selectedSection = sectionEntity;
            selectedSection.setSelected(true);
            arraySectionEntities.add(selectedSection);
            callback.onSectionsLoaded(arraySectionEntities);
            hasSectionSelection = true;

            if (((LocationEntity) locationSpinner.getSelectedItem()).getId().equalsIgnoreCase("-1")) {
                filterLocationsBySection(selectedSection);
            }
        } else if (sectionEntity.getId().equalsIgnoreCase("-1") && sectionEntity.getSection_name().equalsIgnoreCase(getResources().getString(R.string.entity_label_show_all))) {
            sectionAdapter = new SectionSpinnerAdapter(context, sections);
            sectionSpinner.setAdapter(sectionAdapter);
            sectionSpinner.performClick();

        }
    }

    // Restricts the section list to the sections linked to the chosen location
    private void filterSectionsByLocation(LocationEntity locationEntity) {
        // Runs only when the linked location-section mapping setting is "1"; otherwise the section
        // list stays as it is.
        if (settings.getLinkedLocationSectionMapping().equalsIgnoreCase("1")) {
            // Ids come from linked_sections for this location and are also stored on the entity.
            locationEntity.linkedSectionIds = queryColumn("select section_id from linked_sections where location_id=" + locationEntity.getId(), "section_id");
            if (locationEntity.linkedSectionIds.size() > 0) {
                filteredSections.clear();
                // Keeps link order, then sorts. Each linked id adds at most its first matching
                // section by key, but a repeated id adds that section again.
                for (int i = 0; i < locationEntity.linkedSectionIds.size(); i++) {
                    for (int j = 0; j < sections.size(); j++) {
                        if (locationEntity.linkedSectionIds.get(i).equalsIgnoreCase(sections.get(j).getKey())) {
                            filteredSections.add(sections.get(j));
                            break;
                        }
                    }
                }

                // Sorts by display value, ignoring case, before the placeholders are inserted so
                // that they stay at the top.
                Collections.sort(filteredSections, new Comparator() {
                    @Override
                    public int compare(Object a, Object b) {
                        return compareEntities((Entity) a, (Entity) b);
                    }

                    public int compareEntities(Entity a, Entity b) {
                        return a.getValue().compareToIgnoreCase(b.getValue());
                    }
                });

                filteredSections.add(0, SectionEntity.getSelectSection(getActivity()));

                // "Show all" is added only when the list differs in size from the full one. For
                // example, with 3 full entries and 1 linked section, the list becomes select and
                // section (size 2), then select, show all and section.
                if (filteredSections.size() != sections.size()) {
                    filteredSections.add(1, SectionEntity.getShowAllSectionEntity(getActivity()));
                }

                sectionAdapter = new SectionSpinnerAdapter(context, filteredSections);
                sectionSpinner.setAdapter(sectionAdapter);

                // Size 3 with a placeholder at index 1 means exactly one real section; it is
                // chosen automatically at index 2. Otherwise the dropdown opens.
                if (filteredSections.size() == 3 && filteredSections.get(1).getId().equalsIgnoreCase("-1")) {
                    sectionSpinner.setSelection(filteredSections.size() - 1);
                } else {
                    sectionSpinner.performClick();
                }

            } else {
                // No links leaves only the two placeholders, and the current selection and
                // dropdown are not touched.
                filteredSections.clear();
                filteredSections.add(0, SectionEntity.getSelectSection(getActivity()));
                filteredSections.add(1, SectionEntity.getShowAllSectionEntity(getActivity()));
                sectionAdapter = new SectionSpinnerAdapter(context, filteredSections);
                sectionSpinner.setAdapter(sectionAdapter);
            }
        }
    }

    // Restricts the location list to the locations linked to the chosen section
    private void filterLocationsBySection(SectionEntity sectionEntity) {
        // Same narrowing as filterSectionsByLocation, but using linked_locations for the chosen
        // section.
        if (settings.getLinkedLocationSectionMapping().equalsIgnoreCase("1")) {
            sectionEntity.linkedLocationIds = queryColumn("select location_id from linked_locations where section_id=" + sectionEntity.getId(), "location_id");
            if (sectionEntity.linkedLocationIds.size() > 0) {
                filteredLocations.clear();
                for (int i = 0; i < sectionEntity.linkedLocationIds.size(); i++) {
                    for (int j = 0; j < locations.size(); j++) {
                        if (sectionEntity.linkedLocationIds.get(i).equalsIgnoreCase(locations.get(j).getKey())) {
                            filteredLocations.add(locations.get(j));
                            break;
                        }
                    }
                }

                Collections.sort(filteredLocations, new Comparator() {
                    @Override
                    public int compare(Object a, Object b) {
                        return compareEntities((Entity) a, (Entity) b);
                    }

                    public int compareEntities(Entity a, Entity b) {
                        return a.getValue().compareToIgnoreCase(b.getValue());
                    }
                });

                filteredLocations.add(0, LocationEntity.getSelectLocation(getActivity()));

                if (filteredLocations.size() != locations.size()) {
                    filteredLocations.add(1, LocationEntity.getShowAllLocationEntity(getActivity()));
                }

                locationAdapter = new LocationSpinnerAdapter(context, filteredLocations);
                locationSpinner.setAdapter(locationAdapter);

                // A single linked location is auto-selected; unlike the section filter, the
                // dropdown is not opened otherwise.
                if (filteredLocations.size() == 3 && filteredLocations.get(1).getId().equalsIgnoreCase("-1")) {
                    locationSpinner.setSelection(filteredLocations.size() - 1);
                }

            } else {
                // No linked locations leaves just the select and "show all" rows.
                filteredLocations.clear();
                filteredLocations.add(0, LocationEntity.getSelectLocation(getActivity()));
                filteredLocations.add(1, LocationEntity.getShowAllLocationEntity(getActivity()));
                locationAdapter = new LocationSpinnerAdapter(context, filteredLocations);
                locationSpinner.setAdapter(locationAdapter);
            }
        }
    }

    /**
     * Returns the named column of every result row as strings. Any exception is printed, and
     * whatever was gathered so far is returned, possibly an empty list.
     */
    private ArrayList<String> queryColumn(String queryString, String columnName) {
        ArrayList<String> arrayLinkedIds = new ArrayList<>();
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {
            Cursor cursor = database.rawQuery(queryString, null);
            cursor.moveToFirst();

            // The count check covers the case where moveToFirst found no rows, so the do-while
            // never reads an empty cursor.
            if (cursor.getCount() > 0) {
                do {
                    arrayLinkedIds.add(cursor.getString(cursor.getColumnIndex(columnName)));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The database is released even when the query throws, keeping the manager's open and
            // close calls balanced.
            DatabaseManager.getInstance().closeDatabase();
        }
        return arrayLinkedIds;
    }

    /**
     * Reads the spinners' current items, not selectedLocation or selectedSection, and stores their
     * id and name. A placeholder or null item gives empty strings. A record is appended when
     * either spinner holds a real entry.
     */
    public void addWhereSectionData(AIncidentData aIncidentData){
        AWhereSectionData whereSectionData = new AWhereSectionData();
        LocationEntity locEntity = (LocationEntity) locationSpinner.getSelectedItem();
        if(locEntity != null && !locEntity.getId().equalsIgnoreCase("-1")) {
            whereSectionData.location_id = locEntity.getId();
            whereSectionData.location_name = locEntity.getLocation();
        }else{
            whereSectionData.location_id = "";
            whereSectionData.location_name = "";
        }
        SectionEntity secEntity = (SectionEntity) sectionSpinner.getSelectedItem();
        if(secEntity != null && !secEntity.getId().equalsIgnoreCase("-1")) {
            whereSectionData.section_id = secEntity.getId();
            whereSectionData.section_name = secEntity.getSection_name();
        }
        else{
            whereSectionData.section_id = "";
            whereSectionData.section_name = "";
        }
        // Row and seat are copied as typed, with no trimming or validation.
        whereSectionData.seat = seatEditText.getText().toString();
        whereSectionData.row = rowEditText.getText().toString();

        // Uses the same test as the branches above: a null item or id "-1" counts as nothing
        // chosen.
        if ((secEntity != null && !secEntity.getId().equalsIgnoreCase("-1"))
                || (locEntity != null && !locEntity.getId().equalsIgnoreCase("-1"))) {
            whereSectionData.incident_no = aIncidentData._id;
            aIncidentData.whereSectionDatas.add(whereSectionData);
        } else {
            // With nothing chosen, the row and seat are saved under the facility's "Other"
            // section. If that section does not exist, no record is added. getOtherSectionId
            // queries the database on each call.
            if (!TextUtils.isEmpty(getOtherSectionId())) {
                AWhereSectionData otherSectionData = new AWhereSectionData();
                otherSectionData.section_id = getOtherSectionId();
                otherSectionData.incident_no = aIncidentData._id;
                otherSectionData.section_name = otherSectionName;
                otherSectionData.row = rowEditText.getText().toString();
                otherSectionData.seat = seatEditText.getText().toString();

                aIncidentData.whereSectionDatas.add(otherSectionData);
            }
        }
    }

    /**
     * Looks up the first section named exactly "Other" in the configured facility. It returns an
     * empty string when there is no row or the id is null.
     */
    private String getOtherSectionId() {
        Cursor cursor = DatabaseManager.getInstance().openDatabase()
                .rawQuery("select section_id from section where section_name=\"Other\" and facility_id="
                        + settings.getFacilityId(), null);
        String sectionId = "";
        if (cursor.moveToFirst()) {
            sectionId = cursor.getString(0);
        }
        if (sectionId == null) sectionId = "";
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return sectionId;
    }
}
