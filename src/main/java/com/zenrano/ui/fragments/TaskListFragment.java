/*
 * Creates a new task or edits an existing one, working on the local SQLite tasks table and its
 * mapping tables. bindViews fills every spinner and dialog from the database, and loadArguments
 * then either leaves a blank form, loads a local row by TASK_ID, or first downloads the task from
 * the server and loads it. The user picks one of three exclusive scheduling modes: a fixed date
 * and time, an event marker, or a previous task to follow. Fields named original... keep the
 * values read at load time, so updateTask writes only the columns that changed. The status buttons
 * send a status change to the server, or record it locally when offline, and completing a task
 * reschedules the tasks linked to it.
 */
package com.zenrano.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zenrano.activities.ActTabletDashboard;
import com.zenrano.adapters.EntitySpinnerAdapter;
import com.zenrano.advancededitor.AdvancedEditorFragment;
import com.zenrano.callbacks.ResultCallback;
import com.zenrano.config.AppConstants;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.database2.SyncDataWriter;
import com.zenrano.entity.AContactDetail;
import com.zenrano.entity.DepartmentEntity;
import com.zenrano.entity.ADeviceContact;
import com.zenrano.entity.AEventMarker;
import com.zenrano.entity.AEvtMarkerMinute;
import com.zenrano.entity.ANewTask;
import com.zenrano.entity.APrevTaskMinute;
import com.zenrano.entity.APreviousTask;
import com.zenrano.entity.AReminder;
import com.zenrano.entity.ATaskAttachment;
import com.zenrano.entity.ATaskPriority;
import com.zenrano.entity.ApplicationSettings;
import com.zenrano.entity.Entity;
import com.zenrano.entity.LocationEntity;
import com.zenrano.entity.SectionEntity;
import com.zenrano.helpers.AppHelper;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.items.ConfirmDialog2;
import com.zenrano.items.ImageOpener;
import com.zenrano.items.LoadingDialog;
import com.zenrano.items.MultiSelectDialogBuilder;
import com.zenrano.items.MultiSelectSpinner;
import com.zenrano.net.NetworkStatusJsonRequest;
import com.zenrano.net.RequestQueues;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.services.ServiceRefreshTemplateData;
import com.zenrano.util.AesCipher;
import com.zenrano.util.AppUtils;
import com.zenrano.util.FileDownloader;
import com.zenrano.util.ImageProcessingTask;
import com.zenrano.util.Logger2;
import com.zenrano.util.MediaUtils;
import com.zenrano.util.RemoteFileChecker;
import com.zenrano.util.VideoUploadTask;
import com.zenrano.views.DateTimePickerDialog;

import java.io.File;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the three mode radio buttons, the date/time field, the two status
 * buttons and the location and section triggers. It is also the item-selected listener for all
 * seven spinners, each call routed by the spinner's view id.
 */
public class TaskListFragment extends MediaAttachFragment implements
		OnClickListener, OnItemSelectedListener,
		MultiSelectSpinner.OnMultiSelectionDialogListener {
	/**
	 * Filled from the row in loadTaskForEdit, along with taskCompletedStatusTime on the next line.
	 */
	private String taskDeferredStatusTime;
	private String taskCompletedStatusTime;
	private String notes;
	private String timeSettingDate;
	/**
	 * Built by generateDeviceTaskId on every save and written to the task row and to each contact,
	 * device and attachment link row.
	 */
	private String deviceTaskUniqueId;
	/**
	 * Read as an int from the email column; updateTask compares its string form with
	 * emailStatusFlag ("0"/"1"). originalTexts on the next line works the same way for the texts
	 * column.
	 */
	private int originalEmail;
	private int originalTexts;
	/**
	 * Set by loadTaskForEdit to 1 for fixed time, 2 for event marker and 3 for previous task,
	 * matching the branch taken there.
	 */
	private int schedulingMode;
	/**
	 * hours and minute hold the chosen time on a 24-hour clock, taken from the picker's Date or
	 * parsed from the loaded row.
	 */
	private int hours;
	private int minute;
	/**
	 * Parsed from the time_format column of the login row that matches the current user.
	 */
	private int timeFormat;
	private int reminderMinutes;
	private TextView timeLable;
	private TextView markerLable;
	private TextView prevTaskLable;
	private TextView viewSectionDialogButton;
	private TextView viewLocationDialogButton;
	private RadioButton radBtnTaskTime;
	private RadioButton radBtnEventMarker;
	private RadioButton radBtnPreviousTask;
	private CheckBox checkBoxEmail;
	private CheckBox checkBoxText;
	private CheckBox chkbxDevice;
	private Button btnCancel, btnUpdate;
	/**
	 * Full date and time of a fixed-time schedule; set to null whenever the event-marker or
	 * previous-task mode is selected.
	 */
	private Date selectedTime;
	private ANewTask task;
	private LinearLayout attachmentContainer;
	private LinearLayout actionPanel;
	/**
	 * Contact picker; its items are replaced each time the department changes, so its selected
	 * indexes refer to contactEntities as it was last loaded.
	 */
	private MultiSelectSpinner multiSelectSpinneContacts;
	private Spinner priorities;
	private Spinner timeReminder;
	private Spinner timeEventMarker;
	private Spinner timeEventMarkerMinutes;
	private Spinner previousTasks;
	private Spinner previousTasksMinutes;
	/**
	 * Holds the department spinner (taskSpinnerAssinedTo), whose choice becomes facility_item and
	 * the assign_to column.
	 */
	private Spinner timeSelection;
	private AdvancedEditorFragment editorFragment;
	private EditText editxtTaskName;
	private TextView dateTimePicker;
	private TextView taskNameLabel;
	private TextView assignToLabel;
	private LoadingDialog downloadDialog;
	private LoadingDialog loadingDialog;
	/**
	 * Device picker dialog built in code by setupDeviceDialog rather than taken from the layout;
	 * it is opened through LoadDevicesTask.
	 */
	private MultiSelectSpinner multiSelectSpinner;
	private MultiSelectDialogBuilder sectionDialog;
	private MultiSelectDialogBuilder locationDialog;
	/**
	 * The server-side id column of the loaded row. The status request sends it,
	 * rescheduleLinkedTasks matches link_task_id against it, and a status change goes to the
	 * server only when it is non-empty.
	 */
	private String serverId;
	/**
	 * These original... values are read once in loadTaskForEdit; updateTask compares the current
	 * form against them to decide which columns to write.
	 */
	private String originalTaskName;
	private String origPriorityId;
	private String originalHours;
	private String originalMinute;
	private String originalReminder;
	private String originalEventMarker;
	private String originalLinkTaskId;
	private String originalAssignTo;
	private String originalLinkedDeviceTaskId;
	private boolean priorityChosen = false;
	/**
	 * Cleared by loadDeviceLinks around its own setChecked call; the device checkbox click handler
	 * opens the device dialog only while this is true.
	 */
	private boolean isDeviceCheckEnabled = true;
	/**
	 * Exactly one of isTimeSet, isEventMarkerSelected and isPreviousTaskSelected is meant to be
	 * true. validateTaskForm rejects the form when all three are false, and insertTask checks them
	 * in that order of priority.
	 */
	private boolean isTimeSet = false;
	/**
	 * Set once updateTask finishes; the home button checks it so a deleted attachment record is
	 * restored only when the user leaves without saving.
	 */
	private boolean isTaskUpdated = false;
	private boolean isFacilitySelected = false;
	private boolean isEventMarkerSelected = false;
	private boolean isPreviousTaskSelected = false;
	/**
	 * Lets onResume pass the loaded notes to the editor only once per fragment instance.
	 */
	private boolean isNotesViewAdded = false;
	/**
	 * Set only on the server-fetch path, where loadTaskForEdit runs after onResume, so
	 * loadTaskForEdit itself must push the notes into the editor.
	 */
	private boolean isContactsLoaded = false;
	private String originalDevice = null;
	private String reminderLabel = null;
	private String eventMarkerReminder = null;
	private String previousTaskReminder = null;
	private String timeSettingTime = null;
	/**
	 * Message shown by validateTaskForm when no scheduling mode is complete; the save menu item
	 * replaces it according to the checked radio button.
	 */
	private String timeFormatText = "Please select time";
	/**
	 * These three flags hold "1" or "0" and are written as they are into the texts, email and
	 * device columns.
	 */
	private String emailStatusFlag = "0";
	private String textStatusFlag = "0";
	private String devStatusFlag = "0";
	/**
	 * Values this code uses: "Schedule", "Link_task", "Deferred" and "Completed". The status
	 * buttons and the save paths check it to block invalid transitions.
	 */
	private String taskStatus = "Schedule";
	private int hasDevices = 0;
	private int isReminderSet = 0;
	/**
	 * Becomes 1 after a new capture or after a stored attachment row is deleted;
	 * insertAttachmentLinks writes it into both is_sync and is_new.
	 */
	private int isAttachmentDirty = 0;
	/**
	 * Becomes 1 only when deleteAttachmentRecord actually removes a database row.
	 */
	private int isAttachmentDeleted = 0;
	/**
	 * Local _id of the task row. Zero means a new task, which makes save insert rather than
	 * update; the id is also the task_map_id of every link row.
	 */
	private long localTaskId = 0;
	/**
	 * These selection fields are null while the spinner shows its "-1" placeholder, except the two
	 * minute items, which keep the placeholder object itself.
	 */
	private AReminder reminder_item = null;
	private AEvtMarkerMinute evtMarker_item = null;
	private APrevTaskMinute prevTask_item = null;
	private DepartmentEntity facility_item = null;
	private AEventMarker eventMarker_item = null;
	/**
	 * The linked previous task itself; prevTask_item above holds only its reminder-minutes choice.
	 */
	private APreviousTask prevTask_item_2 = null;
	private ATaskAttachment currentAttachment = null;
	private ATaskPriority selectedPriority = null;
	/**
	 * Contact ids of the chosen department that also map to the current facility, as gathered by
	 * loadContacts.
	 */
	private ArrayList<String> contactsId = new ArrayList<String>();
	private ArrayList<String> contacts = new ArrayList<String>();
	/**
	 * Indexes into contactEntities, captured from the contact picker just before saving.
	 */
	private List<Integer> selectedItemIndexes = new ArrayList<Integer>();
	/**
	 * Every non-deleted device, in the same order as the device dialog's items, so the dialog's
	 * indexes map straight into this list.
	 */
	private ArrayList<Entity> deviceContacts = new ArrayList<Entity>();
	/**
	 * Devices chosen for this task; filled from the dialog or from tasks_devices when editing.
	 */
	private ArrayList<ADeviceContact> devices = new ArrayList<ADeviceContact>();
	/**
	 * Attachments shown in attachmentContainer. Each list position matches the position of its
	 * view in the container, and the long-click delete relies on this.
	 */
	private ArrayList<ATaskAttachment> attachments = new ArrayList<ATaskAttachment>();
	private ArrayList<Entity> contactEntities = new ArrayList<Entity>();
	/**
	 * Each spinner list from here on starts with a placeholder entry whose key is "-1", so spinner
	 * position 0 means nothing chosen.
	 */
	private ArrayList<Entity> reminderList = new ArrayList<Entity>();
	private ArrayList<Entity> showEventMarkerMinutes = new ArrayList<Entity>();
	private ArrayList<Entity> prevTaskMinutes = new ArrayList<Entity>();
	private ArrayList<Entity> departmentList = new ArrayList<Entity>();
	private ArrayList<Entity> showEventMarkers = new ArrayList<Entity>();
	private ArrayList<Entity> previousTasksList = new ArrayList<Entity>();
	private ArrayList<Entity> priorityList = new ArrayList<Entity>();
	/**
	 * All locations available to tasks; the next list holds the ones chosen, and showLocations
	 * holds the narrowed choices offered when locations and sections are linked.
	 */
	private ArrayList<Entity> locationEntities = new ArrayList<Entity>();
	private ArrayList<Entity> selectedLocationEntities = new ArrayList<Entity>();
	private ArrayList<Entity> sectionEntities = new ArrayList<Entity>();
	private ArrayList<Entity> selectedSectionEntities = new ArrayList<Entity>();
	/**
	 * Narrowed section choices built by filterSectionChoices; an empty list leaves the dialog to
	 * offer every section.
	 */
	private ArrayList<Entity> showSections = new ArrayList<Entity>();
	private ArrayList<Entity> showLocations = new ArrayList<Entity>();

	/**
	 * Receives "template_updated_action" after the reference-data download that
	 * startDataDownloadIfNeeded starts. It then binds the views and loads the arguments that
	 * onCreateView skipped, unless the fragment is no longer attached.
	 */
	BroadcastReceiver templateUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (downloadDialog != null) {
				downloadDialog.dismissSafely();
			}
			if (getActivity() != null) {
				bindViews(getView());
				loadArguments();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager.registerReceiver(templateUpdateReceiver,
				new IntentFilter("template_updated_action"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		View layout = inflater.inflate(
				R.layout.create_new_task, container, false);
		timeFormatText = getString(R.string.validation_please_select_time);
		// Must come before loadLoginInfo, which writes the stadium, device and token values into
		// this object.
		task = new ANewTask();
		notifyDashboard(R.id.linearLayoutTabletNavigationTasks);
		loadLoginInfo();
		// startDataDownloadIfNeeded returns true only when it has started the download; otherwise
		// the form is bound now.
		if (!startDataDownloadIfNeeded()) {
			bindViews(layout);
			loadArguments();
		}
		return layout;
	}

	/**
	 * Picks one of two entry paths. A non-zero TASK_ID loads that local row for editing, while an
	 * extra_params JSON string fetches the task from the server first. Without either, the form
	 * stays blank for a new task. Any exception is printed and the form stays as bound.
	 */
	private void loadArguments() {
		try {
			Bundle arguments = getArguments();
			if (arguments != null && arguments.containsKey("TASK_ID")
					&& arguments.getLong("TASK_ID", 0) != 0) {
				localTaskId = arguments.getLong("TASK_ID", 0);
				if (localTaskId != 0) {
					actionPanel.setVisibility(View.VISIBLE);
					loadTaskForEdit();
				}
			} else if (arguments != null
					&& arguments.containsKey("extra_params")) {
				// Server path for opening a task from a notification; the notification id defaults
				// to 0 when absent.
				fetchTaskDetails(arguments.getString("extra_params"));
				clearPushNotificationFlag(arguments.getLong("local_notification_id", 0));
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (null != loadingDialog && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		if (!isNotesViewAdded) {
			if (!TextUtils.isEmpty(notes))
				editorFragment.setNotes(notes);
			isNotesViewAdded = true;
		}
	}

	/**
	 * Posts the stadium, server task id, device id and access token. On success it stores the
	 * returned task through SyncDataWriter, maps the server id to a local _id and loads that row
	 * into the form. On failure it shows a connection toast and pops this fragment off the back
	 * stack.
	 */
	private void fetchTaskDetails(String jsonString) {
		try {
			final LoadingDialog loadingDialog = new LoadingDialog(getActivity(),
					getResources().getString(
							R.string.label_loading_task_details));
			loadingDialog.show();
			final JSONObject params = new JSONObject(jsonString);
			Map<String, String> param = new HashMap<>();
			param.put("stadium_id", settings.getStadiumId());
			// optString returns an empty string when the JSON has no task_id.
			param.put("task_id", params.optString("task_id"));
			param.put("device_id", settings.getDeviceId());
			param.put("access_token", settings.getAccessToken());
			String url = "https://api.taskapp.example"
					+ getResources().getString(
					R.string.url_refresh_task_details);
			NetworkStatusJsonRequest request = new NetworkStatusJsonRequest(
					Request.Method.POST, url, param,
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							Logger2.debug("response", "Refresh tasks Details Response:-" + response.toString());
							/* Save downloaded tasks in local database */
							new SyncDataWriter(getActivity()
									.getApplicationContext())
									.saveTasks(response, 0);
							/* Update Views After download */
							findTaskIdByServerId(params.optString("task_id"));
							loadingDialog.dismissSafely();
							// findTaskIdByServerId set localTaskId as a side effect just before;
							// if no local row matched, it keeps its earlier value and the edit
							// panel stays hidden.
							if (localTaskId != 0) {
								actionPanel.setVisibility(View.VISIBLE);
							}
							// Set before loadTaskForEdit so that method writes the notes into the
							// editor; onResume has already run by the time this response arrives.
							isContactsLoaded = true;
							loadTaskForEdit();
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							Logger2.debug("response", "Refresh tasks Details Response:-" + error.toString());
							loadingDialog.dismissSafely();
							Toast.makeText(
									getActivity(),
									getResources()
											.getString(
													R.string.connection_error_internet),
									Toast.LENGTH_SHORT).show();
							getActivity().getSupportFragmentManager().popBackStack();
						}
					});
			request.setContext(getActivity());
			RequestQueues.getRequestQueue(getActivity())
					.add(request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private long findTaskIdByServerId(String serverId) {
		String query = "select _id from tasks where id=?";
		// Binds the server id as a query argument; the _id of the first matching row overwrites
		// localTaskId, which is also the return value.
		Cursor cur = DatabaseManager.getInstance().openDatabase().rawQuery(query, new String[] { serverId });
		if (cur.moveToFirst()) {
			localTaskId = cur.getInt(cur.getColumnIndex("_id"));
		}
		cur.close();
		DatabaseManager.getInstance().closeDatabase();
		return localTaskId;
	}

	private void clearPushNotificationFlag(long _id) {
		// Sets is_sceen to 0 on the push_notifications row with the given _id; when no row has
		// that id, nothing changes.
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		ContentValues cv = new ContentValues();
		cv.put("is_sceen", 0);
		db.update("push_notifications", cv, "_id=" + _id, null);
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Looks up every form view, wires the listeners and fills each spinner from its source.
	 * Spinner adapters must be set here before loadTaskForEdit selects positions in them, which is
	 * why both entry points call bindViews before loadArguments.
	 */
	private void bindViews(View view) {
		setTitleText(getString(R.string.act_title_new_task));
		notifyDashboard(R.id.linearLayoutTabletNavigationTasks);
		attachmentContainer = (LinearLayout) view
				.findViewById(R.id.attachLayout);
		actionPanel = (LinearLayout) view
				.findViewById(R.id.lnrTaskActionPanel);
		// The Deferred/Completed action panel is shown only for a task that already has a local
		// row.
		if (localTaskId != 0) {
			actionPanel.setVisibility(View.VISIBLE);
		}
		btnCancel = (Button) view.findViewById(R.id.btnTaskDeferred);
		btnUpdate = (Button) view.findViewById(R.id.btnTaskCompleted);
		btnUpdate.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		taskNameLabel = (TextView) view
				.findViewById(R.id.taskNameLable);
		// The label text is run through prependRequiredMarker and rendered as HTML to mark the
		// field as required; the time and assign-to labels below get the same treatment.
		taskNameLabel.setText(Html.fromHtml(AppUtils
				.prependRequiredMarker(taskNameLabel.getText().toString())));
		editxtTaskName = (EditText) view
				.findViewById(R.id.editxtTaskName);
		// A new editor child fragment is added each time bindViews runs; the notes are read from
		// it with getNotes at save time.
		editorFragment = new AdvancedEditorFragment();
		getChildFragmentManager().beginTransaction()
				.add(R.id.advanced_editor_frag_event_task, editorFragment).commit();
		editorFragment
				.setNoteChangeListener(new AdvancedEditorFragment.NoteChangeListener() {
					@Override
					public void onNoteChanged(String notes) {

					}
				});
		viewSectionDialogButton = (TextView) view
				.findViewById(R.id.txtVwSectionDialog);
		viewSectionDialogButton.setOnClickListener(this);
		viewLocationDialogButton = (TextView) view
				.findViewById(R.id.txtVwLocationDialog);
		viewLocationDialogButton.setOnClickListener(this);

		timeLable = (TextView) view.findViewById(R.id.timeLable);
		timeLable.setText(Html.fromHtml(AppUtils
				.prependRequiredMarker(timeLable.getText().toString())));

		radBtnTaskTime = (RadioButton) view
				.findViewById(R.id.radBtnTaskTime);
		// Fixed time is the default mode, so the marker and previous-task spinners below start
		// disabled.
		radBtnTaskTime.setChecked(true);
		radBtnTaskTime.setOnClickListener(this);

		markerLable = (TextView) view.findViewById(R.id.markerLable);
		radBtnEventMarker = (RadioButton) view
				.findViewById(R.id.radBtnTaskEventMarker);
		radBtnEventMarker.setOnClickListener(this);

		prevTaskLable = (TextView) view.findViewById(R.id.prevTaskLable);
		radBtnPreviousTask = (RadioButton) view
				.findViewById(R.id.radBtnTaskPreviousTask);
		radBtnPreviousTask.setOnClickListener(this);

		priorities = (Spinner) view
				.findViewById(R.id.taskSpinnerTaskPriority);
		priorities.setOnItemSelectedListener(this);
		priorities.requestFocus();
		loadPriorities();

		timeReminder = (Spinner) view
				.findViewById(R.id.taskSpinnerTimeReminder);
		timeReminder.setOnItemSelectedListener(this);
		loadReminders();

		timeEventMarker = (Spinner) view
				.findViewById(R.id.taskSpinnerEventMarker);
		timeEventMarker.setOnItemSelectedListener(this);
		timeEventMarker.setEnabled(false);
		loadEventMarkers();

		timeEventMarkerMinutes = (Spinner) view
				.findViewById(R.id.taskSpinnerEventMarkerMinutes);
		timeEventMarkerMinutes.setOnItemSelectedListener(this);
		timeEventMarkerMinutes.setEnabled(false);
		loadEventMarkerMinutes();

		previousTasks = (Spinner) view
				.findViewById(R.id.taskSpinnerPreviousTask);
		previousTasks.setOnItemSelectedListener(this);
		previousTasks.setEnabled(false);
		loadPreviousTasks();

		dateTimePicker = (TextView) view
				.findViewById(R.id.taskDateTimePicker);
		dateTimePicker.setOnClickListener(this);

		previousTasksMinutes = (Spinner) view
				.findViewById(R.id.taskSpinnerPreviousTaskMinutes);
		previousTasksMinutes.setOnItemSelectedListener(this);
		previousTasksMinutes.setEnabled(false);
		loadPrevTaskMinutes();

		assignToLabel = (TextView) view
				.findViewById(R.id.assignToLable);
		assignToLabel.setText(Html.fromHtml(AppUtils
				.prependRequiredMarker(assignToLabel.getText().toString())));

		// Load department drop down.
		timeSelection = (Spinner) view
				.findViewById(R.id.taskSpinnerAssinedTo);
		timeSelection.setOnItemSelectedListener(this);
		loadDepartments();

		// Load contact multi select spinner
		multiSelectSpinneContacts = (MultiSelectSpinner) view
				.findViewById(R.id.taskSpinnerTaskContact);
		multiSelectSpinneContacts.setOnItemSelectedListener(this);
		multiSelectSpinneContacts.setOnMultiSelectionDialogListener(this);
		// The picker starts empty and is refilled by loadContacts once a department is chosen.
		multiSelectSpinneContacts.setItems(contactEntities, 0);

		loadLocationEntities();
		loadSectionEntities();

		// Load devices.
		chkbxDevice = (CheckBox) view.findViewById(R.id.chkbxDevice);
		// The device dialog must exist before the click handler below can open it; loadDevices
		// then fills the list it offers.
		setupDeviceDialog();
		loadDevices();
		// With devices already chosen, a click that unchecks the box is undone right away and the
		// dialog reopens. The box can therefore be cleared only by confirming an empty selection
		// or cancelling with none chosen.
		chkbxDevice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (devices.size() > 0) {
					chkbxDevice.setChecked(true);
				}
				if (chkbxDevice.isChecked() && isDeviceCheckEnabled) {
					new LoadDevicesTask().execute();
				}
			}
		});

		checkBoxEmail = (CheckBox) view.findViewById(R.id.chkbxEmail);
		// This listener also fires when loadTaskForEdit checks the box, so the flag always matches
		// the box state.
		checkBoxEmail
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean checked) {
						if (checked) {
							emailStatusFlag = "1";
						} else {
							emailStatusFlag = "0";
						}
					}
				});
		checkBoxText = (CheckBox) view.findViewById(R.id.chkbxText);
		checkBoxText
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean checked) {
						if (checked) {
							textStatusFlag = "1";
						} else {
							textStatusFlag = "0";
						}
					}
				});
	}

	/**
	 * onConfirm rebuilds devices from the confirmed indexes into deviceContacts, so those two
	 * lists must stay in the same order. An empty confirmation unchecks the box and sets the flag
	 * to "0". onCancel sets the box to match whatever devices are still chosen.
	 */
	private void setupDeviceDialog() {
		multiSelectSpinner = new MultiSelectSpinner(getActivity(),
				new MultiSelectSpinner.MultiSelectListener() {
					@Override
					public void onConfirm(String selectedItemString,
							ArrayList<String> selectedItems,
							ArrayList<Integer> selectedItemIndexes, AlertDialog dialog) {

						// Cleared first, so a confirmation replaces the earlier choice rather than
						// adding to it.
						devices.clear();
						if (selectedItemIndexes.size() > 0) {
							for (int index = 0; index < selectedItemIndexes
									.size(); index++) {
								ADeviceContact entity = (ADeviceContact) deviceContacts
										.get(selectedItemIndexes
												.get(index));
								devices.add(entity);
							}
							devStatusFlag = "1";
						} else {
							// Nothing chosen: the box is unchecked so the saved device flag
							// becomes "0".
							chkbxDevice.setChecked(false);
							devStatusFlag = "0";
						}
						dialog.dismiss();
					}

					@Override
					public void onCancel() {
						// Cancelling keeps the earlier selection, and the box follows it.
						if (devices.size() == 0) {
							chkbxDevice.setChecked(false);
						} else {
							chkbxDevice.setChecked(true);
						}
					}
				});
		multiSelectSpinner
				.setTitle(getString(R.string.entity_select_device));
	}

	/**
	 * Switches the form to fixed-time mode and clears the marker and previous-task state and
	 * widgets. Nothing happens while isTimeSet is already true, which keeps a chosen time when the
	 * radio button is clicked again.
	 */
	private void resetTimeSelection() {
		if (!isTimeSet) {
			// A loaded task already has timeSettingTime, so the mode counts as complete at once; a
			// new task waits for the picker to set the flag.
			if (null != timeSettingTime) {
				isTimeSet = true;
			} else {
				isTimeSet = false;
			}
			radBtnTaskTime.setChecked(true);
			dateTimePicker.setEnabled(true);
			timeReminder.setEnabled(true);

			eventMarker_item = null;
			evtMarker_item = null;
			isEventMarkerSelected = false;
			radBtnEventMarker.setChecked(false);
			// Resetting the spinners to position 0 routes the placeholder through onItemSelected,
			// which nulls the matching items again.
			timeEventMarker.setSelection(0);
			timeEventMarkerMinutes.setSelection(0);
			timeEventMarker.setEnabled(false);
			timeEventMarkerMinutes.setEnabled(false);

			prevTask_item_2 = null;
			prevTask_item = null;
			isPreviousTaskSelected = false;
			radBtnPreviousTask.setChecked(false);
			previousTasks.setSelection(0);
			previousTasksMinutes.setSelection(0);
			previousTasks.setEnabled(false);
			previousTasksMinutes.setEnabled(false);
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.media_menu, menu);
		if (!settings.hasCamera()) {
			MenuItem menuItem = menu.findItem(R.id.image);
			MenuItem videoMenu = menu.findItem(R.id.video);
			menuItem.setVisible(false);
			videoMenu.setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.image:
			// Sequence for a task that already has an attachment: confirm, clearAttachments
			// removes its row and view, then the camera opens.
			if (attachments.size() > 0) {
				new ConfirmDialog2(getActivity(),
						getResources().getString(R.string.delete),
						getResources().getString(R.string.cancel_btn),
						getResources()
								.getString(R.string.delete_task_attachment),
						1000,
						new ConfirmDialog2.ConfirmListener() {
							@Override
							public void onPositive() {
								clearAttachments();
								takePhoto(context);
							}

							@Override
							public void onNegative() {

							}
						});
			} else {
				takePhoto(context);
			}
			break;

		case R.id.video:
			if (attachments.size() > 0) {
				new ConfirmDialog2(getActivity(),
						getResources().getString(R.string.delete),
						getResources().getString(R.string.cancel_btn),
						getResources()
								.getString(R.string.delete_task_attachment),
						1000,
						new ConfirmDialog2.ConfirmListener() {
							@Override
							public void onPositive() {
								clearAttachments();
								recordVideo(context);
							}

							@Override
							public void onNegative() {

							}
						});
			} else {
				recordVideo(context);
			}
			break;

		case android.R.id.home:
			// The stored attachment row was deleted but no save followed, so saveCurrentAttachment
			// puts the loaded record back before the screen closes.
			if (isAttachmentDeleted == 1 && !isTaskUpdated) {
				saveCurrentAttachment();
			}
			// On the tablet dashboard the fragment is popped; when it runs in its own activity,
			// that activity is finished.
			if (getActivity() instanceof ActTabletDashboard) {
				getActivity().getSupportFragmentManager().popBackStack();
			} else {
				getActivity().finish();
			}
			break;
		case R.id.audio:
			if (attachments.size() > 0) {
				new ConfirmDialog2(getActivity(),
						getResources().getString(R.string.delete),
						getResources().getString(R.string.cancel_btn),
						getResources()
								.getString(R.string.delete_task_attachment),
						1000,
						new ConfirmDialog2.ConfirmListener() {
							@Override
							public void onPositive() {
								clearAttachments();
								recordAudio(context);
							}

							@Override
							public void onNegative() {

							}
						});
			} else {
				recordAudio(context);
			}
			break;

		case R.id.save:
			// These checks set the message for the checked mode that is still incomplete; for
			// example, the previous-task radio with no task chosen gives the "select previous
			// task" message. Later checks override earlier ones.
			if (radBtnTaskTime.isChecked() && timeSettingTime == null) {
				timeFormatText = getString(R.string.validation_please_select_time);
			}

			if (radBtnEventMarker.isChecked() && eventMarker_item == null) {
				timeFormatText = getString(R.string.validation_please_select_event_marker);
			}

			if (radBtnPreviousTask.isChecked() && prevTask_item_2 == null) {
				timeFormatText = getString(R.string.validation_please_select_previous_task);
			}
			if (validateTaskForm()) {
				// Must run before insertTask or updateTask, which write deviceTaskUniqueId into
				// the task row and the link rows.
				generateDeviceTaskId();
				// Captures the contact picker's indexes now; insertContactLinks reads
				// selectedItemIndexes, not the picker.
				saveSelectedContacts(0);
				if (localTaskId == 0) {
					insertTask();
				} else {
					updateTask();
				}
			}
			break;
		}
		return false;
	}

	/**
	 * Builds the priority list: a "-1" placeholder first, then the non-deleted task priorities
	 * ordered by the numeric value of priority_order. The database is closed in finally even when
	 * reading fails.
	 */
	private void loadPriorities() {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			priorityList.clear();
			ATaskPriority selectPriority = new ATaskPriority();
			selectPriority.setKey("-1");
			selectPriority.setValue(getString(R.string.label_select_priority));
			selectPriority.setPriorityId("-1");
			selectPriority.setPriority(getString(R.string.label_select_priority));
			priorityList.add(selectPriority);
			// abs() turns the order column into a number, so for example "10" sorts after "2"
			// rather than before it.
			Cursor cursor = db
					.rawQuery(
							"select priority_id,priority,priority_order from priority where task=1 AND is_deleted=0 order by abs(priority_order)",
							null);
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				do {
					ATaskPriority priority = new ATaskPriority();
					priority.setKey(cursor.getString(cursor
							.getColumnIndex("priority_id")));
					priority.setValue(cursor.getString(cursor
							.getColumnIndex("priority")));
					priority.setPriorityId(cursor.getString(cursor
							.getColumnIndex("priority_id")));
					priority.setPriority(cursor.getString(cursor
							.getColumnIndex("priority")));
					priorityList.add(priority);
				} while (cursor.moveToNext());
			}
			cursor.close();
			// The placeholder keeps the adapter from ever being empty, so the empty view set below
			// is a fallback.
			priorities.setAdapter(new EntitySpinnerAdapter(getActivity(),
					R.id.text1, priorityList));

			View emptyViewPriority = View.inflate(getActivity(),
					R.layout.simple_spinner_item, null);
			TextView text = (TextView) emptyViewPriority
					.findViewById(R.id.text1);
			text.setText(getString(R.string.label_no_priority_found));
			priorities.setEmptyView(emptyViewPriority);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Lists the non-deleted markers of the current event, ordered by marker_id, after a "-1"
	 * placeholder. Column 1 (marker_id) becomes the entity id, so a marker_id that is not an
	 * integer stops the loop and is caught below.
	 */
	private void loadEventMarkers() {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			showEventMarkers.clear();
			AEventMarker eventMarker = new AEventMarker();
			eventMarker.setId(-1);
			eventMarker.setName(getString(R.string.select_event_marker));
			showEventMarkers.add(eventMarker);
			Cursor cursor = db.rawQuery("Select _id,marker_id,marker_name from "
					+ "event_marker where" + " deleted='0'"
					+ " AND event_id=\"" + settings.getEventId() + "\" "
					+ " order by marker_id", null);
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				do {
					AEventMarker event_marker = new AEventMarker();
					event_marker.setId(Integer.parseInt(cursor.getString(1)));
					event_marker.setName(cursor.getString(2));
					showEventMarkers.add(event_marker);

				} while (cursor.moveToNext());
			}
			cursor.close();
			timeEventMarker.setAdapter(new EntitySpinnerAdapter(getActivity(),
					R.id.text1, showEventMarkers));

			View emptyViewMarker = View.inflate(getActivity(),
					R.layout.simple_spinner_item, null);
			TextView text = (TextView) emptyViewMarker
					.findViewById(R.id.text1);
			text.setText(getString(R.string.label_no_marker_found));
			timeEventMarker.setEmptyView(emptyViewMarker);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Lists the departments mapped to the current facility that pass the status flags, sorted by
	 * name, after a "-1" placeholder. The left join keeps a mapping even when its department row
	 * is missing, and the name is then null.
	 */
	private void loadDepartments() {
		SQLiteDatabase db;
		try {
			db = DatabaseManager.getInstance().openDatabase();
			departmentList.clear();
			DepartmentEntity dept_list = new DepartmentEntity();
			dept_list.setId("-1");
			dept_list.setDepartment(getString(R.string.entity_label_select_department));
			departmentList.add(dept_list);
			// The facility id is concatenated into the SQL string, unquoted.
			String query = "select facility_map.department_id,dept.department_name from department_facility_map AS facility_map left join department as dept on facility_map.department_id=dept.department_id where deleted_status=0 AND show_on_device=1 AND ims_status=1 and "
					+ "facility_map.facility_id=" + settings.getFacilityId()
					+ " ORDER BY dept.department_name ASC";
			Cursor cursor = db.rawQuery(query, null);
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				do {
					DepartmentEntity depart = new DepartmentEntity();
					depart.setId(cursor.getString(0));
					depart.setDepartment(cursor.getString(1));
					departmentList.add(depart);
				} while (cursor.moveToNext());
			}
			cursor.close();

			timeSelection.setAdapter(new EntitySpinnerAdapter(getActivity(),
					R.id.text1, departmentList));
			View emptyView = View.inflate(getActivity(),
					R.layout.simple_spinner_item, null);
			TextView text = (TextView) emptyView
					.findViewById(R.id.text1);
			text.setText(getString(R.string.label_no_departments_found));
			timeSelection.setEmptyView(emptyView);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Rebuilds the contact picker for facility_item, so facility_item must be non-null on entry.
	 * First it collects the department's contact ids that also belong to the current facility.
	 * Then it loads each matching contact row, and only those with a row enter contacts and
	 * contactEntities. The picker's indexes therefore line up with contactEntities.
	 */
	private void loadContacts() {
		SQLiteDatabase db;
		try {
			db = DatabaseManager.getInstance().openDatabase();
			contactsId.clear();
			contacts.clear();
			contactEntities.clear();
			Cursor cursor = db
					.rawQuery(
							"select contact_id from deviceContact where display_in_assigned_to=1 AND department_id=\""
									+ facility_item.getId() + "\"", null);
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				do {
					// isContactInFacility opens and closes the database itself, once for each
					// contact id.
					boolean isAvailaible = isContactInFacility(cursor
							.getString(0));
					if (isAvailaible) {
						contactsId.add(cursor.getString(0));
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
			if (contactsId.size() > 0) {
				for (int i = 0; i < contactsId.size(); i++) {
					// A "-1" id is skipped rather than queried.
					if (!contactsId.get(i).equals("-1")) {
						String query = "select id,firstname,lastname from contact  where available_status=1 AND display_on_device=1 AND deleted=0 AND contact_id="
								+ contactsId.get(i) + " order by firstname ASC";

						// Admin logins also see contacts that are hidden from devices, because the
						// display_on_device filter is dropped.
						if (TextUtils.equals(settings.getCurrentLoginType(), "admin")) {
							query = "select id,firstname,lastname from contact  where available_status=1 AND deleted=0 AND contact_id="
									+ contactsId.get(i) + " order by firstname ASC";
						}

						Cursor cursorDetails = db.rawQuery(query, null);
						cursorDetails.moveToFirst();
						if (cursorDetails.getCount() > 0) {
							AContactDetail contact = new AContactDetail();
							contact.setId(cursorDetails.getString(0));
							contact.setContactId(contactsId.get(i));
							contact.setFirstName(cursorDetails.getString(1));
							contact.setLastName(cursorDetails.getString(2));
							contact.setSelected(false);
							contacts.add(contact.getFirstName() + " " + contact.getLastName());
							contactEntities.add(contact);
						}
						cursorDetails.close();
					}
				}
			}
			// Replacing the items drops any earlier selection; when editing, onDepartmentChanged
			// then calls loadSelectedContacts to mark the stored contacts again.
			multiSelectSpinneContacts.setItems(contactEntities, 0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Returns true at the first contact_facility_map row whose facility_id equals the stored
	 * facility id, ignoring case. It returns false when there are no rows or when an error is
	 * caught.
	 */
	private boolean isContactInFacility(String contactId) {
		boolean isMember = false;
		try {
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			String query = "select facility_id from contact_facility_map where contact_id="
					+ "\"" + contactId + "\"";
			Cursor cur = db.rawQuery(query, null);
			cur.moveToFirst();
			if (cur.getCount() > 0) {
				String facilityId = new PrefsStore(getActivity()
						.getApplicationContext()).getFacilityId();
				do {
					if (facilityId.equalsIgnoreCase(cur.getString(cur
							.getColumnIndex("facility_id")))) {
						isMember = true;
						break;
					}
				} while (cur.moveToNext());
			}
			cur.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		return isMember;
	}

	/**
	 * Appends every non-deleted device, ordered by device_id, to deviceContacts without clearing
	 * it first; setupDeviceDialog and preselectDevices index into this list.
	 */
	private void loadDevices() {
		try {
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			String query = "select _id,device_id,device_type from devices "
					+ " where deleted=0"
					+ " ORDER BY device_id ASC";
			Cursor cursor = db.rawQuery(query, null);
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				do {
					ADeviceContact device = new ADeviceContact();
					device.set_id(cursor.getString(0));
					device.setDeviceId(cursor.getString(1));
					device.setDeviceType(cursor.getString(2));
					deviceContacts.add(device);
				} while (cursor.moveToNext());
				cursor.close();
			} else {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Gives the dialog the full device list, then marks each chosen device at the position whose
	 * _id matches. A chosen device missing from deviceContacts is simply not marked.
	 */
	private void preselectDevices() {
		multiSelectSpinner.setItems(deviceContacts);
		if (devices.size() > 0) {
			for (ADeviceContact device : devices) {
				int size = deviceContacts.size();
				for (int index = 0; index < size; index++) {
					ADeviceContact dev = (ADeviceContact) deviceContacts.get(index);
					if (device.get_id().equals(dev.get_id())) {
						multiSelectSpinner.selectItem(Integer.valueOf(index));
						break;
					}
				}
			}
		}
	}

	/**
	 * Placeholder "-1", then 24 entries from 5 to 120 minutes in steps of 5; each key is the
	 * minute count as text, for example "15". The two minute lists below are built the same way.
	 */
	private void loadReminders() {
		reminderList.clear();
		reminderList.add(new AReminder("-1", getString(R.string.label_select_reminder)));
		for (int index = 5; index <= 120; index = (index + 5)) {
			reminderList.add(new AReminder("" + index, index + getString(R.string.label_Minutes)));
		}
		timeReminder.setAdapter(new EntitySpinnerAdapter(getActivity(),
				R.id.text1, reminderList));
		View emptyViewReminder = View.inflate(getActivity(),
				R.layout.simple_spinner_item, null);
		TextView reminderNone = (TextView) emptyViewReminder
				.findViewById(R.id.text1);
		reminderNone.setText(getString(R.string.label_no_reminders));
		timeReminder.setEmptyView(emptyViewReminder);
	}

	private void loadEventMarkerMinutes() {
		showEventMarkerMinutes.clear();
		showEventMarkerMinutes.add(new AEvtMarkerMinute("-1", getString(R.string.label_select_minutes)));
		for (int index = 5; index <= 120; index = (index + 5)) {
			showEventMarkerMinutes.add(new AEvtMarkerMinute("" + index, index + getString(R.string.label_Minutes)));
		}
		timeEventMarkerMinutes.setAdapter(new EntitySpinnerAdapter(
				getActivity(), R.id.text1, showEventMarkerMinutes));
		View emptyViewEventMarker = View.inflate(getActivity(),
				R.layout.simple_spinner_item, null);
		TextView markerMinuteNone = (TextView) emptyViewEventMarker
				.findViewById(R.id.text1);
		markerMinuteNone.setText(getString(R.string.label_no_minutes));
		timeEventMarkerMinutes.setEmptyView(emptyViewEventMarker);

	}

	/**
	 * Lists the tasks that can be followed: those in the current event that are neither completed
	 * nor deleted, excluding this task's own _id. The key is the server id column and _id keeps
	 * the local id. loadTaskForEdit runs it again once localTaskId is known, so a task cannot be
	 * linked to itself.
	 */
	private void loadPreviousTasks() {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		final APreviousTask itema = new APreviousTask();
		itema.setKey("-1");
		itema.setValue(getString(R.string.entity_label_select_task));
		itema.setTaskId("-1");
		itema.setTaskEventId("-1");
		itema.setTaskName(getString(R.string.entity_label_select_task));
		itema.setTaskIsDeleted("");
		itema.setTaskStatus("");
		itema.setSelected(false);
		itema.set_id(-1);
		previousTasksList.clear();
		previousTasksList.add(itema);
		try {
			// Both the event id and localTaskId are concatenated into the SQL string.
			Cursor cursor = db
					.rawQuery(
							"select _id,id,event_id,task,status,is_deleted from tasks where status != "
									+ "\"Completed\""
									+ " AND event_id=\"" + settings.getEventId()
									+ "\" AND is_deleted=0"
									+ " AND _id != " + localTaskId, null);
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				do {
					APreviousTask item = new APreviousTask();
					item.set_id(cursor.getInt(cursor.getColumnIndex("_id")));
					item.setKey(""
							+ cursor.getString(cursor.getColumnIndex("id")));
					item.setValue(cursor.getString(cursor
							.getColumnIndex("task")));
					item.setTaskId(""
							+ cursor.getString(cursor.getColumnIndex("id")));
					item.setTaskEventId(cursor.getString(cursor
							.getColumnIndex("event_id")));
					item.setTaskName(cursor.getString(cursor
							.getColumnIndex("task")));
					item.setTaskStatus(cursor.getString(cursor
							.getColumnIndex("status")));
					item.setTaskIsDeleted(cursor.getString(cursor
							.getColumnIndex("is_deleted")));
					item.setSelected(false);
					previousTasksList.add(item);
				} while (cursor.moveToNext());
			}
			cursor.close();
			previousTasks.setAdapter(new EntitySpinnerAdapter(getActivity(),
					R.id.text1, previousTasksList));
			View emptyViewPreviousTask = View.inflate(getActivity(),
					R.layout.simple_spinner_item, null);
			TextView emptyText = (TextView) emptyViewPreviousTask
					.findViewById(R.id.text1);
			emptyText.setText(getString(R.string.empty_view_lable_no_previous_task_found));
			previousTasks.setEmptyView(emptyViewPreviousTask);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	private void loadPrevTaskMinutes() {
		prevTaskMinutes.clear();
		prevTaskMinutes.add(new APrevTaskMinute("-1", getString(R.string.label_select_minutes)));
		for (int index = 5; index <= 120; index = (index + 5)) {
			prevTaskMinutes.add(new APrevTaskMinute("" + index, index + getString(R.string.label_Minutes)));
		}
		previousTasksMinutes.setAdapter(new EntitySpinnerAdapter(getActivity(),
				R.id.text1, prevTaskMinutes));
		View emptyViewPreviousTaskMinute = View.inflate(getActivity(),
				R.layout.simple_spinner_item, null);
		TextView prevTaskStatus = (TextView) emptyViewPreviousTaskMinute
				.findViewById(R.id.text1);
		prevTaskStatus.setText(getString(R.string.label_no_minutes));
		previousTasksMinutes.setEmptyView(emptyViewPreviousTaskMinute);
	}

	/**
	 * Routes each spinner change to its handler by view id; it also runs when code calls
	 * setSelection on these spinners.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int spinnerPos,
			long id) {
		Spinner spinner = (Spinner) parent;
		switch (spinner.getId()) {

		case R.id.taskSpinnerAssinedTo:
			onDepartmentChanged(spinnerPos);
			break;

		case R.id.taskSpinnerTaskPriority:
			onPriorityChanged(spinnerPos);
			break;

		case R.id.taskSpinnerTimeReminder:
			onReminderChanged(spinnerPos);
			break;

		case R.id.taskSpinnerEventMarker:
			onEventMarkerChanged(spinnerPos);
			break;

		case R.id.taskSpinnerEventMarkerMinutes:
			onEventMarkerMinuteChanged(spinnerPos);
			break;

		case R.id.taskSpinnerPreviousTask:
			onPreviousTaskChanged(spinnerPos);
			break;

		case R.id.taskSpinnerPreviousTaskMinutes:
			onPrevTaskMinuteChanged(spinnerPos);
			break;
		default:
			break;
		}
	}

	/**
	 * The "-1" placeholder clears the chosen priority, and insertTask then writes an empty
	 * priority_id. priorityChosen stays true once any real priority has been picked.
	 */
	private void onPriorityChanged(int spinnerPos) {
		try {
			selectedPriority = (ATaskPriority) priorities.getAdapter().getItem(
					spinnerPos);
			if (selectedPriority.getKey().equals("-1")) {
				selectedPriority = null;
			} else {
				priorityChosen = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Placeholder: reminder_item becomes null, and the save paths then write reminder 0. A real
	 * entry such as "30" sets reminderMinutes to 30 and keeps its label.
	 */
	private void onReminderChanged(int spinnerPos) {
		reminder_item = (AReminder) timeReminder.getAdapter().getItem(spinnerPos);
		if (reminder_item.getKey().equals("-1")) {
			reminder_item = null;
		} else {
			try {
				isReminderSet = 1;
				if (null != reminder_item) {
					reminderMinutes = Integer.parseInt(reminder_item.getKey());
					reminderLabel = reminder_item.getValue();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unlike the reminder handler, this keeps the placeholder object in evtMarker_item and clears
	 * only the reminder string. insertTask and updateTask therefore check the key for "-1" again.
	 * The previous-task minutes handler below works the same way.
	 */
	private void onEventMarkerMinuteChanged(int spinnerPos) {
		try {
			evtMarker_item = (AEvtMarkerMinute) timeEventMarkerMinutes
					.getAdapter().getItem(spinnerPos);
			if (evtMarker_item.getKey().equals("-1")) {
				eventMarkerReminder = null;
			} else {
				if (null != evtMarker_item) {
					eventMarkerReminder = evtMarker_item.getKey();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onPrevTaskMinuteChanged(int pos) {
		try {
			prevTask_item = (APrevTaskMinute) previousTasksMinutes
					.getAdapter().getItem(pos);
			if (prevTask_item.getKey().equals("-1")) {
				previousTaskReminder = null;
			} else {
				if (null != prevTask_item) {
					previousTaskReminder = prevTask_item.getKey();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A real department reloads the contacts and, when editing, marks the stored ones. The
	 * placeholder reloads contacts for the placeholder id and then clears facility_item, which
	 * makes validateTaskForm refuse to save.
	 */
	private void onDepartmentChanged(int spinnerPos) {
		try {
			facility_item = (DepartmentEntity) timeSelection.getAdapter()
					.getItem(spinnerPos);
			if (facility_item.getKey().equals("-1")) {
				loadContacts();
				facility_item = null;
				isFacilitySelected = false;
			} else {
				isFacilitySelected = true;
				loadContacts();
				if (localTaskId != 0) {
					loadSelectedContacts();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A real marker clears the time and previous-task fields; the matching widgets are reset in
	 * selectEventMarkerMode, which the radio button triggers.
	 */
	private void onEventMarkerChanged(int spinnerPos) {
		try {
			eventMarker_item = (AEventMarker) timeEventMarker.getAdapter()
					.getItem(spinnerPos);
			if (eventMarker_item.getKey().equals("-1")) {
				eventMarker_item = null;
				isEventMarkerSelected = false;
			} else {
				isEventMarkerSelected = true;
				isTimeSet = false;
				isPreviousTaskSelected = false;
				prevTask_item_2 = null;
				prevTask_item = null;
				timeSettingTime = null;
				reminder_item = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * An empty or "-1" task id counts as no selection. Otherwise the fixed-time and event-marker
	 * fields are cleared, so that only this mode stays active.
	 */
	private void onPreviousTaskChanged(int spinnerPos) {
		try {
			prevTask_item_2 = (APreviousTask) previousTasks.getAdapter().getItem(
					spinnerPos);
			if (TextUtils.isEmpty(prevTask_item_2.getTaskId()) || TextUtils.equals(prevTask_item_2.getTaskId(), "-1")) {
				prevTask_item_2 = null;
				isPreviousTaskSelected = false;
			} else {
				isPreviousTaskSelected = true;
				isTimeSet = false;
				isEventMarkerSelected = false;
				timeSettingTime = null;
				reminder_item = null;
				eventMarker_item = null;
				evtMarker_item = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes the picker's current selected indexes in place of the cleared list.
	 */
	private void saveSelectedContacts(int facilitySpinnerPos) {
		try {
			selectedItemIndexes.clear();
			selectedItemIndexes = multiSelectSpinneContacts
					.getSelectedIndicies();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles the three capture results: 11002 is the camera photo, 11003 the recorded video and
	 * 11004 the recorded audio. The audio request succeeds with result code 1000 rather than
	 * RESULT_OK. The photo and audio paths read capturedFilePath from the base fragment. Each new
	 * attachment is marked dirty, added to attachments and shown.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 11002
				&& resultCode == Activity.RESULT_OK && null != capturedFilePath) {
			isAttachmentDirty = 1;
			File file = new File(capturedFilePath);
			// Post-processes the captured photo at capturedFilePath in the background.
			new ImageProcessingTask(getActivity(), capturedFilePath)
					.execute();
			ATaskAttachment attachment = new ATaskAttachment();
			// A media id of "-1" means no task_attachment_mapping row exists yet, so deleting this
			// attachment removes no record.
			attachment.setMediaId("-1");
			attachment.setName(file.getName());
			attachment.setPath(capturedFilePath);
			attachment.setType("Image");
			attachment.setOriginal_attachment(file.getName());
			attachments.add(attachment);
			addAttachmentView(attachment);
		}
		if (requestCode == 11003
				&& resultCode == Activity.RESULT_OK) {
			try {
				// The video is handed over as a content URI; the attachment is added only after
				// VideoUploadTask reports a file path.
				new VideoUploadTask(getActivity(), data.getData(),
						new ResultCallback() {
							@Override
							public void onSuccess(String result,
									String videoPath) {
								if (null != result) {
									isAttachmentDirty = 1;
									File file = new File(result);
									ATaskAttachment attachment = new ATaskAttachment();
									attachment.setMediaId("-1");
									attachment.setName(file.getName());
									attachment.setPath(result);
									attachment.setType("video");
									attachment.setStartIndex(0);
									attachment.setOriginal_attachment(file.getName());
									attachments.add(attachment);
									addAttachmentView(attachment);
								}
							}

							@Override
							public void onError(Exception e) {
							}
						}).execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (requestCode == 11004
				&& resultCode == 1000 && null != capturedFilePath) {
			isAttachmentDirty = 1;
			File file = new File(capturedFilePath);
			ATaskAttachment attachment = new ATaskAttachment();
			attachment.setMediaId("-1");
			attachment.setName(file.getName());
			attachment.setPath(capturedFilePath);
			attachment.setType("audio");
			attachment.setStartIndex(0);
			attachment.setOriginal_attachment(file.getName());
			attachments.add(attachment);
			addAttachmentView(attachment);
		}
	}

	/**
	 * Called with the processed image path and its original name. A null result adds nothing, and
	 * onVideoReady below follows the same rule.
	 */
	@Override
	protected void onImageReady(String result, String imageName) {
		if (null != result) {
			isAttachmentDirty = 1;
			ATaskAttachment attachment = new ATaskAttachment();
			File file = new File(result);
			attachment.setMediaId("-1");
			attachment.setName(file.getName());
			attachment.setPath(result);
			attachment.setType("Image");
			attachment.setOriginal_attachment(imageName);
			attachments.add(attachment);
			addAttachmentView(attachment);
		}
	}

	@Override
	protected void onVideoReady(String result, String videoName) {
		if (null != result) {
			isAttachmentDirty = 1;
			ATaskAttachment attachment = new ATaskAttachment();
			File file = new File(result);
			attachment.setMediaId("-1");
			attachment.setName(file.getName());
			attachment.setPath(result);
			attachment.setType("video");
			attachment.setStartIndex(0);
			attachment.setOriginal_attachment(videoName);
			attachments.add(attachment);
			addAttachmentView(attachment);
		}
	}

	/**
	 * Builds one attachment tile: a mic icon for audio, a thumbnail for images (a camera icon if
	 * the file is missing) and a video icon for video. The tile's tag is its child index, which
	 * the long-click delete uses to remove the same position from attachments.
	 */
	private void addAttachmentView(final ATaskAttachment attachment) {
		if (null != getActivity()) {
			try {
				LayoutInflater iInflater = LayoutInflater.from(getActivity());
				View mView = iInflater.inflate(R.layout.media_attach_item, null);
				LinearLayout headerLayout = (LinearLayout) mView
						.findViewById(R.id.headerLayout);
				headerLayout.setVisibility(View.GONE);
				TextView attchName = (TextView) mView.findViewById(R.id.attchName);
				attchName.setText(attachment.getName());
				ImageView attchMedia = (ImageView) mView.findViewById(R.id.media);
				if (attachment.getType().equalsIgnoreCase("audio")) {
					attchMedia.setScaleType(ScaleType.CENTER);
					attchMedia.setImageResource(R.drawable.ic_action_mic);
				} else if (attachment.getType().equalsIgnoreCase("Image")) {
					attchMedia.setScaleType(ScaleType.FIT_XY);
					File file = new File(attachment.getPath());
					if (file.exists()) {
						// Decodes a downsampled bitmap for the thumbnail; the 50 by 50 size is
						// passed to MediaUtils.decodeSampledFile.
						Bitmap bitmap = MediaUtils.decodeSampledFile(file, 50, 50);
						attchMedia.setImageBitmap(bitmap);

					} else {
						attchMedia.setScaleType(ScaleType.CENTER);
						attchMedia.setImageResource(R.drawable.ic_action_camera_attachment);
					}

				} else if (attachment.getType().equalsIgnoreCase("video")) {
					attchMedia.setScaleType(ScaleType.CENTER);
					attchMedia
							.setImageResource(R.drawable.ic_action_video_dark);
				}
				attachmentContainer.addView(mView);
				mView.setTag(attachmentContainer.indexOfChild(mView));
				mView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int index = (Integer) v.getTag();
						openAttachment(attachment);
					}
				});

				// After confirmation, the database row is removed first, then the list entry at
				// the tagged index and the view, and finally the tags are renumbered.
				mView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(final View v) {
						final int index = (Integer) v.getTag();
						new ConfirmDialog2(
								getActivity(),
								getResources().getString(R.string.delete),
								getResources()
										.getString(R.string.cancel_btn),
								getResources().getString(
										R.string.delete_or_preview),
								1000,
								new ConfirmDialog2.ConfirmListener() {

									@Override
									public void onPositive() {
										deleteAttachmentRecord(attachment);
										attachments.remove(index);
										attachmentContainer.removeView(v);
										refreshAttachmentPositions();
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

	/**
	 * Renumbers each tile's tag to its current position. For example, after A is removed from [A,
	 * B], B's tag goes from 1 to 0, so its own delete removes attachments index 0.
	 */
	private void refreshAttachmentPositions() {
		try {
			for (int index = 0; index < attachmentContainer.getChildCount(); index++) {
				View view = attachmentContainer.getChildAt(index);
				view.setTag(attachmentContainer.indexOfChild(view));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prefers the local file for each type. Otherwise images are downloaded and then shown, while
	 * video and audio are first checked on the server with RemoteFileChecker and then played from
	 * the URL. Without a network connection only a message is shown.
	 */
	private void openAttachment(final ATaskAttachment attachment) {
		if (attachment.getType().equalsIgnoreCase("Image")) {
			final File file = new File(attachment.getPath());
			if (file.exists()) {
				showImagePreview(attachment);
			} else {
				downloadAndPreviewImage(attachment);
			}
		} else if (attachment.getType().equalsIgnoreCase("video")) {
			// The remote URL is the base address plus the url_server resource, the stadium id, a
			// per-type folder and the attachment name.
			final String url = "https://api.taskapp.example" + getResources().getString(R.string.url_server)
					+ settings.getStadiumId() + "/Ims/Tasks/Video/" + attachment.getName();
			File file = new File(attachment.getPath());
			if (file.exists()) {
				MediaUtils.openVideo(getActivity(), attachment.getPath());
			} else {
				if (AppUtils.isNetworkConnected(getActivity())) {
					new RemoteFileChecker(getActivity(), url,
							new RemoteFileChecker.FileCheckCallback() {
								@Override
								public void onResult(boolean result) {
									if (result) {
										MediaUtils.openVideoInBackground(
												getActivity(), url);
									} else {
										AppUtils.postItem(
												getActivity(),
												getString(R.string.error_label_file_not_found),
												attachment.getName()
														+ getString(R.string.error_label_not_found_at_server));
									}

								}
							}).execute();
				} else {
					AppUtils.postItem(getActivity(),
							getString(R.string.error_label_no_connection),
							getString(R.string.error_label_internet_connection_not_found));
				}
			}
		} else if (attachment.getType().equalsIgnoreCase("audio")) {
			final String url = "https://api.taskapp.example" + getResources().getString(R.string.url_server)
					+ settings.getStadiumId() + "/Ims/Tasks/Audio/" + attachment.getName();
			File file = new File(attachment.getPath());
			if (file.exists()) {
				MediaUtils.openMedia(getActivity(), 2, attachment.getPath());
			} else {
				if (AppUtils.isNetworkConnected(getActivity())) {
					new RemoteFileChecker(getActivity(), url,
							new RemoteFileChecker.FileCheckCallback() {
								@Override
								public void onResult(boolean result) {
									if (result) {
										MediaUtils.openMedia(getActivity(),
												1, url);
									} else {
										AppUtils.postItem(
												getActivity(),
												getString(R.string.error_label_file_not_found),
												attachment.getName()
														+ getString(R.string.error_label_not_found_at_server));
									}

								}
							}).execute();
				} else {
					AppUtils.postItem(getActivity(),
							getString(R.string.error_label_no_connection),
							getString(R.string.error_label_internet_connection_not_found));
				}
			}
		}
	}

	private void showImagePreview(ATaskAttachment attachment) {
		new ImageOpener(getActivity(), attachment.getPath(),
				2, new ImageOpener.FinishListener() {
					@Override
					public void onFinished() {
					}
				});
	}

	/**
	 * When connected, checks that the image exists on the server, downloads it under the
	 * attachment's name through FileDownloader and opens the result. A missing file, a failed
	 * download and being offline each show their own message.
	 */
	private void downloadAndPreviewImage(final ATaskAttachment attachment) {
		try {
			if (AppUtils.isNetworkConnected(getActivity())) {
				final String url = "https://api.taskapp.example" + getResources().getString(R.string.url_server)
						+ settings.getStadiumId() + "/Ims/Tasks/Image/" + attachment.getName();
				new RemoteFileChecker(getActivity(), url,
						new RemoteFileChecker.FileCheckCallback() {
							@Override
							public void onResult(boolean result) {
								if (result) {
									try {
										URL remoteUrl = new URL(url);
										new FileDownloader(
												getActivity(),
												remoteUrl,
												attachment.getName(),
												false,
												new FileDownloader.DownloadCallback() {
													@Override
													public void onDownloaded(
															String fileName) {
														new ImageOpener(
																getActivity(),
																fileName,
																1,
																new ImageOpener.FinishListener() {
																	@Override
																	public void onFinished() {

																	}
																});
													}

													@Override
													public void onFailed() {
														AppUtils.postItem(
																getActivity(),
																getResources()
																		.getString(
																				R.string.app_name),
																getResources()
																		.getString(
																				R.string.media_preview_failed));
													}

													@Override
													public void onPreviewReady(
															String filename) {
													}
												}).execute();
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									AppUtils.postItem(
											getActivity(),
											getString(R.string.error_label_file_not_found),
											attachment.getName()
													+ getString(R.string.error_label_not_found_at_server));
								}
							}
						}).execute();
			} else {
				AppUtils.postItem(getActivity(),
						getString(R.string.error_label_no_connection),
						getString(R.string.error_label_internet_connection_not_found));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scans every login row and decrypts each username to find the one matching the current user.
	 * That row supplies the stadium id, access token, device id and time format; the event id and
	 * device name come from settings. With no match, the task keeps its defaults and timeFormat
	 * stays 0.
	 */
	private void loadLoginInfo() {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			String query = "select username,stadium_id,device_server_id,access_token,time_format from login";
			Cursor cursor = db.rawQuery(query, null);
			if (cursor.moveToFirst()) {
				do {
					if (AesCipher
							.decrypt(
									cursor.getString(cursor
											.getColumnIndex("username")))
							.equals(settings.getUserName())) {
						task.setStadiumId(cursor.getString(cursor
								.getColumnIndex("stadium_id")));
						task.setAccessToken(cursor.getString(cursor
								.getColumnIndex("access_token")));
						task.setDeviceId(cursor.getString(cursor
								.getColumnIndex("device_server_id")));
						task.setDevice(cursor.getString(cursor
								.getColumnIndex("device_server_id")));
						String stTiemFormat = cursor.getString(cursor
								.getColumnIndex("time_format"));
						// A time_format value that is not an integer throws here; the exception is
						// caught below.
						timeFormat = Integer.parseInt(stTiemFormat);
						task.setmEventId(settings.getEventId());
						task.setDeviceName(settings.getDeviceName());
					}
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
	 * Concatenates the stadium id, current milliseconds and device id; for example "4", 1000 and
	 * "9" give "410009".
	 */
	private String generateDeviceTaskId() {
		deviceTaskUniqueId = settings.getStadiumId()
				+ System.currentTimeMillis() + task.getDeviceId();
		return deviceTaskUniqueId;
	}

	/**
	 * Requires a non-blank task name, a chosen department and one complete scheduling mode, and
	 * shows the first failing message.
	 */
	private boolean validateTaskForm() {
		String taskName = editxtTaskName.getText().toString().trim();

		if (taskName == null || taskName.length() <= 0) {
			AppUtils.postItem(getActivity(),
					getResources().getString(R.string.app_name),
					getString(R.string.validation_task_name_required));
			return false;
		}
		if (null == facility_item) {
			AppUtils.postItem(getActivity(), getString(R.string.app_name),
					getString(R.string.validation_assigned_to_is_required));
			return false;
		}

		// timeFormatText was set on save to the message for the checked radio button's missing
		// value.
		if (!isTimeSet && !isEventMarkerSelected && !isPreviousTaskSelected) {
			AppUtils.postItem(getActivity(),
					getResources().getString(R.string.app_name),
					timeFormatText);
			return false;
		}

		if (isTimeSet) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			// When the hours, minute and date still equal the loaded values, the check ends here
			// with success.
			if (TextUtils.equals(originalHours, String.valueOf(hours))
					&& TextUtils.equals(originalMinute, String.valueOf(minute))
					&& TextUtils.equals(timeSettingDate, dateFormat.format(selectedTime))) {
				return true;
			}
			Calendar currCalendar = Calendar.getInstance();
			currCalendar.setTime(selectedTime);
			currCalendar.set(Calendar.SECOND, 00);
			currCalendar.set(Calendar.MILLISECOND, 000);
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.SECOND, 00);
			calendar.set(Calendar.MILLISECOND, 000);
			return true;
		}
		return true;
	}

	/**
	 * Returns the time diff minutes before hour:minute as "HH:mm", or "" when the hour is -1.
	 * Calendar rolls the negative minute back, so 09:10 with diff 15 gives 08:55, and 00:05 with
	 * diff 15 gives 23:50.
	 */
	private String formatReminderTime(int reminderHour, int reminderMinute,
			int diff) {
		if (reminderHour == -1) {
			return "";
		}
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, reminderHour);
		calendar.set(Calendar.MINUTE, reminderMinute - diff);
		calendar.set(Calendar.SECOND, 00);
		Date date = calendar.getTime();
		SimpleDateFormat writeFormat = new SimpleDateFormat("HH:mm");
		String time = "" + writeFormat.format(date);
		return time;
	}

	/**
	 * Builds the full task row. The scheduling block follows the mode flags in order: fixed time
	 * first, then event marker, then previous task. A new row is inserted with its creation
	 * columns; an existing one is updated after its link rows are cleared. The link rows are then
	 * written, the upload and list-refresh broadcasts are sent, and the form closes.
	 */
	private void insertTask() {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("event_id", task.getmEventId());
			values.put("task", editxtTaskName.getText().toString());
			values.put("assign_to", facility_item.getId());
			values.put("texts", textStatusFlag);
			values.put("email", emailStatusFlag);
			values.put("device", devStatusFlag);
			values.put("notes", editorFragment.getNotes());
			values.put("is_sync", 1);
			values.put("status", "Schedule");
			values.put("updated_by", settings.getDeviceName());
			// With no priority chosen, an empty string is written rather than leaving the column
			// out.
			if (null != selectedPriority) {
				values.put("priority_id", selectedPriority.getPriorityId());
			} else {
				values.put("priority_id", "");
			}

			// Fixed time writes hours, minute and task_time zero-padded; for example 9 and 5 give
			// "09", "05" and "09:05". The marker and link columns are emptied.
			if (isTimeSet) {
				values.put("hours", String.format("%02d", hours));
				values.put("minute", String.format("%02d", minute));
				values.put("schedule_date", new SimpleDateFormat("yyyy-MM-dd").format(selectedTime));
				values.put("task_time", String.format("%02d", hours) + ":" + String.format("%02d", minute));
				values.put("event_marker", "");
				values.put("link_task_id", "");
				if (null != reminder_item) {
					// The placeholder nulls reminder_item, so a key of "-1" cannot reach this
					// line; the lower bound of 0 only guards against that.
					int timerDiff = Integer.parseInt(reminder_item.getKey());
					if (timerDiff < 0) {
						timerDiff = 0;
					}
					values.put("notification_time", formatReminderTime(hours, minute, timerDiff));
					values.put("reminder", timerDiff);
				} else {
					values.put("notification_time", formatReminderTime(hours, minute, 0));
					values.put("reminder", 0);
				}
			} else if (null != eventMarker_item) {
				// Event-marker mode empties every time column and stores the marker id, with its
				// minutes as the reminder.
				values.put("hours", "");
				values.put("minute", "");
				values.put("task_time", "");
				values.put("notification_time", "");
				values.put("schedule_date", "");
				values.put("event_marker", eventMarker_item.getId());
				values.put("link_task_id", "");
				if (null != evtMarker_item
						&& !evtMarker_item.getKey().equalsIgnoreCase("-1")) {
					values.put("reminder", evtMarker_item.getKey());
				} else {
					values.put("reminder", 0);
				}
			} else if (null != prevTask_item_2 && prevTask_item_2.get_id() != -1) {
				// Previous-task mode stores both the server id and the local _id of the followed
				// task, and overrides the status with "Link_task".
				values.put("hours", "");
				values.put("minute", "");
				values.put("task_time", "");
				values.put("notification_time", "");
				values.put("schedule_date", "");
				values.put("event_marker", "");
				values.put("link_task_id", prevTask_item_2.getTaskId());
				values.put("linked_task_id_device", prevTask_item_2.get_id());
				values.put("status", "Link_task");
				if (null != prevTask_item
						&& !prevTask_item.getKey().equalsIgnoreCase("-1")) {
					values.put("reminder", prevTask_item.getKey());
				} else {
					values.put("reminder", 0);
				}

			}
			values.put("facility_id", settings.getFacilityId());
			// Only a new task gets the creation defaults, the unique id and the creator fields.
			if (localTaskId == 0) {
				values.put("flag", "unread");
				values.put("is_deleted", 0);
				values.put("device_task_unique_id", deviceTaskUniqueId);
				values.put("notification_status", "1");
				values.put("orders", "");
				values.put("last_updated_on", "");
				values.put("reminder_show", "");
				values.put("created_by", task.getDeviceName());
				values.put("created_by_id", task.getDeviceId());

				// The id returned by the insert becomes localTaskId and the task_map_id of every
				// link row written below.
				localTaskId = db.insert("tasks", null, values);
			} else {
				values.put("status", taskStatus);
				db.delete("tasks_contact", "task_map_id=" + localTaskId, null);
				db.delete("tasks_locations", "task_map_id=" + localTaskId, null);
				db.delete("tasks_devices", "task_map_id=" + localTaskId, null);
				db.delete("tasks_sections", "task_map_id=" + localTaskId, null);
				// Clears the old attachment rows but keeps one whose name equals the current first
				// attachment.
				if (attachments.size() > 0) {
					db.delete("task_attachment_mapping", "task_map_id="
							+ localTaskId + " AND attachment !=\""
							+ attachments.get(0).getName() + "\"", null);
				}
				db.update("tasks", values,
						"_id=" + localTaskId, null);
			}
			if (localTaskId != 0) {
				insertDeviceLinks(localTaskId, deviceTaskUniqueId);
				insertContactLinks(localTaskId, deviceTaskUniqueId);
				insertLocationLinks(localTaskId, deviceTaskUniqueId);
				insertAttachmentLinks(localTaskId, deviceTaskUniqueId);
				insertSectionLinks(localTaskId);
				Intent broadCast = new Intent();
				// Broadcasts the upload action across the app so pending rows are sent; the local
				// TASK_UPDATE_ACTION broadcast on the next line refreshes the task list.
				broadCast.setAction("com.iss.admin.action.START_TASK_UPLOAD");
				getActivity().sendBroadcast(broadCast);
				broadcastManager.sendBroadcast(new Intent(TaskListFragment2.TASK_UPDATE_ACTION));
				Toast.makeText(
						getActivity(),
						getResources().getString(
								R.string.task_created_successfully),
						Toast.LENGTH_SHORT).show();
				if (AppHelper.isAppReady(getActivity())) {
					// Flag 1 is POP_BACK_STACK_INCLUSIVE with a null name, so the whole back stack
					// is popped before the task list replaces this screen.
					fragmentManager.popBackStack(null, 1);
					fragmentManager.beginTransaction().replace(R.id.containerToReplaceFragments, new TaskListFragment2()).commitNow();
				} else {
					getActivity().finish();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Writes only the changed columns of an existing task, compared against the loaded originals.
	 * It then marks the row for sync, deletes every link row and writes them again from the
	 * current form, broadcasts and closes the screen.
	 */
	private void updateTask() {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			ContentValues values = new ContentValues();

			// Each comparison uses TextUtils.equals, so a null original against an empty field
			// still counts as a change.
			if (!TextUtils.equals(originalTaskName, editxtTaskName.getText().toString())) {
				values.put("task", editxtTaskName.getText().toString());
			}

			if (!TextUtils.equals(originalAssignTo, facility_item.getId())) {
				values.put("assign_to", facility_item.getId());
			}
			if (!TextUtils.equals(String.valueOf(originalTexts), textStatusFlag)) {
				values.put("texts", textStatusFlag);
			}

			if (!TextUtils.equals(String.valueOf(originalEmail), emailStatusFlag)) {
				values.put("email", emailStatusFlag);
			}

			if (!TextUtils.equals(String.valueOf(originalDevice), devStatusFlag)) {
				values.put("device", devStatusFlag);
			}

			if (!TextUtils.equals(notes, editorFragment.getNotes())) {
				values.put("notes", editorFragment.getNotes());
			}

			if (null != selectedPriority) {
				if (!TextUtils.equals(origPriorityId, selectedPriority.getPriorityId())) {
					values.put("priority_id", selectedPriority.getPriorityId());
				}
			} else {
				// With no priority chosen, the column is always cleared, even when the task had
				// none before.
				values.put("priority_id", "");
			}

			// Fixed time always rewrites every time column. The status is reset to taskStatus
			// unless the task is completed; the picker sets taskStatus to "Schedule".
			if (isTimeSet) {
				values.put("hours", String.format("%02d", hours));
				values.put("minute", String.format("%02d", minute));
				values.put("task_time", String.format("%02d",
								hours) + ":" + String.format("%02d", minute));
				values.put("schedule_date", new SimpleDateFormat("yyyy-MM-dd").format(selectedTime));
				values.put("event_marker", "");

				if (!TextUtils.equals(taskStatus, "Completed")) {
					values.put("status", taskStatus);
					values.put("last_deferred_status_on", "");
					values.put("last_completed_status_on", "");
				}
				values.put("link_task_id", "");
				if (null != reminder_item) {
					values.put("notification_time", formatReminderTime(hours, minute, Integer.parseInt(reminder_item.getKey())));
					values.put("reminder", reminder_item.getKey());
				} else {
					values.put("notification_time", formatReminderTime(hours, minute, 0));
					values.put("reminder", 0);
				}

			} else if (eventMarker_item != null) {
				// The schedule columns are rewritten only when the marker differs from the loaded
				// one; the reminder below is written in every case.
				if (!TextUtils.equals(originalEventMarker, String.valueOf(eventMarker_item.getId()))) {
					values.put("hours", "");
					values.put("minute", "");
					values.put("task_time", "");
					values.put("notification_time", "");
					values.put("schedule_date", "");
					values.put("event_marker", eventMarker_item.getId());
					values.put("link_task_id", "");
					values.put("linked_task_id_device", "");
					if (!TextUtils.equals(taskStatus, "Completed")) {
						values.put("status", "Schedule");
						values.put("last_deferred_status_on", "");
						values.put("last_completed_status_on", "");
					}
				}

				if (null != evtMarker_item && !evtMarker_item.getKey().equalsIgnoreCase("-1")) {
					values.put("reminder", evtMarker_item.getKey());
				} else {
					values.put("reminder", 0);
				}
			} else if (prevTask_item_2 != null) {
				// The two checks run in order, so a changed local link always wins. A changed
				// server id alone gives "Schedule", and a changed local _id gives "Link_task"
				// whether or not the server id changed.
				if (!TextUtils.equals(originalLinkTaskId, prevTask_item_2.getTaskId())) {
					taskStatus = "Schedule";
				}

				if (!TextUtils.equals(originalLinkedDeviceTaskId, String.valueOf(prevTask_item_2.get_id()))) {
					taskStatus = "Link_task";
				}

				// The link columns are rewritten only when both ids differ from the loaded ones.
				// For example, keeping the same followed task writes nothing here except the
				// reminder.
				if ((!TextUtils.equals(originalLinkTaskId, prevTask_item_2.getTaskId())) &&
					(!TextUtils.equals(originalLinkedDeviceTaskId, String.valueOf(prevTask_item_2.get_id())))) {
					values.put("hours", "");
					values.put("minute", "");
					values.put("task_time", "");
					values.put("notification_time", "");
					values.put("schedule_date", "");
					values.put("event_marker", "");
					values.put("link_task_id", prevTask_item_2.getTaskId());
					values.put("linked_task_id_device", prevTask_item_2.get_id());
					if (!TextUtils.equals(taskStatus, "Completed")) {
						values.put("status", taskStatus);
						values.put("last_deferred_status_on", "");
						values.put("last_completed_status_on", "");

					}
				}

				if (null != prevTask_item && !prevTask_item.getKey().equalsIgnoreCase("-1")) {
					values.put("reminder", prevTask_item.getKey());
				} else {
					values.put("reminder", 0);
				}

			}
			// is_sync is set to 1 on every update so the upload picks the row up.
			values.put("is_sync", 1);
			values.put("facility_id", settings.getFacilityId());

			// The links are deleted and rebuilt in full rather than compared, so the current form
			// becomes the only source for them.
			db.delete("tasks_contact", "task_map_id=" + localTaskId, null);
			db.delete("tasks_devices", "task_map_id=" + localTaskId, null);
			db.delete("tasks_locations", "task_map_id=" + localTaskId, null);
			db.delete("tasks_sections", "task_map_id=" + localTaskId, null);
			// Attachment rows are cleared only when attachments exist; every remaining attachment
			// is then written again by insertAttachmentLinks.
			if (attachments.size() > 0) {
				db.delete("task_attachment_mapping", "task_map_id=" + localTaskId, null);
			}
			db.update("tasks", values, "_id=" + localTaskId,
							null);

			insertDeviceLinks(localTaskId, deviceTaskUniqueId);
			insertContactLinks(localTaskId, deviceTaskUniqueId);
			insertLocationLinks(localTaskId, deviceTaskUniqueId);
			insertAttachmentLinks(localTaskId, deviceTaskUniqueId);
			insertSectionLinks(localTaskId);
			Intent broadCast = new Intent();
			broadCast.setAction("com.iss.admin.action.START_TASK_UPLOAD");
			getActivity().sendBroadcast(broadCast);
			broadcastManager.sendBroadcast(new Intent(TaskListFragment2.TASK_UPDATE_ACTION));
			Toast.makeText(getActivity(), getResources().getString(R.string.task_updated_successfully), Toast.LENGTH_SHORT).show();
			isTaskUpdated = true;
			if (AppHelper.isAppReady(getActivity())) {
				fragmentManager.popBackStack(null, 1);
				fragmentManager.beginTransaction().replace(R.id.containerToReplaceFragments, new TaskListFragment2()).commitNow();
			} else {
				getActivity().finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Writes one tasks_contact row per chosen picker index and looks up the contact id in
	 * contactEntities at that index; the index is valid only while contactEntities is unchanged
	 * since the picker was filled.
	 */
	private void insertContactLinks(long taskMapId, String deviceTaskUniqueId) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			if (selectedItemIndexes.size() > 0) {
				for (int i = 0; i < selectedItemIndexes.size(); i++) {
					int index = selectedItemIndexes.get(i);
					ContentValues values = new ContentValues();
					values.put("contact_id", ((AContactDetail) contactEntities.get(index))
							.getContactId());
					values.put("task_map_id", taskMapId);
					values.put("device_task_unique_id", deviceTaskUniqueId);
					values.put("is_sync", "0");
					db.insert("tasks_contact", null, values);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Writes one row per chosen location, but only while the full location list is non-empty.
	 */
	private void insertLocationLinks(long taskMapId, String deviceTaskUniqueId) {
		try {
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			if (locationEntities.isEmpty() == false) {
				for (int i = 0; i < selectedLocationEntities.size(); i++) {
					ContentValues values = new ContentValues();
					values.put("location_id", selectedLocationEntities.get(i).getKey());
					values.put("task_map_id", taskMapId);
					db.insert("tasks_locations", null, values);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Writes one row per chosen section, saving both its id and its display name.
	 */
	private void insertSectionLinks(long taskMapId) {
		try {
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			for (int i = 0; i < selectedSectionEntities.size(); i++) {
				ContentValues values = new ContentValues();
				values.put("section_id", selectedSectionEntities.get(i).getKey());
				values.put("section_name", selectedSectionEntities.get(i).getValue());
				values.put("task_map_id", taskMapId);
				db.insert("tasks_sections", null, values);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * device_id receives the device's local _id and device_name its device id; loadDeviceLinks
	 * reads them back the same way.
	 */
	private void insertDeviceLinks(long taskMapId, String deviceTaskUniqueId) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			if (devices.size() > 0) {
				for (int i = 0; i < devices.size(); i++) {
					ContentValues values = new ContentValues();
					values.put("device_id", devices.get(i).get_id());
					values.put("device_name", devices.get(i).getDeviceId());
					values.put("device_type", devices.get(i).getDeviceType());
					values.put("task_map_id", taskMapId);
					values.put("device_task_unique_id", deviceTaskUniqueId);
					values.put("is_sync", "0");
					db.insert("tasks_devices", null, values);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Writes one mapping row per attachment, with the full path. isAttachmentDirty fills both
	 * is_sync and is_new, so rows written without a new capture or deletion are stored with 0.
	 */
	private void insertAttachmentLinks(long taskMapId, String deviceTaskUniqueId) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			if (attachments.size() > 0) {
				for (int i = 0; i < attachments.size(); i++) {
					ContentValues values = new ContentValues();
					values.put("task_map_id", taskMapId);
					values.put("attachment", attachments.get(i).getName());
					values.put("original_attachment", attachments.get(i)
							.getOriginal_attachment());
					values.put("attachment_type", attachments.get(i).getType());
					values.put("path", attachments.get(i).getPath());
					values.put("is_sync", isAttachmentDirty);
					values.put("is_new", isAttachmentDirty);
					db.insert("task_attachment_mapping", null,
							values);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Loads one task row into the form and records its original... values. It chooses the
	 * scheduling mode from the first column that is set: hours gives fixed time, a marker other
	 * than "0" gives event marker, and a link id other than "0" gives previous task. It then
	 * restores the department, the checkboxes, the devices, the status styling, the attachment and
	 * the location and section links.
	 */
	private void loadTaskForEdit() {
		setTitleText(getString(R.string.act_title_task_details));
		String query = "select id,task,event_marker,reminder,hours,minute,assign_to,"
				+ "texts,email,device,orders,status,notes,link_task_id,linked_task_id_device,priority_id,last_completed_status_on,last_deferred_status_on,schedule_date from tasks where _id="
				+ localTaskId;

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor cursor = db.rawQuery(query, null);

		if (cursor.moveToFirst()) {

			originalTaskName = cursor.getString(cursor.getColumnIndex("task"));
			origPriorityId = cursor.getString(cursor
					.getColumnIndex("priority_id"));
			originalHours = cursor.getString(cursor.getColumnIndex("hours"));
			originalMinute = cursor.getString(cursor.getColumnIndex("minute"));
			timeSettingDate = cursor.getString(cursor
					.getColumnIndex("schedule_date"));
			// An invalid or empty schedule_date falls back to today's date, so the parse below has
			// a date to work with.
			timeSettingDate = AppUtils.hasValidDate(timeSettingDate) ? timeSettingDate : AppHelper.getCurrentDate();
			originalReminder = cursor.getString(cursor
					.getColumnIndex("reminder"));
			originalEventMarker = cursor.getString(cursor
					.getColumnIndex("event_marker"));
			originalLinkTaskId = cursor.getString(cursor
					.getColumnIndex("link_task_id"));
			originalAssignTo = cursor
					.getString(cursor.getColumnIndex("assign_to"));
			originalLinkedDeviceTaskId = cursor.getString(cursor.getColumnIndex("linked_task_id_device"));
			originalEmail = cursor.getInt(cursor
					.getColumnIndex("email"));
			originalTexts = cursor.getInt(cursor
					.getColumnIndex("texts"));
			taskStatus = cursor.getString(cursor.getColumnIndex("status"));
			taskDeferredStatusTime = cursor.getString(cursor.getColumnIndex("last_deferred_status_on"));
			taskCompletedStatusTime = cursor.getString(cursor.getColumnIndex("last_completed_status_on"));
			serverId = cursor.getString(cursor.getColumnIndex("id"));
			notes = cursor.getString(cursor.getColumnIndex("notes"));

			editxtTaskName.setText(originalTaskName);
			editxtTaskName.clearFocus();
			// Runs again now that localTaskId is known, so this task drops out of its own
			// previous-task list.
			loadPreviousTasks();

			// A priority_id of "0" is treated the same as no priority.
			if (!TextUtils.isEmpty(origPriorityId) && !TextUtils.equals(origPriorityId, "0")) {
				selectedPriority = new ATaskPriority();
				selectedPriority.setPriorityId(origPriorityId);
				int prioritySPos = indexOfObject(priorityList, selectedPriority);
				priorities.setSelection(prioritySPos, false);
			}

			if (!TextUtils.isEmpty(originalHours)) {
				hours = Integer.parseInt(originalHours);
				minute = Integer.parseInt(originalMinute);
				schedulingMode = 1;

				selectedTime = new Date();
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				try {
					// Combines the stored date with the stored hours and minute. For example,
					// hours "14" and minute "30" give 14:30:00 on that date.
					selectedTime = dateFormat.parse(timeSettingDate);
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(selectedTime);
					calendar.set(Calendar.HOUR_OF_DAY, hours);
					calendar.set(Calendar.MINUTE, minute);
					calendar.set(Calendar.SECOND, 00);
					selectedTime = calendar.getTime();
				} catch (ParseException e) {
					e.printStackTrace();
				}
				SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				// Formats the time according to the device's 12 or 24 hour setting for display.
				timeSettingTime = ApplicationSettings.getTimeByDeviceSettings(getActivity().getApplicationContext(), simpleTimeFormat.format(selectedTime));
				dateTimePicker.setText(timeSettingTime);
				// Selects the reminder whose key equals the stored value; a stored reminder not in
				// the list leaves the spinner on the placeholder.
				if (!TextUtils.isEmpty(originalReminder)) {
					reminderLabel = originalReminder;
					for (int listIndex = 0; listIndex < reminderList.size(); listIndex++) {
						AReminder reminder = (AReminder) reminderList.get(listIndex);
						if (originalReminder.equalsIgnoreCase(reminder
								.getKey())) {
							reminder_item = (AReminder) reminderList
									.get(listIndex);
							timeReminder.setSelection(listIndex);
							break;
						}
					}
				}
				// isTimeSet is still false here while timeSettingTime is now set, so this call
				// marks the mode complete and enables the time widgets.
				resetTimeSelection();
			} else if (!TextUtils.isEmpty(originalEventMarker) && !TextUtils.equals(originalEventMarker, "0")) {
				// Event-marker mode: the marker and its reminder minutes are matched by key in
				// their lists before the mode widgets are switched on.
				schedulingMode = 2;
				eventMarker_item = new AEventMarker();
				eventMarker_item.setId(Integer.parseInt(originalEventMarker));
				if (!TextUtils.isEmpty(originalReminder)) {
					eventMarkerReminder = originalReminder;
					evtMarker_item = new AEvtMarkerMinute();
					evtMarker_item.setKey(originalReminder);
					int eventMarkerMinutesPos = indexOfObject(showEventMarkerMinutes, evtMarker_item);
					timeEventMarkerMinutes.setSelection(
							eventMarkerMinutesPos, false);
					// A stored reminder missing from the list is handled as the placeholder at
					// position 0, which clears eventMarkerReminder.
					if (eventMarkerMinutesPos < 0) {
						onEventMarkerMinuteChanged(0);
					} else {
						onEventMarkerMinuteChanged(eventMarkerMinutesPos);
					}
				}
				int eventMarkerPos = indexOfObject(showEventMarkers, eventMarker_item);
				timeEventMarker.setSelection(eventMarkerPos, false);
				// isEventMarkerSelected is still false, so the mode switch runs in full and sets
				// the flag from the non-null marker.
				selectEventMarkerMode();
			} else if ((!TextUtils.isEmpty(originalLinkTaskId) && !TextUtils.equals(originalLinkTaskId, "0")) ||
					(!TextUtils.isEmpty(originalLinkedDeviceTaskId) && !TextUtils.equals(originalLinkedDeviceTaskId, "0"))) {
				// Previous-task mode: the followed task is matched first by its server id key and
				// then, as a fallback, by its local _id.
				prevTask_item_2 = new APreviousTask();
				prevTask_item_2.setKey(originalLinkTaskId);
				schedulingMode = 3;
				// With no server link id the key is empty, so the match below falls back to the
				// local _id loop.
				if (TextUtils.isEmpty(originalLinkTaskId)) {
					prevTask_item_2.setKey("");
				}

				if (!TextUtils.isEmpty(originalReminder)) {
					previousTaskReminder = originalReminder;
					prevTask_item = new APrevTaskMinute();
					prevTask_item.setKey(originalReminder);
					int previousTaskMinutesPos = indexOfObject(prevTaskMinutes, prevTask_item);
					previousTasksMinutes.setSelection(previousTaskMinutesPos, false);
					if (previousTaskMinutesPos < 0) {
						onPrevTaskMinuteChanged(0);
					} else {
						onPrevTaskMinuteChanged(previousTaskMinutesPos);
					}
				}

				// Stays at -1 when the followed task is no longer in the list, for example after
				// it was completed.
				int tempPos = indexOfObject(previousTasksList, prevTask_item_2);
				if (tempPos < 0) {
					int listSize = previousTasksList.size();
					for (int listIndex = 0; listIndex < listSize; listIndex++) {
						APreviousTask previousTask = (APreviousTask) previousTasksList
								.get(listIndex);
						if (TextUtils.equals(originalLinkedDeviceTaskId,
								String.valueOf(previousTask.get_id()))) {
							tempPos = listIndex;
							break;
						}
					}
				}
				previousTasks.setSelection(tempPos);

				// Runs in full because isPreviousTaskSelected is still false; the flag then
				// becomes true only through onPreviousTaskChanged.
				selectPreviousTaskMode();
			}
			// The department is rebuilt from the stored assign_to so validation passes even before
			// the spinner reports a choice. Its spinner position falls back to 0 when the id is
			// not listed.
			facility_item = new DepartmentEntity();
			facility_item.setId(originalAssignTo);
			facility_item.setDepartment("");
			int facilityPos = 0;
			int arraySize = departmentList.size();
			for (int listIndex = 0; listIndex < arraySize; listIndex++) {
				if (departmentList.get(listIndex).getKey()
						.equals(originalAssignTo)) {
					facilityPos = listIndex;
					break;
				}

			}
			// Passing false selects without animation; onDepartmentChanged then reloads the
			// contacts and marks the stored ones.
			timeSelection.setSelection(facilityPos, false);

			// Only the server-fetch path sets notes here; the local path hands them over in
			// onResume.
			if (isContactsLoaded && !TextUtils.isEmpty(notes)) {
				editorFragment.setNotes(notes);
				isContactsLoaded = false;
			}
			if (originalEmail == 1) {
				checkBoxEmail.setChecked(true);
			}
			if (originalTexts == 1) {
				checkBoxText.setChecked(true);
			}
			// These calls read the task's link tables by localTaskId and fill the matching
			// widgets.
			loadDeviceLinks();
			updateStatusStyle(taskStatus);
			loadAttachments();
			loadLocationLinks();
			loadSectionLinks();
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();

	}

	/**
	 * Applies the status to the action panel. Completed hides both status buttons, and Deferred
	 * restyles the deferred button with the dq background, black text and the configured padding.
	 */
	private void updateStatusStyle(String progressFlag) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor dbCur = db
				.rawQuery(
						"select last_deferred_status_on,last_completed_status_on from tasks where _id="
								+ localTaskId, null);
		if (dbCur.moveToFirst()) {
			dbCur.getString(dbCur
					.getColumnIndex("last_deferred_status_on"));
			dbCur.getString(dbCur
					.getColumnIndex("last_completed_status_on"));
		}
		dbCur.close();
		DatabaseManager.getInstance().closeDatabase();
		int dpad = getResources().getDimensionPixelSize(R.dimen.dq_btn_padding);
		if (TextUtils.equals(progressFlag, "Completed")) {
			actionPanel.setVisibility(View.GONE);
		}
		if (TextUtils.equals(progressFlag, "Deferred")) {
			btnCancel
					.setBackgroundResource(R.drawable.dq);
			btnCancel.setTextColor(getResources().getColor(
					R.color.black));
			btnCancel.setPadding(dpad, dpad, dpad, dpad);
		}
	}

	/**
	 * Marks each contact in contactEntities whose contact id appears in this task's tasks_contact
	 * rows, then reloads the picker so the marks show. contactEntities must already hold the
	 * current department's contacts.
	 */
	private void loadSelectedContacts() {
		String query = "SELECT contact_id FROM tasks_contact WHERE task_map_id="
				+ localTaskId;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				AContactDetail contactDetails = new AContactDetail();
				contactDetails.setContactId(cursor.getString(0));
				int arraySize = contactEntities.size();
				for (int listIndex = 0; listIndex < arraySize; listIndex++) {

					AContactDetail entity = (AContactDetail) contactEntities.get(listIndex);
					// The first entity with a matching id is marked and the search stops; a linked
					// contact outside this department stays unmarked.
					if (cursor.getString(cursor.getColumnIndex("contact_id"))
							.equals(entity.getContactId())) {
						contactEntities.get(listIndex).setSelected(true);
						break;
					}
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		multiSelectSpinneContacts.setItems(contactEntities, 0);
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Rebuilds the chosen devices from this task's tasks_devices rows, reversing the column
	 * mapping used by insertDeviceLinks.
	 */
	private void loadDeviceLinks() {
		devices.clear();
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String query = "SELECT device_name,device_id,device_type FROM tasks_devices WHERE task_map_id="
				+ localTaskId;
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			// Any device row at all checks the box and sets the device flag to "1".
			hasDevices = 1;
			devStatusFlag = "1";
			isDeviceCheckEnabled = false;
			chkbxDevice.setChecked(true);
			isDeviceCheckEnabled = true;
			do {
				ADeviceContact device = new ADeviceContact();
				device.set_id(cursor.getString(cursor
						.getColumnIndex("device_id")));
				device.setDeviceId(cursor.getString(cursor
						.getColumnIndex("device_name")));
				device.setDeviceType(cursor.getString(cursor
						.getColumnIndex("device_type")));
				devices.add(device);
			} while (cursor.moveToNext());
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Reads only the first mapping row, in keeping with the one-attachment rule of the capture
	 * menu. The row _id becomes the media id so deleteAttachmentRecord can find it. The local path
	 * is the type's media folder plus the stored name, and the record is remembered for restoring
	 * on back.
	 */
	private void loadAttachments() {
		try {
			attachments.clear();
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			Cursor cursor = db
					.rawQuery(
							"select * from task_attachment_mapping where task_map_id="
									+ localTaskId, null);
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				ATaskAttachment attachment = new ATaskAttachment();
				attachment.setMediaId(cursor.getString(cursor
						.getColumnIndex("_id")));
				attachment.setName(cursor.getString(cursor
						.getColumnIndex("attachment")));
				attachment.setType(cursor.getString(cursor
						.getColumnIndex("attachment_type")));
				attachment.setOriginal_attachment(cursor.getString(cursor
						.getColumnIndex("original_attachment")));

				// An attachment_type other than audio, image or video leaves the path unset.
				if (cursor
						.getString(
								cursor.getColumnIndex("attachment_type"))
						.equalsIgnoreCase("audio")) {
					attachment.setPath(AppConstants.audioDir
							+ cursor.getString(cursor
									.getColumnIndex("attachment")));
				} else if (cursor
						.getString(
								cursor.getColumnIndex("attachment_type"))
						.equalsIgnoreCase("image")) {
					attachment.setPath(AppConstants.imagesDir
							+ cursor.getString(cursor
									.getColumnIndex("attachment")));
				} else if (cursor
						.getString(
								cursor.getColumnIndex("attachment_type"))
						.equalsIgnoreCase("video")) {
					attachment.setPath(AppConstants.videosDir
							+ cursor.getString(cursor
									.getColumnIndex("attachment")));
				}
				currentAttachment = attachment;
				attachments.add(attachment);
				addAttachmentView(attachment);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Returns the first position whose key equals the item's key, compared null-safely with
	 * TextUtils.equals, or -1 when there is none.
	 */
	private int indexOfObject(
			ArrayList<Entity> list, Entity item) {
		for (int i = 0; i < list.size(); i++) {
			if (TextUtils.equals(list.get(i).getKey(), item.getKey())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Switches to event-marker mode and clears the fixed-time and previous-task state and widgets.
	 * It does nothing when the mode is already active, so an earlier selection survives a repeated
	 * click.
	 */
	private void selectEventMarkerMode() {
		if (!isEventMarkerSelected) {
			if (null != eventMarker_item) {
				isEventMarkerSelected = true;
			} else {
				isEventMarkerSelected = false;
			}
			radBtnEventMarker.setChecked(true);
			timeEventMarker.setEnabled(true);
			timeEventMarkerMinutes.setEnabled(true);

			timeSettingTime = null;
			reminder_item = null;
			isTimeSet = false;
			radBtnTaskTime.setChecked(false);
			selectedTime = null;
			dateTimePicker.setEnabled(false);
			dateTimePicker.setText(getString(R.string.label_select_time));
			// Resetting the reminder spinner to the placeholder means no reminder is carried over
			// from fixed-time mode.
			timeReminder.setSelection(0);
			timeReminder.setEnabled(false);

			prevTask_item_2 = null;
			prevTask_item = null;
			isPreviousTaskSelected = false;
			radBtnPreviousTask.setChecked(false);
			previousTasks.setSelection(0);
			previousTasksMinutes.setSelection(0);
			previousTasks.setEnabled(false);
			previousTasksMinutes.setEnabled(false);

		}

	}

	/**
	 * Switches to previous-task mode and clears the fixed-time and event-marker state and widgets;
	 * like the marker version, it does nothing when the mode is already active.
	 */
	private void selectPreviousTaskMode() {
		if (!isPreviousTaskSelected) {
			// Only an empty or placeholder selection clears the flag here; a real one keeps
			// whatever value the flag had.
			if (null != prevTask_item_2) {
				if (prevTask_item_2.get_id() == -1) {
					isPreviousTaskSelected = false;
				}
			} else {
				isPreviousTaskSelected = false;
			}
			radBtnPreviousTask.setChecked(true);
			previousTasks.setEnabled(true);
			previousTasksMinutes.setEnabled(true);

			timeSettingTime = null;
			reminder_item = null;
			isTimeSet = false;
			radBtnTaskTime.setChecked(false);
			selectedTime = null;
			dateTimePicker.setEnabled(false);
			dateTimePicker.setText(getString(R.string.label_select_time));
			timeReminder.setEnabled(false);

			eventMarker_item = null;
			evtMarker_item = null;
			isEventMarkerSelected = false;
			radBtnEventMarker.setChecked(false);
			timeEventMarker.setSelection(0);
			timeEventMarkerMinutes.setSelection(0);
			timeEventMarker.setEnabled(false);
			timeEventMarkerMinutes.setEnabled(false);
		}
	}

	/**
	 * The mode buttons first move the required marker to the active label. The status buttons
	 * refuse transitions the current status forbids. Both dialogs open with chaining enabled, so
	 * confirming one can open the other.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.radBtnTaskTime:
			updateModeLabels(1);
			resetTimeSelection();
			break;
		case R.id.radBtnTaskEventMarker:
			updateModeLabels(2);
			selectEventMarkerMode();
			break;

		case R.id.radBtnTaskPreviousTask:
			updateModeLabels(3);
			selectPreviousTaskMode();
			break;
		case R.id.taskDateTimePicker:
			showDateTimePicker(v.getContext());
			break;
		// Deferring is refused for a task that is completed or already deferred.
		case R.id.btnTaskDeferred:
			if (TextUtils.equals(taskStatus, "Completed")) {
				Toast.makeText(
						getActivity(),
						getString(R.string.error_label_status_cant_change_to_completed),
						Toast.LENGTH_LONG).show();
			} else {
				if (TextUtils.equals(taskStatus,
						"Deferred")) {
					Toast.makeText(
							getActivity(),
							getString(R.string.error_label_status_cant_change_to_deferred),
							Toast.LENGTH_LONG).show();
				} else {
					updateTaskStatus("Deferred");
				}
			}
			break;
		// Completing is refused only when the task is already completed, so a deferred task can
		// still be completed.
		case R.id.btnTaskCompleted:
			if (!TextUtils.equals(taskStatus, "Completed")) {
				updateTaskStatus("Completed");
			} else {
				Toast.makeText(
						getActivity(),
						getString(R.string.error_label_status_cant_change_to_completed),
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.txtVwLocationDialog:
			showLocationDialog(true);
			break;

		case R.id.txtVwSectionDialog:
			showSectionDialog(true);
			break;

		default:
			break;
		}
	}

	/**
	 * Builds a fresh location dialog over the full, chosen and narrowed lists. A confirmation that
	 * changes the choice stores it and, when locations and sections are linked, narrows the
	 * section choices. The section dialog can then open with chaining off, so the two dialogs do
	 * not keep opening each other.
	 */
	private void showLocationDialog(final boolean isSectionDialogRequired) {
		locationDialog = new MultiSelectDialogBuilder(
				context, locationEntities,
				selectedLocationEntities, showLocations,
				new MultiSelectDialogBuilder.SelectionListener() {

					@Override
					public void onConfirm(
							ArrayList<Entity> items,
							String displayText) {
						// An unchanged choice is ignored, so the label and the linked filtering
						// are left as they were.
						if (!items.equals(selectedLocationEntities)) {
							selectedLocationEntities.clear();
							selectedLocationEntities.addAll(items);
							viewLocationDialogButton
									.setText(displayText);
							if (settings
									.getLinkedLocationSectionMapping()
									.equalsIgnoreCase("1")) {
								if (!selectedLocationEntities
										.isEmpty()) {
									filterSectionChoices(selectedLocationEntities);
									if (isSectionDialogRequired) {
										// isSectionDialogRequired is false when this dialog was
										// itself opened from the section dialog, which ends the
										// chain after one hop.
										showSectionDialog(false);
									}
								} else {
									showSections.clear();
								}
							}
						}
					}

					@Override
					public void onSelectAll() {
						// Clearing the narrowed list makes the dialog offer every location again.
						showLocations.clear();
					}

					@Override
					public void onCancel() {
					}
				});
		locationDialog.setEmptyMessage(String.format(getString(R.string.label_title_multiselect_spinner_location)));
		locationDialog.setTitle(String.format(getString(R.string.entity_label_select_location)));
		locationDialog.show();
	}

	/**
	 * Mirrors showLocationDialog with the roles of sections and locations swapped, using its own
	 * flag to stop the chain.
	 */
	private void showSectionDialog(final boolean isLocationDialogRequired) {
		sectionDialog = new MultiSelectDialogBuilder(
				context, sectionEntities,
				selectedSectionEntities, showSections,
				new MultiSelectDialogBuilder.SelectionListener() {

					@Override
					public void onConfirm(
							ArrayList<Entity> items,
							String displayText) {
						if (!items.equals(selectedSectionEntities)) {
							selectedSectionEntities.clear();
							selectedSectionEntities.addAll(items);
							viewSectionDialogButton
									.setText(displayText);
							if (settings
									.getLinkedLocationSectionMapping()
									.equalsIgnoreCase("1")) {
								if (!selectedSectionEntities
										.isEmpty()) {
									filterLocationChoices(selectedSectionEntities);
									if (isLocationDialogRequired) {
										showLocationDialog(false);
									}
								} else {
									showLocations.clear();
								}
							}
						}
					}

					@Override
					public void onSelectAll() {
						showSections.clear();
					}

					@Override
					public void onCancel() {
					}
				});
		sectionDialog.setEmptyMessage(String.format(getString(R.string.label_title_multiselect_spinner_section)));
		sectionDialog.setTitle(String.format(getString(R.string.entity_label_select_section)));
		sectionDialog.show();
	}

	/**
	 * Opens the picker at the current selection or at now. A chosen value sets selectedTime, the
	 * displayed time, hours, minute and isTimeSet, and returns the status to "Schedule".
	 */
	private void showDateTimePicker(Context dateTimeContext) {
		if (selectedTime == null) {
			selectedTime = new Date();
		}
		DateTimePickerDialog dateTimePickerDlg = new DateTimePickerDialog(
				dateTimeContext, selectedTime,
				new DateTimePickerDialog.DateTimeResultListener() {
					@Override
					public void onDateTimeSelected(Date date,
							String timeResultText) {
						selectedTime = date;
						// The result text is split on spaces and the date token dropped. For
						// example, "<date> 09:30 AM" shows "09:30 AM" and "<date> 21:30" shows
						// "21:30".
						String[] dateTime = timeResultText.split(" ");
						timeSettingTime = dateTime[1];
						if (dateTime.length > 2) {
							timeSettingTime = timeSettingTime.concat(" " + dateTime[2]);
						}
						dateTimePicker.setText(timeSettingTime);
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(selectedTime);
						// hours and minute come from the Date itself, so they are on a 24-hour
						// clock whatever the display format.
						hours = calendar.get(Calendar.HOUR_OF_DAY);
						minute = calendar.get(Calendar.MINUTE);
						isTimeSet = true;
						taskStatus = "Schedule";
					}

					@Override
					public void onCancelled() {
					}
				});
		dateTimePickerDlg.show();
	}

	/**
	 * When online and the task has a server id, posts the new status. Only a JSON response whose
	 * statuscode is the string "1000" is applied locally, with sync flag "0". Offline, or without
	 * a server id, the status is written locally with flag "1" and handled as a success.
	 * Completing a task in either path reschedules the tasks linked to it.
	 */
	private void updateTaskStatus(final String status) {
		final LoadingDialog progressDialog = new LoadingDialog(getActivity(), "Updating status...");
		String url = "https://api.taskapp.example"
				+ getResources().getString(R.string.url_update_task_status);
		Logger2.debug("task", "Update task status url:-" + url);
		StringRequest request = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						markNetworkReachable();
						Logger2.debug("task", "tasks update response" + response);
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						try {
							if (response != null && new JSONObject(response).getString("statuscode").equals("1000")) {
								// Local write after the server accepted the change; the final
								// argument differs from the offline path's "1".
								new SyncDataWriter(getActivity().getApplicationContext()).updateTaskStatus(status, localTaskId, "0");
								taskStatus = status;
								Toast.makeText(getActivity().getApplicationContext(),
										getResources().getString(R.string.task_status_updated_successfully),
										Toast.LENGTH_SHORT).show();
								if (TextUtils.equals(status, "Completed")) {
									rescheduleLinkedTasks();
								}
								onStatusUpdated();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						Toast.makeText(getActivity().getApplicationContext(),
								getResources().getString(R.string.update_failed),
								Toast.LENGTH_SHORT).show();
						Logger2.debug("task", "tasks update response" + error.toString());
						// A connection failure marks the network unreachable for the rest of the
						// app; any other error counts as proof the network is reachable.
						if (error instanceof com.android.volley.NoConnectionError) {
							AppUtils.enabled = false;
							Intent intent = new Intent("netWorkStatusChange");
							intent.putExtra("IS_REACHABLE", false);
							LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
						} else {
							markNetworkReachable();
						}
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<>();
				map.put("account_id", settings.getStadiumId());
				map.put("id", serverId);
				map.put("updated_date_time", AppUtils.currentTimestamp());
				map.put("device_id", settings.getDeviceId());
				map.put("access_token", settings.getAccessToken());
				map.put("status", status);
				map.put("event_id", settings.getEventId());
				// The access token is left out of the log.
				Map<String, String> loggedParams = new HashMap<>(map);
				loggedParams.remove("access_token");
				Logger2.info("task", "Update task status ip:-" + loggedParams.toString());
				return map;
			}
		};
		if (AppUtils.isNetworkConnected(getActivity().getApplicationContext()) && !TextUtils.isEmpty(serverId)) {
			RequestQueues.getRequestQueue(getActivity().getApplicationContext()).add(request);
		} else {
			// Offline path: the status is stored locally with flag "1".
			new SyncDataWriter(getActivity().getApplicationContext()).updateTaskStatus(status, localTaskId, "1");
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			Toast.makeText(getActivity().getApplicationContext(),
					getResources().getString(R.string.task_status_updated_successfully),
					Toast.LENGTH_SHORT).show();
			taskStatus = status;
			if (TextUtils.equals(status, "Completed")) {
				rescheduleLinkedTasks();
			}
			onStatusUpdated();
		}
	}

	/**
	 * Marks the network reachable through the shared flag and a local broadcast for listeners.
	 */
	private void markNetworkReachable() {
		AppUtils.enabled = true;
		Intent intent = new Intent("netWorkStatusChange");
		intent.putExtra("IS_REACHABLE", true);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}

	// Tasks linked to this one are rescheduled from the current time plus their reminder minutes.
	private void rescheduleLinkedTasks() {
		// Matches rows linked either through this task's server id or through its local _id. Each
		// is turned into a fixed-time task scheduled for today, its link columns and reminder are
		// cleared, and it is marked for sync.
		String query = "SELECT _id ,reminder FROM tasks WHERE link_task_id=" + serverId
				+ " OR linked_task_id_device=" + localTaskId;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor cursor = db.rawQuery(query, null);
		Calendar calendar = Calendar.getInstance();
		if (cursor.moveToFirst()) {
			do {
				String reminder = cursor.getString(cursor.getColumnIndex("reminder"));
				int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
				int currentMinute = calendar.get(Calendar.MINUTE);
				ContentValues values = new ContentValues();
				if (!TextUtils.isEmpty(reminder) && !TextUtils.equals(reminder, "0")) {
					// Each row works on a copy, so the base time stays "now" for every linked
					// task. For example, at 10:50 a reminder of "15" gives 11:05, and at 23:50 it
					// gives 00:05.
					Calendar reminderTime = (Calendar) calendar.clone();
					reminderTime.add(Calendar.MINUTE, Integer.parseInt(reminder));
					int reminderMinute = reminderTime.get(Calendar.MINUTE);
					int reminderHour = reminderTime.get(Calendar.HOUR_OF_DAY);
					values.put("hours", reminderHour);
					values.put("minute", reminderMinute);
					values.put("reminder", 0);
					values.put("task_time", String.format("%02d", reminderHour) + ":"
							+ String.format("%02d", reminderMinute));
					values.put("status", "Schedule");
					values.put("notification_time", String.format("%02d", reminderHour) + ":"
							+ String.format("%02d", reminderMinute));
				} else {
					// With no reminder, or a reminder of "0", the linked task is scheduled for the
					// current minute.
					values.put("hours", currentHour);
					values.put("minute", currentMinute);
					values.put("reminder", 0);
					values.put("task_time", String.format("%02d", currentHour) + ":"
							+ String.format("%02d", currentMinute));
					values.put("status", "Schedule");
					values.put("notification_time", String.format("%02d", currentHour) + ":"
							+ String.format("%02d", currentMinute));
				}
				values.put("schedule_date", AppUtils.formatDate(new Date()));
				values.put("is_sync", 1);
				// Setting both link columns to 0 detaches the task, so completing this one again
				// will not reschedule it.
				values.put("link_task_id", 0);
				values.put("linked_task_id_device", 0);
				db.update("tasks", values, "_id=" + cursor.getInt(cursor.getColumnIndex("_id")), null);
			} while (cursor.moveToNext());
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Refreshes this screen's status styling and tells the task list to reload.
	 */
	private void onStatusUpdated() {
		updateStatusStyle(taskStatus);
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
				.sendBroadcast(new Intent(TaskListFragment2.TASK_UPDATE_ACTION));
	}

	/**
	 * Deletes the mapping row whose _id equals the attachment's media id. A new attachment's "-1"
	 * matches no row, so the dirty and deleted flags change only when a stored row was removed.
	 */
	private void deleteAttachmentRecord(ATaskAttachment attachment) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			if (db.delete("task_attachment_mapping", "_id=\"" + attachment.getMediaId() + "\"", null) != 0) {
				isAttachmentDirty = 1;
				isAttachmentDeleted = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Removes the first attachment's record, then every entry and every view. Callers run it only
	 * when the list is not empty; an IndexOutOfBoundsException from an empty list would be caught.
	 */
	private void clearAttachments() {
		try {
			deleteAttachmentRecord(attachments.get(0));
			attachments.clear();
			attachmentContainer.removeAllViews();
			refreshAttachmentPositions();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Re-inserts the attachment record loaded with the task, with is_sync and is_new at 0. The
	 * home button uses it when a stored attachment was deleted but the task was not saved.
	 */
	private void saveCurrentAttachment() {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("task_map_id", localTaskId);
			values.put("task_id", serverId);
			values.put("attachment", currentAttachment.getName());
			values.put("original_attachment", currentAttachment.getName());
			values.put("attachment_type", currentAttachment.getType());
			values.put("is_sync", 0);
			values.put("is_new", 0);
			db.insert("task_attachment_mapping", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Unregisters the template receiver that onCreate registered.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		CleanupHelper.cleanup();
		broadcastManager.unregisterReceiver(templateUpdateReceiver);
	}

	/**
	 * Marks the label of the chosen mode (1 time, 2 event marker, 3 previous task) as required and
	 * returns the other two labels to plain text.
	 */
	private void updateModeLabels(int modelFilter) {
		switch (modelFilter) {
		case 1:
			timeLable.setText(Html.fromHtml(AppUtils.prependRequiredMarker(getString(R.string.view_label_time))));
			markerLable.setText(getString(R.string.view_label_event_marker));
			prevTaskLable.setText(getString(R.string.view_label_previous_task));
			break;

		case 2:
			markerLable.setText(Html.fromHtml(AppUtils.prependRequiredMarker(getString(R.string.view_label_event_marker))));
			timeLable.setText(getString(R.string.view_label_time));
			prevTaskLable.setText(getString(R.string.view_label_previous_task));
			break;

		case 3:
			prevTaskLable.setText(Html.fromHtml(AppUtils
					.prependRequiredMarker(getString(R.string.view_label_previous_task))));
			timeLable.setText(getString(R.string.view_label_time));
			markerLable.setText(getString(R.string.view_label_event_marker));
			break;
		default:
			break;
		}
	}

	/**
	 * For each stored location id, adds the first matching entity from locationEntities to the
	 * chosen list and refreshes the label. The list is appended to rather than cleared, and ids
	 * not found in locationEntities are skipped.
	 */
	private void loadLocationLinks() {
		try {
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			String query = "select location_id from tasks_locations "
					+ " WHERE task_map_id=" + localTaskId;

			Cursor cursor = db.rawQuery(query, null);

			cursor.moveToFirst();

			if (cursor.getCount() > 0) {
				do {
					for (int i = 0; i < locationEntities.size(); i++) {
						if (((LocationEntity) locationEntities.get(i)).getId()
								.equals(cursor.getString(cursor.getColumnIndex("location_id")))) {

							selectedLocationEntities.add(locationEntities.get(i));
							break;
						}
					}
					updateLocationLabel();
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
	 * Joins the chosen names with ", " and cuts everything from the last comma on. For example,
	 * "A" and "B" give "A, B, ", and the cut at index 4 leaves "A, B". An empty choice gives an
	 * empty label.
	 */
	private void updateLocationLabel() {
		StringBuffer formatedString = new StringBuffer();
		int size = selectedLocationEntities.size();
		for (int l = 0; l < size; l++) {
			formatedString.append(selectedLocationEntities.get(l).getValue());
			formatedString.append(", ");
		}

		if (selectedLocationEntities.size() > 0) {
			// The trailing ", " always holds the last comma, so a comma inside a name is never
			// cut.
			int sindex = formatedString.lastIndexOf(",");
			formatedString.delete(sindex, formatedString.length());
		}

		viewLocationDialogButton.setText(formatedString.toString());

	}

	/**
	 * Loads this task's sections that still exist for the current facility, are task sections and
	 * are not deleted, and appends them to the chosen list. No catch is present, so a query error
	 * propagates after finally closes the database.
	 */
	private void loadSectionLinks() {

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		try {
			String query = "SELECT TSM.section_id, TSM.section_name FROM tasks_sections as TSM " +
					" LEFT JOIN section AS S ON TSM.section_id=S.section_id" +
					" WHERE TSM.task_map_id='" + localTaskId + "'" +
					" and facility_id='" + settings.getFacilityId() + "'" +
					" and task=1" +
					" and deleted_status=0";

			Cursor cursor = db.rawQuery(query, null);

			if (cursor.moveToFirst()) {
				do {
					SectionEntity entity = new SectionEntity();
					entity.setSection_name(cursor.getString(cursor
							.getColumnIndex("section_name")));
					entity.setId(cursor.getString(cursor
							.getColumnIndex("section_id")));
					selectedSectionEntities.add(entity);
				} while (cursor.moveToNext());

				updateSectionLabel();
			}
			cursor.close();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Same joining rule as updateLocationLabel, applied to the chosen sections.
	 */
	private void updateSectionLabel() {
		StringBuffer formatedString = new StringBuffer();
		int size = selectedSectionEntities.size();
		for (int s = 0; s < size; s++) {
			formatedString.append(selectedSectionEntities.get(s).getValue());
			formatedString.append(", ");
		}

		if (selectedSectionEntities.size() > 0) {
			int sindex = formatedString.lastIndexOf(",");
			formatedString.delete(sindex, formatedString.length());
		}
		viewSectionDialogButton.setText(formatedString.toString());

	}

	/**
	 * Appends the task locations once; calling it again would add them a second time.
	 */
	private void loadLocationEntities() {
		try {
			ArrayList<Entity> locationsForTask = LocationEntity.getLocationsForTask(getActivity());
			if (locationsForTask.size() > 0) {
				locationEntities.addAll(locationsForTask);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadSectionEntities() {
		try {
			ArrayList<SectionEntity> sectionsForTask = SectionEntity.getSectionsForTask(getActivity());
			if (!sectionsForTask.isEmpty()) {
				sectionEntities.addAll(sectionsForTask);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts the template download service only when the location or department table is empty,
	 * and shows a dialog that the template receiver dismisses. It returns true in that case so
	 * onCreateView defers binding.
	 */
	private boolean startDataDownloadIfNeeded() {
		if (!AppUtils.isTableEmpty("locationTable") && !AppUtils.isTableEmpty("department")) {
			return false;
		}
		downloadDialog = new LoadingDialog(getActivity(), getString(R.string.label_downloading_data));
		downloadDialog.show();
		Intent startDownload = new Intent(getActivity().getApplicationContext(), ServiceRefreshTemplateData.class);
		getActivity().startService(startDownload);
		return true;
	}

	/**
	 * Narrows the section choices to those linked to the chosen locations in the current facility.
	 * When exactly one linked section exists and none is chosen yet, that section is chosen at
	 * once. The list offered is a "show all" entry, then the chosen sections, then the other
	 * linked ones.
	 */
	private void filterSectionChoices(ArrayList<Entity> selectedLocationEntities) {

		ListIterator<Entity> iterator = selectedLocationEntities
				.listIterator();
		// The chosen location keys are joined with commas; for example, keys 3 and 8 give "3,8"
		// inside IN(). Callers run this only with a non-empty choice.
		StringBuilder locationBuilder = new StringBuilder();
		while (iterator.hasNext()) {
			Entity entity = iterator.next();
			locationBuilder.append(entity.getKey());
			if (iterator.hasNext()) {
				locationBuilder.append(",");
			}
		}

		String linkedLocationQuery = "SELECT section_id FROM linked_sections"
				+ " WHERE location_id IN("
				+ locationBuilder.toString()
				+ ") AND section_facility="
				+ settings.getFacilityId();

		String query = "SELECT section_id,section_name from section WHERE section_id IN(" + linkedLocationQuery + ") and task=1 AND deleted_status=0" +
				" ORDER BY section_name COLLATE NOCASE";
		ArrayList<Entity> linkedLocationItems = SectionEntity.getSections(query);
		// Auto-selection happens only for a single linked section and never replaces an existing
		// choice.
		if (linkedLocationItems.size() == 1) {
			Entity item = linkedLocationItems.get(0);

			if (selectedSectionEntities.isEmpty()) {
				selectedSectionEntities.add(item);
				viewSectionDialogButton.setText(item.getValue());
			}
		}
		// removeAll keeps chosen sections from appearing twice in the offered list.
		showSections.clear();
		showSections.add(SectionEntity.getShowAllSectionEntity(context));
		showSections.addAll(selectedSectionEntities);
		linkedLocationItems.removeAll(selectedSectionEntities);
		showSections.addAll(linkedLocationItems);

		// When the offered list already covers every section, the "show all" entry at index 0 is
		// dropped.
		if (showSections.containsAll(sectionEntities)) {
			showSections.remove(0);
		}
	}

	/**
	 * Mirrors filterSectionChoices for locations: it narrows them to those linked to the chosen
	 * sections, auto-selects a single match and builds the offered list the same way.
	 */
	private void filterLocationChoices(
			ArrayList<Entity> selectedSectionEntities) {
		ListIterator<Entity> iterator = selectedSectionEntities
				.listIterator();
		StringBuilder sectionBuilder = new StringBuilder();
		while (iterator.hasNext()) {
			Entity entity = iterator.next();
			sectionBuilder.append(entity.getKey());
			if (iterator.hasNext()) {
				sectionBuilder.append(",");
			}
		}

		String linkedLocationQuery = "SELECT location_id "
				+ " FROM linked_locations"
				+ " WHERE section_id IN(" + sectionBuilder.toString() + ") AND location_facility="
				+ settings.getFacilityId();

		// Linked location ids come from the subquery, and only non-deleted task locations are
		// kept, sorted by name without regard to case.
		String query = "SELECT location_id,locationName from locationTable WHERE location_id IN(" + linkedLocationQuery + ") and task=1 AND deleted_status=0 " +
				"ORDER BY locationName COLLATE NOCASE";
		ArrayList<Entity> linkedLocationItems = LocationEntity.getLocations(query);
		if (linkedLocationItems.size() == 1) {
			Entity item = linkedLocationItems.get(0);

			if (selectedLocationEntities.isEmpty()) {
				selectedLocationEntities.add(item);
				viewLocationDialogButton.setText(item.getValue());
			}
		}
		// The list order is the "show all" entry, the chosen locations, then the remaining linked
		// ones; the entry is dropped below when every location is already covered.
		showLocations.clear();
		showLocations.add(LocationEntity.getShowAllLocationEntity(context));
		showLocations.addAll(selectedLocationEntities);
		linkedLocationItems.removeAll(selectedLocationEntities);
		showLocations.addAll(linkedLocationItems);

		if (showLocations.containsAll(locationEntities)) {
			showLocations.remove(0);
		}

	}

	@Override
	public void onDataChanged() {

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * Opens the device dialog from the checkbox. A non-cancelable loading dialog is shown first,
	 * preselectDevices marks the current devices, and then the picker opens and the loading dialog
	 * closes.
	 */
	private class LoadDevicesTask extends AsyncTask<Object, Integer, Object> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Stored in the field, so onResume and onDestroy can dismiss it if the screen changes
			// while it is showing.
			loadingDialog = new LoadingDialog(getActivity(), getResources()
					.getString(R.string.loading_devices));
			loadingDialog.setCancelable(false);
			loadingDialog.show();
		}

		@Override
		protected Object doInBackground(Object... params) {
			preselectDevices();
			return true;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// performClick opens the device dialog with the preselected items marked.
			multiSelectSpinner.performClick();
			loadingDialog.dismiss();
		}
	}
}
