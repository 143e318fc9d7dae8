// Stand-in for Firebase Messaging's NotificationParams (the served client lacks this form): reads FCM's
// notification keys (gcm.n.*, or the older gcm.notification.*) from a message bundle.
package com.google.firebase.messaging;

import android.os.Bundle;

public final class NotificationParams {
    private final Bundle bundle;

    public NotificationParams(Bundle bundle) { this.bundle = new Bundle(bundle); }

    /** FCM marks a notification message with gcm.n.e = "1"; data-only messages lack it. */
    public static boolean isNotification(Bundle bundle) {
        return "1".equals(bundle.getString("gcm.n.e")) || "1".equals(bundle.getString("gcm.notification.e"));
    }

    public String getString(String key) {
        String value = bundle.getString(key);
        return value != null ? value : bundle.getString(key.replace("gcm.n.", "gcm.notification."));
    }
}
