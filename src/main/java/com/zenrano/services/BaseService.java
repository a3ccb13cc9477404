/*
 * Base for started services that stop themselves when a local broadcast reports an event change or
 * a logout. onCreate registers the receiver for both actions and onDestroy unregisters it, so
 * subclasses that override either must call super. onBind returns null, so these services cannot
 * be bound.
 */
package com.zenrano.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

public class BaseService extends Service {

    public LocalBroadcastManager localBroadcastManager;

    // Stops the service when the user logs out or the event changes.
    public BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the two actions in the filter are delivered here, and both lead to the same
            // stopSelf call.
            switch (intent.getAction()) {
                case "COM.ISS247.EVENT_CHANGE":
                    stopSelf();
                    break;
                case "COM.ISS247.LOGOUT":
                    stopSelf();
                    break;
            }
        }
    };


    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        IntentFilter filter = new IntentFilter();
        filter.addAction("COM.ISS247.EVENT_CHANGE");
        filter.addAction("COM.ISS247.LOGOUT");
        localBroadcastManager.registerReceiver(eventReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the onCreate registration so the receiver does not outlive the service.
        localBroadcastManager.unregisterReceiver(eventReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
