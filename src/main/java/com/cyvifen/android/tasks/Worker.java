package com.cyvifen.android.tasks;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.ServerApi;
import com.cyvifen.android.screens.BackgroundForUpgradeApp;
import com.cyvifen.android.utils.Utils;

import download.Downloader;
import logging.AppLogger;
import plugin.CommandRunner;
import server.HashUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs the app's own actions and commands one after another on a background thread, and installs
 * packages through the runner plugin while it is active.
 */
public class Worker {
    private static final String TAG = "TasksWorker";
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * The runner plugin is there to install packages for this app.
     */
    public static boolean isActive() {
        return CommandRunner.runner.isRunning();
    }

    /**
     * Asks the runner plugin to install packageName; without it the store page of the package
     * opens.
     */
    public static void install(String packageName, Activity activity) {
        if (isActive()) {
            Map<String, String> params = new HashMap<>();
            params.put("PACKAGE_EXTRA_NAME", packageName);
            Manager.sendAction("ACTION_INSTALL_PLUGIN_PACKAGE", params);
        } else {
            Utils.startActivitySimple(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        }
    }

    static Future<?> run(String name, Map params) {
        return executor.submit(() -> execute(name, params));
    }

    private static void execute(String name, Map params) {
        try {
            switch (name) {
                case "ACTION_UPDATE_ALL_SETTINGS":
                    // every answer of the server carries the account settings to their watchers
                    ServerApi.send(new ServerApi.ServerRequest("get_settings"));
                    break;
                case "update_application":
                    BackgroundForUpgradeApp.onUpgradeRequested();
                    Downloader.download(HashUtil.buildPath("download_app", null) + HashUtil.joinParams(null),
                            Downloader.TYPE_UPDATE_APP, false, "", CyviFenApplication.getAppPackageName(), false, false);
                    break;
                case "SHARE_LOGS_ACTION":
                    Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, AppLogger.readLog());
                    Utils.startActivitySimple(CyviFenApplication.instance, Intent.createChooser(share, null));
                    break;
                case "RESEND_LOGS_ACTION":
                    ServerApi.send(new ServerApi.ServerRequest("send_logs", AppLogger.readLog()));
                    break;
                default:
                    AppLogger.log(TAG, "no task for " + name + " " + params);
                    break;
            }
        } catch (Throwable e) {
            AppLogger.log(TAG, name + " got error " + e);
        }
    }
}
