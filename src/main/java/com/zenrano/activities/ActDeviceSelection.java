/*
 * Lets the current user pick a device from a server-provided list and register this handset
 * against it. onCreate builds login data from the stored user name, binds the list, requests the
 * devices and registers a connectivity receiver that onDestroy unregisters. Tapping a row copies
 * the device into loginData and marks it selected. The save menu item then posts the device status
 * and, on success, stores the returned token, facility list and permissions before opening the
 * data download screen. Refresh reloads the list and clears the selection; search filters the
 * adapter; home, exit and back broadcast a logout and return to the login screen.
 */
package com.zenrano.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenrano.adapters.SingleChoiceAdapter;
import com.zenrano.entity.DownloadEntity;
import com.zenrano.entity.Entity;
import com.zenrano.entity.LoginDataEntity;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.items.LoadingDialog;
import com.zenrano.sync.DeviceInfoTask;
import com.zenrano.net.NetworkStatusJsonRequest;
import com.zenrano.net.RequestQueues;
import com.zenrano.tasks.AppVersionUpdater;
import com.zenrano.util.AppUtils;
import com.zenrano.util.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActDeviceSelection extends BaseActivity implements
		SearchView.OnQueryTextListener,AdapterView.OnItemClickListener {
	private TextView emptyText;

	private LoginDataEntity loginData;

	private ListView deviceList;

	private SingleChoiceAdapter deviceAdapter;

	private SearchView searchView;

	/**
	 * Item id given to the refresh entry that onCreateOptionsMenu creates in code and that
	 * onOptionsItemSelected matches.
	 */
	private final int refreshMenuId = 10000;

	/**
	 * Set by any row tap and reset by refresh. saveSelectedDevice refuses to post while it is
	 * false.
	 */
	private boolean deviceSelected = false;
	/**
	 * Relays connectivity and Wi-Fi state changes as a local "netWorkStatusChange" broadcast
	 * through broadcastManager.
	 */
	private BroadcastReceiver mNetworkChangeBroadCastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			broadcastManager.sendBroadcast(new Intent("netWorkStatusChange"));
		}
	};
	/**
	 * The full list from the last load. It is handed to the adapter, and onItemClick updates the
	 * selection flags on its entries.
	 */
	private ArrayList<Entity> devices = new ArrayList<Entity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.freedevices);

		// Supplies the stadium id and device type for both requests, and collects the chosen
		// device and the server's reply before it is persisted.
		loginData = new LoginDataEntity(prefs.getUserName());

		initViews();
		loadDevices();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION);

		// Registered here and unregistered only in onDestroy, so the receiver stays active for the
		// activity's whole life.
		registerReceiver(mNetworkChangeBroadCastReceiver, intentFilter);
	}

	private void initViews() {

		setActionBarTitle(getString(R.string.act_title_device_selection));
		deviceList = (ListView) findViewById(R.id.listview);
		deviceAdapter = new SingleChoiceAdapter(this);
		deviceList.setAdapter(deviceAdapter);
		emptyText = (TextView) findViewById(R.id.txtNoDeviceFound);

		deviceList.setOnItemClickListener(this);
	}

	/**
	 * Fetches the device list and rebuilds the adapter from it. Both callbacks dismiss the loading
	 * dialog before touching views.
	 */
	private void loadDevices() {

		final LoadingDialog loadingDialog = new LoadingDialog(this,
                getResources().getString(R.string.loading_devices));

		String url = "";
		// Device mode 0 loads the free-device list, and any other mode loads the grab-and-go list.
		// saveSelectedDevice splits the sent status on the same mode.
		if (prefs.getDeviceMode() == 0)
			url = "https://api.facilityhub.example" + getResources().getString(R.string.url_get_free_devices);
		else
			url = "https://api.facilityhub.example" + getResources().getString(R.string.url_get_grabandgo_devices);

		Map<String, String> params = new HashMap<String, String>();
		params.put("stadium_id", loginData.getStadium_id());
		params.put("device_type", loginData.getDevice_type());

		// Clearing before the request removes the old rows and their selection flags, so a refresh
		// never shows stale entries while loading.
		devices.clear();
		deviceAdapter.notifyDataSetChanged();

		NetworkStatusJsonRequest request = new NetworkStatusJsonRequest(Request.Method.POST, url, params,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

						loadingDialog.dismissSafely();
						try {

							// optString yields empty strings for missing keys. Any code other than
							// "1000" then posts the server's errormessage and leaves the views as
							// they were.
							String statuscode = response.optString("statuscode");
							String errormessage = response
									.optString("errormessage");

							List<String> devicesList = new ArrayList<String>();
							if (statuscode.equals("1000")) {
								JSONArray bodyArray = response
										.getJSONArray("body");
								// Each body element must carry id, device_id, autoapproval_inc and
								// unique_identifier. getString throws on a missing key, which
								// lands in the catch and shows the empty text.
								for (int i = 0; i < bodyArray.length(); i++) {
									DownloadEntity device = new DownloadEntity();
									JSONObject object = bodyArray
											.getJSONObject(i);
									device.setId(object.getString("id"));
									device.setDevice_id(object
											.getString("device_id"));

									// The device_id value doubles as the name shown for the row.
									String displayname = device.getDevice_id();
									device.setAutoapprove_inc(object
											.getString("autoapproval_inc"));
									device.setUniqIdentifier(object
											.getString("unique_identifier"));
									devices.add(device);
									devicesList.add(displayname);
								}

								// An empty body hides the list and shows the empty text. The
								// adapter keeps its items, which were already cleared above.
								if (devices.size() == 0) {
									deviceList.setVisibility(View.GONE);
									emptyText.setVisibility(View.VISIBLE);
								} else {
									emptyText.setVisibility(View.GONE);
									deviceList.setVisibility(View.VISIBLE);
									deviceAdapter.setItems(devices);
								}
							} else
                                AppUtils.postItem(
										ActDeviceSelection.this,
										getResources().getString(R.string.app_name),
										errormessage);

						} catch (Exception e) {
							e.printStackTrace();
							deviceList.setVisibility(View.GONE);
							emptyText.setVisibility(View.VISIBLE);
						}
					}
				},

				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

						// A network or server error also shows the empty state, with no message.
						loadingDialog.dismissSafely();
						deviceList.setVisibility(View.GONE);
						emptyText.setVisibility(View.VISIBLE);
					}
				});

		request.setContext(this);
        RequestQueues.getRequestQueue(getApplicationContext()).add(request);
	}

	/**
	 * Posts the chosen device's status and, on success, finishes login for that device.
	 */
	private void saveSelectedDevice(final Context context) {

		if (deviceSelected) {
			final LoadingDialog loadingDialog = new LoadingDialog(this,
                    getString(R.string.msg_label_updating_device_status));

			String url = "https://api.facilityhub.example" + getResources().getString(R.string.url_update_device_status);

			String status;
			// Mode 0 sends "assigned", and any other mode sends "inuse", matching the list that
			// loadDevices requested.
			if (prefs.getDeviceMode() == 0)
				status = "assigned";
			else
				status = "inuse";

			Map<String, String> params = new HashMap<>();
			params.put("stadium_id", loginData.getStadium_id());
            params.put("udid", AppUtils.getAndroidId(ActDeviceSelection.this));
			params.put("device_server_id", loginData.getDevice_server_id());
			params.put("status", status);
			params.put("device_name", loginData.getDevice_name());
			params.put("device_type", "ANDROID");
			params.put("device_token", prefs.getFcmRegistrationId());
			// The endpoint parameter is sent only when a value is stored.
			if (prefs.getAmazonEndpointArnId() != null)
				params.put("EndpointArn", prefs.getAmazonEndpointArnId());

			NetworkStatusJsonRequest request = new NetworkStatusJsonRequest(Request.Method.POST,
					url, params, new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {

					loadingDialog.dismissSafely();

					try {
						// the response carries the access token, so only its status is logged
						Logger2.info("test", "DeviceSelection response:-"
								+ response.optString("statuscode"));

						String statuscode = response.optString("statuscode");
						String errormessage = response
								.optString("errormessage");

						// Success for this request is code "1033", unlike the "1000" used by the
						// device list.
						if (statuscode.equals("1033")) {
							JSONArray facilityArray = response
									.getJSONArray("facility");

							StringBuilder facility = new StringBuilder();
							for (int i = 0, size = facilityArray.length(); i < size; i++) {
								JSONObject objectInArray = facilityArray
										.getJSONObject(i);
								facility.append(objectInArray
										.optString("facility_id"));

								// isNull returns true past the end of the array, so commas fall
								// only between items. Facility ids 3 and 7 give "3,7", and one id
								// gives "3".
								if (!facilityArray.isNull(i + 1))
									facility.append(",");
							}
							loginData.setFacility(facility.toString());
							loginData.setAccess_token(response.optString("access_token"));
							prefs.setAccessToken((response.optString("access_token")));
							loginData.setUsername(prefs.getUserName());
							// optInt returns 0 for any missing permission flag, so an absent flag
							// reads as off.
							loginData.setDevice_can_create_incident(response.optInt("device_can_create_incident"));
							loginData.setDevice_can_create_request(response.optInt("device_can_create_request"));
							loginData.setDevice_auto_approve_request(response.optInt("device_auto_approve_request"));
							loginData.setCan_view_incident(response.optInt("device_can_view_incident"));
							loginData.setCan_view_request(response.optInt("device_can_view_request"));
							// Session data is cleared and loginData is written to the database
							// before the next screen starts, so that screen sees the new token and
							// facilities.
							prefs.setSessionData("");
							loginData.updateIntoDb();

							// Starts the version updater, then opens the download screen with
							// loginData and the device-selection flag. FLAG_ACTIVITY_CLEAR_TOP
							// removes activities above an existing instance of that screen.
							new AppVersionUpdater(context, loginData).execute();
							Intent intent = new Intent(ActDeviceSelection.this,ActDataDownLoad.class);
							intent.putExtra("LoginData", loginData);
							intent.putExtra("is_from_device_selection_screen",true);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							String deviceServerId = loginData.getDevice_server_id();
							// DeviceInfoTask runs at once on the new Timer's own thread. The timer
							// is not kept, so nothing cancels it.
							Timer timer = new Timer();
							DeviceInfoTask deviceInfoTask = new DeviceInfoTask(getApplicationContext(), deviceServerId);
							timer.schedule(deviceInfoTask,0);
							finish();
						} else
                            AppUtils.postItem(
									context,
									getResources().getString(R.string.app_name),
									errormessage);
					} catch (Exception e) {

						// Any exception here, such as a missing facility array, shows the generic
						// device-status message instead of the server's.
						AppUtils.postItem(context,
								getResources().getString(R.string.app_name), getResources().getString(R.string.device_status_not_updated));
						e.printStackTrace();
					}
				}
			},

					new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							// A network or server error only dismisses the loading dialog and
							// shows nothing to the user.
							loadingDialog.dismissSafely();
						}
					});

			request.setContext(this);
            RequestQueues.getRequestQueue(context).add(request);
		} else {
            // With no row tapped since the last load, saving shows the select-device error and
            // sends nothing.
            AppUtils.postItem(context, getResources()
                    .getString(R.string.app_name), getResources()
                    .getString(R.string.select_device_error));
		}
	}

	/**
	 * position indexes the adapter's current, possibly filtered, items. The chosen device's id,
	 * device_id and auto-approve value go into loginData. Then every entry in devices whose key
	 * equals the chosen id is marked selected and all others are cleared, so repeated taps leave a
	 * single choice.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
		deviceSelected = true;
		final DownloadEntity device = (DownloadEntity) deviceAdapter
				.getItem(position);

		loginData.setDevice_server_id(device.getId());
		loginData.setDevice_name(device.getDevice_id());
		loginData.setDevice_auto_approve(device.getAutoapprove_inc());

		for (int i = 0; i < devices.size(); i++) {
			if (devices.get(i).getKey().equals(device.getId())) {
				devices.get(i).setSelected(true);
			} else
				devices.get(i).setSelected(false);
		}

		deviceAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.event_select_options_menu, menu);
		final MenuItem searchItem = menu.findItem(R.id.menu_search_event);
		// The refresh entry is added in code under refreshMenuId and always shown as an action.
		MenuItem refershItem = menu
                .add(0, refreshMenuId, 0, getResources().getString(R.string.refreshing_daily_task));
        refershItem.setIcon(R.drawable.ic_action_replay);
        MenuItemCompat.setShowAsAction(refershItem,
				MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setQueryHint(getResources().getString(
                R.string.search_devices));
		searchView.setOnQueryTextListener(ActDeviceSelection.this);

		MenuItemCompat.setOnActionExpandListener(searchItem,
				new MenuItemCompat.OnActionExpandListener() {
					@Override
					public boolean onMenuItemActionExpand(MenuItem item) {
						searchView.requestFocus();
						return true;
					}

					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {
						// setQuery with submit true runs onQueryTextSubmit with empty text, then
						// the adapter is reset to the full device list.
						searchView.clearFocus();
						searchView.setQuery("", true);
                        if (devices != null)
                            deviceAdapter.setItems(devices);
						return true;
					}
				});

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home and exit both log out the same way. Refresh reloads the list and clears the
		// selection so an old choice cannot be saved.
		switch (item.getItemId()) {
            case android.R.id.home:
                broadcastManager.sendBroadcast(new Intent("COM.ISS247.LOGOUT"));
                startActivity(new Intent(this, ActLogin.class));
                finish();
                break;
            case R.id.menu_save_event:
                saveSelectedDevice(this);
                break;
            case R.id.menu_exit_event_select:
                broadcastManager.sendBroadcast(new Intent("COM.ISS247.LOGOUT"));
                startActivity(new Intent(this, ActLogin.class));
                finish();
                break;
            case refreshMenuId:
                loadDevices();
                deviceSelected = false;
                break;
        }

        // Returning false for every item lets the framework continue its default handling.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submit and typing both filter the adapter immediately with the current text.
        deviceAdapter.getFilter().filter(query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        deviceAdapter.getFilter().filter(newText);
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back follows the same logout path as home and exit after the default back handling.
        broadcastManager.sendBroadcast(new Intent("COM.ISS247.LOGOUT"));
        startActivity(new Intent(this, ActLogin.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CleanupHelper.cleanup();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(mNetworkChangeBroadCastReceiver);

    }
}
