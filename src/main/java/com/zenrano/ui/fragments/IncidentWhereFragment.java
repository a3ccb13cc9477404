/*
 * Collects the "where" part of an incident: which previous, current or next sections apply, which
 * location applies, and detail fields such as row, seat, facility, lighting, conditions and
 * obstacles. loadFieldSettings reads the WHERE field settings, starts LocationLoadTask to fill the
 * location spinner off the main thread, and runs prepareSections, which reads this device's
 * section ids and names from SQLite and then calls bindViews to show or hide views. Ticking a
 * section box calls filterLocations, which narrows the spinner to locations linked to the ticked
 * sections when linked-location mapping is on. validate checks the mandatory fields in a fixed
 * order and, only when all pass, populateWhereSections turns the ticked boxes into
 * AWhereSectionData entries on the incident. The comma-joined id strings, the SectionEntity
 * objects and the location lists are fields shared by these steps.
 */
package com.zenrano.ui.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenrano.activities.ActTabletDashboard;
import com.zenrano.adapters.EntitySpinnerAdapter;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.AFieldSetting;
import com.zenrano.entity.AIncidentData;
import com.zenrano.entity.AWhereSectionData;
import com.zenrano.entity.Entity;
import com.zenrano.entity.LocationEntity;
import com.zenrano.entity.SectionEntity;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.items.LoadingDialog;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.util.AppUtils;
import com.zenrano.util.DialogHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class IncidentWhereFragment extends BaseFragment {

    /**
     * These views are used by bindViews, validate, populateWhereSections and the click handlers
     * without null checks, so they have to be assigned before any of those runs.
     */
    ImageView highlightIcon;
    TextView previousSectionText;
    TextView nextSectionText;
    TextView currentSectionText;
    TextView previousLabel;
    TextView currentLabel;
    TextView nextLabel;
    TextView sectionHeaderText;
    Spinner locationSpinner;

    TextView rowLabel;
    TextView seatLabel;
    TextView locationLabel;
    TextView obstaclesLabel;
    TextView conditionsLabel;
    TextView facilityLabel;
    TextView lightingLabel;
    EditText rowEdit;
    EditText seatEdit;
    EditText obstaclesEdit;
    LinearLayout seatLayout;
    LinearLayout rowLayout;
    LinearLayout locationLayout;
    LinearLayout facilityLayout;
    LinearLayout lightingLayout;
    RadioGroup facilityGroup;
    RadioGroup lightingGroup;
    RadioGroup conditionsGroup;

    CheckBox previousCheck;
    CheckBox nextCheck;
    CheckBox currentCheck;
    RelativeLayout nextSectionLayout;
    RelativeLayout previousSectionLayout;
    RelativeLayout otherSectionLayout;

    DialogHelper alertHelper;

    private final String otherSectionName = "Other";
    /**
     * Comma-joined section ids built by loadSectionIds, such as "3,5"; an empty string means this
     * device has no section of that kind.
     */
    private String previousSectionIds;
    private String nextSectionIds;
    private String currentSectionIds;
    /**
     * previousSectionName and nextSectionName come from fetchSectionName and are null when no
     * section matched, which bindViews reads as "hide this row"; currentSectionName comes from
     * fetchSectionNames and is never null.
     */
    private String previousSectionName;
    private String nextSectionName;
    private String currentSectionName;
    /**
     * Id of the facility section named Other, or "" when there is none; populateWhereSections adds
     * an Other entry only when this is non-empty.
     */
    private String otherSectionId;
    // Set only when IMS field settings apply and a WHERE_SECTION field is configured, otherwise null
    private String sectionFieldName;
    /**
     * "Other " plus the location field's display name, set by setupLocationField; validate prefers
     * it for the location error message.
     */
    private String otherLocationLabel;
    /**
     * Full location list with the placeholder at index 0; filled on a worker thread by
     * LocationLoadTask and read on the UI thread by applyLocation and filterLocations.
     */
    private ArrayList<Entity> locations = new ArrayList<Entity>();
    private EntitySpinnerAdapter locationAdapter;
    private HashMap<String, AFieldSetting> fieldSettings = new HashMap<String, AFieldSetting>();
    /**
     * Index that refreshDashboard passes on for removing this fragment; stays -1 until
     * setSelectedSection runs.
     */
    private int selectedSection = -1;
    private boolean showHighlight;
    private PrefsStore deviceInfo;
    private LoadingDialog progressDialog;
    /**
     * Filled by prepareSections, where currentSection receives the previous-section ids and name
     * and previousSection the current ones; populateWhereSections reads them with the same
     * pairing, so a ticked previous box records the previous ids.
     */
    private SectionEntity previousSection = new SectionEntity();
    private SectionEntity currentSection = new SectionEntity();
    private SectionEntity nextSection = new SectionEntity();
    private SectionEntity otherSection = new SectionEntity();
    /**
     * Stays false until the first applyLocation call, so that call never changes the facility
     * group; every later call applies the location's default facility.
     */
    private boolean defaultFacilityApplied = false;
    /**
     * linkedLocations holds the locations linked to the settings' current section, placeholder
     * first, and is filled only when linked-location mapping is "1"; filteredLocations is rebuilt
     * by filterLocations from the ticked boxes.
     */
    private ArrayList<Entity> linkedLocations = new ArrayList<Entity>();
    private ArrayList<Entity> filteredLocations = new ArrayList<Entity>();

    /**
     * showHighlight is read only in bindViews, so this has to be called before the views are bound
     * for the icon to reflect it.
     */
    public void setSelectedSection(int selectedSection,boolean showHighlight) {
        this.showHighlight = showHighlight;
        this.selectedSection = selectedSection;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The dialog helper and the prefs store are built here because validate, applyLocation,
        // bindViews and loadSectionIds all use them, and the activity is first available at this
        // point.
        alertHelper = new DialogHelper(getActivity());
        deviceInfo = new PrefsStore(activity);
    }

    /**
     * Settings are loaded first because queryLocations reads the WHERE_LOCATION display name and
     * bindViews reads every WHERE setting. When this runs on the main thread, the task's
     * onPostExecute cannot run until prepareSections has returned, so the spinner adapter always
     * arrives after the section views are bound. Nothing is loaded when the fragment is not
     * attached.
     */
    protected void loadFieldSettings() {
        fieldSettings = AFieldSetting.getFieldSettingByType("WHERE");
        if (isAdded()) {
            new LocationLoadTask().execute();
            prepareSections();
        }
    }

    protected void prepareSections() {
        // The id strings must exist before the name lookups, and the SectionEntity objects must be
        // filled before bindViews shows them. For ids "3,5", fetchSectionName returns both names
        // joined by a comma.
        loadSectionIds();
        previousSectionName = fetchSectionName(previousSectionIds);
        currentSectionName = fetchSectionNames(currentSectionIds);
        nextSectionName = fetchSectionName(nextSectionIds);
        otherSectionId = loadOtherSectionId();
        currentSection.setId(previousSectionIds);
        currentSection.setSection_name(previousSectionName);
        currentSection.setSelected(false);
        // previousSection is filled only when at least one current section name was found;
        // otherwise it keeps its earlier values.
        if(currentSectionName.length()>0){
            previousSection.setId(currentSectionIds);
            previousSection.setSection_name(currentSectionName);
            previousSection.setSelected(true);
        }
        nextSection.setId(nextSectionIds);
        nextSection.setSection_name(nextSectionName);
        nextSection.setSelected(false);
        otherSection.setId(otherSectionId);
        otherSection.setSection_name("Other");
        otherSection.setSelected(false);
        bindViews();
    }

    protected void bindViews() {
        // Guarded because getString and the view updates below need an attached fragment.
        if (isAdded()) {
                if(showHighlight) {
                    highlightIcon.setVisibility(View.VISIBLE);
                }else{
                    highlightIcon.setVisibility(View.GONE);
                }
                // A null name means no previous or next section matched, so the whole row is
                // hidden; an empty string from a failed query is not null and leaves the row
                // visible with blank text.
                if (previousSectionName==null) {
                    previousSectionLayout.setVisibility(View.GONE);
                }
                if (nextSectionName==null) {
                    nextSectionLayout.setVisibility(View.GONE);
                }
                previousSectionText.setText(previousSectionName);
                nextSectionText.setText(nextSectionName);
                currentSectionText.setText(currentSectionName);
            // With no current section the Other row is hidden and the current box unticked;
            // otherwise the current box starts ticked, so validate's section check passes without
            // any user action.
            if (currentSectionName==null || currentSectionName.length()==0) {
                    otherSectionLayout.setVisibility(View.GONE);
                    currentCheck.setChecked(false);
            }else{
                currentCheck.setChecked(true);
            }
        // A value of 0 means IMS field settings are not used: the detail groups and the section
        // header are hidden, while row, seat, location and the section labels keep their layout
        // defaults.
        if (deviceInfo.getIsBasedOnImsFieldSetting()==0) {
                    facilityLabel.setVisibility(View.GONE);
                    facilityGroup.setVisibility(View.GONE);
                    lightingLabel.setVisibility(View.GONE);
                    lightingGroup.setVisibility(View.GONE);
                    conditionsLabel.setVisibility(View.GONE);
                    conditionsGroup.setVisibility(View.GONE);
                    obstaclesLabel.setVisibility(View.GONE);
                    obstaclesEdit.setVisibility(View.GONE);
                    sectionHeaderText.setVisibility(View.GONE);
                } else {
                    // Each helper tags its input with the field key and hides it when the key is
                    // missing or not shown on the device; location, row, seat, facility and
                    // lighting hide their whole layout, while conditions and obstacles hide label
                    // and input only.
                    setupLocationField("WHERE_LOCATION", locationLabel, locationSpinner, locationLayout);
                    setupFieldWithLayout("WHERE_ROW", rowLabel, rowEdit, rowLayout);
                    setupFieldWithLayout("WHERE_SEAT", seatLabel, seatEdit, seatLayout);
                    setupFieldWithLayout("WHERE_FACILITY", facilityLabel, facilityGroup, facilityLayout);
                    setupFieldWithLayout("WHERE_NORMAL_LIGHTING", lightingLabel, lightingGroup, lightingLayout);
                    setupField("WHERE_CONDITIONS", conditionsLabel, conditionsGroup);
                    setupField("WHERE_OBSTACLES_PRESENT", obstaclesLabel, obstaclesEdit);
                    // The configured display name is formatted into the previous, current and next
                    // label strings and kept in sectionFieldName for the section validation
                    // message.
                    if(fieldSettings.containsKey("WHERE_SECTION")){
                        sectionFieldName = fieldSettings.get("WHERE_SECTION").getFiledDisplayName();
                        String previousSectionNameStr = String.format(getString(R.string.label_previous), sectionFieldName);
                        previousLabel.setText(previousSectionNameStr);
                        currentLabel.setText(String.format(getString(R.string.label_current), sectionFieldName));
                        nextLabel.setText(String.format(getString(R.string.label_next), sectionFieldName));
                    }
                }
        }
    }

    /**
     * The entity must be a LocationEntity, since it is cast without a check.
     */
    public void applyLocation(boolean spinnerItemClick, Entity entity) {
        LocationEntity locationEntity;
        locationEntity = (LocationEntity) entity;
        // A location with protocol text shows that text in a dialog each time it is selected.
        if(!TextUtils.isEmpty(locationEntity.getProtocol_to_handle())){
            alertHelper.showMessageDialog(locationEntity.getProtocol_to_handle());
        }
        // A default facility of 0 checks inside and 1 checks outside; any other value leaves the
        // group as it is.
        if(defaultFacilityApplied) {
            if (locationEntity.getDefault_facility() == 0) {
                facilityGroup.check(R.id.inside_radiobtn);
            } else if (locationEntity.getDefault_facility() == 1) {
                facilityGroup.check(R.id.outside_radiobtn);
            }
        }
        defaultFacilityApplied = true;

        // The show-all entry is recognised by id "-1" together with its label, which tells it
        // apart from the placeholder that also has id "-1". Choosing it swaps in the full list and
        // opens the spinner so the user picks again.
        if(locationEntity.getId().equalsIgnoreCase("-1") && locationEntity.getLocation().equalsIgnoreCase(getResources().getString(R.string.entity_label_show_all))){
            locationAdapter = new EntitySpinnerAdapter(context, R.id.text1,locations);
            locationSpinner.setAdapter(locationAdapter);
            locationSpinner.performClick();
        }
    }

    /**
     * Each handler flips its box itself and then re-filters, so filterLocations sees the new
     * checked state.
     */
    protected void onPreviousCheckClick() {
        previousCheck.setChecked(!previousCheck.isChecked());
        filterLocations();
    }

    protected void onNextCheckClick() {
        nextCheck.setChecked(!nextCheck.isChecked());
        filterLocations();
    }

    protected void onCurrentCheckClick() {
        currentCheck.setChecked(!currentCheck.isChecked());
        filterLocations();
    }

    /**
     * filterLocations reads only the three section boxes and the spinner selection, so a radio
     * change rebuilds the list from those.
     */
    protected void onFacilityChecked() {
        filterLocations();
    }

    protected void onLightingChecked() {
        filterLocations();
    }

    protected void onConditionsChecked() {
        filterLocations();
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which shows one message and
     * returns false; incidentData changes only when every check passes. Example: with no box
     * ticked and a required row left empty, only the section message appears.
     */
    public boolean validate(AIncidentData incidentData) {
        String incidentMessage ="";
        // At least one of the three boxes must be ticked; the Other section cannot be chosen here.
        if(!previousCheck.isChecked() && !currentCheck.isChecked() && !nextCheck.isChecked()){
            if (!TextUtils.isEmpty(sectionFieldName)) {
                incidentMessage = String.format(getString(R.string.validation_select_section), sectionFieldName);
            } else {
                incidentMessage = getString(R.string.validation_please_select_section);
            }
            alertHelper.showMessageDialog(incidentMessage);
            return false;
        }else if (isRequiredField("WHERE_LOCATION") && locationSpinner.getSelectedItemPosition() == 0) {
            if (!TextUtils.isEmpty(otherLocationLabel)) {
                incidentMessage = otherLocationLabel + getString(R.string.validation_is_mandatory);
            } else {
                // Used when setupLocationField built no Other label, as when the display name is
                // empty.
                incidentMessage = fieldSettings.get("WHERE_LOCATION").getFiledDisplayName() + getString(R.string.validation_is_mandatory);
            }
            alertHelper.showMessageDialog(incidentMessage);
            return false;
        } else if (isRequiredField("WHERE_ROW") && !AppUtils.hasValue(rowEdit.getText().toString())) {
            incidentMessage = fieldSettings.get("WHERE_ROW").getFiledDisplayName() + getString(R.string.validation_is_mandatory);
            alertHelper.showMessageDialog(incidentMessage);
            return false;
        } else if (isRequiredField("WHERE_SEAT") && !AppUtils.hasValue(seatEdit.getText().toString())) {
            incidentMessage = fieldSettings.get("WHERE_SEAT").getFiledDisplayName() + getString(R.string.validation_is_mandatory);
            alertHelper.showMessageDialog(incidentMessage);
            return false;
        } else if (isRequiredField("WHERE_OBSTACLES_PRESENT") && !AppUtils.hasValue(obstaclesEdit.getText().toString())) {
            incidentMessage = fieldSettings.get("WHERE_OBSTACLES_PRESENT").getFiledDisplayName() + getString(R.string.validation_is_mandatory);
            alertHelper.showMessageDialog(incidentMessage);
            return false;
        }
        else if (isRequiredField("WHERE_FACILITY") && facilityGroup.getCheckedRadioButtonId() == -1) {
            incidentMessage = fieldSettings.get("WHERE_FACILITY").getFiledDisplayName() + getString(R.string.validation_is_mandatory);
            alertHelper.showMessageDialog(incidentMessage);
            return false;
        } else if (isRequiredField("WHERE_NORMAL_LIGHTING") && lightingGroup.getCheckedRadioButtonId() == -1) {
            incidentMessage = fieldSettings.get("WHERE_NORMAL_LIGHTING").getFiledDisplayName() + getString(R.string.validation_is_mandatory);
            alertHelper.showMessageDialog(incidentMessage);
            return false;
        } else if (isRequiredField("WHERE_CONDITIONS") && conditionsGroup.getCheckedRadioButtonId() == -1) {
            incidentMessage = fieldSettings.get("WHERE_CONDITIONS").getFiledDisplayName() + getString(R.string.validation_is_mandatory);
            alertHelper.showMessageDialog(incidentMessage);
            return false;
        }
        populateWhereSections(incidentData);
        return true;
    }

    /**
     * Appends to incidentData.whereSectionDatas without clearing it, so calling this twice adds
     * the entries twice. Nothing is added when the fragment is detached.
     */
    public void populateWhereSections(AIncidentData incidentData) {
        if (isAdded()) {
            // Each radio button's tag holds its numeric value as a string; an unchecked group
            // yields 0. Example: a checked button tagged "1" gives facility 1, and a tag that is
            // not an integer string throws NumberFormatException.
            int facility = 0;
            if (facilityGroup.getCheckedRadioButtonId() != -1) {
                facility = Integer.valueOf((String) getView().findViewById(facilityGroup.getCheckedRadioButtonId()).getTag());
            }
            int normal_lighting = 0;
            if (lightingGroup.getCheckedRadioButtonId() != -1) {
                normal_lighting = Integer.valueOf((String) getView().findViewById(lightingGroup.getCheckedRadioButtonId()).getTag());
            }
            int conditions = 0;
            if (conditionsGroup.getCheckedRadioButtonId() != -1) {
                conditions = Integer.valueOf((String) getView().findViewById(conditionsGroup.getCheckedRadioButtonId()).getTag());
            }
            String row = rowEdit.getText().toString();
            String seat = seatEdit.getText().toString();
            String obstaclesPresent = obstaclesEdit.getText().toString();
            // One entry per ticked box, all sharing the same row, seat, obstacles and radio
            // values. The whole previous id string, such as "3,5", goes into one entry, unlike the
            // current sections below.
            if (previousCheck.isChecked()) {
                AWhereSectionData aWhereSectionData = new AWhereSectionData();
                aWhereSectionData.section_id = currentSection.getId();
                aWhereSectionData.section_name = currentSection.getSection_name();
                aWhereSectionData.row = row;
                aWhereSectionData.seat = seat;
                aWhereSectionData.obstacles_present = obstaclesPresent;
                aWhereSectionData.normal_lighting = normal_lighting;
                aWhereSectionData.conditions = conditions;
                aWhereSectionData.facility = facility;
                incidentData.whereSectionDatas.add(aWhereSectionData);
                // A location is attached only when a real one is selected, since the placeholder
                // and show-all entries both have id "-1". The entry is already in the list, so
                // setting these fields afterwards still reaches it.
                LocationEntity locationEntity = (LocationEntity) locationSpinner.getSelectedItem();
                if (locationEntity!= null && !locationEntity.getId().equalsIgnoreCase("-1")) {
                    aWhereSectionData.location_id = locationEntity.getId();
                    aWhereSectionData.location_name = locationEntity.getLocation();
                }
            }

            if(nextCheck.isChecked()){

                AWhereSectionData aWhereSectionData = new AWhereSectionData();
                aWhereSectionData.section_id = nextSection.getId();
                aWhereSectionData.section_name = nextSection.getSection_name();
                aWhereSectionData.row = row;
                aWhereSectionData.seat = seat;
                aWhereSectionData.obstacles_present = obstaclesPresent;
                aWhereSectionData.normal_lighting = normal_lighting;
                aWhereSectionData.conditions = conditions;
                aWhereSectionData.facility = facility;
                incidentData.whereSectionDatas.add(aWhereSectionData);
                LocationEntity locationEntity = (LocationEntity) locationSpinner.getSelectedItem();
                if (locationEntity!= null && !locationEntity.getId().equalsIgnoreCase("-1")) {
                    aWhereSectionData.location_id =locationEntity.getId();
                    aWhereSectionData.location_name = locationEntity.getLocation();
                }
            }

            if(currentCheck.isChecked()){
                // Each id's name is looked up on its own, so repeated ids or the order of the
                // joined names cannot shift the pairing. An empty id string splits into one empty
                // element, so a ticked box with no current sections still adds one entry.
                String[] sectionIds = currentSectionIds.split(",");
                locationAdapter.notifyDataSetChanged();
                LocationEntity locationEntity = (LocationEntity) locationSpinner.getSelectedItem();
                for(int index=0;index<sectionIds.length;index++) {
                    AWhereSectionData aWhereSectionData = new AWhereSectionData();
                    aWhereSectionData.section_id = sectionIds[index];
                    aWhereSectionData.section_name = fetchSectionName(sectionIds[index]);
                    aWhereSectionData.row = row;
                    aWhereSectionData.seat = seat;
                    aWhereSectionData.obstacles_present = obstaclesPresent;
                    aWhereSectionData.normal_lighting = normal_lighting;
                    aWhereSectionData.conditions = conditions;
                    aWhereSectionData.facility = facility;
                    incidentData.whereSectionDatas.add(aWhereSectionData);
                    if (locationEntity!= null && !locationEntity.getId().equalsIgnoreCase("-1")) {
                        aWhereSectionData.location_id =locationEntity.getId();
                        aWhereSectionData.location_name = locationEntity.getLocation();
                    }
                }
            }

            // With no box ticked, otherSection is marked selected and an Other entry is added only
            // if the facility has a section named Other.
            if (!previousCheck.isChecked() && !currentCheck.isChecked() && !nextCheck.isChecked()) {
                otherSection.setSelected(true);
                if(!otherSectionId.equals("")) {
                    AWhereSectionData aWhereSectionData = new AWhereSectionData();
                    aWhereSectionData.section_id = otherSectionId;
                    aWhereSectionData.section_name = "Other";
                    aWhereSectionData.row = row;
                    aWhereSectionData.seat = seat;
                    aWhereSectionData.obstacles_present = obstaclesPresent;
                    aWhereSectionData.normal_lighting = normal_lighting;
                    aWhereSectionData.conditions = conditions;
                    aWhereSectionData.facility = facility;
                    LocationEntity locationEntity = (LocationEntity) locationSpinner.getSelectedItem();
                    if (locationEntity!= null && !locationEntity.getId().equalsIgnoreCase("-1")) {
                        aWhereSectionData.location_id =locationEntity.getId();
                        aWhereSectionData.location_name = locationEntity.getLocation();
                    }
                    incidentData.whereSectionDatas.add(aWhereSectionData);
                }
            }
        }
    }

    /**
     * True only when the key exists, is shown on the device and is mandatory, so a hidden field is
     * never required even when marked mandatory.
     */
    public boolean isRequiredField(String fieldName) {
        return fieldSettings.containsKey(fieldName) && fieldSettings.get(fieldName).isShowOnDevice() && fieldSettings.get(fieldName).isMandetory();
    }

    /**
     * The tag is set even when the field ends up hidden. A mandatory label gets the marker from
     * appendRequiredMarker rendered as HTML; an empty display name leaves the label's layout text
     * unchanged.
     */
    private void setupField(String fieldname, TextView textView, View inputView) {
        inputView.setTag(fieldname);

        if (fieldSettings.containsKey(fieldname) && fieldSettings.get(fieldname).isShowOnDevice()) {
            AFieldSetting field = fieldSettings.get(fieldname);
            if (AppUtils.hasValue(field.getFiledDisplayName())) {
                if(field.isMandetory()){
                    textView.setText(Html.fromHtml(AppUtils.appendRequiredMarker(field.getFiledDisplayName())));
                }else {
                    textView.setText(field.getFiledDisplayName());
                }
            }
        } else {
            textView.setVisibility(View.GONE);
            inputView.setVisibility(View.GONE);
        }
    }

    /**
     * Same rules as setupField, but hides the surrounding layout instead of the label and input;
     * the row and seat edits also get the display name as hint.
     */
    private void setupFieldWithLayout(String fieldname, TextView textView, View inputView, View outerView) {
        inputView.setTag(fieldname);
        if (fieldSettings.containsKey(fieldname) && fieldSettings.get(fieldname).isShowOnDevice()) {
            AFieldSetting field = fieldSettings.get(fieldname);
            if (AppUtils.hasValue(field.getFiledDisplayName())) {
                if(field.isMandetory()){
                    textView.setText(Html.fromHtml(AppUtils.appendRequiredMarker(field.getFiledDisplayName())));
                }else {
                    textView.setText(field.getFiledDisplayName());
                }
                if ((fieldname.equals("WHERE_ROW") || (fieldname.equals("WHERE_SEAT"))) && inputView instanceof EditText) {
                    ((EditText) inputView).setHint(field.getFiledDisplayName());
                }
            }
        } else {
            outerView.setVisibility(View.GONE);
        }
    }

    /**
     * The label reads the localized "Other" word plus the display name and is stored in
     * otherLocationLabel, while the spinner prompt uses the bare display name.
     */
    private void setupLocationField(String fieldname, TextView textView, Spinner spinner, View viewLayout) {
        spinner.setTag(fieldname);
        if (fieldSettings.containsKey(fieldname) && fieldSettings.get(fieldname).isShowOnDevice()) {
            AFieldSetting field = fieldSettings.get(fieldname);
            if (AppUtils.hasValue(field.getFiledDisplayName())) {
                otherLocationLabel = context.getResources().getString(R.string.view_label_other) + " " + field.getFiledDisplayName();
                if(field.isMandetory()){
                    textView.setText(Html.fromHtml(AppUtils.appendRequiredMarker(otherLocationLabel)));
                }else {
                    textView.setText(otherLocationLabel);
                }
                spinner.setPrompt(field.getFiledDisplayName());
            }
        } else {
            viewLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Reads this device's rows for the current facility from device_sections and gathers each
     * column's non-zero ids into a comma list. A row is kept when at least one of its three
     * referenced sections is shown on the device and not deleted, and then all three of its ids
     * are used. Example: rows (3,0,7) and (5,8,7) give previous "3,5", next "8" and current "7,7",
     * since DISTINCT applies to whole rows.
     */
    private void loadSectionIds() {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        try {
            Cursor deviceSectionCursor = sqLiteDatabase.rawQuery(
                    "select distinct DS.previous_section,DS.next_section,DS.current_section " +
                            "from device_sections AS DS" +
                            "  LEFT JOIN section AS S ON DS.previous_section=S.section_id " +
                            "OR  DS.next_section=S.section_id OR  DS.current_section=S.section_id "+
                            "  where DS.device_map_id=?" +
                            " and DS.facility_id=? AND S.show_on_device=1 AND S.deleted_status=0",
                    new String[]{String.valueOf(deviceInfo.getDeviceId()), String.valueOf(deviceInfo.getFacilityId())});
            deviceSectionCursor.moveToFirst();
            // The strings are reset before reading so a repeated call does not append to old ids.
            previousSectionIds = "";
            nextSectionIds = "";
            currentSectionIds = "";
            if (deviceSectionCursor.moveToFirst()) {
                do {
                    int previousSection = deviceSectionCursor.getInt(deviceSectionCursor.getColumnIndex("previous_section"));
                    int nextSection = deviceSectionCursor.getInt(deviceSectionCursor.getColumnIndex("next_section"));
                    int currentSection = deviceSectionCursor.getInt(deviceSectionCursor.getColumnIndex("current_section"));
                    if(previousSection!=0) {
                        previousSectionIds = previousSectionIds + "," + previousSection;
                    }
                    if(nextSection!=0) {
                        nextSectionIds = nextSectionIds + "," + nextSection;
                    }
                    if(currentSection!=0) {
                        currentSectionIds = currentSectionIds + "," + currentSection;
                    }
                } while (deviceSectionCursor.moveToNext());
            }
            // Each id was added with a leading comma; dropping the first comma turns ",3,5" into
            // "3,5" and leaves "" unchanged.
            previousSectionIds = previousSectionIds.replaceFirst(",","");
            currentSectionIds = currentSectionIds.replaceFirst(",","");
            nextSectionIds = nextSectionIds.replaceFirst(",","");
            deviceSectionCursor.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // In finally, so the database taken by openDatabase above is handed back even when the
            // query throws.
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * The ids are pasted into IN(...), so sectionIds must be a comma list of numbers like "3,5".
     * The aggregate gives one row whose value is null when no id matches, which bindViews relies
     * on to hide a row, and "" is returned when the query throws.
     */
    private String fetchSectionName(String sectionIds) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        String sectionNames = "";
        try {

            Cursor deviceSectionCursor = sqLiteDatabase.rawQuery(
                    "select group_concat(section_name) as name " +
                            "from section " +
                            "where section_id " +
                            "in(" + sectionIds + ")", null);
            deviceSectionCursor.moveToFirst();
            if (deviceSectionCursor.getCount() > 0) {
                    sectionNames = deviceSectionCursor.getString(0);
            }
            deviceSectionCursor.close();

        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
        finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return sectionNames;
    }

    /**
     * With section ids, only locations linked to those sections through linked_locations are
     * returned; with "" every active, undeleted, shown location of the facility is. Both are
     * sorted by name ignoring case, and the placeholder with id "-1" comes first once the query
     * has run, so four matching rows give five entries.
     */
    private ArrayList<LocationEntity> queryLocations(String sectionIds){
        SQLiteDatabase sqLiteDatabase  = DatabaseManager.getInstance().openDatabase();
        String locationQuery = "";
        if(!TextUtils.isEmpty(sectionIds)){
            locationQuery = "select distinct(loc.location_id) as location_id, loc.locationName, loc.default_facility, loc.protocol_to_handle, loc.facility_id, loc.ims_status, loc.deleted_status, loc.show_on_device "+
                    "from locationTable as loc " +
                    "left join linked_locations as linkedloc on linkedloc.location_id=loc.location_id " +
                    "where loc.facility_id="+settings.getFacilityId()+" and loc.ims_status=1 and loc.deleted_status=0 and loc.show_on_device=1 " +
                    "and linkedloc.section_id in(" + sectionIds + ") ";
        }else {
            locationQuery = "select distinct(loc.location_id) as location_id, loc.locationName, loc.default_facility, loc.protocol_to_handle, loc.facility_id, loc.ims_status, loc.deleted_status, loc.show_on_device "+
                    "from locationTable as loc " +
                    "where loc.facility_id="+settings.getFacilityId()+" and loc.ims_status=1 and loc.deleted_status=0 and loc.show_on_device=1 ";
        }
        locationQuery += "ORDER BY loc.locationName COLLATE NOCASE";
        ArrayList<LocationEntity> locations = new ArrayList<LocationEntity>();
        Cursor locationCursor = null;
        try{
            locationCursor = sqLiteDatabase.rawQuery(locationQuery, null);
            // The placeholder label joins the select text, the "Other" word and the WHERE_LOCATION
            // display name, or ends after the space when that field is not configured.
            final LocationEntity locationEntity = new LocationEntity();
            AFieldSetting field = fieldSettings.get("WHERE_LOCATION");
            locationEntity.setId("-1");
            locationEntity.setDefault_facility(0);
            locationEntity.setLocation(context.getResources().getString(R.string.select_label) +
                    context.getResources().getString(R.string.view_label_other) + " " + (field != null ? field.getFiledDisplayName() : ""));
            locations.add(locationEntity);
            if (locationCursor.moveToFirst()) {
                do {
                    LocationEntity location = new LocationEntity();
                    location.setId(locationCursor.getString(locationCursor.getColumnIndex("location_id")));
                    location.setLocation(locationCursor.getString(locationCursor.getColumnIndex("locationName")));
                    location.setDefault_facility(locationCursor.getInt(locationCursor.getColumnIndex("default_facility")));
                    location.setProtocol_to_handle(locationCursor.getString(locationCursor.getColumnIndex("protocol_to_handle")));
                    locations.add(location);
                }while (locationCursor.moveToNext());
            }
        }catch (Exception ex){
            ex.printStackTrace();
        } finally {
            if (locationCursor != null) {
                locationCursor.close();
            }
            DatabaseManager.getInstance().closeDatabase();
        }
        return locations;
    }

    /**
     * Acts only on the tablet dashboard: finds the new-incident fragment by its class's simple
     * name as tag and, if it handles back presses, asks it to remove the where fragment at
     * selectedSection.
     */
    protected void refreshDashboard() {
        if (getActivity() instanceof ActTabletDashboard) {
            Fragment newIncidentFragment = getFragmentManager().findFragmentByTag(NewIncidentFragment.class.getSimpleName());
            if (newIncidentFragment instanceof BackHandlingFragment) {
                ((BackHandlingFragment) newIncidentFragment).removeWhereFragment(selectedSection);
            }
        }
    }

    /**
     * Returns the comma-joined names from the single aggregate row, or "" when nothing matched or
     * the query failed; it never returns null. group_concat does not promise to keep the order of
     * the ids in sectionIds, so populateWhereSections looks up each id's name separately.
     */
    private String fetchSectionNames(String sectionIds) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        String sectionNames = "";
        try {
            Cursor deviceSectionCursor = sqLiteDatabase.rawQuery(
                    "select group_concat(section_name) as name,group_concat(section_id) as id " +
                            "from section " +
                            "where section_id " +
                            "in(" + sectionIds + ")", null);
            deviceSectionCursor.moveToFirst();
            if (deviceSectionCursor.getCount() > 0) {
                for (int i = 0; i < deviceSectionCursor.getCount(); i++) {
                    if (deviceSectionCursor.getString(0) != null) {
                        if(i==deviceSectionCursor.getCount()-1){
                            sectionNames = sectionNames + deviceSectionCursor.getString(0);
                        }else{
                            sectionNames = sectionNames + deviceSectionCursor.getString(0) + ",";
                        }
                        deviceSectionCursor.moveToNext();
                    }
                }
            }
            deviceSectionCursor.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }

        return sectionNames;
    }

    /**
     * Looks up the section named Other in this facility and uses the first row if several match;
     * returns "" when there is none or its id is null, never null.
     */
    private String loadOtherSectionId() {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();

        Cursor cursor = sqLiteDatabase.rawQuery("select section_id from section" +
                " where section_name=\"Other\"" +
                " and facility_id=" + settings.getFacilityId(), null);
        String locationId = "";
        if (cursor.moveToFirst()) {
            locationId = cursor.getString(0);
        }

        if (locationId == null) {
            locationId = "";
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return locationId;
    }

    /**
     * Fills locations, and linkedLocations when mapping is "1", on a worker thread, then picks and
     * sets the spinner adapter on the UI thread.
     */
    private class LocationLoadTask extends AsyncTask<Void, Void,Void >{

        @Override
        protected void onPreExecute() {
            progressDialog = new LoadingDialog(context, getResources().getString(R.string.loading_data_please_wait));
        }

        /**
         * locations is cleared before refilling so a rerun does not duplicate the full list; the
         * settings' current section supplies the ids for the linked query.
         */
        protected Void doInBackground(Void... args) {
            locations.clear();
            locations.addAll(queryLocations(""));
            if(settings.getLinkedLocationSectionMapping().equalsIgnoreCase("1")) {
                linkedLocations.addAll(queryLocations(settings.getCurrSection()));
            }
            return null;
        }

        protected void onPostExecute(final Void v) {
            // When the fragment is gone nothing here runs, including the dismiss; onDestroy
            // dismisses the dialog in that case.
            if(isAdded()){
                // With mapping on, the linked list is used unless it holds only the placeholder.
                if(settings.getLinkedLocationSectionMapping().equalsIgnoreCase("1")) {
                    if (linkedLocations.size() == 1) { //1 is for the default "Select" entity in list
                        locationAdapter = new EntitySpinnerAdapter(getActivity(), R.id.text1, locations);
                    } else {
                        // "Show all" is offered only when the linked list is shorter than the full
                        // one.
                        if (linkedLocations.size() != locations.size()) {
                            linkedLocations.add(1, LocationEntity.getShowAllLocationEntity(getActivity()));
                        }
                        locationAdapter = new EntitySpinnerAdapter(getActivity(), R.id.text1,linkedLocations);
                    }
                }else{
                    locationAdapter = new EntitySpinnerAdapter(getActivity(), R.id.text1,locations);
                }

                locationSpinner.setAdapter(locationAdapter);

                if(settings.getLinkedLocationSectionMapping().equalsIgnoreCase("1")) {
                    // Worked case: placeholder, show-all and one location give size 3, so the
                    // single real location at index 2 is preselected. Without mapping, size 2
                    // means placeholder plus one location, selected at index 1.
                    if(linkedLocations.size() == 3 && linkedLocations.get(1).getKey().equalsIgnoreCase("-1")){
                        locationSpinner.setSelection(linkedLocations.size() - 1);
                    }
                }
                else if(locations.size() == 2){
                    locationSpinner.setSelection(locations.size()-1);
                }

                // Dismissed only after the adapter and any preselection are in place.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismissSafely();
                }
            }
        }

    }

    /**
     * Runs only with mapping "1" and while the spinner shows an id "-1" entry (placeholder or
     * show-all), so a chosen real location is never replaced. Section ids come from settings, not
     * from the ids read by loadSectionIds.
     */
    private void filterLocations(){
        if(settings.getLinkedLocationSectionMapping().equalsIgnoreCase("1")) {
            LocationEntity locationEntity = (LocationEntity) locationSpinner.getSelectedItem();

            if(locationEntity != null && locationEntity.getId().equalsIgnoreCase("-1")) {
                filteredLocations.clear();
                ArrayList<String> sectionsList = new ArrayList<>();
                ArrayList<String> locationsList = new ArrayList<>();
                SectionEntity sectionEntity = new SectionEntity();

                // sectionsList grows with each ticked box and the query reruns each time, so
                // locationsList ends up covering every ticked section; with previous and next
                // ticked the last query uses both ids. The current section is skipped when
                // settings holds none.
                if (previousCheck.isChecked()) {
                    sectionsList.add(settings.getPrevSection());
                    locationsList = sectionEntity.getLinkedLocationIds(TextUtils.join(",", sectionsList));
                }
                if (currentCheck.isChecked() && !TextUtils.isEmpty(settings.getCurrSection())) {
                    sectionsList.add(settings.getCurrSection());
                    locationsList = sectionEntity.getLinkedLocationIds(TextUtils.join(",", sectionsList));
                }
                if (nextCheck.isChecked()) {
                    sectionsList.add(settings.getNextSection());
                    locationsList = sectionEntity.getLinkedLocationIds(TextUtils.join(",", sectionsList));
                }

                // Matches keep the order of locationsList, skip duplicates and compare ids
                // ignoring case against each location's key.
                if (locationsList.size() > 0) {
                    for (int i = 0; i < locationsList.size(); i++) {
                        for (int j = 0; j < locations.size(); j++) {
                            if (locationsList.get(i).equalsIgnoreCase(locations.get(j).getKey()) && !filteredLocations.contains(locations.get(j))) {
                                filteredLocations.add(locations.get(j));
                            }
                        }
                    }
                }
                // Needs the full list loaded, since its placeholder is reused at index 0. Example:
                // a full list of 6 and one linked location give [placeholder, location], size 2
                // differs from 6, so show-all is inserted and the location at index 2 is
                // preselected. With no box ticked only placeholder and show-all remain.
                filteredLocations.add(0,locations.get(0));
                if (filteredLocations.size() != locations.size()) {
                    filteredLocations.add(1, LocationEntity.getShowAllLocationEntity(getActivity()));
                }

                locationAdapter = new EntitySpinnerAdapter(getActivity(), R.id.text1, filteredLocations);
                locationSpinner.setAdapter(locationAdapter);
                if (filteredLocations.size() == 3 && filteredLocations.get(1).getKey().equalsIgnoreCase("-1")) {
                    locationSpinner.setSelection(filteredLocations.size() - 1);
                }

            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog still showing, such as when the task finished after the fragment was
        // detached and skipped its own dismiss.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismissSafely();
        }
        CleanupHelper.cleanup();
    }
}
