package com.zenrano.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrano.activities.ActTabletDashboard;
import com.zenrano.activities.AudioRecorder;
import com.zenrano.adapters.EntitySpinnerAdapter;
import com.zenrano.advancededitor.AdvancedEditorFragment;
import com.zenrano.callback.NavigationListener;
import com.zenrano.callbacks.ResultCallback;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.AEventMarker;
import com.zenrano.entity.ARequestAttachment;
import com.zenrano.entity.ARequestTrackerFieldSettingsEntity;
import com.zenrano.entity.ApplicationSettings;
import com.zenrano.entity.Entity;
import com.zenrano.entity.EntityRequestType;
import com.zenrano.entity.LocationEntity;
import com.zenrano.entity.SectionEntity;
import com.zenrano.helpers.AppHelper;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.items.ConfirmDialog;
import com.zenrano.items.ConfirmDialog2;
import com.zenrano.items.ImageOpener;
import com.zenrano.items.LoadingDialog;
import com.zenrano.items.TimePickerSpinner;
import com.zenrano.models.RequestFieldSettings;
import com.zenrano.models.request.Request;
import com.zenrano.models.request.RequestMedia;
import com.zenrano.services.ServiceRefreshTemplateData;
import com.zenrano.util.AppUtils;
import com.zenrano.util.MediaUtils;
import com.zenrano.util.VideoUploadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import org.apache.commons.lang3.SerializationUtils;

/**
 * This class provides user interface to user for creating new request.
 */
public class NewRequestFragment extends MediaAttachFragment implements View.OnClickListener, View.OnTouchListener,
		TimePickerSpinner.OnTimePickerListener {
	/**
	 * Inflated layout for the fragment. Every findViewById in bindViews goes through it, so
	 * setupScreen can only run after onCreateView has assigned it.
	 */
	private View rootView;
	/**
	 * Read from settings in onAttach and handed to the time picker in bindViews. Because onAttach
	 * precedes onCreateView, the picker gets the stored format before setCurrentTime fills it.
	 */
	private int timeFormat;
	/** Time picker to select time of the request */
	private TimePickerSpinner timePicker;
	/**
	 * Set to true by onTimeSet for a real hour and minute, and to false on reset or on the (-1,
	 * -1) pair. validateForm reads it together with selectedTime.
	 */
	private boolean timeSelected = false;
	/**
	 * True only while a marker whose id is not 0 is chosen in the event marker spinner; the
	 * placeholder with id 0 sets it back to false.
	 */
	private boolean eventMarkerSelected = false;
	/**
	 * The four flags start true, and each is cleared by its own spinner listener after that
	 * listener's first callback. While a flag is true, the listener first rebuilds formRequest and
	 * adopts it as the new baseline, so the first selection a spinner reports is not counted as a
	 * user change. The filter methods also read the opposite spinner's flag to decide whether to
	 * pick a single linked entry or open the dropdown.
	 */
	private boolean dropoffSectionInitialized = true;
	private boolean sectionInitialized = true;
	private boolean dropoffLocationInitialized = true;
	private boolean locationInitialized = true;

	/** Spinner to choose request type */
	private Spinner requestTypeSpinner;
	/** Spinner to choose location */
	private Spinner locationSpinner, sectionSpinner;
	/** Spinner for drop off location of the request */
	private Spinner dropoffLocationSpinner;
	/** Spinner for drop off section of the request */
	private Spinner dropoffSectionSpinner;
	/** Spinner to choose event marker of the request */
	private Spinner eventMarkerSpinner;

	/** EditText to enter request for whom */
	private EditText requestForWhomField;
	/** EditText to enter phone */
	private EditText phoneField;
	/** EditText to enter row */
	private EditText rowField;

	/**
	 * Pickup seat text. It is trimmed both when copied into formRequest and when written to the
	 * seat column.
	 */
	private EditText seatField;
	/** EditText to enter no of people */
	private EditText howManyField;
	/** EditText to enter drop off row */
	private EditText dropoffRowField;
	/** EditText to enter drop off seat */
	private EditText dropoffSeatField;
	/** request type adapter */
	private EntitySpinnerAdapter requestTypeAdapter;
	/** location spinner adapter */
	private EntitySpinnerAdapter locationAdapter;
	/** section spinner adapter */
	private EntitySpinnerAdapter sectionAdapter;
	/** drop off location spinner adapter */
	private EntitySpinnerAdapter dropoffLocationAdapter;
	/** drop off section spinner adapter */
	private EntitySpinnerAdapter dropoffSectionAdapter;
	/** event marker spinner adapter */
	private EntitySpinnerAdapter eventMarkerAdapter;
	/** time radio button */
	private RadioButton timeRadio;
	/** event marker radio button */
	private RadioButton eventMarkerRadio;
	/**
	 * Child fragment added in bindViews. Its getContent supplies the notes for isUnchanged,
	 * validateForm and saveRequest, and setContent restores the notes of a draft.
	 */
	private AdvancedEditorFragment advancedEditor;

	/**
	 * Label views whose text applyFieldSetting replaces with the configured caption, marked as
	 * required when the field is mandatory.
	 */
	private TextView notesLabel, dropoffLocationLabel, dropoffSectionLabel, dropoffRowLabel, dropoffSeatLabel,
			attachmentLabel, timeLabel, eventMarkerLabel;
	/**
	 * Row containers that applyFieldSetting hides when a field's setting says it should not show
	 * on the device. The time and event marker rows have no entry here, so they are never hidden.
	 */
	private LinearLayout attachmentsContainer, forWhomLayout, phoneLayout, pickupLocationLayout, pickupSectionLayout,
			rowLayout, seatLayout, howManyLayout, notesLayout, dropoffLocationLayout, dropoffSectionLayout,
			dropoffRowLayout, dropoffSeatLayout, attachmentLayout, requestTypeLayout;
	/**
	 * Pickup and request labels, relabelled in the same way as the drop-off labels above.
	 */
	private TextView requestTypeLabel, forWhomLabel, phoneLabel, pickupLocationLabel, pickupSectionLabel, rowLabel,
			seatLabel, howManyLabel;
	/** String any time, selected as request time */
	private String selectedTime = null;
	/** Hold the id of request which is being drafted */
	private Long draftRequestId = (long) 0;

	/** array list containing all locations entities */
	private ArrayList<Entity> locations = new ArrayList<Entity>();
	/** array list containing linked locations entities with selected section */
	private ArrayList<Entity> linkedLocations = new ArrayList<Entity>();

	/** array list containing all section entities */
	private ArrayList<Entity> sections = new ArrayList<Entity>();
	/** array list containing linked sections of selected location */
	private ArrayList<Entity> linkedSections = new ArrayList<Entity>();

	/** array list containing all drop off section entities */
	private ArrayList<Entity> dropoffSections = new ArrayList<Entity>();
	/** array list containing linked drop off sections of selected location */
	private ArrayList<Entity> linkedDropoffSections = new ArrayList<Entity>();

	/** array list containing all location entities for drop off location */
	private ArrayList<Entity> dropoffLocations = new ArrayList<Entity>();
	/** array list containing selected location entities for drop off location */
	private ArrayList<Entity> linkedDropoffLocations = new ArrayList<Entity>();

	/** array list of request type for departments */
	private ArrayList<Entity> requestTypes = new ArrayList<Entity>();
	/** array list of event marker */
	private ArrayList<Entity> eventMarkers = new ArrayList<Entity>();

	/** array list of attachments entity objects */
	private ArrayList<ARequestAttachment> attachments = new ArrayList<ARequestAttachment>();

	/**
	 * Starts as an empty SectionEntity rather than null, so the getId calls in saveRequest and
	 * validateForm have an object to read before the section listener has run.
	 */
	private SectionEntity selectedSection = new SectionEntity();
	/**
	 * Same pattern as selectedSection. The spinner listeners replace these objects with the entity
	 * at the chosen position, which may be a placeholder with id "-1".
	 */
	protected LocationEntity selectedLocation = new LocationEntity();
	protected SectionEntity selectedDropoffSection = new SectionEntity();
	protected LocationEntity selectedDropoffLocation = new LocationEntity();
	/**
	 * Null means no marker is chosen. The marker listener sets it back to null when the
	 * placeholder (id 0) is selected.
	 */
	protected AEventMarker selectedEventMarker = null;

	/**
	 * Set by the request type listener or, when a draft is loaded, by selectRequestType. While it
	 * is null, saveRequest leaves the four request type and department columns out of the row.
	 */
	private EntityRequestType selectedRequestType;

	/**
	 * Baseline for change detection. After the first callback of each spinner, and after each
	 * draft save, it is replaced by a clone of the freshly rebuilt formRequest; setCurrentTime and
	 * loadRequestData also write the requested time and marker id into it directly.
	 */
	private Request originalRequest = new Request();
	/**
	 * Starts as the result of SerializationUtils.clone on originalRequest. isUnchanged rebuilds it
	 * the same way on every call, so the two objects are only compared, never edited by hand
	 * between checks.
	 */
	private Request formRequest = SerializationUtils.clone(originalRequest);

	/** Field settings */
	private HashMap<String, ARequestTrackerFieldSettingsEntity> fieldSettings;

	/**
	 * Caption from the WHAT_REQ_TYPE setting, read in onAttach. When it is empty, loadRequestTypes
	 * labels its placeholder with the default resource text instead.
	 */
	private String requestTypeCaption = "";

	/**
	 * Caption from WHEN_EVT_MKR, used by loadEventMarkers for the placeholder text in the same
	 * way.
	 */
	private String eventMarkerCaption = "";

	/**
	 * Captions for the pickup location, section and drop-off location placeholders. loadLocations
	 * and loadSections prefix them with the select_label string when they are not empty.
	 */
	private String pickupLocationCaption = "";
	private String sectionCaption = "";
	private String dropoffLocationCaption = "";

	/**
	 * Shown while ServiceRefreshTemplateData runs, and dismissed by templateUpdateReceiver when
	 * the refresh broadcast arrives.
	 */
	private LoadingDialog refreshDialog;

	/**
	 * Spinner listeners need both the loaded data and the bound adapters. Whichever of
	 * onViewCreated and LoadDataTask.onPostExecute finishes second sees the other flag set and
	 * calls setSpinnerListeners.
	 */
	private boolean dataLoaded, viewCreated;
	/**
	 * Taken from a loaded draft's person_reporting column, or built by getDefaultPersonReporting
	 * for a new request. It is written unchanged into every saved row.
	 */
	private String personReporting = "";
	/**
	 * The draft's createdby_id, or the device id from settings for a new request.
	 */
	private String createdById = "";
	/**
	 * Kept so onConnectionChanged can dismiss an open prompt before it saves the draft on its own.
	 */
	private ConfirmDialog saveDraftDialog;
	/**
	 * Read once in onAttach and written to the show_in_request_queue column on every save.
	 */
	private int showInRequestQueue;
	/**
	 * Dismissed, when showing, by loadRequestData, onDestroyView and onDestroy.
	 */
	private LoadingDialog loadingDialog;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The context is stored first because later code, including the filter methods and
		// LoadDataTask, builds adapters and dialogs from this field.
		this.context = activity;
		// The settings map may be null, and the block below reads captions only when it is not.
		// Absent keys leave their caption as an empty string, and the placeholders then fall back
		// to default resource text.
		fieldSettings = new RequestFieldSettings().getFieldSettings();
		if (fieldSettings != null) {
			if (fieldSettings.containsKey("WHAT_REQ_TYPE")) {
				requestTypeCaption = fieldSettings.get("WHAT_REQ_TYPE").getDisplayableLable();
			}
			if (fieldSettings.containsKey("WHEN_EVT_MKR")) {
				eventMarkerCaption = fieldSettings.get("WHEN_EVT_MKR").getDisplayableLable();
			}
			if (fieldSettings.containsKey("WHERE_PICK_UP_LOC")) {
				pickupLocationCaption = fieldSettings.get("WHERE_PICK_UP_LOC").getDisplayableLable();
			}
			if (fieldSettings.containsKey("WHERE_DROP_OFF_LOC")) {
				dropoffLocationCaption = fieldSettings.get("WHERE_DROP_OFF_LOC")
						.getDisplayableLable();
			}
			if (fieldSettings.containsKey("WHERE_SECTION")) {
				sectionCaption = fieldSettings.get("WHERE_SECTION").getDisplayableLable();
			}
		}
		// Runs after the captions are known. If any template table is empty, the refresh it starts
		// ends in templateUpdateReceiver, which reloads the lists with these captions.
		checkTemplateUpdates();
		// Both values are read from the inherited settings object once per attach, so a change
		// made to them later is only seen after the fragment is attached again.
		showInRequestQueue = settings.getRequestQueueSetting();
		timeFormat = settings.getTimeFormat();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Request types and event markers are loaded here on the main thread. Their lists are
		// therefore filled before onViewCreated wraps the same lists in adapters.
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		loadRequestTypes();
		loadEventMarkers();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated without a parent. setupScreen then binds views and applies field
		// settings synchronously, before any data has been loaded.
		rootView = View.inflate(getActivity(), R.layout.act_new_request, null);
		setupScreen();
		// doInBackground only fills the location and section lists. All view work happens in
		// onPostExecute on the main thread, after this method and onViewCreated have run.
		new LoadDataTask().execute();

		return rootView;
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The location and section adapters start with empty lists, since LoadDataTask fills the
		// real lists in the background. They are replaced by new adapters when loading ends.
		eventMarkerAdapter = new EntitySpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item,
				eventMarkers);

		// The request type adapter wraps the list filled in onCreate, so its items are present at
		// once. templateUpdateReceiver may later replace it with a new adapter over the reloaded
		// list.
		requestTypeAdapter = new EntitySpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, requestTypes);

		locationAdapter = new EntitySpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item,
				new ArrayList<Entity>());

		sectionAdapter = new EntitySpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item,
				new ArrayList<Entity>());

		dropoffLocationAdapter = new EntitySpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item,
				new ArrayList<Entity>());

		dropoffSectionAdapter = new EntitySpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item,
				new ArrayList<Entity>());

		// The adapter must be set before the setSelection(0) calls below, since a selection only
		// has meaning against a spinner's adapter.
		eventMarkerSpinner.setAdapter(eventMarkerAdapter);

		/** event marker spinner is disabled by default */
		eventMarkerSpinner.setEnabled(false);
		// Position 0 in both lists is a placeholder, id -1 for request types and id 0 for markers,
		// so the form starts with nothing chosen.
		requestTypeSpinner.setAdapter(requestTypeAdapter);
		requestTypeSpinner.setSelection(0);
		eventMarkerSpinner.setSelection(0);
		locationSpinner.setAdapter(locationAdapter);
		sectionSpinner.setAdapter(sectionAdapter);
		dropoffLocationSpinner.setAdapter(dropoffLocationAdapter);
		dropoffSectionSpinner.setAdapter(dropoffSectionAdapter);
		// viewCreated is set only after every adapter is installed. If LoadDataTask already
		// finished, the listeners attach now; otherwise onPostExecute attaches them.
		viewCreated = true;
		if (dataLoaded) {
			setSpinnerListeners();
		}
	}

	/**
	 * Setup the UI elements of activity.
	 */
	private void setupScreen() {
		try {
			// Any exception stops the remaining steps: if bindViews throws, applyFieldSettings is
			// skipped, and the error is only printed.
			setTitleText(getResources().getString(R.string.act_title_new_request));
			notifyDashboard(R.id.linearLayoutTabletNavigationNewRequest);
			bindViews();
			applyFieldSettings();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setSpinnerListeners() {
		// Each listener reads from the adapter field, not from the parent view. Any code that
		// replaces an adapter field must therefore also pass the new adapter to the spinner, as
		// the filter methods and setLocationAdapters do.
		requestTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Every entry in requestTypes is an EntityRequestType, the placeholder included.
				// After the first callback selectedRequestType is non-null, but its id may be -1.
				selectedRequestType = (EntityRequestType) requestTypeAdapter.getItem(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		/*
		 * Select the event marker from spinner; a selected event marker clears the requested time.
		 */
		eventMarkerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Every entry in eventMarkers is an AEventMarker. Id 0 is only the placeholder
				// added by loadEventMarkers, so choosing it counts as no marker.
				selectedEventMarker = (AEventMarker) eventMarkerAdapter.getItem(position);
				if (selectedEventMarker.getId() == 0) {
					selectedEventMarker = null;
					eventMarkerSelected = false;
				} else {
					eventMarkerSelected = true;
					// A real marker's id goes into formRequest, and both objects get an empty
					// requested time. The next isUnchanged clones from this adjusted baseline.
					formRequest.setEventMarkerId(String.valueOf(selectedEventMarker.getId()));
					/**
					 * if event marker is selected then set to formRequest. Field requestedTime should be blank
					 */
					originalRequest.setRequestedTime("");
					formRequest.setRequestedTime("");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		/*
		 * Select a location from spinner and filter the sections linked with it.
		 */
		locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// The item comes from locationAdapter because the spinner may show a filtered or
				// full list, depending on the last adapter installed.
				selectedLocation = (LocationEntity) locationAdapter.getItem(position);
				// On the first callback the form is rebuilt from the views and taken as the new
				// baseline. When a draft is being restored, its loaded values therefore become the
				// unchanged state.
				if (locationInitialized) {
					isUnchanged();
					// The baseline becomes the result of SerializationUtils.clone on formRequest,
					// after isUnchanged has just rebuilt formRequest from the current views.
					originalRequest = SerializationUtils.clone(formRequest);
				}

				// An entry counts as Show all only when its id is "-1" and its text equals the
				// entity_label_show_all string; the placeholder from loadLocations also has id
				// "-1" but different text. Choosing Show all swaps back to the full list and
				// reopens the dropdown.
				if (selectedLocation.getId().equalsIgnoreCase("-1")
						&& selectedLocation.getLocation().equalsIgnoreCase(
								getResources().getString(R.string.entity_label_show_all))) {
					locationAdapter = new EntitySpinnerAdapter(context, android.R.layout.simple_spinner_item,
							locations);

					locationSpinner.setAdapter(locationAdapter);
					locationSpinner.performClick();
				} else if (!selectedLocation.getId().equalsIgnoreCase("-1")
						&& ((SectionEntity) sectionSpinner.getSelectedItem()).getId().equalsIgnoreCase("-1")) {
					filterLinkedSections(selectedLocation);
				}
				// Cleared after the first callback, so later selections are treated as user
				// changes and filterLinkedLocations may act on them.
				locationInitialized = false;

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		/*
		 * Select a section from spinner and filter the locations linked with it.
		 */
		sectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// Mirror of the location listener: the first callback sets the baseline, Show all
				// restores the full section list, and a real section narrows the locations while
				// no location is chosen.
				selectedSection = (SectionEntity) sectionAdapter.getItem(position);
				if (sectionInitialized) {
					isUnchanged();
					originalRequest = SerializationUtils.clone(formRequest);
				}

				if (selectedSection.getId().equalsIgnoreCase("-1")
						&& selectedSection.getSection_name().equalsIgnoreCase(
								getResources().getString(R.string.entity_label_show_all))) {
					sectionAdapter = new EntitySpinnerAdapter(context, android.R.layout.simple_spinner_item, sections);
					sectionSpinner.setAdapter(sectionAdapter);
					sectionSpinner.performClick();
				} else if (!selectedSection.getId().equalsIgnoreCase("-1")
						&& ((LocationEntity) locationSpinner.getSelectedItem()).getId().equalsIgnoreCase("-1")) {
					// filterLinkedLocations auto-selects a single linked location only when
					// sectionInitialized is false. That flag is cleared just after this call, so
					// the first callback never auto-selects.
					filterLinkedLocations(selectedSection);
				}
				sectionInitialized = false;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		/*
		 * Select a drop off location from spinner and filter the drop off sections linked with it.
		 */
		dropoffLocationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// Drop-off version of the pickup location listener. It works on its own lists and
				// flag, so a pickup choice never narrows the drop-off spinners.
				selectedDropoffLocation = (LocationEntity) dropoffLocationAdapter.getItem(position);
				if (dropoffLocationInitialized) {
					isUnchanged();
					originalRequest = SerializationUtils.clone(formRequest);
				}

				if (selectedDropoffLocation.getId().equalsIgnoreCase("-1")
						&& selectedDropoffLocation.getLocation().equalsIgnoreCase(
								getResources().getString(R.string.entity_label_show_all))) {
					dropoffLocationAdapter = new EntitySpinnerAdapter(context, android.R.layout.simple_spinner_item,
							dropoffLocations);

					dropoffLocationSpinner.setAdapter(dropoffLocationAdapter);
					dropoffLocationSpinner.performClick();
				} else if (!selectedDropoffLocation.getId().equalsIgnoreCase("-1")
						&& ((SectionEntity) dropoffSectionSpinner.getSelectedItem()).getId().equalsIgnoreCase("-1")) {
					// Narrows drop-off sections only while the drop-off section spinner shows an
					// entry with id "-1".
					filterLinkedDropoffSections(selectedDropoffLocation);
				}
				dropoffLocationInitialized = false;

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		/*
		 * Select a drop off section from spinner and filter the drop off locations linked with it.
		 */
		dropoffSectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Drop-off version of the section listener, with the same baseline, Show all and
				// narrowing steps.
				selectedDropoffSection = (SectionEntity) dropoffSectionAdapter.getItem(position);
				if (dropoffSectionInitialized) {
					isUnchanged();
					originalRequest = (SerializationUtils.clone(formRequest));
				}

				if (selectedDropoffSection.getId().equalsIgnoreCase("-1")
						&& selectedDropoffSection.getSection_name().equalsIgnoreCase(
								getResources().getString(R.string.entity_label_show_all))) {
					dropoffSectionAdapter = new EntitySpinnerAdapter(context, android.R.layout.simple_spinner_item,
							dropoffSections);

					dropoffSectionSpinner.setAdapter(dropoffSectionAdapter);
					dropoffSectionSpinner.performClick();
				} else if (!selectedDropoffSection.getId().equalsIgnoreCase("-1")
						&& ((LocationEntity) dropoffLocationSpinner.getSelectedItem()).getId().equalsIgnoreCase("-1")) {
					filterLinkedDropoffLocations(selectedDropoffSection);
				}
				dropoffSectionInitialized = false;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				if (!dropoffSectionInitialized) {
					dropoffSectionInitialized = false;
				}
			}

		});

	}

	private void applyFieldSettings() {

		// One call per configurable field. WHERE_SECTION, WHERE_ROW and WHERE_SEAT each drive both
		// the pickup and the drop-off row, so one setting hides or relabels both.
		applyFieldSetting("WHAT_REQ_TYPE", requestTypeLayout, requestTypeLabel);
		applyFieldSetting("WHAT_PHONE", phoneLayout, phoneLabel);
		applyFieldSetting("WHERE_PICK_UP_LOC", pickupLocationLayout, pickupLocationLabel);
		applyFieldSetting("WHERE_SECTION", pickupSectionLayout, pickupSectionLabel);
		applyFieldSetting("WHERE_ROW", rowLayout, rowLabel);
		applyFieldSetting("WHERE_SEAT", seatLayout, seatLabel);
		applyFieldSetting("WHAT_HOW_MANY", howManyLayout, howManyLabel);
		applyFieldSetting("ADD_DETAIL_NOTES", notesLayout, notesLabel);
		applyFieldSetting("WHERE_DROP_OFF_LOC", dropoffLocationLayout, dropoffLocationLabel);
		applyFieldSetting("WHERE_SECTION", dropoffSectionLayout, dropoffSectionLabel);
		applyFieldSetting("WHERE_ROW", dropoffRowLayout, dropoffRowLabel);
		applyFieldSetting("WHERE_SEAT", dropoffSeatLayout, dropoffSeatLabel);
		applyFieldSetting("ADD_DETAIL_ATTACHMT", attachmentLayout, attachmentLabel);
		applyFieldSetting("WHAT_REQ_BY", forWhomLayout, forWhomLabel);
		// The time and event marker rows pass a null layout. Only their labels change, and a false
		// show-on-device setting still relabels them instead of hiding them.
		applyFieldSetting("WHEN_REQ_TIME", null, timeLabel);
		applyFieldSetting("WHEN_EVT_MKR", null, eventMarkerLabel);
	}

	private void applyFieldSetting(String fieldKey, LinearLayout layout, TextView labelView) {
		// A key that is absent, or a null map, leaves the row visible with the label text from the
		// layout file.
		if (fieldSettings != null && fieldSettings.containsKey(fieldKey)) {

			ARequestTrackerFieldSettingsEntity entity = fieldSettings.get(fieldKey);
			// A hidden field keeps its layout label text. For a shown field, or a null layout, the
			// label becomes the displayable caption, marked as required when the setting is
			// mandatory.
			if (!entity.getShow_on_device() && layout != null) {
				layout.setVisibility(View.GONE);
			} else {
				labelView.setText(formatLabel(entity.getDisplayableLable(), entity.getIs_mandatory()));
			}
		}
	}

	private CharSequence formatLabel(String label, boolean isMandatory) {
		if (isMandatory) {
			// A mandatory label is turned into HTML by AppUtils.appendRequiredMarker and then
			// rendered as styled text.
			return Html.fromHtml(AppUtils.appendRequiredMarker(label));
		} else {
			// Non-mandatory labels are returned as the plain caption, with no HTML rendering.
			return label;
		}
	}

	private void checkTemplateUpdates() {
		// Each check looks at one local table. If any of the four is empty, a single template
		// refresh starts; if all have rows, nothing happens.
		boolean refreshDepartments = AppUtils.isTableEmpty("department");
		boolean refreshRequestTypes = AppUtils.isTableEmpty("request_types");
		boolean refreshLocations = AppUtils.isTableEmpty("locationTable");
		boolean refreshSections = AppUtils.isTableEmpty("section");

		if (refreshDepartments || refreshRequestTypes || refreshLocations || refreshSections) {
			refreshTemplateData();
		}
	}

	private void bindViews() {
		// Only views are looked up here. Spinner listeners are attached later by
		// setSpinnerListeners, once data is loaded.
		requestTypeLayout = (LinearLayout) rootView.findViewById(R.id.layRequestType);

		forWhomLayout = (LinearLayout) rootView.findViewById(R.id.layForWhome);
		phoneLayout = (LinearLayout) rootView.findViewById(R.id.layPhoneNumber);
		pickupLocationLayout = (LinearLayout) rootView.findViewById(R.id.layLocation);
		pickupSectionLayout = (LinearLayout) rootView.findViewById(R.id.laySection);
		rowLayout = (LinearLayout) rootView.findViewById(R.id.layRow);
		seatLayout = (LinearLayout) rootView.findViewById(R.id.laySeat);
		howManyLayout = (LinearLayout) rootView.findViewById(R.id.layHowMany);
		notesLayout = (LinearLayout) rootView.findViewById(R.id.layNotes);
		dropoffLocationLayout = (LinearLayout) rootView.findViewById(R.id.layDlocations);
		dropoffSectionLayout = (LinearLayout) rootView.findViewById(R.id.layDSections);
		dropoffRowLayout = (LinearLayout) rootView.findViewById(R.id.layDrow);
		dropoffSeatLayout = (LinearLayout) rootView.findViewById(R.id.layDSeat);
		attachmentLayout = (LinearLayout) rootView.findViewById(R.id.layAttachement);

		requestTypeLabel = (TextView) rootView.findViewById(R.id.txtRequestTypeCRT);
		forWhomLabel = (TextView) rootView.findViewById(R.id.txtForWhomCRT);
		phoneLabel = (TextView) rootView.findViewById(R.id.txtPhoneCRT);
		pickupLocationLabel = (TextView) rootView.findViewById(R.id.txtPLocationCRT);
		pickupSectionLabel = (TextView) rootView.findViewById(R.id.txtPSectionCRT);
		rowLabel = (TextView) rootView.findViewById(R.id.txtPRowCRT);
		seatLabel = (TextView) rootView.findViewById(R.id.txtPSeatCRT);
		howManyLabel = (TextView) rootView.findViewById(R.id.txtHowManyCRT);
		notesLabel = (TextView) rootView.findViewById(R.id.txtNotesCRT);
		dropoffLocationLabel = (TextView) rootView.findViewById(R.id.txtDLocationCRT);
		dropoffSectionLabel = (TextView) rootView.findViewById(R.id.txtDSectionCRT);
		dropoffRowLabel = (TextView) rootView.findViewById(R.id.txtDrowCRT);
		dropoffSeatLabel = (TextView) rootView.findViewById(R.id.txtDSeatCRT);
		attachmentLabel = (TextView) rootView.findViewById(R.id.txtAttachmentCRT);
		timeLabel = (TextView) rootView.findViewById(R.id.txtvwTime);
		eventMarkerLabel = (TextView) rootView.findViewById(R.id.txtvwEventMarker);

		/*
		 * Request type drop down.
		 */
		requestTypeSpinner = (Spinner) rootView.findViewById(R.id.spnRequestTypeNewRequest);

		/*
		 * Location drop down.
		 */
		locationSpinner = (Spinner) rootView.findViewById(R.id.spnLocationNewRequest);

		/*
		 * Section drop down.
		 */
		sectionSpinner = (Spinner) rootView.findViewById(R.id.spnSectionNewRequest);

		/*
		 * Drop off location drop down.
		 */
		dropoffLocationSpinner = (Spinner) rootView.findViewById(R.id.spnDropoffLocationNewRequest);

		/*
		 * Drop off section drop down
		 */
		dropoffSectionSpinner = (Spinner) rootView.findViewById(R.id.spnDropoffSectionNewRequest);

		/*
		 * Request will be saved with time.
		 */
		timeRadio = (RadioButton) rootView.findViewById(R.id.radBtnTime);
		// A new request starts in time mode, with the marker radio unchecked below.
		// loadRequestData may switch a draft to marker mode.
		timeRadio.setChecked(true);

		/*
		 * Set click listener for time radio
		 */
		timeRadio.setOnClickListener(this);

		/*
		 * Request will be saved with event marker.
		 */
		eventMarkerRadio = (RadioButton) rootView.findViewById(R.id.radBtnMarker);
		eventMarkerRadio.setChecked(false);

		/*
		 * set click listener for event marker radio button
		 */
		eventMarkerRadio.setOnClickListener(this);

		/*
		 * Time picker to set the time for creating new request.
		 */
		timePicker = (TimePickerSpinner) rootView.findViewById(R.id.timePicker);
		timePicker.setOnTimePickerListener(this);
		// The format must be set before setCurrentTime so the picker shows the current time in the
		// configured style.
		timePicker.setTimeFormat(timeFormat);
		// Writes the current time into both Request objects and marker id 0 into the baseline. A
		// fresh form in time mode therefore compares as unchanged.
		setCurrentTime();

		/*
		 * Event marker spinner to select event marker.
		 */
		eventMarkerSpinner = (Spinner) rootView.findViewById(R.id.spinnerEventMarker);
		dropoffSectionSpinner.setPrompt("Section");

		/*
		 * Field to enter request for whom
		 */
		requestForWhomField = (EditText) rootView.findViewById(R.id.edtFromWhomNewRequest);
		// Each text field is made focusable on touch; see enableTouchFocus.
		enableTouchFocus(requestForWhomField);

		/*
		 * Field to enter phone number.
		 */
		phoneField = (EditText) rootView.findViewById(R.id.edtPhoneNewRequest);
		enableTouchFocus(phoneField);

		/*
		 * Field to enter row.
		 */
		rowField = (EditText) rootView.findViewById(R.id.edtRowNewRequest);
		enableTouchFocus(rowField);

		seatField = (EditText) rootView.findViewById(R.id.edtSeatNewRequest);
		enableTouchFocus(seatField);

		/*
		 * Field to enter how many people.
		 */
		howManyField = (EditText) rootView.findViewById(R.id.edtHowManyNewRequest);
		enableTouchFocus(howManyField);

		/*
		 * Field to enter drop off row of request.
		 */
		dropoffRowField = (EditText) rootView.findViewById(R.id.edtDropoffRow);
		enableTouchFocus(dropoffRowField);

		/*
		 * Field to enter drop off seat of request.
		 */
		dropoffSeatField = (EditText) rootView.findViewById(R.id.edtDropoffSeat);
		enableTouchFocus(dropoffSeatField);

		// The editor is added through the child fragment manager, so it is tied to this fragment's
		// lifetime. commit is asynchronous, so the transaction runs after bindViews returns.
		advancedEditor = AdvancedEditorFragment.newInstance(false);
		getChildFragmentManager().beginTransaction().add(R.id.advanced_editor_frag_request, advancedEditor)
				.commit();

		// Container for attachment thumbnails. addAttachmentView appends to it in step with the
		// attachments list.
		attachmentsContainer = (LinearLayout) rootView.findViewById(R.id.requestAttachLayout);
		// The fragment's onTouch hides the soft keyboard when this spinner is touched.
		requestTypeSpinner.setOnTouchListener(this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateOptionsMenu(android.view.Menu, android.view.MenuInflater)
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// The menu is inflated first. Items are then hidden by settings: image and video when
		// their permission is 0 or media is disabled, audio only when its own permission is 0.
		inflater.inflate(R.menu.media_menu, menu);
		try {
			if (settings.getImagePermission() == 0 || !settings.isMediaEnabled()) {
				menu.findItem(R.id.image).setVisible(false);
			}
			if (settings.getAudioPermission() == 0) {
				menu.findItem(R.id.audio).setVisible(false);
			}
			if (settings.getVideoPermission() == 0 || !settings.isMediaEnabled()) {
				menu.findItem(R.id.video).setVisible(false);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		try {
			switch (item.getItemId()) {
			// Save submits only after validateForm passes. saveRequest(0) stores the row as a
			// non-draft and leaves the screen.
			case R.id.save:
				if (validateForm()) {
					new AppUtils().getAndroidId(getActivity());
					saveRequest(0);
				}
				break;
			case R.id.image:
				showImageChoiceDialog(getActivity());
				break;
			case R.id.audio:
				// The returned path is stored so onActivityResult's audio branch can build an
				// attachment from it.
				capturedFilePath = recordAudio(getActivity());
				break;
			case R.id.video:
				showVideoChoiceDialog(getActivity());
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The superclass result is returned for every item, including the ones handled here.
		return super.onOptionsItemSelected(item);
	}

	public void saveIfModified(int isDraft) {
		// When the form matches the baseline nothing is written. Otherwise the isDraft value is
		// passed through unchanged to saveRequest.
		if (isUnchanged()) {
			// nothing changed.
		} else {
			saveRequest(isDraft);
		}
	}

	/**
	 * Rebuilds formRequest from originalRequest through SerializationUtils.clone and then
	 * overwrites it with what the views hold now. Any field not set below keeps the baseline
	 * value, so it can never make the form look changed. The result is true only when
	 * originalRequest.equals(formRequest). If the fragment is not added, no views are read and the
	 * existing formRequest is compared as it stands.
	 */
	public boolean isUnchanged() {
		try {
			if (isAdded()) {
				// The form starts from a fresh clone of the baseline on each call, so values left
				// from an earlier call cannot carry over.
				formRequest = SerializationUtils.clone(originalRequest);
				// get values from views
				/*
				 * If request type is not empty then set request type
				 */
				if (selectedRequestType != null && selectedRequestType.getRequest_type_id() != -1) {
					formRequest.setRequestType(selectedRequestType.getRequest_type());
				}

				/*
				 * Set pickup location name
				 */
				if (selectedLocation != null && !TextUtils.equals(selectedLocation.getId(), "-1")) {
					formRequest.setLocation(selectedLocation.getLocation());
				} else {
					formRequest.setLocation("");
				}

				/*
				 * Set section name
				 */
				if (selectedSection != null && !TextUtils.equals(selectedSection.getId(), "-1")) {
					formRequest.setSection(selectedSection.getSection_name());
				} else {
					formRequest.setSection("");
				}

				/*
				 * Set drop off location name
				 */
				if (selectedDropoffLocation != null && !TextUtils.equals(selectedDropoffLocation.getId(), "-1")) {
					formRequest.setDropoffLocation(selectedDropoffLocation.getLocation());
				} else {
					formRequest.setDropoffLocation("");
				}

				/*
				 * Set drop off section name
				 */
				if (selectedDropoffSection != null && !TextUtils.equals(selectedDropoffSection.getId(), "-1")) {
					formRequest.setDropoffSection(selectedDropoffSection.getSection_name());
				} else {
					formRequest.setDropoffSection("");
				}

				/*
				 * Set row and seat
				 */
				formRequest.setRow(rowField.getText().toString().trim());
				formRequest.setSeat(seatField.getText().toString().trim());
				/*
				 * set the request for whom
				 */
				formRequest.setRequestForWhom(requestForWhomField.getText().toString().trim());
				/*
				 * set the phone number to create a request
				 */
				formRequest.setPhoneNo(phoneField.getText().toString());

				/*
				 * Set the name of the department the request is assigned to.
				 */
				if (selectedRequestType != null && selectedRequestType.getRequest_type_id() != -1) {
					formRequest.setDeptAssignedTo(selectedRequestType.getDepartment_name());
				}

				/*
				 * set the detailed information about request.
				 */
				formRequest.setNotes(advancedEditor.getContent());

				/*
				 * Set the How many people are there for request.
				 */
				formRequest.setHowMany(howManyField.getText().toString().trim());

				/*
				 * Set drop off row
				 */
				formRequest.setDropoffRow(dropoffRowField.getText().toString().trim());

				/*
				 * Set drop off seat
				 */
				formRequest.setDropoffSeat(dropoffSeatField.getText().toString().trim());

				/*
				 * If time is selected then set the requested time.
				 */
				if (timeRadio.isChecked() && selectedTime != null) {
					formRequest.setRequestedTime(AppUtils.formatTodayTime(timePicker.getHour(), timePicker.getMinute()));
					/*
					 * if time is selected then event marker id is 0.
					 */
					formRequest.setEventMarkerId(String.valueOf(0));
				}

				/*
				 * If event marker is selected then it will set event marker.
				 */
				if (eventMarkerRadio.isChecked() && selectedEventMarker != null) {
					/*
					 * If event marker is selected then time will be empty.
					 */
					formRequest.setRequestedTime("");
					formRequest.setEventMarkerId(String.valueOf(selectedEventMarker.getId()));
				}

				// Media is replaced only when attachments exist. With an empty list the baseline's
				// media stays, so deleting every attachment alone does not change the result.
				if (attachments != null && attachments.size() > 0) {
					/*
					 * Holds the list of attachment objects (containing attachment name and absolute path)
					 */
					List<RequestMedia> mediaList = new ArrayList<>();
					for (ARequestAttachment attachment : attachments) {
						RequestMedia media = new RequestMedia();
						media.setAttachmentOriginalName(attachment.getName());
						media.setAttachment(attachment.getPath());
						media.setAttachmentType(attachment.getType());
						mediaList.add(media);
					}
					formRequest.setMedia(mediaList);
				}
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		// The result rests on Request.equals. If an exception was printed above, the partly
		// rebuilt form is still compared.
		return (originalRequest.equals(formRequest));
	}

	public void saveRequest(int isDraft) {
		/*
		 * Collect the values of the request.
		 */
		ContentValues createNewRequestContentValues = new ContentValues();
		SQLiteDatabase database = null;
		// is_draft is stored as the text "0" or "1", and is_new_draft repeats that choice below.
		createNewRequestContentValues.put("is_draft", String.valueOf(isDraft));

		if (isDraft == 1) {
			createNewRequestContentValues.put("is_new_draft", "1");
		} else {
			createNewRequestContentValues.put("is_new_draft", "0");
		}

		/*
		 * Put account id , which is logged in currently, to show and save data according to the logged in account.
		 */
		createNewRequestContentValues.put("account_id", settings.getStadiumId());

		/*
		 * If request type is not empty then set request type
		 */
		if (selectedRequestType != null) {
			createNewRequestContentValues.put("request", selectedRequestType.getRequest_type());
			createNewRequestContentValues.put("request_type_id", selectedRequestType.getRequest_type_id());
			createNewRequestContentValues.put("department_assigned_id", selectedRequestType.getDepartment_id());
			createNewRequestContentValues.put("department_assigned_name ", selectedRequestType.getDepartment_name());
		}

		/*
		 * Set current facility id to show data related to the selected facility when user was logged in.
		 */
		createNewRequestContentValues.put("facility_id", settings.getFacilityId());

		/*
		 * Set current Event id to show data related to the selected event when user was logged in.
		 */
		createNewRequestContentValues.put("event_id", settings.getEventId());

		/*
		 * Mark the request as created from the device
		 */
		createNewRequestContentValues.put("created_from", "DEVICE");

		createNewRequestContentValues.put("createdby_id", createdById);

		/*
		 * Set pickup location id and name
		 */
		if (!TextUtils.equals(selectedLocation.getId(), "-1")) {
			createNewRequestContentValues.put("location_id", selectedLocation.getId());// Location Id
			createNewRequestContentValues.put("location", selectedLocation.getLocation());
		} else {
			createNewRequestContentValues.put("location_id", 0);// Location Id
			createNewRequestContentValues.put("location", "");
		}

		/*
		 * Set section id and name
		 */
		if (!TextUtils.equals(selectedSection.getId(), "-1")) {
			createNewRequestContentValues.put("sectionId", selectedSection.getId());
			createNewRequestContentValues.put("section", selectedSection.getSection_name());
		} else {
			createNewRequestContentValues.put("sectionId", "");
			createNewRequestContentValues.put("section", "");
		}

		/*
		 * Set drop off location id and name
		 */
		if (!TextUtils.equals(selectedDropoffLocation.getId(), "-1")) {
			createNewRequestContentValues.put("drop_off_location_id", selectedDropoffLocation.getId());
			createNewRequestContentValues.put("drop_off_location_name", selectedDropoffLocation.getLocation());
		} else {
			createNewRequestContentValues.put("drop_off_location_id", 0);
			createNewRequestContentValues.put("drop_off_location_name", "");
		}

		/*
		 * Set drop off section id and name
		 */
		if (!TextUtils.equals(selectedDropoffSection.getId(), "-1")) {
			createNewRequestContentValues.put("drop_off_section_id", selectedDropoffSection.getId());
			createNewRequestContentValues.put("drop_off_section_name", selectedDropoffSection.getSection_name());
		} else {
			createNewRequestContentValues.put("drop_off_section_id", 0);
			createNewRequestContentValues.put("drop_off_section_name", "");
		}
		/*
		 * set row, seat, status and the other details
		 */
		createNewRequestContentValues.put("row", rowField.getText().toString().trim());
		createNewRequestContentValues.put("seat", seatField.getText().toString().trim());
		createNewRequestContentValues.put("status_id", 0);
		createNewRequestContentValues.put("status", "New");
		createNewRequestContentValues.put("for_whom", requestForWhomField.getText().toString().trim());
		createNewRequestContentValues.put("phone_no", phoneField.getText().toString());
		createNewRequestContentValues.put("notes", advancedEditor.getContent());
		createNewRequestContentValues.put("how_many", howManyField.getText().toString().trim());
		createNewRequestContentValues.put("drop_off_row", dropoffRowField.getText().toString().trim());
		createNewRequestContentValues.put("drop_off_seat", dropoffSeatField.getText().toString().trim());
		createNewRequestContentValues.put("show_in_request_queue", getShowInRequestQueue());// Show in request queue
		createNewRequestContentValues.put("is_sync", 1);
		createNewRequestContentValues.put("created_on", AppUtils.currentDateTime());
		createNewRequestContentValues.put("person_reporting", personReporting);

		// The unique id joins stadium id, current milliseconds and device id as text. For example
		// "12", 5000 and "abc" give "125000abc". The same value is written to each media row by
		// saveAttachments.
		String deviceId = settings.getStadiumId() + System.currentTimeMillis() + settings.getDeviceId();

		createNewRequestContentValues.put("device_request_uniq_id", deviceId);
		createNewRequestContentValues.put("updated_by", settings.getUserName());
		// The time is taken from the picker and formatted by AppUtils.formatTodayTime; selectedTime
		// only shows that a time was picked. When neither branch applies, requested_time and
		// event_marker_id are not put at all.
		if (timeRadio.isChecked() && selectedTime != null) {
			/*
			 * Set selected time as request time. if marker has selected then time will not saved
			 */
			createNewRequestContentValues.put("requested_time", AppUtils.formatTodayTime(timePicker.getHour(),
					timePicker.getMinute()));
			createNewRequestContentValues.put("event_marker_id", 0);
		}
		// When the marker branch runs after the time branch, its values replace the time branch's.
		if (eventMarkerRadio.isChecked() && selectedEventMarker != null) {
			createNewRequestContentValues.put("requested_time", "");
			createNewRequestContentValues.put("event_marker_id", selectedEventMarker.getId());
		}

		/**
		 * If draft request is being saved changing status to submitted, remove the draft
		 */
		database = DatabaseManager.getInstance().openDatabase();
		// The tag holds the is_draft column of the request loaded in loadRequestData, or "1" once a
		// draft has been saved here. When a stored draft (tag "1", nonzero id) is saved again, its
		// row and its media rows are deleted first. The insert below then stores the request as a
		// new row.
		if (requestTypeSpinner.getTag() != null && ((String) requestTypeSpinner.getTag()).equals("1")
				&& draftRequestId != 0) {
			// A stored draft is removed with its media rows before the insert, so saving a draft
			// again leaves one row with a new _id rather than two rows.
			database.delete("request", "_id=?", new String[] { String.valueOf(draftRequestId) });
			database.delete("request_media",
					"request_map_id=?", new String[] { String.valueOf(draftRequestId) });
		}
		/*
		 * Get id of request which is created newly.
		 */
		long newRequestId = database.insert("request", null, createNewRequestContentValues);
		saveAttachments(newRequestId, deviceId, isDraft);
		DatabaseManager.getInstance().closeDatabase();
		/*
		 * Show toaster message to let user know about request status if request save successfully otherwise is not
		 */
		if (isDraft == 0) {
			Toast.makeText(getActivity(), getResources().getString(R.string.request_saved_successfully),
					Toast.LENGTH_SHORT).show();

			getActivity().sendBroadcast(new Intent("com.iss.action.START_REQUEST_SAVE_TASK"));

			if (getActivity() instanceof ActTabletDashboard) {
				if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
					getActivity().getSupportFragmentManager().popBackStack();
				} else {
					onDestroyView();
					getActivity().getSupportFragmentManager().beginTransaction()
							.replace(R.id.containerToReplaceFragments, new NewRequestFragment()).commit();
				}
			} else {
				getActivity().finish();
			}

		} else {
			Toast.makeText(getActivity(), getResources().getString(R.string.request_draft_saved_successfully),
					Toast.LENGTH_SHORT).show();
			draftRequestId = newRequestId;
			requestTypeSpinner.setTag("1");
			isUnchanged();
			originalRequest = SerializationUtils.clone(formRequest);
		}

		LocalBroadcastManager.getInstance(context);
		// A local broadcast with the action "requset_updated" is sent after both outcomes.
		broadcastManager.sendBroadcast(new Intent("requset_updated"));

	}

	private void loadRequestData() {
		// Only arguments carrying REQUEST_ID load a stored row. This runs from onPostExecute after
		// setLocationAdapters, so the select-by-id helpers find positions in the full lists that
		// the spinners show.
		if (getArguments() != null && getArguments().containsKey("REQUEST_ID")) {
			draftRequestId = getArguments().getLong("REQUEST_ID");
			SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
			try {
				// At most one row is read, matched on _id. If no row matches, the form keeps the
				// defaults from bindViews.
				Cursor cursor = database.rawQuery("select * from request where _id=" + draftRequestId, null);
				if (cursor.moveToFirst()) {
					// Restores the request type before the listeners are attached.
					// selectRequestType sets selectedRequestType directly for that reason.
					selectRequestType(cursor.getInt(cursor.getColumnIndex("request_type_id")),
							cursor.getInt(cursor.getColumnIndex("department_assigned_id")));
					// A marker id of 0 or less means the draft used a time. If the stored time
					// cannot be parsed into a Date, the picker keeps the current time set by
					// bindViews.
					if (cursor.getInt(cursor.getColumnIndex("event_marker_id")) <= 0) {
						timeRadio.setChecked(true);
						Date date = ApplicationSettings.getDateObjectFromString(cursor.getString(cursor
								.getColumnIndex("requested_time")));
						if (date != null) {
							Calendar calendar = Calendar.getInstance();
							calendar.setTime(date);
							timePicker.setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));

							// Baseline and form both get the restored time formatted as
							// isUnchanged formats it, so the reopened draft compares as unchanged.
							originalRequest.setRequestedTime(AppUtils.formatTodayTime(timePicker.getHour(),
									timePicker.getMinute()));// get the formatted time
							formRequest.setRequestedTime(AppUtils.formatTodayTime(timePicker.getHour(),
									timePicker.getMinute()));// get the formatted time
							originalRequest.setEventMarkerId(String.valueOf(0));
							eventMarkerSpinner.setSelection(0);
							eventMarkerSpinner.setEnabled(false);
							eventMarkerRadio.setChecked(false);
						}
					} else {

						// Marker mode is restored only when the stored time is empty. A row with
						// both a marker and a time stays in time mode, with the picker showing its
						// current time.
						if (TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("requested_time")))) {
							eventMarkerRadio.setChecked(true);
							selectEventMarkerById(cursor.getInt(cursor.getColumnIndex("event_marker_id")));
							timePicker.setTime(-1, -1);
							timePicker.setSelection(0);
							timePicker.setEnabled(false);
							timeRadio.setChecked(false);

						}
					}
					if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("for_whom")))) {
						// append adds to the empty field and leaves the cursor at the end of the
						// restored text. Empty or null columns are skipped.
						requestForWhomField.append(cursor.getString(cursor.getColumnIndex("for_whom")));
					}

					if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("phone_no")))) {
						phoneField.append(cursor.getString(cursor.getColumnIndex("phone_no")));
					}

					// These calls only move spinners. Their listeners are attached later in
					// onPostExecute, and the first callbacks then take the restored values as the
					// baseline.
					selectLocationById(cursor.getInt(cursor.getColumnIndex("location_id")));
					selectSectionById(cursor.getInt(cursor.getColumnIndex("sectionId")));
					if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("row")))) {
						rowField.append(cursor.getString(cursor.getColumnIndex("row")));
					}
					if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("seat")))) {
						seatField.append(cursor.getString(cursor.getColumnIndex("seat")));
					}
					if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("how_many")))) {
						howManyField.append(cursor.getString(cursor.getColumnIndex("how_many")));
					}

					if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("notes")))) {
						advancedEditor.setContent(cursor.getString(cursor.getColumnIndex("notes")));
					}

					selectDropoffLocationById(cursor.getInt(cursor.getColumnIndex("drop_off_location_id")));
					selectDropoffSectionById(cursor.getInt(cursor.getColumnIndex("drop_off_section_id")));
					if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("drop_off_row")))) {
						dropoffRowField.append(cursor.getString(cursor.getColumnIndex("drop_off_row")));
					}
					if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("drop_off_seat")))) {
						dropoffSeatField.append(cursor.getString(cursor.getColumnIndex("drop_off_seat")));
					}

					if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("person_reporting")))) {
						personReporting = cursor.getString(cursor.getColumnIndex("person_reporting"));
					}

					if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("createdby_id")))) {
						createdById = cursor.getString(cursor.getColumnIndex("createdby_id"));
					}
					// Stored media of the draft is added to the attachments list and to the
					// container in the same order, keeping view tags and list positions aligned.
					List<ARequestAttachment> attachmentList = ARequestAttachment.getUnsyncRequestMedia(getActivity(),
							"select * from request_media where request_map_id = " + draftRequestId);
					if (attachmentList != null && attachmentList.size() > 0) {
						for (ARequestAttachment attachment : attachmentList) {
							attachments.add(attachment);
							addAttachmentView(attachment);
						}
					}
					// The tag holds the row's is_draft value. saveRequest deletes the old row
					// first only when this is "1".
					requestTypeSpinner.setTag(cursor.getString(cursor.getColumnIndex("is_draft")));
				}

				// The cursor is closed only on the normal path; an exception is printed, and the
				// finally block closes the database.
				cursor.close();
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismissSafely();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				/*
				 * If there are any exceptions just close the database
				 */
				DatabaseManager.getInstance().closeDatabase();
			}
		} else {
			// A new request reports as the current user and is created by this device's id.
			personReporting = getDefaultPersonReporting();
			createdById = settings.getDeviceId();
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismissSafely();
			}
		}
	}

	private void selectDropoffSectionById(int id) {
		// Id 0 or less, or a missing list, view or adapter, leaves the selection as it is. Ids are
		// compared as text, so 7 matches "7". An id not in the list also changes nothing.
		if (id > 0 && dropoffSections != null && dropoffSectionAdapter != null && dropoffSectionSpinner != null) {
			// The index is taken from the full drop-off section list, so it matches the spinner
			// only while the spinner shows that list.
			for (int i = 0; i < dropoffSections.size(); i++) {
				SectionEntity entity = (SectionEntity) dropoffSections.get(i);
				if (entity.getId().equals(String.valueOf(id))) {
					dropoffSectionSpinner.setSelection(i);
					return;
				}
			}
		} else {
			return;
		}
	}

	private void selectDropoffLocationById(int id) {
		// Same search over the full drop-off location list, with the same rules for id 0 and
		// unknown ids.
		if (id > 0 && dropoffLocations != null && dropoffLocationAdapter != null && dropoffLocationSpinner != null) {
			for (int i = 0; i < dropoffLocations.size(); i++) {
				LocationEntity entity = (LocationEntity) dropoffLocations.get(i);
				if (entity.getId().equals(String.valueOf(id))) {
					dropoffLocationSpinner.setSelection(i);
					return;
				}
			}
		} else {
			return;
		}
	}

	private void selectSectionById(int id) {
		// Same search over the full pickup section list.
		if (id > 0 && sections != null && sectionAdapter != null && sectionSpinner != null) {
			for (int i = 0; i < sections.size(); i++) {
				SectionEntity entity = (SectionEntity) sections.get(i);
				if (entity.getId().equals(String.valueOf(id))) {
					sectionSpinner.setSelection(i);
					return;
				}
			}
		} else {
			return;
		}
	}

	private void selectLocationById(int id) {
		// Same search over the full pickup location list.
		if (id > 0 && locations != null && locationAdapter != null && locationSpinner != null) {
			for (int i = 0; i < locations.size(); i++) {
				LocationEntity entity = (LocationEntity) locations.get(i);
				if (entity.getId().equals(String.valueOf(id))) {
					locationSpinner.setSelection(i);
					return;
				}
			}
		} else {
			return;
		}
	}

	private void selectEventMarkerById(int id) {
		if (eventMarkers != null && eventMarkerAdapter != null && eventMarkerSpinner != null) {
			// Id -1 picks the placeholder at position 0. Any other id is matched against marker
			// ids, and no match leaves the selection unchanged.
			if (id == -1) {
				eventMarkerSpinner.setSelection(0);
			} else {
				for (int i = 0; i < eventMarkers.size(); i++) {
					AEventMarker entity = (AEventMarker) eventMarkers.get(i);
					if (entity.getId() == id) {
						eventMarkerSpinner.setSelection(i);
						return;
					}
				}
			}
		}
	}

	private void selectRequestType(int id, int departmentId) {
		if (requestTypes != null && requestTypeAdapter != null && requestTypeSpinner != null) {
			// The query in loadRequestTypes can list one type under several departments, so a
			// match needs both the type id and the department id.
			if (id == -1) {
				requestTypeSpinner.setSelection(0);
			} else {
				for (int i = 0; i < requestTypes.size(); i++) {
					EntityRequestType entity = (EntityRequestType) requestTypes.get(i);
					if (entity.getRequest_type_id() == id && entity.getDepartment_id() == departmentId) {
						requestTypeSpinner.setSelection(i);
						// Assigned directly because the spinner listener that would normally set
						// it is not attached yet when drafts are loaded.
						selectedRequestType = entity;
						return;
					}
				}
			}
		}
	}

	private int getShowInRequestQueue() {
		return this.showInRequestQueue;
	}

	private boolean validateForm() {

		/** Request type validation */
		ARequestTrackerFieldSettingsEntity typeFieldSetting = fieldSettings.get("WHAT_REQ_TYPE");
		// Checks run in a fixed order and stop at the first failure, which posts an alert and
		// moves focus to the field. Each rule applies only when its setting exists, shows on the
		// device and is mandatory, except the phone and how-many rules below.
		if (typeFieldSetting != null && typeFieldSetting.getShow_on_device() && typeFieldSetting.getIs_mandatory()
				&& (selectedRequestType == null || selectedRequestType.getRequest_type_id() == -1)) {
			AppUtils.postItem(getActivity(), getString(R.string.app_name),

					getResources().getString(R.string.validation_please_select)
							+ typeFieldSetting.getDisplayableLable());
			requestTypeSpinner.requestFocusFromTouch();
			return false;
		}

		/** Time field validation */
		ARequestTrackerFieldSettingsEntity timeFieldSetting = fieldSettings.get("WHEN_REQ_TIME");
		if (timeFieldSetting != null && timeFieldSetting.getShow_on_device() && timeFieldSetting.getIs_mandatory()
				&& timeRadio.isChecked() && selectedTime == null && !timeSelected) {
			AppUtils.postItem(getActivity(), getString(R.string.app_name),

					getResources().getString(R.string.validation_please_select) + timeFieldSetting.getDisplayableLable());
			timePicker.requestFocusFromTouch();
			return false;
		}

		/** Event marker validation */
		ARequestTrackerFieldSettingsEntity eventMarkerFieldSetting = fieldSettings.get("WHEN_EVT_MKR");
		if (eventMarkerFieldSetting != null && eventMarkerFieldSetting.getShow_on_device() && eventMarkerFieldSetting.getIs_mandatory()
				&& eventMarkerRadio.isChecked() && (selectedEventMarker == null || selectedEventMarker.getId() == 0)) {
			AppUtils.postItem(getActivity(), getString(R.string.app_name),

					getResources().getString(R.string.validation_please_select)
							+ eventMarkerFieldSetting.getDisplayableLable());
			eventMarkerSpinner.requestFocusFromTouch();
			return false;
		}

		/** Request by validation */
		ARequestTrackerFieldSettingsEntity forWhomFieldSetting = fieldSettings.get("WHAT_REQ_BY");
		if (forWhomFieldSetting != null && forWhomFieldSetting.getShow_on_device() && forWhomFieldSetting.getIs_mandatory()
				&& TextUtils.isEmpty(requestForWhomField.getText())) {
			AppUtils.postItem(getActivity(), getString(R.string.app_name),

					getResources().getString(R.string.validation_please_enter)
							+ forWhomFieldSetting.getDisplayableLable());
			requestForWhomField.requestFocus();
			return false;
		}

		/** Phone field validation */
		ARequestTrackerFieldSettingsEntity phoneFieldSetting = fieldSettings.get("WHAT_PHONE");
		String phoneCaption = phoneFieldSetting != null ? phoneFieldSetting.getDisplayableLable()
				: phoneLabel.getText().toString();
		// The phone number is checked when it is mandatory or when any text was typed, so an
		// optional number that is filled in must still be valid.
		if ((phoneFieldSetting != null && phoneFieldSetting.getShow_on_device() && phoneFieldSetting.getIs_mandatory())
				|| !TextUtils.isEmpty(phoneField.getText())) {
			if (TextUtils.isEmpty(phoneField.getText())) {
				AppUtils.postItem(getActivity(), getString(R.string.app_name),

						getResources().getString(R.string.validation_please_enter)
								+ phoneFieldSetting.getDisplayableLable());
				phoneField.requestFocus();
				return false;
			} else {

				/**
				 * Phone number should have at least 10 characters and must not be zero
				 */
				try {
					// A number shorter than 10 characters fails. Longer text must parse as a long
					// that is not 0: "0000000000" parses to 0 and fails, and text with dashes or
					// more than 19 digits throws and lands in the catch below.
					if (phoneField.getText().toString().length() < 10) {
						AppUtils.postItem(getActivity(), getString(R.string.app_name),

								getResources().getString(R.string.validation_phone_error_1) + " "
										+ phoneCaption + " "
										+ getResources().getString(R.string.validation_phone_error_2));
						phoneField.requestFocus();
						return false;
					}
					if(Long.parseLong(phoneField.getText().toString()) == 0){
						AppUtils.postItem(getActivity(), getString(R.string.app_name),
								getResources().getString(R.string.validation_please_enter_valid)
								+ phoneCaption);
						phoneField.requestFocus();
						return false;
					}
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
					AppUtils.postItem(getActivity(), getString(R.string.app_name),
							getResources().getString(R.string.validation_please_enter_valid)
									+ phoneCaption);
					phoneField.requestFocus();
					return false;
				}
			}
		}

		/** Pickup location validation */
		ARequestTrackerFieldSettingsEntity pickupLocationFieldSetting = fieldSettings
				.get("WHERE_PICK_UP_LOC");
		// An empty id or the placeholder id "-1" counts as no pickup location.
		if (pickupLocationFieldSetting != null && pickupLocationFieldSetting.getShow_on_device()
				&& pickupLocationFieldSetting.getIs_mandatory() && (TextUtils.isEmpty(selectedLocation.getId())
						|| TextUtils.equals(selectedLocation.getId(), "-1"))) {
			AppUtils.postItem(getActivity(), getString(R.string.app_name),

					getResources().getString(R.string.validation_please_select)
							+ pickupLocationFieldSetting.getDisplayableLable());
			locationSpinner.requestFocusFromTouch();
			return false;
		}

		/** Pickup section validation */
		ARequestTrackerFieldSettingsEntity pickupSectionFieldSetting = fieldSettings.get("WHERE_SECTION");
		// Uses the WHERE_SECTION setting, which the drop-off section check further down shares.
		if (pickupSectionFieldSetting != null && pickupSectionFieldSetting.getShow_on_device()
				&& pickupSectionFieldSetting.getIs_mandatory() && (TextUtils.isEmpty(selectedSection.getId())
						|| TextUtils.equals(selectedSection.getId(), "-1"))) {
			AppUtils.postItem(getActivity(), getString(R.string.app_name),

					getResources().getString(R.string.validation_please_enter)
							+ pickupSectionFieldSetting.getDisplayableLable());
			sectionSpinner.requestFocusFromTouch();
			return false;
		}

		/** Pickup row validation */
		ARequestTrackerFieldSettingsEntity pickupRowFieldSetting = fieldSettings.get("WHERE_ROW");
		if (pickupRowFieldSetting != null && pickupRowFieldSetting.getShow_on_device()
				&& pickupRowFieldSetting.getIs_mandatory() && TextUtils.isEmpty(rowField.getText())) {
			AppUtils.postItem(getActivity(), getString(R.string.app_name),

					getResources().getString(R.string.validation_please_enter)
							+ pickupRowFieldSetting.getDisplayableLable());
			rowField.requestFocus();
			return false;
		}

		/** Pickup seat validation */
		ARequestTrackerFieldSettingsEntity pickupSeatFieldSetting = fieldSettings.get("WHERE_SEAT");
		if (pickupSeatFieldSetting != null && pickupSeatFieldSetting.getShow_on_device()
				&& pickupSeatFieldSetting.getIs_mandatory() && TextUtils.isEmpty(seatField.getText())) {
			AppUtils.postItem(getActivity(), getString(R.string.app_name),

					getResources().getString(R.string.validation_please_enter)
							+ pickupSeatFieldSetting.getDisplayableLable());
			seatField.requestFocus();
			return false;
		}

		/** How many field validation */
		try {
			ARequestTrackerFieldSettingsEntity howManyFieldSetting = fieldSettings.get("WHAT_HOW_MANY");
			String howManyCount = howManyField.getText().toString();
			if (howManyFieldSetting != null && howManyFieldSetting.getShow_on_device()
					&& howManyFieldSetting.getIs_mandatory()) {

				// When how-many is mandatory, an empty field fails. A value must lie from 1 to 30,
				// so "31" and "0" fail and "30" passes.
				if (!TextUtils.isEmpty(howManyCount)) {
					// Accepted values run from 1 to 30. A non-numeric value makes parseInt throw;
					// the catch below then clears the field, shows an alert and stops the save.
					if ((Integer.parseInt(howManyCount) > 30 || Integer.parseInt(howManyCount) == 0)) {
						AppUtils.postItem(getActivity(), getString(R.string.app_name),
								" " + howManyFieldSetting.getDisplayableLable() + getResources()
										.getString(R.string.validation_how_many));

						howManyField.requestFocusFromTouch();
						return false;
					}
				} else {
					if (howManyFieldSetting != null && howManyFieldSetting.getShow_on_device()) {
						AppUtils.postItem(getActivity(), getString(R.string.app_name),
								getResources().getString(R.string.validation_please_enter)
										+ howManyFieldSetting.getDisplayableLable());

						howManyField.requestFocusFromTouch();
						return false;
					}
				}
			} else {
				// When it is optional, an empty field passes and a filled field uses the same 1 to
				// 30 range.
				if (!TextUtils.isEmpty(howManyCount)
						&& (Integer.parseInt(howManyCount) > 30 || Integer.parseInt(howManyCount) == 0)) {
					AppUtils.postItem(getActivity(), getString(R.string.app_name),
							" " + howManyFieldSetting.getDisplayableLable()
									+ getResources().getString(R.string.validation_how_many));
					howManyField.requestFocusFromTouch();
					return false;
				}
			}

		} catch (Exception e) {
			howManyField.setText("");
			AppUtils.postItem(getActivity(), getString(R.string.app_name),
					getResources().getString(R.string.validation_how_many1));
			return false;

		}

		/** Notes field validation */

		ARequestTrackerFieldSettingsEntity notesFieldSetting = fieldSettings.get("ADD_DETAIL_NOTES");
		// Notes are checked as the editor returns them. No focus is moved on failure.
		if (notesFieldSetting != null && notesFieldSetting.getShow_on_device() && notesFieldSetting.getIs_mandatory()
				&& TextUtils.isEmpty(advancedEditor.getContent())) {
			AppUtils.postItem(getActivity(), getString(R.string.app_name),

					getResources().getString(R.string.validation_please_enter)
							+ notesFieldSetting.getDisplayableLable());
			return false;
		}

		/** Dropoff location validation */
		ARequestTrackerFieldSettingsEntity dropoffLocationFieldSetting = fieldSettings
				.get("WHERE_DROP_OFF_LOC");
		if (dropoffLocationFieldSetting != null && dropoffLocationFieldSetting.getShow_on_device()
				&& dropoffLocationFieldSetting.getIs_mandatory() && (TextUtils.isEmpty(selectedDropoffLocation.getId())
						|| TextUtils.equals(selectedDropoffLocation.getId(), "-1"))) {
			AppUtils.postItem(getActivity(), getString(R.string.app_name),

					getResources().getString(R.string.validation_please_select)
							+ dropoffLocationFieldSetting.getDisplayableLable());
			dropoffLocationSpinner.requestFocusFromTouch();
			return false;
		}

		/** Dropoff section validation */
		ARequestTrackerFieldSettingsEntity dropoffSectionFieldSetting = fieldSettings.get("WHERE_SECTION");
		// Shares the WHERE_SECTION setting with the pickup check, so a mandatory section requires
		// both a pickup and a drop-off section.
		if (dropoffSectionFieldSetting != null && dropoffSectionFieldSetting.getShow_on_device()
				&& dropoffSectionFieldSetting.getIs_mandatory() && (TextUtils.isEmpty(selectedDropoffSection.getId())
						|| TextUtils.equals(selectedDropoffSection.getId(), "-1"))) {
			AppUtils.postItem(getActivity(), getString(R.string.app_name),

					getResources().getString(R.string.validation_please_enter)
							+ dropoffSectionFieldSetting.getDisplayableLable());
			dropoffSectionSpinner.requestFocusFromTouch();
			return false;
		}

		/** Dropoff row validation */
		ARequestTrackerFieldSettingsEntity dropoffRowFieldSetting = fieldSettings.get("WHERE_ROW");
		if (dropoffRowFieldSetting != null && dropoffRowFieldSetting.getShow_on_device()
				&& dropoffRowFieldSetting.getIs_mandatory() && TextUtils.isEmpty(dropoffRowField.getText())) {
			AppUtils.postItem(getActivity(), getString(R.string.app_name),

					getResources().getString(R.string.validation_please_enter)
							+ dropoffRowFieldSetting.getDisplayableLable());
			dropoffRowField.requestFocus();
			return false;
		}

		/** Dropoff seat validation */
		ARequestTrackerFieldSettingsEntity dropoffSeatFieldSetting = fieldSettings.get("WHERE_SEAT");
		if (dropoffSeatFieldSetting != null && dropoffSeatFieldSetting.getShow_on_device()
				&& dropoffSeatFieldSetting.getIs_mandatory() && TextUtils.isEmpty(dropoffSeatField.getText())) {
			AppUtils.postItem(getActivity(), getString(R.string.app_name),

					getResources().getString(R.string.validation_please_enter)
							+ dropoffSeatFieldSetting.getDisplayableLable());
			dropoffSeatField.requestFocus();
			return false;
		}
		// Reached only when every rule above passed; the caller then saves with isDraft 0.
		return true;
	}

	@Override
	public void onDestroyView() {
		try {
			// The dialog is dismissed before the view goes away, and any error is only printed so
			// the superclass call still runs.
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismissSafely();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroyView();
	}

	/**
	 * Load locations.
	 * <p>
	 * Retrieve the available pickup and drop off locations.
	 * </p>
	 */
	private void loadLocations() {
		// Called from LoadDataTask.doInBackground and from templateUpdateReceiver. It does nothing
		// once the fragment is detached, leaving the lists as they were.
		if (isAdded() && getActivity() != null) {
			try {
				// Both lists are rebuilt from scratch, each starting with its own placeholder
				// whose id is "-1".
				locations.clear();
				dropoffLocations.clear();
				String query;
				String locationId;
				LocationEntity location = new LocationEntity();
				location.setLocation(getResources().getString(R.string.entity_label_select_pickup_location));
				location.setId("-1");
				if (!TextUtils.isEmpty(pickupLocationCaption)) {
					location.setLocation(getResources().getString(R.string.select_label) + pickupLocationCaption);
				}
				locations.add(location);
				LocationEntity dropoffLocation = new LocationEntity();
				dropoffLocation.setLocation(getResources().getString(R.string.entity_label_select_dropoff_location));
				dropoffLocation.setId("-1");
				if (!TextUtils.isEmpty(dropoffLocationCaption)) {
					dropoffLocation.setLocation(getResources().getString(R.string.select_label) + dropoffLocationCaption);
				}

				dropoffLocations.add(dropoffLocation);

				// A non-empty set of device location ids is placed directly inside IN (...),
				// limiting the list to those locations. An empty or null set lists every request
				// tracker location of the facility. Both queries sort by name, ignoring case.
				if ((locationId = AppUtils.getDeviceLocationIds(settings)) != null && !locationId.equalsIgnoreCase("")) {
					/*
					 * Only the listed locations of the facility.
					 */
					query = "select L.location_id,L.locationName,L.protocol_to_handle from locationTable as L "
							+ " where  location_id IN (" + locationId + ") and facility_id='"
							+ settings.getFacilityId()
							+ "' and deleted_status='0' and request_tracker='1' ORDER BY locationName COLLATE NOCASE";

				} else {
					/**
					 * All request tracker locations of the facility.
					 */
					query = "select L.location_id,L.locationName,L.protocol_to_handle from locationTable as L "
							+ " where facility_id='" + settings.getFacilityId()
							+ "' and deleted_status='0' and request_tracker='1' ORDER BY locationName COLLATE NOCASE";
				}
				SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
				Cursor cursor = database.rawQuery(query, null);

				if (cursor.moveToFirst()) {
					do {
						location = new LocationEntity();
						location.setId(cursor.getString(cursor.getColumnIndex("location_id")));
						location.setLocation(cursor.getString(cursor.getColumnIndex("locationName")));
						location.setProtocol_to_handle(
								cursor.getString(cursor.getColumnIndex("protocol_to_handle")));
						locations.add(location);
						// The same LocationEntity object goes into both lists, so the pickup and
						// drop-off spinners share entries.
						dropoffLocations.add(location);
					} while (cursor.moveToNext());
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DatabaseManager.getInstance().closeDatabase();
			}
		}

	}

	/**
	 * Load sections.
	 * <p>
	 * Get the available sections for pickup and drop off locations.
	 * </p>
	 */
	private void loadSections() {
		// Works like loadLocations, but one placeholder object heads both the pickup and drop-off
		// section lists, followed by the facility's request tracker sections sorted by name.
		if (isAdded() && getActivity() != null) {
			try {
				sections.clear();
				dropoffSections.clear();
				SectionEntity section = new SectionEntity();
				section.setId("-1");
				if (isAdded() && getActivity() != null) {
					if (!TextUtils.isEmpty(sectionCaption)) {
						section.setSection_name(getResources().getString(R.string.select_label) + sectionCaption);
					} else {
						section.setSection_name(
								getResources().getString(R.string.entity_label_select_section));
					}
				}
				dropoffSections.add(section);
				sections.add(section);

				// Every section of the facility is listed; no device filter applies to sections.
				String query = "select S.section_id,S.section_name,S.protocol_to_handle_device from section as S "
						+ " where S.facility_id='" + settings.getFacilityId()
						+ "' and S.request_tracker='1' and S.deleted_status='0'ORDER BY section_name COLLATE NOCASE";
				SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
				Cursor cursor = database.rawQuery(query, null);
				if (cursor.moveToFirst()) {
					do {
						SectionEntity newSection = new SectionEntity();
						newSection.setId(cursor.getString(cursor.getColumnIndex("section_id")));
						newSection.setSection_name(cursor.getString(cursor.getColumnIndex("section_name")));
						newSection.setProtocol_to_handle_device(
								cursor.getString(cursor.getColumnIndex("protocol_to_handle_device")));
						sections.add(newSection);
						dropoffSections.add(newSection);
					} while (cursor.moveToNext());
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DatabaseManager.getInstance().closeDatabase();
			}
		}
	}

	/**
	 * Load request types.
	 * <p>
	 * Get the available request types.
	 * </p>
	 */
	private void loadRequestTypes() {

		// Runs on the main thread from onCreate and from templateUpdateReceiver. The list keeps
		// its placeholder (type and department -1) at position 0, which onViewCreated selects.
		requestTypes.clear();
		EntityRequestType placeholder = new EntityRequestType();
		placeholder.setRequest_type_id(-1);
		if (!TextUtils.isEmpty(requestTypeCaption)) {
			placeholder
					.setRequest_type(getResources().getString(R.string.select_label) + requestTypeCaption);
		} else {
			placeholder.setRequest_type(
					getResources().getString(R.string.entity_label_select_request_type));
		}
		placeholder.setDepartment_id(-1);
		requestTypes.add(placeholder);
		// Each row is a pair of request type and department, limited to departments mapped to the
		// current facility and types mapped to it, ordered by type name. A type in two departments
		// appears twice.
		String query = "select RT.request_type_id,D.department_id,RT.request_type,D.department_name,"
				+ " rtdm.department_id as id from request_type_department_map as rtdm left join request_types"
				+ " as RT on rtdm.request_type_map_id=RT.request_type_id  left join"
				+ " request_type_facility_map as rtfmp on rtdm.request_type_map_id=rtfmp.request_type_map_id left"
				+ " join department as D on rtdm.department_id=D.department_id"
				+ " where rtdm.department_id in ( select dfm.department_id from department_facility_map as dfm"
				+ " where dfm.facility_id='" + settings.getFacilityId()
				+ "') and RT.request_tracker='1' and D.request_tracker='1' and D.deleted_status='0'"
				+ " and rtfmp.facility_id='" + settings.getFacilityId() + "' ORDER BY RT.request_type ASC";
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		Cursor cursor = database.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				EntityRequestType requestType = new EntityRequestType();
				requestType.setRequest_type_id(
						cursor.getInt(cursor.getColumnIndex("request_type_id")));
				requestType
						.setDepartment_id(cursor.getInt(cursor.getColumnIndex("department_id")));
				requestType.setRequest_type(
						cursor.getString(cursor.getColumnIndex("request_type")));
				requestType.setDepartment_name(
						cursor.getString(cursor.getColumnIndex("department_name")));

				requestTypes.add(requestType);
			} while (cursor.moveToNext());
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	private void refreshTemplateData() {

		// The receiver is registered before the service starts, so the finished broadcast cannot
		// arrive first. onDestroy unregisters it.
		broadcastManager.registerReceiver(templateUpdateReceiver, new IntentFilter("template_updated_action"));

		refreshDialog = new LoadingDialog(getActivity(),
				getResources().getString(R.string.label_loading_data));
		refreshDialog.show();
		Intent refreshService = new Intent(getActivity(),
				ServiceRefreshTemplateData.class);

		getActivity().startService(refreshService);
	}

	BroadcastReceiver templateUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs only while the fragment is added. Lists are reloaded on the main thread, and
			// the spinners get new full-list adapters, which replaces any filtered lists.
			try {
				// Once the service reports new template data, the lists are reloaded and the
				// spinners get new adapters.
				if (NewRequestFragment.this.isAdded()) {
					if (refreshDialog != null) {
						refreshDialog.dismissSafely();
					}
					loadLocations();
					loadSections();
					loadRequestTypes();
					setLocationAdapters();
					requestTypeAdapter = new EntitySpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item,
							requestTypes);
					requestTypeSpinner.setAdapter(requestTypeAdapter);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismissSafely();
		}

		// CleanupHelper runs after the receiver is removed, as the last step of destruction.
		broadcastManager.unregisterReceiver(templateUpdateReceiver);
		CleanupHelper.cleanup();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			/** Capture image request */
			if (requestCode == 11002 && resultCode == Activity.RESULT_OK
					&& capturedFilePath != null) {
				File capturedFile = new File(capturedFilePath);
				ARequestAttachment attachment = new ARequestAttachment();
				attachment.setMediaId("-1");
				attachment.setName(capturedFile.getName());
				attachment.setPath(capturedFilePath);
				attachment.setType("image");
				attachment.setStartIndex(0);
				attachment.setMediaServerName(capturedFile.getName());
				attachments.add(attachment);
				addAttachmentView(attachment);
			}
			/** Video choose request */
			if (requestCode == 11003 && resultCode == Activity.RESULT_OK) {
				try {
					final Uri videoUri = data.getData();
					VideoUploadTask uploadTask = new VideoUploadTask(getActivity(), videoUri, new ResultCallback() {

						@Override
						public void onSuccess(String path, String message) {

							if (path != null) {
								File videoFile = new File(path);
								ARequestAttachment attachment = new ARequestAttachment();
								attachment.setMediaId("-1");
								attachment.setName(videoFile.getName());
								attachment.setPath(path);
								attachment.setType("video");
								attachment.setStartIndex(0);
								attachment.setMediaServerName(videoFile.getName());
								attachments.add(attachment);
								addAttachmentView(attachment);
							}
						}

						@Override
						public void onError(Exception e) {
						}
					});
					uploadTask.execute();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			/** Record audio request */
			if (requestCode == 11004 && resultCode == 1000
					&& capturedFilePath != null) {
				File capturedFile = new File(capturedFilePath);
				ARequestAttachment attachment = new ARequestAttachment();
				attachment.setMediaId("-1");
				attachment.setName(capturedFile.getName());
				attachment.setPath(capturedFilePath);
				attachment.setType("audio");
				attachment.setStartIndex(0);
				attachment.setMediaServerName(capturedFile.getName());
				attachments.add(attachment);
				addAttachmentView(attachment);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onImageReady(String imagePath, String serverName) {
		/* If user has captured/selected image then set the resource */
		File capturedFile = new File(imagePath);
		ARequestAttachment attachment = new ARequestAttachment();
		attachment.setMediaId("-1");
		attachment.setName(capturedFile.getName());
		attachment.setPath(imagePath);
		attachment.setType("image");
		attachment.setStartIndex(0);
		attachment.setMediaServerName(serverName);
		attachments.add(attachment);
		addAttachmentView(attachment);
	}

	@Override
	protected void onVideoReady(String videoPath, String serverName) {
		// A null path adds nothing; otherwise the video is added with the given server name.
		if (videoPath != null) {
			File videoFile = new File(videoPath);
			ARequestAttachment attachment = new ARequestAttachment();
			attachment.setMediaId("-1");
			attachment.setName(videoFile.getName());
			attachment.setPath(videoPath);
			attachment.setType("video");
			attachment.setStartIndex(0);
			attachment.setMediaServerName(serverName);
			attachments.add(attachment);
			addAttachmentView(attachment);
		}
	}

	private void addAttachmentView(final ARequestAttachment attachment) {
		// Does nothing without an activity. Each view is appended to the container as each
		// attachment is appended to the list, so a view's index equals its attachment's position.
		if (getActivity() != null) {
			try {
				View view = LayoutInflater.from(getActivity()).inflate(R.layout.media_attach_item, null);
				LinearLayout headerLayout = (LinearLayout) view.findViewById(R.id.headerLayout);
				headerLayout.setVisibility(View.GONE);
				TextView attachmentName = (TextView) view.findViewById(R.id.attchName);
				attachmentName.setText(attachment.getName());
				ImageView attachmentImage = (ImageView) view.findViewById(R.id.media);
				if (attachment.getType().equalsIgnoreCase("audio")) {
					attachmentImage.setScaleType(ImageView.ScaleType.CENTER);
					attachmentImage.setImageResource(R.drawable.ic_action_mic);
				} else if (attachment.getType().equalsIgnoreCase("image")) {
					attachmentImage.setScaleType(ImageView.ScaleType.FIT_XY);
					File mediaFile = new File(attachment.getPath());
					// Images get a thumbnail decoded to about 50 by 50 pixels; audio and video use
					// fixed icons. Any other type keeps the layout's default image.
					Bitmap bitmap = MediaUtils.decodeSampledFile(mediaFile, 50, 50);
					attachmentImage.setImageBitmap(bitmap);
				} else if (attachment.getType().equalsIgnoreCase("video")) {
					attachmentImage.setScaleType(ImageView.ScaleType.CENTER);
					attachmentImage.setImageResource(R.drawable.ic_action_video_dark);
				}
				attachmentsContainer.addView(view);
				// The tag records the view's position, which the long-click handler uses as the
				// index into attachments.
				view.setTag(attachmentsContainer.indexOfChild(view));
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int position = (Integer) v.getTag();
						// A tap opens the attachment captured by this listener; the stored
						// position is not used here.
						openAttachment(attachment);
					}

				});
				view.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(final View view) {
						final int position = (Integer) view.getTag();

						new ConfirmDialog2(getActivity(), getResources().getString(R.string.delete),
								getResources().getString(R.string.cancel_btn),
								getResources().getString(R.string.delete_or_preview), 1000,
								new ConfirmDialog2.ConfirmListener() {

									@Override
									public void onPositive() {
										// Deletes from the list by tag and removes the view, then
										// renumbers the tags. For example, with three attachments,
										// deleting position 1 makes the former position 2 become
										// 1.
										attachments.remove(position);
										attachmentsContainer.removeView(view);
										updateAttachmentTags();
									}

									@Override
									public void onNegative() {

									}
								});

						return true;
					}
				});

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void updateAttachmentTags() {
		try {
			// Each remaining child's tag is reset to its current index, so list and container
			// positions stay aligned after a removal.
			int count = attachmentsContainer.getChildCount();
			for (int i = 0; i < count; i++) {
				View view = attachmentsContainer.getChildAt(i);
				view.setTag(attachmentsContainer.indexOfChild(view));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void openAttachment(ARequestAttachment attachment) {
		// Dispatch is by type. Images open in a preview, videos through MediaUtils, audio in
		// AudioRecorder; any other type does nothing.
		if (attachment.getType().equalsIgnoreCase("image")) {
			previewImage(attachment);
		} else if (attachment.getType().equalsIgnoreCase("video")) {
			MediaUtils.openVideo(getActivity(), attachment.getPath());
		} else if (attachment.getType().equalsIgnoreCase("audio")) {

			Intent openRecorded = new Intent(getActivity(), AudioRecorder.class);
			openRecorded.putExtra("AUDIO_FILE_PATH", attachment.getPath());
			openRecorded.putExtra("MEDIA_TYPE", attachment.getType());
			startActivity(openRecorded);
		}
	}

	private void previewImage(ARequestAttachment attachment) {
		new ImageOpener(getActivity(), attachment.getPath(), 2, new ImageOpener.FinishListener() {

			@Override
			public void onFinished() {
			}
		});
	}

	private void saveAttachments(long requestId, String deviceId, int isDraft) {
		try {
			// One request_media row per attachment, linked to the local request row by
			// request_map_id and to the device id string. Server-side fields start empty, and
			// is_draft copies the request's flag. An exception stops the loop, but rows already
			// inserted stay.
			SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
			for (int i = 0; i < attachments.size(); i++) {
				ContentValues cv = new ContentValues();
				cv.put("request_id", "");
				cv.put("request_no", "");
				cv.put("media_server_id", "");
				cv.put("request_device_unique_id", deviceId);
				cv.put("request_map_id", requestId);
				cv.put("media_name", attachments.get(i).getName());
				cv.put("media_server_name", attachments.get(i).getMediaServerName());
				cv.put("media_type", attachments.get(i).getType());
				cv.put("path", attachments.get(i).getPath());
				cv.put("is_sync", "1");
				cv.put("is_new", "1");
				cv.put("is_deleted", "0");
				cv.put("is_updated", "0");
				cv.put("is_draft", isDraft);

				database.insert("request_media", null, cv);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Load event markers.
	 * <p>
	 * Get the available event markers for the current event.
	 * </p>
	 */
	private void loadEventMarkers() {
		// Runs on the main thread from onCreate. The placeholder with id 0 goes first, followed by
		// the current event's markers that are not deleted, ordered by marker_id.
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		try {
			AEventMarker marker = new AEventMarker();
			marker.setId(0);
			if (!TextUtils.isEmpty(eventMarkerCaption)) {
				marker.setName(getResources().getString(R.string.select_label) + eventMarkerCaption);
			} else {
				marker.setName(getResources().getString(R.string.entity_label_select_marker));
			}

			marker.setSelected(false);
			eventMarkers.add(marker);
			Cursor cursor = database.rawQuery("Select _id,marker_id,marker_name from event_marker where deleted='0'"
					+ " AND event_id=\"" + settings.getEventId() + "\"  order by marker_id", null);
			cursor.moveToFirst();
			// With no rows, moveToFirst fails and the count is 0, so only the placeholder remains.
			if (cursor.getCount() > 0) {
				do {
					marker = new AEventMarker();
					// The spinner id is the table's _id parsed as an int, not marker_id;
					// selectEventMarkerById and the saved event_marker_id use this value.
					marker.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("_id"))));
					marker.setName(cursor.getString(cursor.getColumnIndex("marker_name")));
					eventMarkers.add(marker);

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
	 * Implementation of TimePickerListener. Update the time and selected flag
	 */
	@Override
	public void onTimeSet(int hour, int minute) {
		try {
			// The pair (-1, -1) means cleared. Any other pair gives text such as "9 : 5" for 9 and
			// 5; other code reads only whether selectedTime is null.
			if (hour == -1 && minute == -1) {
				selectedTime = null;
				timeSelected = false;
			} else {
				selectedTime = hour + " : " + minute;
				timeSelected = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onTimeReset() {
		// Same cleared state as the (-1, -1) case.
		selectedTime = null;
		timeSelected = false;
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		try {
			// Only the two radio buttons are handled. Each handler also unchecks the other radio.
			switch (view.getId()) {
			/** Event marker button is clicked */
			case R.id.radBtnMarker:
				enableMarkerSelection();
				break;
			/** Time button is clicked */
			case R.id.radBtnTime:
				enableTimeSelection();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Enable time selection */
	private void enableTimeSelection() {
		// Time mode restores the picker to the current time, then resets the marker spinner to its
		// placeholder. Its listener then clears selectedEventMarker.
		timePicker.setEnabled(true);
		setCurrentTime();

		// reset event marker selection
		eventMarkerSpinner.setSelection(0);
		eventMarkerSpinner.setEnabled(false);
		eventMarkerRadio.setChecked(false);
	}

	/** Enable marker selection, disable time selection */
	private void enableMarkerSelection() {
		// Marker mode enables the marker spinner and clears and disables the picker.
		eventMarkerSpinner.setEnabled(true);

		// disable time selection
		timePicker.setTime(-1, -1);
		timePicker.setSelection(0);
		timePicker.setEnabled(false);
		timeRadio.setChecked(false);
	}

	/**
	 * Set time in time picker
	 */
	private void setCurrentTime() {
		try {
			// Reads the device's current hour and minute. The formatted time goes into both
			// objects, while marker id 0 is written to the baseline only; isUnchanged writes it
			// into the form in time mode.
			Calendar calendar = Calendar.getInstance();
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			timePicker.setTime(hour, minute);

			// get the formatted time
			originalRequest.setRequestedTime(AppUtils.formatTodayTime(timePicker.getHour(), timePicker.getMinute()));
			formRequest.setRequestedTime(AppUtils.formatTodayTime(timePicker.getHour(), timePicker.getMinute()));
			originalRequest.setEventMarkerId(String.valueOf(0));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Query column values
	 * 
	 * @param query
	 *            , the query to execute
	 * @param columnName
	 *            , column to get values from
	 */
	private ArrayList<String> queryColumnValues(String query, String columnName) {
		// Returns one string per row from the named column. The list is empty when there are no
		// rows or when the query throws.
		ArrayList<String> result = new ArrayList<String>();
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		try {
			Cursor cursor = database.rawQuery(query, null);
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				do {
					result.add(cursor.getString(cursor.getColumnIndex(columnName)));
				} while (cursor.moveToNext());
			}
			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		return result;
	}

	/**
	 * Get the list of locations only which are linked with the selected section.
	 * 
	 * @param section
	 *            , selected section
	 */
	private void filterLinkedLocations(SectionEntity section) {

		// Filtering applies only when the linked mapping setting is "1"; otherwise the location
		// list stays as it is.
		if (settings.getLinkedLocationSectionMapping().equalsIgnoreCase("1")) {
			section.linkedLocationIds = queryColumnValues("select location_id from linked_locations where section_id="
					+ section.getId(), "location_id");

			/** If section has any linked location */
			if (section.linkedLocationIds.size() > 0) {
				linkedLocations.clear();
				/** Add only the locations which are linked with selected section */
				for (int i = 0; i < section.linkedLocationIds.size(); i++) {
					for (int j = 0; j < locations.size(); j++) {
						Entity location = locations.get(j);
						if (section.linkedLocationIds.get(i).equalsIgnoreCase(location.getKey())) {
							linkedLocations.add(location);
							break;
						}
					}
				}

				Collections.sort(linkedLocations, new Comparator() {
					@Override
					public int compare(Object lhs, Object rhs) {
						return compareByValue((Entity) lhs, (Entity) rhs);
					}

					public int compareByValue(Entity o1, Entity o2) {
						return o1.getValue().compareToIgnoreCase(o2.getValue());
					}
				});

				// A fresh placeholder goes first. Show all is added when the filtered list differs
				// in size from the full list. For example, a full list of 6 and 2 linked locations
				// gives 3 entries, then Show all makes 4.
				linkedLocations.add(0, LocationEntity.getSelectLocation(context));

				/** If not all locations are added then add show all option */
				if (linkedLocations.size() != locations.size()) {
					linkedLocations.add(1, LocationEntity.getShowAllLocationEntity(context));
				}

				locationAdapter = new EntitySpinnerAdapter(context, android.R.layout.simple_spinner_item,
						linkedLocations);

				locationSpinner.setAdapter(locationAdapter);
				// Size 3 with an id "-1" entry at position 1 means one linked location after
				// Select and Show all, so it is picked. This happens only after the section
				// spinner's first callback.
				if (linkedLocations.size() == 3 && linkedLocations.get(1).getKey().equalsIgnoreCase("-1") && !sectionInitialized) {
					locationSpinner.setSelection(linkedLocations.size() - 1);
				}
			} else {
				// No locations where linked, just add default values
				linkedLocations.clear();
				linkedLocations.add(0, LocationEntity.getSelectLocation(context));
				linkedLocations.add(1, LocationEntity.getShowAllLocationEntity(context));
				locationAdapter = new EntitySpinnerAdapter(context, android.R.layout.simple_spinner_item,
						linkedLocations);
				locationSpinner.setAdapter(locationAdapter);
			}
		}
	}

	/**
	 * Get the list of sections only which are linked with the selected location.
	 * 
	 * @param location
	 *            , selected location
	 */
	private void filterLinkedSections(LocationEntity location) {
		// Mirror of filterLinkedLocations for sections, checked against the full section list.
		if (settings.getLinkedLocationSectionMapping().equalsIgnoreCase("1")) {

			location.linkedSectionIds = queryColumnValues("select section_id from linked_sections where location_id="
					+ location.getId(), "section_id");
			if (location.linkedSectionIds.size() > 0) {
				linkedSections.clear();
				for (int i = 0; i < location.linkedSectionIds.size(); i++) {
					for (int j = 0; j < sections.size(); j++) {
						Entity section = sections.get(j);
						if (location.linkedSectionIds.get(i).equalsIgnoreCase(section.getKey())) {
							linkedSections.add(section);
							break;
						}
					}
				}

				Collections.sort(linkedSections, new Comparator() {
					@Override
					public int compare(Object lhs, Object rhs) {
						return compareByValue((Entity) lhs, (Entity) rhs);
					}

					public int compareByValue(Entity o1, Entity o2) {
						return o1.getValue().compareToIgnoreCase(o2.getValue());
					}
				});

				linkedSections.add(0, SectionEntity.getSelectSection(context));

				// if not all sections are added then add show all option
				if (linkedSections.size() != sections.size()) {
					linkedSections.add(1, SectionEntity.getShowAllSectionEntity(context));
				}
				sectionAdapter = new EntitySpinnerAdapter(context, android.R.layout.simple_spinner_item,
						linkedSections);

				sectionSpinner.setAdapter(sectionAdapter);
				// After the location spinner's first callback, a single linked section is picked;
				// otherwise the dropdown opens so the user can choose among the filtered sections.
				if (linkedSections.size() == 3 && linkedSections.get(1).getKey().equalsIgnoreCase("-1") && !locationInitialized) {
					sectionSpinner.setSelection(linkedSections.size() - 1);
				} else if (!locationInitialized) {
					sectionSpinner.performClick();
				}

			} else {
				// With no linked sections, the spinner offers only the placeholder and Show all.
				linkedSections.clear();
				linkedSections.add(0, SectionEntity.getSelectSection(context));
				linkedSections.add(1, SectionEntity.getShowAllSectionEntity(context));
				sectionAdapter = new EntitySpinnerAdapter(context, android.R.layout.simple_spinner_item,
						linkedSections);

				sectionSpinner.setAdapter(sectionAdapter);
			}
		}
	}

	/**
	 * Get the list of locations only which are linked with the selected drop off section.
	 * 
	 * @param section
	 *            , selected dropOff section
	 */
	private void filterLinkedDropoffLocations(SectionEntity section) {

		// Drop-off version of filterLinkedLocations, using the drop-off lists and the drop-off
		// section flag.
		if (settings.getLinkedLocationSectionMapping().equalsIgnoreCase("1")) {

			section.linkedLocationIds = queryColumnValues("select location_id from linked_locations where section_id="
					+ section.getId(), "location_id");
			/** If section has any linked location */
			if (section.linkedLocationIds.size() > 0) {
				linkedDropoffLocations.clear();
				/** Add only the locations which are linked with selected section */
				for (int i = 0; i < section.linkedLocationIds.size(); i++) {
					for (int j = 0; j < dropoffLocations.size(); j++) {
						Entity location = dropoffLocations.get(j);
						if (section.linkedLocationIds.get(i).equalsIgnoreCase(location.getKey())) {
							linkedDropoffLocations.add(location);
							break;
						}
					}
				}

				Collections.sort(linkedDropoffLocations, new Comparator() {
					@Override
					public int compare(Object lhs, Object rhs) {
						return compareByValue((Entity) lhs, (Entity) rhs);
					}

					public int compareByValue(Entity o1, Entity o2) {
						return o1.getValue().compareToIgnoreCase(o2.getValue());
					}
				});

				linkedDropoffLocations.add(0, LocationEntity.getSelectLocation(context));

				/** If not all locations are added then add show all option */
				if (linkedDropoffLocations.size() != dropoffLocations.size()) {
					linkedDropoffLocations.add(1, LocationEntity.getShowAllLocationEntity(context));
				}

				dropoffLocationAdapter = new EntitySpinnerAdapter(context, android.R.layout.simple_spinner_item,
						linkedDropoffLocations);

				dropoffLocationSpinner.setAdapter(dropoffLocationAdapter);
				// A single linked drop-off location is picked only after the drop-off section
				// spinner's first callback.
				if (linkedDropoffLocations.size() == 3 && linkedDropoffLocations.get(1).getKey().equalsIgnoreCase("-1") && !dropoffSectionInitialized) {
					dropoffLocationSpinner.setSelection(linkedDropoffLocations.size() - 1);
				}
			} else {
				// No locations where linked, just add default values
				linkedDropoffLocations.clear();
				linkedDropoffLocations.add(0, LocationEntity.getSelectLocation(context));
				linkedDropoffLocations.add(1, LocationEntity.getShowAllLocationEntity(context));
				dropoffLocationAdapter = new EntitySpinnerAdapter(context, android.R.layout.simple_spinner_item,
						linkedDropoffLocations);
				dropoffLocationSpinner.setAdapter(dropoffLocationAdapter);
			}
		}
	}

	/**
	 * Get the list of drop off sections only which are linked with the selected drop off location.
	 * 
	 * @param location
	 *            , selected drop off location
	 */
	private void filterLinkedDropoffSections(LocationEntity location) {

		// Drop-off version of filterLinkedSections, using the drop-off lists and the drop-off
		// location flag.
		if (settings.getLinkedLocationSectionMapping().equalsIgnoreCase("1")) {

			location.linkedSectionIds = queryColumnValues("select section_id from linked_sections where location_id="
					+ location.getId(), "section_id");
			if (location.linkedSectionIds.size() > 0) {
				linkedDropoffSections.clear();
				/** Add only the sections which are linked with selected dropoff location */
				for (int i = 0; i < location.linkedSectionIds.size(); i++) {
					for (int j = 0; j < dropoffSections.size(); j++) {
						Entity section = dropoffSections.get(j);
						if (location.linkedSectionIds.get(i).equalsIgnoreCase(section.getKey())) {
							linkedDropoffSections.add(section);
							break;
						}
					}
				}

				Collections.sort(linkedDropoffSections, new Comparator() {
					@Override
					public int compare(Object lhs, Object rhs) {
						return compareByValue((Entity) lhs, (Entity) rhs);
					}

					public int compareByValue(Entity o1, Entity o2) {
						return o1.getValue().compareToIgnoreCase(o2.getValue());
					}
				});

				linkedDropoffSections.add(0, SectionEntity.getSelectSection(context));

				// if not all sections are added then add show all option
				if (linkedDropoffSections.size() != dropoffSections.size()) {
					linkedDropoffSections.add(1, SectionEntity.getShowAllSectionEntity(context));
				}
				dropoffSectionAdapter = new EntitySpinnerAdapter(context, android.R.layout.simple_spinner_item,
						linkedDropoffSections);

				dropoffSectionSpinner.setAdapter(dropoffSectionAdapter);
				// Picks a single linked drop-off section, or else opens the dropdown, but only
				// after the drop-off location spinner's first callback.
				if (linkedDropoffSections.size() == 3 && linkedDropoffSections.get(1).getKey().equalsIgnoreCase("-1") && !dropoffLocationInitialized) {
					dropoffSectionSpinner.setSelection(linkedDropoffSections.size() - 1);
				} else if (!dropoffLocationInitialized) {
					dropoffSectionSpinner.performClick();
				}

			} else {
				linkedDropoffSections.clear();
				linkedDropoffSections.add(0, SectionEntity.getSelectSection(context));
				linkedDropoffSections.add(1, SectionEntity.getShowAllSectionEntity(context));
				dropoffSectionAdapter = new EntitySpinnerAdapter(context, android.R.layout.simple_spinner_item,
						linkedDropoffSections);

				dropoffSectionSpinner.setAdapter(dropoffSectionAdapter);
			}
		}
	}

	/**
	 * Enable touch listener.
	 * <p>
	 * This method allow the edit text to focused when touched.
	 * </p>
	 * 
	 * @param editText
	 *            , edit text to be enabled
	 */
	private void enableTouchFocus(final EditText editText) {
		// Returning false lets the EditText handle the touch itself, so the cursor and keyboard
		// still work.
		editText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				editText.setFocusable(true);
				editText.setFocusableInTouchMode(true);
				return false;
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		try {
			// Only the request type spinner is handled. Any view in the window can supply the
			// token, and dropoffRowField's is used.
			switch (v.getId()) {
			/** Request type spinner touch */
			case R.id.spnRequestTypeNewRequest:
				// Hide the soft keyboard
				InputMethodManager mgr = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(dropoffRowField.getWindowToken(), 0);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Returning false lets the spinner still process the touch and open its list.
		return false;
	}

	private void showSaveDraftDialog(final boolean showIfAppReady, final NavigationListener navigationListener) {
		// Yes saves the form as a draft if it changed, then navigates; No navigates without
		// saving; Cancel only closes the dialog. With showIfAppReady set, it returns to the
		// dashboard when a listener exists and the app is ready, and finishes the activity
		// otherwise.
		saveDraftDialog = new ConfirmDialog(context,
				context.getString(R.string.msg_save_draft_request), new ConfirmDialog.ConfirmListener() {

					@Override
					public void onYes(Dialog dialog) {
						dialog.dismiss();
						saveIfModified(1);
						if (showIfAppReady) {
							// When the app is not ready, or there is no listener, the activity is
							// finished instead of returning to the dashboard.
							if (navigationListener != null && AppHelper.isAppReady(getActivity())) {
								navigationListener.onTitleSet(NewRequestFragment.class.getSimpleName());
								navigationListener.onDismiss();
							} else {
								getActivity().finish();
							}
						} else {
							navigationListener.onFragmentSelected(null, 0);
						}
					}

					@Override
					public void onNo(Dialog dialog) {
						dialog.dismiss();
						if (showIfAppReady) {
							if (navigationListener != null && AppHelper.isAppReady(getActivity())) {
								navigationListener.onTitleSet(NewRequestFragment.class.getSimpleName());
								navigationListener.onDismiss();
							} else {
								getActivity().finish();
							}
						} else {
							navigationListener.onFragmentSelected(null, 0);
						}
					}

					@Override
					public void onCancel(Dialog dialog) {
						dialog.dismiss();
					}
				});
	}

	@Override
	public boolean dispatchEvent(NavigationListener navigationListener) {
		// Returns true when a save prompt was shown, so the caller defers navigation; an unchanged
		// form returns false.
		if (!isUnchanged()) {
			showSaveDraftPrompt(navigationListener);
			return true;
		}
		return false;
	}

	public void showSaveAndExitDialog(NavigationListener navigationListener) {
		// Exit variant: the dashboard or finish path after the answer.
		showSaveDraftDialog(true, navigationListener);
	}

	public boolean showSaveDraftPrompt(NavigationListener navigationListener) {

		// Navigation variant: onFragmentSelected after the answer. It always reports the event as
		// handled.
		showSaveDraftDialog(false, navigationListener);

		return true;
	}

	@Override
	public void onConnectionChanged() {

		// Any open prompt is closed before the automatic draft save, so the user is not asked
		// about a form that was just saved.
		if (saveDraftDialog != null) {
			saveDraftDialog.dismissIfShowing();
		}
		saveIfModified(1);
	}

	@Override
	public boolean handleEvent(NavigationListener navigationListener) {
		// The superclass runs only with a listener. A changed form then shows the save prompt; an
		// unchanged one finishes the activity when there is no listener, or pops the back stack
		// when there is one.
		if (navigationListener != null) {
			super.handleEvent(navigationListener);
		}
		if (navigationListener == null) {
			if (!isUnchanged()) {
				showSaveAndExitDialog(navigationListener);
			} else {
				getActivity().finish();
			}
		} else {
			if (!isUnchanged()) {
				showSaveAndExitDialog(navigationListener);
			} else {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		}
		return true;
	}

	private String getDefaultPersonReporting() {
		// The user name, followed by " - " and the designation when one is set; for example
		// "user1" and "Manager" give "user1 - Manager".
		String reporter = settings.getUserName();
		if (!TextUtils.isEmpty(settings.getUserDesignation())) {
			reporter += " - " + settings.getUserDesignation();
		}
		return reporter;
	}

	/**
	 * Class to load data in background
	 * 
	 */
	private void setLocationAdapters() {
		// Installs adapters over the full lists, replacing any filtered ones. selectLocationById
		// and the other helpers rely on this, since they return positions in the full lists.
		locationAdapter = new EntitySpinnerAdapter(context, android.R.layout.simple_spinner_item,
				locations);

		dropoffLocationAdapter = new EntitySpinnerAdapter(context, android.R.layout.simple_spinner_item,
				dropoffLocations);

		sectionAdapter = new EntitySpinnerAdapter(context, android.R.layout.simple_spinner_item, sections);

		dropoffSectionAdapter = new EntitySpinnerAdapter(context, android.R.layout.simple_spinner_item,
				dropoffSections);
		locationSpinner.setAdapter(locationAdapter);
		dropoffLocationSpinner.setAdapter(dropoffLocationAdapter);

		sectionSpinner.setAdapter(sectionAdapter);
		dropoffSectionSpinner.setAdapter(dropoffSectionAdapter);
	}

	/**
	 * Loads locations and sections in the background and finishes setup on the main thread.
	 */
	private class LoadDataTask extends AsyncTask<Void, Void, Void> {

		private LoadingDialog progressDialog;

		@Override
		protected void onPreExecute() {
			// The dialog is built here and dismissed in onPostExecute only if it is showing.
			progressDialog = new LoadingDialog(context,
					getResources().getString(R.string.loading_data_please_wait));
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Only list building runs off the main thread; both loaders return early if the
			// fragment is no longer added.
			loadLocations();
			loadSections();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// If the fragment was detached while loading, nothing is applied and dataLoaded stays
			// false, so listeners never attach.
			if (isAdded()) {
				setLocationAdapters();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismissSafely();
				}
				// The order matters: adapters first, so draft positions match, then the draft
				// load, then the listeners, whose first callbacks take the loaded values as the
				// baseline.
				loadRequestData();
				dataLoaded = true;
				if (viewCreated) {
					setSpinnerListeners();
				}
			}
		}
	}
}
