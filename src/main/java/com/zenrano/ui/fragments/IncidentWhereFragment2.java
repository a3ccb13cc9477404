/*
 * Edits one "where" entry of an incident: a location and a section picked from spinners, row, seat
 * and obstacles text, and facility, lighting and conditions radio choices. The parent calls
 * setPosition or setPositionWithData, then loadSpinnerData. That loads the "WHERE" field settings,
 * binds the views, and starts LoadDataTask, which fills both spinners from SQLite off the main
 * thread and restores any saved selection. When the linked-mapping setting is "1", picking a
 * location narrows the section list, and picking a section narrows the location list. validateForm
 * checks the required fields and, if all are present, saveWhereSection appends the entry to the
 * incident's list.
 */
package com.zenrano.ui.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * One instance per where entry; its parent identifies it by position, which refreshParentFragment
 * passes back when asking the parent to remove it.
 */
public class IncidentWhereFragment2 extends BaseFragment {

	TextView locationLabel, sectionLabel, rowLabel, seatLabel, obstaclesLabel,
			conditionsLabel, facilityLabel, lightingLabel;
	Spinner sectionSpinner, locationSpinner;
	EditText rowEdit, seatEdit, obstaclesEdit;
	ImageView requiredIcon;
	LinearLayout locationLayout, sectionLayout, seatLayout, rowLayout,
			facilityLayout, lightingLayout;
	/**
	 * facilityRadioGroup is read and validated as WHERE_FACILITY, while facilityGroup is bound,
	 * validated and saved as WHERE_CONDITIONS and holds the conditionOption buttons.
	 */
	RadioGroup facilityRadioGroup, lightingGroup, facilityGroup;
	RadioButton facilityNoButton, facilityYesButton, lightingOption1,
			lightingOption2, conditionOption1, conditionOption2,
			conditionOption3, conditionOption4;
	TextView noteLabel;
	/**
	 * Full lists with a "select" placeholder of id "-1" at index 0. The spinner adapters wrap
	 * these exact list objects, so they are only ever refilled in place.
	 */
	private ArrayList<Entity> allLocations = new ArrayList<Entity>();
	/**
	 * Filtered subsets rebuilt by filterLocationsBySection / filterSectionsByLocation, each headed
	 * by the placeholder entries.
	 */
	private ArrayList<Entity> linkedLocations = new ArrayList<Entity>();
	private ArrayList<Entity> allSections = new ArrayList<Entity>();
	private ArrayList<Entity> linkedSections = new ArrayList<Entity>();
	/**
	 * Settings keyed by field name such as "WHERE_LOCATION"; they decide visibility, labels,
	 * required markers and validation.
	 */
	private HashMap<String, AFieldSetting> fieldSettings = new HashMap<String, AFieldSetting>();
	private EntitySpinnerAdapter sectionAdapter, locationAdapter;
	private boolean showRequiredIcon, forceSelectLocation, forceSelectSection;
	/**
	 * Section name used for the fallback entry saved when neither a location nor a section is
	 * chosen; findOtherSectionId queries this same literal.
	 */
	private final String otherSectionName = "Other";
	private PrefsStore session;
	/**
	 * Stays -1 until the parent calls a setPosition method.
	 */
	private int position = -1;
	DialogHelper alertHelper;
	/**
	 * Prefill data from setPositionWithData; saveWhereSection replaces it with a fresh copy on
	 * every save.
	 */
	private AWhereSectionData whereSectionData;
	private boolean firstLoadLocation = true, firstLoadSection = true;
	private LoadingDialog progressDialog;
	// suppress protocol dialogs and filtering for selections made by code
	private boolean ignoreSectionSelect = true, ignoreLocationSelect = true;

	/**
	 * Creates session and alertHelper here, so both exist before any binding, loading or
	 * validation runs.
	 */
	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		session = new PrefsStore(act);
		alertHelper = new DialogHelper(act);
	}

	/**
	 * Sets position and the required flag without changing whereSectionData, so a fresh fragment
	 * starts with empty fields.
	 */
	public void setPosition(int position, boolean requiredIcon) {
		showRequiredIcon = requiredIcon;
		this.position = position;
	}

	/**
	 * Same as setPosition, but also supplies the stored values that bindFormFields writes into the
	 * views and LoadDataTask uses to reselect the spinners.
	 */
	public void setPositionWithData(int position, boolean requiredIcon,
			AWhereSectionData whereSecFrag) {
		showRequiredIcon = requiredIcon;
		this.position = position;
		whereSectionData = whereSecFrag;
	}

	/**
	 * Does nothing while the fragment is detached. refreshViews runs as soon as the task starts,
	 * before it finishes, so the text and radio fields are bound first; the spinner selections are
	 * restored later in onPostExecute.
	 */
	protected void loadSpinnerData() {
		if (isAdded()) {

			sectionAdapter = new EntitySpinnerAdapter(getActivity(),
					R.id.text1, allSections);
			locationAdapter = new EntitySpinnerAdapter(getActivity(),
					R.id.text1, allLocations);

			locationSpinner.setAdapter(locationAdapter);
			sectionSpinner.setAdapter(sectionAdapter);

			fieldSettings = AFieldSetting.getFieldSettingByType("WHERE");

			// The adapters wrap the same list objects that the task refills when it finishes, so
			// the task's later notifyDataSetChanged shows the rows. fieldSettings must already be
			// loaded here, because the loaders read the display names for their prompt entries.
			new LoadDataTask().execute();
			refreshViews();

		}
	}

	/**
	 * Public entry point; the parent can call it to rebind the views without reloading spinner
	 * data.
	 */
	public void refreshViews() {
		bindFormFields();
	}

	/**
	 * Sets the required icon, applies field settings or hides the IMS-only controls, writes any
	 * stored values into the views, and then refreshes both adapters.
	 */
	protected void bindFormFields() {
		if (isAdded()) {

			if (showRequiredIcon) {
				if (requiredIcon != null) {
					requiredIcon.setVisibility(View.VISIBLE);
				}
			} else {
				if (requiredIcon != null) {
					requiredIcon.setVisibility(View.GONE);
				}
			}

			// With the flag at 0, none of the setup helpers run, so labels keep their layout text
			// and no tags are set. validateForm still consults fieldSettings through
			// isFieldRequired.
			if (session.getIsBasedOnImsFieldSetting() == 0) {
				conditionsLabel.setVisibility(View.GONE);
				facilityRadioGroup.setVisibility(View.GONE);
				facilityLabel.setVisibility(View.GONE);
				lightingGroup.setVisibility(View.GONE);
				lightingLabel.setVisibility(View.GONE);
				facilityGroup.setVisibility(View.GONE);
				obstaclesLabel.setVisibility(View.GONE);
				obstaclesEdit.setVisibility(View.GONE);
				noteLabel.setVisibility(View.GONE);

			} else {
				if (fieldSettings != null) {
					setupSpinnerField("WHERE_LOCATION", locationLabel,
							locationSpinner, locationLayout);
					setupSpinnerField("WHERE_SECTION", sectionLabel,
							sectionSpinner, sectionLayout);
					setupRadioField("WHERE_ROW", rowLabel, rowEdit, rowLayout);
					setupRadioField("WHERE_SEAT", seatLabel, seatEdit,
							seatLayout);
					setupRadioField("WHERE_FACILITY", facilityLabel,
							facilityRadioGroup, facilityLayout);
					setupRadioField("WHERE_NORMAL_LIGHTING", lightingLabel,
							lightingGroup, lightingLayout);
					setupEditField("WHERE_CONDITIONS", conditionsLabel,
							facilityGroup);
					setupEditField("WHERE_OBSTACLES_PRESENT", obstaclesLabel,
							obstaclesEdit);
				}
			}

			// Row, seat and obstacles are written only when non-empty, so a partly filled record
			// leaves the other fields untouched.
			if (whereSectionData != null) {

				if (AppUtils.hasValue(whereSectionData.row)) {
					rowEdit.setText(whereSectionData.row);
				}
				if (AppUtils.hasValue(whereSectionData.seat)) {
					seatEdit.setText(whereSectionData.seat);
				}
				if (AppUtils.hasValue(whereSectionData.obstacles_present)) {
					obstaclesEdit.setText(whereSectionData.obstacles_present);
				}

				// Any stored value other than 1, including the 0 saved for "nothing chosen",
				// checks the No button.
				if (whereSectionData.facility == 1) {
					facilityYesButton.setChecked(true);
				} else {
					facilityNoButton.setChecked(true);
				}

				// Only 1 and 2 map to a button; any other value leaves the lighting group
				// unchecked.
				if (whereSectionData.normal_lighting == 1) {
					lightingOption1.setChecked(true);
				} else if (whereSectionData.normal_lighting == 2) {
					lightingOption2.setChecked(true);
				}

				// The values 1 to 4 match the tags read back in saveWhereSection; 0 or any other
				// value leaves the conditions group unchecked.
				switch (whereSectionData.conditions) {
				case 1:
					conditionOption1.setChecked(true);
					break;
				case 2:
					conditionOption2.setChecked(true);
					break;
				case 3:
					conditionOption3.setChecked(true);
					break;
				case 4:
					conditionOption4.setChecked(true);
					break;

				}
			}
			sectionAdapter.notifyDataSetChanged();
			locationAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Fires for selections made by the user and by code. While ignoreLocationSelect is true, the
	 * protocol dialog and the default facility are skipped. Both placeholders carry id "-1": "show
	 * all" restores the full list and reopens it, and "select" does nothing further.
	 */
	public void onLocationSelected(boolean isFromUI, Entity items) {

		LocationEntity locSelected = (LocationEntity) items;
		if (!ignoreLocationSelect) {
			if (!TextUtils.isEmpty(locSelected.getProtocol_to_handle()))
				alertHelper.showMessageDialog(locSelected
						.getProtocol_to_handle());
		}
		if (!ignoreLocationSelect) {
			// The location's default_facility drives the facility radios: 0 checks No, 1 checks
			// Yes, and any other value leaves the choice as it is.
			if (locSelected.getDefault_facility() == 0) {
				facilityNoButton.setChecked(true);
			} else if (locSelected.getDefault_facility() == 1) {
				facilityYesButton.setChecked(true);
			}

		}
		// The id alone cannot tell the two placeholders apart, so the label is compared against
		// the entity_label_show_all string as well.
		if (locSelected.getId().equalsIgnoreCase("-1")
				&& locSelected
						.getLocation()
						.equalsIgnoreCase(
								getResources().getString(
										R.string.entity_label_show_all))) {
			// "show all" chosen: restore the full list and reopen it
			locationAdapter = new EntitySpinnerAdapter(getActivity(),
					R.id.text1, allLocations);
			locationSpinner.setAdapter(locationAdapter);
			locationSpinner.performClick();
		} else if (!locSelected.getId().equalsIgnoreCase("-1")) {
			// on Location selected, filter the section

			SectionEntity item = (SectionEntity) sectionSpinner
					.getSelectedItem();
			// Sections are narrowed only while the section spinner still shows a placeholder, so a
			// section already chosen is never replaced.
			if (item != null) {
				if (item.getId().equalsIgnoreCase("-1")) {
					filterSectionsByLocation(locSelected);
				}
			}
		}
		// Cleared only after filterSectionsByLocation has run, which reads the flag to decide
		// whether to pop the section list; later selections then count as user choices.
		ignoreLocationSelect = false;

	}

	/**
	 * Mirrors onLocationSelected, but there is no default facility to apply, and the dialog text
	 * comes from protocol_to_handle_device.
	 */
	public void onSectionSelected(boolean isFromUI, Entity items) {

		SectionEntity sectionSelected = (SectionEntity) items;
		if (!ignoreSectionSelect) {
			if (!TextUtils.isEmpty(sectionSelected
					.getProtocol_to_handle_device()))
				alertHelper.showMessageDialog(sectionSelected
						.getProtocol_to_handle_device());
		}

		if (sectionSelected.getId().equalsIgnoreCase("-1")
				&& sectionSelected
						.getSection_name()
						.equalsIgnoreCase(
								getResources().getString(
										R.string.entity_label_show_all))) {
			// "show all" chosen: restore the full list and reopen it
			sectionAdapter = new EntitySpinnerAdapter(getActivity(),
					R.id.text1, allSections);
			sectionSpinner.setAdapter(sectionAdapter);
			sectionSpinner.performClick();
		} else if (!sectionSelected.getId().equalsIgnoreCase("-1")) {
			// on Section selected, filter the location
			LocationEntity item = (LocationEntity) locationSpinner
					.getSelectedItem();
			if (item != null) {
				if (item.getId().equalsIgnoreCase("-1")) {
					// Set before filtering so the selection change caused by swapping the location
					// adapter does not raise a dialog or narrow the sections again.
					// filterLocationsBySection clears it itself when it auto-picks a single match.
					ignoreLocationSelect = true;
					filterLocationsBySection(sectionSelected);
				}
			}
		}
		ignoreSectionSelect = false;

	}

	/**
	 * Checks fields in a fixed order and stops at the first missing one, showing "<display
	 * name><mandatory text>" and returning false without saving. Only when every check passes is
	 * the entry saved and true returned.
	 */
	public boolean validateForm(AIncidentData incidentData) {
		if (isFieldRequired("WHERE_LOCATION")) {
			// Position 0 is always the "select" placeholder, in both the full and the filtered
			// lists.
			if (locationSpinner.getSelectedItemPosition() == 0) {

				String message = fieldSettings.get("WHERE_LOCATION")
						.getFiledDisplayName()
						+ getString(R.string.validation_is_mandatory);
				alertHelper.showMessageDialog(message);
				return false;
			}
		}

		if (isFieldRequired("WHERE_SECTION")) {
			if (sectionSpinner.getSelectedItemPosition() == 0) {
				String message = fieldSettings.get("WHERE_SECTION")
						.getFiledDisplayName()
						+ getString(R.string.validation_is_mandatory);
				alertHelper.showMessageDialog(message);
				return false;
			}
		}

		if (isFieldRequired("WHERE_ROW")) {
			if (!AppUtils.hasValue(rowEdit.getText().toString())) {

				String message = fieldSettings.get("WHERE_ROW")
						.getFiledDisplayName()
						+ getString(R.string.validation_is_mandatory);
				alertHelper.showMessageDialog(message);
				return false;
			}
		}

		if (isFieldRequired("WHERE_SEAT")) {
			if (!AppUtils.hasValue(seatEdit.getText().toString())) {

				String message = fieldSettings.get("WHERE_SEAT")
						.getFiledDisplayName()
						+ getString(R.string.validation_is_mandatory);
				alertHelper.showMessageDialog(message);
				return false;
			}
		}
		if (isFieldRequired("WHERE_FACILITY")) {
			// getCheckedRadioButtonId returns -1 when no button in the group is checked.
			if (facilityRadioGroup.getCheckedRadioButtonId() == -1) {
				String message = fieldSettings.get("WHERE_FACILITY")
						.getFiledDisplayName()
						+ getString(R.string.validation_is_mandatory);
				alertHelper.showMessageDialog(message);
				return false;
			}
		}

		if (isFieldRequired("WHERE_NORMAL_LIGHTING")) {
			if (lightingGroup.getCheckedRadioButtonId() == -1) {
				String message = fieldSettings.get("WHERE_NORMAL_LIGHTING")
						.getFiledDisplayName()
						+ getString(R.string.validation_is_mandatory);
				alertHelper.showMessageDialog(message);
				return false;
			}
		}

		if (isFieldRequired("WHERE_CONDITIONS")) {
			if (facilityGroup.getCheckedRadioButtonId() == -1) {
				String message = fieldSettings.get("WHERE_CONDITIONS")
						.getFiledDisplayName()
						+ getString(R.string.validation_is_mandatory);
				alertHelper.showMessageDialog(message);
				return false;
			}
		}

		if (isFieldRequired("WHERE_OBSTACLES_PRESENT")) {
			if (!AppUtils.hasValue(obstaclesEdit.getText().toString())) {

				String message = fieldSettings.get("WHERE_OBSTACLES_PRESENT")
						.getFiledDisplayName()
						+ getString(R.string.validation_is_mandatory);
				alertHelper.showMessageDialog(message);
				return false;
			}
		}
		saveWhereSection(incidentData);
		return true;
	}

	/**
	 * Builds the entry from the current views and appends it to incidentData.whereSectionDatas.
	 * The serialization clone gives each save its own object, so an entry appended earlier is not
	 * changed by a later save.
	 */
	public void saveWhereSection(AIncidentData incidentData) {
		if (isAdded()) {
			if (whereSectionData == null) {
				whereSectionData = new AWhereSectionData();
			} else {
				whereSectionData = org.apache.commons.lang3.SerializationUtils
						.clone(whereSectionData);
			}
			LocationEntity loc = (LocationEntity) locationSpinner
					.getSelectedItem();
			// A null selection or a placeholder (id "-1") is stored as empty id and name strings.
			if (loc != null && !loc.getId().equalsIgnoreCase("-1")) {
				whereSectionData.location_id = loc.getId();
				whereSectionData.location_name = loc.getLocation();
			} else {
				whereSectionData.location_id = "";
				whereSectionData.location_name = "";
			}

			SectionEntity section = (SectionEntity) sectionSpinner
					.getSelectedItem();
			if (section != null && !section.getId().equalsIgnoreCase("-1")) {
				whereSectionData.section_id = section.getId();
				whereSectionData.section_name = section.getSection_name();
			} else {
				whereSectionData.section_id = "";
				whereSectionData.section_name = "";
			}
			// Radio values come from the checked button's tag, which must be a String holding an
			// integer, or Integer.valueOf throws. An unchecked group saves 0; for example, a
			// checked lighting button tagged "2" saves 2.
			int facilityvalue = 0, lightingValue = 0, conditionValue = 0;
			if (facilityRadioGroup.getCheckedRadioButtonId() != -1) {
				facilityvalue = Integer
						.valueOf(((String) getView().findViewById(
								facilityRadioGroup.getCheckedRadioButtonId())
								.getTag()));
			}
			if (lightingGroup.getCheckedRadioButtonId() != -1) {
				lightingValue = Integer.valueOf(((String) getView().findViewById(
						lightingGroup.getCheckedRadioButtonId()).getTag()));
			}
			if (facilityGroup.getCheckedRadioButtonId() != -1) {
				conditionValue = Integer.valueOf(((String) getView()
						.findViewById(facilityGroup.getCheckedRadioButtonId())
						.getTag()));
			}

			whereSectionData.normal_lighting = lightingValue;
			whereSectionData.conditions = conditionValue;

			whereSectionData.facility = facilityvalue;

			whereSectionData.row = rowEdit.getText().toString();
			whereSectionData.seat = seatEdit.getText().toString();
			whereSectionData.obstacles_present = obstaclesEdit.getText()
					.toString();

			// With a real location or section, the entry is appended as built. Otherwise, a fresh
			// entry under the facility's "Other" section carries the text and radio values, with
			// no location. If no such section exists, nothing is appended.
			if ((section != null && !section.getId().equalsIgnoreCase("-1"))
					|| (loc != null && !loc.getId().equalsIgnoreCase("-1"))) {
				incidentData.whereSectionDatas.add(whereSectionData);
			} else {
				if (!TextUtils.isEmpty(findOtherSectionId())) {
					AWhereSectionData data = new AWhereSectionData();
					data.section_id = findOtherSectionId();
					data.incident_no = whereSectionData.incident_no;
					data.section_name = otherSectionName;
					data.row = rowEdit.getText().toString();
					data.seat = seatEdit.getText().toString();
					data.obstacles_present = obstaclesEdit.getText().toString();
					data.normal_lighting = lightingValue;
					data.conditions = conditionValue;
					data.facility = facilityvalue;

					incidentData.whereSectionDatas.add(data);
				}
			}
		}
	}

	/**
	 * A field counts as required only when its setting exists and is both shown on the device and
	 * mandatory; an unknown key gives false.
	 */
	public boolean isFieldRequired(String protocolFieldName) {
		if (fieldSettings.containsKey(protocolFieldName)) {
			return fieldSettings.get(protocolFieldName).isShowOnDevice()
					&& fieldSettings.get(protocolFieldName).isMandetory();
		}
		return false;
	}

	/**
	 * Looks for the new-incident parent by its tag first, then the edit-incident parent, and asks
	 * whichever matches the expected interface to drop the entry at this position.
	 */
	protected void refreshParentFragment() {
		Fragment frag = fragmentManager.findFragmentByTag(NewIncidentFragment.class
				.getSimpleName());
		if (frag instanceof BackHandlingFragment) {
			((BackHandlingFragment) frag).removeWhereFragment(position);
		} else {
			frag = fragmentManager.findFragmentByTag(EditIncidentFragment.class
					.getSimpleName());
			if (frag instanceof DetailBackStackTag) {
				((DetailBackStackTag) frag).removeWhereSection(position);
			}
		}
	}

	/**
	 * Tags the spinner with its key. A visible field gets its display name as the label, plus the
	 * HTML required marker when mandatory, and as the dropdown prompt. A missing or hidden setting
	 * hides the whole container layout.
	 */
	private void setupSpinnerField(String key, TextView label, Spinner spinner,
			View view) {
		spinner.setTag(key);
		if (fieldSettings.containsKey(key)
				&& fieldSettings.get(key).isShowOnDevice()) {
			AFieldSetting fieldSetting = fieldSettings.get(key);
			if (AppUtils.hasValue(fieldSetting.getFiledDisplayName())) {
				if (fieldSetting.isMandetory()) {
					Spanned text = Html.fromHtml(AppUtils
							.appendRequiredMarker(fieldSetting
									.getFiledDisplayName()));
					label.setText(text);
				} else {
					label.setText(fieldSetting.getFiledDisplayName());
				}
				spinner.setPrompt(fieldSetting.getFiledDisplayName());
			}
		} else {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Unlike the other helpers, this hides the label and the view separately rather than a
	 * container. It is used for the conditions group and the obstacles text.
	 */
	private void setupEditField(String key, TextView label, View view) {
		view.setTag(key);
		if (fieldSettings.containsKey(key)
				&& fieldSettings.get(key).isShowOnDevice()) {
			AFieldSetting fieldSetting = fieldSettings.get(key);
			if (AppUtils.hasValue(fieldSetting.getFiledDisplayName())) {
				if (fieldSetting.isMandetory()) {
					Spanned text = Html.fromHtml(AppUtils
							.appendRequiredMarker(fieldSetting
									.getFiledDisplayName()));
					label.setText(text);
				} else {
					label.setText(fieldSetting.getFiledDisplayName());
				}
			}
		} else {
			label.setVisibility(View.GONE);
			view.setVisibility(View.GONE);

		}
	}

	/**
	 * Used for the row and seat text fields as well as the radio groups; those two keys also get
	 * their display name as the EditText hint.
	 */
	private void setupRadioField(String key, TextView label, View radiogrp,
			View mainLyt) {
		radiogrp.setTag(key);
		if (fieldSettings.containsKey(key)
				&& fieldSettings.get(key).isShowOnDevice()) {
			AFieldSetting fieldSetting = fieldSettings.get(key);
			if (AppUtils.hasValue(fieldSetting.getFiledDisplayName())) {
				if (fieldSetting.isMandetory()) {
					Spanned text = Html.fromHtml(AppUtils
							.appendRequiredMarker(fieldSetting
									.getFiledDisplayName()));
					label.setText(text);
				} else {
					label.setText(fieldSetting.getFiledDisplayName());
				}

				if ((key.equals("WHERE_ROW") || key
						.equals("WHERE_SEAT"))) {
					if (radiogrp instanceof EditText)
						((EditText) radiogrp)
								.setHint(fieldSetting.getFiledDisplayName());
				}

			}
		} else {
			mainLyt.setVisibility(View.GONE);

		}
	}

	/**
	 * Runs on the background thread from doInBackground. It returns active, undeleted, on-device
	 * locations for the session's facility, sorted by name, behind a "select" placeholder built
	 * from the WHERE_LOCATION display name. If the fragment is detached, it returns an empty list.
	 */
	private ArrayList<LocationEntity> loadLocations() {

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String SQL_GET_LOCATION = "select location_id,locationName,protocol_to_handle,default_facility from locationTable "
				+ "where facility_id='"
				+ session.getFacilityId()
				+ "' "
				+ "and ims_status=" + 1 + " and deleted_status=" + 0;

		SQL_GET_LOCATION = SQL_GET_LOCATION
				+ " and show_on_device=" + 1
				+ " ORDER BY locationName ASC";

		Cursor cur = db.rawQuery(SQL_GET_LOCATION, null);

		ArrayList<LocationEntity> temp = new ArrayList<LocationEntity>();
		// getResources needs an attached fragment, so the placeholder and the rows are built only
		// while added. The cursor and database are released either way.
		if (isAdded()) {
			LocationEntity q = new LocationEntity();
			AFieldSetting fieldSetting = fieldSettings.get("WHERE_LOCATION");
			q.setId("-1");

			q.setLocation(getResources().getString(R.string.select_label)
					+ fieldSetting.getFiledDisplayName());
			q.setDefault_facility(0);

			temp.add(q);

			if (cur.moveToFirst())
				do {
					LocationEntity p = new LocationEntity();
					p.setId(cur.getString(cur.getColumnIndex("location_id")));
					p.setLocation(cur.getString(cur
							.getColumnIndex("locationName")));
					p.setProtocol_to_handle(cur.getString(cur
							.getColumnIndex("protocol_to_handle")));

					p.setDefault_facility(cur.getInt(cur
							.getColumnIndex("default_facility")));

					temp.add(p);
				} while (cur.moveToNext());
		}

		// Each openDatabase is matched by a closeDatabase on the shared manager after the cursor
		// is closed.
		cur.close();
		DatabaseManager.getInstance().closeDatabase();
		return temp;
	}

	/**
	 * Same pattern as loadLocations for sections; section entries carry protocol_to_handle_device
	 * and no default facility.
	 */
	private ArrayList<SectionEntity> loadSections() {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String SQL_GET_SECTION = "select section_name,section_id,protocol_to_handle_device from section where "
				+ "facility_id="
				+ session.getFacilityId()
				+ " "
				+ "and ims_status=1 and deleted_status=0";
		SQL_GET_SECTION = SQL_GET_SECTION
				+ " and show_on_device=1"
				+ " ORDER BY section_name ASC";

		Cursor cur = db.rawQuery(SQL_GET_SECTION, null);

		ArrayList<SectionEntity> temp = new ArrayList<SectionEntity>();
		if (isAdded()) {
			SectionEntity q = new SectionEntity();
			AFieldSetting fieldSetting = fieldSettings.get("WHERE_SECTION");
			q.setId("-1");
			q.setSection_name(getResources().getString(R.string.select_label)
					+ fieldSetting.getFiledDisplayName());
			temp.add(q);

			if (cur.moveToFirst())
				do {
					SectionEntity p = new SectionEntity();
					p.setSection_name(cur.getString(cur
							.getColumnIndex("section_name")));
					p.setId(cur.getString(cur.getColumnIndex("section_id")));
					p.setProtocol_to_handle_device(cur.getString(cur
							.getColumnIndex("protocol_to_handle_device")));

					temp.add(p);
				} while (cur.moveToNext());
		}

		cur.close();
		DatabaseManager.getInstance().closeDatabase();
		return temp;
	}

	/**
	 * Returns the section_id of the first section named "Other" for the session's facility, or ""
	 * when there is no such row or its id is null. saveWhereSection treats "" as having no
	 * fallback.
	 */
	private String findOtherSectionId() {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String getOtherSectionId = "select section_id from section where section_name=\"Other\""
				+ " and facility_id=" + session.getFacilityId();
		Cursor cursor = db.rawQuery(getOtherSectionId, null);
		String sectionId = "";
		if (cursor.moveToFirst()) {
			sectionId = cursor.getString(0);
		}

		if (sectionId == null) {
			sectionId = "";
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return sectionId;
	}

	/**
	 * Does nothing unless the linked-mapping setting is "1". It stores the linked ids on the
	 * section and rebuilds linkedLocations from allLocations in link order; ids not found are
	 * skipped. The list is sorted by value, ignoring case, then the placeholders are added, and a
	 * new adapter replaces the old one.
	 */
	private void filterLocationsBySection(SectionEntity section) {
		if (settings.getLinkedLocationSectionMapping().equalsIgnoreCase("1")) {
			String SQL_GET_LOCATION_ASSOCIATED_TO_SECTION = "select location_id from linked_locations where section_id="
					+ section.getId();
			ArrayList<String> linkedLocationIds = queryStringColumn(
					SQL_GET_LOCATION_ASSOCIATED_TO_SECTION, "location_id");
			section.linkedLocationIds = linkedLocationIds;
			// if the section has linked locations, show only those;
			// otherwise offer only the select and "show all" entries
			if (linkedLocationIds.size() > 0) {
				linkedLocations.clear();
				for (int j = 0; j < linkedLocationIds.size(); j++) {
					for (int i = 0; i < allLocations.size(); i++) {
						if (linkedLocationIds.get(j).equalsIgnoreCase(
								allLocations.get(i).getKey())) {
							linkedLocations.add(allLocations.get(i));
							break;
						}
					}
				}
				Collections.sort(linkedLocations, new Comparator() {
					@Override
					public int compare(Object o1, Object o2) {
						return compareByValue((Entity) o1, (Entity) o2);
					}

					public int compareByValue(Entity u1, Entity u2) {

						return u1
								.getValue()
								.compareToIgnoreCase(u2.getValue());
					}
				});
				linkedLocations.add(0, createSelectLocationEntry());
				// Example: allLocations is [select, A, B, C] (size 4). Links to A and B give
				// [select, A, B] (size 3), so "show all" is inserted at index 1. Links to all
				// three give size 4, so it is left out.
				if (linkedLocations.size() != allLocations.size())
					linkedLocations.add(1, createShowAllLocationEntry());
				locationAdapter = new EntitySpinnerAdapter(getActivity(),
						R.id.text1, linkedLocations);
				locationSpinner.setAdapter(locationAdapter);
				// Size 3 with "-1" at index 1 means exactly one real linked location, at index 2.
				// It is picked automatically, with its dialog and default facility, but only when
				// the section choice came from the user.
				if (linkedLocations.size() == 3
						&& linkedLocations.get(1).getKey().equalsIgnoreCase("-1")
						&& !ignoreSectionSelect) {
					ignoreLocationSelect = false;
					locationSpinner.setSelection(linkedLocations.size() - 1);
				}
			} else {
				// A section with no linked locations leaves only the "select" and "show all"
				// entries, so the user must choose "show all" to see the locations.
				linkedLocations.clear();
				linkedLocations.add(0, createSelectLocationEntry());
				linkedLocations.add(1, createShowAllLocationEntry());
				locationAdapter = new EntitySpinnerAdapter(getActivity(),
						R.id.text1, linkedLocations);
				locationSpinner.setAdapter(locationAdapter);
			}

		}
	}

	/**
	 * Mirrors filterLocationsBySection for sections. With a single linked section, it selects that
	 * section; with several, it opens the dropdown. Both happen only when the location was picked
	 * by the user, since onLocationSelected has not yet cleared ignoreLocationSelect.
	 */
	private void filterSectionsByLocation(LocationEntity location) {
		if (settings.getLinkedLocationSectionMapping().equalsIgnoreCase("1")) {
			String SQL_GET_SECTION_ASSOCIATED_TO_LOCATION = "select section_id from linked_sections where location_id="
					+ location.getId();

			ArrayList<String> linkedSectionIds = queryStringColumn(
					SQL_GET_SECTION_ASSOCIATED_TO_LOCATION, "section_id");
			location.linkedSectionIds = linkedSectionIds;
			// if the location has linked sections, show only those;
			// otherwise offer only the select and "show all" entries
			if (linkedSectionIds.size() > 0) {
				linkedSections.clear();
				for (int j = 0; j < linkedSectionIds.size(); j++) {
					for (int i = 0; i < allSections.size(); i++) {
						if (linkedSectionIds.get(j).equalsIgnoreCase(
								allSections.get(i).getKey())) {
							linkedSections.add(allSections.get(i));
							break;
						}
					}
				}
				Collections.sort(linkedSections, new Comparator() {
					@Override
					public int compare(Object o1, Object o2) {
						return compareByValue((Entity) o1, (Entity) o2);
					}

					public int compareByValue(Entity u1, Entity u2) {

						return u1
								.getValue()
								.compareToIgnoreCase(u2.getValue());
					}
				});
				linkedSections.add(0, createSelectSectionEntry());
				// As with locations, "show all" is added only when the filtered list is smaller
				// than the full one.
				if (linkedSections.size() != allSections.size())
					linkedSections.add(1, createShowAllSectionEntry());
				sectionAdapter = new EntitySpinnerAdapter(getActivity(),
						R.id.text1, linkedSections);
				sectionSpinner.setAdapter(sectionAdapter);
				if (linkedSections.size() == 3
						&& linkedSections.get(1).getKey().equalsIgnoreCase("-1")) {
					if (!ignoreLocationSelect) {
						sectionSpinner.setSelection(linkedSections.size() - 1);
					}
				} else {
					if (!ignoreLocationSelect) {
						sectionSpinner.performClick();
					}
				}
			} else {
				linkedSections.clear();
				linkedSections.add(0, createSelectSectionEntry());
				linkedSections.add(1, createShowAllSectionEntry());
				sectionAdapter = new EntitySpinnerAdapter(getActivity(),
						R.id.text1, linkedSections);
				sectionAdapter.notifyDataSetChanged();
				sectionSpinner.setAdapter(sectionAdapter);
			}

		}
	}

	/**
	 * Both factories reuse id "-1", which every caller treats as "no real selection". The label
	 * reads the WHERE_SECTION setting, so that setting must exist.
	 */
	private SectionEntity createSelectSectionEntry() {
		SectionEntity q = new SectionEntity();
		q.setId("-1");
		q.setSection_name(getResources().getString(R.string.select_label)
				+ fieldSettings.get("WHERE_SECTION").getFiledDisplayName());
		return q;
	}

	/**
	 * Told apart from the "select" entry only by its entity_label_show_all label.
	 */
	private SectionEntity createShowAllSectionEntry() {
		SectionEntity q = new SectionEntity();
		q.setId("-1");
		q.setSection_name(getString(R.string.entity_label_show_all));

		return q;
	}

	/**
	 * Default facility 0 matches the placeholder that loadLocations builds, so the two are
	 * interchangeable.
	 */
	private LocationEntity createSelectLocationEntry() {
		LocationEntity q = new LocationEntity();
		q.setId("-1");
		q.setLocation(getResources().getString(R.string.select_label)
				+ fieldSettings.get("WHERE_LOCATION").getFiledDisplayName());
		q.setDefault_facility(0);

		return q;
	}

	private LocationEntity createShowAllLocationEntry() {
		LocationEntity q = new LocationEntity();
		q.setId("-1");
		q.setLocation(getString(R.string.entity_label_show_all));
		q.setDefault_facility(0);
		return q;
	}

	/**
	 * Collects the named column from every row of the query, in row order. It returns an empty
	 * list when there are no rows or the query throws, and always releases the database in the
	 * finally block.
	 */
	private ArrayList<String> queryStringColumn(String query, String columnName) {
		ArrayList<String> temp = new ArrayList<String>();
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			Cursor cur = db.rawQuery(query, null);
			cur.moveToFirst();
			if (cur.getCount() > 0) {
				do {
					temp.add(cur.getString(cur.getColumnIndex(columnName)));
				} while (cur.moveToNext());
			}
			cur.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		return temp;
	}

	/**
	 * Reads both lists on a worker thread into task-local lists, then publishes them on the main
	 * thread. This keeps database work off the UI thread while the adapters' lists change only on
	 * the UI thread.
	 */
	private class LoadDataTask extends AsyncTask<Void, Void, Void> {

		private ArrayList<LocationEntity> loadedLocations;
		private ArrayList<SectionEntity> loadedSections;

		@Override
		protected void onPreExecute() {
			// Stored in the fragment field so that onPostExecute or onDestroy can dismiss it.
			progressDialog = new LoadingDialog(getActivity(), getResources()
					.getString(R.string.loading_data_please_wait));
		}

		@Override
		protected Void doInBackground(Void... params) {
			loadedLocations = loadLocations();
			loadedSections = loadSections();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The lists are refilled in place rather than reassigned, because the adapters built
			// in loadSpinnerData hold these exact objects.
			allLocations.clear();
			allLocations.addAll(loadedLocations);
			allSections.clear();
			allSections.addAll(loadedSections);
			if (isAdded()) {
				if (whereSectionData != null) {
					if (AppUtils.hasValue(whereSectionData.location_id)) {
						// Size above 1 means at least one real row besides the placeholder, so
						// there is something to match against.
						if (allLocations.size() > 1) {
							for (int i = 0; i < allLocations.size(); i++) {
								LocationEntity location = (LocationEntity) allLocations
										.get(i);
								if (whereSectionData.location_id
										.equalsIgnoreCase(location.getId())) {
									// Set just before setSelection so the callback it triggers
									// restores the saved location without a protocol dialog or
									// overwriting the stored facility choice. The callback clears
									// the flag again.
									ignoreLocationSelect = true;
									locationSpinner.setSelection(i);
									break;
								}
							}
						}
					}
					if (AppUtils.hasValue(whereSectionData.section_id)) {
						if (allSections.size() > 1) {
							for (int i = 0; i < allSections.size(); i++) {
								SectionEntity section = (SectionEntity) allSections
										.get(i);
								if (whereSectionData.section_id
										.equalsIgnoreCase(section.getId())) {
									ignoreSectionSelect = true;
									sectionSpinner.setSelection(i);
									break;
								}
							}
						}
					}
				}
				// Refreshes the spinners now that their lists hold data; this happens only while
				// the fragment is still added.
				sectionAdapter.notifyDataSetChanged();
				locationAdapter.notifyDataSetChanged();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismissSafely();
				}
			}
		}
	}

	/**
	 * Dismisses the loading dialog if it is still showing, so a task that never reached
	 * onPostExecute does not leave it on screen.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismissSafely();
		}
		CleanupHelper.cleanup();
	}

}
