// Stand-in for the support library's NotificationCompat.Builder: the fields the callers set, built into a platform Notification.
package app.support;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import app.ui.NotificationHelper;
import compat.NotificationExtender;

public final class NotificationBuilder implements compat.NotificationBuilder {
    public final Context context;
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;
    public int number;
    public Bitmap largeIcon;
    // icon, flags and when are read from here at build time
    public final Notification notification = new Notification();
    public NotificationExtender style;

    public NotificationBuilder(Context context) {
        this.context = context;
        notification.when = System.currentTimeMillis();
    }

    // Limits a text to 5120 characters.
    public static CharSequence fromHtml(CharSequence text) {
        if (text != null && text.length() > 5120) {
            return text.subSequence(0, 5120);
        }
        return text;
    }

    public Object buildExtras() {
        return style;
    }

    @Override
    public Notification build() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating the channel here differs from NotificationCompat.Builder, which only passes
            // on a channel id and never creates a channel itself.
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // the app's own channel (NotificationHelper), created once
            if (NotificationHelper.getChannel(manager) == null) {
                manager.createNotificationChannel(NotificationHelper.createChannel());
            }
            builder = NotificationHelper.newBuilder(context);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(notification.icon)
                .setWhen(notification.when)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setNumber(number)
                .setLargeIcon(largeIcon);
        if (style != null) {
            // Only the big text is applied; the support library's BigTextStyle also sets a big
            // content title and a summary text.
            builder.setStyle(new Notification.BigTextStyle().bigText(style.text));
        }
        Notification result = builder.build();
        result.flags |= notification.flags;
        return result;
    }
}
