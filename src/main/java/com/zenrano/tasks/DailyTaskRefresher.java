/*
 * Asks the server to refresh one daily task and reports the outcome through RefreshCallback.
 * Constructing an instance starts the work at once: startRefresh prepares a loading dialog and
 * queues a POST built from session credentials and the task id. On statuscode 1000 the returned
 * tasks are saved via SyncDataWriter and the task's local row id is looked up. Every path,
 * including network errors and exceptions, ends in onRequestFinished, which hides the dialog and
 * calls onSuccess with that row id or onFailure. The success and rowId fields carry state from the
 * listeners to that final report.
 */
package com.zenrano.tasks;

import android.content.Context;
import android.database.Cursor;
import android.view.ContextThemeWrapper;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.database2.SyncDataWriter;
import com.zenrano.imsapp.R;
import com.zenrano.items.LoadingDialog;
import com.zenrano.net.NetworkStatusJsonRequest;
import com.zenrano.net.RequestQueues;
import com.zenrano.prefs.PrefsStore;

import java.util.HashMap;

import org.json.JSONObject;

public class DailyTaskRefresher {
    private Context context;
    private PrefsStore session;
    private LoadingDialog progressDialog;
    private boolean success = false;
    private long taskId = 0;
    /**
     * Stays 0 when no daily_task row matches, so onSuccess can receive 0.
     */
    private long rowId;
    private String refreshUrl = "";
    private RefreshCallback callback;

    /**
     * Receives the result of the refresh request
     */
    public interface RefreshCallback {
        void onSuccess(long rowId);

        void onFailure();
    }

    public DailyTaskRefresher(Context context, long taskId, RefreshCallback callback) {
        this.context = context;
        session = new PrefsStore(this.context);
        this.taskId = taskId;
        this.callback = callback;
        //server url followed by the path of the refresh endpoint
        refreshUrl = "https://api.server.example" + this.context.getResources().getString(R.string.url_refresh_daily_task);
        // The request starts from the constructor, so the callback must be assigned before
        // startRefresh runs, as it is here.
        startRefresh();
    }

    private void startRefresh() {
        showProgress();
        try {

            //POST the refresh request; the error listener reports requests that failed
            NetworkStatusJsonRequest request = new NetworkStatusJsonRequest(Request.Method.POST, refreshUrl, buildParams(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    try {

                        //a statuscode of 1000 marks a successful refresh
                        if (response.getString("statuscode").equalsIgnoreCase("1000")) {
                            success = true;
                            //save the refreshed tasks to db when the body is not empty
                            if (response.optJSONArray("body").length() > 0) {
                                new SyncDataWriter(context).saveDailyTasks(response, 0);
                            }
                            // Runs after the save so that a row written by it can be found.
                            saveTaskRowId();
                        }

                        //report the result to the callback
                        onRequestFinished();

                    } catch (Exception e) {
                        e.printStackTrace();
                        success = false;
                        onRequestFinished();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    success = false;
                    onRequestFinished();
                }
            });
            RequestQueues.getRequestQueue(context).add(request);
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
            onRequestFinished();
        }
    }

    /**
     * method to report errors or success to the callback instance that was passed to the constructor
     */
    private void onRequestFinished() {
        // Exceptions thrown by the callback are caught and only printed.
        try {
            hideProgress();
            if (success) {
                callback.onSuccess(rowId);
            } else {
                callback.onFailure();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * @return The params required for sending the refresh request
     */
    private HashMap<String, String> buildParams() {
        HashMap<String, String> map = new HashMap<>();
        map.put("stadium_id", session.getStadiumId());
        map.put("device_id", session.getDeviceId());
        map.put("access_token", session.getAccessToken());
        map.put("task_id", taskId + "");
        return map;
    }

    private void saveTaskRowId() {
        try {
            // Fetches the local _id for the task; only the first matching row is read.
            Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery("select _id from daily_task where task_id=" + taskId, null);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                rowId = cursor.getLong(cursor.getColumnIndex("_id"));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // closeDatabase runs even on error, pairing with the openDatabase call above.
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    private void showProgress() {
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, R.style.Theme_AppCompat_Light_DarkActionBar);
        progressDialog = new LoadingDialog(contextThemeWrapper, context.getResources().getString(R.string.refreshing_daily_task));
    }

    private void hideProgress() {
        // Guarded so that finishing without a visible dialog does nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
