package runner;

import java.io.File;

import logging.AppLogger;

/**
 * Tasks run before the device features are applied.
 */
public class RunTasks {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su", "/data/local/xbin/su", "/data/local/bin/su"};

    private RunTasks() {
    }

    /**
     * Looks for an su binary and logs whether the device is rooted; returns true when it is.
     */
    public static boolean treatRoot() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                AppLogger.log("RunTasks", "device is rooted: " + path);
                return true;
            }
        }
        return false;
    }
}
