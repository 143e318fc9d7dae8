package compat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;

/**
 * The API 26+ notification channel and widget pin calls. The four message channels are the ones
 * ATSAFirebaseMessagingService.categoryToChannelId posts to, all urgent, so all high importance.
 */
public final class ChannelHelper {
    private ChannelHelper() {}

    public static NotificationChannel createMessagesChannel() { return new NotificationChannel("atsa_messages", "Messages", NotificationManager.IMPORTANCE_HIGH); }

    public static void configureMessagesChannel(NotificationChannel channel) { channel.setDescription("Messages from ATSA"); }

    public static NotificationChannel createImportantChannel() { return new NotificationChannel("atsa_match", "Match calls", NotificationManager.IMPORTANCE_HIGH); }

    public static void configureImportantChannel(NotificationChannel channel) { channel.setDescription("Calls to your match"); }

    public static NotificationChannel createReminderChannel() { return new NotificationChannel("atsa_match_warning", "Match reminders", NotificationManager.IMPORTANCE_HIGH); }

    public static void configureReminderChannel(NotificationChannel channel) { channel.setDescription("Reminders before your match"); }

    public static NotificationChannel createAssertiveChannel() { return new NotificationChannel("atsa_referee", "Referee calls", NotificationManager.IMPORTANCE_HIGH); }

    public static void configureAssertiveChannel(NotificationChannel channel) { channel.setDescription("Calls to referee a match"); }

    public static void enableVibration(NotificationChannel channel) { channel.enableVibration(true); }

    public static void enableLights(NotificationChannel channel) { channel.enableLights(true); }

    /** The channel of the ongoing match, challenge or tournament activity (ATSAMatchActivityPlugin.CHANNEL). */
    public static NotificationChannel createChannel() { return new NotificationChannel("atsa_match_activity", "Live activity", NotificationManager.IMPORTANCE_DEFAULT); }

    public static void configure(NotificationChannel channel) { channel.setDescription("Your ongoing match, challenge or tournament"); }

    /** The ongoing activity is not a badge-worthy message. */
    public static void register(NotificationChannel channel) { channel.setShowBadge(false); }

    /** Asks the launcher to pin the widget; returns whether it took the request. */
    public static boolean requestPin(AppWidgetManager manager, ComponentName provider) { return manager.requestPinAppWidget(provider, null, null); }
}
