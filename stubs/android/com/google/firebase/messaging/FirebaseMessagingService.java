// Stand-in for Firebase's FirebaseMessagingService (firebase-messaging is not served here): the
// Service the push service delivers to. Pushes and new tokens reach the app through the callbacks
// below; nothing is received from a network here.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    public void onDeleteMessages() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
