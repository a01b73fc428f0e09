package com.cyvifen.android.custom_rom.manufacturers.samsung;

import android.content.Intent;
import android.os.Bundle;

import com.cyvifen.android.netsvpn.CyviFenApplication;

import app.manufacturer.ManufacturerFeaturesManager;
import logging.AppLogger;

/**
 * Sends commands to the current manager app as broadcasts limited to its package.
 */
public class SendCommands {
    private static final String ACTION_COMMAND = ".ACTION_COMMAND";
    private static final String EXTRA_COMMAND = "command";

    private SendCommands() {
    }

    /**
     * The action is the manager package plus ACTION_COMMAND; extras may be null. Returns false
     * when there is no manager package or sending fails.
     */
    public static boolean send(String command, Bundle extras) {
        String managerPackage = ManufacturerFeaturesManager.getInstance().getManagerPackage();
        if (command == null || managerPackage == null || managerPackage.isEmpty() || managerPackage.equals("----")) {
            return false;
        }
        try {
            Intent intent = new Intent(managerPackage + ACTION_COMMAND).setPackage(managerPackage);
            if (extras != null) {
                intent.putExtras(extras);
            }
            intent.putExtra(EXTRA_COMMAND, command);
            CyviFenApplication.appContext.sendBroadcast(intent);
            return true;
        } catch (Throwable e) {
            AppLogger.log("SendCommands", "send " + command + " failed: " + e);
            return false;
        }
    }
}
