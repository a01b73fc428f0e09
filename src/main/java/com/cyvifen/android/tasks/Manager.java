package com.cyvifen.android.tasks;

import android.content.Intent;

import com.cyvifen.android.netsvpn.CyviFenApplication;

import logging.AppLogger;
import plugin.CommandRunner;

import java.util.Map;

/**
 * Hands actions and commands on: plugin actions go as a broadcast to the command runner's
 * package, all others run in this app on the Worker thread.
 */
public class Manager {
    private static final String TAG = "TasksManager";

    /**
     * Plugin actions, sent while the runner plugin works for this app.
     */
    public static void sendAction(String action, Map params) {
        sendAction(action, params, true);
    }

    public static void sendAction(String action, Map params, boolean toPlugin) {
        if (!toPlugin) {
            Worker.run(action, params);
            return;
        }
        try {
            Intent intent = new Intent(action).setPackage(CommandRunner.instance.getPackageName());
            if (params != null) {
                for (Object entry : params.entrySet()) {
                    Map.Entry pair = (Map.Entry) entry;
                    intent.putExtra(String.valueOf(pair.getKey()), pair.getValue() == null ? null : String.valueOf(pair.getValue()));
                }
            }
            intent.putExtra("SENDER_PACKAGE", CyviFenApplication.getAppPackageName());
            CyviFenApplication.appContext.sendBroadcast(intent);
        } catch (Throwable e) {
            AppLogger.log(TAG, "sendAction " + action + " got error " + e);
        }
    }

    public static void sendCommand(String command, Map params) {
        Worker.run(command, params);
    }
}
