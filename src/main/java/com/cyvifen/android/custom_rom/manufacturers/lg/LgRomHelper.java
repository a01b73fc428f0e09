package com.cyvifen.android.custom_rom.manufacturers.lg;

/**
 * Keeps whether the vpn runs, for the LG device features that depend on it.
 */
public class LgRomHelper {
    private static volatile boolean vpnRunning;

    public static void setVpnRunning(boolean running) {
        vpnRunning = running;
    }
}
