/*
 * Watches the developer-options and USB-debugging settings and, while prevention is active, starts
 * a lock or a blocker screen. refreshDeveloperState reads both Settings.Global flags and arms
 * developerEverDisabled. updateDeveloperState then maps the flags to a DeveloperState and
 * publishes developerActive. Prevention depends on adbPreventionActive, which the "adb_protection"
 * watcher sets and PrefsStore persists. It is skipped while NsVpnClient.flagSet is set or while
 * remote support and remote control are both active.
 */
package app.protection;

import android.content.Intent;
import android.provider.Settings;

import com.cyvifen.android.apps.BlockerPopup;
import com.cyvifen.android.apps.AppInfoHelper;
import com.cyvifen.android.netsvpn.AdminActivity;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.NsVpnClient;
import com.cyvifen.android.netsvpn.ServerApi;
import com.cyvifen.android.netsvpn.PrefsStore;
import com.cyvifen.android.utils.Utils;

import app.manufacturer.ManufacturerFeaturesManager;

/**
 * This class is responisble for preventing developer mode / adb usage
 */
public class DeveloperOptionsGuard {
    static AppInfoHelper.SettingWatcher adbProtectionListener = null;
    public static boolean adbPreventionActive = false;
    public static boolean developerActive = false;
    public static boolean developerEverDisabled = false;
    private final static DeveloperOptionsGuard instance = new DeveloperOptionsGuard();
    /**
     * Stays null until the first updateDeveloperState, and each branch there sets it before
     * isDeveloper reads it.
     */
    private static DeveloperState developerState;

    public enum DeveloperState {
        NOT_DEVELOPER,
        IS_DEVELOPER,
        IMMEDIATE_DANGER
    }

    /**
     * Null means the setting has not been read yet; the checks treat null as false.
     */
    private Boolean developmentSettingsEnabled = null;
    private Boolean adbEnabled = null;

    private DeveloperOptionsGuard() {
    }

    private void updateDeveloperState() {
        try {
            boolean remoteSupportActive = (ManufacturerFeaturesManager.remoteSupport.isActive() && ManufacturerFeaturesManager.remoteControl.isActive());
            if (!NsVpnClient.flagSet && adbPreventionActive && !remoteSupportActive) {
                // An ADB flag outranks the developer-options flag, so IMMEDIATE_DANGER wins when
                // both are on.
                if (adbEnabled != null && adbEnabled) {
                    // IMMEDIATE_DANGER
                    setDeveloperState(DeveloperState.IMMEDIATE_DANGER);
                    handleAdbEnabled();
                } else {
                    if (developmentSettingsEnabled != null && developmentSettingsEnabled) {
                        // IS_DEVELOPER
                        if (developerState != DeveloperState.IS_DEVELOPER) {
                            CyviFenApplication.instance.prepareForPopup();
                            new AdminActivity.AdminPolicyHelper.LockData().startLock("CausedeveloperEnabled", "", "developer flag detected", false);
                        }
                        setDeveloperState(DeveloperState.IS_DEVELOPER);
                    } else {
                        // NOT_DEVELOPER
                        setDeveloperState(DeveloperState.NOT_DEVELOPER);
                    }
                }
            } else {
                setDeveloperState(DeveloperState.NOT_DEVELOPER);
            }
            // True for both IS_DEVELOPER and IMMEDIATE_DANGER because of their ordinal order;
            // reordering the enum changes this.
            developerActive = isDeveloper();
        } catch (Exception e) {
            // Could not get setting
        }
    }

    private static void setDeveloperState(DeveloperState state) {
        // Set the state
        developerState = state;
    }

    private static boolean isDeveloper() {
        return getDeveloperState().ordinal() >= DeveloperState.IS_DEVELOPER.ordinal();
    }

    /**
     * developerEverDisabled is cleared before locking, so while ADB stays on the popup launches
     * once. It can launch again only after a refresh sees developer options off and rearms the
     * flag. Nothing happens unless a password is set up.
     */
    private static void handleAdbEnabled() {
        if (developerEverDisabled && adbPreventionActive) {
            if (AdminActivity.AdminPolicyHelper.isPasswordSetUp()) {
                setDeveloperEverDisabled(false);
                AdminActivity.AdminPolicyHelper.lockData.startLock("CauseAdbEnabled", "", "ChangeAndLock - changed device sis not supported", false);
                Utils.startActivityWithRequest(CyviFenApplication.instance, new Intent(CyviFenApplication.instance, BlockerPopup.class).putExtra("Cause", "adb").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -2);
            }
        }
    }

    public synchronized static void setAdbPreventionActive(boolean active) {
        // A server request to enable prevention is overridden to false when
        // CyviFenApplication.isAdbAllowed returns true.
        adbPreventionActive = !CyviFenApplication.isAdbAllowed() && active;
        PrefsStore.getInstance().putBoolean("AdbPreventionActive", adbPreventionActive);
    }

    private synchronized static void setDeveloperEverDisabled(boolean b) {
        developerEverDisabled = b;
        PrefsStore.getInstance().putBoolean("DeveloperEverDisabled", developerEverDisabled);
    }

    /**
     * noRequirements bypasses the flagSet and adbPreventionActive gate. Otherwise, for example
     * with flagSet true, it returns false without reading the setting. A missing setting also
     * gives false.
     */
    public static boolean isDeveloperOptionEnabled(boolean isAdb, boolean noRequirements) {
        if (noRequirements || (!NsVpnClient.flagSet && adbPreventionActive)) {
            try {
                return Settings.Global.getInt(CyviFenApplication.instance.getContentResolver(),
                        isAdb ? Settings.Global.ADB_ENABLED :
                                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED) == 1;
            } catch (Exception ex) {
                // setting not found
            }
        }
        return false;
    }

    private static DeveloperState getDeveloperState() {
        return developerState;
    }

    public static DeveloperOptionsGuard getInstance() {
        return instance;
    }

    public synchronized void refreshDeveloperState() {
        try {
            // Because these reads are gated, both fields become false while prevention is off,
            // which leaves the state at NOT_DEVELOPER.
            adbEnabled = isDeveloperOptionEnabled(true, false);
            developmentSettingsEnabled = isDeveloperOptionEnabled(false, false);
            // Arms handleAdbEnabled the first time developer options are seen off, read whether
            // enforcement is on or not.
            if (!developerEverDisabled && !isDeveloperOptionEnabled(false, true)) {
                setDeveloperEverDisabled(true);
            }
            updateDeveloperState();
        } catch (Exception ex) {
            // problem, let it be for now
        }
    }

    public static void registerAdbListener(String _state) {
        // Register the server state changes

        if (DeveloperOptionsGuard.adbProtectionListener == null) {
            // The watcher is created once; later calls leave the existing one in place.
            DeveloperOptionsGuard.adbProtectionListener = new AppInfoHelper.SettingWatcher(
                    "adb_protection") {
                @Override
                public void onUpdate(ServerApi.ServerResponse _response) {
                    // Prevention follows the watcher's value: "1" enables it and any other value
                    // disables it.
                    setAdbPreventionActive(value.equals("1"));
                }
            };
        }
    }

}
