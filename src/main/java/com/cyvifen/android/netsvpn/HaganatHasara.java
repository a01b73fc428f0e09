package com.cyvifen.android.netsvpn;

/**
 * The user's choice on the uninstall-protection screen (protection against removal).
 */
public final class HaganatHasara {
    private HaganatHasara() {
    }

    public static boolean isAgreed() {
        return PrefsStore.getBoolean("UninstallProtection", true);
    }

    public static void setAgreed(boolean agreed) {
        PrefsStore.getInstance().putBoolean("UninstallProtection", agreed);
    }
}
