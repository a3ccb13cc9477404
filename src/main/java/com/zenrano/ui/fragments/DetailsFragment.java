/*
 * Shows one incident from the local SQLite database, lets the user move it through dispatch, on
 * scene and close or approve or deny it, and lets the user queue an email about it. onCreate reads
 * the incident's local row id from the arguments, then loads contacts, field settings, user info
 * and every incident value into string fields. onCreateView binds the views, applies the field
 * labels and then calls refreshStatusViews, which turns those strings into visible rows and styled
 * buttons. Each row and button is shown only when its field_settings entry is present and marked
 * show-on-device. A status action passes through a confirm dialog or the resolution screen, then
 * updateIncidentStatus writes the incidents table, broadcasts the change, and reloads and redraws
 * the screen.
 */
package com.zenrano.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrano.activities.ActResolution;
import com.zenrano.callback.AttachmentListener;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.AEmail;
import com.zenrano.entity.AFieldSetting;
import com.zenrano.entity.ApplicationSettings;
import com.zenrano.entity.Entity;
import com.zenrano.entity.ResolutionEntity;
import com.zenrano.helpers.AppHelper;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.AppSession;
import com.zenrano.imsapp.R;
import com.zenrano.items.ConfirmDialog2;
import com.zenrano.items.EntityListDialog;
import com.zenrano.items.EntitySelectionListener;
import com.zenrano.items.MessageDialog;
import com.zenrano.models.Incidents;
import com.zenrano.util.AppUtils;
import com.zenrano.util.DialogHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * A single onClick handles the five status buttons bound in bindViews; the IncidentDetailsFragment
 * found in onAttach is told through onEnabledChanged after each status write.
 */
public class DetailsFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Row containers, one per detail field; a row is hidden when its value is empty or its field
	 * setting is not shown on device.
	 */
	private LinearLayout incidentTypeLayout,departmentLayout, departmentReportingLayout, locationLayout, createdLayout, dispatchedLayout, onsceneLayout, closedLayout,
			linkToLayout, markerLayout, reportedViaLayout, handledByLayout, resolutionsLayout, personReportingLayout, deviceLayout,assignedToContactLayout;
	private LinearLayout statusLayout;
	/**
	 * Value views that receive the loaded strings in refreshStatusViews; timestamps are shown
	 * after formatDateText.
	 */
	private TextView incidentTypeDetailsView, departmentDetailsView, departmentReportingDetailsView, locationDetailsView, createdDetailsView, dispatchedDetailsView,
			onsceneDetailsView, closedDetailsView, linkToDetailsView, markerDetailsView, reportedViaDetailsView, handledByDetailsView, resolutionsDetailsView,
			personReportingDetailsView, assignedToDetailsView, incidentAssignedToLabel,assignedToContactDetails;
	/**
	 * Label views whose text setupFieldView replaces with the configured display name when one
	 * exists.
	 */
	private TextView assignedToContactLabel,incidentTypeLabel, departmentLabel, departmentReportingLabel, locationLabel, createdLabel, dispatchedLabel, onsceneLabel, closedLabel,
			linkToLabel, markerLabel, reportedViaLabel, handledByLabel, resolutionsLabel, personReportingLabel, assignedToDetailsLabel;
	/**
	 * Status buttons; dispatched, on scene and closed also take the display names of their status
	 * fields as text.
	 */
	private Button dispatchedButton, onsceneButton, closedButton, approvedButton, denyButton;
	/**
	 * Local _id of the incidents row, read from the "incident_id" argument and concatenated into
	 * every query below; 0 when the argument is absent.
	 */
	private long incidentId;
	/**
	 * Filled by loadIncidentData and its helpers; a null or empty value hides the matching row in
	 * refreshStatusViews.
	 */
	private String incidentNumber, locationText, incidentTypeName, departmentName,departmentReportingName, personReportingName, createdTime, deviceNames, dispatchedTime,
			onsceneTime, closedTime, linkToText, reportedViaText, markerName, handledByText, resolutionsText;
	/**
	 * Action codes for updateIncidentStatus; for create, dispatch, on scene and close the code
	 * itself is written as incident_status, so dispatching stores 1, which onClick later compares
	 * with "1".
	 */
	private final int actionCreate = 0, actionDispatch = 1, actionOnScene = 2, actionClose = 3,actionApprove=4,actionDeny=5;
	/**
	 * Result of Incidents.isIncidentAssignedToDevice; shows the assigned-to label and, for logins
	 * other than admin, decides whether the status bar is shown.
	 */
	private boolean isAssignedToDevice;
	/**
	 * Contacts with a non-empty email, loaded once in onCreate and offered in the email dialog.
	 */
	private ArrayList<AEmail> allEmails = new ArrayList<>();
	/**
	 * Contacts picked in the email dialog; cleared by showEmailToast after a send and when nothing
	 * was selected.
	 */
	private ArrayList<AEmail> selectedEmails = new ArrayList<>();
	/**
	 * Raw column strings from the incidents row; approvedFlag "0" makes refreshStatusViews show
	 * approve and deny instead of the status buttons.
	 */
	private String incidentStatus, approvedFlag;
	private AppSession appInstance = AppSession.getInstance();
	private final String incidentNoKey = "incident_no";
	/**
	 * Session values copied from settings by loadUserInfo; currentUserName is written to the
	 * *_by_name columns on status changes.
	 */
	private String currentUserKey, currentUserId, currentUserCode, currentEventId;
	/**
	 * The incident's "id" column, stored as incident_id in the queued email row.
	 */
	private String incidentGuid;
	private String isDraft, currentUserName;
	/**
	 * When true, the next email dialog opens with selectedEmails pre-checked.
	 */
	private boolean emailsSelected = false;
	private EntityListDialog emailSelectionDialog;
	private MessageDialog confirmDialog;
	/**
	 * Parsed from the stored timestamps for the ordering checks in canPerformAction; dispatched
	 * and on scene are reset to null on each load, so an empty or all-zero time leaves them null.
	 */
	private Date createdDate, dispatchedDate, onsceneDate;
	/**
	 * Non-deleted field_settings rows keyed by field_name_key; these decide which rows, labels and
	 * buttons appear.
	 */
	private HashMap<String, AFieldSetting> fieldSettingsByKey = new HashMap<String, AFieldSetting>();
	/**
	 * Settings of type "ADDIDETAIL", used only to decide whether the email menu item is visible.
	 */
	private HashMap<String, AFieldSetting> fieldSettingsByType;
	/**
	 * Set in onAttach only when the tagged IncidentDetailsFragment is found; otherwise it stays
	 * null.
	 */
	private AttachmentListener callback;

	/**
	 * Display name of the INCIDENT_STATUS_RESOLUTION field, passed to ActResolution as
	 * "cust_name"; stays empty when that setting is absent or hidden.
	 */
	private String resolutionLabelText = "";

	public DetailsFragment() {

	}

	/**
	 * Looks up the fragment tagged with IncidentDetailsFragment's simple class name in the
	 * activity's support fragment manager and keeps it as the status-change callback.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		IncidentDetailsFragment fragment = (IncidentDetailsFragment) getActivity().getSupportFragmentManager().findFragmentByTag(
				IncidentDetailsFragment.class.getSimpleName());
		if(fragment!=null)
			callback = fragment;
	}

	/**
	 * readArguments must run first because every query uses incidentId; field settings are loaded
	 * here so they exist before onCreateView applies them, and loadIncidentData can use
	 * getActivity because onAttach has already run.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readArguments();
		allEmails = loadEmailContacts();
		fieldSettingsByType = AFieldSetting.getFieldSettingByType("ADDIDETAIL");
		fieldSettingsByKey = loadFieldSettings();
		loadUserInfo();
		loadIncidentData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view fields are null until bindViews runs, so setLabels and refreshStatusViews must
		// come after it; setLabels hides disabled rows and refreshStatusViews fills in the values.
		View view = inflater.inflate(R.layout.frg_incident_details, container, false);
		bindViews(view);
		setLabels();
		refreshStatusViews();
		// Needed for onCreateOptionsMenu to be called, which adds the email item.
		setHasOptionsMenu(true);
		return view;
	}

	/**
	 * Finds every row, label, value view and button and routes the buttons to onClick.
	 */
	private void bindViews(View view) {
		incidentTypeLayout=(LinearLayout)view.findViewById(R.id.layIncidentType);
		departmentLayout = (LinearLayout) view.findViewById(R.id.layDepartment);
		departmentReportingLayout = (LinearLayout) view.findViewById(R.id.layDepartmentReport);
		locationLayout = (LinearLayout) view.findViewById(R.id.layLocation);
		closedLayout = (LinearLayout) view.findViewById(R.id.layClosed);
		createdLayout = (LinearLayout) view.findViewById(R.id.layCreated);
		dispatchedLayout = (LinearLayout) view.findViewById(R.id.layDispatched);
		onsceneLayout = (LinearLayout) view.findViewById(R.id.layOnscene);
		linkToLayout = (LinearLayout) view.findViewById(R.id.layLinkedTo);
		markerLayout = (LinearLayout) view.findViewById(R.id.layMarker);
		reportedViaLayout = (LinearLayout) view.findViewById(R.id.layReportedVia);
		handledByLayout = (LinearLayout) view.findViewById(R.id.layHandledBy);
		resolutionsLayout = (LinearLayout) view.findViewById(R.id.layResolutions);
		personReportingLayout = (LinearLayout) view.findViewById(R.id.laypersinReporting);
		deviceLayout = (LinearLayout) view.findViewById(R.id.layAssignedToDevieId);
		assignedToContactLayout = (LinearLayout) view.findViewById(R.id.layAssignedToContact);
		statusLayout = (LinearLayout) view.findViewById(R.id.bottom_lay_status);

		incidentTypeDetailsView = (TextView) view.findViewById(R.id.txtIncTypeDetails);
		departmentDetailsView = (TextView) view.findViewById(R.id.txtDepartmentDetails);
		departmentReportingDetailsView = (TextView) view.findViewById(R.id.txtDepartmentReportingDetails);
		locationDetailsView = (TextView) view.findViewById(R.id.txtLoactionDetails);
		createdDetailsView = (TextView) view.findViewById(R.id.txtCreatedDetails);
		dispatchedDetailsView = (TextView) view.findViewById(R.id.txtDispatchedDetails);
		onsceneDetailsView = (TextView) view.findViewById(R.id.txtOnsceneDetails);
		closedDetailsView = (TextView) view.findViewById(R.id.txtClosedDetails);
		linkToDetailsView = (TextView) view.findViewById(R.id.txtlinkToDetails);
		markerDetailsView = (TextView) view.findViewById(R.id.txtMarkerDetails);
		reportedViaDetailsView = (TextView) view.findViewById(R.id.txtReportedViaDetails);
		handledByDetailsView = (TextView) view.findViewById(R.id.txtHandledByDetails);
		resolutionsDetailsView = (TextView) view.findViewById(R.id.txtResolutionsDetails);
		personReportingDetailsView = (TextView) view.findViewById(R.id.txtPersonReportingDetails);
		assignedToDetailsView = (TextView) view.findViewById(R.id.txtAssignedToDetails);
		incidentAssignedToLabel = (TextView) view.findViewById(R.id.txtIncidetAssignedToLable);

		assignedToContactLabel=(TextView) view.findViewById(R.id.txtAssignedToContactDetailsLabel);
		incidentTypeLabel = (TextView) view.findViewById(R.id.txtIncTypeDetailsLabel);
		departmentLabel = (TextView) view.findViewById(R.id.txtDepartmentDetailsLabel);
		departmentReportingLabel = (TextView) view.findViewById(R.id.txtDepartmentReportingDetailsLabel);
		locationLabel = (TextView) view.findViewById(R.id.txtLoactionDetailsLabel);
		createdLabel = (TextView) view.findViewById(R.id.txtCreatedDetailsLabel);
		dispatchedLabel = (TextView) view.findViewById(R.id.txtDispatchedDetailsLabel);
		onsceneLabel = (TextView) view.findViewById(R.id.txtOnsceneDetailsLabel);
		closedLabel = (TextView) view.findViewById(R.id.txtClosedDetailsLabel);
		linkToLabel = (TextView) view.findViewById(R.id.txtlinkToDetailsLabel);
		markerLabel = (TextView) view.findViewById(R.id.txtMarkerDetailsLabel);
		reportedViaLabel = (TextView) view.findViewById(R.id.txtReportedViaDetailsLabel);
		handledByLabel = (TextView) view.findViewById(R.id.txtHandledByDetailsLabel);
		resolutionsLabel = (TextView) view.findViewById(R.id.txtResolutionsDetailsLabel);
		personReportingLabel = (TextView) view.findViewById(R.id.txtPersonReportingDetailsLabel);
		assignedToDetailsLabel = (TextView) view.findViewById(R.id.txtAssignedToDetailsLabel);
		assignedToContactDetails=(TextView) view.findViewById(R.id.txtAssignedToContactDetails);

		dispatchedButton = (Button) view.findViewById(R.id.btnDispatchedDetails);
		onsceneButton = (Button) view.findViewById(R.id.btnOnsceneDetails);
		closedButton = (Button) view.findViewById(R.id.btnClosedDetails);
		// Hides the closed button for any login type other than "admin"; refreshStatusViews sets
		// this button's visibility again afterwards.
		if(!settings.getCurrentLoginType().equals("admin")){
			closedButton.setVisibility(View.GONE);
		}

		approvedButton = (Button) view.findViewById(R.id.btnApprovedDetails);
		denyButton = (Button) view.findViewById(R.id.btnDenieDetails);
		dispatchedButton.setOnClickListener(this);
		onsceneButton.setOnClickListener(this);
		closedButton.setOnClickListener(this);
		approvedButton.setOnClickListener(this);
		denyButton.setOnClickListener(this);
	}

	/**
	 * Maps each loaded value onto its row: a null or empty value hides the row, otherwise
	 * setFieldValue shows it only when its field setting allows. A stored time of "0000-00-00
	 * 00:00:00" counts as unset. Buttons are recolored to show progress, and the approved flag and
	 * login type then decide which buttons and whether the status bar appear.
	 */
	private void refreshStatusViews() {
		// Also called after database writes; getString and getResources need an attached fragment,
		// so a detached one returns here.
		if (!isAdded()) {
			return;
		}
		// The title is the localized prefix followed directly by the incident number; a failure is
		// only logged so the rest of the rows are still drawn.
		try {
			if (!AppHelper.isAppReady(getActivity())) {
				setTitleText(getString(R.string.act_title_incident_details) + incidentNumber);
			} else {
				setTitleText(getString(R.string.act_title_incident_details) + incidentNumber);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Padding is applied again after each setBackgroundResource, because setting a background
		// drawable can replace the view's padding with the drawable's own.
		int padding = getResources().getDimensionPixelSize(R.dimen.dq_btn_padding);
		if (!TextUtils.isEmpty(incidentTypeName)) {
			setFieldValue("WHAT_INCIDENT_TYPE", incidentTypeName, incidentTypeDetailsView, incidentTypeLayout,null);
		} else {
			incidentTypeLayout.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(departmentName)) {
			setFieldValue("WHAT_DEPARTMENT", departmentName, departmentDetailsView, departmentLayout,null);
		} else {
			departmentLayout.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(departmentReportingName)) {
			setFieldValue("WHERE_DEPT_REPORTING", departmentReportingName, departmentReportingDetailsView, departmentReportingLayout,null);
		} else {
			departmentReportingLayout.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(personReportingName)) {
			setFieldValue("WHERE_PERSON_REPORTING", personReportingName, personReportingDetailsView, personReportingLayout,null);
		} else {
			personReportingLayout.setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(deviceNames)) {
			setFieldValue("WHAT_DEVICE", deviceNames, assignedToDetailsView, deviceLayout,null);
		} else {
			deviceLayout.setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(assignedToText)) {
			setFieldValue("WHAT_ASSIGNED_TO", assignedToText, assignedToContactDetails, assignedToContactLayout,null);
		} else {
			assignedToContactLayout.setVisibility(View.GONE);
		}

		if (locationText != null && !TextUtils.isEmpty(locationText)) {
			setFieldValue("WHERE_LOCATION", locationText, locationDetailsView, locationLayout,null);
		} else {
			locationLayout.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(createdTime)) {
			// setFieldValue writes the raw time and decides visibility; the next line then
			// overwrites the text with the device-formatted time.
			setFieldValue("INCIDENT_STATUS_CREATED", createdTime, createdDetailsView, createdLayout,null);
			createdDetailsView.setText(formatDateText(createdTime));
		} else {
			createdLayout.setVisibility(View.GONE);
		}
		// A set dispatch time turns the dispatched button yellow and resets on scene and closed to
		// the neutral drawable; the on scene and closed blocks below restyle those buttons when
		// their own times are set, so this block must stay before them.
		if (!TextUtils.isEmpty(dispatchedTime) && !TextUtils.equals(dispatchedTime, "0000-00-00 00:00:00")) {
			setFieldValue("INCIDENT_STATUS_DISPATCH", dispatchedTime, dispatchedDetailsView, dispatchedLayout,dispatchedButton);
			dispatchedDetailsView.setText(formatDateText(dispatchedTime));
			dispatchedButton.setBackgroundResource(R.drawable.detail_button_yellow);
			dispatchedButton.setTextColor(ContextCompat.getColor(context, R.color.black));
			dispatchedButton.setPadding(padding, padding, padding, padding);
			onsceneButton.setBackgroundResource(R.drawable.closed);
			onsceneButton.setTextColor(ContextCompat.getColor(context, R.color.black));
			onsceneButton.setPadding(padding, padding, padding, padding);
			closedButton.setBackgroundResource(R.drawable.closed);
			closedButton.setTextColor(ContextCompat.getColor(context, R.color.black));
			closedButton.setPadding(padding, padding, padding, padding);
		} else {
			dispatchedLayout.setVisibility(View.GONE);
			// With no dispatch time the row is hidden, and the button is shown only if its field
			// setting allows, so the user can press it.
			setButtonVisibility("INCIDENT_STATUS_DISPATCH", dispatchedButton);
		}
		if (!TextUtils.isEmpty(onsceneTime) && !TextUtils.equals(onsceneTime, "0000-00-00 00:00:00")) {
			setFieldValue("INCIDENT_STATUS_ONSCENE", onsceneTime, onsceneDetailsView, onsceneLayout,onsceneButton);
			onsceneDetailsView.setText(formatDateText(onsceneTime));
			onsceneButton.setBackgroundResource(R.drawable.detail_button_green);
			onsceneButton.setTextColor(ContextCompat.getColor(context, R.color.white));
			onsceneButton.setPadding(padding, padding, padding, padding);
		} else {
			onsceneLayout.setVisibility(View.GONE);
			setButtonVisibility("INCIDENT_STATUS_ONSCENE", onsceneButton);
		}
		if (!TextUtils.isEmpty(closedTime) && !TextUtils.equals(closedTime, "0000-00-00 00:00:00")) {
			setFieldValue("INCIDENT_STATUS_CLOSED", closedTime, closedDetailsView, closedLayout,closedButton);
			closedDetailsView.setText(formatDateText(closedTime));
			closedButton.setBackgroundResource(R.drawable.detail_button_close);
			closedButton.setTextColor(ContextCompat.getColor(context, R.color.white));
			closedButton.setPadding(padding, padding, padding, padding);
		} else {
			closedLayout.setVisibility(View.GONE);
			setButtonVisibility("INCIDENT_STATUS_CLOSED", closedButton);
		}
		// Linked incidents have no field-setting key here, so the row shows whenever any link text
		// was loaded.
		if (!TextUtils.isEmpty(linkToText)) {
			linkToDetailsView.setText(linkToText);
		} else {
			linkToLayout.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(markerName)) {
			setFieldValue("WHEN_MARKER", markerName, markerDetailsView, markerLayout,null);
		} else {
			markerLayout.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(reportedViaText)) {
			setFieldValue("WHERE_REPORTED_VIA", reportedViaText, reportedViaDetailsView, reportedViaLayout,null);
		} else {
			reportedViaLayout.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(handledByText)) {
			setFieldValue("WHERE_HANDLED_BY", handledByText, handledByDetailsView, handledByLayout,null);
		} else {
			handledByLayout.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(resolutionsText)) {
			setFieldValue("INCIDENT_STATUS_RESOLUTION", resolutionsText, resolutionsDetailsView, resolutionsLayout,null);
		} else {
			resolutionsLayout.setVisibility(View.GONE);
		}
		// device assigned to views
		if (isAssignedToDevice) {
			incidentAssignedToLabel.setVisibility(View.VISIBLE);
		}
		// An unapproved incident ("0") offers only approve and deny; any other value brings back
		// the three status buttons according to their settings and hides approve and deny,
		// overriding the visibility set above.
		if (TextUtils.equals(approvedFlag, "0")) {
			dispatchedButton.setVisibility(View.GONE);
			onsceneButton.setVisibility(View.GONE);
			closedButton.setVisibility(View.GONE);
			approvedButton.setVisibility(View.VISIBLE);
			denyButton.setVisibility(View.VISIBLE);
		} else {
			setButtonVisibility("INCIDENT_STATUS_DISPATCH", dispatchedButton);
			setButtonVisibility("INCIDENT_STATUS_ONSCENE", onsceneButton);
			setButtonVisibility("INCIDENT_STATUS_CLOSED", closedButton);
			approvedButton.setVisibility(View.GONE);
			denyButton.setVisibility(View.GONE);
		}

		// For logins other than admin, the whole status bar appears only when the incident is
		// assigned to this device; for admin it is left as it is.
		if(!settings.getCurrentLoginType().equals("admin")){
			if(isAssignedToDevice){
				statusLayout.setVisibility(View.VISIBLE);
			}
			else{
				statusLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Applies display names and hides disabled rows before any value is set; also called again
	 * after each successful status update.
	 */
	private void setLabels() {
		setupFieldView("WHAT_INCIDENT_TYPE", incidentTypeLabel, incidentTypeLayout,null);
		setupFieldView("WHAT_DEPARTMENT", departmentLabel, departmentLayout,null);
		setupFieldView("WHERE_DEPT_REPORTING", departmentReportingLabel, departmentReportingLayout,null);
		setupFieldView("WHERE_PERSON_REPORTING", personReportingLabel, personReportingLayout,null);
		setupFieldView("WHAT_DEVICE", assignedToDetailsLabel, deviceLayout,null);
		setupFieldView("WHAT_ASSIGNED_TO", assignedToContactLabel, assignedToContactLayout,null);
		setupFieldView("WHERE_LOCATION", locationLabel, locationLayout,null);
		setupFieldView("INCIDENT_STATUS_CREATED", createdLabel, createdLayout,null);
		setupFieldView("INCIDENT_STATUS_DISPATCH", dispatchedLabel, dispatchedLayout,dispatchedButton);
		setupFieldView("INCIDENT_STATUS_ONSCENE", onsceneLabel, onsceneLayout,onsceneButton);
		setupFieldView("INCIDENT_STATUS_CLOSED", closedLabel, closedLayout,closedButton);
		setupFieldView("WHEN_MARKER", markerLabel, markerLayout,null);
		setupFieldView("WHERE_REPORTED_VIA", reportedViaLabel, reportedViaLayout,null);
		setupFieldView("WHERE_HANDLED_BY", handledByLabel, handledByLayout,null);
		setupFieldView("INCIDENT_STATUS_RESOLUTION", resolutionsLabel, resolutionsLayout,null);
	}

	/**
	 * Tags the row with its key. For an enabled setting, the label (and a status button, when
	 * given) takes the display name if it is non-empty, and the resolution display name is kept
	 * for the close flow even when it is empty. Otherwise the label, button and row are all
	 * hidden.
	 */
	private void setupFieldView(String fieldKey, TextView label, View view, Button button) {
		view.setTag(fieldKey);
		if (fieldSettingsByKey.containsKey(fieldKey) && fieldSettingsByKey.get(fieldKey).isShowOnDevice()) {
			AFieldSetting fieldSettings = fieldSettingsByKey.get(fieldKey);
			if (AppUtils.hasValue(fieldSettings.getFiledDisplayName())) {
				label.setText(fieldSettings.getFiledDisplayName());
			}
			if (button != null && AppUtils.hasValue(fieldSettings.getFiledDisplayName())) {
				button.setText(fieldSettings.getFiledDisplayName());
			}
			if ("INCIDENT_STATUS_RESOLUTION".equalsIgnoreCase(fieldKey))
				resolutionLabelText = fieldSettings.getFiledDisplayName();

		} else {
			label.setVisibility(View.GONE);
			if (button != null)
				button.setVisibility(View.GONE);
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the row and the optional button with the value when the field is enabled; when it is
	 * disabled, the row, the button and the value view itself are all set GONE.
	 */
	private void setFieldValue(String fieldKey, String value, TextView valueView, View view, Button button) {
		view.setTag(fieldKey);
		if (fieldSettingsByKey.containsKey(fieldKey) && fieldSettingsByKey.get(fieldKey).isShowOnDevice()) {
			valueView.setText(value);
			view.setVisibility(View.VISIBLE);
			if (button != null)
				button.setVisibility(View.VISIBLE);
		} else {
			valueView.setVisibility(View.GONE);
			view.setVisibility(View.GONE);
			if (button != null)
				button.setVisibility(View.GONE);
		}
	}

	/**
	 * Used where a status has no time yet: the button depends only on its field setting being
	 * present and shown on device.
	 */
	private void setButtonVisibility(String fieldKey, Button button) {
		if (fieldSettingsByKey.containsKey(fieldKey) && fieldSettingsByKey.get(fieldKey).isShowOnDevice()) {
			button.setVisibility(View.VISIBLE);
		} else {
			button.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads every field_settings row with is_delete "0" into a map keyed by field_name_key. Rows
	 * with an empty key are skipped, and for a duplicated key the first row in cursor order is
	 * kept. It pairs openDatabase with closeDatabase on the shared DatabaseManager, as every query
	 * in this class does.
	 */
	public static HashMap<String, AFieldSetting> loadFieldSettings() {
		HashMap<String, AFieldSetting> fieldSettingsByType = new HashMap<String, AFieldSetting>();
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor c = db.query("field_settings", null, "is_delete=?", new String[] { "0" }, null, null, null);
		if (c != null && c.moveToFirst()) {
			do {
				AFieldSetting fs = AFieldSetting.parseCursor(c);
				if (AppUtils.hasValue(fs.field_name_key) && !fieldSettingsByType.containsKey(fs.field_name_key)) {
					fieldSettingsByType.put(fs.field_name_key, fs);
				}
			} while (c.moveToNext());
		}
		c.close();
		DatabaseManager.getInstance().closeDatabase();
		return fieldSettingsByType;
	}

	/**
	 * Empty and all-zero times become an empty string; anything else is converted by
	 * ApplicationSettings for the device's settings, with the raw string passed as both arguments.
	 */
	private String formatDateText(String dateString) {
		if (TextUtils.equals(dateString, "0000-00-00 00:00:00") || TextUtils.equals(dateString, ""))
			return "";
		return ApplicationSettings.getDateTimeByDeviceSettings(context, dateString, dateString);
	}

	private void loadUserInfo() {
		currentUserKey = settings.getUserKey();
		currentUserId = settings.getDeviceId();
		currentUserCode = settings.getUserCode();
		currentEventId = settings.getEventId();
		currentUserName = settings.getUserName();
	}
	/**
	 * Comma-joined assignee names filled by loadAssignedTo.
	 */
	private String assignedToText;
	/**
	 * Reads the incident row with its marker, joined only when the marker belongs to the current
	 * event and is not deleted, and all reported-via names joined by ", ". group_concat with no
	 * GROUP BY makes this an aggregate query, so SQLite returns one row even when no incident
	 * matches, and the fields then become null. After that it parses the dates and runs the helper
	 * loaders one by one.
	 */
	private void loadIncidentData() {
		String query = "select I._id,I.id,I.incident_id,I.incident_name," + "I.incident_status,I.approved,I.department,I.dept_reporting_name,"
				+ "I.person_reporting,I.createdby,I.dispatched,I.onscene,"
				+ "I.closed,M.marker_name,group_concat(R.reported_via_name,\", \") as reported_via, is_draft "
				+ "from incidents as I left join event_marker as M on I.event_marker_id=M._id and M.event_id=?"
				+ " and  M.deleted" + "='0' left join incident_reported_via as R on I._id=R.incident_no where I._id=" + incidentId;
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		// The current event id is bound to the single ? placeholder; incidentId is concatenated
		// into the SQL text.
		Cursor cur = database.rawQuery(query, new String[] { String.valueOf(settings.getEventId()) });
		if (cur.moveToFirst()) {
			incidentNumber = cur.getString(cur.getColumnIndex("incident_id"));
			incidentGuid = cur.getString(cur.getColumnIndex("id"));
			incidentTypeName = cur.getString(cur.getColumnIndex("incident_name"));
			incidentStatus = cur.getString(cur.getColumnIndex("incident_status"));
			approvedFlag = cur.getString(cur.getColumnIndex("approved"));

			// The department name is HTML-unescaped before display, so "&amp;" shows as "&".
			departmentName = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(cur.getString(cur.getColumnIndex("department")));
			departmentReportingName = cur.getString(cur.getColumnIndex("dept_reporting_name"));
			personReportingName = cur.getString(cur.getColumnIndex("person_reporting"));

			createdTime = cur.getString(cur.getColumnIndex("createdby"));
			dispatchedTime = cur.getString(cur.getColumnIndex("dispatched"));
			onsceneTime = cur.getString(cur.getColumnIndex("onscene"));
			closedTime = cur.getString(cur.getColumnIndex("closed"));
			reportedViaText = cur.getString(cur.getColumnIndex("reported_via"));
			markerName = cur.getString(cur.getColumnIndex("marker_name"));
			isDraft = cur.getString(cur.getColumnIndex("is_draft"));
		}

		cur.close();
		DatabaseManager.getInstance().closeDatabase();

		// The strings are trimmed before the all-zero comparison, so " 0000-00-00 00:00:00" also
		// counts as unset; createdDate is not reset here and keeps its last parsed value when the
		// new string is empty.
		dispatchedDate = null;
		onsceneDate = null;
		if (!TextUtils.isEmpty(createdTime)&&!createdTime.trim().equals("0000-00-00 00:00:00"))
			createdDate = ApplicationSettings.getDateObjectFromString(createdTime.trim());
		if (!TextUtils.isEmpty(dispatchedTime)&&!dispatchedTime.trim().equals("0000-00-00 00:00:00"))
			dispatchedDate = ApplicationSettings.getDateObjectFromString(dispatchedTime.trim());
		if (!TextUtils.isEmpty(onsceneTime)&&!onsceneTime.trim().equals("0000-00-00 00:00:00"))
			onsceneDate = ApplicationSettings.getDateObjectFromString(onsceneTime.trim());

		// Needs an attached activity because it uses getActivity's application context.
		isAssignedToDevice = new Incidents().isIncidentAssignedToDevice(getActivity().getApplicationContext(), incidentId);
		loadLocations();
		loadDeviceNames();
		loadAssignedTo();
		loadLinkedTo();
		loadReportedVia();
		loadHandledBy(incidentId);
		loadResolutions();
	}

	/**
	 * group_concat with no GROUP BY always returns one row; with no assignees its value is null,
	 * which hides the assigned-to row.
	 */
	private void loadAssignedTo(){
		String query = "select group_concat(assignedto_name,\", \") from incident_assigneto where incident_no=" + incidentId;
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		Cursor cur = database.rawQuery(query, null);
		if (cur.moveToFirst()) {
			assignedToText = cur.getString(0);
		}
		cur.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Builds one string per location from location_name, section_name, row and seat, adding '|'
	 * before each non-empty piece; for example location "Gate A", section "101", an empty row and
	 * seat "5" give "Gate A|101|5". group_concat joins several locations with its default ",".
	 * locationText is only assigned when the result is non-empty.
	 */
	private String loadLocations() {
		String query = "select group_concat(L.location_name||case when L.section_name='' "
				+ "or L.section_name is null or  L.location_name='' or L.location_name" + " is null then '' else '|' end ||L.section_name||case when L.row='"
				+ "' or L.row is null then '' else '|' end ||L.row||case when L.seat=''" + " or L.seat is null then '' else '|' end||L.seat) " + "as location from LocationMap as L where incident_no="
				+ incidentId;
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		Cursor c = database.rawQuery(query, null);
		StringBuilder gl_location = new StringBuilder();
		if (c.moveToFirst()) {
			do {
				if (c.getString(0) != null) {
					gl_location.append(c.getString(0));
				}
			} while (c.moveToNext());
		}
		if (gl_location != null && gl_location.length() != 0) {
			locationText = gl_location.toString();
		}
		c.close();
		DatabaseManager.getInstance().closeDatabase();
		return locationText;
	}

	/**
	 * With GROUP BY, an incident with no devices gives no row and deviceNames is left unchanged;
	 * otherwise the names are joined with ", ".
	 */
	private String loadDeviceNames() {
		String query = "select group_concat(device_name,', ') from incident_device where incident_no=" + incidentId + " group by incident_no";
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		Cursor c = database.rawQuery(query, null);
		if (c.moveToFirst()) {
			deviceNames = c.getString(0);
		}
		c.close();
		DatabaseManager.getInstance().closeDatabase();
		return deviceNames;
	}

	/**
	 * Like loadDeviceNames: linked incident numbers joined with ", ", and no row at all when there
	 * are no links.
	 */
	private String loadLinkedTo() {
		String query = "select group_concat(link_to_incident_number,\", \") from incident_link_to where incident_no=" + incidentId + " group by incident_no";
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		Cursor cur = database.rawQuery(query, null);
		if (cur.moveToFirst()) {
			linkToText = cur.getString(0);
		}
		cur.close();
		DatabaseManager.getInstance().closeDatabase();
		return linkToText;
	}

	/**
	 * Joins all reported-via names with ", ", for example "Phone" and "Radio" give "Phone, Radio";
	 * it returns null when there are none. Errors are logged, and the database is closed in
	 * finally either way.
	 */
	private String loadReportedVia() {
		String reportedVia = null;
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		try {
			Cursor iReportedViaListCurson = database.rawQuery("select reported_via_name from incident_reported_via " + " where incident_no=" + "\""
					+ incidentId + "\"", null);
			iReportedViaListCurson.moveToFirst();
			if (iReportedViaListCurson.getCount() > 0) {
				reportedVia = "";
				for (int i = 0; i < iReportedViaListCurson.getCount(); i++) {
					if (i == iReportedViaListCurson.getCount() - 1) {
						reportedVia += iReportedViaListCurson.getString(0);
					} else {
						reportedVia += iReportedViaListCurson.getString(0) + ", ";
					}
					iReportedViaListCurson.moveToNext();
				}
			}
			iReportedViaListCurson.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		return reportedVia;
	}

	/**
	 * Joins handled-by names with ", ", checking isLast so no separator trails; no rows give an
	 * empty string, which hides the row.
	 */
	private String loadHandledBy(long incidentNo) {
		SQLiteDatabase databse = DatabaseManager.getInstance().openDatabase();
		Cursor c = databse.rawQuery("select handledby_name from incident_handled_by where incident_no=" + incidentNo, null);
		StringBuilder joinerHandledBy = new StringBuilder();
		if (c.moveToFirst()) {
			do {
				if (c.isLast()) {
					joinerHandledBy.append(c.getString(0));
				} else {
					joinerHandledBy.append(c.getString(0));
					joinerHandledBy.append(", ");
				}
			} while (c.moveToNext());
		}
		c.close();
		DatabaseManager.getInstance().closeDatabase();
		handledByText = joinerHandledBy.toString();
		return handledByText;
	}

	/**
	 * Joins resolution names with ", " and appends "-count" when the resolution's can_add_multiple
	 * is "1". For example ("First aid", 3, "1") and ("Ejected", 1, "0") give "First aid-3,
	 * Ejected". Through the left join a missing resolution row leaves can_add_multiple null, so no
	 * count is shown. The text goes into resolutionsText, and the method returns "".
	 */
	private String loadResolutions() {
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		StringBuilder joinerManyTimesResolution = new StringBuilder();
		Cursor cursorResoluton = database.rawQuery("select resolution.resolution_name,"
				+ "resolution.resolution_count, res.can_add_multiple from IncidentResolutions as resolution "
				+ "left join resolution as res on resolution.resolution_id=res.resolution_id where incident_no=" + incidentId, null);
		if (cursorResoluton.moveToFirst()) {
			do {
				if (cursorResoluton.isLast()) {
					joinerManyTimesResolution.append(cursorResoluton.getString(0));
					if (cursorResoluton.getString(2) != null && cursorResoluton.getString(2).equals("1")) {
						joinerManyTimesResolution.append("-");
						joinerManyTimesResolution.append(cursorResoluton.getString(1));
					}
				} else {
					joinerManyTimesResolution.append(cursorResoluton.getString(0));
					if (cursorResoluton.getString(2) != null && cursorResoluton.getString(2).equals("1")) {
						joinerManyTimesResolution.append("-");
						joinerManyTimesResolution.append(cursorResoluton.getString(1));
					}
					joinerManyTimesResolution.append(", ");
				}
			} while (cursorResoluton.moveToNext());
		}
		resolutionsText = joinerManyTimesResolution.toString();
		cursorResoluton.close();
		DatabaseManager.getInstance().closeDatabase();
		return "";
	}

	/**
	 * Dispatch and on scene choose an "update" message when the incident is already at that stage
	 * (status "1" or "2"), and otherwise a first-time message. Close skips the confirm dialog:
	 * after validation it opens ActResolution with the local id as a string and the resolution
	 * label, and the result arrives in onActivityResult with request code 0.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnDispatchedDetails:
				if (incidentStatus.equals("1")) {
					showActionConfirm(actionDispatch, getString(R.string.msg_update_dispatched_incident));
				} else {
					showActionConfirm(actionDispatch, getString(R.string.msg_dispatch_this_incident));
				}
				break;
			case R.id.btnOnsceneDetails:
				if (incidentStatus.equals("2")) {
					showActionConfirm(actionOnScene, getString(R.string.msg_update_scene_time_of_incident));
				} else {
					showActionConfirm(actionOnScene, getString(R.string.msg_mark_this_incident_on_scene));
				}
				break;
			case R.id.btnClosedDetails:
				if (canPerformAction(actionClose)) {
					Intent intent = new Intent(v.getContext(), ActResolution.class);
					intent.putExtra("_ID", ("" + incidentId));
					intent.putExtra("cust_name", resolutionLabelText);
					startActivityForResult(intent, 0);
				}
				break;
			case R.id.btnApprovedDetails:
				showActionConfirm(actionApprove, getString(R.string.msg_approve_this_incident));
				break;

			case R.id.btnDenieDetails:
				showActionConfirm(actionDeny, getString(R.string.msg_deny_this_incident));
				break;

		}
	}

	/**
	 * On confirm, dispatch and on scene are validated again against the current time; approve and
	 * deny are written without date checks. Each writes the current timestamp with is_syn "1" and
	 * then notifies the callback. The dialog is kept in confirmDialog so onDestroyView can dismiss
	 * it.
	 */
	private void showActionConfirm(final int actionType, String message) {
		confirmDialog = new MessageDialog(context, message, new MessageDialog.MessageListener() {
			@Override
			public void onPositive(Dialog dialog) {
				dialog.dismiss();
				switch (actionType) {
					case actionDispatch:
					case actionOnScene:
						if (!canPerformAction(actionType)) {
							return;
						}
						break;
				}
				String timeStamp = AppUtils.currentTimestamp();
				updateIncidentStatus(actionType, timeStamp, "1", null);
				callback.onEnabledChanged(true);
			}

			@Override
			public void onNegative() {

			}
		}, true);
	}

	/**
	 * Checks that created comes before dispatched, which comes before on scene, and that none lies
	 * in the future; every failure shows the same validation message and returns false. For
	 * example, created 10:00, dispatched 09:55 and pressing close fails the
	 * created-after-dispatched check. Dispatch, approve and deny only check created against now,
	 * and createdDate must already have been parsed by loadIncidentData.
	 */
	private boolean canPerformAction(int actionToPerform) {

			if (createdDate.after(new Date())) {
				new DialogHelper(getActivity()).showMessageDialog(getString(R.string.validation_date_larger));
				return false;
			}
			switch (actionToPerform) {
				case actionClose:
				case actionOnScene:
					if (dispatchedDate != null) {
						if (createdDate.after(dispatchedDate)) {
							new DialogHelper(getActivity()).showMessageDialog(getString(R.string.validation_date_larger));
							return false;
						}
						if (dispatchedDate.after(new Date())) {
							new DialogHelper(getActivity()).showMessageDialog(getString(R.string.validation_date_larger));
							return false;
						}
						if (actionToPerform == actionClose && onsceneDate != null) {
							if (dispatchedDate.after(onsceneDate)) {
								new DialogHelper(getActivity()).showMessageDialog(getString(R.string.validation_date_larger));
								return false;
							}
						}

					}
					// The on scene time is compared only when closing, since marking on scene
					// replaces it.
					if (actionToPerform == actionClose && onsceneDate != null) {
						if (createdDate.after(onsceneDate)) {
							new DialogHelper(getActivity()).showMessageDialog(getString(R.string.validation_date_larger));
							return false;
						}
						if (onsceneDate.after(new Date())) {
							new DialogHelper(getActivity()).showMessageDialog(getString(R.string.validation_date_larger));
							return false;
						}

					}
					break;
			}
			return true;
	}

	/**
	 * Writes one status change to the incidents row. Each stage clears the later stages' times, so
	 * dispatching again empties onscene and closed and deletes the stored resolutions. Close keeps
	 * the resolutions until resolutionList replaces them. Deny marks the incident approved with
	 * strike 1 and keeps its current status. On success it broadcasts the change and either leaves
	 * the screen for deny or reloads and redraws.
	 */
	private void updateIncidentStatus(int actionType, String timeOfAction, String isSync,ArrayList<ResolutionEntity>resolutionList) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		ContentValues values = new ContentValues();
		values.put("is_syn", isSync);
		switch (actionType) {
			case actionCreate:
				values.put("createdby", timeOfAction);
				values.put("dispatched", "");
				values.put("onscene", "");
				values.put("closed", "");
				values.put("createdby_name",currentUserName);
				db.delete("IncidentResolutions", "incident_no=" + incidentId, null);
				break;

			case actionDispatch:
				values.put("dispatched", timeOfAction);
				values.put("dispatchedby_name",currentUserName);
				values.put("onscene", "");
				values.put("closed", "");
				db.delete("IncidentResolutions", "incident_no=" + incidentId, null);
				break;
			case actionOnScene:
				values.put("onscene", timeOfAction);
				values.put("closed", "");
				values.put("onsceneby_name", currentUserName);
				db.delete("IncidentResolutions", "incident_no=" + incidentId, null);
				break;

			case actionClose:
				values.put("closed", timeOfAction);
				values.put("closedby_name", currentUserName);
			break;

			case actionApprove:
				values.put("approved", 1);
				break;
			case actionDeny:
				values.put("approved", 1);
				values.put("strike", 1);
				values.put("incident_status", incidentStatus);
				break;
		}
		if (actionType != actionApprove && actionType != actionDeny) {
			// The action code becomes the new status, for example 3 for close; approve and deny
			// keep incident_status as set above.
			values.put("incident_status", actionType);
		}

		values.put("updated_by", settings.getUserName());
		values.put("updated_by_id", settings.getDeviceId());
		long isValue = db.update("incidents", values, "_id=" + incidentId, null);
		ContentValues valuesAttachment = new ContentValues();
		valuesAttachment.put("is_updated", "1");
		// Already-synced attachments (is_new=0) are flagged is_updated, whatever the update's
		// result.
		db.update("incidentMedia", valuesAttachment, "incident_map_id=" + incidentId + " AND is_new=0", null);
		// The close flow replaces the incident's resolutions with one row per entity from
		// ActResolution, storing its id, name and count.
		if(resolutionList!=null&&resolutionList.size()>0){
			db.delete("IncidentResolutions", "incident_no=" + incidentId, null);
			int size=resolutionList.size();
			for (int count=0;count<size;count++){
				ContentValues valuesResolution=new ContentValues();
				ResolutionEntity resolutionEntity = resolutionList.get(count);
				valuesResolution.put("resolution_id",resolutionEntity.getResolution_id());
				valuesResolution.put("resolution_name", resolutionEntity.getResolution());
				valuesResolution.put("resolution_count", resolutionEntity.getHowManyTimes());
				valuesResolution.put("incident_no",incidentId);
				db.insert("IncidentResolutions",null,valuesResolution);
			}

		}
		// db.update returns the number of rows changed; 0 means no incident row had this _id, so
		// nothing is broadcast or redrawn.
		if (isValue > 0) {
			if(getActivity()!=null) {
				// Asks the save task to process this local id, then sends local broadcasts so
				// other screens showing the incident can refresh.
				Intent updateLocalDB = new Intent("com.iss.action.START_INCIDENT_SAVE_TASK");
				updateLocalDB.putExtra("_id", Long.toString(incidentId));
				getActivity().sendBroadcast(updateLocalDB);
				broadcastManager.sendBroadcast(new Intent("incident_detail_status_updated"));
				broadcastManager.sendBroadcast(new Intent("incident_updated"));
				// A denied incident leaves this screen: it pops the back stack or shows
				// DispatchQueueUsherFragment when the app is ready, and otherwise finishes the
				// activity.
				if (actionType == actionDeny) {
					if(AppHelper.isAppReady(getActivity())){
						if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
							getActivity().getSupportFragmentManager().popBackStack();
						} else {
							getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.containerToReplaceFragments, new DispatchQueueUsherFragment()).commit();
						}
					}else{
						getActivity().finish();
					}
				} else {
					// Reloads from the database and redraws; setLabels runs after the redraw so
					// rows whose settings are disabled stay hidden.
					loadIncidentData();
					refreshStatusViews();
					setLabels();
				}
			}
		}
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Request code 0 is the close flow; result code 1 carries the chosen resolutions as a
	 * serialized ArrayList under "resolution", and close is then written with the current
	 * timestamp.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0) {
			if (resultCode == 1) {
				ArrayList<ResolutionEntity> getResultList=(ArrayList<ResolutionEntity>)data.getSerializableExtra("resolution");
				updateIncidentStatus(actionClose, AppUtils.currentTimestamp(), "1",getResultList);
				callback.onEnabledChanged(true);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.incident_details_menu, menu);
		MenuItem emailInfoMenu = menu.findItem(R.id.email);
		setEmailMenuVisibility(emailInfoMenu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * The email item stays visible only when the ADDIDETAIL_EMAIL_THIS_INCIDENT setting exists and
	 * is shown on device.
	 */
	private void setEmailMenuVisibility(MenuItem item) {
		// email incident menu visibility
		AFieldSetting emailIncidentFieldSettings = fieldSettingsByType.get("ADDIDETAIL_EMAIL_THIS_INCIDENT");
		if (emailIncidentFieldSettings == null || !emailIncidentFieldSettings.isShowOnDevice()) {
			item.setVisible(false);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.email:
				showEmailDialog();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		CleanupHelper.cleanup();
	}

	/**
	 * This method will email incident
	 */
	private void showEmailDialog() {
		// Builds a new selection dialog on every call, with the previous picks pre-checked when
		// emailsSelected is set. On send, the picked addresses are joined with "," and no spaces,
		// so two contacts give "first,second"; the request is queued and a toast is shown. An
		// empty pick shows an alert and resets the selection state.
		try {
			emailSelectionDialog = new EntityListDialog(context);
			emailSelectionDialog.setDialogTitle(getString(R.string.label_select_emails));
			if (emailsSelected) {
				emailSelectionDialog.setItems(allEmails, selectedEmails);
			} else {
				emailSelectionDialog.setItemList(allEmails);
			}
			emailSelectionDialog.setPositiveButton(getString(R.string.label_btn_send), new EntitySelectionListener() {
				@Override
				public void onEntitiesSelected(Dialog dialog, ArrayList<Entity> list) {
					if (list.size() > 0) {
						emailsSelected = true;
						String emails = "";
						for (int i = 0; i < list.size(); i++) {
							AEmail emailObject = (AEmail) list.get(i);
							selectedEmails.add(emailObject);
							if (i == list.size() - 1) {
								emails = emails + emailObject.getEmail();
							} else {
								emails = emails + emailObject.getEmail() + ",";
							}
						}
						queueEmailRequest(emails);
						emailSelectionDialog.dismiss();
						showEmailToast();
					} else {
						showNoEmailSelectedAlert(emailSelectionDialog);
						emailsSelected = false;
						selectedEmails.clear();
					}
				}
			});
			emailSelectionDialog.setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			emailSelectionDialog.build();
			emailSelectionDialog.showDialog();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method will make a list of emails
	 */
	private ArrayList<AEmail> loadEmailContacts() {
		// Collects non-deleted contacts, and for logins other than admin only those marked
		// display_on_device=1. Rows with a null or empty email are skipped, and the name is
		// firstname and lastname joined by a space. Errors give whatever was collected so far.
		ArrayList<AEmail> emails = new ArrayList<>();
		try {
			Cursor emailCursor = null;
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			String query = "select * from contact where deleted=0";
			if (!TextUtils.equals(settings.getCurrentLoginType(), "admin")) {
				query = query + " and display_on_device=1";
			}
			emailCursor = db.rawQuery(query, null);
			// moveToFirst comes before the count check so the do-while starts reading at the first
			// row.
			emailCursor.moveToFirst();
			if (emailCursor.getCount() > 0) {
				do {
					if (emailCursor.getString(emailCursor.getColumnIndex("email")) != null
							&& emailCursor.getString(emailCursor.getColumnIndex("email")).length() > 0) {
						AEmail email = new AEmail();
						email.setEmail(emailCursor.getString(emailCursor.getColumnIndex("email")));
						email.setContact_name(emailCursor.getString(emailCursor.getColumnIndex("firstname")) + " "
								+ emailCursor.getString(emailCursor.getColumnIndex("lastname")));
						emails.add(email);
					}

				} while (emailCursor.moveToNext());
			}
			emailCursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		return emails;
	}

	/**
	 * this method will save the email request made by user to local DB and
	 * broadcast a request to send it
	 */
	private void queueEmailRequest(String emails) {
		try {
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			ContentValues values = new ContentValues();
			values.put("incident_id", incidentGuid);
			values.put("_inc_local_map_id", incidentId);
			values.put("email_id", emails);
			values.put("isSync", "1");
			long status = db.insert("email_incident", null, values);
			if (status > 0) {
				Intent startSync = new Intent();
				startSync.setAction("SEND_INCIDENT_EMAIL");
				context.sendBroadcast(startSync);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * this method will show appropriate toast to email request
	 */
	private void showEmailToast() {
		// The message only tells the user whether the email goes out now or later; the request was
		// queued in both cases.
		if (AppUtils.isNetworkConnected(context)) {
			Toast.makeText(context, getResources().getString(R.string.online_incident_email), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(context, getResources().getString(R.string.offline_incident_email), Toast.LENGTH_SHORT).show();
		}
		selectedEmails.clear();
	}

	/**
	 * "Back" reopens a new email dialog so the user can pick again, and "cancel" dismisses the
	 * selection dialog passed in.
	 */
	private void showNoEmailSelectedAlert(final EntityListDialog dialog) {
		try {
			new ConfirmDialog2(context, getString(R.string.label_btn_back), getString(R.string.cancel_btn), getResources().getString(R.string.select_atleast_one_email),
					0, new ConfirmDialog2.ConfirmListener() {
						@Override
						public void onPositive() {
							showEmailDialog();
						}

						@Override
						public void onNegative() {
							dialog.dismiss();
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (emailSelectionDialog != null) {
			emailSelectionDialog.dismiss();
		}

	}

	/**
	 * Invalidating the options menu makes the activity rebuild its menu without this fragment's
	 * email item; open dialogs are dismissed so they do not outlive the view.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().supportInvalidateOptionsMenu();

		 if (confirmDialog != null) {
		            confirmDialog.dismissIfShowing();
		     }
		
		 if (emailSelectionDialog != null) {
			 emailSelectionDialog.dismissDialog();
		     }
	}
	
	

	/**
	 * Missing arguments are only logged, leaving incidentId at 0; the notification flag is passed
	 * to setNetworkAvailable.
	 */
	private void readArguments() {
		try {
			Bundle args = getArguments();
			incidentId = args.getLong("incident_id", 0);
			setNetworkAvailable(args.getBoolean("incident_is_notification", false));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
