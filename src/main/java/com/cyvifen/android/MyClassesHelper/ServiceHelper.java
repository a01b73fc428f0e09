package com.cyvifen.android.MyClassesHelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;

import com.cyvifen.android.netsvpn.CyviFenApplication;

import con.netspark.mobile.R;
import logging.AppLogger;

/**
 * Starts the app's services, and puts a started service in the foreground with its notification.
 */
public class ServiceHelper {
    private static final String TAG = "ServiceHelper";
    private static final String CHANNEL_ID = "foreground_services";

    /**
     * From API 26 a service started from the background must be started as a foreground service,
     * which then has to call startForeground.
     */
    public static void startService(Intent intent) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                CyviFenApplication.instance.startForegroundService(intent);
            else
                CyviFenApplication.instance.startService(intent);
        } catch (Throwable t) {
            AppLogger.log(TAG, "startService " + intent + " got error: " + t);
        }
    }

    /**
     * The notification opens the service again with the intent that started it (none when the
     * intent is null). From API 29 the type is passed on; it must be the one the manifest declares.
     */
    public static void startForeground(Service service, Intent intent, int foregroundServiceType) {
        try {
            NotificationManager manager = (NotificationManager) service.getSystemService(Service.NOTIFICATION_SERVICE);
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, service.getString(R.string.foreground_channel_name), NotificationManager.IMPORTANCE_LOW));
                builder = new Notification.Builder(service, CHANNEL_ID);
            } else
                builder = new Notification.Builder(service);

            builder.setSmallIcon(R.drawable.blockimg)
                    .setContentTitle(CyviFenApplication.AppInfo.getAppName())
                    .setContentText(service.getString(R.string.foreground_service_text))
                    .setOngoing(true);
            if (intent != null)
                builder.setContentIntent(PendingIntent.getService(service, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

            int notificationId = service.getClass().getName().hashCode();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                service.startForeground(notificationId, builder.build(), foregroundServiceType);
            else
                service.startForeground(notificationId, builder.build());
        } catch (Throwable t) {
            AppLogger.log(TAG, "startForeground of " + service.getClass().getSimpleName() + " got error: " + t);
        }
    }
}
