package com.zenrano.config;

import android.content.Context;
import android.content.Intent;

import com.zenrano.imsapp.MyApplication;

/**
 * Asks the running upload service to send everything still unsynced: incident media and
 * signatures, request media and attachments, and event and daily task media.
 */
public class SyncManager {

	private static final String[] UPLOAD_ACTIONS = {
			"com.iss.admin.action.START_UPLOAD",
			"com.iss.action.START_INCIDENT_SIGNATURE_UPLOAD",
			"com.iss.action.START_REQUEST_MEDIA_UPLOADING",
			"com.iss.action.START_EVENT_TASK_MEDIA_UPLOAD",
			"com.iss.action.START_DAILY_TASK_MEDIA_UPLOAD"};

	public void sync() {
		Context context = MyApplication.getAppContext();
		for (String action : UPLOAD_ACTIONS) {
			Intent intent = new Intent(action);
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		}
	}
}
