/*
 * Ties notifications to one low-importance channel through a shared id: newBuilder targets it,
 * createChannel defines it and getChannel looks it up. These calls need a newer API level than
 * lint assumes, so callers must check the platform version.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public abstract class NotificationHelper {
	
	@SuppressLint("NewApi")
	public static Notification.Builder newBuilder(Context context) {
		return new Notification.Builder(context, DEFAULT_CHANNEL_ID);
	}

	public final static String DEFAULT_CHANNEL_ID = "default-channel";
	@SuppressLint("NewApi")
	public static NotificationChannel createChannel() {
		return new NotificationChannel(DEFAULT_CHANNEL_ID, "Default channel", NotificationManager.IMPORTANCE_LOW);
	}

	@SuppressLint("NewApi")
	public static NotificationChannel getChannel(NotificationManager manager) {
		return manager.getNotificationChannel(DEFAULT_CHANNEL_ID);
	}
}
