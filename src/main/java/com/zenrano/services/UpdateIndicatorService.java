/*
 * Plays short vibration and sound alerts when the app broadcasts incident, message, task or
 * request updates, and starts email sync passes on background timers. Each alert kind has a busy
 * flag, a repeat counter, a Handler and a Runnable. The receiver sets the flag and plays the alert
 * once, then the Runnable reposts itself every second until the counter reaches three, when the
 * flag is cleared. Broadcasts of the same kind that arrive while the flag is set are dropped. The
 * two email receivers each hold a busy flag that the task's finish callback clears, and onCreate
 * broadcasts SEND_REQUEST_EMAIL so a request email pass starts when the service is created.
 */
package com.zenrano.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;

import com.zenrano.entity.AEmailIncident;
import com.zenrano.imsapp.MyApplication;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.sync.EmailIncidentSyncTask;
import com.zenrano.sync.EmailRequestTask;
import com.zenrano.util.AppUtils;

import java.util.ArrayList;
import java.util.Timer;

public class UpdateIndicatorService extends BaseService {

	private Vibrator vibrator;
	private Context context;
	/**
	 * Busy flags, one per alert or email kind; while a flag is set, the matching receiver ignores
	 * new broadcasts.
	 */
	private boolean incidentBusy = false, messageBusy = false, incidentEmailBusy = false, requestEmailBusy = false, requestBusy = false, taskBusy = false;
	/**
	 * Vibrator patterns alternate off and on durations in milliseconds, starting with off: no
	 * delay, 300 on, 200 off, 300 on, 500 off, about 1.3 seconds in all.
	 */
	private long[] incidentVibratePattern = { 0, 300, 200, 300, 500 };
	private long[] alertVibratePattern = { 0, 300, 200, 300, 500 };
	/**
	 * Repeat counters for the suppression windows; each runs from 0 to 3 and is reset to 0 when
	 * its window closes.
	 */
	private int incidentRepeatCount = 0, messageRepeatCount = 0, requestRepeatCount = 0, taskRepeatCount = 0;
	private PrefsStore localSettings;
	private ArrayList<AEmailIncident> pendingIncidents = new ArrayList<AEmailIncident>();
	/**
	 * emailIncidentTimer runs EmailIncidentSyncTask, and incidentTimer is the one that runs
	 * EmailRequestTask.
	 */
	private Timer emailIncidentTimer, incidentTimer;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		localSettings = new PrefsStore(context);
		// Receivers are registered before the broadcast below, so sendRequestEmailReceiver is
		// already in place to start a request email pass at creation.
		registerReceivers();
		Intent i = new Intent();
		i.setAction("SEND_REQUEST_EMAIL");
		context.sendBroadcast(i);
	}

	@Override
	@Deprecated
	public void onStart(Intent intent, int startId) {
		// Start the service
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Timer.cancel discards scheduled runs and ends the timer thread, but a task that is
		// already running is not interrupted.
		if (emailIncidentTimer != null) {
			emailIncidentTimer.cancel();
		}
		if (incidentTimer != null) {
			incidentTimer.cancel();
		}
		// An exception from any unregister call is caught silently and skips the rest of this
		// block, including the reset of incidentEmailBusy and the clearing of pendingIncidents.
		try {
			unregisterReceiver(incidentUpdateReceiver);
			unregisterReceiver(newMessageReceiver);
			unregisterReceiver(taskUpdatedReceiver);
			unregisterReceiver(sendIncidentEmailReceiver);
			unregisterReceiver(requestUpdatedReceiver);
			unregisterReceiver(sendRequestEmailReceiver);
			incidentEmailBusy = false;
			pendingIncidents.clear();
		} catch (Exception e) {
		}
	}

	private void registerReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("INCIDENT_UPDATE_INDICATOR");
		registerAppReceiver(incidentUpdateReceiver, filter);

		filter = new IntentFilter();
		filter.addAction("TASK_UPDATED");
		registerAppReceiver(taskUpdatedReceiver, filter);

		filter = new IntentFilter();
		filter.addAction("NEW_MESSAGE");
		registerAppReceiver(newMessageReceiver, filter);

		filter = new IntentFilter();
		filter.addAction("SEND_INCIDENT_EMAIL");
		registerAppReceiver(sendIncidentEmailReceiver, filter);

		filter = new IntentFilter();
		filter.addAction("SEND_REQUEST_EMAIL");
		registerAppReceiver(sendRequestEmailReceiver, filter);

		filter = new IntentFilter();
		filter.addAction("REQUEST_UPDATED");
		registerAppReceiver(requestUpdatedReceiver, filter);

	}

	/**
	 * From API 33 the receiver is registered as not exported, so only this app's own broadcasts
	 * reach it; older releases use the two-argument form, which takes no such flag.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Drops the broadcast while an incident alert window is open; otherwise it plays the alert
	 * once and opens a window of about three seconds.
	 */
	BroadcastReceiver incidentUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (!incidentBusy) {
				incidentBusy = true;
				playIncidentAlert();
				scheduleIncidentRepeat();
			}
		}
	};

	/**
	 * Vibration and sound are gated separately by AppUtils settings. Any exception is logged and
	 * swallowed, so the caller still goes on to scheduleIncidentRepeat and the busy flag is still
	 * released later.
	 */
	private void playIncidentAlert() {
		try {
			if (AppUtils.shouldVibrate(UpdateIndicatorService.this)) {
				vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(incidentVibratePattern, -1);// -1, means not
																// repeat
			}

			if (AppUtils.isSoundEnabled(UpdateIndicatorService.this)) {
				// Builds an android.resource URI to a resource id in this package; incident alerts
				// use a different id from the other three alert kinds.
				Uri notification = Uri.parse("android.resource://"
						+ getApplication().getPackageName() + "/2131558403");
				Ringtone r = RingtoneManager
						.getRingtone(UpdateIndicatorService.this, notification);
				r.play();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created when the service is constructed, so it posts to the main looper, the same thread
	 * that delivers these receivers' broadcasts; the busy flags and counters are therefore touched
	 * from one thread.
	 */
	private Handler incidentHandler = new Handler();
	private Runnable incidentRepeatRunnable = new Runnable() {

		@Override
		public void run() {
			incidentRepeatCount++;
			scheduleIncidentRepeat();
		}
	};

	/**
	 * Trace from a fresh broadcast: at count 0 it posts; the run makes it 1 and posts; at 2 it
	 * posts; at 3 it resets the count and clears incidentBusy. The flag therefore stays set for
	 * about three seconds after the alert.
	 */
	private void scheduleIncidentRepeat() {
		if (incidentRepeatCount < 3) {
			incidentHandler.postDelayed(incidentRepeatRunnable, 1000);
		} else {
			incidentRepeatCount = 0;
			incidentBusy = false;
		}
	}

	/**
	 * Same pattern of one alert followed by a suppression window as for incidents, using taskBusy
	 * and scheduleTaskRepeat.
	 */
	BroadcastReceiver taskUpdatedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (!taskBusy) {
				taskBusy = true;
				playTaskAlert();
				scheduleTaskRepeat();
			}
		}
	};

	BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (!messageBusy) {
				messageBusy = true;
				playMessageAlert();
				scheduleMessageRepeat();
			}
		}
	};

	/**
	 * Unlike the other alerts, both vibration and sound here also require
	 * MyApplication.isAppVisible(). While that returns false a new message makes no alert, but the
	 * caller still opens the suppression window.
	 */
	private void playMessageAlert() {
		try {
			if (AppUtils.shouldVibrate(UpdateIndicatorService.this)
					&& MyApplication.isAppVisible()) {
				vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(alertVibratePattern, -1);// -1, means not
															// repeat
			}

			if (AppUtils.isSoundEnabled(UpdateIndicatorService.this)
					&& MyApplication.isAppVisible()) {
				Uri notification = Uri.parse("android.resource://"
						+ getApplication().getPackageName() + "/2131558402");
				Ringtone r = RingtoneManager
						.getRingtone(UpdateIndicatorService.this, notification);
				r.play();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Handler messageHandler = new Handler();
	private Runnable messageRepeatRunnable = new Runnable() {

		@Override
		public void run() {
			messageRepeatCount++;
			scheduleMessageRepeat();
		}
	};

	/**
	 * Same window of three one-second posts as scheduleIncidentRepeat, ending with messageBusy
	 * cleared.
	 */
	private void scheduleMessageRepeat() {
		if (messageRepeatCount < 3) {
			messageHandler.postDelayed(messageRepeatRunnable, 1000);
		} else {
			messageRepeatCount = 0;
			messageBusy = false;
		}
	}

	BroadcastReceiver sendIncidentEmailReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Only one incident email pass runs at a time. The flag is cleared in onSyncFinished or in
			// onDestroy, so a task that never reports finishing blocks further passes.
			if (!incidentEmailBusy) {
				incidentEmailBusy = true;
				// Cancelling the previous timer ends its thread once any running task returns; it
				// does not stop that task.
				if (emailIncidentTimer != null) {
					emailIncidentTimer.cancel();
				}
				emailIncidentTimer = new Timer();
				// Passes the application context saved in onCreate rather than the receiver's
				// context parameter; a delay of 0 runs the task at once on the Timer's own thread.
				emailIncidentTimer.schedule(new EmailIncidentSyncTask(UpdateIndicatorService.this.context,
						new EmailIncidentSyncTask.EmailSyncListener() {

							@Override
							public void onSyncStarted() {
							}

							@Override
							public void onSyncFinished() {
								incidentEmailBusy = false;
							}
						}), 0);
			}
		}
	};

	/**
	 * Runs one request email pass at a time. requestEmailBusy is cleared only in onFinished, not
	 * in onDestroy, so a task that never calls it blocks later SEND_REQUEST_EMAIL broadcasts for
	 * the life of this instance.
	 */
	BroadcastReceiver sendRequestEmailReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, Intent intent) {

			if (!requestEmailBusy) {
				requestEmailBusy = true;
				if (incidentTimer != null) {
					incidentTimer.cancel();
				}
				incidentTimer = new Timer();
				// Unlike the incident email receiver, this passes the receiver's own context
				// argument to the task.
				incidentTimer.schedule(new EmailRequestTask(context,
						new EmailRequestTask.EmailTaskCallback() {

							@Override
							public void onFinished() {
								requestEmailBusy = false;
							}
						}), 0);
			}
		}
	};

	/**
	 * Same alert-then-window pattern as the other alerts, guarded by requestBusy.
	 */
	BroadcastReceiver requestUpdatedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (!requestBusy) {
				requestBusy = true;
				playRequestAlert();
				scheduleRequestRepeat();
			}
		}
	};

	/**
	 * Same vibration pattern and sound resource as playTaskAlert, with no visibility check.
	 */
	private void playRequestAlert() {
		try {
			if (AppUtils.shouldVibrate(UpdateIndicatorService.this)) {
				vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(alertVibratePattern, -1);// -1, means not
															// repeat
			}

			if (AppUtils.isSoundEnabled(UpdateIndicatorService.this)) {
				Uri notification = Uri.parse("android.resource://"
						+ getApplication().getPackageName() + "/2131558402");
				Ringtone r = RingtoneManager
						.getRingtone(UpdateIndicatorService.this, notification);
				r.play();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Handler requestHandler = new Handler();
	private Runnable requestRepeatRunnable = new Runnable() {

		@Override
		public void run() {
			requestRepeatCount++;
			scheduleRequestRepeat();
		}
	};

	/**
	 * Closes the request window after three one-second posts by resetting the counter and clearing
	 * requestBusy.
	 */
	private void scheduleRequestRepeat() {
		if (requestRepeatCount < 3) {
			requestHandler.postDelayed(requestRepeatRunnable, 1000);
		} else {
			requestRepeatCount = 0;
			requestBusy = false;
		}
	}

	private void playTaskAlert() {
		try {
			if (AppUtils.shouldVibrate(UpdateIndicatorService.this)) {
				vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(alertVibratePattern, -1);// -1, means not
															// repeat
			}

			if (AppUtils.isSoundEnabled(UpdateIndicatorService.this)) {
				Uri notification = Uri.parse("android.resource://"
						+ getApplication().getPackageName() + "/2131558402");
				Ringtone r = RingtoneManager
						.getRingtone(UpdateIndicatorService.this, notification);
				r.play();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Handler taskHandler = new Handler();
	private Runnable taskRepeatRunnable = new Runnable() {

		@Override
		public void run() {
			taskRepeatCount++;
			scheduleTaskRepeat();
		}
	};

	/**
	 * Closes the task window after three one-second posts by resetting the counter and clearing
	 * taskBusy.
	 */
	private void scheduleTaskRepeat() {
		if (taskRepeatCount < 3) {
			taskHandler.postDelayed(taskRepeatRunnable, 1000);
		} else {
			taskRepeatCount = 0;
			taskBusy = false;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so clients can only start this service.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With START_NOT_STICKY, the system does not recreate the service after its process is
		// killed until something starts it again.
		return Service.START_NOT_STICKY;
	}
}
