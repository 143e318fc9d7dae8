// Stand-in for Firebase Messaging's RemoteMessage (the served client lacks the members the app calls): one FCM
// message as its Bundle, its parsed notification part (title and body), and its own data keys.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    public Bundle bundle;
    public Notification notification;

    public RemoteMessage(Bundle bundle) { this.bundle = bundle; }

    /** The sender's data keys; FCM's own keys (google.*, gcm.*, from, message_type, collapse_key) are left out. */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public static final class Notification {
        private final String title;
        private final String body;

        public Notification(NotificationParams params) {
            title = params.getString("gcm.n.title");
            body = params.getString("gcm.n.body");
        }

        public String getTitle() { return title; }

        public String getBody() { return body; }
    }
}
