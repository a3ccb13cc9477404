/*
 * Shows the "where" part of an incident form: checkboxes for the device's previous, current and
 * next sections, an "other location" spinner, and row and seat inputs. onCreate reads the device's
 * section names from settings and the database, onAttach starts a background load of locations,
 * and onCreateView binds the views and applies field settings that rename, hide or mark fields
 * required. Each tap toggles both a checkbox and the matching SectionEntity flag; in
 * linked-mapping mode it can also narrow the spinner to locations linked to the checked sections.
 * A host reads the result through validate, buildLocationMaps, getSectionSelectionCode and
 * saveWhereSections, and a draft is restored through applySelectionState.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenrano.adapters.LocationSpinnerAdapter;
import com.zenrano.callback.EntityListener;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.entity.AFieldSetting;
import com.zenrano.entity.AIncidentData;
import com.zenrano.entity.AWhereSectionData;
import com.zenrano.entity.EntityFieldSettings;
import com.zenrano.entity.EntityLocationMap;
import com.zenrano.entity.LocationEntity;
import com.zenrano.entity.SectionEntity;
import com.zenrano.imsapp.R;
import com.zenrano.items.LoadingDialog;
import com.zenrano.util.AppUtils;
import com.zenrano.util.DialogHelper;
import com.zenrano.util.Logger2;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Taps on section rows and checkboxes arrive through onClick, and spinner picks through
 * onItemSelected; bindViews and the location load task register both.
 */
public class WhereSectionFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	private LinearLayout otherLocationLayout, rowLayout, seatLayout;
	private CheckBox prevRadio, nextRadio, currentRadio;
	private Spinner locationSpinner;
	private LocationSpinnerAdapter locationAdapter;
	private TextView previousLabel, currentLabel, nextLabel, rowLabel, seatLabel, otherLocationLabel;
	/**
	 * Despite the names, these hold section display text from SectionEntity, shown in the row
	 * labels and written as section_name. currentSectionId may hold several comma-separated names,
	 * matched by position to the comma-separated ids in settings.getCurrSection().
	 */
	private String previousSectionId, currentSectionId, nextSectionId;
	private EditText rowInput, seatInput;
	/**
	 * Display name for the Section field, set by loadFieldSettings; validate falls back to a
	 * generic message when it is empty.
	 */
	private String sectionLabel;

	private DialogHelper messageHelper;

	/**
	 * Selection flags on these entities drive buildLocationMaps. otherSection becomes selected as
	 * soon as the spinner reports any pick.
	 */
	private SectionEntity currentSection = new SectionEntity();
	private SectionEntity previousSection = new SectionEntity();
	private SectionEntity nextSection = new SectionEntity();
	private SectionEntity otherSection = new SectionEntity();


	/**
	 * Inverse toggle flags: true means the next tap on that row checks it. onClick flips them, and
	 * applySelectionState resyncs them from the checkboxes.
	 */
	private boolean prevSelected = true;
	private boolean nextSelected = true;
	private boolean currentSelected = true;
	/**
	 * Replaced by the spinner's item on each pick. Its selected flag is false for position 0, the
	 * placeholder, and true for any other position.
	 */
	private LocationEntity selectedLocation;
	/**
	 * Full location list with the placeholder at index 0; it is the source that linked lists are
	 * filtered from.
	 */
	private ArrayList<LocationEntity> allLocations = new ArrayList<LocationEntity>();
	/**
	 * Rebuilt on each section toggle in linked mode: placeholder, an optional "show all" entry,
	 * then the matching locations.
	 */
	private ArrayList<LocationEntity> linkedLocations = new ArrayList<LocationEntity>();
	/**
	 * Locations linked to the current section; only loaded when linked location-section mapping is
	 * "1".
	 */
	private ArrayList<LocationEntity> currentLocations = new ArrayList<LocationEntity>();
	/**
	 * WHERE field settings keyed by field key such as WHERE_ROW; read by isFieldRequired and for
	 * validation messages.
	 */
	private HashMap<String, AFieldSetting> fieldSettings = new HashMap<String, AFieldSetting>();
	private EntityListener listener;
	private LoadingDialog loadingDialog;
	/**
	 * Placeholder entity placed at index 0 of the location lists; loadFieldSettings sets its text
	 * from the Location field's display name.
	 */
	private LocationEntity selectOtherLocation;
	/**
	 * Comma-joined section ids collected by loadDeviceSections.
	 */
	private String previousSectionIds, nextSectionIds, currentSectionIds;
	private final String otherLabel = "Other"; // Do not modify this label,
												// used for tracking the object
	private String otherSectionId;


	public WhereSectionFragment() {
	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);

		// A nested fragment reports to its parent fragment, otherwise to the activity; either must
		// implement EntityListener or the cast throws.
		if (getParentFragment() != null) {
			listener = (EntityListener) getParentFragment();
		} else {
			listener = (EntityListener) activity;
		}
		this.context = activity;
		selectedLocation = new LocationEntity();
		messageHelper = new DialogHelper(activity);
		selectOtherLocation = LocationEntity.getSelectOtherLocation(activity);
		// The load runs from attach, before views exist; onPostExecute uses locationSpinner, which
		// bindViews assigns in onCreateView.
		new LoadLocationsTask().execute();
	}

	@Override
	public void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		try {
			// get Section Ids
			loadDeviceSections();
			// Names are resolved from the section ids in settings. A null previous or next name
			// later hides that row in bindViews.
			previousSectionId = SectionEntity.getSection(settings.getPrevSection());
			nextSectionId = SectionEntity.getSection(settings.getNextSection());
			currentSectionId = SectionEntity.getCurrentSection(settings.getCurrSection());
			// The "Other" section id is resolved separately from the device's sections.
			otherSectionId = SectionEntity.getOtherSection(getActivity());
			// Load Sections
			loadSections();

		} catch (Exception ex) {
			// On failure the names keep their current values, possibly null, and bindViews treats
			// null as a missing row.
			ex.printStackTrace();
		}
	}

	/**
	 * Replaces the default empty entities with ones built from the settings ids and resolved
	 * names. The current entity is only rebuilt when a current name exists; otherwise the empty
	 * default stays. The other section uses the fixed otherLabel as its name.
	 */
	private void loadSections() {
		previousSection = SectionEntity.getSection(settings.getPrevSection(), previousSectionId, false);
		if (currentSectionId.length() > 0) {
			currentSection = SectionEntity.getSection(settings.getCurrSection(), currentSectionId, true);
		}
		nextSection = SectionEntity.getSection(settings.getNextSection(), nextSectionId, false);
		otherSection = SectionEntity.getSection(otherSectionId, otherLabel, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// loadFieldSettings writes into the bound views, so it must run after bindViews.
		View view = inflater.inflate(R.layout.frag_sections, container, false);
		bindViews(view);
		loadFieldSettings();
		// These settings decide which WHERE fields validate treats as mandatory.
		fieldSettings = AFieldSetting.getFieldSettingByType("WHERE");
		return view;
	}

	private class LoadLocationsTask extends AsyncTask<Void, Void, Void> {

		protected void onPreExecute() {
			// The dialog is dismissed in onPostExecute when the fragment is still added, or in
			// onDestroy.
			loadingDialog = new LoadingDialog(getActivity(), getResources().getString(R.string.loading_data_please_wait));
		}

		protected Void doInBackground(Void... params) {
			// Index 0 of the loaded list is replaced, not shifted, by the placeholder, so position
			// 0 in the spinner always means no location chosen.
			allLocations = selectedLocation.getLocations(appContext, "");
			if(allLocations != null && allLocations.size() > 0){
				allLocations.set(0, selectOtherLocation);
			}
			// In linked mode, the locations for the current section are loaded too, with the same
			// placeholder at index 0.
			if(settings.getLinkedLocationSectionMapping().equalsIgnoreCase("1")){
				 currentLocations = selectedLocation.getLocations(appContext, settings.getCurrSection());
				 if(currentLocations != null && currentLocations.size() > 0){
					 currentLocations.set(0, selectOtherLocation);
					 }
			 }
			return null;
		}

		protected void onPostExecute(Void result) {
			if(getActivity() != null ){
				if(settings.getLinkedLocationSectionMapping().equalsIgnoreCase("1")){
					// A size of 1 means only the placeholder remains, so there is nothing linked
					// and the full list is shown.
					if(currentLocations.size() == 1){
						locationAdapter = new LocationSpinnerAdapter(getActivity(), allLocations);
					}else{
						// A "show all" entry is inserted at index 1 only when the linked list is
						// shorter than the full list. For example, 3 linked locations plus
						// placeholder (4) against a full list of 10 gives placeholder, Show all,
						// then the 3.
						if(currentLocations.size() != allLocations.size()){
							currentLocations.add(1, LocationEntity.getShowAllLocationEntity(getActivity()));
						}
						locationAdapter = new LocationSpinnerAdapter(getActivity(), currentLocations);
					}
				}else{
					locationAdapter = new LocationSpinnerAdapter(getActivity(), allLocations);
				}
			}

			// The spinner only exists while the fragment has a view, so adapter binding waits on
			// isAdded.
			if (isAdded()) {
				locationSpinner.setAdapter(locationAdapter);
				locationSpinner.setOnItemSelectedListener(WhereSectionFragment.this);				
				 if (settings.getLinkedLocationSectionMapping().equalsIgnoreCase("1")) {
					// Placeholder, "show all" and a single real location mean there is only one
					// choice, so index 2 is preselected.
					if(currentLocations.size() == 3 && currentLocations.get(1).getId().equalsIgnoreCase("-1")){
						locationSpinner.setSelection(currentLocations.size() - 1);
					}
				} else{			
					// Placeholder plus one real location: index 1 is preselected.
					if(allLocations.size() == 2){
						locationSpinner.setSelection(allLocations.size() - 1);
					}	
				}				 
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismissSafely();
				}
			}
			
			// Draft restore runs last, after the adapter is set, so the selection and location can
			// be applied to it.
			if (getArguments() != null && getArguments().getInt("is_draft", 0) == 1) {
				applySelectionState(getArguments().getInt("draft_prev_State", 0));
			}
		}
	}

	private void bindViews(View layout) {
		otherLocationLayout = (LinearLayout) layout.findViewById(R.id.otherLocation);
		otherLocationLabel = (TextView) layout.findViewById(R.id.otherLocText);
		rowLayout = (LinearLayout) layout.findViewById(R.id.row);
		seatLayout = (LinearLayout) layout.findViewById(R.id.seat);
		previousLabel = (TextView) layout.findViewById(R.id.tvFragSectionsLabelPreviousSection);
		currentLabel = (TextView) layout.findViewById(R.id.tvFragSectionsLabelCurrentSection);
		nextLabel = (TextView) layout.findViewById(R.id.tvFragSectionsLabelNextSection);
		RelativeLayout prevSection = (RelativeLayout) layout.findViewById(R.id.previous_section);
		prevSection.setOnClickListener(this);
		// Rows whose section name could not be resolved are hidden but keep their click listener.
		if(previousSectionId == null){
			prevSection.setVisibility(View.GONE);
		}
		RelativeLayout nextSection = (RelativeLayout) layout.findViewById(R.id.next_section);
		nextSection.setOnClickListener(this);
		if(nextSectionId == null){
			nextSection.setVisibility(View.GONE);	
		}
		
		RelativeLayout currentSection = (RelativeLayout) layout.findViewById(R.id.current_section);
		currentSection.setOnClickListener(this);
		currentRadio = (CheckBox) layout.findViewById(R.id.currRadio);	
		// The current row starts checked when it exists; currentSelected is set false so the first
		// tap unchecks it.
		if(currentSectionId == null || currentSectionId.length() == 0){
			currentSection.setVisibility(View.GONE);	
			currentRadio.setChecked(false);
		} else{
			currentRadio.setOnClickListener(this);	
			currentRadio.setChecked(true);
			currentSelected = false;
		}
		
		TextView prevText = (TextView) layout.findViewById(R.id.prevText);		
		prevText.setText(previousSectionId);
		TextView nextText = (TextView) layout.findViewById(R.id.nextText);
		nextText.setText(nextSectionId);
		TextView currentText = (TextView) layout.findViewById(R.id.currentText);
		currentText.setText(currentSectionId);
		prevRadio = (CheckBox) layout.findViewById(R.id.prevRadio);	
		prevRadio.setOnClickListener(this);
		nextRadio = (CheckBox) layout.findViewById(R.id.nextRadio);
		nextRadio.setOnClickListener(this);
		locationSpinner = (Spinner) layout.findViewById(R.id.otherLocationSpinner);
		rowLabel = (TextView) layout.findViewById(R.id.rowLabelText);
		rowInput = (EditText) layout.findViewById(R.id.rowBtn);
		// Each edit is forwarded to the listener with the key "row"; setText calls during draft
		// restore fire it too.
		rowInput.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				listener.onTextEntered(s, "row");
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void afterTextChanged(Editable s) {

			}
		});
		seatLabel = (TextView) layout.findViewById(R.id.seatLabelText);
		seatInput = (EditText) layout.findViewById(R.id.seatBtn);
		// Same forwarding as the row field, with the key "seat".
		seatInput.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				listener.onTextEntered(s, "seat");
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void afterTextChanged(Editable s) {

			}
		});
		messageHelper = new DialogHelper(getActivity());
	}

	/**
	 * Checks run in a fixed order and only the first failure is shown as a dialog: at least one
	 * section, then the required location, row and seat.
	 */
	public boolean validate() {
		boolean isValid = true;

		if (!prevRadio.isChecked() && !currentRadio.isChecked() && !nextRadio.isChecked()) {

			String message_ = !TextUtils.isEmpty(sectionLabel) ? String.format(getString(R.string.validation_select_section), sectionLabel) : getString(R.string.validation_please_select_section);
			messageHelper.showMessageDialog(message_);
			isValid = false;
		} else if (isFieldRequired("WHERE_LOCATION") && locationSpinner.getSelectedItemPosition() == 0) {

			// The message combines the "Other" label, the configured display name and the
			// mandatory suffix.
			String fieldName = context.getResources().getString(R.string.view_label_other) + " " + fieldSettings.get("WHERE_LOCATION").getFiledDisplayName() + getString(R.string.validation_is_mandatory);

			messageHelper.showMessageDialog(fieldName);
			isValid = false;
		} else if (isFieldRequired("WHERE_ROW") && !AppUtils.hasValue(rowInput.getText().toString())) {

			String message = fieldSettings.get("WHERE_ROW").getFiledDisplayName() + getString(R.string.validation_is_mandatory);

			messageHelper.showMessageDialog(message);
			isValid = false;
		} else if (isFieldRequired("WHERE_SEAT") && !AppUtils.hasValue(seatInput.getText().toString())) {

			String message = fieldSettings.get("WHERE_SEAT").getFiledDisplayName() + getString(R.string.validation_is_mandatory);

			messageHelper.showMessageDialog(message);
			isValid = false;
		}

		return isValid;
	}

	/**
	 * A field counts as required only when it has a setting, is shown on the device and is
	 * mandatory; a hidden mandatory field is never enforced.
	 */
	public boolean isFieldRequired(String key) {
		return fieldSettings != null && fieldSettings.containsKey(key) && fieldSettings.get(key).isShowOnDevice() && fieldSettings.get(key).isMandetory();
	}

	/**
	 * Method to retrieve all location map in a single list
	 *
	 * @return locationMapList
	 */
	public ArrayList<EntityLocationMap> buildLocationMaps() {
		// Produces one map per selected section entity, using the entities' flags rather than the
		// checkboxes. The chosen location is attached only when the spinner has a real pick.
		ArrayList<EntityLocationMap> locationMapList = new ArrayList<EntityLocationMap>();

        // prev is checked
		if (previousSection.getSelected()) {
			EntityLocationMap locationMap = new EntityLocationMap();
			// The section id comes from settings, the name from the resolved display text.
			locationMap.setSection_id(settings.getPrevSection());
			locationMap.setSection_name(previousSectionId);
            //other section checked & other location selected
			if (otherSection.getSelected() &&  selectedLocation.getSelected()) {
				locationMap.setLocation_id(selectedLocation.getKey());
				locationMap.setLocation_name(selectedLocation.getValue());
				locationMap.setFacility(selectedLocation.getDefault_facility());
			}
			locationMapList.add(locationMap);
		}
		
		// current is selected
		if (currentSection.getSelected()) {

			//To split currentsection ids and names
			String[] SecIds = settings.getCurrSection().split(",");
			// Ids and names are paired by position. For example, ids "12,15" with names
			// "Gate,Hall" give two maps, (12, Gate) and (15, Hall).
			String[] SecNames = currentSectionId.split(",");
			
			for (int i = 0; i < SecIds.length; i++) {
				EntityLocationMap locationMap = new EntityLocationMap();
				locationMap.setSection_id(SecIds[i]);
				locationMap.setSection_name(SecNames[i]);
                //other section checked & other location selected
				if (otherSection.getSelected() &&  selectedLocation.getSelected()) {
					locationMap.setLocation_id(selectedLocation.getKey());
					locationMap.setLocation_name(selectedLocation.getValue());
					locationMap.setFacility(selectedLocation.getDefault_facility());
				}
				locationMapList.add(locationMap);
			}
		}
		
		// next is selected
		if (nextSection.getSelected()) {
			EntityLocationMap locationMap = new EntityLocationMap();
			locationMap.setSection_id(settings.getNextSection());
			locationMap.setSection_name(nextSectionId);
            //other section checked & other location selected
			if (otherSection.getSelected() &&  selectedLocation.getSelected()) {
				locationMap.setLocation_id(selectedLocation.getKey());
				locationMap.setLocation_name(selectedLocation.getValue());
				locationMap.setFacility(selectedLocation.getDefault_facility());
			}
			locationMapList.add(locationMap);
		}

        // An "Other" map is added after the section maps.
        if (otherSection.getSelected()) {
        	if(selectedLocation.getSelected()){
        		// selectedLocation is reread from the spinner here, after the section maps above
        		// have already copied from the previous value.
        		selectedLocation = (LocationEntity) locationSpinner.getSelectedItem();
        		EntityLocationMap locationMap = new EntityLocationMap();
    			locationMap.setLocation_id(selectedLocation.getKey());
    			locationMap.setLocation_name(selectedLocation.getValue());
    			locationMap.setFacility(selectedLocation.getDefault_facility());
    			locationMap.setSection_id(otherSectionId);
    			locationMap.setSection_name(otherLabel);
    			locationMapList.add(locationMap);   			
        	} else if (!previousSection.getSelected() && !currentSection.getSelected() && !nextSection.getSelected()) {
    			try {
    				// It is end case, for other location without any section Ids
    				if (!otherSectionId.equals("")) {
    					EntityLocationMap locationMap = new EntityLocationMap();
    					locationMap.setLocation_id("");
    					locationMap.setLocation_name("");
    					locationMap.setSection_id(otherSectionId);
    					locationMap.setSection_name(otherLabel);
    					locationMapList.add(locationMap);
    				}
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		} 
		} 

		Logger2.debug("Loctionid_ map list", "" + locationMapList.toString());
		return locationMapList;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {		
		 // Any pick, including the placeholder, marks the "Other" section selected.
		 selectedLocation = (LocationEntity) locationSpinner.getSelectedItem();
		 otherSection.setSelected(true);
         // Position 0 is the placeholder, so it clears the location's selected flag.
         if (position == 0){          	
        	selectedLocation.setSelected(false);
        }else {
			selectedLocation.setSelected(true);
			//If select all is clicked, refresh spinner with all items
			LocationEntity location =(LocationEntity) locationSpinner.getSelectedItem();
			// The "show all" entry is recognised by id "-1" together with its label. It swaps in
			// the full list and reopens the dropdown so the user can pick from it at once.
			if(location.getId().equalsIgnoreCase("-1") && location.getLocation().equalsIgnoreCase(getResources().getString(R.string.entity_label_show_all))){
				locationAdapter = new LocationSpinnerAdapter(context, allLocations);		       
				locationSpinner.setAdapter(locationAdapter);	
				//Open drop down again
				locationSpinner.performClick();							
			}
		}		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onClick(View v) {
		// Row and checkbox ids share a case, so tapping either toggles the same state. The
		// checkbox, the SectionEntity flag and the inverse toggle flag are updated together.
		switch (v.getId()) {
		case R.id.prevRadio:
		case R.id.previous_section:
			if (prevSelected) {
				prevSelected = false;
				prevRadio.setChecked(true);
				previousSection.setSelected(true);

			} else {
				prevSelected = true;
				previousSection.setSelected(false);
				prevRadio.setChecked(false);
			}
			// After each toggle the linked location list may need rebuilding for the new set of
			// checked sections.
			refreshLocationSpinner();
			break;
		case R.id.nextRadio:
		case R.id.next_section:
			if (nextSelected) {
				nextSelected = false;
				nextRadio.setChecked(true);
				nextSection.setSelected(true);

			} else {
				nextSelected = true;
				nextSection.setSelected(false);
				nextRadio.setChecked(false);
			}
			refreshLocationSpinner();
			break;
		case R.id.currRadio:
		case R.id.current_section:
			if(currentSelected){
				currentSelected = false;
				currentRadio.setChecked(true);
				currentSection.setSelected(true);
			} else{
				currentSelected = true;
				currentSection.setSelected(false);
				currentRadio.setChecked(false);
			}
			refreshLocationSpinner();
			break;

		default:
			break;
		}
	}
	 /*
	    * Refresh the spinner with linked location ids related to selected section
	    */
	    private void refreshLocationSpinner(){
	    	// Only works in linked mode, and only while the current spinner item has id "-1";
	    	// otherwise the spinner is left as is so a real pick is not discarded.
	    	if(settings.getLinkedLocationSectionMapping().equalsIgnoreCase("1")){
	    		LocationEntity location =(LocationEntity) locationSpinner.getSelectedItem();
	    		if(location != null && location.getId().equalsIgnoreCase("-1")){
	    			linkedLocations.clear();
	    			ArrayList<String> secIds = new ArrayList<String>();		
	    			ArrayList<String> locationIds = new ArrayList<String>();
	    			SectionEntity section = new SectionEntity();
            		// secIds accumulates in checkbox order, and each query uses all sections
            		// checked so far. The last query therefore covers every checked section.
            		if (prevRadio.isChecked()){            		
            			secIds.add(settings.getPrevSection());
            			locationIds = section.getLinkedLocationIds(TextUtils.join(",", secIds));
            		}
            		if(currentRadio.isChecked() && !TextUtils.isEmpty(settings.getCurrSection())){            			
            			secIds.add(settings.getCurrSection());
            			locationIds = section.getLinkedLocationIds(TextUtils.join(",", secIds));
            		} 
            		if (nextRadio.isChecked()){            			
            			secIds.add(settings.getNextSection());
            			locationIds = section.getLinkedLocationIds(TextUtils.join(",", secIds));
            		}
            
	    			// Ids are matched against location keys, case-insensitively, and duplicates
	    			// are skipped.
	    			if(locationIds.size() > 0){	    				
	    				for (int i=0;i<locationIds.size();i++){					
	    					for (int j=0;j<allLocations.size();j++){
	    						if(locationIds.get(i).equalsIgnoreCase(allLocations.get(j).getKey())){
	    							if(!linkedLocations.contains(allLocations.get(j)))
	    							linkedLocations.add(allLocations.get(j));
	    						}
	    					}
	    				}
	    			}
	    			// Index 0 of allLocations is the placeholder. With no matches the list is
	    			// placeholder plus "show all" whenever the full list is longer than one.
	    			linkedLocations.add(0, allLocations.get(0));
	    			// "show all" is inserted only when the filtered list is shorter than the full
	    			// list.
	    			if(linkedLocations.size() != allLocations.size()){
						linkedLocations.add(1, LocationEntity.getShowAllLocationEntity(getActivity()));
					}
	    			locationAdapter = new LocationSpinnerAdapter(getActivity(), linkedLocations);		       
	    			locationSpinner.setAdapter(locationAdapter);	
	    			// Placeholder, "show all" and one match mean a single choice, so it is
	    			// preselected at index 2.
	    			if(linkedLocations.size()==3 && linkedLocations.get(1).getId().equalsIgnoreCase("-1"))
	    				locationSpinner.setSelection((linkedLocations.size() - 1));
	    				
	    		}
	    	}
	    }

	/**
	 * Reads the WHAT and WHERE field settings and applies them to labels, hints and visibility. It
	 * returns null, so its effect is the view changes only.
	 */
	private EntityFieldSettings loadFieldSettings() {
		DatabaseManager db_manager = DatabaseManager.getInstance();
		SQLiteDatabase db = db_manager.openDatabase();
		// Columns by index: 0 field name, 1 show-on-device flag, 2 mandatory flag, 3 custom name.
		Cursor c = db.rawQuery("select field_name,show_on_device,is_mandatory,field_custom_name,field_name_key from field_settings where (field_type=" + "'WHAT'" + " or field_type=" + "'WHERE'" + ") and is_delete='0'", null);
		if (c.moveToFirst()) {
			do {
				if (c.getString(0) != null) {
					if (c.getString(0).equals("Location")) {
						// A show flag of "NO" hides the whole location block; any other value
						// shows it.
						if (!c.getString(1).equals("NO")) {
							String location_display = "";
							if (selectOtherLocation == null) {
								selectOtherLocation = LocationEntity.getSelectOtherLocation(context);
							}
							String otherText = context.getResources().getString(R.string.view_label_other);
							// An empty custom name falls back to the field name, prefixed with the
							// "Other" label text.
							if (c.getString(3).equals("")) {
								location_display = otherText + " " + c.getString(0);
							} else {
								location_display = otherText + " " + c.getString(3);
							}		 
							// The placeholder's text becomes the select label plus the display
							// name, and the same text is the spinner prompt.
							selectOtherLocation.setLocation(context.getResources().getString(R.string.select_label) + location_display);
							otherLocationLabel.setText(location_display);
							locationSpinner.setPrompt(selectOtherLocation.getLocation());
							 // A "YES" mandatory flag, compared case-insensitively, replaces the
							 // label with HTML carrying the required marker.
							 if ("YES".equalsIgnoreCase(c.getString(2))) {
								 otherLocationLabel.setText(Html.fromHtml(AppUtils.appendRequiredMarker(location_display)));
							 }
						 } else {
							 otherLocationLayout.setVisibility(View.GONE);
						 }
					 } else if (c.getString(0).equals("Section")) {
						 // The section name feeds the previous, current and next row labels
						 // through format strings.
						 if (c.getString(3).equals("")) {					
							 sectionLabel = c.getString(0);
						 } else {
							 sectionLabel = c.getString(3);
						 }							
						 previousLabel.setText(String.format(getString(R.string.label_previous), sectionLabel));
						 currentLabel.setText(String.format(getString(R.string.label_current), sectionLabel));
						 nextLabel.setText(String.format(getString(R.string.label_next), sectionLabel));						 
					 } else if (c.getString(0).equals("Row")) {
						 // Row and Seat follow the same pattern: custom name or field name for
						 // label and hint, a required marker on "YES", and the block hidden on
						 // "NO".
						 if (!c.getString(1).equals("NO")) {
							 String row_display = "";
							 if (c.getString(3).equals("")) {
								 row_display = c.getString(0);
								 rowLabel.setText(row_display);						
								 rowInput.setHint(row_display);
							 } else {
								 row_display = c.getString(3);
								 rowLabel.setText(row_display);
								 rowInput.setHint(row_display);							
							 }
							 if ("YES".equalsIgnoreCase(c.getString(2))) {							
								 rowLabel.setText(Html.fromHtml(AppUtils.appendRequiredMarker(row_display)));
							 }
						 } else {
							 rowLayout.setVisibility(View.GONE);
						 }
					 }

					 else if (c.getString(0).equals("Seat")) {
						 if (!c.getString(1).equals("NO")) {
							 String seat_display = "";
							 if (c.getString(3).equals("")) {
								 seat_display = c.getString(0);
								 seatLabel.setText(seat_display);							
								 seatInput.setHint(seat_display);
							 } else {
								 seat_display = c.getString(3);
								 seatLabel.setText(seat_display);							
								 seatInput.setHint(seat_display);
							 }
							 if ("YES".equalsIgnoreCase(c.getString(2))) {							
								 seatLabel.setText(Html.fromHtml(AppUtils.appendRequiredMarker(seat_display)));
							 }
						 } else {
							 seatLayout.setVisibility(View.GONE);
						 }
					 }

				 }

			 } while (c.moveToNext());
		 }
		 // The cursor is closed before the database is released through the manager.
		 c.close();
		 db_manager.closeDatabase();
		 return null;
	 }

	 @Override
	 public void onDestroy() {
		 super.onDestroy();
		 // The loading dialog may still be up if the load finished after the view was gone.
		 if (loadingDialog != null && loadingDialog.isShowing()){
			 loadingDialog.dismissSafely();
		 }
		 CleanupHelper.cleanup();
	 }

	 // Section 0 means no selection
	 public int getSectionSelectionCode() {
		 // The weights 1, 3 and 5 make every combination sum to a different value. For example,
		 // previous and current give 1 + 5 = 6, and all three give 9.
		 int sectionCode = 0;

		 if (prevRadio.isChecked()) {
			 sectionCode = sectionCode + 1;
		 }
		 if (nextRadio.isChecked()) {
			 sectionCode = sectionCode + 3;
		 }
		 if (currentRadio.isChecked()) {
			 sectionCode = sectionCode + 5;
		 }

		 return sectionCode;
	 }

	 /*
	  * 0 means no selection
	  * previous = 1
	  * current = 5
	  * next = 3
	  * previous, current = 6
	  * previous, next    = 4
	  * current, next     = 8
	  * previous, current, next = 9
	  */
	 public void applySelectionState(int section_state) {
		 // Codes 2 and 7 cannot come from getSectionSelectionCode, and they leave the selection
		 // unchanged.
		 switch (section_state) {
		 case 0:
			 previousSection.setSelected(false);
			 nextSection.setSelected(false);
			 currentSection.setSelected(false);
			 // activate section radio buttons
			 prevRadio.setChecked(false);
			 nextRadio.setChecked(false);
			 currentRadio.setChecked(false);
			 break;
		 case 1:
			 previousSection.setSelected(true);
			 nextSection.setSelected(false);
			 currentSection.setSelected(false);
			 // activate section radio buttons
			 prevRadio.setChecked(true);
			 nextRadio.setChecked(false);
			 currentRadio.setChecked(false);
			 break;
		 case 3:
			 previousSection.setSelected(false);
			 nextSection.setSelected(true);
			 currentSection.setSelected(false);
			 // activate section radio buttons
			 prevRadio.setChecked(false);
			 nextRadio.setChecked(true);
			 currentRadio.setChecked(false);
			 break;
		 case 4:
			 previousSection.setSelected(true);
			 nextSection.setSelected(true);
			 currentSection.setSelected(false);
			 // activate section radio buttons
			 prevRadio.setChecked(true);
			 nextRadio.setChecked(true);
			 currentRadio.setChecked(false);
			 break;

		 case 5:
			 previousSection.setSelected(false);
			 nextSection.setSelected(false);
			 currentSection.setSelected(true);
			 // activate section radio buttons
			 prevRadio.setChecked(false);
			 nextRadio.setChecked(false);
			 currentRadio.setChecked(true);
			 break;
		 case 6:
			 previousSection.setSelected(true);
			 nextSection.setSelected(false);
			 currentSection.setSelected(true);
			 // activate section radio buttons
			 prevRadio.setChecked(true);
			 nextRadio.setChecked(false);
			 currentRadio.setChecked(true);
			 break;
		 case 8:
			 previousSection.setSelected(false);
			 nextSection.setSelected(true);
			 currentSection.setSelected(true);
			 // activate section radio buttons
			 prevRadio.setChecked(false);
			 nextRadio.setChecked(true);
			 currentRadio.setChecked(true);
			 break;
		 case 9:
			 previousSection.setSelected(true);
			 nextSection.setSelected(true);
			 currentSection.setSelected(true);
			 // activate section radio buttons
			 prevRadio.setChecked(true);
			 nextRadio.setChecked(true);
			 currentRadio.setChecked(true);
			 break;
		 }

		 // The toggle flags are resynced to the inverse of the checkboxes so the next tap flips
		 // each row correctly.
		 prevSelected = !prevRadio.isChecked();
		 nextSelected = !nextRadio.isChecked();
		 currentSelected = !currentRadio.isChecked();

		 // The incident is loaded by the "_ID" argument, so this method needs arguments to be set.
		 AIncidentData incidentData = AIncidentData.getIncident("" + getArguments().getLong("_ID"));
		 if (incidentData.whereSectionDatas.size() > 0) {
			 // Row, seat and location come from the first saved where-section record only.
			 rowInput.setText(incidentData.whereSectionDatas.get(0).row);
			 seatInput.setText(incidentData.whereSectionDatas.get(0).seat);

			 AWhereSectionData aWhereSectionData = incidentData.whereSectionDatas.get(0);

			 if (aWhereSectionData != null) {
				 // A location in the current-section list is preferred; the full list is tried
				 // only when none is found there.
				 boolean selected = selectCurrentLocation(aWhereSectionData);

				 if (!selected) {
					 selectLocation(aWhereSectionData);
				 }
			 }
		 }
	 }


	 /**
	  * Needs a non-empty saved location id and more than the placeholder. Ids are matched
	  * case-insensitively, and on a match the current list is set on the spinner and that index is
	  * selected; the spinner then reports it through onItemSelected.
	  */
	 private boolean selectCurrentLocation(AWhereSectionData aWhereSectionData) {
		 if (AppUtils.hasValue(aWhereSectionData.location_id) && currentLocations != null && currentLocations.size() > 1) {

			 for (int i = 0; i < currentLocations.size(); i++) {
				 LocationEntity locationEntity = currentLocations.get(i);

				 if(aWhereSectionData.location_id.equalsIgnoreCase(locationEntity.getId())) {
					 locationAdapter = new LocationSpinnerAdapter(getActivity(), currentLocations);
					 locationSpinner.setAdapter(locationAdapter);

					 locationSpinner.setSelection(i);
					 return true;
				 }
			 }
		 }

		 return false;
	 }

	 /**
	  * Same lookup as selectCurrentLocation, but against the full list.
	  */
	 private boolean selectLocation(AWhereSectionData aWhereSectionData) {
		 if (AppUtils.hasValue(aWhereSectionData.location_id) && allLocations.size() > 1) {

			 for (int i = 0; i < allLocations.size(); i++) {
				 LocationEntity locationEntity = allLocations.get(i);

				 if(aWhereSectionData.location_id.equalsIgnoreCase(locationEntity.getId())) {
					 locationAdapter = new LocationSpinnerAdapter(getActivity(), allLocations);
					 locationSpinner.setAdapter(locationAdapter);

					 locationSpinner.setSelection(i);
					 return true;
				 }
			 }
		 }

		 return false;
	 }
	 // adds the where section records for the checked sections to the incident
	 public void saveWhereSections(AIncidentData aIncidentData) {

		 // previous section
		 if (prevRadio.isChecked()) {
			 // Each checked section yields its own record sharing the row and seat text. The
			 // record is added to the list before its location fields are filled in.
			 AWhereSectionData aWhereSectionData = new AWhereSectionData();
			 aWhereSectionData.section_id = previousSection.getId();
			 aWhereSectionData.section_name = previousSection.getSection_name();
			 aWhereSectionData.row = rowInput.getText().toString();
			 aWhereSectionData.seat = seatInput.getText().toString();
			 aWhereSectionData.incident_no = aIncidentData._id;
			 aIncidentData.whereSectionDatas.add(aWhereSectionData);

			 LocationEntity location =(LocationEntity) locationSpinner.getSelectedItem();
			 // No location is written when the spinner has no item or its item's id is "-1".
			 if (location != null && !location.getId().equalsIgnoreCase("-1")) {
				 aWhereSectionData.location_id = location.getId();
				 aWhereSectionData.location_name = location.getLocation();
			 }
		 }
		// current sections
		 if (currentRadio.isChecked()) {		    
			 // Ids come from the current section setting and names from currentSectionId, matched by
			 // position. One record is written per current section, each sharing row, seat and
			 // location.
			 String[] SecIds = settings.getCurrSection().split(",");
			 String[] SecNames = currentSectionId.split(",");
			 LocationEntity location =(LocationEntity) locationSpinner.getSelectedItem();		 
			 for (int i = 0; i < SecIds.length; i++) {		
				 AWhereSectionData aWhereSectionData = new AWhereSectionData();
				 aWhereSectionData.section_id = SecIds[i];
				 aWhereSectionData.section_name = SecNames[i];
				 aWhereSectionData.row = rowInput.getText().toString();
				 aWhereSectionData.seat = seatInput.getText().toString();
				 aWhereSectionData.incident_no = aIncidentData._id;				
				 aIncidentData.whereSectionDatas.add(aWhereSectionData);
				
				 // Every current-section record gets the same location.
				 if(location != null && !location.getId().equalsIgnoreCase("-1")){
					 aWhereSectionData.location_id = location.getId();
					 aWhereSectionData.location_name = location.getLocation();
				 }
			 }			 			
		 }

		 // next section
		 if (nextRadio.isChecked()) {
			 AWhereSectionData aWhereSectionData = new AWhereSectionData();
			 aWhereSectionData.section_id = nextSection.getId();
			 aWhereSectionData.section_name = nextSection.getSection_name();
			 aWhereSectionData.row = rowInput.getText().toString();
			 aWhereSectionData.seat = seatInput.getText().toString();
			 aWhereSectionData.incident_no = aIncidentData._id;
			 aIncidentData.whereSectionDatas.add(aWhereSectionData);
		
			 LocationEntity location =(LocationEntity) locationSpinner.getSelectedItem();
			 if(location != null &&  !location.getId().equalsIgnoreCase("-1")){
				 aWhereSectionData.location_id = location.getId();
				 aWhereSectionData.location_name = location.getLocation();	
			 }
		 }

		 // AWhereSectionData entity saving started here for other section label
		 if (otherSection.getSelected()) {
			 // An "Other" record is written for a real location pick, with the same row and seat
			 // text.
			 if(selectedLocation.getSelected()){
				 AWhereSectionData aWhereSectionData = new AWhereSectionData();
				 aWhereSectionData.section_id = otherSectionId;
				 aWhereSectionData.section_name = otherLabel;
				 aWhereSectionData.row = rowInput.getText().toString();
				 aWhereSectionData.seat = seatInput.getText().toString();
				 aWhereSectionData.incident_no = aIncidentData._id;

				 LocationEntity location =(LocationEntity) locationSpinner.getSelectedItem();
				 if (location != null && !location.getId().equalsIgnoreCase("-1")) {
					 aWhereSectionData.location_id = location.getId();
					 aWhereSectionData.location_name = location.getLocation();
				 }					
				 aIncidentData.whereSectionDatas.add(aWhereSectionData);
			 } else if (!prevRadio.isChecked() && !currentRadio.isChecked() && !nextRadio.isChecked()) {
				 // This also marks otherSection selected, which later calls to buildLocationMaps
				 // see.
				 otherSection.setSelected(true);
				 if (!otherSectionId.equals("")) {				
					 AWhereSectionData aWhereSectionData = new AWhereSectionData();
					 aWhereSectionData.section_id = otherSectionId;
					 aWhereSectionData.section_name = otherLabel;
					 aWhereSectionData.row = rowInput.getText().toString();
					 aWhereSectionData.seat = seatInput.getText().toString();
					 aWhereSectionData.incident_no = aIncidentData._id;				
					 LocationEntity location =(LocationEntity) locationSpinner.getSelectedItem();
					 if (location != null && !location.getId().equalsIgnoreCase("-1")) {
						 aWhereSectionData.location_id = location.getId();
						 aWhereSectionData.location_name = location.getLocation();
					 }
					 aIncidentData.whereSectionDatas.add(aWhereSectionData);
				 }
			 }
		 } 
		 // AWhereSectionData entity saving ended here for other section label
	}
	
	//get the previous,current and next section ids for the device alone without getting all other ids
    private void loadDeviceSections() {
        // Collects the distinct previous, next and current section ids mapped to this device and
        // facility, keeping only sections shown on the device and not deleted.
        SQLiteDatabase db = null;
        Cursor c = null;
        db = DatabaseManager.getInstance().openDatabase();
        try {
            c = db.rawQuery("select distinct DS.previous_section,DS.next_section,DS.current_section from device_sections AS DS  LEFT JOIN section AS S ON DS.previous_section=S.section_id OR  DS.next_section=S.section_id OR  DS.current_section=S.section_id   where DS.device_map_id=? and DS.facility_id=? AND S.show_on_device=1 AND S.deleted_status=0",
                    new String[] { String.valueOf(settings.getDeviceId()), String.valueOf(settings.getFacilityId()) });
            c.moveToFirst();
            String prevID = "";
            String nextID = "";
            String currentID = "";
            previousSectionIds = "";
            nextSectionIds = "";
            currentSectionIds = "";
            if (c.moveToFirst()) {
                do {
                    // getInt returns 0 for a NULL column, so 0 is treated as no section and
                    // skipped below.
                    int prevIDInt = c.getInt(c.getColumnIndex("previous_section"));
                    int nextIDInt = c.getInt(c.getColumnIndex("next_section"));
                    int currentIDInt = c.getInt(c.getColumnIndex("current_section"));

                    prevID = prevIDInt + "";
                    nextID = nextIDInt + "";
                    currentID = currentIDInt + "";

                  
                  // Each id is appended with a leading comma.
                  if(prevIDInt !=0)
                	  previousSectionIds=previousSectionIds+","+prevID;
                  if(nextIDInt !=0)
                	  nextSectionIds=nextSectionIds+","+nextID; 
                  if(currentIDInt !=0)
                	  currentSectionIds=currentSectionIds+","+currentID; 

                } while (c.moveToNext());
                
            } 
           
            // The first comma is removed afterward. For example, ids 4 and 7 give ",4,7", then
            // "4,7"; no rows gives "".
            previousSectionIds=previousSectionIds.replaceFirst(",","");
            currentSectionIds=currentSectionIds.replaceFirst(",","");
            nextSectionIds=nextSectionIds.replaceFirst(",","");
           
            c.close();
          
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The database is released in finally, even when the query fails.
            DatabaseManager.getInstance().closeDatabase();
        }
    }

}
