package com.cyvifen.android.custom_rom.activate_owner;

import com.cyvifen.android.netsvpn.PrefsStore;

/**
 * State of the device-owner activation process, kept in preferences so it survives restarts.
 */
public final class OwnerJs {
    private static final String KEY = "ActivateOwnerProcess";

    private OwnerJs() {
    }

    /**
     * @param clear end the process after reporting it
     */
    public static boolean isOnActivateOwnerProcess(boolean clear) {
        boolean on = PrefsStore.getBoolean(KEY, false);
        if (on && clear)
            setActivateOwnerProcess(false);
        return on;
    }

    public static void setActivateOwnerProcess(boolean on) {
        PrefsStore.getInstance().putBoolean(KEY, on);
    }
}
