// Stand-in for the support library's NotificationCompat implementation holder.
package app.util;

import android.app.Notification;

import app.support.NotificationBuilder;

public final class NotificationUtils {
    public static final NotificationUtils impl = new NotificationUtils();

    // The style travels on the builder; extras is what buildExtras() returned.
    public Notification build(NotificationBuilder builder, Object extras) {
        return builder.build();
    }
}
