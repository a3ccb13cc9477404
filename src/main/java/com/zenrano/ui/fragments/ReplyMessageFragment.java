/*
 * Shows an incoming chat message as a dialog with a reply box, a media link and View and Dismiss
 * buttons. onCreate builds the media base URLs, and onCreateDialog binds the views, reads the
 * message from the arguments and loads the user's chat permissions from SQLite. Sending a reply
 * inserts a row into messages and broadcasts a send request. Opening the thread starts an
 * activity. A local broadcast receiver refreshes the dialog when another message arrives from the
 * same sender. The host activity must implement StringListener, and on dismissal it receives
 * dialogResult.
 */
package com.zenrano.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrano.activities.ActMessageThread;
import com.zenrano.activities.ActTabletDashboard;
import com.zenrano.callback.StringListener;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.AChatMessage;
import com.zenrano.entity.AMessage;
import com.zenrano.helpers.AppHelper;
import com.zenrano.imsapp.R;
import com.zenrano.sync.RetryableTask;
import com.zenrano.util.AesCipher;
import com.zenrano.util.AppUtils;
import com.zenrano.util.TaskExecutor;

public class ReplyMessageFragment extends BaseAppFragment implements View.OnClickListener {

	private String chatWithDeviceOperator;
	private String chatWithWebOperator;
	private String chatWithDeviceAdmin;
	private String chatFromWebToDevice;

	private String senderChatId;
	private String senderName;
	private String message = "";
	private String dialogResult;
	private int replyPermission = 0;
	private String permissionMessage = "";
	private ImageView sendImageView;
	private Button viewButton, dismissButton;
	private TextView messageFromView, messageView, mediaView;
	private EditText replyEdit;
	private long messageLocalId;
	private StringListener replyListener;
	private String attachmentType = "";
	private String mediaName = "";
	private String imageBaseUrl, audioBaseUrl, videoBaseUrl, documentBaseUrl;
	private String mediaUrl;
	private Context hostContext;

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		this.hostContext = activity;
		// cancelNotifications calls getActivity(), which already returns the attaching activity
		// once super.onAttach has run.
		cancelNotifications();

		// The cast throws ClassCastException unless the host activity implements StringListener.
		replyListener = (StringListener) activity;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Each base URL is a fixed host, then the url_server string resource, the stadium id and a
		// media-type path; showMessage appends mediaName to the matching one.
		imageBaseUrl = "https://api.server.example" + getResources().getString(R.string.url_server) + appHelper.getStadiumId() + "/Ims/Message/Image/";
		videoBaseUrl = "https://api.server.example" + getResources().getString(R.string.url_server) + appHelper.getStadiumId() + "/Ims/Message/Video/";
		audioBaseUrl = "https://api.server.example" + getResources().getString(R.string.url_server) + appHelper.getStadiumId() + "/Ims/Message/Audio/";
		documentBaseUrl = "https://api.server.example" + getResources().getString(R.string.url_server) + appHelper.getStadiumId() + "/Ims/Message/Document/";

	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {

		final View view = View.inflate(getActivity(), R.layout.frag_messaging_reply_alert_dialog, null);

		final ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat_Light_DarkActionBar);
		final AlertDialog replyAlertDialog = new AlertDialog.Builder(ctw).create();
		replyAlertDialog.setView(view, 0, 0, 0, 0);

		// bindViews must run before readArguments, because readArguments ends in showMessage,
		// which writes into these views. loadPermissions comes last because it needs senderChatId.
		bindViews(view);
		readArguments(getArguments());
		loadPermissions();

		return (replyAlertDialog);
	}

	private void bindViews(final View view) {

		messageFromView = (TextView) view.findViewById(R.id.txtMessageFromReplyMessagingPopUp);
		messageView = (TextView) view.findViewById(R.id.txtMessageReplyMessagingPopUp);
		mediaView = (TextView) view.findViewById(R.id.txtMediaMessageReplyMessagingPopUp);
		replyEdit = (EditText) view.findViewById(R.id.edtReplyMessagingPopUp);
		viewButton = (Button) view.findViewById(R.id.btnViewReplyMessagingPopUp);
		dismissButton = (Button) view.findViewById(R.id.btnDismissReplyMessagingPopUp);
		sendImageView = (ImageView) view.findViewById(R.id.imgViewSendReplyMessagingPopUp);

		viewButton.setOnClickListener(this);
		dismissButton.setOnClickListener(this);
		sendImageView.setOnClickListener(this);

		broadcastManager = LocalBroadcastManager.getInstance(getActivity());
		// Registered here and unregistered in onDestroy.
		broadcastManager.registerReceiver(newMessageReceiver, new IntentFilter("NEW_MESSAGE_RECEIVED"));
	}

	public void readArguments(final Bundle arguments) {

		messageLocalId = arguments.getLong("MESSAGE_LOCAL_ID", 0);
		senderChatId = arguments.getString("SENDER_CHAT_ID");
		senderName = arguments.getString("SENDER_NAME");
		message = arguments.getString("MESSAGE");
		attachmentType = arguments.getString("ATTACHMENT_TYPE");
		mediaName = arguments.getString("MESSAGE_MEDIA_NAME");

		// A label is added only when both attachmentType and mediaName are non-empty. For image
		// and document, empty text becomes the label plus the sender's name, and non-empty text
		// just gets a trailing "<br/>". For example, an image from "Ann" with no text gives the
		// image label followed by " Ann".
		if (!TextUtils.isEmpty(attachmentType) && !TextUtils.isEmpty(mediaName) && mediaName.length() > 0) {
			if (attachmentType.equalsIgnoreCase("image")) {

				message = TextUtils.isEmpty(message) ? getString(R.string.msg_label_image_received) + " " + senderName : message + "<br/>";
			} else if (attachmentType.equalsIgnoreCase("document")) {

				message = TextUtils.isEmpty(message) ? getString(R.string.msg_label_document_received) + " " + senderName : message + "<br/>";
			} else if (attachmentType.equalsIgnoreCase("audio")) {

				// For audio and video, the label follows any existing text after a "<br/>" rather
				// than replacing it.
				message = (TextUtils.isEmpty(message) ? "" : message + "<br/>") + getString(R.string.msg_label_audio_received) + " " + senderName;
			} else if (attachmentType.equalsIgnoreCase("video")) {

				message = (TextUtils.isEmpty(message) ? "" : message + "<br/>") + getString(R.string.msg_label_video_received) + " " + senderName;
			}

		}

		// showMessage runs on every call, so a refresh from the receiver redraws the dialog.
		showMessage();

	}

	public void showMessage() {

		messageFromView.setText(senderName);

		if (!TextUtils.isEmpty(message)) {

			// Html.fromHtml turns the "<br/>" added above into a line break. When the text is
			// empty, the view keeps whatever it showed before.
			messageView.setText(Html.fromHtml(message));
		}

		// An attachment type outside the four below still shows the media view, but leaves its
		// text and mediaUrl unchanged.
		if (!TextUtils.isEmpty(mediaName) && mediaName.length() > 0) {
			mediaView.setVisibility(View.VISIBLE);

			// Tapping the media text goes through onClick to openMessageThread.
			mediaView.setOnClickListener(this);

			if (attachmentType.equalsIgnoreCase("audio")) {

				final SpannableString content = new SpannableString(getResources().getString(R.string.tap_to_play));
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

				mediaView.setText(content);
				mediaUrl = audioBaseUrl + mediaName;
			} else if (attachmentType.equalsIgnoreCase("image")) {

				final SpannableString content = new SpannableString(getResources().getString(R.string.tap_to_download));
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

				mediaView.setText(content);

				mediaUrl = imageBaseUrl + mediaName;
			} else if (attachmentType.equalsIgnoreCase("document")) {

				final SpannableString content = new SpannableString(mediaName);
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

				mediaView.setText(content);

				mediaUrl = documentBaseUrl + mediaName;
			} else if (attachmentType.equalsIgnoreCase("video")) {

				final SpannableString content = new SpannableString(getResources().getString(R.string.tap_to_play));
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

				mediaView.setText(content);
				mediaUrl = videoBaseUrl + mediaName;
			}

		} else {

			mediaView.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads the chat permission flags from the login row whose decrypted username equals
	 * appHelper.getUserName(). Flags are strings, and only "1" counts. If anything here throws, it is
	 * printed and replyPermission stays 0.
	 */
	private void loadPermissions() {

		// Every login row is read, and the row whose decrypted username matches supplies the
		// flags; if several rows match, the last one wins.
		final String qry = "select username" + "," + "device_clear_message_task" + "," + "chat_with_device_operator" + "," + "chat_with_device_admin" + ","
				+ "chat_with_web_operator" + "," + "chat_from_web_to_device" + " from " + "login";
		final SQLiteDatabase dataBase = DatabaseManager.getInstance().openDatabase();

		Cursor cursor = null;
		try {
			cursor = dataBase.rawQuery(qry, null);
			if (cursor.moveToFirst()) {
				do {
					final String userName = AesCipher.decrypt(cursor.getString(cursor.getColumnIndex("username")));
					if (userName.equals(appHelper.getUserName())) {
						chatWithDeviceOperator = cursor.getString(cursor.getColumnIndex("chat_with_device_operator"));
						chatWithWebOperator = cursor.getString(cursor.getColumnIndex("chat_with_web_operator"));
						chatWithDeviceAdmin = cursor.getString(cursor.getColumnIndex("chat_with_device_admin"));
						chatFromWebToDevice = cursor.getString(cursor.getColumnIndex("chat_from_web_to_device"));
					}
				} while (cursor.moveToNext());
			}

			// Reply permission is worked out only when chat_from_web_to_device is not "1"; when it
			// is "1", the denial message is set and replyPermission stays 0.
			if (!chatFromWebToDevice.equalsIgnoreCase("1")) {
				checkReplyPermission();
			} else {

				permissionMessage = getString(R.string.validation_no_chat_permission);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	private void checkReplyPermission() {

		// The prefix before the first "_" picks the check, and for devices the last segment is the
		// devices _id. For example, "device_12" and "device_a_12" both check id "12". Any other
		// prefix leaves replyPermission 0 and permissionMessage empty.
		final String[] split = senderChatId.split("_");
		if (split[0].equalsIgnoreCase("web")) {

			if (chatWithWebOperator.equalsIgnoreCase("1")) {

				replyPermission = 1;
			} else {

				permissionMessage = getString(R.string.validation_no_permission_to_chat_with_web);

			}
		} else if (split[0].equalsIgnoreCase("device")) {

			checkDevicePermission(split[split.length - 1]);
		}
	}

	private void checkDevicePermission(final String to_id) {

		try {
			final SQLiteDatabase dataBase = DatabaseManager.getInstance().openDatabase();
			final String qry = "select administrator" + " from " + "devices" + " where " + "_id" + "=?";

			Cursor cursor = dataBase.rawQuery(qry, new String[] { to_id });

			cursor.moveToFirst();

			// No matching device row, or an administrator value other than "1" or "0", leaves both
			// replyPermission and permissionMessage unchanged.
			if (cursor.getCount() > 0) {
				if (cursor.getString(cursor.getColumnIndex("administrator")).equalsIgnoreCase("1")) {

					if (chatWithDeviceAdmin.equalsIgnoreCase("1")) {

						replyPermission = 1;
					} else {

						permissionMessage = getString(R.string.validation_no_chat_permission_with_device_super);
					}
				} else if (cursor.getString(cursor.getColumnIndex("administrator")).equalsIgnoreCase("0")) {

					if (chatWithDeviceOperator.equalsIgnoreCase("1")) {

						replyPermission = 1;
					} else {

						permissionMessage = getString(R.string.validation_no_chat_permission_with_device_operators);
					}

				}
			}

			cursor.close();

		} catch (Exception ex) {

			ex.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	private void showPermissionAlert() {

		// When no specific denial was recorded, permissionMessage is empty and only the
		// contact-administrator text is passed on.
		final String message = permissionMessage + getString(R.string.validation_please_contact_to_administrator_for_permission);
		AppUtils.postItem(getActivity(), getResources().getString(R.string.app_name), message);
	}

	private void saveMessage(final AChatMessage message) {

		// When there is no text and no media, nothing is inserted or broadcast; for example, an
		// empty reply writes no row.
		if (!TextUtils.isEmpty(message.getMessage()) || message.isHasMedia()) {

			final SQLiteDatabase dataBase = DatabaseManager.getInstance().openDatabase();
			final ContentValues values = new ContentValues();
			values.put("from_id", appHelper.getChatId());
			values.put("to_id", senderChatId);
			values.put("message_text", message.getMessage());
			values.put("mode", "private");
			values.put("from_name", appHelper.getDeviceName());
			values.put("time_stamp", AMessage.getNewMessageDate());
			values.put("read_status", "0");
			// New rows go in with read_status "0" and sync_to_server "1", with this device as
			// sender and the original sender as recipient.
			values.put("sync_to_server", "1");
			values.put("to_name", senderName);
			values.put("file_name", message.getMediaName());
			values.put("file_path", message.getMediaPath());
			values.put("attachment_type", message.getType());
			values.put("is_media_sync", message.isSync());
			values.put("device_id", appHelper.getDeviceId());
			values.put("user_type", appHelper.getCurrentLoginType());
			values.put("event_id", appHelper.getEventId());
			values.put("deleted", 0);

			dataBase.insert("messages", null, values);

			// An empty type sends the text-message broadcast with event_key 2, and any other type
			// triggers media upload. Replies from onClick always set type "", so they take the
			// first branch.
			if (message.getType().equalsIgnoreCase("")) {

				final Intent i = new Intent("send_message");
				i.putExtra("event_key", 2);
				broadcastManager.sendBroadcast(i);
			} else {

				Intent uploadMediaIntent = new Intent();
				uploadMediaIntent.setAction("START_MESSAGE_MEDIA_UPLOADING");
				broadcastManager.sendBroadcast(uploadMediaIntent);
			}

			DatabaseManager.getInstance().closeDatabase();
		}
	}

	// ////////////////////////////////////////////////////
	// OnClickListener Implementation Methods
	// ////////////////////////////////////////////////////
	@Override
	public void onClick(final View v) {

		switch (v.getId()) {

			case R.id.btnViewReplyMessagingPopUp:
				openMessageThread();
				break;

			case R.id.btnDismissReplyMessagingPopUp:
				// The host receives "Dismiss" through onDismiss; a dialog closed any other way
				// reports null unless a send has already set this value.
				dialogResult = "Dismiss";
				cancelNotifications();

				getDialog().dismiss();
				break;

			case R.id.imgViewSendReplyMessagingPopUp:
				// With the literal first, a null flag counts as not "1" here, which matches
				// loadPermissions.
				if (!"1".equalsIgnoreCase(chatFromWebToDevice)) {

					if (replyPermission == 1) {
						final String reply = replyEdit.getText().toString().trim();
						replyEdit.setText("");

						final AChatMessage message = new AChatMessage();
						message.setMessage("" + reply);
						message.setMediaName("");
						message.setMediaPath("");
						message.setType("");
						message.setSync(0);
						saveMessage(message);

						// An empty reply leaves the dialog open, but markMessageRead and
						// broadcastNewMessage still run.
						if (!reply.equals("")) {
							dialogResult = "Dismiss";
							getDialog().dismiss();
						}

						markMessageRead(messageLocalId);
						broadcastNewMessage();
					} else {

						showPermissionAlert();
					}
				} else {

					showPermissionAlert();
				}

				break;

			case R.id.txtMediaMessageReplyMessagingPopUp:
				openMessageThread();
				break;
		}
	}

	public void openMessageThread() {

		Intent messageThreadIntent;

		// When the app is not ready, ActMessageThread is started from the application context.
		// When it is ready, the dashboard is brought to the front with FRAGMENT_TO_REPLACE 905.
		if (!AppHelper.isAppReady(getActivity())) {

			messageThreadIntent = new Intent(getActivity().getApplicationContext(), ActMessageThread.class);
		} else {

			messageThreadIntent = new Intent(getActivity(), ActTabletDashboard.class);
			messageThreadIntent.putExtra("FRAGMENT_TO_REPLACE", 905);
			messageThreadIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		}

		messageThreadIntent.putExtra("SENDER_CHAT_ID", senderChatId);
		messageThreadIntent.putExtra("SENDER_NAME", senderName);
		startActivity(messageThreadIntent);

		cancelNotifications();

		// The database update and broadcast run on the shared thread pool after the activity has
		// been started; the dialog itself is not dismissed here.
		TaskExecutor.getInstance().getThreadPool().execute(new RetryableTask() {

			@Override
			public void run() {
				markMessageRead(messageLocalId);
				broadcastNewMessage();
			}
		});

	}

	private void cancelNotifications() {
		try {
			NotificationManager nm = (NotificationManager) getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancelAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void markMessageRead(final long messageId) {

		try {
			final SQLiteDatabase dataBase = DatabaseManager.getInstance().openDatabase();
			final ContentValues values = new ContentValues();
			// read_status is set to "0" on the matching row.
			values.put("read_status", "0");

			// The id is quoted as text, so messageId 12 gives the clause _id="12".
			dataBase.update("messages", values, "_id" + "=" + '\"' + messageId + '\"', null);
		} catch (Exception ex) {

			ex.printStackTrace();
		} finally {

			DatabaseManager.getInstance().closeDatabase();
		}
	}

	private void broadcastNewMessage() {

		Intent newMessageIntent = new Intent();
		newMessageIntent.setAction("NEW_MESSAGE_RECEIVED");
		// ALERT_USER 0 goes with an action this fragment also listens for, and the receiver below
		// ignores it because it has no sender id.
		newMessageIntent.putExtra("ALERT_USER", 0);
		broadcastManager.sendBroadcast(newMessageIntent);

	}

	// // Listeners
	@Override
	public void onDismiss(final DialogInterface dialog) {
		super.onDismiss(dialog);
		// Passes dialogResult, which is null unless Dismiss or a non-empty send set it.
		replyListener.onStringReceived(dialogResult);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		broadcastManager.unregisterReceiver(newMessageReceiver);
	}

	// BroadcastReceiver(s)
	private final BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// broadcastNewMessage sends this same action without SENDER_CHAT_ID, so the dialog
			// also receives its own broadcasts, which carry a null sender id and are ignored. The
			// activity intent is replaced on every other broadcast, so later comparisons use the
			// last received sender, not the original one.
			final String newSenderChatId = intent.getExtras().getString("SENDER_CHAT_ID");
			if (newSenderChatId == null) {
				return;
			}
			final String currentSenderChatId = getActivity().getIntent().getExtras().getString("SENDER_CHAT_ID");
			getActivity().setIntent(intent);

			if (TextUtils.equals(newSenderChatId, currentSenderChatId)) {

				// Only the displayed message is refreshed; the permission fields keep the values
				// loaded when the dialog was created.
				readArguments(intent.getExtras());
			}
		}
	};

}
