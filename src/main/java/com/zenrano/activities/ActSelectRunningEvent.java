/*
 * Lets a logged-in user pick one running event from a server-supplied list and, on save, stores it
 * in the session and moves on to a dashboard. onCreate starts loadEvents, which fills the shared
 * events list and the single-choice adapter; tapping a row copies that event's fields into the
 * activity's fields. Saving needs a network connection: it writes the choice into userSession,
 * moves placeholder messages to the event, then requests event markers. Whatever that request
 * returns, checkTimezone runs, and only a valid timezone reaches openDashboard. Network outcomes
 * are broadcast locally as "netWorkStatusChange" with an IS_REACHABLE flag.
 */
package com.zenrano.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zenrano.adapters.SingleChoiceAdapter;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.database2.SyncDataWriter;
import com.zenrano.entity.Entity;
import com.zenrano.entity.EventsRunningEntity;
import com.zenrano.entity.LoginDataEntity;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.helpers.AppHelper;
import com.zenrano.imsapp.R;
import com.zenrano.items.LoadingDialog;
import com.zenrano.items.MessageDialog;
import com.zenrano.net.NetworkStatusJsonRequest;
import com.zenrano.net.RequestQueues;
import com.zenrano.sync.RetryableTask;
import com.zenrano.util.AppUtils;
import com.zenrano.util.Logger2;
import com.zenrano.util.TaskExecutor;
import com.zenrano.util.TimeZoneChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActSelectRunningEvent extends BaseActivity implements
		SearchView.OnQueryTextListener, AdapterView.OnItemClickListener {

	/**
	 * Assigned in onCreateOptionsMenu. It is disabled while markers are fetched, and re-enabled
	 * when a dashboard opens or the timezone check fails.
	 */
	private MenuItem saveMenuItem;
	private ListView eventList;
	private SingleChoiceAdapter eventAdapter;
	private TextView noEventText;

	private LoginDataEntity loginData;
	/**
	 * Set to true by the first row tap and never reset. Until then saveSelection only shows a
	 * prompt.
	 */
	private boolean eventSelected = false;
	/**
	 * Copied from the tapped entity in onItemClick and written into userSession by saveSelection.
	 */
	private String eventId, eventName, facilityId, eventType, systemMode;

	private SearchView searchView;

	/**
	 * The full list of loaded events. The adapter filters its own copy, and collapsing the search
	 * view hands this list back to the adapter.
	 */
	private ArrayList<Entity> events = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_selection);
		initViews();
		// Must be built before loadEvents. It supplies the stadium id, access token, device server
		// id and facility used by both network requests.
		loginData = new LoginDataEntity(userSession.getUserName());
		loadEvents(ActSelectRunningEvent.this);
		if (getIntent() != null) {
			boolean isFromDeviceSelectionScreen = getIntent().getBooleanExtra("is_from_device_selection_screen", false);
			// onDestroy reads the same extra to decide whether to unregister, so registration and
			// unregistration stay paired.
			if (isFromDeviceSelectionScreen) {
				//register network broadcast receiver
				IntentFilter filter = new IntentFilter();
				filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
				filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
				registerReceiver(networkReceiver, filter);
			}
		}
	}

	private void initViews() {
		eventList = (ListView) findViewById(R.id.lstEventSelection);
		eventAdapter = new SingleChoiceAdapter(ActSelectRunningEvent.this);
		eventList.setAdapter(eventAdapter);
		noEventText = (TextView) findViewById(R.id.txtNoEventFound);
		String title = getResources().getString(R.string.act_title_select_event);
		setScreenTitle(title);
		eventList.setOnItemClickListener(this);
	}

	private void saveSelection() {
		// Result 100 is set even when nothing is selected. A failed marker request later replaces
		// it with 150.
		setResult(100);
		if (eventSelected) {
			userSession.setEventType(eventType);
			userSession.setLoginDone(true);
			userSession.setEventName(eventName);
			userSession.setFacilityId(facilityId);
			userSession.setEventSystemMode(systemMode);
			// Runs before the session event id is updated; it reads the eventId field, not the
			// session.
			clearMessages();
			// Only a different event marks a change and resets sync progress. For example, a
			// session on event "12" that saves "12" again keeps its progress.
			if (!userSession.getEventId().equals(eventId)) {
				userSession.setEventId(eventId);
				userSession.setEventChange(true);
				userSession.setSyncProgress(0);
			}
			fetchEventMarkers();
		} else {
			AppUtils.postItem(ActSelectRunningEvent.this, getString(R.string.app_name), getString(R.string.select_running_event));
		}
	}

	// Moves messages stored under the placeholder event id "007" to the selected event
	private void clearMessages() {
		try {
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			ContentValues values = new ContentValues();
			values.put("event_id", eventId);
			// Every message row whose event_id is "007" takes the selected event id. Errors are
			// printed, and finally always closes the database so each open is matched by a close.
			db.update("messages",
					values, "event_id=\"007\"", null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	private void fetchEventMarkers() {
		// Disabled so a second tap cannot start another fetch while this one is pending.
		saveMenuItem.setEnabled(false);
		final LoadingDialog loadingDialog = new LoadingDialog(
				ActSelectRunningEvent.this, getResources().getString(R.string.get_markers));
		// event_ids comes from the session, which saveSelection has already updated. Only spaces
		// are escaped, at the request constructor below.
		String url = "https://api.backend.example"
				+ getResources().getString(
				R.string.url_download_event_marker)
				+ "stadium_id="
				+ loginData.getStadium_id() + "&access_token="
				+ loginData.getAccess_token() + "&device_id="
				+ loginData.getDevice_server_id() + "&event_ids="
				+ userSession.getEventId() + "&facility_id="
				+ userSession.getFacilityId()
				+ "&event_mode=" + userSession.getEventTaskMode();
		Logger2.info("test", "Event marker url:-" + getResources().getString(R.string.url_download_event_marker));
		JsonObjectRequest eventMarkerRequest = new JsonObjectRequest(url.replace(" ", "%20"),
				null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(final JSONObject response) {
						markReachable();
						try {
							Logger2.debug("test", "Event marker response:-" + response.toString());
							loadingDialog.dismissSafely();
							// getString throws if the key is absent. That is caught, and
							// checkTimezone still runs afterwards.
							String statusCode = response.getString("statuscode");
							// Markers are saved only when statuscode is "1000". Any other code
							// goes straight to the timezone check without saving.
							if (statusCode.equals("1000")) {
								// The markers are written off the callback thread. checkTimezone
								// does not wait for this thread, so a dashboard can open before
								// the write finishes.
								new Thread(new Runnable() {
									@Override
									public void run() {
										new SyncDataWriter(ActSelectRunningEvent.this).saveEventMarkers(response);
										AppUtils.clearCache(getApplicationContext());
									}
								}).start();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						checkTimezone();
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Logger2.info("test", "Event marker error response:-" + volleyError.toString());
				loadingDialog.dismissSafely();
				// A failed marker download still continues to the timezone check, so it does not
				// block navigation; the caller only sees result 150.
				ActSelectRunningEvent.this.setResult(150);
				checkTimezone();
				// Only NoConnectionError marks the app unreachable. Any other error (timeout,
				// server error) is treated as reachable.
				if (volleyError instanceof NoConnectionError) {
					// mark app as not reachable
					AppUtils.enabled = false;
					Intent i = new Intent("netWorkStatusChange");
					i.putExtra("IS_REACHABLE", false);
					android.support.v4.content.LocalBroadcastManager.getInstance(ActSelectRunningEvent.this).sendBroadcast(i);
				} else {
					markReachable();
				}
			}
		});
		// Sync start and end times are cleared before the request is queued, whatever its outcome.
		userSession.setSyncStartTime("");
		userSession.setSyncEndTime("");
		RequestQueues.getRequestQueue(ActSelectRunningEvent.this).add(eventMarkerRequest);
	}

	/**
	 * Sets the shared AppUtils.enabled flag and tells local listeners the server answered.
	 */
	private void markReachable() {
		AppUtils.enabled = true;
		Intent i = new Intent("netWorkStatusChange");
		i.putExtra("IS_REACHABLE", true);
		android.support.v4.content.LocalBroadcastManager.getInstance(ActSelectRunningEvent.this).sendBroadcast(i);
	}

	private void openDashboard() {
		// A ready app goes to the tablet dashboard, otherwise to the admin dashboard. Both forward
		// IS_DATA_DOWNLOAD_FAILED from the incoming intent, defaulting to false.
		boolean isAppReady = AppHelper.isAppReady(ActSelectRunningEvent.this);
		if (isAppReady) {
			Intent i = new Intent(ActSelectRunningEvent.this, ActTabletDashboard.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("IS_DATA_DOWNLOAD_FAILED", getIntent().getBooleanExtra("IS_DATA_DOWNLOAD_FAILED", false));
			startActivity(i);
			finish();
			saveMenuItem.setEnabled(true);
		} else {
			Intent i = new Intent(ActSelectRunningEvent.this, ActAdminDashBoard.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("IS_DATA_DOWNLOAD_FAILED", getIntent().getBooleanExtra("IS_DATA_DOWNLOAD_FAILED", false));
			startActivity(i);
			finish();
			saveMenuItem.setEnabled(true);
		}
	}

	private void loadEvents(final Context context) {
		new Object();
		final LoadingDialog loadingDialog = new LoadingDialog(
				ActSelectRunningEvent.this, getResources().getString(R.string.loading_event_please_wait));
		// The task only builds and queues a Volley request. Volley delivers its callbacks on the
		// main thread, which is why they can touch views and dialogs directly.
		RetryableTask task = new RetryableTask() {
			@Override
			public void run() {
				String url = "https://api.backend.example"
						+ getString(R.string.url_get_events);
				Map<String, String> params = new HashMap<>();
				params.put("stadium_id", loginData.getStadium_id());
				params.put("access_token",
						loginData.getAccess_token());
				params.put("device_id",
						loginData.getDevice_server_id());
				params.put("facility",
						loginData.getFacility());
				Logger2.info("test", "event response ip:-" + url);
				NetworkStatusJsonRequest request = new NetworkStatusJsonRequest(
						Request.Method.POST, url, params,
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject jsonResponse) {
								loadingDialog.dismissSafely();
								try {
									markReachable();
									Logger2.info("test", "event response:-" + jsonResponse.toString());
									String statuscode = jsonResponse.optString("statuscode");
									String errormessage = jsonResponse.optString("errormessage");
									// Each body element becomes an entity with selected set to
									// false. optString yields "" for missing fields, so an element
									// without "id" still produces a row.
									if (statuscode.equals("1000")) {
										JSONArray body = jsonResponse.getJSONArray("body");
										for (int i = 0; i < body.length(); i++) {
											JSONObject object = body.getJSONObject(i);
											EventsRunningEntity ent = new EventsRunningEntity();
											ent.setEvent_id(object
													.optString("id"));
											ent.setEvent_name(object
													.optString("event_name"));
											ent.setFacility_id(object
													.optString("facility_id"));
											ent.setEvent_status(object
													.optString("event_status"));
											ent.setEvent_type(object
													.optString("event_type"));
											ent.setEvent_date(object
													.optString("event_date"));
											ent.setSystem_mode(object
													.optString("system_mode"));
											ent.setDeleted(object
													.optString("deleted"));
											ent.setLast_updated_on(object
													.optString("last_updated_on"));
											ent.setSelected(false);
											events.add(ent);
										}
										// Now add items to adapter
										eventAdapter
												.setItems(events);
										AppUtils.clearCache(ActSelectRunningEvent.this);
									} else {
										AppUtils.postItem(ActSelectRunningEvent.this, getString(R.string.app_name), errormessage);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// Checked after success, error status and JSON failure alike. With
								// no events loaded, the list is hidden and the no-event text
								// shown.
								if (events.size() == 0) {
									eventList.setVisibility(View.GONE);
									noEventText.setVisibility(View.VISIBLE);
								}
							}
						}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						loadingDialog.dismissSafely();
						// The dialog's positive button calls loadEvents again; negative closes the
						// activity.
						showDownloadError();
						if (volleyError instanceof NoConnectionError) {
							// mark app as not reachable
							AppUtils.enabled = false;
							Intent i = new Intent("netWorkStatusChange");
							i.putExtra("IS_REACHABLE", false);
							android.support.v4.content.LocalBroadcastManager.getInstance(ActSelectRunningEvent.this).sendBroadcast(i);
						} else {
							markReachable();
						}
					}
				});
				request.setPriority(Request.Priority.HIGH);
				// 8000 ms timeout, 3 retries, backoff multiplier 1.0. With that multiplier every
				// attempt keeps the 8000 ms timeout.
				request.setRetryPolicy(new DefaultRetryPolicy(
						8000, 3, 1.0F));
				RequestQueues.getRequestQueue(context).add(
						request);
			}

			@Override
			public int getRetryCount() {
				return 10;
			}
		};
		TaskExecutor.getInstance().getThreadPool().execute(task);
		TaskExecutor.getInstance().interruptRunning();
	}

	private void showDownloadError() {
		new MessageDialog(ActSelectRunningEvent.this, getResources().getString(R.string.msg_error_while_downloading), new MessageDialog.MessageListener() {
			@Override
			public void onPositive(Dialog dialog) {
				loadEvents(ActSelectRunningEvent.this);
			}

			@Override
			public void onNegative() {
				finish();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		eventSelected = true;
		// Position refers to the adapter's current, possibly filtered, items. Selection is then
		// matched by key, so the flag lands on the same event in the full list.
		EventsRunningEntity entity = (EventsRunningEntity) eventAdapter.getItem(position);
		eventId = entity.getEvent_id();
		eventName = entity.getEvent_name();
		facilityId = entity.getFacility_id();
		eventType = entity.getEvent_type();
		systemMode = entity.getSystem_mode();
		// Every entity whose key equals eventId is flagged, and all others are cleared, so a
		// filtered view and the full list agree.
		for (int i = 0; i < events.size(); i++) {
			if (events.get(i).getKey().equals(eventId)) {
				events.get(i).setSelected(true);
			} else {
				events.get(i).setSelected(false);
			}
		}
		eventAdapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		try {
			// super.onBackPressed has already run. A null extras bundle throws and is only
			// printed; a call_from_dash value of 1 just finishes, anything else logs out and opens
			// login.
			int dashReq = getIntent().getExtras().getInt("call_from_dash");
			if (dashReq == 1) {
				finish();
			} else {
				receiverRegistry.sendBroadcast(new Intent("COM.ISS247.LOGOUT"));
				startActivity(new Intent(this, ActLogin.class));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.event_select_options_menu, menu);
		saveMenuItem = menu.findItem(R.id.menu_save_event);
		MenuItem searchItem = menu.findItem(R.id.menu_search_event);
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setQueryHint(getResources().getString(
				R.string.search_event));
		searchView.setOnQueryTextListener(this);
		MenuItemCompat.setOnActionExpandListener(searchItem,
				new MenuItemCompat.OnActionExpandListener() {
					@Override
					public boolean onMenuItemActionExpand(MenuItem item) {
						searchView.requestFocus();
						return true;
					}

					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {
						searchView.clearFocus();
						// Clearing the query with submit triggers onQueryTextSubmit with "", and
						// the full events list is restored.
						searchView.setQuery("", true);
						eventAdapter.setItems(events);
						return true;
					}
				});
		return true;
	}

	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Forwards system connectivity changes as a local "netWorkStatusChange" without an
			// IS_REACHABLE extra.
			receiverRegistry.sendBroadcast(new Intent("netWorkStatusChange"));
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		CleanupHelper.cleanup();
		if (getIntent() != null) {
			boolean isFromDeviceSelectionScreen = getIntent().getBooleanExtra("is_from_device_selection_screen", false);
			if (isFromDeviceSelectionScreen) {
				unregisterReceiver(networkReceiver);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case R.id.menu_exit_event_select:
				receiverRegistry.sendBroadcast(new Intent("COM.ISS247.LOGOUT"));
				startActivity(new Intent(this, ActLogin.class));
				finish();
				break;
			case R.id.menu_save_event:
				// Saving needs a connection because it ends in the marker request; offline, only a
				// toast is shown.
				if (AppUtils.isNetworkConnected(ActSelectRunningEvent.this)) {
					saveSelection();
				} else {
					Toast.makeText(ActSelectRunningEvent.this, getString(R.string.connection_error_internet), Toast.LENGTH_SHORT).show();
				}
				break;

			case android.R.id.home:
				try {
					// Mirrors back navigation with a default of 0. Any exception falls back to
					// logging out, opening login and finishing.
					int dashReq = getIntent().getExtras().getInt("call_from_dash",
							0);
					if (dashReq == 1) {
						finish();
					} else {
						receiverRegistry.sendBroadcast(new Intent("COM.ISS247.LOGOUT"));
						startActivity(new Intent(this, ActLogin.class));
					}
				} catch (Exception e) {
					e.printStackTrace();
					receiverRegistry.sendBroadcast(new Intent("COM.ISS247.LOGOUT"));
					startActivity(new Intent(this, ActLogin.class));
					finish();
				}
		}
		// Returns false for every item, including the handled ones.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Submit and typing both filter the adapter, so results follow each keystroke.
		eventAdapter.getFilter().filter(query);
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		eventAdapter.getFilter().filter(newText);
		return true;
	}

	private void checkTimezone() {
		try {
			// On a valid timezone, session sync times get defaults and a dashboard opens. On
			// error, and only if not finishing, a dialog's yes button reruns this check, and save
			// is re-enabled.
			new TimeZoneChecker(this, new TimeZoneChecker.TimeZoneCallback() {
				@Override
				public void onTimeZoneValid() {
					ensureSessionDefaults();
					openDashboard();
				}

				@Override
				public void onTimeZoneError() {
					if (!isFinishing()) {
						new AlertDialog.Builder(ActSelectRunningEvent.this)
								.setTitle(getString(R.string.app_name))
								.setMessage(getResources().getString(R.string.failed_to_check_facility_timezone))
								.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										checkTimezone();
									}
								}).show();
						saveMenuItem.setEnabled(true);
					}
				}
			}).checkTimeZone();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void ensureSessionDefaults() {
		try {
			// Each sync time is set to the current time only when null, so existing values survive
			// a new event selection.
			if (userSession.getEventSyncTime() == null) {
				userSession.setEventSyncTime(AppUtils.currentDateTime());
			}
			if (userSession.getMarkerSyncTime() == null) {
				userSession.setMarkerSyncTime(AppUtils.currentDateTime());
			}
			if (userSession.getMessageSyncTime() == null) {
				userSession.setMessageSyncTime(AppUtils.currentDateTime());
			}
			if (userSession.getUserSyncTime() == null) {
				userSession.setUserSyncTime(AppUtils.currentDateTime());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
