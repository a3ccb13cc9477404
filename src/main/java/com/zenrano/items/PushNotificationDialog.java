/*
 * Shows an alert for a received push notification and lets the user accept or dismiss the task it
 * names. loadArguments reads the notification JSON into fields and showDialog builds the alert
 * from them. The buttons are rewired after show so they do not close the dialog on their own.
 * Accepting marks the row and refreshes the task, and success closes the dialog and reports
 * onTaskRefreshed. A dismiss by button or by any other close marks the row and reports
 * onTaskFailed.
 */
package com.zenrano.items;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.zenrano.tasks.DailyTaskRefresher;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.helpers.AppHelper;
import com.zenrano.imsapp.R;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.util.AppUtils;

import org.json.JSONObject;

public class PushNotificationDialog extends AlertDialog {

	private Context context;
	private PrefsStore session;
	private AlertDialog dialog = null;
	private AlertDialog.Builder builder = null;
	private JSONObject extraParams = null;
	private String toName = null;
	private String alertMessage = null;
	private long notificationId = 0;
	private String facilityId;
	private String toId = null;
	private long taskId = 0;

	public interface TaskListener {
		void onTaskRefreshed(long taskId);
		void onTaskFailed();
	}

	private TaskListener listener;
	public PushNotificationDialog(Context context, JSONObject extraParams,
								  long notificationId, TaskListener listener) {
		super(context);
		this.context = context;
		this.session = new PrefsStore(this.context);
		this.extraParams = extraParams;
		this.notificationId = notificationId;
		this.listener = listener;
		loadArguments();
		showDialog();
	}

	/**
	 * extra_param is itself a JSON string inside extraParams. Reading stops at the first missing
	 * key, so later fields keep their defaults: a missing to_id leaves toId and facilityId null
	 * and taskId 0, and acceptTask then only shows a toast.
	 */
	private void loadArguments() {
		try {
			String extra_param = extraParams.getString("extra_param");
			JSONObject params = new JSONObject(extra_param);
			this.toName = params.getString("to_name");
			this.alertMessage = extraParams.getString("alert");
			this.toId = params.getString("to_id");
			this.facilityId = params.getString("facility_id");
			this.taskId = Long.parseLong(params.getString("task_id"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showDialog() {
		try {
			builder = new AlertDialog.Builder(this.context);

			builder.setTitle(this.toName);
			builder.setMessage(this.alertMessage);

			setupButtons();

			dialog = builder.create();

			dialog.show();
			// Both steps need the created dialog: getButton returns the buttons only after show.
			setDismissListener();
			styleButtons();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void acceptTask() {

		// Only a logged-in session whose device id matches to_id, ignoring case, can accept.
		// Otherwise a toast is shown and the dialog stays open.
		if (this.session.isLoggedIn() && this.toId != null
				&& this.toId.equalsIgnoreCase(this.session.getDeviceId())) {
			markNotificationSeen();

			new DailyTaskRefresher(this.context, taskId, new DailyTaskRefresher.RefreshCallback() {
				@Override
				public void onSuccess(final long taskId) {
					// The dismiss listener from setDismissListener is cleared first, so dismissing
					// does not run dismissTask.
					dialog.setOnDismissListener(null);
					dialog.dismiss();
					if (AppHelper.isAppReady(context)) {
						LocalBroadcastManager.getInstance(context)
								.sendBroadcast(new Intent("PUSH_NOTIFICATION_RECEIVED"));
					}

					// With zero delay, onTaskRefreshed runs on a later pass of the current
					// thread's looper, after the dismiss and the broadcast. new Handler() needs a
					// looper on this thread.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							listener.onTaskRefreshed(taskId);
						}
					}, 0);
				}

				@Override
				public void onFailure() {
					Toast.makeText(context, context.getString(R.string.error_daily_task_refresh),
							Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			Toast.makeText(this.context, this.context.getString(R.string.logout_push_receive_message),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The dismiss listener also calls this. Clearing that listener first stops a second run, and
	 * dismissing a dialog that is already closed does nothing.
	 */
	private void dismissTask() {
		markNotificationSeen();
		dialog.setOnDismissListener(null);
		dialog.dismiss();
		listener.onTaskFailed();
	}

	private void markNotificationSeen() {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		ContentValues values = new ContentValues();
		// Sets is_sceen to 0 on the row whose _id is notificationId, between a paired open and
		// close on DatabaseManager.
		values.put("is_sceen", 0);
		db.update("push_notifications", values,
				"_id=" + this.notificationId,
				null);
		DatabaseManager.getInstance().closeDatabase();
	}

	private void setupButtons() {
		builder.setPositiveButton(context.getString(R.string.btnShowLabel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.isNetworkConnected(context);
			}

		});

		builder.setNegativeButton(context.getString(R.string.btnDismissLable), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
	}

	private void styleButtons() {
		Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		// Setting the button's own click listener replaces the builder handlers and AlertDialog's
		// automatic dismiss, so each handler decides when the dialog closes.
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				acceptTask();
			}
		});
		positiveButton.setTextColor(getContext().getResources().getColor(R.color.white));
		Button negButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		negButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissTask();
			}
		});
		negButton.setTextColor(getContext().getResources().getColor(R.color.white));
	}

	private void setDismissListener() {
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				dismissTask();
			}
		});
	}
}
