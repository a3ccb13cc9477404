/*
 * Sends this device's push registration to the server as a timer job. Each run reads the stadium
 * id, device id and registration id from PrefsStore, adds the Android id, and posts them to the
 * server with Volley. The values are read fresh on every run, so a registration id stored between
 * runs goes out on the next one. The owner of the Timer decides when and how often this runs.
 */
package com.zenrano.services;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenrano.imsapp.R;
import com.zenrano.net.NetworkStatusJsonRequest;
import com.zenrano.net.RequestQueues;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.util.AppUtils;
import com.zenrano.util.Logger2;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONObject;

public class DeviceTokenUpdateTask extends TimerTask {

	private Context context;
	
	private PrefsStore session;
	
	public DeviceTokenUpdateTask(Context context){
		this.context = context;
		// The store is created once, but its getters are called again on each run.
		session = new PrefsStore(this.context);
	}

	
	@Override
	public void run() {
		sendDeviceToken();
	}
	
	private void sendDeviceToken() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("stadium_id", session.getStadiumId());
		params.put("device_server_id", session.getDeviceId());
		params.put("device_token", session.getFcmRegistrationId());
		params.put("udid", AppUtils.getAndroidId(this.context));
		// EndpointArn is sent only when a value is stored; otherwise the key is left out entirely
		// rather than sent empty.
		if(session.getAmazonEndpointArnId() != null){
			params.put("EndpointArn", session.getAmazonEndpointArnId());
		}
		
		String url = "https://api.sync-service.example" + this.context.getResources().getString(R.string.url_update_device_token);
		Logger2.warn("COMMUNICATOR", "Update Device Token Url : " + url + params.toString());
		NetworkStatusJsonRequest request = new NetworkStatusJsonRequest(Request.Method.POST, url, 
				params, 
				new Response.Listener<JSONObject>() {

			// Neither the reply nor an error changes any state here.
			@Override
			public void onResponse(JSONObject response) {
			}
		}, 
		new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
		request.setContext(this.context);
		RequestQueues.getRequestQueue(this.context).add(request);
	}
}
