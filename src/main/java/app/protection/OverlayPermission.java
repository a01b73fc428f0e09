/*
 * Decides whether the app may draw over other apps and opens the system overlay-permission screen
 * when it may not. isOverlayAllowed returns true while InstallationFlow.overlayCheckEnabled is
 * off; otherwise checkOverlayPermission asks Settings.canDrawOverlays on a helper thread.
 * checkAndUpdateOverlay adds a package-installer exception and publishes overlayCheckPassed, and
 * showOverlayPromptIfNeeded opens the screen when the service is active and the check fails. If
 * the screen cannot be started, the overlay check is turned off globally.
 */
package app.protection;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.installation_flow.InstallationFlow;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.DeviceInfo;
import com.cyvifen.android.utils.Utils;

import con.netspark.mobile.R;

import layout.LayoutResources;

public abstract class OverlayPermission {
    public static long lastOverlayPromptTime;
    private static boolean overlayPromptShown = false;
    private static boolean overlayAllowed;
    public static boolean overlayCheckPassed = true;
    private static boolean overlayGranted;
    /**
     * Below API 23 the overlay permission is granted at install time, so the checks return true.
     */
    private static final boolean preMarshmallow;

    static {
        preMarshmallow = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        overlayAllowed = false;
        overlayGranted = false;
    }

    public static boolean isOverlayAllowed() {
        if (!InstallationFlow.overlayCheckEnabled) {
            return true;
        }
        return checkOverlayPermission();
    }

    public static boolean checkOverlayPermission() {
        if (preMarshmallow) {
            return true;
        }
        boolean canDrawOverlays = canDrawOverlays();
        overlayAllowed = canDrawOverlays;
        // overlayGranted becomes true only after the prompt has been shown, and only
        // onOverlayError sets it back to false.
        if (canDrawOverlays && overlayPromptShown) {
            overlayGranted = canDrawOverlays;
        }
        return canDrawOverlays;
    }

    public static boolean checkAndUpdateOverlay() {
        try {
            boolean isOverlayAllowed = isOverlayAllowed();
            // Counts as passing when pausedForPackageInstaller is set and the package installer is present.
            if (!isOverlayAllowed && CyviFenApplication.pausedForPackageInstaller && AppsDetector.instance.packages.contains("com.google.android.packageinstaller")) {
                isOverlayAllowed = true;
            }
            overlayCheckPassed = isOverlayAllowed;
            return isOverlayAllowed;
        } catch (Exception e) {
            return false;
        }
    }

    public static void showOverlayPromptIfNeeded() {
        try {
            // Prompts only when the service is active, the OVERLAY layout is available, OVERLAY is
            // not listed as a no-needed action and the check fails. lastOverlayPromptTime records
            // the time in elapsedRealtime.
            if (CyviFenApplication.ServiceState.isActive() && LayoutResources.isAvailable(LayoutResources.Item.OVERLAY) && !InstallationFlow.noNeededActions.contains("OVERLAY") && !checkAndUpdateOverlay()) {
                CyviFenApplication.instance.prepareForPopup();
                lastOverlayPromptTime = SystemClock.elapsedRealtime();
                showOverlayPermissionScreen(CyviFenApplication.instance, false);
            }
        } catch (Throwable ignored) {
        }
    }

    public static void showOverlayPermissionScreen(Context context, boolean newTask) {
        try {
            Utils.myStartActivity(context, createOverlayIntent(newTask), true, R.string.pop_activity_removal_protection_type);
            if (!overlayPromptShown) {
                overlayPromptShown = true;
            }
        } catch (Exception ignored) {
            // Once launching fails, isOverlayAllowed returns true from then on, so this prompt
            // path stops.
            InstallationFlow.overlayCheckEnabled = false;
        }
    }

    private static Intent createOverlayIntent(boolean newTask) {
        // The package: URI points the settings screen at this app's own entry.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + CyviFenApplication.getAppPackageName()));
        if (newTask) {
            // NEW_TASK is required to start an activity from a non-activity context such as the
            // application.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        }
        return intent;
    }

    public static boolean isOverlayGranted() {
        return overlayGranted;
    }

    public static void onOverlayError(Exception e) {
        String message = e.getMessage();
        // Only a message containing "permission denied" resets the cached states; other errors
        // leave them as they are.
        if (message != null && message.contains("permission denied")) {
            overlayGranted = false;
            overlayAllowed = false;
        }
    }

    public static boolean isInstallIdle() {
        return !CyviFenApplication.installInProgress;
    }

    /**
     * The query runs on a new thread that the caller joins, so the caller blocks until it ends. If
     * the thread throws, the result stays FALSE. If the join is interrupted, the setting is read
     * directly on the calling thread.
     */
    private static boolean canDrawOverlays() {
        final Boolean[] result = {Boolean.FALSE};
        Thread thread = new Thread() {
            @Override
            public void run() {
                result[0] = Boolean.valueOf(Settings.canDrawOverlays(CyviFenApplication.instance.getApplicationContext()));
            }
        };
        thread.start();
        try {
            thread.join();
        } catch (Exception ignored) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return Settings.canDrawOverlays(CyviFenApplication.instance.getApplicationContext());
            }
        }
        return result[0].booleanValue();
    }

    public static boolean needsOverlayPermission() {
        // Needed from API 23 on, except on devices where DeviceInfo.isAndroidGo returns true.
        return !preMarshmallow && !DeviceInfo.isAndroidGo();
    }
}
