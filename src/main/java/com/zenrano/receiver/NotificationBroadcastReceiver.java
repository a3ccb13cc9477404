package com.zenrano.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.zenrano.entity.AChatMessage;
import com.zenrano.entity.AMessage;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.imsapp.R;
import com.zenrano.util.AesCipher;
import com.zenrano.util.AppUtils;
import com.zenrano.services.ServiceMessaging;

/**
 * Handles a tap on a message notification. It reads the message extras and checks the logged-in
 * user's chat permissions against the sender. If both pass, it stores the reply text as a row from
 * the local user to the sender, then clears the notification.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {
	public static LocalBroadcastManager localBroadcastManager;
	public static PrefsStore session;
	private static Context appContext;
	private static int notificationId = 0;
	private long messageLocalId;
	private String senderChatId;
	private String senderName;
	private String messageText;
	private String attachmentType;
	private String mediaName;
	private int chatMode = 0;
	private String chatWithDeviceOperator;
	private String chatWithWebOperator;
	private String chatWithDeviceAdmin;
	private String chatFromWebToDevice;
	private boolean permitted;
	private String permissionError = "";

	/**
	 * Call this before the broadcast arrives. onReceive reads session, localBroadcastManager
	 * and appContext from these static fields, and each call overwrites them for every
	 * instance. The notification id is put on the returned intent as an extra.
	 */
	public static Intent buildIntent(Context context, int notifId, LocalBroadcastManager local, PrefsStore session) {
		Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
		appContext = context;
		localBroadcastManager = local;
		NotificationBroadcastReceiver.session = session;
		notificationId = notifId;
		intent.putExtra("NOTIFICATION_ID", notifId);
		return intent;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// After the app's process was restarted, buildIntent's static fields and the database
		// manager are empty, so they are set up from the receiving context.
		if (session == null) {
			com.zenrano.database2.DatabaseManager.initializeInstance(
					new com.zenrano.database2.DatabaseHelper(context, "IMSDB", null, 64));
			appContext = context.getApplicationContext();
			localBroadcastManager = LocalBroadcastManager.getInstance(context);
			session = new PrefsStore(context);
		}
		// Extract data included in the Intent
		readExtras(context, intent);
		// This must follow readExtras, because the sender checks split senderChatId.
		loadPermissions(context);
		if (permitted) {
			handleIncomingMessage(context, intent);
		}
	}

	/**
	 * This will handle whether to save the incoming message or not depending on permissions
	 * 
	 * @param context
	 * @param intent
	 */
	private void handleIncomingMessage(Context context, Intent intent) {
		// Nothing is saved for an empty text, but the notification is still cancelled below.
		CharSequence message = ServiceMessaging.getReplyText(intent);
		if (!message.equals("")) {
			if (chatFromWebToDevice.equalsIgnoreCase("1")) {
				// If message has come from web to device then we will not allow user to read the messages from web users
				showPermissionDenied(context);
			} else {
				if (chatMode == 1) {
					// if user has permission
					// local message object
					AChatMessage notificationMessage = new AChatMessage();
					// Concatenating with "" turns the CharSequence into a String.
					notificationMessage.setMessage("" + message);
					notificationMessage.setMediaName("");
					notificationMessage.setMediaPath("");
					notificationMessage.setType("");
					notificationMessage.setSync(0);
					saveMessage(notificationMessage);
					markMessageRead(messageLocalId);
					broadcastNewMessage();
				} else {
					//User does not have permission
					// Show alert to user that he does not have the permission to open or reply to this chat.
					showPermissionDenied(context);
				}
			}
		}
		// This runs whether the message was saved, refused or empty.
		cancelNotification();
	}

	/**
	 * Reads the extras from the intent object
	 */
	private void readExtras(Context context, Intent intent) {
		// Falls back to 0 when the extra is absent.
		messageLocalId = intent.getLongExtra("MESSAGE_LOCAL_ID", 0);
		notificationId = intent.getIntExtra("NOTIFICATION_ID", notificationId);
		senderChatId = intent.getStringExtra("SENDER_CHAT_ID");
		senderName = intent.getStringExtra("SENDER_NAME");
		messageText = intent.getStringExtra("MESSAGE");
		attachmentType = intent.getStringExtra("ATTACHMENT_TYPE");
		mediaName = intent.getStringExtra("MESSAGE_MEDIA_NAME");

		// Adjusting the media message
		if (!TextUtils.isEmpty(attachmentType) && !TextUtils.isEmpty(mediaName) && mediaName.length() > 0) {
			if (attachmentType.equalsIgnoreCase("image")) {
				messageText = TextUtils.isEmpty(messageText) ? context.getString(R.string.msg_label_image_received) + " " + senderName : messageText + "<br/>";
			} else if (attachmentType.equalsIgnoreCase("document")) {
				messageText = TextUtils.isEmpty(messageText) ? context.getString(R.string.msg_label_document_received) + " " + senderName : messageText + "<br/>";
			} else if (attachmentType.equalsIgnoreCase("audio")) {
				messageText += context.getString(R.string.msg_label_audio_received) + " " + senderName;
			} else if (attachmentType.equalsIgnoreCase("video")) {
				messageText += context.getString(R.string.msg_label_video_received) + " " + senderName;
			}
		}
	}

	/**
	 * Loads the permissions related to the device
	 */
	private void loadPermissions(Context context) {
		SQLiteDatabase db = com.zenrano.database2.DatabaseManager.getInstance().openDatabase();
		try {
			// Every login row is scanned. The last row whose decrypted username equals the session
			// user supplies the flags. If no row matches, the flags stay null, the check below
			// throws into the catch, and permitted stays false.
			Cursor c = db.rawQuery("select username,device_clear_message_task,chat_with_device_operator,chat_with_device_admin,chat_with_web_operator,chat_from_web_to_device from login", null);
			if (c.moveToFirst()) {
				do {
					String username = AesCipher.decrypt(c.getString(c.getColumnIndex("username")));
					if (username.equals(session.getUserName())) {
						chatWithDeviceOperator = c.getString(c.getColumnIndex("chat_with_device_operator"));
						chatWithWebOperator = c.getString(c.getColumnIndex("chat_with_web_operator"));
						chatWithDeviceAdmin = c.getString(c.getColumnIndex("chat_with_device_admin"));
						chatFromWebToDevice = c.getString(c.getColumnIndex("chat_from_web_to_device"));
					}
				} while (c.moveToNext());
			}
			c.close();

			// A web-to-device flag of "1" skips all sender checks, so permitted stays false.
			if (!chatFromWebToDevice.equalsIgnoreCase("1")) {
				checkSenderPermission(context);
			} else {
				permissionError = context.getString(R.string.validation_no_chat_permission);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			com.zenrano.database2.DatabaseManager.getInstance().closeDatabase();
		}
	}

	private void checkSenderPermission(Context context) {
		// The prefix before the first "_" picks the check. For "device", the part after the last
		// "_" is the devices _id, so "device_x_42" looks up id "42". Any other prefix leaves
		// permitted false.
		String[] details = senderChatId.split("_");
		if (details[0].equalsIgnoreCase("web")) {
			if (chatWithWebOperator.equalsIgnoreCase("1")) {
				chatMode = 1;
				permitted = true;
			} else {
				permissionError = context.getString(R.string.validation_no_permission_to_chat_with_web);
			}
		} else if (details[0].equalsIgnoreCase("device")) {
			checkDevicePermission(details[details.length - 1], context);
		}
	}

	/**
	 * Loads the device details of the sender and will check if message can be shown to the user based on different logics
	 * 
	 * @param deviceId
	 */
	private void checkDevicePermission(String deviceId, Context context) {
		// An administrator value of "1" needs chat_with_device_admin, and "0" needs
		// chat_with_device_operator. Any other value, or no row, leaves permitted false and
		// permissionError unchanged.
		try {
			SQLiteDatabase db = com.zenrano.database2.DatabaseManager.getInstance().openDatabase();
			// get device details of sender device
			Cursor osa = db.rawQuery("select administrator from devices where _id=?", new String[] { deviceId });
			osa.moveToFirst();
			// this handles the returned cursor
			if (osa.getCount() > 0) {
				//------------IMPORTANT-------------- 
				// To Check if the sender is super admin and local (logged in) user is a device operator
				if (osa.getString(osa.getColumnIndex("administrator")).equalsIgnoreCase("1")) {
					// then if device operator has this ability of chatting with admin					
					if (chatWithDeviceAdmin.equalsIgnoreCase("1")) {
						chatMode = 1;
						permitted = true;
					} else {
						permissionError = context.getString(R.string.validation_no_chat_permission_with_device_super);
					}
				} else if (osa.getString(osa.getColumnIndex("administrator")).equalsIgnoreCase("0")) {
					if (chatWithDeviceOperator.equalsIgnoreCase("1")) {
						// if receiving message from other device operator and has chat with device operator permission then show message
						chatMode = 1;
						permitted = true;
					} else {
						permissionError = context.getString(R.string.validation_no_chat_permission_with_device_operators);
					}
				}
			}
			osa.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			com.zenrano.database2.DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * This will show the alert. If message was user tried to open or reply the new messages
	 */
	private void showPermissionDenied(Context context) {
		// The alert text is permissionError followed by the contact-administrator text.
		// permissionError is "" when no check set it.
		AppUtils
				.postItem(
						context,
						context.getResources().getString(R.string.app_name),
						permissionError
								+ context.getString(R.string.validation_please_contact_to_administrator_for_permission));
	}

	private void saveMessage(AChatMessage lMessage) {
		// A row is written only if there is text or media.
		if (!TextUtils.isEmpty(lMessage.getMessage()) || lMessage.isHasMedia()) {
			SQLiteDatabase db = com.zenrano.database2.DatabaseManager.getInstance().openDatabase();
			// create values to be inserted in messages table
			final ContentValues values = new ContentValues();
			values.put("from_id", session.getChatId());
			values.put("to_id", senderChatId);
			values.put("message_text", lMessage.getMessage());
			values.put("mode", "private");
			values.put("from_name", session.getDeviceName());
			values.put("time_stamp", AMessage.getNewMessageDate());
			values.put("read_status", "0");
			values.put("sync_to_server", "1");
			values.put("to_name", senderName);
			values.put("file_name", lMessage.getMediaName());
			values.put("file_path", lMessage.getMediaPath());
			values.put("attachment_type", lMessage.getType());
			values.put("is_media_sync", lMessage.isSync());
			values.put("device_id", session.getDeviceId());
			values.put("user_type", session.getCurrentLoginType());
			values.put("event_id", session.getEventId());
			values.put("deleted", 0);
			// inserting in database value of sending message
			db.insert("messages", null, values);
			// An empty type sends "send_message" with event_key 2. Any other type requests the
			// media upload instead.
			if (lMessage.getType().equalsIgnoreCase("")) {
				Intent sendMessageIntent = new Intent("send_message");
				sendMessageIntent.putExtra("event_key", 2);
				localBroadcastManager.sendBroadcast(sendMessageIntent);
			} else {
				// Request the upload of the message media
				Intent actionMessageMedia = new Intent();
				actionMessageMedia.setAction("START_MESSAGE_MEDIA_UPLOADING");
				localBroadcastManager.sendBroadcast(actionMessageMedia);

			}
			com.zenrano.database2.DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Updates the read status of the message with the given local id
	 */
	public void markMessageRead(long mlocalId) {
		try {
			SQLiteDatabase db = com.zenrano.database2.DatabaseManager.getInstance().openDatabase();
			final ContentValues values = new ContentValues();
			values.put("read_status", "0");
			db.update("messages", values, "_id" + "=\"" + mlocalId + "\"", null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			com.zenrano.database2.DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * This will broadcast the incoming message to the UI.
	 */
	private void broadcastNewMessage() {
		Intent newMessageIntent = new Intent("NEW_MESSAGE_RECEIVED");
		newMessageIntent.putExtra("ALERT_USER", 0);			
		localBroadcastManager.sendBroadcast(newMessageIntent);
	}

	/**
	 * Cancels the notification shown in the notification panel.
	 */
	public void cancelNotification() {
		// This uses appContext from buildIntent, not the context passed to onReceive.
		NotificationManager nLoader = (NotificationManager) appContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nLoader.cancel(notificationId);
	}
}
