/*
 * Polls the server for the current event's requests while the device is online, pages through the
 * results, and hands every response to SyncDataWriter for storage. run sets syncMode from the
 * stored last-updated date: 0 when none is stored, 1 otherwise. Every response handler reads that
 * field, including those for later pages. fetchRequests posts the session identifiers and the
 * device locations, and adds last_updated_date or req_max_id only when non-empty. A response that
 * flags more data triggers the next page, while a final response may raise a local broadcast or
 * open a device-reset screen.
 */
package com.zenrano.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenrano.activities.ActDeviceResetAlert;
import com.zenrano.database2.SyncDataWriter;
import com.zenrano.imsapp.MyApplication;
import com.zenrano.imsapp.R;
import com.zenrano.net.NetworkStatusJsonRequest;
import com.zenrano.net.RequestQueues;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.util.AppUtils;
import com.zenrano.util.Logger2;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestPollTask extends TimerTask {
  
	private PrefsStore session;
    private Context context;
    /**
     * Passed to saveRequests for every page of a poll, and it also gates the new-request
     * broadcast.
     */
    private int syncMode = 1;
  
    private LocalBroadcastManager broadcastManager;

 public RequestPollTask(Context context) {
   this.context=context;
   session =new PrefsStore(context);
   broadcastManager = LocalBroadcastManager.getInstance(context);
 }

    @Override
    public void run() {
        // When offline, the poll does nothing and produces no callback.
        if(AppUtils.isNetworkConnected(context)){
			String lastUpdatedDate = AppUtils.getRequestLastUpdated(session.getEventId(),session);
			if(TextUtils.isEmpty(lastUpdatedDate)){
				syncMode = 0;
			}else{
				syncMode = 1;
			}
			// The first page is requested without a req_max_id.
			fetchRequests(lastUpdatedDate,"");
		}
    }

	  
	  private void fetchRequests(String lastUpdatedDate, String reqMaxId) {
			Map<String, String> mapParams = new HashMap<String, String>();
			mapParams.put("stadium_id", session.getStadiumId());
			mapParams.put("access_token", session.getAccessToken());
			mapParams.put("event_id", session.getEventId());
			mapParams.put("device_id", session.getDeviceId());
			mapParams.put("location_array",AppUtils.getDeviceLocationsJson(session));

			if (!TextUtils.isEmpty(lastUpdatedDate)) {
				mapParams.put("last_updated_date",lastUpdatedDate);
			}
			if (!TextUtils.isEmpty(reqMaxId)) {
				mapParams.put("req_max_id", reqMaxId);
			}

			String url = "https://api.incidents.example"+ context.getResources().getString(R.string.url_get_requests);
			NetworkStatusJsonRequest jsonRequest = new NetworkStatusJsonRequest(
					Request.Method.POST, url, mapParams,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							try {
								JSONArray busineessAllJAry = response
										.optJSONArray("body");
								int length;
								// A missing or non-array body gives length 0, which blocks both
								// paging and the new-request broadcast.
								if (busineessAllJAry instanceof JSONArray) {
									length = busineessAllJAry.length();
								} else {
									length = 0;
								}
								// More data is signalled by is_synv_again equal to "YES" in exact
								// case. The next page starts from the id of the last body element
								// and carries no last_updated_date; e.g. a last id of 350 gives
								// req_max_id=350. An empty body requests no further page.
								if (response.optInt("statuscode") == 1000
										&& response.optString("is_synv_again")
												.equals("YES")) {
									if (length > 0) {
										fetchRequests("",
												busineessAllJAry.optJSONObject(
														length - 1).optString(
														"id"));
									}
								} else if (syncMode == 1
										&& response.optInt("statuscode") == 1000
										&& response
												.optString("is_synv_again")
												.equalsIgnoreCase("NO")
										&& length > 0) {
									// Only polls with syncMode 1 whose final page is non-empty
									// announce new requests; here "NO" is compared without regard
									// to case.
									Intent intent = new Intent();
									intent.setAction("NEW_REQUEST_RECEVIED");
									broadcastManager.sendBroadcast(intent);
								} else if (response.optInt("statuscode") == 1043
										&& MyApplication.isAppInForeground) {
									// Status 1043 opens the reset alert only while the app is in
									// the foreground; FLAG_ACTIVITY_NEW_TASK is needed when the
									// context is not an activity.
									Intent intentDeviceReset = new Intent(context, ActDeviceResetAlert.class);
									intentDeviceReset.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									context.startActivity(intentDeviceReset);
								}
								// Every response is saved whatever its status, each page included,
								// using the syncMode value current at that moment.
								new SyncDataWriter(context).saveRequests(
										response, syncMode, false);

							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// Failures are only logged, and the page is not retried.
							Logger2.debug("request", error.toString());

						}
					});
			jsonRequest.setContext(context);
			// The request runs asynchronously on the shared queue, so run returns before any
			// response arrives.
			RequestQueues.getRequestQueue(context).add(jsonRequest);
		}
  

}
