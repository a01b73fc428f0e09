package com.cyvifen.android.screens;

import com.cyvifen.android.netsvpn.PrefsStore;

/**
 * Whether the screen shown in front of the installation automation is on. The flag is kept in
 * preferences so the installer process sees it too.
 */
public class FrontOfInstallationAutomation {
    private static final String KEY = "FrontOfInstallationAutomationActive";

    public static void setActive(boolean active) {
        PrefsStore.getInstance().putBoolean(KEY, active);
    }
}
