// AndroidX's NotificationCompat.BigTextStyle under the name the push service uses, with its text as a field.
package compat;

import androidx.core.app.NotificationCompat;

public class BigTextStyle extends NotificationCompat.BigTextStyle {
    public CharSequence bigText;
}
