/*
 * Robolectric test of ATSAFirebaseMessagingService, which is fed FCM-style bundles and checked
 * against the notifications it posts. It checks the channel and priority chosen from the category,
 * the deep link carried by the tap intent, dropping a repeated message id, the default title, and
 * staying silent for data-only messages, live-activity messages and messages that arrive while the
 * app is in the background.
 */
package com.brirorix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppTest {
    /**
     * Arguments alternate key and value; an odd count fails with an index out of bounds on pairs[i
     * + 1].
     */
    static void deliver(String... pairs) {
        Bundle extras = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) extras.putString(pairs[i], pairs[i + 1]);
        // The action matches MessagingService.ACTION_MESSAGING_EVENT, so the extras reach
        // onMessageReceived as a RemoteMessage; gcm.n.* keys are the bundle form of an FCM
        // notification payload.
        Robolectric.buildService(ATSAFirebaseMessagingService.class, new Intent("com.google.firebase.MESSAGING_EVENT").putExtras(extras)).create().startCommand(0, 1);
    }

    @Test
    public void foregroundPushIsShownOnItsCategorysChannel() {
        start();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        deliver("google.message_id", "m1", "gcm.n.e", "1", "gcm.n.title", "Table 4", "gcm.n.body", "Your match starts", "category", "match_call", "url", "/match/7");
        // The same message id m1 arrives twice, and only one notification may result.
        deliver("google.message_id", "m1", "gcm.n.e", "1", "gcm.n.title", "Table 4", "gcm.n.body", "Your match starts", "category", "match_call", "url", "/match/7");
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // The match_call category maps to the atsa_match channel at high priority.
        assertEquals("atsa_match", shown.getChannelId());
        assertEquals("Table 4", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your match starts", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.PRIORITY_HIGH, shown.priority);
        assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The url travels to MainActivity as the capacitorDeepLink extra.
        assertEquals("/match/7", tap.getStringExtra("capacitorDeepLink"));

        deliver("google.message_id", "m2", "gcm.n.e", "1", "gcm.n.body", "Hello", "category", "newsletter");
        // The notification id is the message id's hashCode.
        Notification other = shadowOf(manager).getNotification("m2".hashCode());
        // A missing title falls back to "ATSA", and newsletter goes to atsa_messages.
        assertEquals("ATSA", other.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("atsa_messages", other.getChannelId());

        // Data-only messages, live-activity messages and anything in the background show nothing.
        deliver("google.message_id", "m3", "category", "match_call");
        // m3 has no gcm.n.e, so it is data-only; m4 carries atsa_match_activity.
        deliver("google.message_id", "m4", "gcm.n.e", "1", "gcm.n.title", "x", "atsa_match_activity", "{}");
        controller.pause();
        deliver("google.message_id", "m5", "gcm.n.e", "1", "gcm.n.title", "Later");
        // Only m1 and m2 were ever posted.
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
    }
}
