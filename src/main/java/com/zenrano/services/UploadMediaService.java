/*
 * Runs background uploads of several kinds of media and attachments. Each kind is started by a
 * broadcast action and runs as a task on its own Timer with no delay. Each kind is guarded by its
 * timer reference, a volatile flag or both, so at most one upload of that kind is scheduled at a
 * time, while different kinds can run in parallel on separate timer threads. Task callbacks clear
 * the guard, update per-kind syncing state in PrefsStore and broadcast MEDIA_SYNCING_START with a
 * numeric type, plus per-item broadcasts carrying the item id. The service marks itself running in
 * PrefsStore on create and not running on destroy.
 */
package com.zenrano.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.zenrano.entity.AAttachments;
import com.zenrano.entity.AMedia;
import com.zenrano.entity.ARequestAttachment;
import com.zenrano.entity.ATaskAttachment;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.sync.AttachmentUploadTask;
import com.zenrano.sync.DailyTaskMediaUploader;
import com.zenrano.sync.MediaUploadTask;
import com.zenrano.sync.RequestAttachmentUpdateTask;
import com.zenrano.sync.RequestMediaUploadTask;
import com.zenrano.sync.SignatureUploadTask;
import com.zenrano.sync.TaskMediaUploader;

import java.util.Timer;

public class UploadMediaService extends BaseService {

	/**
	 * For the kinds that null their timer in a callback, a non-null timer means an upload was
	 * scheduled and has not reported completion. volatile makes a write from a task callback on
	 * another thread visible to the next receiver call.
	 */
	private volatile Timer photoUploadTimer = null, attachmentUploadTimer = null, requestMediaUploadTimer = null, requestAttachmentUploadTimer = null, signatureUploadTimer = null,
			eventTaskMediaUploadTimer = null, dailyTaskMediaUploadTimer = null;
	/**
	 * Static; set in onCreate and handed to every upload task in place of the receivers' context
	 * arguments.
	 */
	private static Context appContext;
	private PrefsStore syncState;
	/**
	 * Running flags for three kinds; attachment upload relies on its flag alone, since its timer
	 * field is never set back to null.
	 */
	private volatile boolean attachmentUploading = false, requestMediaUploading = false, requestAttachmentUploading = false;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
		syncState = new PrefsStore(appContext);
		// Set before the receivers are registered; onDestroy clears it before anything else in its
		// try block.
		syncState.setUploadServiceRunning(true);
		registerReceivers();
	}

	private void registerReceivers() {
		IntentFilter filter = new IntentFilter();
		// One START_UPLOAD broadcast reaches both receivers, so it starts incident media and
		// attachment uploads together.
		filter.addAction("com.iss.admin.action.START_UPLOAD");
		registerAppReceiver(startUploadReceiver, filter);
		registerAppReceiver(attachmentUploadReceiver, filter);

		filter = new IntentFilter();
		filter.addAction("com.iss.action.START_REQUEST_MEDIA_UPLOADING");
		registerAppReceiver(requestMediaUploadReceiver, filter);

		// The request media and request attachment receivers also share one action, so a single
		// broadcast starts both.
		filter = new IntentFilter();
		filter.addAction("com.iss.action.START_REQUEST_MEDIA_UPLOADING");
		registerAppReceiver(requestAttachmentUploadReceiver, filter);

		filter = new IntentFilter();
		filter.addAction("com.iss.action.START_INCIDENT_SIGNATURE_UPLOAD");
		registerAppReceiver(signatureUploadReceiver, filter);

		filter = new IntentFilter();
		filter.addAction("com.iss.action.START_EVENT_TASK_MEDIA_UPLOAD");
		registerAppReceiver(eventTaskMediaUploadReceiver, filter);

		filter = new IntentFilter();
		filter.addAction("com.iss.action.START_DAILY_TASK_MEDIA_UPLOAD");
		registerAppReceiver(dailyTaskMediaUploadReceiver, filter);
	}

	/**
	 * From API 33 receivers are registered as not exported, so only this app's broadcasts reach
	 * them; older releases use the two-argument form.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	BroadcastReceiver startUploadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A non-null timer means an incident media upload is in progress. onComplete nulls it
			// so the next START_UPLOAD can start another.
			if (photoUploadTimer == null) {
				photoUploadTimer = new Timer();
				photoUploadTimer.schedule(new MediaUploadTask(appContext, new MediaUploadTask.MediaUploadCallback() {

					@Override
					public void onStart() {
						syncState.setIncidentMediaSyncing(true);
						sendBroadcast(new Intent("com.action.iss247.MEDIA_SYNCING_START").putExtra("UNSYNC_DATA_TYPE", 4));
					}

					@Override
					public void onItemUploaded(AMedia media) {
						// This per-item notice requires a permission, so only receivers holding it
						// get the broadcast; the other per-item broadcasts in this class carry
						// none.
						sendBroadcast(new Intent("com.action.iss247.UNSYNC_INCIDENT_MEDIA_UPDATED").putExtra("DATA_ID", media.getMedia_id()), "com.zenrano.imsapp.permission.UNSYNC_UPDATES");
					}

					@Override
					public void onComplete() {
						// Cancel and then null, so the next START_UPLOAD schedules a fresh timer;
						// calling cancel from inside its own task lets the current run finish.
						photoUploadTimer.cancel();
						photoUploadTimer = null;
						syncState.setIncidentMediaSyncing(false);
						// The end notice uses the same action and type as the start notice; the
						// difference is the syncing flag cleared just above.
						sendBroadcast(new Intent("com.action.iss247.MEDIA_SYNCING_START").putExtra("UNSYNC_DATA_TYPE", 4));
					}
				}), 0);
			}
			// Sent on every START_UPLOAD, even while an incident media upload is already running,
			// so message media uploading is triggered through localBroadcastManager each time.
			Intent i = new Intent();
			i.setAction("START_MESSAGE_MEDIA_UPLOADING");
			localBroadcastManager.sendBroadcast(i);
		}
	};

	BroadcastReceiver attachmentUploadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// The flag is set before scheduling, so a second START_UPLOAD that arrives before
			// onStart is still ignored. Only onComplete clears it, so onFailure or onItemFailed
			// alone leave it set.
			if (!attachmentUploading) {
				attachmentUploading = true;
				// A new Timer is made without cancelling the old field value; the flag can only
				// have cleared in onComplete, which already cancelled that timer.
				attachmentUploadTimer = new Timer();
				attachmentUploadTimer.schedule(new AttachmentUploadTask(appContext, new AttachmentUploadTask.AttachmentUploadCallback() {

					@Override
					public void onComplete() {
						attachmentUploadTimer.cancel();
						attachmentUploading = false;
					}

					@Override
					public void onItemUploaded(AAttachments attachment) {
					}

					@Override
					public void onFailure(String message_id) {

					}

					@Override
					public void onItemFailed(String key, AAttachments attachment) {

					}

					@Override
					public void onStart() {
						attachmentUploading = true;
					}
				}), 0);
			}

		}
	};

	BroadcastReceiver requestMediaUploadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Two guards: the timer is set at scheduling, while the flag is set only once
			// onStart runs. onFinish clears both.
			if (!requestMediaUploading) {
				if (requestMediaUploadTimer == null) {
					// Example: a second broadcast that arrives after scheduling but before onStart
					// still sees the flag false, and the non-null timer is what stops a duplicate
					// run.
					requestMediaUploadTimer = new Timer();
					requestMediaUploadTimer.schedule(new RequestMediaUploadTask(appContext, new RequestMediaUploadTask.RequestMediaUploadCallback() {

						@Override
						public void onFinish() {
							// The timer is cancelled and both guards cleared before the syncing
							// state and the type 6 notice, so a broadcast handled after this
							// notice can start a new upload at once.
							requestMediaUploadTimer.cancel();
							requestMediaUploading = false;
							requestMediaUploadTimer = null;
							syncState.setRequestMediaSyncing(false);
							sendBroadcast(new Intent("com.action.iss247.MEDIA_SYNCING_START").putExtra("UNSYNC_DATA_TYPE", 6));
						}

						@Override
						public void onError(String key) {
							// A failure clears only the syncing state and notifies listeners. The
							// upload still counts as running until onFinish resets the flag and
							// timer.
							syncState.setRequestMediaSyncing(false);
							sendBroadcast(new Intent("com.action.iss247.MEDIA_SYNCING_START").putExtra("UNSYNC_DATA_TYPE", 6));
						}

						@Override
						public void onStart() {
							// Sets the flag the receiver checks first, then the syncing state,
							// then sends the type 6 start notice.
							requestMediaUploading = true;
							syncState.setRequestMediaSyncing(true);
							sendBroadcast(new Intent("com.action.iss247.MEDIA_SYNCING_START").putExtra("UNSYNC_DATA_TYPE", 6));
						}

						@Override
						public void onSuccess(ARequestAttachment media) {
							// Reports each uploaded request media item by its id.
							sendBroadcast(new Intent("com.action.iss247.UNSYNC_REQUEST_MEDIA_UPDATED").putExtra("DATA_ID", media.get_id()));
						}
					}), 0);
				}
			}
		}
	};

	BroadcastReceiver requestAttachmentUploadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Same two guards as request media; only onFinish clears them.
			if (!requestAttachmentUploading) {

				if (requestAttachmentUploadTimer == null) {
					requestAttachmentUploadTimer = new Timer();
					// Unlike request media, none of these callbacks touch PrefsStore or send
					// notices, so request attachment progress is not broadcast from here.
					requestAttachmentUploadTimer.schedule(new RequestAttachmentUpdateTask(appContext, new RequestAttachmentUpdateTask.RequestAttachmentUpdateCallback() {

						@Override
						public void onFinish() {
							// Cancel, then clear both guards, so the next
							// START_REQUEST_MEDIA_UPLOADING can schedule again.
							requestAttachmentUploadTimer.cancel();
							requestAttachmentUploadTimer = null;
							requestAttachmentUploading = false;
						}

						@Override
						public void onError(String request_id) {
						}

						@Override
						public void onAttachmentError(String key, ARequestAttachment attachment) {
						}

						@Override
						public void onSuccess(ARequestAttachment attachment) {
						}

						@Override
						public void onStart() {
							requestAttachmentUploading = true;
						}
					}), 0);

				}
			}
		}
	};

	BroadcastReceiver signatureUploadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The timer doubles as the running flag and is cleared in onComplete.
			if (signatureUploadTimer == null) {
				signatureUploadTimer = new Timer();
				signatureUploadTimer.schedule(new SignatureUploadTask(appContext, new SignatureUploadTask.SignatureUploadCallback() {

					@Override
					public void onComplete() {
						// Cancels only if the field is non-null, then clears it so the next
						// signature broadcast can schedule. onStart does nothing, so signatures
						// get no syncing state or notices.
						if (signatureUploadTimer != null)
							signatureUploadTimer.cancel();
						signatureUploadTimer = null;
					}

					@Override
					public void onStart() {
					}
				}), 0);
			}
		}
	};

	BroadcastReceiver eventTaskMediaUploadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// A null timer means no event task media upload is running. onUploadFinished clears it along
			// with the syncing state and reports type 8.
			if (eventTaskMediaUploadTimer == null) {
				eventTaskMediaUploadTimer = new Timer();
				// Type 8 is sent at both start and finish; what changes between them is the event
				// task media syncing flag in PrefsStore.
				eventTaskMediaUploadTimer.schedule(new TaskMediaUploader(appContext, new TaskMediaUploader.TaskUploadListener() {

					@Override
					public void onUploadFinished() {
						eventTaskMediaUploadTimer.cancel();
						eventTaskMediaUploadTimer = null;
						syncState.setEventTaskMediaSyncing(false);
						sendBroadcast(new Intent("com.action.iss247.MEDIA_SYNCING_START").putExtra("UNSYNC_DATA_TYPE", 8));
					}

					@Override
					public void onUploadStarted() {
						syncState.setEventTaskMediaSyncing(true);
						sendBroadcast(new Intent("com.action.iss247.MEDIA_SYNCING_START").putExtra("UNSYNC_DATA_TYPE", 8));
					}

					@Override
					public void onAttachmentSynced(ATaskAttachment att) {
						// Reports each synced event task attachment by its media id.
						sendBroadcast(new Intent("com.action.iss247.UNSYNC_TASK_MEDIA_UPDATED").putExtra("DATA_ID", att.getMediaId()));
					}
				}), 0);
			}
		}
	};

	BroadcastReceiver dailyTaskMediaUploadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Same pattern as event task media, with the daily task syncing state and type 10; the
			// timer field alone guards against a second run.
			if (dailyTaskMediaUploadTimer == null) {
				dailyTaskMediaUploadTimer = new Timer();
				dailyTaskMediaUploadTimer.schedule(new DailyTaskMediaUploader(appContext, new DailyTaskMediaUploader.DailyUploadListener() {

					@Override
					public void onUploadFinished() {
						dailyTaskMediaUploadTimer.cancel();
						dailyTaskMediaUploadTimer = null;
						syncState.setDailyTaskMediaSyncing(false);
						sendBroadcast(new Intent("com.action.iss247.MEDIA_SYNCING_START").putExtra("UNSYNC_DATA_TYPE", 10));
					}

					@Override
					public void onUploadStarted() {
						syncState.setDailyTaskMediaSyncing(true);
						sendBroadcast(new Intent("com.action.iss247.MEDIA_SYNCING_START").putExtra("UNSYNC_DATA_TYPE", 10));
					}

					@Override
					public void onAttachmentSynced(ATaskAttachment att) {
						// Reports each synced daily task attachment by its media id.
						sendBroadcast(new Intent("com.action.iss247.UNSYNC_DAILY_TASK_MEDIA_UPDATED").putExtra("DATA_ID", att.getMediaId()));
					}
				}), 0);
			}
		}
	};

	@Override
	public boolean stopService(Intent name) {
		// Plain delegation to the superclass; this service's own cleanup is in onDestroy.
		return super.stopService(name);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Marks the service as stopped first. unregisterReceivers and cancelTimers each catch
			// their own exceptions, so a failure in one does not skip the other.
			syncState.setUploadServiceRunning(false);
			unregisterReceivers();
			cancelTimers();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unregisters in registration order; an exception stops at the failing receiver, leaves the
	 * later ones registered, and is logged.
	 */
	private void unregisterReceivers() {
		try {
			unregisterReceiver(startUploadReceiver);
			unregisterReceiver(attachmentUploadReceiver);
			unregisterReceiver(requestMediaUploadReceiver);
			unregisterReceiver(requestAttachmentUploadReceiver);
			unregisterReceiver(signatureUploadReceiver);
			unregisterReceiver(eventTaskMediaUploadReceiver);
			unregisterReceiver(dailyTaskMediaUploadReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cancels every non-null timer without nulling the fields; Timer.cancel stops future runs and
	 * the timer thread but does not interrupt a task that is running.
	 */
	private void cancelTimers() {
		try {
			if (photoUploadTimer != null)
				photoUploadTimer.cancel();

			if (attachmentUploadTimer != null)
				attachmentUploadTimer.cancel();

			if (requestMediaUploadTimer != null)
				requestMediaUploadTimer.cancel();

			if (requestAttachmentUploadTimer != null)
				requestAttachmentUploadTimer.cancel();

			if (signatureUploadTimer != null)
				signatureUploadTimer.cancel();

			if (eventTaskMediaUploadTimer != null)
				eventTaskMediaUploadTimer.cancel();

			if (dailyTaskMediaUploadTimer != null)
				dailyTaskMediaUploadTimer.cancel();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With START_NOT_STICKY, the system does not recreate the service after its process is
		// killed until something starts it again.
		return Service.START_NOT_STICKY;
	}
}
