/*
 * Shows upload-pending records and media in ten expandable sections, each backed by a fragment
 * declared in the items_to_sync layout, and lets the user start uploading. On create, model
 * objects are built, each section is filled from those models or from direct SQL queries, and
 * eleven broadcast receivers are registered. Ten of the receivers remove one row, identified by
 * "DATA_ID", from their own section. The eleventh passes a type number from 1 to 10 to
 * refreshControllers. On destroy, the same receivers are unregistered and the model and fragment
 * references are dropped.
 */
package com.zenrano.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.zenrano.entity.AMedia;
import com.zenrano.entity.ANewTask;
import com.zenrano.entity.ARequest;
import com.zenrano.entity.ARequestAttachment;
import com.zenrano.entity.ATaskAttachment;
import com.zenrano.entity.AUnSyncIncident;
import com.zenrano.entity.AUnsyncSignature;
import com.zenrano.entity.AssociatedPersionEntity;
import com.zenrano.ui.fragments.IMSUnsyncAssociatedImagesFrag;
import com.zenrano.ui.fragments.IMSUnsyncDailyTaskFrag;
import com.zenrano.ui.fragments.IMSUnsyncDailyTaskMediaFrag;
import com.zenrano.ui.fragments.IMSUnsyncIncidentMediaFrag;
import com.zenrano.ui.fragments.IMSUnsyncIncidentSignatureFrag;
import com.zenrano.ui.fragments.IMSUnsyncIncidentsFrag;
import com.zenrano.ui.fragments.IMSUnsyncRequestFrag;
import com.zenrano.ui.fragments.IMSUnsyncRequestMediaFrag;
import com.zenrano.ui.fragments.IMSUnsyncTaskMediaFrag;
import com.zenrano.ui.fragments.IMSUnsyncedTasksFrag;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.util.AppUtils;
import com.zenrano.views.ExpandibleController;

public class ItemsToSync extends BaseActivity {
	/**
	 * One header per section, found and expanded in markPreviousSelections.
	 */
	private ExpandibleController tasksController, incidentController,
			incidentMediaController, requestController,
			requestMediaController, incidentAssociatedController,
			incidentSignatureController, tasksMediaController,
			dailyTasksController, dailyTasksMediaController;

	/**
	 * The model objects in this group are created in editSignature, serve as data sources when the
	 * sections are filled, and are nulled in clearModels.
	 */
	private ANewTask newTask;
	private ATaskAttachment taskAttachment;
	private IMSUnsyncIncidentsFrag incidentsFrag;
	private IMSUnsyncAssociatedImagesFrag associatedImagesFrag;
	private IMSUnsyncIncidentMediaFrag incidentMediaFrag;
	private IMSUnsyncRequestFrag requestFrag;
	private IMSUnsyncRequestMediaFrag requestMediaFrag;
	private IMSUnsyncedTasksFrag tasksFrag;
	private IMSUnsyncTaskMediaFrag taskMediaFrag;
	private IMSUnsyncDailyTaskFrag dailyTasksFrag;
	private IMSUnsyncDailyTaskMediaFrag dailyTasksMediaFrag;
	private IMSUnsyncIncidentSignatureFrag incidentSignatureFrag;
	private AUnSyncIncident unsyncIncident;
	private AssociatedPersionEntity associatedPersons;
	private AUnsyncSignature unsyncSignature;

	private AMedia media;
	private ARequest request;
	private ARequestAttachment requestAttachment;

	/**
	 * Each update receiver reads the row id from "DATA_ID" and removes that row from its fragment.
	 * The null check covers a fragment that was never found, or one cleared by clearFragments.
	 */
	private BroadcastReceiver incidentUpdatedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String itemId = intent.getStringExtra("DATA_ID");
			if (incidentsFrag != null) {
				incidentsFrag.removeItem(itemId);
			}
		}
	};

	private BroadcastReceiver associatedImageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String itemId = intent.getStringExtra("DATA_ID");
			if (associatedImagesFrag != null) {
				associatedImagesFrag.removeItem(itemId);
			}
		}
	};

	private BroadcastReceiver signatureReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String itemId = intent.getStringExtra("DATA_ID");
			if (incidentSignatureFrag != null) {
				incidentSignatureFrag.removeItem(itemId);
			}
		}
	};

	private BroadcastReceiver incidentMediaReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String itemId = intent.getStringExtra("DATA_ID");
			if (incidentMediaFrag != null) {
				incidentMediaFrag.removeItem(itemId);
			}
		}
	};

	private BroadcastReceiver requestReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String itemId = intent.getStringExtra("DATA_ID");
			if (requestFrag != null) {
				requestFrag.removeItem(itemId);
			}
		}
	};

	private BroadcastReceiver requestMediaReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String itemId = intent.getStringExtra("DATA_ID");
			if (requestMediaFrag != null) {
				requestMediaFrag.removeItem(itemId);
			}
		}
	};

	private BroadcastReceiver taskReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String itemId = intent.getStringExtra("DATA_ID");
			if (tasksFrag != null) {
				// The task section removes rows through removeTaskById rather than removeItem.
				tasksFrag.removeTaskById(itemId);
			}
		}
	};

	private BroadcastReceiver taskMediaReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String itemId = intent.getStringExtra("DATA_ID");
			if (taskMediaFrag != null) {
				taskMediaFrag.removeItem(itemId);
			}
		}
	};

	private BroadcastReceiver dailyTaskReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String itemId = intent.getStringExtra("DATA_ID");
			if (dailyTasksFrag != null) {
				dailyTasksFrag.removeItem(itemId);
			}
		}
	};

	private BroadcastReceiver dailyTaskMediaReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String itemId = intent.getStringExtra("DATA_ID");
			if (dailyTasksMediaFrag != null) {
				dailyTasksMediaFrag.removeItem(itemId);
			}
		}
	};

	private BroadcastReceiver syncingStartReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra gives 0, which matches none of the numbers 1 to 10 checked in
			// resetFragmentsForType, so nothing changes.
			int callFor = intent.getIntExtra("UNSYNC_DATA_TYPE", 0);
			refreshControllers(callFor);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarTitle(getResources().getString(R.string.items_to_sync_title));
		setContentView(R.layout.items_to_sync);
		// Must run before markPreviousSelections, which dereferences these models to fill the
		// sections.
		editSignature();
		markPreviousSelections();
		// Receivers are registered once here and unregistered in loadResolutions on destroy. The two
		// lists must stay in step, because unregisterReceiver throws IllegalArgumentException for a
		// receiver that is not registered.
		setupViews();
	}

	private void markPreviousSelections() {
		// A single try covers all ten sections. An exception in one, such as a null fragment or
		// model, skips every section after it and leaves their fields null.
		try {
			incidentController = (ExpandibleController) findViewById(R.id.incident_controller);
			incidentController.expand();
			// findFragmentById can only find a fragment that is already attached, which relies on
			// setContentView having inflated the items_to_sync layout first.
			incidentsFrag = (IMSUnsyncIncidentsFrag) getSupportFragmentManager()
					.findFragmentById(R.id.incident_container);
			incidentsFrag.setItems(unsyncIncident.getIncidentList());

			incidentAssociatedController = (ExpandibleController) findViewById(R.id.incident_associated_controller);
			incidentAssociatedController.expand();
			associatedImagesFrag = (IMSUnsyncAssociatedImagesFrag) getSupportFragmentManager()
					.findFragmentById(R.id.associated_image_container);
			associatedImagesFrag.setItems(associatedPersons
					.getUnsyncAssociatedImages(this, 1));

			this.incidentSignatureController = (ExpandibleController) findViewById(R.id.incident_signature_controller);
			incidentSignatureController.expand();
			this.incidentSignatureFrag = (IMSUnsyncIncidentSignatureFrag) getSupportFragmentManager()
					.findFragmentById(R.id.incident_signature_container);
			incidentSignatureFrag.setItems(unsyncSignature
					.getUnsyncSignatureList());

			incidentMediaController = (ExpandibleController) findViewById(R.id.incident_media_controller);
			incidentMediaController.expand();
			incidentMediaFrag = (IMSUnsyncIncidentMediaFrag) getSupportFragmentManager()
					.findFragmentById(R.id.incident_media_container);
			// Takes incident media joined to its parent incident, keeping rows with is_syn=1,
			// is_deleted=0 and upload_status=0 whose incident is not a draft.
			incidentMediaFrag.setItems(AMedia
					.getUnsyncIncidentMedias(
							this,
							"select * from incidentMedia IM JOIN incidents AS I ON IM.incident_map_id=I._id where IM.is_syn=1 and IM.is_deleted=0 and IM.upload_status=0 and I.is_draft!='1'"));

			requestController = (ExpandibleController) findViewById(R.id.request_controller);
			requestController.expand();
			requestFrag = (IMSUnsyncRequestFrag) getSupportFragmentManager()
					.findFragmentById(R.id.request_container);
			requestFrag.setItems(request.getUnsyncedRequest());

			requestMediaController = (ExpandibleController) findViewById(R.id.request_media_controller);
			requestMediaController.expand();
			requestMediaFrag = (IMSUnsyncRequestMediaFrag) getSupportFragmentManager()
					.findFragmentById(R.id.request_media_container);
			// Takes request media rows with is_sync=1, is_deleted=0 and is_draft not equal to '1'.
			requestMediaFrag
					.setItems(ARequestAttachment
							.getUnsyncRequestMedia(
									this,
									"select * from request_media where is_sync=1 and is_deleted=0 and is_draft!='1'"));

			tasksController = (ExpandibleController) findViewById(R.id.tasks_controller);
			tasksController.expand();
			tasksFrag = (IMSUnsyncedTasksFrag) getSupportFragmentManager()
					.findFragmentById(R.id.tasks_container);
			// Both the task and daily-task lists come from the same newTask model, and both media
			// lists come from taskAttachment.
			tasksFrag.setTasks(newTask.getUnsyncTaskList());

			tasksMediaController = (ExpandibleController) findViewById(R.id.tasks_media_controller);
			tasksMediaController.expand();
			taskMediaFrag = (IMSUnsyncTaskMediaFrag) getSupportFragmentManager()
					.findFragmentById(R.id.tasks_media_container);
			taskMediaFrag.setItems(taskAttachment.getUnsyncTaskMedia(this));

			dailyTasksController = (ExpandibleController) findViewById(R.id.daily_tasks_controller);
			dailyTasksController.expand();
			dailyTasksFrag = (IMSUnsyncDailyTaskFrag) getSupportFragmentManager()
					.findFragmentById(R.id.daily_tasks_container);
			dailyTasksFrag.setItems(newTask.getUnsyncDailyTaskList());

			dailyTasksMediaController = (ExpandibleController) findViewById(R.id.daily_tasks_media_controller);
			dailyTasksMediaController.expand();
			dailyTasksMediaFrag = (IMSUnsyncDailyTaskMediaFrag) getSupportFragmentManager()
					.findFragmentById(R.id.daily_tasks_media_container);
			dailyTasksMediaFrag.setItems(taskAttachment.getUnsyncDailyTaskMedia(this));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.items_to_sync_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			finish();
			break;
		// Despite its name, showDatePicker starts the upload broadcasts rather than showing a
		// picker.
		case R.id.sync_now:
			showDatePicker();
			break;
		}
		// Every item, including the handled ones, returns the superclass result.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Receivers are removed before clearAll nulls the fragment fields that they use.
		loadResolutions();
		clearAll();
		CleanupHelper.cleanup();
	}

	private void setupViews() {
		// Receivers registered without a handler run onReceive on the main thread, the same thread
		// as the lifecycle methods.
		registerReceiver(incidentUpdatedReceiver, new IntentFilter(
				"com.action.iss247.UNSYNC_INCIDENT_UPDATED"));
		registerReceiver(associatedImageReceiver, new IntentFilter(
				"com.action.iss247.UNSYNC_ASSOCIATED_IMAGE_UPDATED"));
		registerReceiver(signatureReceiver, new IntentFilter(
				"com.action.iss247.UNSYNC_SIGNATURE_UPDATED"));
		// Only this receiver requires senders to hold the given permission; broadcasts from apps
		// without it are not delivered. The null handler keeps delivery on the main thread.
		registerReceiver(incidentMediaReceiver, new IntentFilter(
				"com.action.iss247.UNSYNC_INCIDENT_MEDIA_UPDATED"), "com.zenrano.imsapp.permission.UNSYNC_UPDATES", null);
		registerReceiver(requestReceiver, new IntentFilter(
				"com.action.iss247.UNSYNC_REQUEST_UPDATED"));
		registerReceiver(requestMediaReceiver, new IntentFilter(
				"com.action.iss247.UNSYNC_REQUEST_MEDIA_UPDATED"));
		registerReceiver(taskReceiver, new IntentFilter(
				"com.action.iss247.UNSYNC_TASK_UPDATED"));
		registerReceiver(taskMediaReceiver, new IntentFilter(
				"com.action.iss247.UNSYNC_TASK_MEDIA_UPDATED"));
		registerReceiver(dailyTaskReceiver, new IntentFilter(
				"com.action.iss247.UNSYNC_DAILY_TASK_UPDATED"));
		registerReceiver(dailyTaskMediaReceiver, new IntentFilter(
				"com.action.iss247.UNSYNC_DAILY_TASK_MEDIA_UPDATED"));
		registerReceiver(syncingStartReceiver, new IntentFilter(
				"com.action.iss247.MEDIA_SYNCING_START"));
	}

	private void loadResolutions() {
		// One call for each registration in setupViews, covering all eleven receivers.
		unregisterReceiver(incidentUpdatedReceiver);
		unregisterReceiver(associatedImageReceiver);
		unregisterReceiver(signatureReceiver);
		unregisterReceiver(incidentMediaReceiver);
		unregisterReceiver(requestReceiver);
		unregisterReceiver(requestMediaReceiver);
		unregisterReceiver(taskReceiver);
		unregisterReceiver(taskMediaReceiver);
		unregisterReceiver(dailyTaskReceiver);
		unregisterReceiver(dailyTaskMediaReceiver);
		unregisterReceiver(syncingStartReceiver);
	}

	private void refreshControllers(int callFor) {
		resetFragmentsForType(incidentController,
				appPreferences.isIncidentSectionExpanded(), callFor);
		resetFragmentsForType(incidentAssociatedController,
				appPreferences.isAssociatedImagesSectionExpanded(), callFor);
		resetFragmentsForType(incidentSignatureController,
				appPreferences.isSignatureSectionExpanded(), callFor);
		resetFragmentsForType(incidentMediaController,
				appPreferences.isIncidentMediaSectionExpanded(), callFor);
		resetFragmentsForType(requestController,
				appPreferences.isRequestSectionExpanded(), callFor);
		resetFragmentsForType(requestMediaController,
				appPreferences.isRequestMediaSectionExpanded(), callFor);
		resetFragmentsForType(tasksController,
				appPreferences.isTasksSectionExpanded(), callFor);
		resetFragmentsForType(tasksMediaController,
				appPreferences.isTaskMediaSectionExpanded(), callFor);
		resetFragmentsForType(dailyTasksController,
				appPreferences.isDailyTasksSectionExpanded(), callFor);
		resetFragmentsForType(dailyTasksMediaController,
				appPreferences.isDailyTaskMediaSectionExpanded(), callFor);
	}

	private void showDatePicker() {
		// When offline, only a short toast is shown and no broadcast is sent.
		if (AppUtils.isNetworkConnected(getApplicationContext())) {
			// Sends three start actions, one each for incidents, requests and tasks; sendBroadcast
			// returns at once without waiting for any receiver.
			sendBroadcast(new Intent(
					"com.iss.action.START_INCIDENT_SAVE_TASK"));
			sendBroadcast(new Intent(
					"com.iss.action.START_REQUEST_SAVE_TASK"));
			sendBroadcast(new Intent("com.iss.admin.action.START_TASK_UPLOAD"));
		} else {
			Toast.makeText(this,
					getResources().getString(R.string.connection_error_internet), Toast.LENGTH_SHORT)
					.show();
		}
	}

	// Only the fragment matching callFor is touched; controller and shouldExpand are not used.
	private void resetFragmentsForType(ExpandibleController controller,
			boolean shouldExpand, int callFor) {
		// Each branch needs its fragment present, callFor equal to its number (1 incidents through
		// 10 daily task media) and the fragment's loaded flag set. For example, callFor 7 calls
		// tasksFrag.removeTaskById("0") only when hasLoaded is true; every other value leaves that
		// fragment alone.
		if (incidentsFrag != null && callFor == 1 && incidentsFrag.loaded) {
			incidentsFrag.removeItem("0");
		}
		if (associatedImagesFrag != null && callFor == 2
				&& associatedImagesFrag.loaded) {
			associatedImagesFrag.removeItem("0");
		}
		if (incidentSignatureFrag != null && callFor == 3
				&& incidentSignatureFrag.loaded) {
			incidentSignatureFrag.removeItem("0");
		}
		if (incidentMediaFrag != null && callFor == 4
				&& incidentMediaFrag.loaded) {
			incidentMediaFrag.removeItem("0");
		}
		if (requestFrag != null && callFor == 5 && requestFrag.loaded) {
			requestFrag.removeItem("0");
		}
		if (requestMediaFrag != null && callFor == 6 && requestMediaFrag.loaded) {
			requestMediaFrag.removeItem("0");
		}
		if (tasksFrag != null && callFor == 7 && tasksFrag.hasLoaded) {
			tasksFrag.removeTaskById("0");
		}
		if (taskMediaFrag != null && callFor == 8 && taskMediaFrag.loaded) {
			taskMediaFrag.removeItem("0");
		}
		if (dailyTasksFrag != null && callFor == 9 && dailyTasksFrag.loaded) {
			dailyTasksFrag.removeItem("0");
		}
		if (dailyTasksMediaFrag != null && callFor == 10 && dailyTasksMediaFrag.loaded) {
			dailyTasksMediaFrag.removeItem("0");
		}
	}

	private void editSignature() {
		unsyncIncident = new AUnSyncIncident();
		// The 1 given here is the same value passed to getUnsyncAssociatedImages when the section
		// is filled.
		associatedPersons = new AssociatedPersionEntity(this, 1);
		unsyncSignature = new AUnsyncSignature();
		media = new AMedia();
		request = new ARequest();
		requestAttachment = new ARequestAttachment();
		newTask = new ANewTask();
		taskAttachment = new ATaskAttachment();
	}

	private void clearModels() {
		// Drops the model references once the receivers are gone; nothing in this class reads them
		// after onDestroy.
		unsyncIncident = null;
		associatedPersons = null;
		unsyncSignature = null;
		media = null;
		request = null;
		requestAttachment = null;
		newTask = null;
		taskAttachment = null;
	}

	private void clearFragments() {
		incidentsFrag = null;
		incidentMediaFrag = null;
		associatedImagesFrag = null;
		incidentSignatureFrag = null;
		requestFrag = null;
		requestMediaFrag = null;
		tasksFrag = null;
		taskMediaFrag = null;
		dailyTasksFrag = null;
		dailyTasksMediaFrag = null;
	}

	private void clearAll() {
		// Called only from onDestroy, after loadResolutions has unregistered every receiver.
		clearModels();
		clearFragments();
	}

}
