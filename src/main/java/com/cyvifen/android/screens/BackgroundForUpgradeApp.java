package com.cyvifen.android.screens;

import com.cyvifen.android.netsvpn.PrefsStore;

/**
 * Spaces the offers to upgrade the app: after an upgrade was asked for, the next offer waits the
 * given number of days.
 */
public class BackgroundForUpgradeApp {
    private static final String LAST_UPGRADE_REQUEST = "LastAppUpgradeRequest";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    public static boolean isUpgradeDue(int days) {
        long last = PrefsStore.getLong(LAST_UPGRADE_REQUEST, 0L);
        return System.currentTimeMillis() - last >= days * DAY_MILLIS;
    }

    public static void onUpgradeRequested() {
        PrefsStore.getInstance().putLong(LAST_UPGRADE_REQUEST, System.currentTimeMillis());
    }
}
