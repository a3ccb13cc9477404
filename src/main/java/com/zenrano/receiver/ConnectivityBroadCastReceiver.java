/*
 * Defines a broadcast receiver whose onReceive returns at once, without reading the context or
 * intent.
 */
package com.zenrano.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectivityBroadCastReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
