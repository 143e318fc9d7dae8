// Stand-in for the Capacitor push-notifications plugin's FCM service (the Firebase Messaging client is not served in
// the form the app calls): Android starts it with each FCM message, which it hands to onMessageReceived.
package com.capacitorjs.plugins.pushnotifications;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.messaging.RemoteMessage;

public class MessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction()) && intent.getExtras() != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** Capacitor passes the message on to its push-notifications plugin's web listeners, which this app does not load. */
    public void onMessageReceived(RemoteMessage message) {}
}
