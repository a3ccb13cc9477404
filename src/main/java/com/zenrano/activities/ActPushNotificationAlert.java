/*
 * Shows the screen for one stored push notification and then finishes. dispatchMessage reads the
 * notification id from the intent extra or from the intent's data URI, builds the message for that
 * id and cancels the matching system notification. It then switches on the message type to show a
 * dialog fragment, a popup activity or a daily-task dialog, and finishes at once for types it does
 * not handle. Request and incident fragments appear only after a refresher reports success; on
 * failure a toast is shown and the activity finishes. Several paths mark the push_notifications
 * row seen, but only when the user is logged in and the message's recipient id equals the device
 * id.
 */
package com.zenrano.activities;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;
import android.widget.Toast;

import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.APushNoticationMessage;
import com.zenrano.ui.fragments.AnnouncementDialogFragment;
import com.zenrano.ui.fragments.EventEndDialogFragment;
import com.zenrano.ui.fragments.IncidentPopupFragment;
import com.zenrano.ui.fragments.RequestAssignedToDialog;
import com.zenrano.helpers.AppHelper;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.MyApplication;
import com.zenrano.imsapp.R;
import com.zenrano.items.PushNotificationDialog;
import com.zenrano.callback.StringListener;
import com.zenrano.sync.IncidentRefresher;
import com.zenrano.sync.PushReadStatusTask;
import com.zenrano.sync.RequestDetailsRefresher;
import com.zenrano.util.AppUtils;
import com.zenrano.util.MediaUtils;

import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class ActPushNotificationAlert extends BaseActivity implements StringListener {

	/**
	 * Set in dispatchMessage and 0 when no id arrives. It is the row key in push_notifications
	 * and, cast to int, the id of the system notification that gets cancelled.
	 */
	private long notificationId;

	private APushNoticationMessage pushMessage;

	/**
	 * Becomes true when the intent carries a data URI or the message type is 7. It is passed on to
	 * the request and incident fragments under "call_from_chat_view_or_group_manager".
	 */
	private boolean callFromChatView = false;

	/**
	 * Static, so one value is shared by every instance and is readable from other code. onCreate
	 * sets it; onStop, onDestroy and onStringReceived clear it.
	 */
	public static boolean isVisible;
	private String messageTypeKey = "comm_message_type";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On devices reporting this manufacturer, the window behind the activity is not dimmed.
		if ("Amazon".equalsIgnoreCase(Build.MANUFACTURER)) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
		dispatchMessage();
		isVisible = true;
	}

	/**
	 * Writes 0 to is_sceen on this notification's row. The id is joined into the where clause as a
	 * number. Every openDatabase on the shared DatabaseManager is paired with closeDatabase.
	 */
	private void markNotificationSeen() {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		ContentValues cv = new ContentValues();
		cv.put("is_sceen", 0);
		db.update("push_notifications", cv, "_id=" + notificationId, null);
		DatabaseManager.getInstance().closeDatabase();
	}

	@Override
	protected void onStop() {
		super.onStop();
		isVisible = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isVisible = false;
		CleanupHelper.cleanup();
	}

	private void dispatchMessage() {
		notificationId = getIntent().getLongExtra("notification_id", 0L);

		// A data URI replaces the extra. For example, with data "x:42/y", splitting on ':' gives
		// "42/y" as the second part, and the text before the first '/' yields id 42.
		if (getIntent().getData() != null) {
			String dataString = getIntent().getDataString();
			String[] parts = dataString.split(":");
			if (parts != null && parts.length > 0) {
				String segment = parts[1];
				notificationId = Long.parseLong(segment.substring(0, segment.indexOf("/")));
				callFromChatView = true;
			}
		}

		pushMessage = new APushNoticationMessage(notificationId);

		// The status-bar entry is cancelled before the switch, so it goes away whichever branch
		// runs, including the default one that finishes.
		cancelSystemNotification();
		switch (pushMessage.getMessageType()) {
			case 2:
			case 3:
			case 4:
				showAlertDialog();
				break;

			case 11:
				showEventEndDialog();
				break;

			case 6:
				showRequestDialog();
				break;

			case 1:
			case 7:
				showIncidentDialog();
				break;

			case 9:
				openDailyTaskScreen();
				break;

			case 10:
				showAnnouncementDialog();
				break;

			case 12:
				// The popup is shown only while the app-wide flag allows it and the message view
				// is not already open; with the view open the activity just finishes.
				if (MyApplication.canShowMessagePopup) {
					if (!appPreferences.isMessageViewOpen()) {
						showMessagePopup();
					} else {
						finish();
					}
				}

				break;
			case 13:
				if (MyApplication.canShowMessagePopup) {
					if (!appPreferences.isMessageViewOpen()) {
						showMessagePopup();
					} else {
						finish();
					}
				}

				break;
			case 14:
				showDueRequestDialog();
				break;
			default:
				finish();
				break;
		}

	}

	/**
	 * Copies sender name, sender id, text and attachment fields from the extra params into
	 * MessagePopup extras; optString gives "" for a missing key. The activity then finishes, so
	 * only the popup remains.
	 */
	private void showMessagePopup() {
		JSONObject extraParams = pushMessage.getExtraParams();
		Intent intent = new Intent(getApplicationContext(), MessagePopup.class);
		//For Dummy message
		intent.putExtra("MESSAGE_LOCAL_ID", -1L);
		intent.putExtra("MESSAGE_FROM", extraParams.optString("from_name"));
		intent.putExtra("MESSAGE_FROM_ID", extraParams.optString("from"));
		intent.putExtra("MESSAGE", extraParams.optString("message"));
		intent.putExtra("ATTACHMENT_TYPE", extraParams.optString("attachment_type"));
		intent.putExtra("MESSAGE_MEDIA_NAME", extraParams.optString("attachment_name"));
		// If a MessagePopup is already in the task, the activities above it are cleared and it
		// receives this intent.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Function to show the event end dialog
	 */
	private void showEventEndDialog() {

		// An event-end notice for an event other than the one stored in preferences shows nothing.
		// It is marked seen and the activity finishes. For the current event, the dialog fragment
		// receives the message and notification id.
		JSONObject extraParams = pushMessage.getExtraParams();
		String eventId = extraParams.optString("event_id");
		if (!eventId.equals(appPreferences.getEventId())) {
			finish();
			markNotificationSeen();
		} else {
			Bundle arg = new Bundle();
			arg.putString("EVENT_END_MESSAGE", pushMessage.getMessage());
			arg.putLong("NOTIFICATION_ID", notificationId);
			EventEndDialogFragment frag = new EventEndDialogFragment();
			frag.setArguments(arg);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(frag, "EventEndAlert");
			// Allowing state loss lets the commit go ahead even after the activity state was
			// saved, though the fragment may then be lost when the activity is restored.
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * The announcement is shown whether or not anyone is logged in. It is marked seen only for a
	 * logged-in recipient; the recipient id is turned into a string so it can be compared with the
	 * device id.
	 */
	private void showAnnouncementDialog() {
		Bundle arg = new Bundle();
		arg.putString("extra_params", pushMessage.getExtraParams().toString());
		AnnouncementDialogFragment frag = new AnnouncementDialogFragment();
		frag.setArguments(arg);
		frag.show(getSupportFragmentManager().beginTransaction(), "announcementDialog");

		String to_id = pushMessage.getToId() + "";

		if (appPreferences.isLoggedIn() && TextUtils.equals(to_id, appPreferences.getDeviceId())) {
			markNotificationSeen();
		}
	}

	private void cancelSystemNotification() {
		NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The notification must have been posted under the same int value of this id to be
		// cancelled.
		mgr.cancel((int) notificationId);
	}

	private void showRequestDialog() {
		// A missing req_id becomes 0 and is passed to the refresher as it is.
		long requestId = pushMessage.getExtraParams().optLong("req_id", 0L);

		// The dialog fragment is added only after the refresher's onSuccess, using the request id
		// the refresher hands back. The recipient check and marking seen also happen only on
		// success.
		new RequestDetailsRefresher(this, requestId, new RequestDetailsRefresher.RequestRefreshCallback() {
			@Override
			public void onSuccess(long requestId) {
				Bundle arg = new Bundle();
				arg.putString("extra_params", pushMessage.getExtraParams().toString());
				arg.putLong("REQUEST_ID", requestId);
				arg.putBoolean("call_from_chat_view_or_group_manager", callFromChatView);

				RequestAssignedToDialog frag = new RequestAssignedToDialog();
				frag.setStyle(R.style.Base_AlertDialog_AppCompat, R.style.Theme_AppCompat_Light_DarkActionBar);
				// This false flag is the only difference from showDueRequestDialog, which passes
				// true.
				arg.putBoolean("request_due", false);
				frag.setArguments(arg);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.add(frag, "requestDialogFragment");
				ft.commitAllowingStateLoss();

				String to_id = pushMessage.getToId() + "";
				if (appPreferences.isLoggedIn() && TextUtils.equals(to_id, appPreferences.getDeviceId())) {
					markNotificationSeen();
				}
			}

			@Override
			public void onFailure() {
				Toast.makeText(ActPushNotificationAlert.this, getResources().getString(R.string.error_loading_notification), Toast.LENGTH_SHORT).show();
				finish();
			}
		});

	}

	/**
	 * Same flow as showRequestDialog, but the fragment receives request_due true.
	 */
	private void showDueRequestDialog() {
		long requestId = pushMessage.getExtraParams().optLong("req_id", 0L);

		new RequestDetailsRefresher(this, requestId, new RequestDetailsRefresher.RequestRefreshCallback() {
			@Override
			public void onSuccess(long requestId) {
				Bundle arg = new Bundle();
				arg.putString("extra_params", pushMessage.getExtraParams().toString());
				arg.putLong("REQUEST_ID", requestId);
				arg.putBoolean("call_from_chat_view_or_group_manager", callFromChatView);

				RequestAssignedToDialog frag = new RequestAssignedToDialog();
				frag.setStyle(R.style.Base_AlertDialog_AppCompat, R.style.Theme_AppCompat_Light_DarkActionBar);
				arg.putBoolean("request_due", true);
				frag.setArguments(arg);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.add(frag, "requestDialogFragment");
				ft.commitAllowingStateLoss();

				String to_id = pushMessage.getToId() + "";
				if (appPreferences.isLoggedIn() && TextUtils.equals(to_id, appPreferences.getDeviceId())) {
					markNotificationSeen();
				}
			}

			@Override
			public void onFailure() {
				Toast.makeText(ActPushNotificationAlert.this, getResources().getString(R.string.error_loading_notification), Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}


	private void showIncidentDialog() {
		// optInt gives 0 when inc_id is missing.
		int incidentId = pushMessage.getExtraParams().optInt("inc_id");
		// Type 7 always sets callFromChatView, even when no data URI arrived.
		if (pushMessage.getMessageType() == 7) {
			callFromChatView = true;
		}

		Context theme = new ContextThemeWrapper(this, R.style.Theme_AppCompat_Light_DarkActionBar);

		new IncidentRefresher(this, incidentId, new IncidentRefresher.RefreshCallback() {

			public void onRefreshed(long incidentId) {
				Bundle arg = new Bundle();
				arg.putString("extra_params", pushMessage.getExtraParams().toString());
				arg.putLong("incident_id", incidentId);
				arg.putBoolean("call_from_chat_view_or_group_manager", callFromChatView);
				// The raw message type goes to the fragment as well, so it can tell types 1 and 7
				// apart.
				arg.putInt("message_type", pushMessage.getMessageType());
				IncidentPopupFragment frag = new IncidentPopupFragment();
				frag.setStyle(R.style.Base_AlertDialog_AppCompat, R.style.Theme_AppCompat_Light_DarkActionBar);
				frag.setArguments(arg);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.add(frag, "NotificationDialogFragment");
				ft.commitAllowingStateLoss();

				String to_id = pushMessage.getToId() + "";

				if (appPreferences.isLoggedIn() && TextUtils.equals(to_id, appPreferences.getDeviceId())) {
					markNotificationSeen();
				}

			}

			@Override
			public void onRefreshFailed() {
				Toast.makeText(ActPushNotificationAlert.this, getResources().getString(R.string.error_loading_notification), Toast.LENGTH_SHORT).show();
				finish();
			}

		});
	}

	private void showAlertDialog() {
		try {
			// Reads the raw JSON from the "message_data" extra rather than from pushMessage.
			// "extra_param" holds a second JSON document as a string, so it is parsed a second
			// time. A JSONException prints the trace and finishes.
			String msgText = getIntent().getStringExtra("message_data");
			final JSONObject message = new JSONObject(msgText);
			String extraParams = message.optString("extra_param");
			final JSONObject extra_params = new JSONObject(extraParams);

			final Context contextThemeWrapper = new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog_Alert);
			AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
			// Set the title
			String formatted = "#" + extra_params.optString("to_name");
			builder.setTitle("Alert Messenger " + formatted);
			builder.setMessage(message.optString("alert"));
			builder.setCancelable(false);
			builder.setInverseBackgroundForced(true);
			// For comm_message_type 5, the positive button opens ActSelectRunningEvent for the
			// logged-in recipient and shows a login toast otherwise. The logout button is added
			// only for that recipient. Every other type gets show and dismiss buttons.
			if (message.optInt(messageTypeKey) == 5) {
				builder.setPositiveButton(getResources().getString(R.string.label_btn_new_event), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (appPreferences.isLoggedIn() && TextUtils.equals(extra_params.optString("to_id"), appPreferences.getDeviceId())) {
							Intent intent = new Intent(ActPushNotificationAlert.this, ActSelectRunningEvent.class);
							startActivity(intent);
							finish();
						} else {
							Toast.makeText(ActPushNotificationAlert.this, getResources().getString(R.string.lable_please_login), Toast.LENGTH_SHORT).show();
						}
					}
				});
				if (appPreferences.isLoggedIn() && TextUtils.equals(extra_params.optString("to_id"), appPreferences.getDeviceId())) {
					builder.setNegativeButton(getResources().getString(R.string.logout), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent("COM.ISS247.LOGOUT");
							localBroadcastManager.sendBroadcast(i);
							dialog.dismiss();
							finish();
						}
					});
				}
			} else {
				builder.setPositiveButton(getResources().getString(R.string.btnShowLabel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (appPreferences.isLoggedIn() && TextUtils.equals(extra_params.optString("to_id"), appPreferences.getDeviceId())) {

							// When the app is ready, the activity finishes and a local broadcast
							// goes out first. With the zero delay, openTargetScreen is queued on
							// the main thread and runs after this click handler returns. When the
							// app is not ready, the activity finishes only after the target screen
							// has started.
							if (AppHelper.isAppReady(ActPushNotificationAlert.this)) {
								finish();
								Intent i = new Intent("PUSH_NOTIFICATION_RECEIVED");

								localBroadcastManager.sendBroadcast(i);
							}
							new Handler().postDelayed(new Runnable() {
								public void run() {
									openTargetScreen(message);
									if (!AppHelper.isAppReady(ActPushNotificationAlert.this)) {
										finish();
									}
								}
							}, 0L);
						} else {
							Toast.makeText(ActPushNotificationAlert.this, getResources().getString(R.string.label_toast_please_login_to_check_details), Toast.LENGTH_SHORT).show();
							finish();
						}
					}
				});
				builder.setNegativeButton(getResources().getString(R.string.btnDismissLable), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				// The task is marked read as soon as the dialog is built, not when a button is
				// pressed.
				markTaskRead(extra_params);
			}
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
			// Dialog buttons exist only after show(), so their text colour is set afterwards.
			alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getApplicationContext().getResources().getColor(R.color.white));
			alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getApplicationContext().getResources().getColor(R.color.white));

			if (appPreferences.isLoggedIn() && TextUtils.equals(extra_params.optString("to_id"), appPreferences.getDeviceId())) {
				String to_id = pushMessage.getToId() + "";
				if (appPreferences.isLoggedIn() && TextUtils.equals(to_id, appPreferences.getDeviceId())) {
					markNotificationSeen();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			finish();
		}
		// This runs after the try block as well, even when parsing failed and finish() was called,
		// so a matching recipient always gets the row marked seen.
		String to_id = pushMessage.getToId() + "";
		if (appPreferences.isLoggedIn() && TextUtils.equals(to_id, appPreferences.getDeviceId())) {
			markNotificationSeen();
		}
	}

	/**
	 * Picks the target from comm_message_type: 2 to 4 for event tasks, 1 for incidents and 6 for
	 * requests. When the app is not ready it opens the standalone screen; when it is ready it
	 * opens the dashboard with a FRAGMENT_TO_REPLACE code. For any other type the intent stays
	 * null and nothing starts. Any exception is printed and swallowed.
	 */
	private void openTargetScreen(JSONObject message) {

		String extraParam = message.optString("extra_param");
		try {
			final JSONObject extra_params = new JSONObject(extraParam);
			Intent intent = null;
			switch (message.optInt(messageTypeKey)) {
				case 2:
				case 3:
				case 4:
					if (!AppHelper.isAppReady(this)) {
						intent = new Intent(ActPushNotificationAlert.this, ActCreateNewEventTask.class);
					} else {
						intent = new Intent(ActPushNotificationAlert.this, ActTabletDashboard.class);
						intent.putExtra("FRAGMENT_TO_REPLACE", 903);
					}
					intent.putExtra("is_mobile", "yes");
					intent.putExtra("extra_params", extra_params.toString());
					intent.putExtra("notification", 1);
					break;
				case 1:
					if (!AppHelper.isAppReady(this)) {
						intent = new Intent(ActPushNotificationAlert.this, ActIncidentDetail.class);
					} else {
						intent = new Intent(ActPushNotificationAlert.this, ActTabletDashboard.class);
						intent.putExtra("FRAGMENT_TO_REPLACE", 901);
					}

					intent.putExtra("extra_params", extra_params.toString());
					intent.putExtra("notification", 1);
					break;

				case 6:

					if (!AppHelper.isAppReady(this)) {
						intent = new Intent(ActPushNotificationAlert.this, ActRequestDetailsPage.class);
					} else {
						intent = new Intent(ActPushNotificationAlert.this, ActTabletDashboard.class);
						intent.putExtra("FRAGMENT_TO_REPLACE", 902);
					}
					intent.putExtra("extra_params", extra_params.toString());
					intent.putExtra("notification", 1);
					break;

			}
			if (null != intent) {
				startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Function to mark the task read
	 *
	 * @param extra_params You get task id from the extra params
	 */
	private void markTaskRead(JSONObject extra_params) {
		// A missing task_id becomes 0. read_status is stored as the string "0", and the badge
		// broadcast follows the update so its count includes this change.
		int taskID = extra_params.optInt("task_id", 0);
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		ContentValues cv = new ContentValues();
		cv.put("read_status", "0");
		db.update("tasks", cv, "id=" + taskID, null);
		DatabaseManager.getInstance().closeDatabase();
		broadcastTaskBadge();
	}

	/**
	 * Function to update the badge task count
	 */
	private void broadcastTaskBadge() {

		// The unread count is taken after the update. It is sent as a system-wide broadcast, not
		// through the local broadcast manager.
		int unreadCount = MediaUtils.countUnreadTasks(getApplicationContext());
		android.content.Intent intent = new android.content.Intent();
		intent.setAction("com.iss.action.NEW_EVENT_TASK_RECEIVED");
		intent.putExtra("EVENT_TASK_BADGE", unreadCount);
		sendBroadcast(intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1001 with result 1010 closes this activity; every other result goes to
		// the superclass.
		if (requestCode == 1001 && resultCode == 1010) {
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onStringReceived(String from) {
		isVisible = false;
		if (from != null && TextUtils.equals(from, "View")) {
			int result = markMessageRead();
			// The sync task is scheduled only when a row actually changed, so a repeated "View"
			// sends nothing. A short-lived thread runs it at once.
			if (result > 0) {
				PushReadStatusTask pushReadStatusTask = new PushReadStatusTask(getApplicationContext());
				new Thread(pushReadStatusTask).start();
			}
		}
		finish();
		localBroadcastManager.sendBroadcast(new Intent("com.zenrano.assignedTodismiss"));
	}

	private int markMessageRead() {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// The where clause matches only rows whose read time is null or blank. A second call
		// therefore updates 0 rows and keeps the first read time. is_sync is set to 1 in the same
		// update.
		String whereClause = "_id=" + notificationId + " AND(message_read_date_time  IS NULL OR trim(message_read_date_time) = '')";
		ContentValues cv = new ContentValues();
		cv.put("message_read_date_time", AppUtils.currentDateTime());
		cv.put("is_sync", 1);

		int count = db.update("push_notifications", cv, whereClause, null);

		DatabaseManager.getInstance().closeDatabase();
		return count;
	}

	private void openDailyTaskScreen() {
		try {
			// Unlike showAlertDialog, getString throws when extra_param is missing; the catch then
			// finishes without showing the dialog.
			String msgText = getIntent().getStringExtra("message_data");
			final JSONObject message = new JSONObject(msgText);
			String extraParams = message.getString("extra_param");
			final JSONObject extra_params = new JSONObject(extraParams);

			new PushNotificationDialog(this, message, notificationId, new PushNotificationDialog.TaskListener() {
				@Override
				public void onTaskRefreshed(long taskId) {
					try {
						Intent intent = null;

						// If facility_id is missing, getString throws before startActivity, and
						// the catch only finishes.
						if (!AppHelper.isAppReady(ActPushNotificationAlert.this)) {
							intent = new Intent(ActPushNotificationAlert.this, ActCreateNewDailyTask.class);
						} else {
							intent = new Intent(ActPushNotificationAlert.this, ActTabletDashboard.class);
							intent.putExtra("FRAGMENT_TO_REPLACE", 904);
						}
						intent.putExtra("TASK_ID", taskId);
						intent.putExtra("task_facility_id", extra_params.getString("facility_id"));
						startActivity(intent);
						finish();
					} catch (Exception e) {
						finish();
					}
				}

				@Override
				public void onTaskFailed() {
					finish();

				}
			});

		} catch (Exception e) {
			e.printStackTrace();
			finish();

		}
	}
}
