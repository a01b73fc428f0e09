package com.cyvifen.android.netsvpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import con.netspark.mobile.R;
import logging.AppLogger;

/**
 * Shows a message to the user as a notification; one notification per notification id, a
 * later one with the same id replaces it.
 */
public class UserNotification {
    static final String CHANNEL_ID = "user_messages";

    public static void show(Context context, String subject, String message, String notificationId, String date, Intent intent) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.user_messages_channel), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.vpn_notification_icon)
            .setContentTitle(subject)
            .setContentText(message)
            .setStyle(new Notification.BigTextStyle().bigText(message))
            .setAutoCancel(true);
        if (date != null && !date.isEmpty()) {
            builder.setSubText(date);
        }
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            builder.setContentIntent(PendingIntent.getActivity(context, notificationId.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        nm.notify(notificationId, 1, builder.build());
        AppLogger.info("UserNotification", "shown " + notificationId + ": " + subject);
    }

    public static void cancel(Context context, String notificationId) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(notificationId, 1);
        }
    }
}
