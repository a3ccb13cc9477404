/*
 * Shows a form for creating or editing a daily task and stores it in the local SQLite database.
 * onActivityCreated reads the arguments, fills task from the matching login row, binds the views
 * and fills the spinners, then, for a stored task, loads its row and its device, attachment,
 * location and section rows into the form. Saving validates the form, writes the daily_task row
 * and rewrites its child map tables, while the status buttons update only the status columns. Most
 * methods share the fragment's fields, so bindViews must run before any loader that touches a
 * view.
 */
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrano.activities.ActTabletDashboard;
import com.zenrano.adapters.EntitySpinnerAdapter;
import com.zenrano.advancededitor.AdvancedEditorFragment;
import com.zenrano.callbacks.ResultCallback;
import com.zenrano.config.AppConstants;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.database2.ReminderTimeHelper;
import com.zenrano.entity.AContactDetail;
import com.zenrano.entity.DepartmentEntity;
import com.zenrano.entity.ADeviceContact;
import com.zenrano.entity.AEventMarker;
import com.zenrano.entity.AEvtMarkerMinute;
import com.zenrano.entity.ANewTask;
import com.zenrano.entity.AReminder;
import com.zenrano.entity.ATaskAttachment;
import com.zenrano.entity.ATaskPriority;
import com.zenrano.entity.Entity;
import com.zenrano.entity.LocationEntity;
import com.zenrano.entity.SectionEntity;
import com.zenrano.helpers.AppHelper;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.items.ConfirmDialog2;
import com.zenrano.items.EntitySelectionDialog;
import com.zenrano.items.ImageOpener;
import com.zenrano.items.LoadingDialog;
import com.zenrano.items.MultiSelectSpinner;
import com.zenrano.items.StatusConfirmDialog;
import com.zenrano.items.TimePickerSpinner;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.services.ServiceRefreshTemplateData;
import com.zenrano.tasks.DailyTaskRefresher;
import com.zenrano.util.AesCipher;
import com.zenrano.util.AppUtils;
import com.zenrano.util.FileDownloader;
import com.zenrano.util.ImageProcessingTask;
import com.zenrano.util.MediaUtils;
import com.zenrano.util.RemoteFileChecker;
import com.zenrano.util.VideoUploadTask;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ListIterator;

import org.json.JSONObject;

/**
 * The fragment is itself the listener for its buttons, spinners, contact multi-select and time
 * picker. onClick and onItemSelected dispatch on the view id, so a new control needs both a
 * listener registration in bindViews and a case in the matching switch.
 */
public class TaskDetailFragment extends MediaAttachFragment implements View.OnClickListener,
		AdapterView.OnItemSelectedListener, MultiSelectSpinner.OnMultiSelectionDialogListener,
		TimePickerSpinner.OnTimePickerListener {

	private TextView markerLabel;
	private TextView assignToLabel;
	private TextView locationText;
	private TextView sectionText;
	private LinearLayout taskActionPanel;
	private LinearLayout attachLayout;
	private LinearLayout eventMarkerLayout;
	private EditText taskNameEdit;
	private CheckBox emailCheckBox;
	private CheckBox textCheckBox;
	private CheckBox deviceCheckBox;
	private RadioButton timeRadio;
	private RadioButton eventMarkerRadio;
	private Button deferredButton;
	private Button completedButton;
	private Spinner prioritySpinner;
	private Spinner reminderSpinner;
	private Spinner eventMarkerSpinner;
	private Spinner markerMinutesSpinner;
	private Spinner assignedToSpinner;
	private TimePickerSpinner timePicker;
	private MultiSelectSpinner contactSpinner;
	private AdvancedEditorFragment editor;
	private LoadingDialog devicesLoadingDialog;
	private LoadingDialog templateLoadingDialog;
	private MultiSelectSpinner deviceDialog;
	private JSONObject pushMessage;
	private String validationMessage;
	private TextView taskNameLabel;
	private TextView timeLabel;
	/**
	 * Row id in daily_task, with 0 meaning a new task. It comes from the TASK_ID argument, from a
	 * push refresh or from the insert in saveTask. It decides whether stored rows are loaded,
	 * whether save inserts or updates, and whether the action panel is shown.
	 */
	private long taskId = 0;
	private long pushTaskId = 0;
	private boolean taskSaved = false;
	private ANewTask task = null;
	private String taskName = null;
	private String notes = null;
	private String selectedTime = null;
	/**
	 * Status written by saveTask. A new task keeps this default. loadTaskDetails replaces it with
	 * the stored value, validateForm may reset it to Schedule, and confirmStatusChange sets it to
	 * the confirmed status.
	 */
	private String status = "Schedule";
	/**
	 * Last values read from the time picker. Both being -1 means no time is set, which
	 * readTimePicker turns into a null selectedTime.
	 */
	private int selectedHour = -1;
	private int selectedMinute = -1;
	/**
	 * Set to 1 whenever a new attachment is added. saveAttachments writes this single value into
	 * is_sync and is_new of every attachment row it inserts, including rows reloaded from the
	 * database.
	 */
	private int attachmentSyncFlag = 0;
	private int attachmentChangeFlag = 0;
	private boolean isTimeSelected = false;
	/**
	 * String flags stored in the email, text and device columns. The check box listeners and the
	 * device dialog keep each one at "0" or "1".
	 */
	private String emailFlag = "0";
	private String textFlag = "0";
	private String deviceFlag = "0";
	/**
	 * notesLoaded lets onResume push the stored notes into the editor only once. notesApplied
	 * starts true and is cleared only by the push refresh, so populateForm writes notes into the
	 * editor only after a refreshed task has been loaded.
	 */
	private boolean notesLoaded = false;
	private boolean notesApplied = true;
	/**
	 * priorities, reminders, eventMarkers, markerMinutes and departments each begin with a
	 * placeholder entry at index 0, followed by rows or generated values, so a spinner position
	 * equals a list index. The selection handlers turn an entry keyed "-1" back into a null
	 * selection.
	 */
	private ArrayList<Entity> priorities = new ArrayList<Entity>();
	private ATaskPriority selectedPriority = null;
	private ArrayList<Entity> reminders = new ArrayList<Entity>();
	private AReminder selectedReminder = null;
	private ArrayList<Entity> eventMarkers = new ArrayList<Entity>();
	private AEventMarker selectedEventMarker = null;
	private boolean isMarkerSelected = false;
	private ArrayList<Entity> markerMinutes = new ArrayList<Entity>();
	private AEvtMarkerMinute selectedMarkerMinute = null;
	private ArrayList<Entity> departments = new ArrayList<Entity>();
	private DepartmentEntity selectedDepartment = null;
	private boolean isDepartmentSelected = false;
	private ArrayList<Entity> contacts = new ArrayList<Entity>();
	/**
	 * allLocations holds every location offered, selectedLocations holds the user's choice, and
	 * filteredLocations holds the subset narrowed by the chosen sections when linked mapping is
	 * on; it is empty when no filter applies. The three section lists below work the same way.
	 */
	private ArrayList<Entity> allLocations = new ArrayList<Entity>();
	private ArrayList<Entity> filteredLocations = new ArrayList<Entity>();
	private ArrayList<Entity> selectedLocations = new ArrayList<Entity>();
	private ArrayList<Entity> allSections = new ArrayList<Entity>();
	private ArrayList<Entity> filteredSections = new ArrayList<Entity>();
	private ArrayList<Entity> selectedSections = new ArrayList<Entity>();
	/**
	 * loadContacts rebuilds contactIds and contactNames. contacts holds the entries shown in
	 * contactSpinner, and saveContacts reads it through the spinner's selected indices.
	 */
	private ArrayList<String> contactIds = new ArrayList<String>();
	private ArrayList<String> contactNames = new ArrayList<String>();
	/**
	 * devices holds every non-deleted device in dialog order. selectedDevices holds the chosen
	 * ones, and fillDeviceDialog matches them back to devices by _id when the dialog is refilled.
	 */
	private ArrayList<Entity> devices = new ArrayList<Entity>();
	private ArrayList<ADeviceContact> selectedDevices = new ArrayList<ADeviceContact>();
	/**
	 * When this is false, a click on the device check box does not start LoadDevicesTask.
	 */
	private boolean showDeviceDialog = true;
	/**
	 * Kept in the same order as the child views of attachLayout. Each view's tag is its index,
	 * which the long-press delete uses to remove the matching list entry.
	 */
	private ArrayList<ATaskAttachment> attachments = new ArrayList<ATaskAttachment>();
	/**
	 * The last attachment row read by loadAttachmentRows; insertAttachmentRow writes it back as a
	 * new row.
	 */
	private ATaskAttachment savedAttachment = null;
	/**
	 * Row id in push_notifications that markNotificationRead updates after a push refresh.
	 */
	private long localNotificationId = 0;
	private String pushFacilityId = "";
	private String taskFacilityId = "";

	// Reloads the form once the template data has been refreshed
	BroadcastReceiver templateUpdatedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Closes the dialog opened by refreshTemplateData. The view rebinding is skipped if
			// the fragment no longer has an activity when the broadcast arrives.
			if (templateLoadingDialog != null)
				templateLoadingDialog.dismissSafely();
			if (getActivity() != null) {
				// bindViews reloads the spinner lists from the refreshed tables, and populateForm
				// then reapplies the loaded task's values to them.
				bindViews();
				populateForm();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Registered in onCreate and unregistered in onDestroy, so it is in place before
		// onActivityCreated starts the refresh service whose broadcast it waits for.
		broadcastManager.registerReceiver(templateUpdatedReceiver, new IntentFilter("template_updated_action"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.create_daily_task, container, false);
		notifyDashboard(R.id.linearLayoutTabletNavigationTasks);
		return v;
	}

	/**
	 * Does nothing for a new task. loadTaskDetails must come first, because populateForm, the
	 * contact reload and applyStatusStyle read the task object it fills; the row loaders need the
	 * views bound by bindViews. The push refresh callback calls this again with the refreshed id.
	 */
	private void loadTaskIfExists() {
		if (taskId != 0) {
			loadTaskDetails();
			populateForm();
			loadDeviceMappings();
			loadAttachmentRows();
			loadLocationRows();
			loadSections();
			applyStatusStyle();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitleText(getResources().getString(R.string.act_title_new_daily_task));

		// Default validation text for time mode. selectTimeMode and selectEventMarkerMode switch
		// it, so validateForm names the missing field of the active mode.
		validationMessage = getResources().getString(R.string.validation_please_select_time);
		task = new ANewTask();
		// Order matters: readArguments sets taskId and taskFacilityId, which bindViews uses, and
		// loadUserLogin sets the time format that bindViews passes to the time picker. The fresh
		// task object must exist before either of them fills it.
		readArguments();
		loadUserLogin();
		bindViews();

		// populate values if task is saved before
		loadTaskIfExists();

		// Runs after the form has been drawn from the current tables. If the service refreshes
		// them, templateUpdatedReceiver rebuilds the form.
		refreshTemplateData();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (devicesLoadingDialog != null) {
			if (devicesLoadingDialog.isShowing()) {
				devicesLoadingDialog.dismiss();
			}
		}
		// Runs on the first resume only, so later resumes do not overwrite the user's edits with
		// the stored notes.
		if (!notesLoaded) {
			notesLoaded = true;
			notes = task.getmNotes();
			editor.setContent(notes);
		}
	}

	/**
	 * Any exception, such as invalid push JSON, is printed, and the arguments after the failing
	 * step are not read; localNotificationId then stays 0.
	 */
	private void readArguments() {
		try {
			Bundle mArgs = getArguments();
			if (mArgs != null) {
				taskId = mArgs.getLong("TASK_ID", 0);
				taskFacilityId = mArgs.getString("task_facility_id");
				if(mArgs.getString("push_message") != null){
					pushMessage = new JSONObject(mArgs.getString("push_message"));

					if(pushMessage.has("comm_message_type"))
					{
						// This runs before loadUserLogin and bindViews. Its refresh callback
						// reloads the login data and the task once the refresh succeeds.
						handlePushNotification();
					}
				}

				localNotificationId = mArgs.getLong("local_notification_id", 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Checks every row of login: the username column is decrypted and compared with the signed-in
	 * user, and the matching row supplies the token, stadium, device ids and time format. If
	 * time_format is not a number, parseInt throws after the ids are set, and the unique id and
	 * device name stay unset.
	 */
	private void loadUserLogin() {
		SQLiteDatabase myDataBase = DatabaseManager.getInstance()
				.openDatabase();

		try {

			String strSQL = "select username,stadium_id,device_server_id,access_token,time_format from login";
			Cursor cur = myDataBase.rawQuery(strSQL, null);

			if (cur.moveToFirst()) {
				do {
					String userName = AesCipher.decrypt(cur.getString(cur.getColumnIndex("username")));

					if (userName.equals(settings.getUserName())) {
						task.setAccessToken(cur.getString(cur.getColumnIndex("access_token")));
						task.setStadiumId(cur.getString(cur.getColumnIndex("stadium_id")));
						task.setDeviceId(cur.getString(cur
								.getColumnIndex("device_server_id")));
						task.setDevice(cur.getString(cur
								.getColumnIndex("device_server_id")));
						task.setTimeFormat(Integer.parseInt(cur.getString(cur
								.getColumnIndex("time_format"))));
						// Identifier for a new task, built by concatenation. Stadium id S, the
						// current time in milliseconds T and device id D give the string S+T+D.
						// For an existing task, loadTaskDetails overwrites it with the stored
						// value.
						task.setmDeviceTaskUniqueId(new PrefsStore(getActivity()).getStadiumId()
								+ System.currentTimeMillis()
								+ task.getDeviceId());
						task.setDeviceName(settings.getDeviceName());
					}
				} while (cur.moveToNext());
			}
			cur.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}

	}

	/**
	 * Called on first setup and again after a template refresh, so each call rewires the
	 * listeners, rebuilds every spinner list and replaces allLocations and allSections. It reads
	 * taskId, taskFacilityId and task's time format, which must already be set.
	 */
	private void bindViews() {
		attachLayout = (LinearLayout) getActivity().findViewById(R.id.attachLayout);
		taskActionPanel = (LinearLayout) getActivity().findViewById(R.id.lnrTaskActionPanel);
		eventMarkerLayout = (LinearLayout) getActivity().findViewById(R.id.lnrLayoutEventMarker);
		// The status action panel is shown only for a stored task that belongs to the current
		// facility, and in that case the event marker row is hidden.
		if (taskId != 0
				&& !TextUtils.isEmpty(taskFacilityId)
				&& taskFacilityId.equalsIgnoreCase(settings.getFacilityId())) {
			taskActionPanel.setVisibility(View.VISIBLE);
			eventMarkerLayout.setVisibility(View.GONE);
		}
		taskNameLabel = (TextView) getActivity().findViewById(R.id.taskNameLable);
		taskNameLabel.setText(Html.fromHtml(AppUtils.prependRequiredMarker(taskNameLabel.getText()
				.toString())));
		taskNameEdit = (EditText) getActivity().findViewById(R.id.editxtTaskName);

		// The editor fragment is created once and kept when bindViews runs again after a template
		// refresh.
		if (editor == null) {
			editor = new AdvancedEditorFragment();
			getChildFragmentManager().beginTransaction().add(R.id.advanced_editor_frag_daily_task,
					editor).commit();
		}

		deferredButton = (Button) getActivity().findViewById(R.id.btnTaskDeferred);
		deferredButton.setOnClickListener(this);
		completedButton = (Button) getActivity().findViewById(R.id.btnTaskCompleted);
		completedButton.setOnClickListener(this);

		timeLabel = (TextView) getActivity().findViewById(R.id.timeLable);
		timeLabel.setText(Html.fromHtml(AppUtils.prependRequiredMarker(timeLabel.getText()
				.toString())));

		timeRadio = (RadioButton) getActivity().findViewById(R.id.radBtnTaskTime);
		timeRadio.setOnClickListener(this);
		// Time mode is the default, so the event marker spinners below start disabled to match.
		timeRadio.setChecked(true);

		markerLabel = (TextView) getActivity().findViewById(R.id.markerLable);
		eventMarkerRadio = (RadioButton) getActivity()
				.findViewById(R.id.radBtnTaskEventMarker);
		eventMarkerRadio.setOnClickListener(this);

		textCheckBox = (CheckBox) getActivity().findViewById(R.id.chkbxText);
		textCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				if (isChecked) {
					textFlag = "1";
				} else {
					textFlag = "0";
				}

			}
		});

		emailCheckBox = (CheckBox) getActivity().findViewById(R.id.chkbxEmail);
		emailCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				if (isChecked) {
					emailFlag = "1";
				} else {
					emailFlag = "0";
				}

			}
		});

		deviceCheckBox = (CheckBox) getActivity().findViewById(R.id.chkbxDevice);
		// The device dialog is built once here, and loadDevices fills its source list.
		// LoadDevicesTask later copies that list and the current selection into the dialog.
		setupDeviceDialog();
		loadDevices();
		deviceCheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The box has already toggled when this runs. With devices chosen it is forced
				// back to checked, so a click reopens the dialog instead of clearing the choice;
				// the choice is cleared by confirming the dialog with nothing selected. With no
				// devices chosen, unchecking resets the flag.
				if(selectedDevices.size() > 0){
					deviceCheckBox.setChecked(true);
				}
				if(deviceCheckBox.isChecked()){
					if(showDeviceDialog){
						new LoadDevicesTask().execute();

					}
				}else{
					deviceFlag = "0";
					selectedDevices.clear();
				}

			}
		});

		prioritySpinner = (Spinner) getActivity().findViewById(R.id.taskSpinnerTaskPriority);
		prioritySpinner.setOnItemSelectedListener(this);
		loadPriorities();

		timePicker = (TimePickerSpinner) getActivity().findViewById(
				R.id.taskSpinnerTimePicker);
		timePicker.setOnTimePickerListener(this);
		// Uses the time format read by loadUserLogin. Without a matching login row, the task
		// object's default format is used.
		timePicker.setTimeFormat(task.getTimeFormat());

		reminderSpinner = (Spinner) getActivity().findViewById(R.id.taskSpinnerTimeReminder);
		reminderSpinner.setOnItemSelectedListener(this);
		loadReminders();

		eventMarkerSpinner = (Spinner) getActivity()
				.findViewById(R.id.taskSpinnerEventMarker);
		eventMarkerSpinner.setOnItemSelectedListener(this);
		eventMarkerSpinner.setEnabled(false);
		loadEventMarkers();

		markerMinutesSpinner = (Spinner) getActivity().findViewById(R.id.taskSpinnerEventMarkerMinutes);
		markerMinutesSpinner.setOnItemSelectedListener(this);
		markerMinutesSpinner.setEnabled(false);
		loadMinutes();

		assignToLabel = (TextView) getActivity().findViewById(R.id.assignToLable);
		assignToLabel.setText(Html.fromHtml(AppUtils.prependRequiredMarker(assignToLabel.getText()
				.toString())));
		assignedToSpinner = (Spinner) getActivity().findViewById(R.id.taskSpinnerAssinedTo);
		assignedToSpinner.setOnItemSelectedListener(this);
		loadDepartments();

		contactSpinner = (MultiSelectSpinner) getActivity().findViewById(
				R.id.taskSpinnerTaskContact);
		contactSpinner.setOnItemSelectedListener(this);
		contactSpinner.setOnMultiSelectionDialogListener(this);
		// The contact spinner starts from the current contacts list, and loadContacts refills it
		// when a department is picked.
		contactSpinner.setItems(contacts, 0);

		// allLocations is replaced here, while allSections is cleared and refilled. The filtered
		// lists start empty.
		allLocations = LocationEntity.getLocationsForTask(context);
		locationText = (TextView) getActivity().findViewById(R.id.txtLocationDialogDailyTask);
		locationText.setOnClickListener(this);

		allSections.clear();
		allSections.addAll(SectionEntity.getSectionsForTask(context));
		sectionText = (TextView) getActivity().findViewById(R.id.txtSectionDialogDailyTask);
		sectionText.setOnClickListener(this);

	}


	private void setupDeviceDialog() {
		deviceDialog = new MultiSelectSpinner(getActivity(), new MultiSelectSpinner.MultiSelectListener() {
			@Override
			public void onConfirm(String selectedText, ArrayList<String> itemNames, ArrayList<Integer> selectedIndexes, AlertDialog dialog) {
				// The selection is rebuilt from scratch. Each index refers to the devices list
				// that fillDeviceDialog gave the dialog, so devices must not change between
				// filling and confirming. Confirming with nothing selected unchecks the box and
				// resets the flag.
				selectedDevices.clear();
				if(selectedIndexes.size() > 0){
					for (int i = 0; i < selectedIndexes.size(); i++) {
						ADeviceContact deviceContact = (ADeviceContact) devices.get(selectedIndexes.get(i));
						selectedDevices.add(deviceContact);

					}
					deviceFlag = "1";
				}else{//user has cleared selection from device list

					deviceCheckBox.setChecked(false);
					deviceFlag = "0";
				}
				dialog.dismiss();
			}
			// Cancelling keeps the previous choice, and the box ends checked only if devices were
			// already chosen.
			@Override
			public void onCancel() {
				//user has not set any device selection before
				if(selectedDevices.size() == 0){
					deviceCheckBox.setChecked(false);
				}else{
					deviceCheckBox.setChecked(true);
				}

			}
		});
	}

	/**
	 * Starts {@link ServiceRefreshTemplateData} when the location or the
	 * department table is still empty.
	 */
	private void refreshTemplateData() {
		if (AppUtils.isTableEmpty("locationTable") || AppUtils.isTableEmpty("department")) {
			templateLoadingDialog = new LoadingDialog(getActivity(),getString(R.string.label_downloading_data));
			templateLoadingDialog.show();
			// The service refreshes the template tables. The dialog shown here stays open until
			// templateUpdatedReceiver dismisses it.
			Intent taskServiceIntent = new Intent(getActivity().getApplicationContext(), ServiceRefreshTemplateData.class);
			getActivity().startService(taskServiceIntent);
		}
	}


	/**
	 * Builds the priority list from rows that are flagged for tasks and not deleted, sorted by the
	 * absolute value of priority_order, so orders -2 and 2 sort level and ahead of 3. The
	 * placeholder takes index 0. Any failure is printed, and the database handle is released in
	 * finally.
	 */
	private void loadPriorities() {
		SQLiteDatabase myDataBase = DatabaseManager.getInstance()
				.openDatabase();

		try {

			priorities.clear();
			ATaskPriority priorityObj = new ATaskPriority();
			priorityObj.setKey("-1");
			priorityObj.setValue(getResources().getString(
					R.string.label_select_priority));
			priorityObj.setPriorityId("-1");
			priorityObj.setPriority(getResources().getString(
					R.string.label_select_priority));
			priorities.add(priorityObj);
			String strSQL = "select priority_id,priority,priority_order from priority "
					+ "where task=1 AND is_deleted=0"
					+ " order by abs(priority_order)";
			Cursor cur = myDataBase.rawQuery(strSQL, null);
			// moveToFirst runs before the count check, so the do-while reads the first row only
			// when the query returned rows.
			cur.moveToFirst();

			if (cur.getCount() > 0) {

				do {
					ATaskPriority priority = new ATaskPriority();
					priority.setKey(cur.getString(cur.getColumnIndex("priority_id")));
					priority.setValue(cur.getString(cur.getColumnIndex("priority")));
					priority.setPriorityId(cur.getString(cur
							.getColumnIndex("priority_id")));
					priority.setPriority(cur.getString(cur.getColumnIndex("priority")));
					priorities.add(priority);
				} while (cur.moveToNext());
			}
			cur.close();
			EntitySpinnerAdapter rBRBtoDAdapter = new EntitySpinnerAdapter(
					getActivity(), R.id.text1, priorities);
			prioritySpinner.setAdapter(rBRBtoDAdapter);
			View emptyView = View.inflate(getActivity(), R.layout.simple_spinner_item, null);
			((TextView) emptyView.findViewById(R.id.text1))
					.setText(getResources().getString(R.string.label_no_priority_found));
			prioritySpinner.setEmptyView(emptyView);

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	private void loadReminders() {
		reminders.clear();
		reminders.add(new AReminder("-1", getResources().getString(
				R.string.label_select_reminder)));
		// Adds 24 options after the placeholder, from 5 to 120 minutes in steps of 5. Each key is
		// the number as text, so position 3 has key "15", and saveTask parses that key as the
		// reminder minutes.
		for (int i = 5; i <= 120; i = i + 5) {
			reminders.add(new AReminder("" + i, i
					+ getResources().getString(R.string.label_Minutes)));
		}

		EntitySpinnerAdapter rBRBtoDAdapter = new EntitySpinnerAdapter(
				getActivity(), R.id.text1, reminders);
		reminderSpinner.setAdapter(rBRBtoDAdapter);
		View emptyView = View.inflate(getActivity(), R.layout.simple_spinner_item, null);
		((TextView) emptyView.findViewById(R.id.text1))
				.setText(getResources().getString(R.string.label_no_reminders));
		reminderSpinner.setEmptyView(emptyView);
	}

	private void loadEventMarkers() {
		SQLiteDatabase myDataBase = DatabaseManager.getInstance()
				.openDatabase();

		try {

			eventMarkers.clear();
			AEventMarker objRoot = new AEventMarker();
			objRoot.setId(-1);
			objRoot.setName(getResources().getString(
					R.string.entity_label_select_marker));
			eventMarkers.add(objRoot);

			// Lists only markers that are not deleted and have mode_type 1, ordered by marker_id.
			// The id kept is marker_id from column 1, parsed as an int, and saveTask stores it in
			// event_marker.
			String strSQL = "Select _id,marker_id,marker_name from event_marker where deleted='0' AND mode_type=1  order by marker_id";
			Cursor cur = myDataBase.rawQuery(strSQL, null);
			cur.moveToFirst();

			if (cur.getCount() > 0) {

				do {
					AEventMarker objSub = new AEventMarker();
					objSub.setId(Integer.parseInt(cur.getString(1)));
					objSub.setName(cur.getString(2));
					eventMarkers.add(objSub);
				} while (cur.moveToNext());
			}
			cur.close();
			EntitySpinnerAdapter rBRBtoDAdapter = new EntitySpinnerAdapter(
					getActivity(), R.id.text1, eventMarkers);
			eventMarkerSpinner.setAdapter(rBRBtoDAdapter);
			View emptyView = View.inflate(getActivity(), R.layout.simple_spinner_item, null);
			TextView tvSimple = (TextView) emptyView.findViewById(R.id.text1);
			tvSimple.setText(getResources().getString(R.string.label_no_marker_found));
			eventMarkerSpinner.setEmptyView(emptyView);

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	private void loadMinutes() {
		markerMinutes.clear();
		markerMinutes.add(new AEvtMarkerMinute("-1", getResources().getString(
				R.string.label_select_minutes)));
		// Uses the same 5 to 120 minute range as the reminders. The chosen key is stored as the
		// reminder of a marker task.
		for (int i = 5; i <= 120; i = i + 5) {
			markerMinutes.add(new AEvtMarkerMinute("" + i, i
					+ getResources().getString(R.string.label_Minutes)));
		}

		EntitySpinnerAdapter rBRBtoDAdapter = new EntitySpinnerAdapter(
				getActivity(), R.id.text1, markerMinutes);
		markerMinutesSpinner.setAdapter(rBRBtoDAdapter);
		View emptyView = View.inflate(getActivity(), R.layout.simple_spinner_item, null);
		((TextView) emptyView.findViewById(R.id.text1))
				.setText(getResources().getString(R.string.label_no_minutes));
		markerMinutesSpinner.setEmptyView(emptyView);
	}

	private void loadDepartments() {
		try {
			SQLiteDatabase myDataBase = DatabaseManager.getInstance()
					.openDatabase();
			departments.clear();
			DepartmentEntity objDept = new DepartmentEntity();
			objDept.setId("-1");
			objDept.setDepartment(getResources().getString(
					R.string.entity_label_select_department));
			departments.add(objDept);

			// Lists departments that are mapped to the current facility, allow tasks and are not
			// deleted, joined to their names and sorted by name.
			String queStr = "select facility_map.department_id,dept.department_name "
					+ "from department_facility_map AS facility_map left join department "
					+ "as dept on facility_map.department_id=dept.department_id "
					+ "where deleted_status=0  AND task_permission=1 and facility_map.facility_id="
					+ new PrefsStore(getActivity()).getFacilityId()
					+ " ORDER BY dept.department_name ASC";
			Cursor c = myDataBase.rawQuery(queStr, null);
			c.moveToFirst();
			if (c.getCount() > 0) {
				do {
					DepartmentEntity objFacility = new DepartmentEntity();
					objFacility.setId(c.getString(0));
					objFacility.setDepartment(c.getString(1));
					departments.add(objFacility);
				} while (c.moveToNext());
			}
			c.close();

			EntitySpinnerAdapter rBRBtoDAdapter = new EntitySpinnerAdapter(
					getActivity(), R.id.text1, departments);
			assignedToSpinner.setAdapter(rBRBtoDAdapter);
			View emptyView = View.inflate(getActivity(), R.layout.simple_spinner_item, null);
			((TextView) emptyView.findViewById(R.id.text1)).setText(getResources().getString(R.string.label_no_departments_found));
			assignedToSpinner.setEmptyView(emptyView);


		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Fills devices with every non-deleted device ordered by device_id. The list is cleared first,
	 * so calling it again after a template refresh does not duplicate entries.
	 */
	private void loadDevices() {
		try {
			devices.clear();
			Cursor cursor = DatabaseManager.getInstance().openDatabase()
					.rawQuery(
							"select _id,device_id,device_type from devices "
									+ " where deleted=0 ORDER BY device_id ASC",
							null);

			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				do {
					ADeviceContact accountModel = new ADeviceContact();
					accountModel.set_id(cursor.getString(0));
					accountModel.setDeviceId(cursor.getString(1));
					accountModel.setDeviceType(cursor.getString(2));
					devices.add(accountModel);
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
	 * Resets the dialog items to devices and marks the current choice again. Each selected device
	 * is looked up in devices by _id and the index of the first match is selected, so a device
	 * that is no longer listed gets no mark. LoadDevicesTask runs this in its background step.
	 */
	private void fillDeviceDialog() {
		try {
			deviceDialog.setTitle(getString(R.string.entity_select_device));
			deviceDialog.setItems(devices);
			if(selectedDevices.size() > 0){
				for (ADeviceContact selectedAdChat : selectedDevices) {
					int allAdSize = devices.size();
					for (int adIndex = 0; adIndex < allAdSize; adIndex++) {
						ADeviceContact anAd = (ADeviceContact) devices.get(adIndex);

						if (selectedAdChat.get_id().equals(anAd.get_id())) {
							deviceDialog.selectItem(Integer.valueOf(adIndex));
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Works in two passes. The first gathers the contact ids allowed for selectedDepartment and
	 * keeps those linked to the current facility; the second looks each one up in contact. A
	 * contact is listed only if it is available and not deleted, and, except for an admin login,
	 * also has display_on_device set. Every contact starts unselected.
	 */
	private void loadContacts() {
		try {
			SQLiteDatabase myDataBase = DatabaseManager.getInstance()
					.openDatabase();

			contactIds.clear();
			contactNames.clear();
			contacts.clear();

			String queStr = "select contact_id from contact_task_departments where display_in_assigned_to=1 AND department_id=\""
					+ selectedDepartment.getId() + "\"";
			Cursor c = myDataBase.rawQuery(queStr, null);
			c.moveToFirst();
			if (c.getCount() > 0) {
				do {
					if (isContactInFacility(c.getString(0))) {
						contactIds.add(c.getString(0));
					}
				} while (c.moveToNext());
			}
			c.close();
			if (contactIds.size() > 0) {
				for (int i = 0; i < contactIds.size(); i++) {
					if (!contactIds.get(i).equals("-1")) {
						String contactSql = "select id,firstname,lastname from contact "
								+ " where available_status=1 AND deleted=0 AND display_on_device=1 AND contact_id="
								+ contactIds.get(i)
								+ " order by firstname ASC";
						if(TextUtils.equals(settings.getCurrentLoginType(), "admin")){
							contactSql = "select id,firstname,lastname from contact "
									+ " where available_status=1 AND deleted=0 " +
									" AND contact_id="
									+ contactIds.get(i)
									+ " order by firstname ASC";
						}
						Cursor contactCursor = myDataBase.rawQuery(contactSql, null);
						contactCursor.moveToFirst();
						if (contactCursor.getCount() > 0) {
							AContactDetail objDetail = new AContactDetail();
							objDetail.setId(contactCursor.getString(0));
							objDetail.setContactId(contactIds.get(i));
							objDetail.setFirstName(contactCursor
									.getString(1));
							objDetail
									.setLastName(contactCursor.getString(2));
							objDetail.setSelected(false);
							contactNames.add(objDetail
									.getFirstName()
									+ " "
									+ objDetail.getLastName());
							contacts.add(objDetail);
						}
						contactCursor.close();
					}
				}
			}
			contactSpinner.setItems(contacts, 0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}

	}

	/**
	 * Reads the section rows saved for this task, keeping only sections of the current facility
	 * that allow tasks and are not deleted. Names are appended to sectionText with commas between
	 * them and none after the last, so sections A and B give "A, B".
	 */
	private void loadSections() {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			Cursor mCursor = db.rawQuery("SELECT TSM.section_id, TSM.section_name FROM daily_task_section_mapping AS TSM " +
					"LEFT JOIN section AS S ON TSM.section_id=S.section_id " +
					"WHERE  TSM.task_map_id='" + taskId + "' " +
					"AND S.facility_id='" + settings.getFacilityId() + "' " +
					"AND S.task=1 AND S.deleted_status=0", null);

			if (mCursor.moveToFirst()) {
				do {
					SectionEntity section = new SectionEntity();
					section.setId(mCursor.getString(mCursor.getColumnIndex("section_id")));
					String sectionName = mCursor.getString(mCursor.getColumnIndex("section_name"));
					section.setSection_name(sectionName);
					selectedSections.add(section);

					sectionText.append(sectionName);
					if (!mCursor.isLast())
						sectionText.append(", ");
				} while (mCursor.moveToNext());
			}
			mCursor.close();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}

	}

	/**
	 * Returns true when any facility_id mapped to the contact equals the current facility,
	 * ignoring case. No rows, or an exception, give false.
	 */
	private boolean isContactInFacility(String contactID) {
		boolean isLinked = false;
		try {
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

			Cursor mCursor = db
					.rawQuery(
							"select facility_id from contact_facility_map where contact_id=\""
									+ contactID + "\"", null);
			mCursor.moveToFirst();
			if (mCursor.getCount() > 0) {
				String currentFacility = new PrefsStore(getActivity()).getFacilityId();
				do {
					if (currentFacility.equalsIgnoreCase(mCursor.getString(mCursor.getColumnIndex("facility_id")))) {
						isLinked = true;
						break;
					}
				} while (mCursor.moveToNext());
			}

			mCursor.close();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		return isLinked;
	}

	/**
	 * Image and video items are hidden when media is off, while audio stays. Save is hidden for a
	 * task from another facility; a task with no facility id keeps it.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.media_menu, menu);
		if (!settings.isMediaEnabled()) {
			MenuItem imageItem = menu.findItem(R.id.image);
			MenuItem videoItem = menu.findItem(R.id.video);
			imageItem.setVisible(false);
			videoItem.setVisible(false);
		}
		if (!TextUtils.isEmpty(taskFacilityId) && !taskFacilityId.equalsIgnoreCase(settings.getFacilityId())) {
			menu.findItem(R.id.save).setVisible(false);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Before leaving an unsaved task, the attachment row is written back when
			// attachmentChangeFlag is 1. On the tablet dashboard only the back stack is popped;
			// elsewhere the host activity finishes.
			if (attachmentChangeFlag == 1 && !taskSaved) {
				insertAttachmentRow();
			}
			if (getActivity() instanceof ActTabletDashboard) {
				getActivity().getSupportFragmentManager().popBackStack();
				break;
			}
			new AppUtils().hideKeyboard(getActivity());
			getActivity().finish();
			break;
		case R.id.audio:
			// If any attachment is present, the user must first confirm deleting all of them.
			// Confirming clears the list and the views and then starts the capture, so a menu
			// capture replaces the existing attachments rather than adding to them.
			if (attachments.size() > 0) {
				new ConfirmDialog2(getActivity(),
						getResources().getString(R.string.delete),
						getResources().getString(R.string.cancel_btn),
						getResources().getString(R.string.delete_task_attachment), 1000,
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
				break;
			}
			recordAudio(context);
			break;
		case R.id.image:
			// Image and video capture are refused while the flash setting is on; audio capture
			// does not check it.
			if (settings.getString("IS_FLASH_ON").equalsIgnoreCase("TRUE")) {
				AppUtils.postItem(context, getResources().getString(R.string.app_name),
						getResources().getString(R.string.msg_turn_off_flash_light));
				break;
			}
			if (attachments.size() > 0) {
				new ConfirmDialog2(getActivity(),
						getResources().getString(R.string.delete),
						getResources().getString(R.string.cancel_btn),
						getResources().getString(R.string.delete_task_attachment), 1000,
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
				break;
			}
			takePhoto(context);
			break;
		case R.id.save:
			// saveTask runs only when validateForm passes. validateForm also reads the name and
			// notes that saveTask writes.
			if (validateForm()) {
				saveTask();
			}
			break;
		case R.id.video:
			if (settings.getString("IS_FLASH_ON").equalsIgnoreCase("TRUE")) {
				AppUtils.postItem(getActivity(), getResources().getString(R.string.app_name),
						getResources().getString(R.string.msg_turn_off_flash_light));
				break;
			}
			if (attachments.size() > 0) {
				new ConfirmDialog2(getActivity(),
						getResources().getString(R.string.delete),
						getResources().getString(R.string.cancel_btn),
						getResources().getString(R.string.delete_task_attachment), 1000,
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
				break;
			}
			recordVideo(context);
			break;
		default:
			break;
		}
		// Returns false for every item, including the ones handled above.
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// captured image
		if (requestCode == 11002 && resultCode == Activity.RESULT_OK && capturedFilePath != null) {
			// The capture path comes from the base class. ImageProcessingTask is started on that
			// file while the attachment entry is added at once. New entries get media id "-1",
			// while rows loaded from the database carry their row _id.
			attachmentSyncFlag = 1;
			File file = new File(capturedFilePath);
			new ImageProcessingTask(getActivity(), capturedFilePath).execute(new Void[0]);
			ATaskAttachment objAttachment = new ATaskAttachment();
			objAttachment.setMediaId("-1");
			objAttachment.setName(file.getName());
			objAttachment.setPath(capturedFilePath);
			objAttachment.setType("Image");
			objAttachment.setOriginal_attachment(file.getName());
			attachments.add(objAttachment);
			addAttachmentView(objAttachment);
		}
		// recorded video
		if (requestCode == 11003 && resultCode == Activity.RESULT_OK) {
			try {
				// The video arrives as a content URI. VideoUploadTask reports a file path back,
				// and only a non-null path adds an attachment; errors are ignored.
				new VideoUploadTask(getActivity(), data.getData(), new ResultCallback() {
					@Override
					public void onSuccess(String path, String name) {
						if (path != null) {
							attachmentSyncFlag = 1;
							File file = new File(path);
							ATaskAttachment objAttachment = new ATaskAttachment();
							objAttachment.setMediaId("-1");
							objAttachment.setName(file.getName());
							objAttachment.setPath(path);
							objAttachment.setType("video");
							objAttachment.setStartIndex(0);
							objAttachment.setOriginal_attachment(file.getName());
							attachments.add(objAttachment);
							addAttachmentView(objAttachment);
						}
					}

					@Override
					public void onError(Exception e) {
					}
				}).execute(new Void[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// recorded audio
		if (requestCode == 11004 && resultCode == 1000 && capturedFilePath != null) {
			// This branch accepts result code 1000 rather than RESULT_OK, and uses the path the
			// base class recorded.
			attachmentSyncFlag = 1;
			File file = new File(capturedFilePath);
			ATaskAttachment objAttachment = new ATaskAttachment();
			objAttachment.setMediaId("-1");
			objAttachment.setName(file.getName());
			objAttachment.setPath(capturedFilePath);
			objAttachment.setType("audio");
			objAttachment.setStartIndex(0);
			objAttachment.setOriginal_attachment(file.getName());
			attachments.add(objAttachment);
			addAttachmentView(objAttachment);
		}
	}

	@Override
	protected void onImageReady(String path, String originalName) {
		// Base-class callback for a ready image. Unlike the capture branch, the stored original
		// name is the one passed in rather than the file name.
		attachmentSyncFlag = 1;
		ATaskAttachment objAttachment = new ATaskAttachment();
		File file = new File(path);
		objAttachment.setMediaId("-1");
		objAttachment.setName(file.getName());
		objAttachment.setPath(path);
		objAttachment.setType("Image");
		objAttachment.setOriginal_attachment(originalName);
		attachments.add(objAttachment);
		addAttachmentView(objAttachment);
	}

	@Override
	protected void onVideoReady(String path, String originalName) {
		if (path != null) {
			attachmentSyncFlag = 1;
			ATaskAttachment objAttachment = new ATaskAttachment();
			File file = new File(path);
			objAttachment.setMediaId("-1");
			objAttachment.setName(file.getName());
			objAttachment.setPath(path);
			objAttachment.setType("video");
			objAttachment.setStartIndex(0);
			objAttachment.setOriginal_attachment(originalName);
			attachments.add(objAttachment);
			addAttachmentView(objAttachment);
		}
	}

	/**
	 * Appends one view per attachment and tags it with its child index, so the third view gets tag
	 * 2. Image thumbnails are decoded at 50 by 50 from the local file, or a camera icon is used
	 * when the file is absent; audio and video get fixed icons. A long press asks for
	 * confirmation, then removes both the list entry at the tag index and the view, and renumbers
	 * the tags.
	 */
	private void addAttachmentView(final ATaskAttachment attachment) {
		if (getActivity() != null) {
			try {
				View itemView = LayoutInflater.from(getActivity())
						.inflate(R.layout.media_attach_item, null);
				((LinearLayout) itemView.findViewById(R.id.headerLayout)).setVisibility(View.GONE);
				((TextView) itemView.findViewById(R.id.attchName)).setText(attachment.getName());
				ImageView mediaView = (ImageView) itemView.findViewById(R.id.media);
				if (attachment.getType().equalsIgnoreCase("audio")) {
					mediaView.setScaleType(ImageView.ScaleType.CENTER);
					mediaView.setImageResource(R.drawable.ic_action_mic);
				} else if (attachment.getType().equalsIgnoreCase("Image")) {
					mediaView.setScaleType(ImageView.ScaleType.FIT_XY);
					File file = new File(attachment.getPath());
					if (file.exists()) {
						mediaView.setImageBitmap(MediaUtils.decodeSampledBitmap(file, 50, 50));
					} else {
						mediaView.setScaleType(ImageView.ScaleType.CENTER);
						mediaView.setImageResource(R.drawable.ic_action_camera_attachment);
					}
				} else if (attachment.getType().equalsIgnoreCase("video")) {
					mediaView.setScaleType(ImageView.ScaleType.CENTER);
					mediaView.setImageResource(R.drawable.ic_action_video_dark);
				}
				attachLayout.addView(itemView);
				itemView.setTag(Integer.valueOf(attachLayout.indexOfChild(itemView)));
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View clicked) {
						((Integer) clicked.getTag()).intValue();
						openAttachment(attachment);
					}
				});
				itemView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(final View pressed) {
						final int index = (Integer) pressed.getTag();
						new ConfirmDialog2(getActivity(),
								getResources().getString(R.string.delete),
								getResources().getString(R.string.cancel_btn),
								getResources().getString(R.string.delete_task_attachment),
								1000, new ConfirmDialog2.ConfirmListener() {
									@Override
									public void onPositive() {
										// The list entry and the view are removed at the same
										// index, which keeps them aligned only while attachments
										// and the layout children are in the same order.
										attachments.remove(index);
										attachLayout.removeView(pressed);
										refreshAttachmentTags();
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
	 * Renumbers the tags after a removal. With views tagged 0, 1 and 2, deleting the one tagged 1
	 * moves the last view to child index 1; it is retagged 1 so that a later delete removes the
	 * right list entry.
	 */
	private void refreshAttachmentTags() {
		try {
			int childCount = attachLayout.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View child = attachLayout.getChildAt(i);
				child.setTag(Integer.valueOf(attachLayout.indexOfChild(child)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each type prefers the local file. Otherwise, when online, a server address is built from the
	 * server string resource, the stadium id, the type's folder and the attachment name; it is
	 * checked for existence and then streamed or downloaded. Types are matched ignoring case, and
	 * any other type does nothing.
	 */
	private void openAttachment(final ATaskAttachment attachment) {
		if (attachment.getType().equalsIgnoreCase("Image")) {
			if (new File(attachment.getPath()).exists()) {
				showLocalImage(attachment);
			} else {
				downloadAndShowImage(attachment);
			}
		} else if (attachment.getType().equalsIgnoreCase("video")) {
			final String videoUrl = "https://api.taskserver.example" + getResources().getString(R.string.url_server)
					+ settings.getStadiumId() + "/Ims/Tasks/Video/" + attachment.getName();
			if (new File(attachment.getPath()).exists()) {
				MediaUtils.playVideo(getActivity(), attachment.getPath());
			} else if (AppUtils.isNetworkConnected(getActivity())) {
				// RemoteFileChecker reports back asynchronously, and streaming starts only if the
				// file exists on the server.
				new RemoteFileChecker(getActivity(), videoUrl, new RemoteFileChecker.FileCheckCallback() {
					@Override
					public void onResult(boolean exists) {
						if (exists) {
							MediaUtils.streamVideo(getActivity(), videoUrl);
						} else {
							AppUtils.postItem(getActivity(),
									getResources().getString(R.string.error_label_file_not_found),
									attachment.getName() + getResources()
											.getString(R.string.error_label_not_found_at_server));
						}
					}
				}).execute(new String[0]);
			} else {
				AppUtils.postItem(getActivity(),
						getResources().getString(R.string.error_label_no_connection),
						getResources().getString(R.string.error_label_internet_connection_not_found));
			}
		} else if (attachment.getType().equalsIgnoreCase("audio")) {
			final String audioUrl = "https://api.taskserver.example" + getResources().getString(R.string.url_server)
					+ settings.getStadiumId() + "/Ims/Tasks/Audio/" + attachment.getName();
			if (new File(attachment.getPath()).exists()) {
				MediaUtils.playAudio(getActivity(), 2, attachment.getPath());
			} else if (AppUtils.isNetworkConnected(getActivity())) {
				new RemoteFileChecker(getActivity(), audioUrl, new RemoteFileChecker.FileCheckCallback() {
					@Override
					public void onResult(boolean exists) {
						if (exists) {
							MediaUtils.playAudio(getActivity(), 1, audioUrl);
						} else {
							AppUtils.postItem(getActivity(),
									getResources().getString(R.string.error_label_file_not_found),
									attachment.getName() + getResources()
											.getString(R.string.error_label_not_found_at_server));
						}
					}
				}).execute(new String[0]);
			} else {
				AppUtils.postItem(getActivity(),
						getResources().getString(R.string.error_label_no_connection),
						getResources().getString(R.string.error_label_internet_connection_not_found));
			}
		}
	}

	private void showLocalImage(ATaskAttachment attachment) {
		new ImageOpener(getActivity(), attachment.getPath(), 2, new ImageOpener.FinishListener() {
			@Override
			public void onFinished() {
			}
		});
	}

	/**
	 * Without a connection this reports the file as not found, rather than the no-connection
	 * message used for video and audio. When the server has the file, it is downloaded under the
	 * attachment name and opened once the download completes; a failed download shows a
	 * preview-failed message.
	 */
	private void downloadAndShowImage(final ATaskAttachment attachment) {
		try {
			if (AppUtils.isNetworkConnected(getActivity())) {
				final String imageUrl = "https://api.taskserver.example"
						+ getResources().getString(R.string.url_server) + settings.getStadiumId() + "/Ims/Tasks/Image/"
						+ attachment.getName();
				new RemoteFileChecker(getActivity(), imageUrl, new RemoteFileChecker.FileCheckCallback() {
					@Override
					public void onResult(boolean exists) {
						if (exists) {
							try {
								URL url = new URL(imageUrl);
								new FileDownloader(getActivity(), url, attachment.getName(), false,
										new FileDownloader.DownloadCallback() {
											@Override
											public void onDownloaded(String path) {
												new ImageOpener(getActivity(), path, 1,
														new ImageOpener.FinishListener() {
															@Override
															public void onFinished() {
															}
														});
											}

											@Override
											public void onFailed() {
												AppUtils.postItem(getActivity(),
														getResources().getString(R.string.app_name),
														getResources().getString(R.string.media_preview_failed));
											}

											@Override
											public void onPreviewReady(String message) {
											}
										}).execute(new String[0]);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							AppUtils.postItem(getActivity(),
									getResources().getString(R.string.error_label_file_not_found),
									attachment.getName() + getResources()
											.getString(R.string.error_label_not_found_at_server));
						}
					}
				}).execute(new String[0]);
			} else {
				AppUtils.postItem(getActivity(),
						getResources().getString(R.string.error_label_file_not_found),
						attachment.getName()
								+ getResources().getString(R.string.error_label_not_found_at_server));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.radBtnTaskTime:
			updateTimeMarkerLabels(1);
			selectTimeMode();
			break;
		case R.id.radBtnTaskEventMarker:
			updateTimeMarkerLabels(2);
			selectEventMarkerMode();
			break;
		case R.id.btnTaskDeferred:

			// A Completed task cannot be deferred, and a Deferred one cannot be deferred again.
			// Any other status asks for confirmation first.
			if (TextUtils.equals(task.getStatus(), "Completed")) {
				Toast.makeText(
						getActivity(),
						getResources().getString(
								R.string.error_label_status_cant_change_to_completed),
						Toast.LENGTH_LONG).show();
			} else if (TextUtils.equals(task.getStatus(), "Deferred")) {
				Toast.makeText(
						getActivity(),
						getResources().getString(
								R.string.error_label_status_cant_change_to_deferred),
						Toast.LENGTH_LONG).show();
			} else {
				confirmStatusChange("Deferred");
			}

			break;
		case R.id.btnTaskCompleted:
			// Only an already completed task is refused, so a deferred task can still be
			// completed.
			if (TextUtils.equals(task.getStatus(), "Completed")) {
				Toast.makeText(
						getActivity(),
						getResources().getString(
								R.string.error_label_status_cant_change_to_completed),
						Toast.LENGTH_LONG).show();
			} else {
				confirmStatusChange("Completed");
			}

			break;
		case R.id.txtLocationDialogDailyTask:
			showLocationDialog(true);
			break;
		case R.id.txtSectionDialogDailyTask:
			showSectionDialog(true);
			break;

		default:
			break;
		}
	}

	/**
	 * When the linked mapping setting is "1", a changed location choice narrows the section
	 * options. If this dialog was opened from the location text, it then opens the section dialog
	 * with false, so the chain stops after one step. An unchanged selection, compared with list
	 * equals, does nothing, and a reset only clears the location filter.
	 */
	private void showLocationDialog(final boolean openSectionsNext) {
		EntitySelectionDialog dialog = new EntitySelectionDialog(context, allLocations, selectedLocations, filteredLocations,
				new EntitySelectionDialog.Listener() {
					@Override
					public void onSelected(ArrayList<Entity> list, String text) {
						if (!list.equals(selectedLocations)) {
							selectedLocations.clear();
							selectedLocations.addAll(list);
							locationText.setText(text);
							if (settings.getLinkedLocationSectionMapping().equalsIgnoreCase("1")) {
								if (!selectedLocations.isEmpty()) {
									filterSectionsByLocations(selectedLocations);
									if (openSectionsNext) {
										showSectionDialog(false);
									}
								} else {
									filteredSections.clear();
								}
							}
						}
					}

					@Override
					public void onReset() {
						filteredLocations.clear();
					}

					@Override
					public void onDismiss() {
					}
				});
		dialog.setHeaderText(String.format(getString(R.string.label_title_multiselect_spinner_location)));
		dialog.setTitle(String.format(getString(R.string.entity_label_select_location)));
		dialog.show();
	}

	/**
	 * Mirrors showLocationDialog with the roles swapped. Clearing every section also clears the
	 * location filter.
	 */
	private void showSectionDialog(final boolean openLocationsNext) {
		EntitySelectionDialog dialog = new EntitySelectionDialog(context, allSections, selectedSections, filteredSections,
				new EntitySelectionDialog.Listener() {
					@Override
					public void onSelected(ArrayList<Entity> list, String text) {
						if (!list.equals(selectedSections)) {
							selectedSections.clear();
							selectedSections.addAll(list);
							sectionText.setText(text);
							if (settings.getLinkedLocationSectionMapping().equalsIgnoreCase("1")) {
								if (!selectedSections.isEmpty()) {
									filterLocationsBySections(selectedSections);
									if (openLocationsNext) {
										showLocationDialog(false);
									}
								} else {
									filteredLocations.clear();
								}
							}
						}
					}

					@Override
					public void onReset() {
						filteredSections.clear();
					}

					@Override
					public void onDismiss() {
					}
				});
		dialog.setHeaderText(String.format(getString(R.string.label_title_multiselect_spinner_section)));
		dialog.setTitle(String.format(getString(R.string.entity_label_select_section)));
		dialog.show();
	}

	// Limits the section choices to those linked with the given locations
	private void filterSectionsByLocations(ArrayList<Entity> locations) {
		// The location keys are joined with commas, so keys 3 and 7 give "3,7", for an IN clause
		// over linked_sections limited to the current facility. Matching sections must allow tasks
		// and not be deleted, and are sorted by name ignoring case.
		ListIterator<Entity> iterator = locations.listIterator();
		StringBuilder builder = new StringBuilder();
		while (iterator.hasNext()) {
			builder.append(iterator.next().getKey());
			if (iterator.hasNext()) {
				builder.append(",");
			}
		}
		String linkedQuery = "SELECT section_id FROM linked_sections WHERE location_id IN(" + builder.toString()
				+ ") AND section_facility=" + settings.getFacilityId();
		ArrayList<Entity> sections = SectionEntity.getSections("SELECT section_id,section_name from section WHERE section_id IN("
				+ linkedQuery + ") and task=1 AND deleted_status=0 ORDER BY section_name COLLATE NOCASE");
		// A single match is selected automatically, but only when no section has been chosen yet.
		if (sections.size() == 1) {
			Entity entity = sections.get(0);
			if (selectedSections.isEmpty()) {
				selectedSections.add(entity);
				sectionText.setText(entity.getValue());
			}
		}
		// The filtered list is built in order: the show-all entry, the current choices, then the
		// remaining matches without duplicates. If it already covers every section, the show-all
		// entry at index 0 is dropped, because nothing is filtered out.
		filteredSections.clear();
		filteredSections.add(SectionEntity.getShowAllSectionEntity(context));
		filteredSections.addAll(selectedSections);
		sections.removeAll(selectedSections);
		filteredSections.addAll(sections);
		if (filteredSections.containsAll(allSections)) {
			filteredSections.remove(0);
		}
	}

	// Limits the location choices to those linked with the given sections
	private void filterLocationsBySections(ArrayList<Entity> sections) {
		// Follows the same steps as filterSectionsByLocations with locations and sections swapped.
		ListIterator<Entity> iterator = sections.listIterator();
		StringBuilder builder = new StringBuilder();
		while (iterator.hasNext()) {
			builder.append(iterator.next().getKey());
			if (iterator.hasNext()) {
				builder.append(",");
			}
		}
		String linkedQuery = "SELECT location_id  FROM linked_locations WHERE section_id IN(" + builder.toString()
				+ ") AND location_facility=" + settings.getFacilityId();
		ArrayList<Entity> locations = LocationEntity.getLocations("SELECT location_id,locationName from locationTable WHERE location_id IN("
				+ linkedQuery + ") and task=1 AND deleted_status=0 ORDER BY locationName COLLATE NOCASE");
		if (locations.size() == 1) {
			Entity entity = locations.get(0);
			if (selectedLocations.isEmpty()) {
				selectedLocations.add(entity);
				locationText.setText(entity.getValue());
			}
		}
		filteredLocations.clear();
		filteredLocations.add(LocationEntity.getShowAllLocationEntity(context));
		filteredLocations.addAll(selectedLocations);
		locations.removeAll(selectedLocations);
		filteredLocations.addAll(locations);
		if (filteredLocations.containsAll(allLocations)) {
			filteredLocations.remove(0);
		}
	}

	/**
	 * Checks, in order, the trimmed name, the department, and that a time or marker is chosen,
	 * showing one message for the first failure. For a stored task in time mode it may also reset
	 * status to Schedule when the chosen time is later than now and the task is not Completed.
	 * With the time now 13:10, a chosen 14:00 or 13:20 resets a Deferred task, while 13:05 leaves
	 * it Deferred.
	 */
	private boolean validateForm() {
		taskName = taskNameEdit.getText().toString().trim();
		notes = editor.getContent();
		if (taskName != null && taskName.length() > 0) {
			if (isDepartmentSelected) {
				if (!isTimeSelected && !isMarkerSelected) {
					AppUtils.postItem(getActivity(), getResources().getString(R.string.app_name), validationMessage);
					return false;
				}
				if (isTimeSelected && taskId != 0) {
					int hour = timePicker.getHour();
					int minute = timePicker.getMinute();
					if (hour > Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
						if (!status.equalsIgnoreCase("Completed")) {
							status = "Schedule";
						}
						return true;
					}
					if (hour == Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
							&& minute > Calendar.getInstance().get(Calendar.MINUTE)
							&& !status.equalsIgnoreCase("Completed")) {
						status = "Schedule";
					}
					return true;
				}
				return true;
			}
			AppUtils.postItem(getActivity(), getString(R.string.app_name),
					getString(R.string.validation_assigned_to_is_required));
			return false;
		}
		AppUtils.postItem(getActivity(), getResources().getString(R.string.app_name),
				getString(R.string.validation_task_name_required));
		return false;
	}

	/**
	 * Builds one set of values for daily_task from the form fields, with is_sync 1, then inserts a
	 * new row or updates the existing one. Time mode stores the picked time and a notification
	 * time that ReminderTimeHelper computes from the reminder minutes; marker mode stores the
	 * marker id and empty date fields. After the row is written, the child rows are stored, an
	 * upload broadcast goes out when online, and the screen closes.
	 */
	private void saveTask() {
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("task", taskName);
			values.put("assign_to", selectedDepartment.getId());
			values.put("facility_id", settings.getFacilityId());
			values.put("text", textFlag);
			values.put("email", emailFlag);
			values.put("device", deviceFlag);
			values.put("notes", notes);
			values.put("is_sync", Integer.valueOf(1));
			values.put("status", status);
			values.put("device_task_unique_id", task.getmDeviceTaskUniqueId());
			values.put("status_updated_date_time", "");
			values.put("created_by", task.getDeviceName());
			values.put("created_by_id", task.getDeviceId());
			values.put("task_order", "0");
			values.put("is_deleted", Integer.valueOf(0));
			values.put("flag", "unread");
			values.put("notification_displayed", Integer.valueOf(1));
			if (selectedPriority != null) {
				values.put("priority_id", selectedPriority.getPriorityId());
			} else {
				values.put("priority_id", Integer.valueOf(0));
			}
			if (isTimeSelected) {
				String taskDateTime = AppUtils.formatTodayTime(timePicker.getHour(), timePicker.getMinute());
				values.put("task_date_time", taskDateTime);
				values.put("original_task_date_time", taskDateTime);
				values.put("event_marker", Integer.valueOf(0));
				values.put("task_type", Integer.valueOf(0));
				values.put("marker_or_time", Integer.valueOf(0));
				if (selectedReminder != null) {
					values.put("reminder", selectedReminder.getKey());
					// The reminder key is the minute count as text, so "15" becomes 15.
					int reminderMinutes = Integer.parseInt(selectedReminder.getKey());
					values.put("notification_time", new ReminderTimeHelper(getActivity()).getNotificationTime(taskDateTime, reminderMinutes));
				} else {
					values.put("reminder", Integer.valueOf(0));
					values.put("notification_time", new ReminderTimeHelper(getActivity()).getNotificationTime(taskDateTime, 0));
				}
			} else if (selectedEventMarker != null) {
				values.put("event_marker", Integer.valueOf(selectedEventMarker.getId()));
				values.put("task_date_time", "");
				values.put("original_task_date_time", "");
				values.put("task_type", Integer.valueOf(1));
				values.put("marker_or_time", Integer.valueOf(1));
				if (selectedMarkerMinute != null) {
					values.put("reminder", selectedMarkerMinute.getKey());
				} else {
					values.put("reminder", Integer.valueOf(0));
				}
			}
			if (taskId == 0) {
				values.put("task_id", Integer.valueOf(0));
				values.put("last_completed_status_on", "");
				values.put("last_deferred_status_on", "");
				// insert returns the new row id, or -1 on failure. A -1 fails the taskId > 0 check
				// below, so no child rows are written and the form stays open.
				taskId = database.insert("daily_task", null, values);
			} else {
				// Child rows are deleted and written again rather than merged. Location rows are
				// cleared only when allLocations is non-empty, and section rows only when
				// allSections is.
				database.delete("daily_task_contact_map", "task_map_id=" + taskId, null);
				database.delete("daily_task_device_map", "task_map_id=" + taskId, null);
				database.delete("daily_task_attachment_map", "task_map_id=" + taskId, null);
				if (allLocations.size() > 0) {
					database.delete("daily_task_location_map", "task_map_id=" + taskId, null);
				}
				if (allSections.size() > 0) {
					database.delete("daily_task_section_mapping", "task_map_id=" + taskId, null);
				}
				database.update("daily_task", values, "_id=" + taskId, null);
			}
			if (taskId > 0) {
				saveContacts(taskId, task.getmDeviceTaskUniqueId());
				saveDevices(taskId, task.getmDeviceTaskUniqueId());
				saveAttachments(taskId, task.getmDeviceTaskUniqueId());
				saveLocations(taskId);
				saveSections(taskId);
				if (AppUtils.isNetworkConnected(getActivity())) {
					Intent intent = new Intent();
					intent.setAction("com.iss.admin.action.START_TASK_UPLOAD");
					getActivity().sendBroadcast(intent);
				}
				new AppUtils().hideKeyboard(getActivity());
				broadcastManager.sendBroadcast(new Intent(AppConstants.taskListUpdatedAction));
				Toast.makeText(getActivity(),
						getResources().getString(R.string.task_created_successfully), Toast.LENGTH_SHORT).show();
				taskSaved = true;
				if (getActivity() instanceof ActTabletDashboard) {
					// Flag 1 is POP_BACK_STACK_INCLUSIVE, so with a null name the whole back stack
					// is popped before the daily task list replaces the container.
					fragmentManager.popBackStack(null, 1);
					fragmentManager.beginTransaction().replace(R.id.containerToReplaceFragments, new DailyTaskFragment()).commitNow();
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
	 * Inserts one contact map row per index selected in contactSpinner, reading the contact from
	 * contacts at that index. The spinner and contacts must hold the same list, as loadContacts
	 * and loadContactSelections set them.
	 */
	private void saveContacts(long mapId, String uniqueId) {
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		try {
			if (contactSpinner.getSelectedIndicies().size() > 0) {
				for (int i = 0; i < contactSpinner.getSelectedIndicies().size(); i++) {
					AContactDetail detail = (AContactDetail) contacts.get(contactSpinner.getSelectedIndicies().get(i));
					ContentValues values = new ContentValues();
					values.put("task_map_id", Long.valueOf(mapId));
					values.put("task_id", "");
					values.put("contact_id", detail.getContactId());
					database.insert("daily_task_contact_map", null, values);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * device_id takes the device's _id and device_name takes its device id. loadDeviceMappings
	 * reads them back with the same mapping.
	 */
	private void saveDevices(long mapId, String uniqueId) {
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		try {
			if (selectedDevices.size() > 0) {
				for (int i = 0; i < selectedDevices.size(); i++) {
					ContentValues values = new ContentValues();
					values.put("device_id", selectedDevices.get(i).get_id());
					values.put("device_name", selectedDevices.get(i).getDeviceId());
					values.put("device_type", selectedDevices.get(i).getDeviceType());
					values.put("task_map_id", Long.valueOf(mapId));
					values.put("task_id", "");
					database.insert("daily_task_device_map", null, values);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Every attachment in the list is inserted again, because saveTask deleted the task's
	 * attachment rows first. The path is stored along with the name and type.
	 */
	private void saveAttachments(long mapId, String uniqueId) {
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		try {
			if (attachments.size() > 0) {
				for (int i = 0; i < attachments.size(); i++) {
					ContentValues values = new ContentValues();
					values.put("task_map_id", Long.valueOf(mapId));
					values.put("attachment", attachments.get(i).getName());
					values.put("original_attachment", attachments.get(i).getOriginal_attachment());
					values.put("attachment_type", attachments.get(i).getType());
					values.put("path", attachments.get(i).getPath());
					values.put("is_sync", Integer.valueOf(attachmentSyncFlag));
					values.put("is_new", Integer.valueOf(attachmentSyncFlag));
					database.insert("daily_task_attachment_map", null, values);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	private void saveLocations(long mapId) {
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		try {
			if (selectedLocations.size() > 0) {
				for (int i = 0; i < selectedLocations.size(); i++) {
					ContentValues values = new ContentValues();
					values.put("task_map_id", Long.valueOf(mapId));
					values.put("task_id", Integer.valueOf(0));
					values.put("location_id", ((LocationEntity) selectedLocations.get(i)).getId());
					database.insert("daily_task_location_map", null, values);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	private void saveSections(long mapId) {
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		try {
			// Sections are written only when the section table had rows, which matches the
			// condition under which saveTask deleted the old ones.
			if (allSections.size() > 0) {
				for (int i = 0; i < selectedSections.size(); i++) {
					ContentValues values = new ContentValues();
					values.put("task_map_id", Long.valueOf(mapId));
					values.put("task_id", Integer.valueOf(0));
					values.put("section_id", selectedSections.get(i).getKey());
					values.put("section_name", selectedSections.get(i).getValue());
					database.insert("daily_task_section_mapping", null, values);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Does nothing while a time is already selected. Otherwise isTimeSelected follows whether a
	 * time was picked earlier, and the marker spinners are reset to their placeholders and
	 * disabled, which clears the marker choice.
	 */
	private void selectTimeMode() {
		if (!isTimeSelected) {
			if (selectedTime != null) {
				isTimeSelected = true;
			} else {
				isTimeSelected = false;
				validationMessage = getString(R.string.validation_please_select_time);
			}
			timeRadio.setChecked(true);
			timePicker.setEnabled(true);
			reminderSpinner.setEnabled(true);
			eventMarkerRadio.setChecked(false);
			eventMarkerSpinner.setSelection(0);
			eventMarkerSpinner.setEnabled(false);
			markerMinutesSpinner.setSelection(0);
			markerMinutesSpinner.setEnabled(false);
			selectedEventMarker = null;
			selectedMarkerMinute = null;
			isMarkerSelected = false;
		}
	}

	/**
	 * Counterpart of selectTimeMode. It clears the time picker to -1 and -1, clears the reminder,
	 * disables both and enables the marker spinners. It does nothing while a marker is already
	 * selected.
	 */
	private void selectEventMarkerMode() {
		if (!isMarkerSelected) {
			if (selectedEventMarker != null) {
				isMarkerSelected = true;
			} else {
				isMarkerSelected = false;
				validationMessage = getString(R.string.validation_please_select_event_marker);
			}
			eventMarkerRadio.setChecked(true);
			eventMarkerSpinner.setEnabled(true);
			markerMinutesSpinner.setEnabled(true);
			timeRadio.setChecked(false);
			timePicker.setTime(-1, -1);
			timePicker.setSelection(0);
			timePicker.setEnabled(false);
			reminderSpinner.setSelection(0);
			reminderSpinner.setEnabled(false);
			isTimeSelected = false;
			selectedTime = null;
			selectedReminder = null;
		}
	}

	/**
	 * The placeholder maps to null, which saveTask stores as priority 0.
	 */
	private void onPrioritySelected(int position) {
		try {
			selectedPriority = (ATaskPriority) prioritySpinner.getAdapter().getItem(position);
			if (selectedPriority.getKey().equals("-1")) {
				selectedPriority = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both values being -1 means the time was reset, which clears it. Otherwise selectedTime
	 * becomes text such as "9 : 5" for 09:05; selectTimeMode only checks whether it is non-null.
	 */
	private void readTimePicker() {
		try {
			selectedHour = timePicker.getHour();
			selectedMinute = timePicker.getMinute();
			if (selectedHour == -1 && selectedMinute == -1) {
				selectedTime = null;
				isTimeSelected = false;
			} else {
				selectedTime = selectedHour + " : " + selectedMinute;
				isTimeSelected = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null reminder makes saveTask store 0 and compute the notification time with 0 minutes.
	 */
	private void onReminderSelected(int position) {
		selectedReminder = (AReminder) reminderSpinner.getAdapter().getItem(position);
		if (selectedReminder.getKey().equals("-1")) {
			selectedReminder = null;
		}
	}

	/**
	 * isMarkerSelected follows the choice here too, so picking the placeholder fails validation in
	 * marker mode.
	 */
	private void onEventMarkerSelected(int position) {
		try {
			selectedEventMarker = (AEventMarker) eventMarkerSpinner.getAdapter().getItem(position);
			if (selectedEventMarker.getKey().equals("-1")) {
				selectedEventMarker = null;
				isMarkerSelected = false;
			} else {
				isMarkerSelected = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The placeholder leaves selectedMarkerMinute null, and saveTask then stores reminder 0.
	 */
	private void onMarkerMinuteSelected(int position) {
		try {
			selectedMarkerMinute = (AEvtMarkerMinute) markerMinutesSpinner.getAdapter().getItem(position);
			if (selectedMarkerMinute.getKey().equals("-1")) {
				selectedMarkerMinute = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For the placeholder, contacts are reloaded using the placeholder's id before the selection
	 * is cleared. For a real department the contact list is rebuilt, and for a stored task whose
	 * saved assign_to matches it, the saved contact choices are marked again.
	 */
	private void onDepartmentSelected(int position) {
		try {
			selectedDepartment = (DepartmentEntity) assignedToSpinner.getAdapter().getItem(position);
			if (selectedDepartment.getKey().equals("-1")) {
				loadContacts();
				selectedDepartment = null;
				isDepartmentSelected = false;
			} else {
				isDepartmentSelected = true;
				loadContacts();
				if (taskId != 0 && task.getmGroupId().equalsIgnoreCase(selectedDepartment.getId())) {
					loadContactSelections();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * One listener serves every spinner and routes by the spinner's view id. Ids without a case
	 * are ignored.
	 */
	@Override
	public void onItemSelected(AdapterView<?> adapter, View spinner, int position, long id) {
		switch (((Spinner) adapter).getId()) {
		case R.id.taskSpinnerTaskPriority:
			onPrioritySelected(position);
			break;
		case R.id.taskSpinnerTimeReminder:
			onReminderSelected(position);
			break;
		case R.id.taskSpinnerAssinedTo:
			onDepartmentSelected(position);
			break;
		case R.id.taskSpinnerEventMarker:
			onEventMarkerSelected(position);
			break;
		case R.id.taskSpinnerEventMarkerMinutes:
			onMarkerMinuteSelected(position);
			break;
		default:
			break;
		}
	}

	@Override
	public void onTimeSet(int hour, int minute) {
		readTimePicker();
	}

	@Override
	public void onTimeReset() {
		readTimePicker();
	}

	/**
	 * Copies every column of the stored row into task and sets status; a Completed row also hides
	 * the action panel. bindViews must already have run. text and email must be numeric, or
	 * parseInt throws and the fields after them stay unread.
	 */
	public void loadTaskDetails() {
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		try {
			setTitleText(getString(R.string.act_title_daily_task_details));
			Cursor cursor = database.rawQuery("select * from daily_task where _id=" + taskId, null);
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				task.set_id(taskId);
				task.setTask_id(cursor.getString(cursor.getColumnIndex("task_id")));
				task.setFacilityId(cursor.getString(cursor.getColumnIndex("facility_id")));
				task.setmTaskName(cursor.getString(cursor.getColumnIndex("task")));
				task.setMarker(cursor.getString(cursor.getColumnIndex("event_marker")));
				task.setmGroupId(cursor.getString(cursor.getColumnIndex("assign_to")));
				task.setText(Integer.parseInt(cursor.getString(cursor.getColumnIndex("text"))));
				task.setEmail(Integer.parseInt(cursor.getString(cursor.getColumnIndex("email"))));
				task.setDevice(cursor.getString(cursor.getColumnIndex("device")));
				task.setmNotes(cursor.getString(cursor.getColumnIndex("notes")));
				task.setStatus(cursor.getString(cursor.getColumnIndex("status")));
				status = cursor.getString(cursor.getColumnIndex("status"));
				if (status.equalsIgnoreCase("Completed")) {
					taskActionPanel.setVisibility(View.GONE);
				}
				task.setRemindTime(cursor.getString(cursor.getColumnIndex("reminder")));
				task.setOrders(cursor.getString(cursor.getColumnIndex("task_order")));
				task.setFlag(cursor.getString(cursor.getColumnIndex("flag")));
				task.setTaskType(cursor.getString(cursor.getColumnIndex("task_type")));
				task.setTaskPriority(cursor.getString(cursor.getColumnIndex("priority_id")));
				task.setIs_deleted(cursor.getString(cursor.getColumnIndex("is_deleted")));
				task.setTaskDateTime(cursor.getString(cursor.getColumnIndex("task_date_time")));
				task.setOriginalTaskDateTime(cursor.getString(cursor.getColumnIndex("original_task_date_time")));
				task.setLast_updated_on(cursor.getString(cursor.getColumnIndex("last_updated_on")));
				task.setLastUpdatedStatusOn(cursor.getString(cursor.getColumnIndex("last_updated_status_on")));
				task.setStatusUpdatedDateTime(cursor.getString(cursor.getColumnIndex("status_updated_date_time")));
				task.setLastDeferredStatusOn(cursor.getString(cursor.getColumnIndex("last_deferred_status_on")));
				task.setLastCompletedStatusOn(cursor.getString(cursor.getColumnIndex("last_completed_status_on")));
				task.setmDeviceTaskUniqueId(cursor.getString(cursor.getColumnIndex("device_task_unique_id")));
				task.setCreatedBy(cursor.getString(cursor.getColumnIndex("created_by")));
				task.setCreatedById(cursor.getString(cursor.getColumnIndex("created_by_id")));
				task.setIs_sync(cursor.getString(cursor.getColumnIndex("is_sync")));
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Restores the saved devices into selectedDevices and checks the device box when any exist.
	 * device_id and device_name map back to _id and device id, the reverse of saveDevices.
	 */
	private void loadDeviceMappings() {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		try {

			Cursor mCursor = db.rawQuery(
					"select * from daily_task_device_map where task_map_id=\"" + taskId + "\"",
					null);
			mCursor.moveToFirst();
			if (mCursor.getCount() > 0) {
				deviceFlag = "1";
				// keep the device dialog from opening while the box is checked programmatically
				showDeviceDialog = false;
				deviceCheckBox.setChecked(true);
				showDeviceDialog = true;
				do {
					ADeviceContact contact = new ADeviceContact();
					contact.set_id(mCursor.getString(mCursor.getColumnIndex("device_id")));
					contact.setDeviceId(mCursor.getString(mCursor.getColumnIndex("device_name")));
					contact.setDeviceType(mCursor.getString(mCursor.getColumnIndex("device_type")));
					selectedDevices.add(contact);
				} while (mCursor.moveToNext());
			} else {
				deviceFlag = "0";
			}
			mCursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Rebuilds attachments from the stored rows. Each gets its row _id as media id and a local
	 * path made of the type's directory plus the attachment name; a row of any other type gets no
	 * path. A view is added for each row, and savedAttachment ends up as the last row read.
	 */
	private void loadAttachmentRows() {
		attachments.clear();
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		try {

			Cursor mCursor = db
					.rawQuery(
							"select * from daily_task_attachment_map where task_map_id=\"" + taskId
									+ "\"", null);
			mCursor.moveToFirst();
			if (mCursor.getCount() > 0) {
				do {
				ATaskAttachment objAttachment = new ATaskAttachment();
				objAttachment.setMediaId(mCursor.getString(mCursor.getColumnIndex("_id")));
				objAttachment.setName(mCursor.getString(mCursor.getColumnIndex("attachment")));
				objAttachment.setType(mCursor.getString(mCursor.getColumnIndex("attachment_type")));
				objAttachment.setOriginal_attachment(mCursor.getString(mCursor.getColumnIndex("original_attachment")));
				if (mCursor.getString(mCursor.getColumnIndex("attachment_type")).equalsIgnoreCase("audio")) {
					objAttachment.setPath(AppConstants.audioDir + mCursor.getString(mCursor.getColumnIndex("attachment")));
				} else if (mCursor.getString(mCursor.getColumnIndex("attachment_type")).equalsIgnoreCase("image")) {
					objAttachment.setPath(AppConstants.imagesDir + mCursor.getString(mCursor.getColumnIndex("attachment")));
				} else if (mCursor.getString(mCursor.getColumnIndex("attachment_type")).equalsIgnoreCase("video")) {
					objAttachment.setPath(AppConstants.videosDir + mCursor.getString(mCursor.getColumnIndex("attachment")));
				}
				savedAttachment = objAttachment;
				attachments.add(objAttachment);
				addAttachmentView(objAttachment);
				} while (mCursor.moveToNext());
			}
			mCursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}

	}

	/**
	 * Reads the saved locations joined with their names and appends them to locationText separated
	 * by commas, in the same way loadSections does for sections.
	 */
	private void loadLocationRows() {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		selectedLocations.clear();
		try {
			Cursor mCursor = db
					.rawQuery(
							"select DTL.location_id,L.locationName from daily_task_location_map AS DTL "
									+ "LEFT JOIN locationTable AS L ON DTL.location_id=L.location_id WHERE task_map_id='"
									+ taskId + "'", null);

			mCursor.moveToFirst();
			if (mCursor.getCount() > 0) {
				do {
					LocationEntity objEntity = new LocationEntity();
					objEntity.setId(mCursor.getString(mCursor.getColumnIndex("DTL.location_id")));
					String locationName = mCursor.getString(mCursor.getColumnIndex("L.locationName"));
					objEntity.setLocation(locationName);
					selectedLocations.add(objEntity);
					locationText.append(locationName);
					if (!mCursor.isLast())
						locationText.append(", ");
				} while (mCursor.moveToNext());

			}

			mCursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Pushes the loaded values of task into the bound widgets. Priority, reminder and department
	 * are found by comparing keys with the lists bindViews built, so bindViews must run first; a
	 * priority that is empty or 0 means none. The email and text boxes are only turned on here,
	 * never off.
	 */
	private void populateForm() {
		try {
			taskNameEdit.setText(task.getmTaskName());
			taskNameEdit.clearFocus();
			taskName = task.getmTaskName();
			notes = task.getmNotes();
			if (!notesApplied) {
				editor.setContent(notes);
				notesApplied = true;
			}
			if (!TextUtils.isEmpty(task.getTaskPriority()) && !TextUtils.equals(task.getTaskPriority(), "0")) {
				for (int i = 0; i < priorities.size(); i++) {
					ATaskPriority priority = (ATaskPriority) priorities.get(i);
					if (task.getTaskPriority().equalsIgnoreCase(priority.getPriorityId())) {
						selectedPriority = (ATaskPriority) priorities.get(i);
						prioritySpinner.setSelection(i);
						break;
					}
				}
			}
			if (!TextUtils.isEmpty(task.getTaskDateTime())) {
				setTimeFromDate(task.getTaskDateTime());
			}
			if (!TextUtils.isEmpty(task.getRemindTime())) {
				for (int i = 0; i < reminders.size(); i++) {
					AReminder reminder = (AReminder) reminders.get(i);
					if (task.getRemindTime().equalsIgnoreCase(reminder.getKey())) {
						selectedReminder = (AReminder) reminders.get(i);
						reminderSpinner.setSelection(i);
						break;
					}
				}
			}
			for (int i = 0; i < departments.size(); i++) {
				DepartmentEntity department = (DepartmentEntity) departments.get(i);
				if (task.getmGroupId().equalsIgnoreCase(department.getId())) {
					selectedDepartment = (DepartmentEntity) departments.get(i);
					// The selection is set without animation, and the contacts for the stored
					// department are loaded here directly.
					assignedToSpinner.setSelection(i, false);
					loadContacts();
					break;
				}
			}
			if (task.getEmail() == 1) {
				emailCheckBox.setChecked(true);
				emailFlag = "1";
			}
			if (task.getText() == 1) {
				textCheckBox.setChecked(true);
				textFlag = "1";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses yyyy-MM-dd HH:mm:ss and keeps only the hour and minute, so a value ending in 14:30:00
	 * sets 14 and 30. A value in another format is caught and leaves the picker unchanged.
	 */
	private void setTimeFromDate(String dateTime) {
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTime));
			timePicker.setTimeFormat(task.getTimeFormat());
			timePicker.setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks each contact whose contact_id appears in the task's saved map rows, then resets the
	 * spinner items so the marks show. Saved ids that are missing from contacts are skipped.
	 */
	private void loadContactSelections() {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			Cursor mCursor = db.rawQuery(
					"select * from daily_task_contact_map where task_map_id=\"" + taskId + "\"",
					null);
			mCursor.moveToFirst();
			if (mCursor.getCount() > 0) {
				do {
					String contactId = mCursor.getString(mCursor.getColumnIndex("contact_id"));
					for (int i = 0; i < contacts.size(); i++) {
						if (contactId.equalsIgnoreCase(((AContactDetail) contacts.get(i)).getContactId())) {
							contacts.get(i).setSelected(true);
							break;
						}
					}
				} while (mCursor.moveToNext());
			}
			mCursor.close();
			contactSpinner.setItems(contacts, 0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * On confirmation the database row is updated first, then status and task take the new value
	 * and the button styling is refreshed. An upload broadcast goes out when online, and the task
	 * list is told to reload. Cancelling changes nothing.
	 */
	private void confirmStatusChange(final String newStatus) {
		new StatusConfirmDialog(getActivity(),
				getString(R.string.msg_change_task_status_to) + " " + newStatus + "?",
				new StatusConfirmDialog.Listener() {
					@Override
					public void onConfirm(Dialog dialog) {
						updateStatusInDb(newStatus);
						// status and the status of task must agree, because saveTask writes status
						// while the buttons check task.
						task.setStatus(status = newStatus);
						applyStatusStyle();
						if (AppUtils.isNetworkConnected(getActivity())) {
							Intent intent = new Intent();
							intent.setAction("com.iss.admin.action.START_TASK_UPLOAD");
							getActivity().sendBroadcast(intent);
						}
						broadcastManager.sendBroadcast(new Intent(AppConstants.taskListUpdatedAction));
						Toast.makeText(getActivity(),
								getString(R.string.toast_msg_task_status_updated_successfully) + " "
										+ newStatus, Toast.LENGTH_LONG).show();
					}

					@Override
					public void onCancel() {
					}
				});
	}

	/**
	 * Replaces task with a fresh object holding session fields, the ids, group, unique id, device
	 * name and the status, so the other loaded fields are gone from task afterwards. Deferred and
	 * Completed each stamp their own time column.
	 */
	private void updateStatusInDb(String newStatus) {
		ANewTask previousTask = task;
		task = new ANewTask();
		task.setStadiumId(settings.getStadiumId());
		task.setDeviceId(settings.getDeviceId());
		task.setAccessToken(settings.getAccessToken());
		task.setFacilityId(settings.getFacilityId());
		task.set_id(taskId);
		task.setTask_id(previousTask.getTask_id());
		task.setmGroupId(previousTask.getmGroupId());
		task.setmDeviceTaskUniqueId(previousTask.getmDeviceTaskUniqueId());
		task.setDeviceName(previousTask.getDeviceName());
		task.setStatus(newStatus);
		task.setIs_sync("1");
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put("status", task.getStatus());
			contentValues.put("is_sync", task.getIs_sync());
			if (task.getStatus().equalsIgnoreCase("Deferred")) {
				contentValues.put("last_deferred_status_on", AppUtils.currentDateTime());
			} else if (task.getStatus().equalsIgnoreCase("Completed")) {
				contentValues.put("last_completed_status_on", AppUtils.currentDateTime());
			}
			database.update("daily_task", contentValues, "_id=" + task.get_id(), null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Hides the action panel for a Completed task and restyles the deferred button for a Deferred
	 * one. No other status changes the view, and the styling is not undone here.
	 */
	@SuppressWarnings("deprecation")
	private void applyStatusStyle() {
		try {
			int padding = getResources().getDimensionPixelSize(R.dimen.dq_btn_padding);
			if (TextUtils.equals(task.getStatus(), "Completed")) {
				taskActionPanel.setVisibility(View.GONE);
			}
			if (TextUtils.equals(task.getStatus(), "Deferred")) {
				deferredButton.setBackgroundResource(R.drawable.dq);
				deferredButton.setTextColor(getResources().getColor(R.color.black));
				deferredButton.setPadding(padding, padding, padding, padding);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empties the list and the layout together, so the two stay aligned.
	 */
	private void clearAttachments() {
		try {
			attachments.clear();
			attachLayout.removeAllViews();
			refreshAttachmentTags();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes savedAttachment as a row with is_sync and is_new set to 0, using its name for both
	 * attachment columns and linking it to the stored task id.
	 */
	private void insertAttachmentRow() {
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("task_map_id", Long.valueOf(taskId));
			values.put("task_id", task.getTask_id());
			values.put("attachment", savedAttachment.getName());
			values.put("original_attachment", savedAttachment.getName());
			values.put("attachment_type", savedAttachment.getType());
			values.put("is_sync", Integer.valueOf(0));
			values.put("is_new", Integer.valueOf(0));
			database.insert("daily_task_attachment_map", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * extra_param holds a second JSON document as a string; its facility_id and task_id are read,
	 * and the task is refreshed by DailyTaskRefresher. On success the refreshed row id becomes
	 * taskId, the notes are applied to the editor again, the login data and task are reloaded, and
	 * the notification row is marked.
	 */
	private void handlePushNotification() {
		try {
			String extraParam = pushMessage.getString("extra_param");
			JSONObject jsonObject = new JSONObject(extraParam);
			pushFacilityId = jsonObject.getString("facility_id");
			pushTaskId = Long.parseLong(jsonObject.getString("task_id"));
			new DailyTaskRefresher(getActivity(), pushTaskId, new DailyTaskRefresher.RefreshCallback() {
				@Override
				public void onSuccess(long savedTaskId) {
					taskId = savedTaskId;
					notesApplied = false;
					loadUserLogin();
					loadTaskIfExists();
					markNotificationRead();
				}

				@Override
				public void onFailure() {
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sets is_sceen to 0 on the push_notifications row whose _id is localNotificationId.
	 */
	private void markNotificationRead() {
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		ContentValues values = new ContentValues();
		values.put("is_sceen", Integer.valueOf(0));
		database.update("push_notifications", values, "_id=" + localNotificationId, null);
		DatabaseManager.getInstance().closeDatabase();
	}

	@Override
	public void onPause() {
		// Dismisses the device loading dialog when the fragment leaves the foreground; onResume
		// and onDestroy do the same.
		super.onPause();
		if (devicesLoadingDialog != null) {
			if (devicesLoadingDialog.isShowing()) {
				devicesLoadingDialog.dismiss();
			}
		}

	}

	@Override
	public void onDestroy() {
		// Unregisters the receiver registered in onCreate and closes any loading dialog still
		// showing.
		super.onDestroy();
		new AppUtils().hideKeyboard(getActivity());
		if (devicesLoadingDialog != null) {
			if (devicesLoadingDialog.isShowing()) {
				devicesLoadingDialog.dismiss();
			}
		}
		CleanupHelper.cleanup();
		broadcastManager.unregisterReceiver(templateUpdatedReceiver);
	}

	/**
	 * Marks the label of the active mode as required: 1 for time and 2 for event marker. Any other
	 * value changes nothing.
	 */
	private void updateTimeMarkerLabels(int timerMarker) {
		switch (timerMarker) {
		case 1:
			timeLabel.setText(Html.fromHtml(AppUtils
					.prependRequiredMarker(getString(R.string.view_label_time))));
			markerLabel.setText(getString(R.string.view_label_event_marker));
			break;
		case 2:
			markerLabel.setText(Html.fromHtml(AppUtils
					.prependRequiredMarker(getString(R.string.view_label_event_marker))));
			timeLabel.setText(getString(R.string.view_label_time));
			break;
		default:
			break;
		}

	}

	@Override
	public void onDataChanged() {
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapter) {
	}

	/**
	 * Fills the device dialog off the main thread and then opens it. onPreExecute creates a
	 * non-cancelable loading dialog, doInBackground fills the dialog items and current marks, and
	 * onPostExecute opens the device dialog through performClick and dismisses the loading dialog.
	 */
	private class LoadDevicesTask extends AsyncTask<Object,Integer,Object>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			devicesLoadingDialog = new LoadingDialog(getActivity(),getResources().getString(R.string.loading_devices));
			devicesLoadingDialog.setCancelable(false);
		}

		@Override
		protected Object doInBackground(Object... params) {
			fillDeviceDialog();
			return true;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			deviceDialog.performClick();
			devicesLoadingDialog.dismiss();
		}
	}
}
