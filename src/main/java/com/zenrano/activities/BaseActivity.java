package com.zenrano.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.zenrano.helpers.AppHelper;
import com.zenrano.imsapp.R;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.util.AppUtils;

/**
 * Base of every screen. It builds the session store, the local broadcast manager and the action
 * bar once in onCreate; the subclasses read them under several names, which all refer to the same
 * objects. While the screen exists it listens for "netWorkStatusChange" (reported to
 * onStatusChanged) and "COM.ISS247.LOGOUT" (closes the screen).
 */
public class BaseActivity extends AppCompatActivity {

	protected ActionBar actionBar;

	protected PrefsStore userSession;
	protected PrefsStore appPreferences;
	protected PrefsStore prefs;

	protected LocalBroadcastManager broadcastManager;
	protected LocalBroadcastManager localBroadcastManager;
	protected LocalBroadcastManager receiverRegistry;

	protected AppHelper deviceSession;

	private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Senders that only relay a connectivity change carry no IS_REACHABLE extra; the
			// current connection state stands in for it.
			onStatusChanged(intent.getBooleanExtra("IS_REACHABLE", AppUtils.isNetworkConnected(context)));
		}
	};

	private final BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userSession = appPreferences = prefs = new PrefsStore(getApplicationContext());
		broadcastManager = localBroadcastManager = receiverRegistry = LocalBroadcastManager.getInstance(this);
		actionBar = getSupportActionBar();
		broadcastManager.registerReceiver(networkStatusReceiver, new IntentFilter("netWorkStatusChange"));
		broadcastManager.registerReceiver(logoutReceiver, new IntentFilter("COM.ISS247.LOGOUT"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// AppHelper keeps one shared context for its dialogs, so it is rebuilt with the screen
		// now in front.
		deviceSession = new AppHelper(this);
	}

	@Override
	protected void onDestroy() {
		broadcastManager.unregisterReceiver(networkStatusReceiver);
		broadcastManager.unregisterReceiver(logoutReceiver);
		super.onDestroy();
	}

	/**
	 * Setup hook for subclasses; the base does nothing here.
	 */
	protected void initialize() {
	}

	/**
	 * Called with the server reachability from each "netWorkStatusChange" broadcast. The default
	 * shows it as a green or red dot in the action bar logo.
	 */
	protected void onStatusChanged(boolean status) {
		if (actionBar == null)
			return;
		GradientDrawable d = (GradientDrawable) ContextCompat.getDrawable(this, R.drawable.shape_network_indicator).mutate();
		d.setColor(ContextCompat.getColor(this, status ? R.color.green : R.color.inidcator_red));
		actionBar.setLogo(d);
		actionBar.setDisplayUseLogoEnabled(true);
	}

	public void setActionBarTitle(String title) {
		if (actionBar != null) {
			actionBar.setTitle(" " + title);
		}
	}

	public void setScreenTitle(String title) {
		setActionBarTitle(title);
	}
}
