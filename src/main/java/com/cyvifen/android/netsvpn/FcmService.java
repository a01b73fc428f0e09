package com.cyvifen.android.netsvpn;

import android.os.SystemClock;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.cyvifen.android.utils.Utils;

import logging.AppLogger;

import java.util.Map;

public class FcmService extends FirebaseMessagingService {
    private static final String TAG = "FcmService";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            if (!CyviFenApplication.messagingEnabled) return;

            final Map<String, String> data = message.getData();
            final String command = data.get("command");
            if (command == null) {
                AppLogger.warn(TAG, "fcm got null command");
            } else {
                AppLogger.warn(TAG, "fcm got new command: " + command);
                final String commandId = data.get("command_id");
                if (commandId != null) CyviFenApplication.commandQueue.addCommand(command, commandId, 4);
            }
        } catch (Throwable e) {
            Utils.logByLevel(TAG, "onMessageReceived get error: " + e, 1);
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        Utils.logByLevel(TAG, "fcm got deleted messages on server", 1);

        refreshAllApps();
    }

    @Override
    public void onMessageSent(String s) {
        super.onMessageSent(s);
    }

    @Override
    public void onNewToken(String registrationId) {
        super.onNewToken(registrationId);
        Utils.logByLevel(TAG, "get fcm id (length: " + registrationId.length() + ")", 0);
        FcmRegistrar.getInstance().setRegistrationId(registrationId);
    }

    @Override
    public void onSendError(String s, Exception e) {
        super.onSendError(s, e);
        Utils.logByLevel(TAG, "onSendError - s: " + s + ", e: " + e, 2);
    }

    private void refreshAllApps() {
        try {
            CyviFenApplication.commandQueue.addCommand("update_all_apps", "0", 4);
            SystemClock.sleep(2000);
            CyviFenApplication.commandQueue.addCommand("update_all_apps_ext", "0", 4);
            SystemClock.sleep(2000);
            CyviFenApplication.commandQueue.addCommand("update_tt", "0", 4);

            ServerApi.send(new ServerApi.ServerRequest("resend_cmds"));
        } catch (Exception ignored) { }
    }
}
