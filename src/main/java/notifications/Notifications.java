package notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.cyvifen.android.netsvpn.CyviFenApplication;

import logging.AppLogger;

/**
 * Posts the notification of a channel; each channel keeps one notification, replaced on repost.
 */
public class Notifications {
    private Notifications() {
    }

    /**
     * silent posts at low importance without sound; autoCancel removes it when tapped, which opens
     * the app.
     */
    public static void show(boolean ongoing, boolean silent, boolean autoCancel, NotificationChannels channel) {
        try {
            Context context = CyviFenApplication.appContext;
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String channelId = channel.id + (silent ? "_silent" : "");
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = silent ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_DEFAULT;
                manager.createNotificationChannel(new NotificationChannel(channelId, context.getString(channel.nameRes), importance));
                builder = new Notification.Builder(context, channelId);
            } else {
                builder = new Notification.Builder(context);
            }
            builder.setSmallIcon(android.R.drawable.stat_sys_warning)
                    .setContentTitle(context.getString(channel.titleRes))
                    .setContentText(context.getString(channel.textRes))
                    .setOngoing(ongoing)
                    .setAutoCancel(autoCancel);
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch != null) {
                builder.setContentIntent(PendingIntent.getActivity(context, channel.ordinal(), launch, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            }
            manager.notify(1000 + channel.ordinal(), builder.build());
        } catch (Throwable e) {
            AppLogger.log("Notifications", "show " + channel + " failed: " + e);
        }
    }
}
