/*
 * Shows the marker and priority spinners of an incident's WHEN section and copies the chosen
 * entries back into an AIncidentData. loadFieldSettings, also reached through reload, reads the
 * WHEN field settings and loads each field shown on the device from the local database, with a
 * prompt entry of id -1 at index 0. populateSpinners then fills those spinners and hides the
 * layout of any other field. selectCurrentItems matches the ids stored in incidentData against the
 * lists, so it does nothing until loadIncidentData supplies data. validateAndFill checks mandatory
 * fields, then fillIncidentData writes the selection out, using empty strings when no real entry
 * is chosen.
 */
package com.zenrano.ui.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenrano.adapters.EntitySpinnerAdapter;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.AEventMarker;
import com.zenrano.entity.AFieldSetting;
import com.zenrano.entity.AIncidentData;
import com.zenrano.entity.Entity;
import com.zenrano.entity.IncidentTypeEntity;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.util.AppUtils;
import com.zenrano.util.DialogHelper;
import com.zenrano.util.Logger2;

import java.util.ArrayList;
import java.util.HashMap;

public class EventSelectionFragment extends BaseFragment {

	protected Spinner markerSpinner, prioritySpinner;
	protected LinearLayout markerLayout,priorityLayout;
	protected TextView markerLabel,priorityLabel;
	AIncidentData incidentData;
	DialogHelper alertHelper;
	/**
	 * Both lists hold AEventMarker entries with the id -1 prompt at index 0, so list index i is
	 * also spinner position i.
	 */
	private ArrayList<Entity> markers = new ArrayList<Entity>(), priorities = new ArrayList<Entity>();
	private HashMap<String, AFieldSetting> fieldSettings = new HashMap<String, AFieldSetting>();
	/**
	 * Priority id of the incident type named in the launching intent; stays null when no type is
	 * passed or no row is found.
	 */
	private String priorityId;
	/**
	 * Spinner position of the priority to preselect, or -1 for none; it counts the prompt entry,
	 * so it equals the cursor row plus one.
	 */
	private int selectedPriorityPosition = -1;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		alertHelper = new DialogHelper(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	protected void reload() {
		loadFieldSettings();
	}
	
	public void loadFieldSettings() {
		
		// Returns early when the fragment isn't attached, since the loaders need resources and the
		// activity's intent.
		if (!isAdded()) return;
		
		// A null map, a missing key or a field hidden on the device skips the database load for
		// that field.
		fieldSettings = AFieldSetting.getFieldSettingByType("WHEN");
		if(fieldSettings != null && fieldSettings.containsKey("WHEN_MARKER") && fieldSettings.get("WHEN_MARKER").isShowOnDevice()) {
			loadMarkers();
		}
		if(fieldSettings != null && fieldSettings.containsKey("WHEN_PRIORITY") && fieldSettings.get("WHEN_PRIORITY").isShowOnDevice()) {
			// Must run before loadPriorities, which compares each row's priority_id with
			// priorityId to choose selectedPriorityPosition.
			loadIncidentPriorityId();
			loadPriorities();
		}
		
		populateSpinners();
	}
	
	private void loadIncidentPriorityId() {
		Bundle extras = getActivity().getIntent().getExtras();
		// The lookup runs only for a non-empty INCIDENT_TYPE_ID extra; otherwise priorityId keeps
		// its earlier value.
		if (extras != null) {
			String incidentTypeId = extras.getString("INCIDENT_TYPE_ID");
			if (!TextUtils.isEmpty(incidentTypeId)) {

				Cursor cursor = null;
				try {
					SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
					String query = "Select priority_id "
							+ "  from incidentType where incident_type_id=?";
					cursor = db.rawQuery(query, new String[]{incidentTypeId});
					cursor.moveToFirst();
					// On an empty result moveToFirst leaves the cursor without a row, and this
					// count check keeps getString from reading it.
					if (cursor.getCount() > 0) {
						priorityId = cursor.getString(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null) cursor.close();
					// Closing in finally pairs each openDatabase with a closeDatabase, even when
					// the query throws.
					DatabaseManager.getInstance().closeDatabase();
				}
			}
		}
	}

	protected void populateSpinners() {
		
		if (!isAdded()) return;
		
		if(fieldSettings!= null && fieldSettings.containsKey("WHEN_MARKER") && fieldSettings.get("WHEN_MARKER").isShowOnDevice()) {
			AFieldSetting markerSetting = fieldSettings.get("WHEN_MARKER");
			// Showing field labels
			if (AppUtils.hasValue(markerSetting.getFiledDisplayName())) {
				if (markerSetting.isMandetory()) {
					markerLabel.setText(Html.fromHtml(AppUtils.appendRequiredMarker(markerSetting.getFiledDisplayName())));
				} else {
					markerLabel.setText(markerSetting.getFiledDisplayName());
				}
			}
			// Populating marker spinner
			EntitySpinnerAdapter markerAdapter = new EntitySpinnerAdapter(context, R.id.text1, markers);
			markerSpinner.setAdapter(markerAdapter);
			View emptyView = LayoutInflater.from(context).inflate(R.layout.simple_spinner_item,null);
			((TextView) emptyView.findViewById(R.id.text1)).setText(context.getResources().getString(R.string.label_no_marker_found));
			markerSpinner.setEmptyView(emptyView);
		}else{
			markerLayout.setVisibility(View.GONE);
		}
		
		if(fieldSettings!= null && fieldSettings.containsKey("WHEN_PRIORITY") && fieldSettings.get("WHEN_PRIORITY").isShowOnDevice()) {
			AFieldSetting priorityField = fieldSettings.get("WHEN_PRIORITY");
			// Showing field labels
			if (AppUtils.hasValue(priorityField.getFiledDisplayName())) {
				if (priorityField.isMandetory()) {
					priorityLabel.setText(Html.fromHtml(AppUtils.appendRequiredMarker(priorityField.getFiledDisplayName())));
				} else {
					priorityLabel.setText(priorityField.getFiledDisplayName());
				}
			}
			// Populating priority spinner
			EntitySpinnerAdapter priorityAdapter = new EntitySpinnerAdapter(context, R.id.text1, priorities);
			prioritySpinner.setAdapter(priorityAdapter);
			// Applies the default or incident-type priority found by loadPriorities;
			// selectCurrentItems, called below, can replace it once incidentData is set.
			if (selectedPriorityPosition != -1) prioritySpinner.setSelection(selectedPriorityPosition);
			// Empty view setting
			View emptyView = LayoutInflater.from(context).inflate(R.layout.simple_spinner_item,null);
			((TextView) emptyView.findViewById(R.id.text1)).setText("No Priority found");
			prioritySpinner.setEmptyView(emptyView);
		}else{
			priorityLayout.setVisibility(View.GONE);
		}
		
		selectCurrentItems();
	}



	public void selectCurrentItems() {
		/** Force select the item */
		Logger2.info("EventSelectionFragment", "refreshData: ");
		if (!isAdded())
			return;
		if (incidentData == null) {
			return; 
		}
		Logger2.info("EventSelectionFragment", "refreshData: isAdded " + "event_markers.size()" + markers.size() +"incidentData.eventMarkerId"+ incidentData.eventMarkerId);
		/** Selecting the Marker spinner's item */
		if (AppUtils.hasValue(incidentData.eventMarkerId) && markers != null && markers.size() > 0) {
			Logger2.info("EventSelectionFragment", "refreshData: ncidentData.eventMarkerId valid");
			for (int a = 0; a < markers.size(); a++) {
				String id = "" + ((AEventMarker) markers.get(a)).getId();
				Logger2.info("EventSelectionFragment", "refreshData: marker id:-" + id);
				if (id.equalsIgnoreCase(incidentData.eventMarkerId)) {
					Logger2.info("EventSelectionFragment", "refreshData: " + id + " found:-" + incidentData.eventMarkerId);
					markerSpinner.setSelection(a);
					break;
				}
			}
		}
		/** Selecting the Priority spinner's item */
		if (AppUtils.hasValue(incidentData.inc_priority) && Integer.parseInt(incidentData.inc_priority) > 0 && priorities != null && priorities.size() > 0) {
			for (int a = 0; a < priorities.size(); a++) {
				String id = "" + ((AEventMarker) priorities.get(a)).getId();
				if (id.equalsIgnoreCase(incidentData.inc_priority)) {
					prioritySpinner.setSelection(a);
					break;
				} else {
					// Each entry that doesn't match sets -1, and a later match replaces it and
					// breaks, so -1 remains only when no entry matches.
					prioritySpinner.setSelection(-1);
				}
			}
		}else{
			// Position 0 is the prompt, so with incidentData set but no usable priority this
			// replaces the default that populateSpinners selected.
			prioritySpinner.setSelection(0);
		}
	
	}
	
	/**
	 * Stores the incident data and selects its marker and priority
	 * @param data
	 */
	public void loadIncidentData(AIncidentData data) {
		// populateSpinners also calls selectCurrentItems, so the stored ids are applied whichever
		// of the two runs last.
		this.incidentData = data;
		Logger2.info("EventSelectionFragment", "loadIncidentData: ");
		selectCurrentItems();
	}
	
	public boolean validateAndFill(AIncidentData data) {
		/** Getting Event marker */
		if(fieldSettings!= null && fieldSettings.containsKey("WHEN_MARKER") && fieldSettings.get("WHEN_MARKER").isShowOnDevice()) {
			// The cast relies on both adapters holding AEventMarker items, as loadMarkers and
			// loadPriorities build them.
			AEventMarker selectedMarker = (AEventMarker) markerSpinner.getSelectedItem();
			// Mandatory validation
			if (fieldSettings.get("WHEN_MARKER").isMandetory() && selectedMarker!= null && selectedMarker.getId() == -1) {
				String message = fieldSettings.get("WHEN_MARKER").getFiledDisplayName() + getString(R.string.validation_is_mandatory);
				alertHelper.showMessageDialog(message);
				return false;
			}
			// fill data
			if (selectedMarker!= null && selectedMarker.getId() != -1) {
				// fillIncidentData below repeats this marker copy and also clears the fields when
				// no real entry is chosen.
				data.eventMarkerId = "" + selectedMarker.getId();
				data.eventMarkerName = selectedMarker.getName();
			}
		}
		/** Getting Priority */
		if(fieldSettings!= null && fieldSettings.containsKey("WHEN_PRIORITY") && fieldSettings.get("WHEN_PRIORITY").isShowOnDevice()) {
			AEventMarker selectedPriority = (AEventMarker) prioritySpinner.getSelectedItem();
			// Priority goes through the same mandatory check: only the prompt entry fails it.
			if (fieldSettings.get("WHEN_PRIORITY").isMandetory()
					&& selectedPriority != null
					&& selectedPriority.getId() == -1) {
				String message = fieldSettings.get("WHEN_PRIORITY")
						.getFiledDisplayName()
						+ getString(R.string.validation_is_mandatory);
				alertHelper.showMessageDialog(message);
				return false;
			}
		}
		
		// Runs only after both checks pass, so a failed validation leaves data unchanged.
		fillIncidentData(data);
		return true;
	}

	public void fillIncidentData(AIncidentData data) {
		// When the fragment isn't attached it returns without writing, so the caller's values stay
		// as they were.
		if (!isAdded()) return;
		/** Getting Event marker */
		if(fieldSettings!= null && fieldSettings.containsKey("WHEN_MARKER") && fieldSettings.get("WHEN_MARKER").isShowOnDevice()) {
			// The prompt entry or a null selection clears the marker fields to empty strings
			// rather than leaving old values in place.
			AEventMarker selectedMarker = (AEventMarker) markerSpinner.getSelectedItem();
			if (selectedMarker != null && selectedMarker.getId() != -1) {
				data.eventMarkerId = "" + selectedMarker.getId();
				data.eventMarkerName =selectedMarker.getName();
			} else {
				data.eventMarkerId = "";
				data.eventMarkerName ="";
			}
		}
		/** Getting Priority */
		if(fieldSettings!= null && fieldSettings.containsKey("WHEN_PRIORITY") && fieldSettings.get("WHEN_PRIORITY").isShowOnDevice()) {
			AEventMarker selectedPriority = (AEventMarker) prioritySpinner.getSelectedItem();
			// The priority id is stored as decimal text, or as an empty string for the prompt
			// entry.
			if (selectedPriority != null && selectedPriority.getId() != -1) {
				data.inc_priority = "" + selectedPriority.getId();
			} else {
				data.inc_priority = "";
			}
		}
	}
	
	/**
	 * Method to fetch markers from database
	 */
	private void loadMarkers() {
		try {
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			markers.clear();
			AEventMarker emptyMarker = new AEventMarker();
			// Id -1 marks the prompt entry, which validateAndFill and fillIncidentData treat as no
			// choice.
			emptyMarker.setId(-1);
			// The prompt text is the select_label string followed directly by the field's display
			// name.
			emptyMarker.setName(getResources().getString(R.string.select_label)
					+ fieldSettings.get("WHEN_MARKER").getFiledDisplayName());
			markers.add(emptyMarker);
			String query = "Select _id, marker_id, event_id, marker_name"
					+ " from event_marker where deleted='0' AND event_id=?"
					+ "  order by marker_id";
			// Loads only undeleted markers of the current event, ordered by marker_id; entry ids
			// come from the _id column, so eventMarkerId must hold _id values to be matched.
			Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(settings.getEventId())});
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				do {
					AEventMarker entity = new AEventMarker();
					entity.setId(Integer.parseInt(cursor.getString(0)));
					entity.setName(cursor.getString(3));
					markers.add(entity);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing in finally keeps openDatabase and closeDatabase paired even when the query
			// or a parseInt throws.
			DatabaseManager.getInstance().closeDatabase();
		}

	}
	
	/**
	 * Method to fetch priorities from database
	 */
	private void loadPriorities() {
		try {
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			priorities.clear();
			AEventMarker emptyPriority = new AEventMarker();
			emptyPriority.setId(-1);
			emptyPriority.setName(getResources().getString(R.string.select_label)
					+ fieldSettings.get("WHEN_PRIORITY").getFiledDisplayName());
			priorities.add(emptyPriority);
			// abs() makes priority_order sort as a number, and only rows flagged is_deleted '0'
			// and ims '1' are read.
			String query = "Select _id, priority_id, priority, default_priority,priority_order from priority"
					+ " where is_deleted='0' and ims='1' order by abs(priority_order)";
			Cursor cursor = db.rawQuery(query, null);
			cursor.moveToFirst();

			if (cursor.getCount() > 0) {
				do {
					AEventMarker entity = new AEventMarker();
					// Priority entry ids come from priority_id (column 1), unlike markers, which
					// use _id.
					entity.setId(Integer.parseInt(cursor.getString(1)));
					entity.setName(cursor.getString(2));
					String defaultPriority = cursor.getString(cursor.getColumnIndex("default_priority"));
					int priorityCode = 0;
					// An empty default_priority counts as 0, so the row isn't treated as the
					// default.
					if (!TextUtils.isEmpty(defaultPriority)){
						priorityCode = Integer.parseInt(defaultPriority);
					}
					// Without an incident-type priority, the last row flagged 1 wins; with one,
					// the row whose priority_id equals it wins. Adding 1 skips the prompt, so
					// cursor row 2 becomes spinner position 3.
					if (TextUtils.isEmpty(priorityId) && priorityCode == 1){
						selectedPriorityPosition = cursor.getPosition() + 1;
					} else if (TextUtils.equals(cursor.getString(cursor.getColumnIndex("priority_id")), priorityId)) {
						selectedPriorityPosition = cursor.getPosition() + 1;
					}
					priorities.add(entity);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Method to manually select specific priority
	 * 
	 * @param item
	 */
	public void selectPriorityForType(IncidentTypeEntity item) {
		Logger2.info(EventSelectionFragment.class.getName(),
				"Incident Type Priority ID : " + item.getPriority_id());
		// Entries are matched through getKey, and the loop keeps running, so the last matching
		// entry is the one selected; only the item's id is trimmed.
		if (!TextUtils.isEmpty(item.priority_id)) {
			for (int i = 0; i < priorities.size(); i++) {
				if (priorities.get(i).getKey()
						.equalsIgnoreCase(item.priority_id.trim())) {
					prioritySpinner.setSelection(i);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// cleanup has an empty body, so this call has no effect.
		CleanupHelper.cleanup();
	}
}
