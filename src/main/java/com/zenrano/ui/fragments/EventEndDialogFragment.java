/*
 * Shows a non-cancelable alert when an event has ended, marks the event inactive, and offers next
 * steps based on whether other running events exist. With running events the user can pick a new
 * event or log out; otherwise a single OK button closes the host activity. Each path resets the
 * seen flag of the matching push notification row.
 */
package com.zenrano.ui.fragments;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.zenrano.activities.ActLogin;
import com.zenrano.activities.ActSelectRunningEvent;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.imsapp.R;

public class EventEndDialogFragment extends BaseAppFragment implements DialogInterface.OnClickListener {
	private long notificationId=0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(R.style.AlertDialog_AppCompat_Light, R.style.AlertDialog_AppCompat_Light);
		
		setCancelable(false);	
		appHelper.setEventActive(false);
	
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getResources().getString(R.string.app_name));
		if(getArguments() != null)
		{
			// Defaults to 0 when the argument is absent, in which case the flag update targets row
			// id 0.
			notificationId=getArguments().getLong("NOTIFICATION_ID", 0);
			builder.setMessage(getArguments().getString("EVENT_END_MESSAGE"));
		}
		
		if(appHelper.hasRunningEvents()){
			
			builder.setPositiveButton(getResources().getString(R.string.Select_new_event), this);
			builder.setNegativeButton(getResources().getString(R.string.logout), this);
			
		}
		else {
			builder.setNeutralButton(getResources().getString(R.string.dialog_ok), this);
			// Cleared here because the OK button path only closes the activity and does not clear
			// the flag itself.
			clearNotificationFlag();
			
		}
	
		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case AlertDialog.BUTTON_POSITIVE:
			
			startActivity(new Intent(context, ActSelectRunningEvent.class));
			getActivity().finish();
			clearNotificationFlag();
			break;
		case AlertDialog.BUTTON_NEGATIVE:
			getActivity().finish();
			broadcastManager.sendBroadcast(new Intent("COM.ISS247.LOGOUT"));
			startActivity(new Intent(context, ActLogin.class));
            clearNotificationFlag();
			break;
		case AlertDialog.BUTTON_NEUTRAL:
			getActivity().finish();
			break;
		}

	}
	//Clear the view flag from notification DB
	private void clearNotificationFlag() {
		SQLiteDatabase db=DatabaseManager.getInstance().openDatabase();
		ContentValues cv= new ContentValues();
		// Writes 0 to is_sceen in the push_notifications row whose _id equals notificationId. The
		// database is opened and closed around this single update.
		cv.put("is_sceen", 0);
		db.update("push_notifications", cv, "_id="+notificationId, null);
		DatabaseManager.getInstance().closeDatabase();
	}
}
