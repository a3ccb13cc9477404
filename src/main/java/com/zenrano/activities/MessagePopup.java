/*
 * Shows one incoming chat message in a dialog that cannot be cancelled. The dialog is built from
 * intent extras that loadIntentExtras reads in onCreate or onNewIntent, and showMessagePopup then
 * builds it from those fields. Tapping the attachment link checks that the remote file exists.
 * Images and documents are then downloaded and opened, and their local path is written back to the
 * messages table; audio and video are opened straight from the URL. Close, Reply and Respond each
 * update the message row's read_status and broadcast NEW_MESSAGE_RECEIVED. Reply hands over to a
 * message screen, while Respond picks a template through startActivityForResult and inserts it as
 * an outgoing message.
 */
package com.zenrano.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.AMessage;
import com.zenrano.entity.ARespondTemplate;
import com.zenrano.helpers.AppHelper;
import com.zenrano.imsapp.R;
import com.zenrano.items.ImageOpener;
import com.zenrano.items.MediaFileOpener;
import com.zenrano.sync.RetryableTask;
import com.zenrano.util.AppUtils;
import com.zenrano.util.DocumentDownloadTask;
import com.zenrano.util.FileDownloader;
import com.zenrano.util.MediaUtils;
import com.zenrano.util.RemoteFileChecker;
import com.zenrano.util.TaskExecutor;

import java.io.File;
import java.net.URL;

public class MessagePopup extends BaseActivity {

	/**
	 * Holds the extras of the message currently shown; every new intent overwrites these fields,
	 * and the dialog's listeners read them at click time.
	 */
	private String senderChatId;
	private String senderName;
	private String messageText;
	private String mediaName;
	/**
	 * Each of the four base URLs is built once in onCreate, so onNewIntent reuses them for later
	 * messages.
	 */
	private String imageBaseUrl;
	private String videoBaseUrl;
	private String audioBaseUrl;
	private String documentBaseUrl;
	/**
	 * Set by showMessagePopup from the base URL that matches attachmentType plus mediaName, then
	 * passed to openMedia when the attachment is tapped.
	 */
	private String mediaUrl;
	private String attachmentType;
	/**
	 * The _id of the message's row in the messages table; it is 0 when the intent carries no
	 * MESSAGE_LOCAL_ID extra.
	 */
	private long messageLocalId;
	private int pendingCount = 0;
	/**
	 * The single dialog on screen. It is replaced on each showMessagePopup, so the button
	 * listeners and sendTemplateReply always dismiss the most recently built one.
	 */
	private AlertDialog popupDialog = null;
	private Handler handler = new Handler();

	@Override
	protected void onNewIntent(Intent intent) {
		try {
			if (popupDialog != null && popupDialog.isShowing()) {
				popupDialog.dismiss();
			}
			loadIntentExtras(intent);
			showMessagePopup();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// Each URL is the fixed host, then the url_server string, then the stadium id, then a
			// per-type path such as /Ims/Message/Image/. showMessagePopup appends the media file
			// name to it.
			imageBaseUrl = "https://api.messaging.example" + getResources().getString(R.string.url_server) + userSession.getStadiumId() + "/Ims/Message/Image/";
			videoBaseUrl = "https://api.messaging.example" + getResources().getString(R.string.url_server) + userSession.getStadiumId() + "/Ims/Message/Video/";
			audioBaseUrl = "https://api.messaging.example" + getResources().getString(R.string.url_server) + userSession.getStadiumId() + "/Ims/Message/Audio/";
			documentBaseUrl = "https://api.messaging.example" + getResources().getString(R.string.url_server) + userSession.getStadiumId() + "/Ims/Message/Document/";

			// Amazon devices: no dimming behind the popup window
			if("Amazon".equalsIgnoreCase(Build.MANUFACTURER)){
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			}

			// The extras must be loaded before showMessagePopup, because the dialog text, the
			// attachment label and mediaUrl all come from these fields.
			loadIntentExtras(getIntent());
			showMessagePopup();

		} catch (Exception e) {}
	}

	/**
	 * Copies the intent extras into fields and rewrites messageText to describe an attachment. Any
	 * exception here finishes the activity, so no popup appears.
	 */
	private void loadIntentExtras(Intent intent){
		try {
			messageLocalId = intent.getLongExtra("MESSAGE_LOCAL_ID", 0);
			senderChatId = intent.getStringExtra("MESSAGE_FROM_ID");
			senderName = intent.getStringExtra("MESSAGE_FROM");
			messageText = intent.getStringExtra("MESSAGE");
			attachmentType = intent.getStringExtra("ATTACHMENT_TYPE");
			mediaName = intent.getStringExtra("MESSAGE_MEDIA_NAME");

			// The text is rewritten only when both the attachment type and the media name are
			// present; a plain text message keeps its text as sent.
			if(!TextUtils.isEmpty(attachmentType) &&
					!TextUtils.isEmpty(mediaName) &&
					mediaName.length() > 0) {

                // For images and documents, an empty caption becomes the received label, a space
                // and senderName. A non-empty caption gets a trailing <br/>, so the HTML-rendered
                // text breaks a line before the attachment link.
                if(attachmentType.equalsIgnoreCase("image")) {
                    if(TextUtils.isEmpty(messageText)){
						this.messageText = getString(R.string.msg_label_image_received) + " " + senderName;
					}
					else {
						this.messageText = messageText + "<br/>";
					}
                }
                else if(attachmentType.equalsIgnoreCase("document")) {
					if(TextUtils.isEmpty(messageText)){
						this.messageText = getString(R.string.msg_label_document_received) + " " + senderName;
					}
					else {
						this.messageText = messageText + "<br/>";
					}
                }
                else if(attachmentType.equalsIgnoreCase("audio")) {
					// Audio and video always append the label and senderName, with any caption
					// first on its own line. For example, caption "Hi" gives "Hi<br/>" followed by
					// the audio label, a space and the sender name.
					this.messageText = (TextUtils.isEmpty(messageText) ? "" : messageText + "<br/>") + getString(R.string.msg_label_audio_received) + " " + senderName;
                }
                else if(attachmentType.equalsIgnoreCase("video")) {
					this.messageText = (TextUtils.isEmpty(messageText) ? "" : messageText + "<br/>") + getString(R.string.msg_label_video_received) + " " + senderName;
                }
			}
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	/**
	 * Builds the dialog from new_message_popup. The message is rendered through Html.fromHtml so
	 * the <br/> tags added in loadIntentExtras become line breaks, and setCancelable(false) stops
	 * the back key or an outside tap from dismissing the dialog.
	 */
	private void showMessagePopup() {
		try {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setCancelable(false);
			View dialogView = View.inflate(this, R.layout.new_message_popup, null);

			TextView fromTextView = (TextView) dialogView.findViewById(R.id.messageFrom);
			TextView messageTextView = (TextView) dialogView.findViewById(R.id.message);
			messageTextView.setMovementMethod(new ScrollingMovementMethod());
			TextView attachment = (TextView) dialogView.findViewById(R.id.media);
			fromTextView.setText(senderName);
			messageTextView.setText(Html.fromHtml(this.messageText));

            // The attachment link appears only when a media name exists, and its text is
            // underlined to look like a link. Audio and video show tap_to_play, an image shows
            // tap_to_download, and a document shows its own file name.
            if(!TextUtils.isEmpty(mediaName)) {
				attachment.setVisibility(View.VISIBLE);

				if(attachmentType.equalsIgnoreCase("audio")) {
					SpannableString content = new SpannableString(getResources().getString(R.string.tap_to_play));
					content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
					attachment.setText(content);
					mediaUrl = audioBaseUrl + mediaName;
				}
				else if(attachmentType.equalsIgnoreCase("image")) {
					SpannableString content = new SpannableString(getResources().getString(R.string.tap_to_download));
					content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
					attachment.setText(content);
					mediaUrl = imageBaseUrl + mediaName;
				}
				else if(attachmentType.equalsIgnoreCase("document")) {
					SpannableString content = new SpannableString(mediaName);
					content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
					attachment.setText(content);
					mediaUrl = documentBaseUrl + mediaName;
				}
				else if(attachmentType.equalsIgnoreCase("video")) {
					SpannableString content = new SpannableString(getResources().getString(R.string.tap_to_play));
					content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
					attachment.setText(content);
					mediaUrl = videoBaseUrl + mediaName;
				}
			}
			else {
				attachment.setVisibility(View.GONE);
			}

			// The listener is attached even when the link is hidden. It reads attachmentType and
			// mediaUrl when tapped, so it always uses the current message.
			attachment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openMedia(attachmentType, mediaUrl);
				}
			});

			Button closeButton = (Button) dialogView.findViewById(R.id.btnClose);
			// Close updates the row and broadcasts before dismissing and finishing, so other
			// screens are told about the message while this activity still exists.
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					markMessageRead(messageLocalId);
					broadcastNewMessage();
					popupDialog.dismiss();
					finish();
				}
			});

			final Button replyButton = (Button) dialogView.findViewById(R.id.btnReply);
			// Reply closes the popup first. If the app is ready, it broadcasts
			// PUSH_NOTIFICATION_RECEIVED; then it opens the next screen and moves the row update
			// and broadcast onto the shared thread pool.
			replyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popupDialog.dismiss();
					finish();

					if(AppHelper.isAppReady(MessagePopup.this)) {
						receiverRegistry.sendBroadcast(new Intent("PUSH_NOTIFICATION_RECEIVED"));
					}

					// The zero-delay post runs on this thread's looper after the click handler
					// returns. When the app is not ready it opens ActMessageThread; otherwise it
					// brings the dashboard to the front with fragment code 905. Both carry the
					// sender's chat id and name.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent intent;
							if(!AppHelper.isAppReady(MessagePopup.this)) {
								intent = new Intent(getApplicationContext(), ActMessageThread.class);
							}
							else {
								intent = new Intent(MessagePopup.this, ActTabletDashboard.class);
								intent.putExtra("FRAGMENT_TO_REPLACE", 905);
								intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							}
							intent.putExtra("SENDER_CHAT_ID", senderChatId);
							intent.putExtra("SENDER_NAME", senderName);
							startActivity(intent);
							cancelNotifications();
						}
					}, 0);

					TaskExecutor.getInstance().getThreadPool().execute(new RetryableTask() {
						@Override
						public void run() {
							markMessageRead(messageLocalId);
							broadcastNewMessage();
						}
					});
				}
			});

			// Respond opens the template picker with request code 1000, and onActivityResult only
			// acts on that code.
			final Button respondButton = (Button) dialogView.findViewById(R.id.btnRespond);
			respondButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MessagePopup.this, ISSRespondTemplates.class);
					intent.putExtra("RESPOND_TEMPLATE_KEY", "MESSAGE");
					startActivityForResult(intent, 1000);
				}
			});

			popupDialog = dialogBuilder.create();
			// The dialog view is set with zero spacing on every side, so the inflated layout fills
			// the dialog's window.
			popupDialog.setView(dialogView, 0, 0, 0, 0);

			// Users who cannot reply lose both reply options; Close stays, so the popup can still
			// be dismissed.
			if(!userSession.canReply()) {
				respondButton.setVisibility(View.GONE);
				replyButton.setVisibility(View.GONE);
			}

			popupDialog.show();
			// Once the dialog is shown, its window is resized to the full screen width and to the
			// height of its content.
			popupDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Chooses the open path by attachment type. Each branch checks connectivity first, then asks
	 * RemoteFileChecker whether the URL exists before doing anything; failures are reported with
	 * AppUtils.postItem. The local file name is the URL's last segment from new
	 * File(path).getName(), so ".../Image/photo.jpg" becomes "photo.jpg". A null attachmentType
	 * throws at the first comparison, and the outer catch swallows it.
	 */
	private void openMedia(String attachmentType, final String path) {
		try {
			if(attachmentType.equalsIgnoreCase("image")) {
				if(AppUtils.isNetworkConnected(this)) {
					try {
						new RemoteFileChecker(this, path, new RemoteFileChecker.FileCheckCallback() {
							@Override
							public void onResult(boolean exists) {
								if (exists) {
									try {
										URL preview_url = new URL(path);
										// Images are downloaded with FileDownloader, and
										// onPreviewReady opens the saved file; onDownloaded does
										// nothing here.
										new FileDownloader(MessagePopup.this, preview_url, new File(path).getName(), true, new FileDownloader.DownloadCallback() {

											@Override
											public void onDownloaded(String savedPath) {
											}

											@Override
											public void onPreviewReady(String savedPath) {
												openImage(savedPath);
											}

											@Override
											public void onFailed() {
												AppUtils.postItem(MessagePopup.this, getResources().getString(R.string.app_name), getResources().getString(R.string.media_preview_failed));
											}
										}).execute();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								else {
									AppUtils.postItem(MessagePopup.this, getString(R.string.error_label_file_not_found), new File(path).getName() + " " + getString(R.string.error_label_not_found_at_server));
								}
							}
						}
						).execute();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else {
					AppUtils.postItem(this, getResources().getString(R.string.app_name), getString(R.string.error_label_no_internet_connection_available));
				}
			}

			if(attachmentType.equalsIgnoreCase("document")) {
				if(AppUtils.isNetworkConnected(this)) {
					try {
						new RemoteFileChecker(this, path, new RemoteFileChecker.FileCheckCallback() {
									@Override
									public void onResult(boolean exists) {
										if (exists) {
											try {
												URL preview_url = new URL(path);

												// Documents use DocumentDownloadTask the same way;
												// only onDownloadCompleteAndOpen opens the saved
												// file.
												new DocumentDownloadTask(MessagePopup.this, preview_url, new File(path).getName(), true,
														new DocumentDownloadTask.DownloadCallback() {
															@Override
															public void onDownloadComplete(String savedPath) {
															}

															@Override
															public void onDownloadCompleteAndOpen(String savedPath) {
																openDocument(savedPath);
															}

															@Override
															public void onDownloadFailed() {
																AppUtils.postItem(MessagePopup.this, getResources().getString(R.string.app_name), getResources().getString(R.string.media_preview_failed));
															}
														}).execute();
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
										else {
											AppUtils.postItem(MessagePopup.this, getString(R.string.error_label_file_not_found), new File(path).getName() + " " + getString(R.string.error_label_not_found_at_server));
										}
									}
								}
						).execute();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else {
					AppUtils.postItem(this, getResources().getString(R.string.app_name), getString(R.string.error_label_no_internet_connection_available));
				}
			}

			if(attachmentType.equalsIgnoreCase("audio")) {
				if(AppUtils.isNetworkConnected(this)) {
					try {
						new RemoteFileChecker(this, path, new RemoteFileChecker.FileCheckCallback() {
									@Override
									public void onResult(boolean exists) {
										if (exists) {
											try {
												// Audio is opened straight from the remote URL with
												// no download, so no local path is written to the
												// database.
												MediaUtils.openMedia(MessagePopup.this, 1, path);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
										else {
											AppUtils.postItem(MessagePopup.this, getString(R.string.error_label_file_not_found), new File(path).getName() + " " + getString(R.string.error_label_not_found_at_server));
										}
									}
								}
						).execute();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else {
					// Audio and video use a separate no-connection message from the one used for
					// images and documents.
					AppUtils.postItem(this, getResources().getString(R.string.app_name), getString(R.string.error_no_connection_to_play));
				}
			}

			if(attachmentType.equalsIgnoreCase("video")) {
                if(AppUtils.isNetworkConnected(this)) {
					try {
						new RemoteFileChecker(this, path,  new RemoteFileChecker.FileCheckCallback() {
									@Override
									public void onResult(boolean exists) {
										if (exists) {
											try {
												// Video is handed to
												// MediaUtils.openVideoInBackground with the remote
												// URL, again with no local copy recorded.
												MediaUtils.openVideoInBackground(MessagePopup.this, path);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
										else {
											AppUtils.postItem(MessagePopup.this, getString(R.string.error_label_file_not_found), new File(path).getName() + " " + getString(R.string.error_label_not_found_at_server));
										}
									}
								}
						).execute();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else {
					AppUtils.postItem(this, getResources().getString(R.string.app_name), getString(R.string.error_no_connection_to_play));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts ImageOpener on the downloaded file, then stores the local path against rows whose
	 * file_name is mediaName, then finishes the popup.
	 */
	private void openImage(String savedPath) {
		try {
			new ImageOpener(this, savedPath, 2, new ImageOpener.FinishListener() {
				@Override
				public void onFinished() {
				}
			});
			updateMediaPath(savedPath, mediaName);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Like openImage, but for documents: it first gets the MIME type from the file path, then
	 * passes it to MediaFileOpener.
	 */
	private void openDocument(final String filePath) {
		try {
			String mimeType = AppUtils.getMimeType(filePath, this);
			new MediaFileOpener(this, filePath, 2, mimeType, new MediaFileOpener.OpenCallback() {
			});
			updateMediaPath(filePath, mediaName);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Updates every messages row whose file_name equals fileName, not only this message's row.
	 * closeDatabase in finally pairs with the openDatabase call.
	 */
	private void updateMediaPath(String filePath, String fileName){
		try {
			SQLiteDatabase dbWrite = DatabaseManager.getInstance().openDatabase();
			ContentValues cv_messages = new ContentValues();
			cv_messages.put("file_path", filePath);
			dbWrite.update("messages", cv_messages, "file_name=?", new String[]{String.valueOf(fileName)});
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Finishes without touching the message row or broadcasting, unlike Close.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * cancelAll removes every notification this app has posted, not just the one for this message.
	 */
	private void cancelNotifications() {
		try {
			NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancelAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
			if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
				markMessageRead(messageLocalId);
				broadcastNewMessage();
				ARespondTemplate respondTemplate = (ARespondTemplate) data.getSerializableExtra("RESPOND_TEMPLATE");
				sendTemplateReply(respondTemplate);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inserts the template text as a private outgoing message with read_status "0", sync_to_server
	 * "1" and empty file fields. SQLiteDatabase.insert returns -1 on failure, so the broadcast,
	 * toast and dismiss run only for a positive row id. The finally block closes the database and
	 * finishes the activity whether or not the insert worked.
	 */
	public void sendTemplateReply(ARespondTemplate template) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		try {
			ContentValues cv = new ContentValues();
			cv.put("from_id", userSession.getChatId());
			cv.put("to_id", senderChatId);
			cv.put("message_text", template.getContent());
			cv.put("mode", "private");
			cv.put("from_name", userSession.getUserName());
			cv.put("time_stamp", AMessage.getNewMessageDate());
			cv.put("read_status", "0");
			cv.put("sync_to_server", "1");
			cv.put("to_name", senderName);
			cv.put("file_name", "");
			cv.put("file_path", "");
			cv.put("attachment_type", "");
			cv.put("is_media_sync", 0);
			cv.put("device_id", userSession.getDeviceId());
			cv.put("user_type", userSession.getCurrentLoginType());
			cv.put("event_id", userSession.getEventId());
			cv.put("deleted", 0);

			long local_id = db.insert("messages", null, cv);

			if (local_id > 0) {
				// Tells listeners that a message was queued, with event_key 2 marking this kind of
				// event.
				Intent postSendIntent = new Intent("send_message");
				postSendIntent.putExtra("event_key", 2);
				receiverRegistry.sendBroadcast(postSendIntent);
				Toast.makeText(this, getString(R.string.msg_message_sent), Toast.LENGTH_LONG).show();
				if(popupDialog.isShowing()) {
					popupDialog.dismiss();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			DatabaseManager.getInstance().closeDatabase();
			finish();
		}
	}

	/**
	 * Sets read_status to "0" on the row whose _id equals localId. It is called from Close, from
	 * Reply on a thread-pool thread, and after a template is sent.
	 */
	public void markMessageRead(long localId) {
		try {
			SQLiteDatabase dbWrite = DatabaseManager.getInstance().openDatabase();
			ContentValues cv_messages = new ContentValues();
			cv_messages.put("read_status", "0");
			dbWrite.update("messages", cv_messages, "_id=\"" + localId + "\"", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Broadcasts NEW_MESSAGE_RECEIVED through receiverRegistry with ALERT_USER set to 0.
	 */
	private void broadcastNewMessage() {
		Intent intent = new Intent();
		intent.setAction("NEW_MESSAGE_RECEIVED");
		intent.putExtra("ALERT_USER", 0);
		receiverRegistry.sendBroadcast(intent);
	}
}
