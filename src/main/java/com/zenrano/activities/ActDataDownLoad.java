/*
 * Downloads the reference data after login as one strict chain. Each loader posts stadium id,
 * access token and device id, usually with a stored last-updated date, and stores the reply
 * through a model's insertIntoDb or SyncDataWriter. It then calls the next loader, and the last
 * one opens the event selection screen. Locations and sections arrive in batches keyed by
 * batch_max_id, with resume points held in the user session. One shared retryCount gives each step
 * its retry budget and is reset before the next step starts, and dataDownloadFailed records steps
 * that gave up and travels to the next screen.
 */
package com.zenrano.activities;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.zenrano.entity.ContactEntity;
import com.zenrano.entity.DepartmentEntity;
import com.zenrano.entity.IncidenceTypeEntity;
import com.zenrano.entity.LoginDataEntity;
import com.zenrano.database2.SyncDataWriter;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.MyApplication;
import com.zenrano.imsapp.R;
import com.zenrano.models.Contacts;
import com.zenrano.models.CustomFieldHeaders;
import com.zenrano.models.Departments;
import com.zenrano.models.Devices;
import com.zenrano.models.IncidentFieldSettings;
import com.zenrano.models.IncidentTypes;
import com.zenrano.models.Locations;
import com.zenrano.models.Priorities;
import com.zenrano.models.ReportedVias;
import com.zenrano.models.RequestFieldSettings;
import com.zenrano.models.RequestTypes;
import com.zenrano.models.Resolutions;
import com.zenrano.models.RespondTemplates;
import com.zenrano.models.Sections;
import com.zenrano.models.TrackPadDevices;
import com.zenrano.net.NetworkStatusJsonRequest;
import com.zenrano.net.RequestQueues;
import com.zenrano.services.ImageDownloadTask;
import com.zenrano.transfer.ResultListener;
import com.zenrano.transfer.UploadTask;
import com.zenrano.util.AppLogger;
import com.zenrano.util.AppUtils;
import com.zenrano.util.Logger2;
import com.zenrano.util.TaskExecutor;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Steps run one at a time because each call to the next loader sits inside the previous step's
 * callback. The order is locations, sections, departments, incident types, priorities, reported
 * vias, resolutions, devices, contacts, field settings, request types, request field settings,
 * task settings, respond templates, custom field headers, custom field data, contact emails and
 * trackpad devices. Starting two loaders directly would let them share retryCount and the session
 * batch fields at the same time.
 */
public class ActDataDownLoad extends BaseActivity {

	/**
	 * Every endpoint URL is this base plus a path from string resources; downloadImage also builds
	 * its image paths from it.
	 */
	private static final String BASE_URL = "https://api.venueops.example";

	/**
	 * Built in onCreate from the session user name. Every loader reads stadium id, access token
	 * and device server id from it, and launchNextScreen forwards it to the next activity.
	 */
	private LoginDataEntity loginData;

	/** Department views */
	private RelativeLayout departmentLayout;

	/** Location views */
	private RelativeLayout locationLayout;

	/** Section Views */
	private RelativeLayout sectionLayout;
	private ProgressBar sectionProgress;

	/** Contact view */
	private RelativeLayout contactLayout;

	/** Incident view */
	private RelativeLayout incidentTypeLayout;

	/** Devices */
	private RelativeLayout deviceLayout;

	/** Resolution */
	private RelativeLayout resolutionLayout;

	/** Reported via */
	private RelativeLayout reportedViaLayout;

	/** Field Settings */
	private RelativeLayout fieldSettingsLayout;

	/** Request Types */
	private RelativeLayout requestTypeLayout;

	/** Request Field Settings */
	private RelativeLayout requestFieldSettingsLayout;

	/** Priorities */
	private RelativeLayout priorityLayout;

	/** Respond Template */
	private RelativeLayout respondTemplateLayout;

	/** Custom Field header */
	private RelativeLayout customFieldHeaderLayout;

	/** Custom Field Data */
	private RelativeLayout customFieldDataLayout;

	/** Contact Emails */
	private RelativeLayout contactEmailLayout;

	/** Trackpad Layout */
	private RelativeLayout trackpadLayout;

	/** Progress bars and percentage texts */
	private ProgressBar respondTemplateProgress, contactEmailProgress, locationProgress;
	/**
	 * Only the location, section, respond template and contact email steps write to these views
	 * from this class; most other steps pass their row's layout to UploadTask instead.
	 */
	private TextView sectionPercentText, respondTemplatePercent, contactEmailPercent, locationPercent;

	/**
	 * Set in onCreate from the is_from_device_selection_screen extra and forwarded under the same
	 * key to the next screen.
	 */
	private boolean fromDeviceSelection = false;
	/**
	 * Shared by every step. A step that throws increments it and retries itself while it stays
	 * below 3, so counts 1 and 2 mean two retries and the third failure (count 3) gives up, moves
	 * on and resets it to 0. Every hand-off to the next step resets it, so no step inherits
	 * another step's failures. Intermediate location and section batches don't reset it, so
	 * failures in different batches of one run add up.
	 */
	public int retryCount = 0;

	/**
	 * Set to true when a step exhausts its retries and passed on as IS_DATA_DOWNLOAD_FAILED.
	 * Non-1000 replies, the contact email step and the trackpad step move on without setting it.
	 */
	private boolean dataDownloadFailed;

	/**
	 * Registered only when the activity was opened from device selection. On a connectivity or
	 * Wi-Fi state change it rebroadcasts a plain netWorkStatusChange intent through the inherited
	 * broadcastManager.
	 */
	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			broadcastManager.sendBroadcast(new Intent("netWorkStatusChange"));
		}
	};

	/**
	 * Number of location replies counted so far, starting at 1. It drives the location progress
	 * bar and is never reset, so it counts across batches and retries for the life of this
	 * activity.
	 */
	private int locationBatch = 1;

	@Override
	public void onAttachFragment(Fragment childFragment) {
		super.onAttachFragment(childFragment);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_data_download);
		loginData = new LoginDataEntity(userSession.getUserName());
		// Views must be bound before the first loader starts, because the location callback writes
		// to locationProgress and locationPercent.
		initViews();

		// Resume a saved location batch if there is one, else start from the last update
		if (TextUtils.isEmpty(userSession.getLastUpdatedOn()) && TextUtils.isEmpty(userSession.getBatchMaxId())) {
			loadLocations(loginData, "", AppUtils.getLastUpdated(getApplicationContext(), "locationTable"));
		} else {
			// The saved values come from a run that stopped before its final location batch.
			// loadLocations writes them and clears them only after the last batch arrives.
			loadLocations(loginData, userSession.getBatchMaxId(), userSession.getLastUpdatedOn());
		}

		// Only this launch path registers the receiver, and onDestroy checks the same extra before
		// unregistering. The two tests must stay alike, or unregisterReceiver throws for a
		// receiver that was never registered.
		if (getIntent() != null && getIntent().getBooleanExtra("is_from_device_selection_screen", false)) {
			fromDeviceSelection = true;
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
			intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
			// Both actions lead to the same rebroadcast in networkReceiver.
			registerReceiver(networkReceiver, intentFilter);
		}
	}

	/**
	 * Binds the per-step progress rows. Every row uses the same child ids, so each label and
	 * progress view is looked up inside its own RelativeLayout rather than on the whole screen.
	 */
	private void initViews() {

		setScreenTitle(getResources().getString(R.string.act_title_download_data));
		// departments view
		departmentLayout = (RelativeLayout) findViewById(R.id.customProgressBarDept);
		((TextView) departmentLayout.findViewById(R.id.txtTemplateNameDataDownload)).setText(getResources().getString(R.string.label_departments));

		// Locations view
		locationLayout = (RelativeLayout) findViewById(R.id.customProgressBarLocation);
		((TextView) locationLayout.findViewById(R.id.txtTemplateNameDataDownload)).setText(getResources().getString(R.string.label_locations));
		// Location progress is set by hand in loadLocations, one step per batch reply.
		locationProgress = (ProgressBar) locationLayout.findViewById(R.id.ItemProgressBar);
		locationPercent = (TextView) locationLayout.findViewById(R.id.txtPercentageDataDownload);

		// Contacts View
		contactLayout = (RelativeLayout) findViewById(R.id.customProgressBarContact);
		((TextView) contactLayout.findViewById(R.id.txtTemplateNameDataDownload)).setText(getResources().getString(R.string.label_contacts));

		// Sections View
		sectionLayout = (RelativeLayout) findViewById(R.id.customProgressBarSection);
		((TextView) sectionLayout.findViewById(R.id.txtTemplateNameDataDownload)).setText(getResources().getString(R.string.label_sections));
		sectionProgress = (ProgressBar) sectionLayout.findViewById(R.id.ItemProgressBar);
		sectionPercentText = (TextView) sectionLayout.findViewById(R.id.txtPercentageDataDownload);

		// IncidentView
		incidentTypeLayout = (RelativeLayout) findViewById(R.id.customProgressBarIncident);
		((TextView) incidentTypeLayout.findViewById(R.id.txtTemplateNameDataDownload)).setText(getResources().getString(R.string.label_incident_types));

		// DeviceView
		deviceLayout = (RelativeLayout) findViewById(R.id.customProgressBarDevices);
		((TextView) deviceLayout.findViewById(R.id.txtTemplateNameDataDownload)).setText(getResources().getString(R.string.label_devices));

		// Resolution
		resolutionLayout = (RelativeLayout) findViewById(R.id.customProgressBarResolution);
		((TextView) resolutionLayout.findViewById(R.id.txtTemplateNameDataDownload)).setText(getResources().getString(R.string.label_resolutions));

		// Reported via
		reportedViaLayout = (RelativeLayout) findViewById(R.id.customProgressBarReportVias);
		((TextView) reportedViaLayout.findViewById(R.id.txtTemplateNameDataDownload)).setText(getResources().getString(R.string.label_reported_vias));

		// Field Settings
		fieldSettingsLayout = (RelativeLayout) findViewById(R.id.customProgressBarFieldSettings);
		((TextView) fieldSettingsLayout.findViewById(R.id.txtTemplateNameDataDownload)).setText(getResources().getString(R.string.label_field_settings));

		// Request Types
		requestTypeLayout = (RelativeLayout) findViewById(R.id.customProgressBarRequestTypes);
		((TextView) requestTypeLayout.findViewById(R.id.txtTemplateNameDataDownload)).setText(getResources().getString(R.string.label_request_types));

		// Request Field Settings
		requestFieldSettingsLayout = (RelativeLayout) findViewById(R.id.customProgressBarRequestFieldSettings);
		((TextView) requestFieldSettingsLayout.findViewById(R.id.txtTemplateNameDataDownload)).setText(getResources().getString(R.string.label_request_field_settings));

		// Priority
		priorityLayout = (RelativeLayout) findViewById(R.id.customProgressBarPriority);
		((TextView) priorityLayout.findViewById(R.id.txtTemplateNameDataDownload)).setText(getResources().getString(R.string.label_priorities));

		// Respond Template
		respondTemplateLayout = (RelativeLayout) findViewById(R.id.customProgressBarRespondTemplate);
		((TextView) respondTemplateLayout.findViewById(R.id.txtTemplateNameDataDownload)).setText(getResources().getString(R.string.label_respond_templates));
		respondTemplateProgress = (ProgressBar) respondTemplateLayout.findViewById(R.id.ItemProgressBar);
		respondTemplatePercent = (TextView) respondTemplateLayout.findViewById(R.id.txtPercentageDataDownload);

		// Custom Field Header
		customFieldHeaderLayout = (RelativeLayout) findViewById(R.id.custom_field_header);
		((TextView) customFieldHeaderLayout.findViewById(R.id.txtTemplateNameDataDownload)).setText(getResources().getString(R.string.label_custom_field_header));

		// Custom Field Data
		customFieldDataLayout = (RelativeLayout) findViewById(R.id.custom_field_data);
		((TextView) customFieldDataLayout.findViewById(R.id.txtTemplateNameDataDownload)).setText(getResources().getString(R.string.label_custom_fields));

		// Contact Emails
		contactEmailLayout = (RelativeLayout) findViewById(R.id.customEmailContactLayout);
		((TextView) contactEmailLayout.findViewById(R.id.txtTemplateNameDataDownload)).setText(getResources().getString(R.string.label_contact_emails));
		contactEmailProgress = (ProgressBar) contactEmailLayout.findViewById(R.id.ItemProgressBar);
		contactEmailPercent = (TextView) contactEmailLayout.findViewById(R.id.txtPercentageDataDownload);

		// Trackpad Devices
		trackpadLayout = (RelativeLayout) findViewById(R.id.customProgressBarTrackpadDevices);
		((TextView) trackpadLayout.findViewById(R.id.txtTemplateNameDataDownload)).setText(getResources().getString(R.string.label_trackpad_devices));
	}

	/**
	 * Fetches one batch of locations. The callback inserts the batch and, while the server returns
	 * a further batch_max_id, calls itself with that id and the same lastUpdated. The final batch
	 * clears the saved resume values and starts loadSections.
	 */
	private void loadLocations(final LoginDataEntity loginData, final String batchId, final String lastUpdated) {
		String url = BASE_URL + getResources().getString(R.string.url_get_locations);
		final Map<String, String> params = new HashMap<String, String>();
		params.put("stadium_id", loginData.getStadium_id());
		params.put("access_token", loginData.getAccess_token());
		params.put("device_id", loginData.getDevice_server_id());
		if (!TextUtils.isEmpty(loginData.getLocation_section_mapping()))
			params.put("location_section_mapping", loginData.getLocation_section_mapping());
		// An empty id or "0" is treated as no batch: nothing is sent, and the saved session id is
		// left as it was.
		if (batchId != null && batchId.length() > 0 && !batchId.equalsIgnoreCase("0")) {
			params.put("batch_max_id", batchId);
			// Saved before the request goes out, so a run interrupted mid-download leaves this
			// batch for onCreate to resume from.
			userSession.setBatchMaxId(String.valueOf(batchId));
		}
		if (!TextUtils.isEmpty(lastUpdated)) {
			params.put("last_updated_date", lastUpdated);
			userSession.setLastUpdatedOn(lastUpdated);
		}

		AppUtils.clearCache(getApplicationContext());

		// No layout is passed here; this step's progress row is updated by hand in the listener.
		UploadTask uploadTask = new UploadTask(ActDataDownLoad.this, url, params);
		startTask(uploadTask);
		uploadTask.setListener(new ResultListener() {

			@Override
			public void onResult(String result) {
				try {
					JSONObject response = new JSONObject(result);
					// Any status other than "1000" skips straight to sections, without a retry and
					// without marking the download as failed.
					if (response.optString("statuscode").equals("1000")) {
						final JSONObject jsonObject = response.getJSONObject("body");
						// total_count comes from body while batch_limit comes from the top level,
						// defaulting to 10. A missing or non-numeric total_count makes parseInt
						// throw, which lands in the retry path.
						final int totalCount = Integer.parseInt(jsonObject.optString("total_count"));
						int batchCount = response.optInt("batch_limit", 10);
						// Example: total_count 45 with no batch_limit gives ceil(45 / 10.0) = 5
						// batches.
						int totalBatches = (int) Math.ceil((double) totalCount / batchCount);

						// calculate the count for progress bar
						if (locationBatch < totalBatches) {
							int progressValue = (int) ((((locationBatch * 1.0 / (totalBatches * 1.0))) * 100));
							locationProgress.setProgress(progressValue);
							locationPercent.setText(progressValue + "" + "%");
							locationBatch++;
						}
						// check if the batch max id is valid and it is not a last batch
						if (!TextUtils.isEmpty(jsonObject.optString("batch_max_id"))
								&& !jsonObject.optString("batch_max_id").equalsIgnoreCase("0")) {
							boolean isBatch = true;
							while (isBatch) {
								// The worker thread inserts this batch first and only then
								// requests the next one. Batches are therefore written in order,
								// and each request waits for the previous insert.
								new Thread(new Runnable() {

									@Override
									public void run() {
										// Only the body object is mapped onto Locations, unlike
										// most later steps, which map the full reply.
										new Gson().fromJson(jsonObject.toString(), Locations.class).insertIntoDb();
										if (jsonObject.optString("batch_max_id") != null && !jsonObject.optString("batch_max_id").equalsIgnoreCase("0")) {
											// send the batch max id to continue pulling batch data
											loadLocations(loginData, jsonObject.optString("batch_max_id"), lastUpdated);
										}
									}
								}).start();
								isBatch = false;
							}
						} else {
							// On the last batch the insert runs on its own thread while the chain
							// moves on at once, so loadSections may start before these rows are
							// stored.
							new Thread(new Runnable() {

								@Override
								public void run() {
									new Gson().fromJson(jsonObject.toString(), Locations.class).insertIntoDb();
								}
							}).start();
							locationProgress.setProgress(100);
							locationPercent.setText("100%");
							retryCount = 0;
							// Clearing the resume point means the next onCreate begins a fresh
							// incremental run from the stored locationTable date.
							userSession.setBatchMaxId("");
							userSession.setLastUpdatedOn("");
							// This is the same resume test that onCreate uses for locations,
							// applied to the V2 fields: saved section values win over the stored
							// section date.
							if (TextUtils.isEmpty(userSession.getLastUpdatedOnV2()) && TextUtils.isEmpty(userSession.getBatchMaxIdV2())) {
								loadSections(loginData, "", AppUtils.getLastUpdated(getApplicationContext(), "section"));
							} else {
								loadSections(loginData, userSession.getBatchMaxIdV2(), userSession.getLastUpdatedOnV2());
							}
						}
					} else {
						retryCount = 0;
						if (TextUtils.isEmpty(userSession.getLastUpdatedOnV2()) && TextUtils.isEmpty(userSession.getBatchMaxIdV2())) {
							loadSections(loginData, "", AppUtils.getLastUpdated(getApplicationContext(), "section"));
						} else {
							loadSections(loginData, userSession.getBatchMaxIdV2(), userSession.getLastUpdatedOnV2());
						}
					}

				} catch (Exception e) {
					// Retries reuse the same batchId and lastUpdated, so the failed batch is
					// requested again rather than restarting the whole list.
					retryCount++;
					if (retryCount < 3) {
						loadLocations(loginData, batchId, lastUpdated);
					} else {
						// After the third failure the location step is abandoned. The saved batch
						// id and date stay in the session, because only the final-batch branch
						// clears them.
						dataDownloadFailed = true;
						retryCount = 0;
						if (TextUtils.isEmpty(userSession.getLastUpdatedOnV2()) && TextUtils.isEmpty(userSession.getBatchMaxIdV2())) {
							loadSections(loginData, "", AppUtils.getLastUpdated(getApplicationContext(), "section"));
						} else {
							loadSections(loginData, userSession.getBatchMaxIdV2(), userSession.getLastUpdatedOnV2());
						}
					}

					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(String errorMessage) {
			}

		});
	}

	/**
	 * From Honeycomb on, AsyncTask.execute runs tasks one at a time on a serial executor. The
	 * thread pool executor is chosen so this upload can run alongside any other AsyncTask in the
	 * app.
	 */
	@SuppressLint("NewApi")
	private void startTask(UploadTask uploadTask) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			uploadTask.execute();
	}

	/**
	 * Reached from loadResolutions. Fetches devices changed since the stored devices date, inserts
	 * them on a worker thread and then moves on to contacts.
	 */
	private void loadDevices(final LoginDataEntity loginData) {
		String url = BASE_URL + getResources().getString(R.string.url_get_devices);
		final Map<String, String> params = new HashMap<String, String>();

		params.put("stadium_id", loginData.getStadium_id());
		params.put("access_token", loginData.getAccess_token());
		params.put("device_id", loginData.getDevice_server_id());
		String deviceLastUpdated = AppUtils.getLastUpdated(getApplicationContext(), "devices");
		if (!TextUtils.isEmpty(deviceLastUpdated)) {
			params.put("last_updated_date", deviceLastUpdated);
		}

		AppUtils.clearCache(getApplicationContext());
		// Unlike locations and sections, this step hands its own progress row to UploadTask.
		UploadTask uploadTask = new UploadTask(deviceLayout, ActDataDownLoad.this, url, params);
		startTask(uploadTask);
		uploadTask.setListener(new ResultListener() {

			@Override
			public void onResult(final String result) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					String statusCode = jsonObject.optString("statuscode").toString();
					if (statusCode.equals("1000")) {

						// get the contents of response
						new Thread(new Runnable() {

							@Override
							public void run() {
								Devices devices = new Gson().fromJson(result, Devices.class);
								// get list of all the devices
								if (devices != null) {
									devices.insertIntoDb();
								}
							}
						}).start();
						// Contacts start as soon as the insert thread is launched, without waiting
						// for it to finish; later steps follow the same pattern.
						retryCount = 0;
						loadContacts(loginData);
					} else {
						retryCount = 0;
						loadContacts(loginData);
					}

				} catch (Exception e) {
					retryCount++;
					if (retryCount < 3) {
						loadDevices(loginData);
					} else {
						dataDownloadFailed = true;
						retryCount = 0;
						loadContacts(loginData);
					}

					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(String errorMessage) {
			}

		});
	}

	/**
	 * Reached from loadDepartments. Fetches incident types, stores them and queues a download for
	 * each non-empty icon, then continues with priorities.
	 */
	private void loadIncidentTypes(final LoginDataEntity loginData) {

		String url = BASE_URL + getResources().getString(R.string.url_get_incident_types);
		final Map<String, String> params = new HashMap<String, String>();

		params.put("stadium_id", loginData.getStadium_id());
		params.put("access_token", loginData.getAccess_token());
		params.put("device_id", loginData.getDevice_server_id());
		String lastUpdatedDate = AppUtils.getLastUpdated(getApplicationContext(), "incidentType");
		if (!TextUtils.isEmpty(lastUpdatedDate)) {
			params.put("last_updated_date", lastUpdatedDate);
		}

		AppUtils.clearCache(getApplicationContext());
		UploadTask uploadTask = new UploadTask(incidentTypeLayout, ActDataDownLoad.this, url, params);
		startTask(uploadTask);
		uploadTask.setListener(new ResultListener() {

			@Override
			public void onResult(final String result) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					String statusCode = jsonObject.optString("statuscode");
					if (statusCode.equals("1000")) {

						// get the contents of response
						new Thread(new Runnable() {

							@Override
							public void run() {
								// The whole reply, not just a body object, is mapped onto
								// IncidentTypes.
								IncidentTypes incidentTypes = new Gson().fromJson(result, IncidentTypes.class);
								// get list of all the Incident types
								if (incidentTypes != null) {
									incidentTypes.insertIntoDb();
									ListIterator<IncidenceTypeEntity> itr = incidentTypes.getIncidentTypes().listIterator();
									while (itr.hasNext()) {
										IncidenceTypeEntity itemInfo = itr.next();
										// Only entries with an icon file name call downloadImage,
										// which builds the incident type image path and queues the
										// download on another pool.
										if (!TextUtils.isEmpty(itemInfo.getIcon())) {
											try {
												downloadImage(itemInfo.getIcon(), "incidentType");
											} catch (MalformedURLException e) {
												e.printStackTrace();
											}
										}
									}
								}
							}
						}).start();
						retryCount = 0;
						loadPriorities(loginData);
					} else {
						// Status 1043 shows the device reset message through AppUtils.postItem,
						// yet the chain still continues to priorities.
						if (statusCode.equals("1043")) {
							AppUtils.postItem(ActDataDownLoad.this, "Error!",
									ActDataDownLoad.this.getResources().getString(R.string.device_reset_message));
						}
						retryCount = 0;
						loadPriorities(loginData);
					}

				} catch (Exception e) {
					e.printStackTrace();
					retryCount++;
					if (retryCount < 3) {
						loadIncidentTypes(loginData);
					} else {
						dataDownloadFailed = true;
						retryCount = 0;
						loadPriorities(loginData);
					}
				}
			}

			@Override
			public void onFailure(String errorMessage) {
			}

		});

	}

	/**
	 * First loader after sections. Fetches departments since the stored department date, stores
	 * them, queues each department icon for download and then calls loadIncidentTypes.
	 */
	private void loadDepartments(final LoginDataEntity loginData) {
		String url = BASE_URL + getResources().getString(R.string.url_get_departments);

		final Map<String, String> params = new HashMap<String, String>();
		params.put("stadium_id", loginData.getStadium_id());
		params.put("access_token", loginData.getAccess_token());
		params.put("device_id", loginData.getDevice_server_id());
		String lastUpdatedDate = AppUtils.getLastUpdated(getApplicationContext(), "department");
		if (!TextUtils.isEmpty(lastUpdatedDate)) {
			params.put("last_updated_date", lastUpdatedDate);
		}

		AppUtils.clearCache(getApplicationContext());
		UploadTask uploadTask = new UploadTask(departmentLayout, ActDataDownLoad.this, url, params);
		startTask(uploadTask);
		uploadTask.setListener(new ResultListener() {

			@Override
			public void onResult(final String result) {

				try {
					JSONObject jsonObject = new JSONObject(result);
					String statusCode = jsonObject.optString("statuscode").toString();
					jsonObject.optString("errormessage");
					if (statusCode.equals("1000")) {
						new Thread(new Runnable() {

							@Override
							public void run() {
								Departments departments = new Gson().fromJson(result, Departments.class);
								// get list of all the Departments

								if (departments != null) {
									departments.insertIntoDb();
									ListIterator<DepartmentEntity> itr = departments.departments.listIterator();
									while (itr.hasNext()) {
										DepartmentEntity itemInfo = itr.next();
										if (!TextUtils.isEmpty(itemInfo.getIcon())) {
											try {
												downloadImage(itemInfo.getIcon(), "department");
											} catch (MalformedURLException e) {
												e.printStackTrace();
											}
										}
									}
								}
							}
						}).start();

						retryCount = 0;
						loadIncidentTypes(loginData);
					} else {
						retryCount = 0;
						loadIncidentTypes(loginData);
					}

				} catch (Exception e) {
					retryCount++;
					if (retryCount < 3) {
						loadDepartments(loginData);
					} else {
						dataDownloadFailed = true;
						retryCount = 0;
						loadIncidentTypes(loginData);
					}
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(String errorMessage) {
			}

		});

	}

	/**
	 * Section counterpart of locationBatch: it starts at 1, counts section replies for the
	 * progress bar and is never reset.
	 */
	private int sectionBatch = 1;

	/**
	 * Uses the same batching scheme as loadLocations. Resume values go to the V2 session fields,
	 * so location and section resume points never overwrite each other. The last batch clears
	 * those fields and starts loadDepartments.
	 */
	private void loadSections(final LoginDataEntity loginData, final String batchId, final String lastUpdatedDate) {
		String url = BASE_URL + getResources().getString(R.string.url_get_sections);
		final Map<String, String> params = new HashMap<String, String>();
		params.put("stadium_id", loginData.getStadium_id());
		params.put("access_token", loginData.getAccess_token());
		params.put("device_id", loginData.getDevice_server_id());
		if (!TextUtils.isEmpty(loginData.getLocation_section_mapping()))
			params.put("location_section_mapping", loginData.getLocation_section_mapping());
		// An empty id or "0" sends no batch_max_id and leaves the saved V2 id untouched.
		if (batchId != null && batchId.length() > 0 && !batchId.equalsIgnoreCase("0")) {
			params.put("batch_max_id", batchId);
			userSession.setBatchMaxIdV2(String.valueOf(batchId));
		}
		if (!TextUtils.isEmpty(lastUpdatedDate)) {
			params.put("last_updated_date", lastUpdatedDate);
			userSession.setLastUpdatedOnV2(lastUpdatedDate);
		}

		AppUtils.clearCache(getApplicationContext());
		UploadTask uploadTask = new UploadTask(ActDataDownLoad.this, url, params);
		startTask(uploadTask);
		uploadTask.setListener(new ResultListener() {

			@Override
			public void onResult(String result) {
				try {
					JSONObject response = new JSONObject(result);
					if (response.optString("statuscode").equals("1000")) {
						final JSONObject jsonObject = response.getJSONObject("body");
						final int totalCount = Integer.parseInt(jsonObject.optString("total_count"));
						int batchCount = response.optInt("batch_limit", 10);
						int totalBatches = (int) Math.ceil((double) totalCount / batchCount);

						// calculate the count for progress bar
						if (sectionBatch < totalBatches) {
							// Same progress math as locations. Example: with 3 batches the int
							// cast truncates 1/3*100 = 33.3 to 33% and 2/3*100 = 66.7 to 66%.
							int progressValue = (int) ((((sectionBatch * 1.0 / (totalBatches * 1.0))) * 100));
							sectionPercentText.setText(progressValue + "" + "%");
							sectionProgress.setProgress(progressValue);
							sectionBatch++;
						}
						// check if the batch max id is valid and it is not a last batch
						if (!TextUtils.isEmpty(jsonObject.optString("batch_max_id"))
								&& !jsonObject.optString("batch_max_id").equalsIgnoreCase("0")) {
							boolean isBatch = true;
							while (isBatch) {
								// As with locations, the next section batch is requested from the
								// insert thread after the insert, keeping the same
								// lastUpdatedDate.
								new Thread(new Runnable() {

									@Override
									public void run() {
										Sections sections = new Gson().fromJson(jsonObject.toString(), Sections.class);
										if (sections != null)
											sections.insertIntoDb();
										if (jsonObject.optString("batch_max_id") != null && !jsonObject.optString("batch_max_id").equalsIgnoreCase("0")) {
											// send the batch max id to continue pulling batch data
											loadSections(loginData, jsonObject.optString("batch_max_id"), lastUpdatedDate);
										}
									}
								}).start();
								isBatch = false;
							}
						} else {
							new Thread(new Runnable() {

								@Override
								public void run() {
									Sections sections = new Gson().fromJson(jsonObject.toString(), Sections.class);
									if (sections != null)
										sections.insertIntoDb();
								}
							}).start();
							sectionPercentText.setText("100%");
							sectionProgress.setProgress(100);
							retryCount = 0;
							userSession.setBatchMaxIdV2("");
							userSession.setLastUpdatedOnV2("");
							loadDepartments(loginData);
						}
					} else {
						retryCount = 0;
						loadDepartments(loginData);
					}
				} catch (Exception e) {
					retryCount++;
					if (retryCount < 3) {
						// Retries keep the same batchId and lastUpdatedDate, so the failed section
						// batch is fetched again.
						loadSections(loginData, batchId, lastUpdatedDate);
					} else {
						dataDownloadFailed = true;
						retryCount = 0;
						loadDepartments(loginData);
					}
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(String errorMessage) {
			}

		});
	}

	/**
	 * Reached from loadDevices. Fetches contacts since the stored contact date and stores them.
	 * Each non-empty photo is queued for download under the 400x400 thumbnail path, then
	 * loadFieldSettings is called.
	 */
	private void loadContacts(final LoginDataEntity loginData) {
		String url = BASE_URL + getResources().getString(R.string.url_get_contact);

		final Map<String, String> params = new HashMap<String, String>();
		params.put("stadium_id", loginData.getStadium_id());
		params.put("access_token", loginData.getAccess_token());
		params.put("device_id", loginData.getDevice_server_id());
		String lastUpdatedDate = AppUtils.getLastUpdated(getApplicationContext(), "contact");
		if (!TextUtils.isEmpty(lastUpdatedDate)) {
			params.put("last_updated_date", lastUpdatedDate);
		}

		AppUtils.clearCache(getApplicationContext());
		UploadTask uploadTask = new UploadTask(contactLayout, ActDataDownLoad.this, url, params);
		startTask(uploadTask);
		uploadTask.setListener(new ResultListener() {

			@Override
			public void onResult(final String result) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					String statusCode = jsonObject.optString("statuscode");
					jsonObject.optString("errormessage");
					if (statusCode.equals("1000")) {
						// get the contents of response
						new Thread(new Runnable() {

							@Override
							public void run() {
								Contacts contacts = new Gson().fromJson(result, Contacts.class);
								if (contacts != null) {
									contacts.insertIntoDb();
									ListIterator<ContactEntity> itr = contacts.getContactEntities().listIterator();
									while (itr.hasNext()) {
										ContactEntity itemInfo = itr.next();
										if (!TextUtils.isEmpty(itemInfo.getPhoto())) {
											try {
												downloadImage(itemInfo.getPhoto(), "contact");
											} catch (MalformedURLException e) {
												e.printStackTrace();
											}
										}
									}
								}
							}
						}).start();

						retryCount = 0;
						loadFieldSettings();
					} else {
						retryCount = 0;
						loadFieldSettings();
					}

				} catch (Exception e) {
					retryCount++;
					if (retryCount < 3) {
						loadContacts(loginData);
					} else {
						dataDownloadFailed = true;
						retryCount = 0;
						loadFieldSettings();
					}
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(String errorMessage) {
			}

		});

	}

	/**
	 * Reached from loadReportedVias. Stores resolutions on a worker thread and then calls
	 * loadDevices.
	 */
	private void loadResolutions(final LoginDataEntity loginData) {
		String url = BASE_URL + getResources().getString(R.string.url_get_resolutions);

		final Map<String, String> params = new HashMap<String, String>();

		params.put("stadium_id", loginData.getStadium_id());
		params.put("access_token", loginData.getAccess_token());
		params.put("device_id", loginData.getDevice_server_id());
		String lastUpdatedDate = AppUtils.getLastUpdated(getApplicationContext(), "resolution");
		if (!TextUtils.isEmpty(lastUpdatedDate)) {
			params.put("last_updated_date", lastUpdatedDate);
		}

		AppUtils.clearCache(getApplicationContext());
		UploadTask uploadTask = new UploadTask(resolutionLayout, ActDataDownLoad.this, url, params);
		startTask(uploadTask);
		uploadTask.setListener(new ResultListener() {

			@Override
			public void onResult(final String result) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					String statusCode = jsonObject.optString("statuscode").toString();
					if (statusCode.equals("1000")) {
						// get the contents of response
						new Thread(new Runnable() {

							@Override
							public void run() {
								Resolutions resolutions = new Gson().fromJson(result, Resolutions.class);
								// get list of all the Resolutions
								if (resolutions != null) {
									resolutions.insertIntoDb();
								}
							}
						}).start();

						retryCount = 0;
						loadDevices(loginData);
					} else {
						retryCount = 0;
						loadDevices(loginData);
					}

				} catch (Exception e) {
					retryCount++;
					if (retryCount < 3) {
						loadResolutions(loginData);
					} else {
						dataDownloadFailed = true;
						retryCount = 0;
						loadDevices(loginData);
					}
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(String errorMessage) {
			}

		});

	}

	/**
	 * Reached from loadIncidentTypes. Logs the raw reply, stores priorities and continues with
	 * loadReportedVias.
	 */
	private void loadPriorities(final LoginDataEntity loginData) {
		String url = BASE_URL + getResources().getString(R.string.url_get_priorities);

		final Map<String, String> params = new HashMap<String, String>();
		params.put("stadium_id", loginData.getStadium_id());
		params.put("access_token", loginData.getAccess_token());
		params.put("device_id", loginData.getDevice_server_id());
		String lastUpdatedDate = AppUtils.getLastUpdated(getApplicationContext(), "priority");
		if (!TextUtils.isEmpty(lastUpdatedDate)) {
			params.put("last_updated_date", lastUpdatedDate);
		}

		AppUtils.clearCache(getApplicationContext());
		UploadTask uploadTask = new UploadTask(priorityLayout, ActDataDownLoad.this, url, params);
		startTask(uploadTask);
		uploadTask.setListener(new ResultListener() {

			@Override
			public void onResult(final String result) {
				Logger2.info("data", "Priority response:-" + result);
				try {
					JSONObject jsonObject = new JSONObject(result);
					// optInt returns 0 when statuscode is missing or not numeric, which falls into
					// the branch that moves on without a retry.
					int statusCode = jsonObject.optInt("statuscode");
					if (statusCode == 1000) {
						// get the contents of response
						new Thread(new Runnable() {

							@Override
							public void run() {
								Priorities priorities = new Gson().fromJson(result, Priorities.class);
								// get list of all the Priorities
								if (priorities != null)
									priorities.insertIntoDb();
							}
						}).start();
						retryCount = 0;
						loadReportedVias(loginData);
					} else {
						retryCount = 0;
						loadReportedVias(loginData);
					}

				} catch (Exception e) {
					e.printStackTrace();
					retryCount++;
					if (retryCount < 3) {
						loadPriorities(loginData);
					} else {
						dataDownloadFailed = true;
						retryCount = 0;
						loadReportedVias(loginData);
					}
				}
			}

			@Override
			public void onFailure(String errorMessage) {
			}

		});
	}

	/**
	 * Reached from loadPriorities. Stores reported-via entries and continues with loadResolutions.
	 */
	private void loadReportedVias(final LoginDataEntity loginData) {
		String url = BASE_URL + getResources().getString(R.string.url_get_reported_via);

		final Map<String, String> params = new HashMap<String, String>();
		params.put("stadium_id", loginData.getStadium_id());
		params.put("access_token", loginData.getAccess_token());
		params.put("device_id", loginData.getDevice_server_id());
		String lastUpdatedDate = AppUtils.getLastUpdated(getApplicationContext(), "reportedVia");
		if (!TextUtils.isEmpty(lastUpdatedDate)) {
			params.put("last_updated_date", lastUpdatedDate);
		}

		AppUtils.clearCache(getApplicationContext());
		UploadTask uploadTask = new UploadTask(reportedViaLayout, ActDataDownLoad.this, url, params);
		startTask(uploadTask);
		uploadTask.setListener(new ResultListener() {

			@Override
			public void onResult(final String result) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					String statusCode = jsonObject.optString("statuscode").toString();
					if (statusCode.equals("1000")) {
						new Thread(new Runnable() {

							@Override
							public void run() {
								ReportedVias reportedVias = new Gson().fromJson(result, ReportedVias.class);
								// get list of all the ReportedVias
								if (reportedVias != null) {

									reportedVias.insertIntoDb();
								}
							}
						}).start();

						retryCount = 0;
						loadResolutions(loginData);
					} else {
						retryCount = 0;
						loadResolutions(loginData);
					}

				} catch (Exception e) {
					retryCount++;
					if (retryCount < 3) {
						loadReportedVias(loginData);
					} else {
						retryCount = 0;
						dataDownloadFailed = true;
						loadResolutions(loginData);
					}
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(String errorMessage) {
			}

		});
	}

	/**
	 * No last_updated_date is sent for this step. The reply goes to the parser without a status
	 * check, and the chain moves on to loadRequestTypes once the worker thread starts.
	 */
	private void loadFieldSettings() {

		String url = BASE_URL + getResources().getString(R.string.url_get_feild_settings);
		final Map<String, String> params = new HashMap<String, String>();
		params.put("stadium_id", loginData.getStadium_id());
		params.put("access_token", loginData.getAccess_token());
		params.put("device_id", loginData.getDevice_server_id());

		AppUtils.clearCache(getApplicationContext());
		UploadTask uploadTask = new UploadTask(fieldSettingsLayout, ActDataDownLoad.this, url, params);
		startTask(uploadTask);
		uploadTask.setListener(new ResultListener() {

			@Override
			public void onResult(final String result) {
				try {
					new Thread(new Runnable() {

						@Override
						public void run() {
							// Parse and insert errors are caught here on the worker thread, so
							// they never reach the retry logic in onResult.
							try {
								IncidentFieldSettings incidentFieldSettings = new Gson().fromJson(result, IncidentFieldSettings.class);
								if (incidentFieldSettings != null) {
									incidentFieldSettings.insertIntoDb();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
					retryCount = 0;
					loadRequestTypes();
				} catch (Exception e) {
					retryCount++;
					if (retryCount < 3) {
						loadFieldSettings();
					} else {
						dataDownloadFailed = true;
						retryCount = 0;
						loadRequestTypes();
					}
				}
			}

			@Override
			public void onFailure(String errorMessage) {
			}

		});
	}

	/**
	 * Like field settings, parses the whole reply without checking statuscode, then moves on to
	 * loadRequestFieldSettings as soon as the worker thread starts.
	 */
	private void loadRequestTypes() {
		String url = BASE_URL + getResources().getString(R.string.url_get_request_types);
		final Map<String, String> params = new HashMap<String, String>();
		params.put("stadium_id", loginData.getStadium_id());
		params.put("access_token", loginData.getAccess_token());
		params.put("device_id", loginData.getDevice_server_id());
		String lastUpdatedDate = AppUtils.getLastUpdated(getApplicationContext(), "request_types");
		if (!TextUtils.isEmpty(lastUpdatedDate))
			params.put("last_updated_date", lastUpdatedDate);

		AppUtils.clearCache(getApplicationContext());
		UploadTask uploadTask = new UploadTask(requestTypeLayout, ActDataDownLoad.this, url, params);
		startTask(uploadTask);
		uploadTask.setListener(new ResultListener() {

			@Override
			public void onResult(final String result) {
				try {
					new Thread(new Runnable() {

						@Override
						public void run() {
							RequestTypes requestTypes = new Gson().fromJson(result, RequestTypes.class);
							if (requestTypes != null) {
								requestTypes.insertIntoDb();
							}
						}
					}).start();
					retryCount = 0;
					loadRequestFieldSettings();
				} catch (Exception e) {
					e.printStackTrace();
					retryCount++;
					if (retryCount < 3) {
						loadRequestTypes();
					} else {
						dataDownloadFailed = true;
						retryCount = 0;
						loadRequestFieldSettings();
					}
				}
			}

			@Override
			public void onFailure(String errorMessage) {
			}

		});
	}

	/**
	 * Stores the request tracker field settings on a worker thread and then starts
	 * loadTaskSettings.
	 */
	private void loadRequestFieldSettings() {
		String url = BASE_URL + getResources().getString(R.string.url_field_settings_request_tracker);
		final Map<String, String> params = new HashMap<String, String>();
		params.put("stadium_id", loginData.getStadium_id());
		params.put("access_token", loginData.getAccess_token());
		params.put("device_id", loginData.getDevice_server_id());
		String lastUpdatedDate = AppUtils.getLastUpdated(getApplicationContext(), "request_field_settings");
		if (!TextUtils.isEmpty(lastUpdatedDate))
			params.put("last_updated_date", lastUpdatedDate);

		AppUtils.clearCache(getApplicationContext());
		UploadTask uploadTask = new UploadTask(requestFieldSettingsLayout, ActDataDownLoad.this, url, params);
		startTask(uploadTask);
		uploadTask.setListener(new ResultListener() {

			@Override
			public void onResult(final String result) {
				try {
					new Thread(new Runnable() {

						@Override
						public void run() {
							RequestFieldSettings requestFieldSettings = new Gson().fromJson(result, RequestFieldSettings.class);
							if (requestFieldSettings != null) {
								requestFieldSettings.insertIntoDb();
							}
						}
					}).start();
					retryCount = 0;
					loadTaskSettings();
				} catch (Exception e) {
					e.printStackTrace();
					retryCount++;
					if (retryCount < 3) {
						loadRequestFieldSettings();
					} else {
						dataDownloadFailed = true;
						retryCount = 0;
						loadTaskSettings();
					}
				}
			}

			@Override
			public void onFailure(String errorMessage) {
			}

		});
	}

	/**
	 * Uses a Volley request on the shared queue instead of UploadTask. Both listeners go straight
	 * on to loadRespondTemplates, so this step never retries and never touches retryCount or
	 * dataDownloadFailed.
	 */
	private void loadTaskSettings() {
		// Variable Declaration
		String url = BASE_URL + getResources().getString(R.string.url_task_settings);
		final Map<String, String> params = new HashMap<String, String>();
		params.put("stadium_id", loginData.getStadium_id());
		params.put("access_token", loginData.getAccess_token());
		params.put("device_id", loginData.getDevice_server_id());
		String lastUpdatedDate = AppUtils.getLastUpdated(getApplicationContext(), "task_settings");
		if (!TextUtils.isEmpty(lastUpdatedDate))
			params.put("last_updated_date", lastUpdatedDate);

		AppUtils.clearCache(getApplicationContext());
		// Pass Request Parameters to volley
		Logger2.debug("test", "Task Settings IP:-" + url);
		final NetworkStatusJsonRequest networkStatusJsonObjectRequest = new NetworkStatusJsonRequest(Request.Method.POST, url, params,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// saveTaskSettings runs inside the response callback, so the next step
						// starts only after it returns.
						new SyncDataWriter(getApplicationContext()).saveTaskSettings(response);
						Logger2.debug("test", "Task Settings Response:-" + response.toString());
						loadRespondTemplates();
					}
				}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				loadRespondTemplates();
			}
		});

		// Trigger Volley Post Method
		networkStatusJsonObjectRequest.setContext(this);
		// Uses the shared RequestQueues queue, like the steps that follow.
		RequestQueues.getRequestQueue(this).add(networkStatusJsonObjectRequest);
	}

	// Get Respond Templates from server on Posting Authentication details
	private void loadRespondTemplates() {
		// The outer try only guards building and queuing the request; errors raised later are
		// handled inside the two listeners.
		try {
			AppUtils.clearCache(getApplicationContext());
			String url = BASE_URL + getResources().getString(R.string.url_get_respond_template);

			final Map<String, String> templateParams = new HashMap<String, String>();
			templateParams.put("stadium_id", loginData.getStadium_id());
			templateParams.put("device_id", loginData.getDevice_server_id());
			templateParams.put("access_token", loginData.getAccess_token());
			// Unlike other steps, last_updated_date is always sent here, as a space followed by
			// the stored respond_template date.
			templateParams.put("last_updated_date", " " + AppUtils.getLastUpdated(getApplicationContext(), "respond_template"));

			// Pass Request Parameters to volley
			NetworkStatusJsonRequest templateRequest = new NetworkStatusJsonRequest(Request.Method.POST, url, templateParams,
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {

							try {
								// getString throws JSONException when statuscode is missing, which
								// leads to the catch branch below.
								if (response.getString("statuscode").equalsIgnoreCase("1000")) {
									retryCount = 0;
									// Parsing and insertion run in the callback itself, so the row
									// reaches 100% only after the templates are stored.
									RespondTemplates respondTemplates = new Gson().fromJson(response.toString(), RespondTemplates.class);
									if (respondTemplates != null)
										// update templates in DB
										respondTemplates.insertIntoDb();
									respondTemplateProgress.setProgress(100);
									respondTemplatePercent.setText("100%");
									loadCustomFieldHeaders();
								} else {
									// Here the limit is tested before incrementing. Counts 0, 1
									// and 2 each retry, giving up to four requests, and giving up
									// on this path does not set dataDownloadFailed.
									if (retryCount < 3) {
										retryCount++;
										loadRespondTemplates();
									} else {
										retryCount = 0;
										loadCustomFieldHeaders();
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								retryCount++;
								if (retryCount < 3) {
									loadRespondTemplates();
								} else {
									dataDownloadFailed = true;
									retryCount = 0;
									loadCustomFieldHeaders();
								}
							}
						}
					}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					// Network errors follow the same test-before-increment pattern. After the last
					// retry the row is reset to 0% and the download is marked as failed.
					if (retryCount < 3) {
						retryCount++;
						loadRespondTemplates();
					} else {
						dataDownloadFailed = true;
						retryCount = 0;
						respondTemplateProgress.setProgress(0);
						respondTemplatePercent.setText("0%");
						loadCustomFieldHeaders();
					}
				}
			});

			// Trigger Volley Post Method
			templateRequest.setContext(this);
			// Joins the shared RequestQueues queue, the same one task settings and contact emails
			// use.
			RequestQueues.getRequestQueue(this).add(templateRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Stores custom field headers without a status check and then calls loadCustomFieldData.
	 */
	private void loadCustomFieldHeaders() {
		String url = BASE_URL + getResources().getString(R.string.url_get_cust_field_header);
		final Map<String, String> params = new HashMap<String, String>();
		params.put("stadium_id", loginData.getStadium_id());
		params.put("access_token", loginData.getAccess_token());
		params.put("device_id", loginData.getDevice_server_id());
		String lastUpdatedDate = AppUtils.getLastUpdated(getApplicationContext(), "custom_header");
		if (!TextUtils.isEmpty(lastUpdatedDate))
			params.put("last_updated_date", lastUpdatedDate);

		AppUtils.clearCache(getApplicationContext());
		UploadTask uploadTask = new UploadTask(customFieldHeaderLayout, ActDataDownLoad.this, url, params);
		startTask(uploadTask);
		uploadTask.setListener(new ResultListener() {

			@Override
			public void onResult(final String result) {
				try {
					new Thread(new Runnable() {

						@Override
						public void run() {
							CustomFieldHeaders customFieldHeaders = new Gson().fromJson(result, CustomFieldHeaders.class);
							if (customFieldHeaders != null)
								customFieldHeaders.insertIntoDb();
						}
					}).start();
					retryCount = 0;
					loadCustomFieldData();
				} catch (Exception e) {
					e.printStackTrace();
					retryCount++;
					if (retryCount < 3) {
						loadCustomFieldHeaders();
					} else {
						dataDownloadFailed = true;
						retryCount = 0;
						loadCustomFieldData();
					}
				}
			}

			@Override
			public void onFailure(String errorMessage) {
			}

		});

	}

	/**
	 * Parses the reply on the callback thread, so malformed JSON triggers a retry. The parsed
	 * object then goes to SyncDataWriter.saveCustomFields on a worker thread, and the chain
	 * continues with loadContactEmails.
	 */
	private void loadCustomFieldData() {
		String url = BASE_URL + getResources().getString(R.string.url_get_cust_field_data);
		final Map<String, String> params = new HashMap<String, String>();
		params.put("stadium_id", loginData.getStadium_id());
		params.put("access_token", loginData.getAccess_token());
		params.put("device_id", loginData.getDevice_server_id());
		String lastUpdatedDate = AppUtils.getLastUpdated(getApplicationContext(), "custom_field_data");
		if (!TextUtils.isEmpty(lastUpdatedDate))
			params.put("last_updated_date", lastUpdatedDate);

		AppUtils.clearCache(getApplicationContext());
		UploadTask uploadTask = new UploadTask(customFieldDataLayout, ActDataDownLoad.this, url, params);
		startTask(uploadTask);
		uploadTask.setListener(new ResultListener() {

			@Override
			public void onResult(final String result) {
				try {
					AppLogger.logMessage("Custom Field data:" + result);
					final JSONObject response = new JSONObject(result);
					new Thread(new Runnable() {

						@Override
						public void run() {
							new SyncDataWriter(ActDataDownLoad.this).saveCustomFields(response);
						}
					}).start();
					retryCount = 0;
					loadContactEmails();
				} catch (Exception e) {
					e.printStackTrace();
					retryCount++;
					if (retryCount < 3) {
						loadCustomFieldData();
					} else {
						dataDownloadFailed = true;
						retryCount = 0;
						loadContactEmails();
					}
				}
			}

			@Override
			public void onFailure(String errorMessage) {
			}

		});
	}

	/**
	 * Sends no last-updated date and uses Volley. On a 1000 status, saveContactEmails runs in the
	 * callback before the row shows 100% and loadTrackpadDevices starts.
	 */
	private void loadContactEmails() {
		AppUtils.clearCache(getApplicationContext());
		String url = BASE_URL + getResources().getString(R.string.url_download_contact_email);
		Map<String, String> params = new HashMap<String, String>();
		params.put("stadium_id", loginData.getStadium_id());
		params.put("device_id", loginData.getDevice_server_id());
		params.put("access_token", loginData.getAccess_token());
		Logger2.info("COMMUNICATOR", "Email Contact url : " + url);
		// Pass Request Parameters to volley
		NetworkStatusJsonRequest emailRequest = new NetworkStatusJsonRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {

				try {
					Logger2.info("COMMUNICATOR", "Email Download response : " + response.toString());
					if (response.getString("statuscode").equalsIgnoreCase("1000")) {
						retryCount = 0;
						new SyncDataWriter(ActDataDownLoad.this).saveContactEmails(response);
						contactEmailProgress.setProgress(100);
						contactEmailPercent.setText("100%");
						retryCount = 0;
						loadTrackpadDevices();
					} else {
						// Non-1000 replies test before incrementing, allowing up to four requests.
						// Exceptions and network errors increment first, allowing up to three. No
						// path in this step sets dataDownloadFailed.
						if (retryCount < 3) {
							retryCount++;
							loadContactEmails();
						} else {
							retryCount = 0;
							loadTrackpadDevices();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					retryCount++;
					if (retryCount < 3) {
						loadContactEmails();
					} else {
						retryCount = 0;
						retryCount = 0;
						loadTrackpadDevices();
					}
				}

			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				retryCount++;
				if (retryCount < 3) {
					loadContactEmails();
				} else {
					retryCount = 0;
					retryCount = 0;
					loadTrackpadDevices();
				}
			}
		});

		// Trigger Volley Post Method
		emailRequest.setContext(ActDataDownLoad.this);
		RequestQueues.getRequestQueue(ActDataDownLoad.this).add(emailRequest);
	}

	/**
	 * Last loader: sends the stored date under last_updated_on rather than last_updated_date. It
	 * stores the devices on a worker thread and calls launchNextScreen on success, on any other
	 * status, and after the third failure.
	 */
	private void loadTrackpadDevices() {
		String url = BASE_URL + getResources().getString(R.string.url_get_trackpad_devices);
		final Map<String, String> params = new HashMap<String, String>();
		params.put("stadium_id", loginData.getStadium_id());
		params.put("access_token", loginData.getAccess_token());
		params.put("device_id", loginData.getDevice_server_id());
		String lastUpdatedDate = AppUtils.getLastUpdated(getApplicationContext(), "trackpad_devices");
		if (!TextUtils.isEmpty(lastUpdatedDate))
			params.put("last_updated_on", lastUpdatedDate);

		Logger2.info("COMMUNICATOR", "TrackPad Devices url : " + url);

		AppUtils.clearCache(getApplicationContext());
		UploadTask uploadTask = new UploadTask(trackpadLayout, ActDataDownLoad.this, url, params);
		startTask(uploadTask);
		uploadTask.setListener(new ResultListener() {

			@Override
			public void onResult(final String result) {
				try {
					JSONObject response = new JSONObject(result);
					Logger2.info("COMMUNICATOR", "TrackPad Devices Download response : " + response.toString());
					if (response.optString("statuscode").equals("1000")) {
						new Thread(new Runnable() {

							@Override
							public void run() {
								TrackPadDevices trackPadDevices = new Gson().fromJson(result, TrackPadDevices.class);
								// get list of all the Trackpad Devices
								if (trackPadDevices != null) {
									trackPadDevices.insertIntoDb();
								}
							}
						}).start();

						retryCount = 0;
						launchNextScreen();
					} else {
						retryCount = 0;
						launchNextScreen();
					}

				} catch (Exception e) {
					retryCount++;
					if (retryCount < 3) {
						loadTrackpadDevices();
					} else {
						retryCount = 0;
						launchNextScreen();
					}
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(String errorMessage) {
			}

		});
	}

	/**
	 * this method opens the ActSelectRunningEvent activity.
	 */
	private void launchNextScreen() {
		// Runs on a dedicated HandlerThread so the waiting below never blocks the UI thread. The
		// finally block starts ActSelectRunningEvent with CLEAR_TOP, the login data, the
		// device-selection flag and the failure flag. It then finishes this activity and quits the
		// thread.
		final HandlerThread handlerThread = new HandlerThread("Event Selection");
		handlerThread.start();
		new Handler(handlerThread.getLooper()).post(new Runnable() {

			@Override
			public void run() {

				// Navigation depends on MyApplication.isInitialized being set elsewhere; until it
				// is true this loop keeps sleeping in one-second steps.
				while (!MyApplication.isInitialized) {
					try {
						Thread.currentThread().sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				try {
					Thread.currentThread().wait(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (Throwable t) {
					// wait() without holding the monitor throws; go on to the next screen anyway
				} finally {
					Intent intent = new Intent(ActDataDownLoad.this, ActSelectRunningEvent.class);
					intent.putExtra("LoginData", loginData);
					intent.putExtra("is_from_device_selection_screen", fromDeviceSelection);
					intent.putExtra("IS_DATA_DOWNLOAD_FAILED", dataDownloadFailed);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
					handlerThread.quit();
				}
			}
		});
	}

	/**
	 * Builds the image URL from the base image path, the stadium id and a folder chosen by type:
	 * department icons, 400x400 contact thumbnails or incident type icons; any other type adds
	 * nothing to the base path. Nothing happens without a network connection or when external
	 * storage isn't mounted; otherwise an ImageDownloadTask is queued on TaskExecutor's pool.
	 * Callers invoke it from worker threads inside their insert loops.
	 */
	private void downloadImage(String filename, String type) throws MalformedURLException {

		// *** Clear Old Cache
		AppUtils.clearCache(getApplicationContext());
		if (AppUtils.isNetworkConnected(this)) {
			String path = BASE_URL + getResources().getString(R.string.url_get_image);

			if (type.equals("department"))
				path = path + loginData.getStadium_id() + "/Common/Department/Images/" + filename;
			if (type.equals("contact"))
				path = path + loginData.getStadium_id() + "/AccountManager/UserImages/thumbs/400x400_" + filename;

			if (type.equals("incidentType"))
				path = path + loginData.getStadium_id() + "/Ims/IncidetType/Images/" + filename;

			// new URL throws MalformedURLException for a bad path. Callers catch it per item, so
			// one bad name doesn't stop the rest of their loop.
			URL url = new URL(path);

			String state = Environment.getExternalStorageState();
			if (state.equals(Environment.MEDIA_MOUNTED))
				TaskExecutor.getInstance().getThreadPool().execute(new ImageDownloadTask(getApplicationContext(), url, filename));

		}
	}

	@Override
	public void onBackPressed() {
		// Back navigation is disabled while the data downloads
	}

	/**
	 * Unregisters the network receiver under the same extra test that onCreate used to register
	 * it.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		CleanupHelper.cleanup();
		if (getIntent() != null && getIntent().getBooleanExtra("is_from_device_selection_screen", false))
			unregisterReceiver(networkReceiver);
	}
}
