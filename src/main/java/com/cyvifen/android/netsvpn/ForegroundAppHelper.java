/*
 * Tells which app and which activity are in front: through accessibility tracking when it is on,
 * or through a detector otherwise. Any error gives an empty string.
 */
package com.cyvifen.android.netsvpn;

import android.app.ActivityManager;

import com.cyvifen.android.accessibility.MyAccessibilityService;
import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.apps.ForegroundAppDetector;

public abstract class ForegroundAppHelper {

    private static ActivityManager activityManager;

    /**
     * True for names like "com.android.settings.DeviceAdminAdd", meaning the settings package
     * prefix plus the DeviceAdminAdd suffix.
     */
    public static boolean isDeviceAdminScreen(String name) {
        if (name == null)
            return false;

        if (name.startsWith("com.android.settings") && name.endsWith(".DeviceAdminAdd")) {
            return true;
        }
        return false;
    }

    static synchronized String getForegroundApp() {
        try {
            return CyviFenApplication.accessibilityMode || MyAccessibilityService.isServiceEnabled() ? AppsDetector.foregroundInfo.packageName : ForegroundAppDetector.getInstance().getForegroundPackage(activityManager);
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Only accessibility tracking supplies an activity name, so without it the result is always
     * "".
     */
    static synchronized String getForegroundActivity() {
        try {
            if (CyviFenApplication.accessibilityMode || MyAccessibilityService.isServiceEnabled()) {
                return AppsDetector.foregroundInfo.activityName;
            }
        } catch (Exception ignored) {
        }
        return "";
    }
}
