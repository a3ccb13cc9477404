/*
 * Logs the user out when a timer fires. It sends a local broadcast on the logout action, then
 * clears the logged-in flag in PrefsStore, so receivers get the broadcast before the flag is
 * cleared.
 */
package com.zenrano.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrano.prefs.PrefsStore;

import java.util.TimerTask;

public class LogoutTask extends TimerTask {

	private Context context;
	public static String loginSessionKey = "KEY_LOGIN_SESSION_ACTIVATED";
	
	public LogoutTask(Context context){
		this.context = context;
	}
	
	@Override
	public void run() {
		LocalBroadcastManager.getInstance(context)
			.sendBroadcast(new Intent("COM.ISS247.LOGOUT"));
		new PrefsStore(context).setLoggedIn(false);
	}

}
