// AndroidX's NotificationCompat.Builder under the names the push service uses (the served androidx.core does the
// work): public fields for the notification, title, text, tap intent and priority, applied when it builds.
package compat;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

public class NotificationBuilder extends NotificationCompat.Builder {
    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;
    public int priority;
    private BigTextStyle style;

    public NotificationBuilder(Context context, String channelId) { super(context, channelId); }

    public static CharSequence limitCharSequenceLength(CharSequence text) {
        return NotificationCompat.Builder.limitCharSequenceLength(text);
    }

    public NotificationBuilder setStyle(BigTextStyle style) {
        this.style = style;
        return this;
    }

    public void setFlag(int mask, boolean value) {
        if (value) notification.flags |= mask; else notification.flags &= ~mask;
    }

    @Override
    public Notification build() {
        setSmallIcon(notification.icon).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).setPriority(priority);
        if (style != null) super.setStyle(style.bigText(style.bigText));
        Notification built = super.build();
        built.flags |= notification.flags;
        return built;
    }
}
