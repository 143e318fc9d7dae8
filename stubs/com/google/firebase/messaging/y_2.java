// Stand-in for Firebase Messaging's notification part of a message (the served client lacks this form): b is the
// title, c the body.
package com.google.firebase.messaging;

import params.NotificationParams;

public final class y_2 {
    public final String b;
    public final String c;

    public y_2(NotificationParams params) {
        b = params.getString("gcm.n.title");
        c = params.getString("gcm.n.body");
    }
}
