/*
 * Checks and requests the storage permission this class needs, and reports the photos, location
 * and notification permission states to the server. The static block picks a single storage
 * permission by SDK level. needsPermissions tests that permission, and getPermissionsIfNeeded
 * passes an activity to requestPermissions, which shows the system dialog. The check*Permission
 * methods compare each current state with a "0"/"1" value kept in PrefsStore and send an
 * update_permission request on a new thread only when that value is empty or differs. The methods
 * that read or write lastPermissionCheckTime and lastRequestTime are synchronized on the class, so
 * those timestamps are guarded by the class lock.
 */
package app.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.ServerApi;
import com.cyvifen.android.netsvpn.PrefsStore;
import com.cyvifen.android.utils.Utils;

import con.netspark.mobile.R;

import logging.AppLogger;

import java.util.Arrays;

import storage.StorageAccess;

public abstract class PermissionRequester {
    public static String locationKey;
    private static long lastPermissionCheckTime;
    private static long lastRequestTime;
    public static String notificationKey;
    public static String photosKey;
    /**
     * Holds one entry set in the static block: MANAGE_EXTERNAL_STORAGE from API 30 (R),
     * WRITE_EXTERNAL_STORAGE below it.
     */
    public static String[] permissions;

    /**
     * Returns true when a permission in the list is missing. The MANAGE_EXTERNAL_STORAGE entry is
     * judged by StorageAccess.isAccessMissing rather than hasPermission, and every branch for it
     * returns, ending the loop. With showPrompt true it shows a toast, opens the access settings
     * and returns false, and any Throwable there also gives false.
     */
    public static synchronized boolean needsPermissions(boolean showPrompt) {
        // Below API 23 permissions are granted at install time, so nothing can be missing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        for (String permission : permissions) {
            if (permission.contains("android.permission.MANAGE_EXTERNAL_STORAGE")) {
                if (!StorageAccess.isAccessMissing()) {
                    return false;
                }
                if (!showPrompt) {
                    return true;
                }
                try {
                    // Posting to the main looper lets the toast run on the UI thread whichever
                    // thread called in.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Utils.showToastWithContext(String.format(CyviFenApplication.instance.getResources().getString(R.string.enable_usage_access_for_filtration_turn_on), CyviFenApplication.AppInfo.getAppName()), CyviFenApplication.instance.getApplicationContext());
                        }
                    });
                    StorageAccess.openAccessSettings();
                    // Returns false so the caller does not also open the runtime dialog, which
                    // cannot grant this special access.
                    return false;
                } catch (Throwable ignored) {
                    return false;
                }
            } else if (!hasPermission(permission)) {
                return true;
            }
        }
        return false;
    }

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            permissions = new String[]{"android.permission.MANAGE_EXTERNAL_STORAGE"};
        } else {
            permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
        }
        photosKey = "hasPhotosPermission";
        locationKey = "hasLocationPermission";
        notificationKey = "hasNotificationPermission";
    }

    /**
     * Runs a real check at most once per 5000 ms of elapsedRealtime. For example, a call at 10000
     * stores 10000, a call at 14000 (diff 4000) is skipped, and one at 15001 runs. When
     * finishActivity is true, the given activity is finished on each path where one is known,
     * including after a caught Throwable.
     */
    public static synchronized void getPermissionsIfNeeded(Activity activity, boolean finishActivity, boolean force) {
        try {
            AppLogger.log("RequestPermissions", "getPermissionsIfNeededFromMainThread");
            if (SystemClock.elapsedRealtime() - lastPermissionCheckTime > 5000) {
                lastPermissionCheckTime = SystemClock.elapsedRealtime();
                if (needsPermissions(true)) {
                    if (activity == null) {
                        // With no activity passed, the one from ActivityTracker is used; if that
                        // is null too, nothing is requested.
                        activity = ActivityTracker.getForegroundActivity(-1L);
                        if (activity == null) {
                            if (finishActivity && activity != null) {
                                try {
                                    activity.finish();
                                } catch (Throwable ignored) {
                                }
                            }
                            return;
                        }
                    }
                    requestPermissions(force, activity, finishActivity);
                }
                if (finishActivity && activity != null) {
                    try {
                        activity.finish();
                    } catch (Throwable ignored) {
                    }
                }
            } else if (finishActivity && activity != null) {
                try {
                    activity.finish();
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored2) {
            if (finishActivity && activity != null) {
                try {
                    activity.finish();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Shows the system dialog when forced, when it has never been shown (lastRequestTime 0), or
     * more than 300000 ms after the last one. For example, a request at 60000 followed by one at
     * 200000 (diff 140000) is only logged. Request code 100 is what the activity's permission
     * result callback receives.
     */
    private static synchronized void requestPermissions(boolean force, Activity activity, boolean finishActivity) {
        AppLogger.log("RequestPermissions", "MyRequestPermissions - force: " + force + ", a: " + activity + ",permissions: " + Arrays.toString(permissions));
        try {
            if (force || lastRequestTime == 0 || SystemClock.elapsedRealtime() - lastRequestTime > 300000) {
                lastRequestTime = SystemClock.elapsedRealtime();
                // Activity.requestPermissions exists only from API 23; the only caller reaches it
                // after needsPermissions(true), which returns false below that level.
                activity.requestPermissions(permissions, 100);
            } else {
                AppLogger.log("RequestPermissions", "MyRequestPermissions not poping permission screen beacause too close to last time");
            }
            if (!finishActivity) {
                return;
            }
        } catch (Throwable t) {
            try {
                AppLogger.log("RequestPermissions", "MyRequestPermissions " + t);
            } catch (Throwable t2) {
                // If even logging the failure throws, the activity is still finished before the
                // error is rethrown.
                if (finishActivity) {
                    try {
                        activity.finish();
                    } catch (Throwable ignored) {
                    }
                }
                throw t2;
            }
            if (!finishActivity) {
                return;
            }
        }
        try {
            activity.finish();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Any failure while checking counts as denied.
     */
    public static synchronized boolean hasPermission(String permission) {
        int result;
        try {
            result = ContextCompat.checkSelfPermission(CyviFenApplication.getContext(), permission);
        } catch (Throwable ignored) {
            result = PackageManager.PERMISSION_DENIED;
        }
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The photos state comes from needsPermissions(false), which checks the storage permission
     * without prompting. For example, saved "1" with access now missing stores "0" and sends
     * {"photos","0"}, while an unchanged state sends nothing.
     */
    public static void checkPhotosPermission() {
        boolean granted = !needsPermissions(false);
        String saved = PrefsStore.getString(photosKey, "");
        if (saved.equals("") || (saved.equals("0") && granted) || (saved.equals("1") && !granted)) {
            final String[] values = {"photos", granted ? "1" : "0"};
            // The preference is written before the send, and send exceptions are swallowed. A
            // failed report is therefore not resent by later checks, because the stored value
            // already matches.
            PrefsStore.getInstance().putString(photosKey, values[1]);
            AppLogger.log("RequestPermissions", "checkPhotosPermission - Update the server - Photos was " + (granted ? "turned on" : "turned off"));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PermissionRequester.updatePhotosPermission(values);
                }
            }).start();
        }
    }

    private static void updatePhotosPermission(String[] values) {
        try {
            ServerApi.send(new ServerApi.ServerRequest("update_permission", values).withRetries("0"));
        } catch (Exception ignored) {
        }
    }

    public static void checkLocationPermission() {
        boolean granted;
        // Location counts as granted when either the fine or the coarse permission is held.
        if (hasPermission("android.permission.ACCESS_FINE_LOCATION") || hasPermission("android.permission.ACCESS_COARSE_LOCATION")) {
            granted = true;
        } else {
            granted = false;
        }
        String saved = PrefsStore.getString(locationKey, "");
        if (saved.equals("") || (saved.equals("0") && granted) || (saved.equals("1") && !granted)) {
            final String[] values = {"location", granted ? "1" : "0"};
            AppLogger.log("RequestPermissions", "checkLocationPermission - Update the server - location was " + (granted ? "turned on" : "turned off"));
            PrefsStore.getInstance().putString(locationKey, values[1]);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PermissionRequester.updateLocationPermission(values);
                }
            }).start();
        }
    }

    private static void updateLocationPermission(String[] values) {
        try {
            ServerApi.send(new ServerApi.ServerRequest("update_permission", values).withRetries("0"));
        } catch (Exception ignored) {
        }
    }

    public static void checkNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so on older devices nothing
        // is stored or sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean granted = hasPermission("android.permission.POST_NOTIFICATIONS");
            String saved = PrefsStore.getString(notificationKey, "");
            if (saved.equals("") || (saved.equals("0") && granted) || (saved.equals("1") && !granted)) {
                final String[] values = {"notification", granted ? "1" : "0"};
                PrefsStore.getInstance().putString(notificationKey, values[1]);
                AppLogger.log("RequestPermissions", "checkNotificationPermission - Update the server - Notification was " + (granted ? "turned on" : "turned off"));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        PermissionRequester.updateNotificationPermission(values);
                    }
                }).start();
            }
        }
    }

    private static void updateNotificationPermission(String[] values) {
        try {
            ServerApi.send(new ServerApi.ServerRequest("update_permission", values).withRetries("0"));
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs the three checks in order under the class lock; an exception in one skips the checks
     * after it.
     */
    public static synchronized void checkPermissions() {
        try {
            checkPhotosPermission();
            checkLocationPermission();
            checkNotificationPermission();
        } catch (Exception ignored) {
        }
    }
}
