package com.brirorix.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.NotificationParams;
import com.google.firebase.messaging.RemoteMessage;

import androidx.core.app.NotificationCompat;

/**
 * FCM service that hands match activity messages to ATSAMatchActivityPlugin
 * and shows its own system notification for messages received while the app
 * is in the foreground.
 */
public class ATSAFirebaseMessagingService extends MessagingService {

    static boolean isAppInForeground;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Match activity messages go straight to the plugin and are not shown
        // as notifications.
        if (message.getData().containsKey("atsa_match_activity")) {
            // Returning before super means MessagingService never sees these messages.
            ATSAMatchActivityPlugin.receive(this, message.getData().get("atsa_match_activity"));
            return;
        }

        // The parent handles every other message whether or not the app is in the foreground. Only
        // the extra notification depends on the flag.
        super.onMessageReceived(message);

        if (!isAppInForeground) return;

        showForegroundNotification(message);
    }

    /** Map the `category` data field to a notification channel id. */
    public static String categoryToChannelId(String category) {
        // Null and unrecognised categories both go to atsa_messages.
        if (category == null) return "atsa_messages";
        switch (category) {
            case "referee_call":   return "atsa_referee";
            case "match_call":     return "atsa_match";
            case "match_warning":  return "atsa_match_warning";
            default:               return "atsa_messages";
        }
    }

    /** Whether notifications on this channel get high priority. */
    private static boolean channelIsUrgent(String channelId) {
        return "atsa_match".equals(channelId)
            || "atsa_match_warning".equals(channelId)
            || "atsa_referee".equals(channelId)
            || "atsa_messages".equals(channelId);
    }

    /**
     * Notification id for a foreground-rendered message. Keyed by the FCM
     * message id so the same message always maps to the same notification.
     * Falls back to epoch millis only when the message has no id. The mask
     * keeps it a non-negative int.
     */
    public static int foregroundNotificationId(RemoteMessage message) {
        Bundle bundle = message.bundle;
        String id = bundle.getString("google.message_id");
        if (id == null) id = bundle.getString("message_id");
        // A redelivered message gets the same id and replaces its notification instead of adding a
        // second one.
        if (id != null && !id.isEmpty()) return id.hashCode();
        return (int) (System.currentTimeMillis() & 0x7FFFFFFFL);
    }

    private void showForegroundNotification(RemoteMessage message) {
        // Build the message's notification from the raw bundle if it has not
        // been parsed yet.
        if (message.notification == null && NotificationParams.isNotification(message.bundle)) {
            // Data-only messages fail this check, leave the notification null, and nothing is
            // shown.
            message.notification = new RemoteMessage.Notification(new NotificationParams(message.bundle));
        }
        RemoteMessage.Notification n = message.notification;
        if (n == null) return;

        // A missing title shows "ATSA" and a missing body shows empty text.
        String title = n.getTitle() != null ? n.getTitle() : "ATSA";
        String body = n.getBody() != null ? n.getBody() : "";

        String category = message.getData().get("category");
        String channelId = categoryToChannelId(category);

        int notifId = foregroundNotificationId(message);

        // Tap → MainActivity with the url data field as deep link.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Without a url field the tap opens "/".
        intent.putExtra("capacitorDeepLink", message.getData().getOrDefault("url", "/"));

        // Using notifId as the request code gives each notification its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the deep-link extra when an id repeats, and FLAG_IMMUTABLE
        // is required when targeting API 31 or later.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this,
            notifId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setSmallIcon(getApplicationInfo().icon);
        builder.setContentTitle(title);
        builder.setContentText(body);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(body);
        builder.setStyle(style);
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);
        builder.setPriority(channelIsUrgent(channelId) ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification service means nothing is posted.
        if (manager != null) {
            manager.notify(notifId, builder.build());
        }
    }
}
