/*
 * Uploads locally saved requests to the server as a timer job. Each run queries request rows with
 * is_sync='1' that are not drafts, turns each row into a string map and posts it with Volley. A
 * reply with Statuscode 1000 writes the server's request id and number back into the request and
 * request_media tables and clears is_sync. recordCount and syncedCount are shared with the Volley
 * callbacks. Each answered or skipped row raises syncedCount, and finishSync notifies the listener
 * and starts media uploading once the two counts meet.
 */
package com.zenrano.services;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.imsapp.AppController;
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

public class RequestSyncTask extends TimerTask {

	private String syncUrl;
	private Context context;
	private SyncListener listener;
	private AppController app = AppController.getInstance();
	/**
	 * Number of rows found by the current run; finishSync compares syncedCount against it.
	 */
	private int recordCount = 0;
	/**
	 * Counts rows whose POST got an answer, accepted or not, or a Volley error, and rows not sent
	 * while offline.
	 */
	private int syncedCount = 0;
	private PrefsStore session;

	public interface SyncListener {
		public void onSyncFinished();
		public void onSyncStarted();
	}

	public RequestSyncTask(Context context, SyncListener listener) {
		this.context = context;
		this.session = new PrefsStore(this.context);
		this.listener = listener;
		syncUrl = "https://api.sync-service.example" + this.context.getResources().getString(R.string.url_save_request);
	}

	@Override
	public void run() {
		syncPendingRequests();
	}

	private void syncPendingRequests() {
		try{
			Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery(
					"select * from request where is_sync='1' AND is_draft='0'", null);
			// The check on recordCount below is what keeps the do-while from reading an empty
			// cursor, since moveToFirst only moves when a row exists.
			cursor.moveToFirst();
			recordCount = cursor.getCount();
			// With three rows, onSyncStarted fires and three posts go out. finishSync runs after
			// each answer, but only the third answer, when syncedCount reaches 3, completes the
			// run.
			if (recordCount > 0) {
				listener.onSyncStarted();
				do {
					Map<String, String> params = new HashMap<String, String>();
					// A NULL or empty request_id, as for a row the server has not numbered yet, is
					// sent as an empty string. Any other value is read as an int and sent as
					// decimal text.
					if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("request_id")))) {
						params.put("request_id", cursor.getInt(cursor.getColumnIndex("request_id")) + "");
					}else{
						params.put("request_id", "");
					}
					params.put("request_number", cursor.getString(cursor.getColumnIndex("request_number")));
					params.put("account_id", cursor.getString(cursor.getColumnIndex("account_id")));
					params.put("device_id", session.getDeviceId());
					params.put("user_token", session.getAccessToken());
					// device_name is filled from the updated_by column.
					params.put("device_name", cursor.getString(cursor.getColumnIndex("updated_by")));
					params.put("request", cursor.getString(cursor.getColumnIndex("request")));
					params.put("facility_id", cursor.getString(cursor.getColumnIndex("facility_id")));
					params.put("event_id", cursor.getString(cursor.getColumnIndex("event_id")));
					params.put("location_id", cursor.getString(cursor.getColumnIndex("location_id")));
					params.put("section_id", cursor.getString(cursor.getColumnIndex("sectionId")));
					params.put("row", cursor.getString(cursor.getColumnIndex("row")));
					params.put("seat", cursor.getString(cursor.getColumnIndex("seat")));
					// A set value keeps its leading space. A null column is put as null, which the
					// empty-string loop below clears.
					params.put("requested_time", cursor.isNull(cursor.getColumnIndex("requested_time")) ? null : " " + cursor.getString(cursor.getColumnIndex("requested_time")));
					params.put("event_marker_id", cursor.isNull(cursor.getColumnIndex("event_marker_id")) ? null : " " + cursor.getString(cursor.getColumnIndex("event_marker_id")));
					params.put("status", cursor.getInt(cursor.getColumnIndex("status_id")) + "");
					params.put("for_whom", cursor.getString(cursor.getColumnIndex("for_whom")));
					params.put("phone_no", cursor.getString(cursor.getColumnIndex("phone_no")));
					params.put("department_assigned_id", cursor.getString(cursor.getColumnIndex("department_assigned_id")));
					// Concatenating with "" turns a NULL notes value into the text "null", which
					// the loop below then maps to an empty string. The same happens for
					// created_from.
					params.put("notes",  cursor.getString(cursor.getColumnIndex("notes")) + "");
					params.put("drop_off_location_id", cursor.getString(cursor.getColumnIndex("drop_off_location_id")));
					params.put("drop_off_section_id", cursor.getString(cursor.getColumnIndex("drop_off_section_id")));
					params.put("drop_off_row", cursor.getString(cursor.getColumnIndex("drop_off_row")));
					params.put("drop_off_seat", cursor.getString(cursor.getColumnIndex("drop_off_seat")));

					params.put("request_type", cursor.getString(cursor.getColumnIndex("request_type_id")));

					// deleted is taken from the strike column and sent as int text.
					params.put("deleted", cursor.getInt(cursor.getColumnIndex("strike")) + "");
					params.put("show_in_request_queue", cursor.getString(cursor.getColumnIndex("show_in_request_queue")));
					params.put("device_request_uniq_id", cursor.getString(cursor.getColumnIndex("device_request_uniq_id")));
					// updated_on takes the raw requested_time, without the leading space added to
					// the requested_time parameter above.
					params.put("updated_on", cursor.getString(cursor.getColumnIndex("requested_time")));
					params.put("created_on", cursor.getString(cursor.getColumnIndex("created_on")));
					params.put("createdby_id", cursor.getInt(cursor.getColumnIndex("createdby_id")) + "");
					params.put("created_from", cursor.getString(cursor.getColumnIndex("created_from")) + "");
					
					params.put("dispatched_time", cursor.getString(cursor.getColumnIndex("dispatched_time")));
					params.put("completed_time", cursor.getString(cursor.getColumnIndex("completed_time")));
					params.put("deleted_time", cursor.getString(cursor.getColumnIndex("deleted_time")));
					params.put("person_reporting", cursor.getString(cursor.getColumnIndex("person_reporting")));
					params.put("how_many", cursor.getString(cursor.getColumnIndex("how_many")));
					
					// Missing values are sent as empty strings
					for(Map.Entry<String, String> entry : params.entrySet()){
						// setValue changes the entry in place without altering the map's
						// structure, so editing the HashMap while iterating it does not throw.
						if(entry.getValue() == null || entry.getValue().equals("null")){
							entry.setValue("");
						}
					}
					// The local _id goes along so that the success broadcast can name the row that
					// changed.
					postRequest(params, cursor.getString(cursor.getColumnIndex("_id")));
				} while (cursor.moveToNext());
			} else {
				finishSync();
			}
			// The callbacks only use the map and the _id string copied out of the row, so the
			// cursor can be closed while posts are still pending.
			cursor.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		finally{
			// Pairs with openDatabase in the query above.
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Queues one POST for a row. Its success, error and offline paths each raise syncedCount once,
	 * then call finishSync.
	 */
	private void postRequest(final Map<String, String> params, final String dataId) {
		Logger2.warn("url", "Request iP;-" + syncUrl);
		NetworkStatusJsonRequest request = new NetworkStatusJsonRequest(Request.Method.POST, syncUrl, 
				params, 
				new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				Logger2.info("resonse", "response:-"+response.toString());
				try{
					// optInt returns 0 when Statuscode is absent, so such a reply takes the else
					// branch.
					if(response.optInt("Statuscode") == 1000){
						syncedCount++;
						// Local rows are updated before the broadcast, so receivers read the new
						// values.
						updateLocalRecords(response);
						context.sendBroadcast(new Intent("com.action.iss247.UNSYNC_REQUEST_UPDATED").putExtra("DATA_ID", dataId));
						finishSync();
					}else{
						// A rejected row keeps is_sync='1', so the query picks it up again on the
						// next run. It still counts here so this run can finish.
						syncedCount++;
						finishSync();
					}
				}catch(Exception e){
					e.printStackTrace();
					// finishSync still runs, so a throw after the count was raised can still close
					// the run.
					finishSync();
				}
			}
		}, 
		new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				syncedCount++;
				finishSync();
			}
		});
		request.setContext(context);
		// When offline the request is never queued; the row still counts as answered.
		if(AppUtils.isNetworkConnected(context)) {
			RequestQueues.getRequestQueue(context).add(request);
		} else {
			syncedCount++;
			finishSync();
		}
	}


	private void updateLocalRecords(final JSONObject response) {
		try{
			final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			String deviceRequestUniqueId = response.optString("DeviceRequestUniqueId");
			String requestID = response.optString("RequestId");
			// The number is zero-padded to four digits: 42 becomes "0042", 12345 stays "12345",
			// and a missing req_no becomes "0000".
			String requestNumber = String.format("%04d", response.optLong("req_no"));
			ContentValues values = new ContentValues();
			
			values.put("request_id", requestID);
			values.put("request_number", requestNumber);
			// Clearing is_sync drops the row from the next run's query.
			values.put("is_sync", 0);
			// Rows are matched by device_request_uniq_id when the reply has one. Otherwise they
			// are matched by request_id. optString returns "" when a key is absent.
			if(TextUtils.isEmpty(deviceRequestUniqueId)){
				db.update("request", values, "request_id=?", new String[] { requestID });
			}else{
				db.update("request", values, "device_request_uniq_id=?", new String[] { deviceRequestUniqueId });
			}
			
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("incident_updated"));

			ContentValues updatedMediaValues = new ContentValues();
			updatedMediaValues.put("request_id", response.optString("RequestId"));
			// request_media gets req_no unpadded, so 42 is stored as "42" here but as "0042" in
			// the request table.
			updatedMediaValues.put("request_no", response.optString("req_no"));
			if(!TextUtils.isEmpty(response.optString("DeviceRequestUniqueId"))){
				db.update("request_media", updatedMediaValues, "request_device_unique_id=?", new String[] { response.optString("DeviceRequestUniqueId") });
			}else{
				db.update("request_media", updatedMediaValues, "request_id=?", new String[] { response.optString("RequestId") });
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		finally{
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	private void finishSync() {
		if (syncedCount == recordCount) {
			// Both counts are reset so the next run starts from zero.
			syncedCount = 0;
			recordCount = 0;
			listener.onSyncFinished();
			Intent intent = new Intent();
			// Media uploading starts only after every request row of the run is handled, and also
			// when no rows were found.
			intent.setAction("com.iss.action.START_REQUEST_MEDIA_UPLOADING");
			context.sendBroadcast(intent);
		}
	}
}
