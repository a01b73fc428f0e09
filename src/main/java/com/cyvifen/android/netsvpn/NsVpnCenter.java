package com.cyvifen.android.netsvpn;

import android.os.SystemClock;

import logging.AppLogger;

/**
 * Vpn-wide events that other parts of the app report: an address conflict between the vpn subnet
 * and the device's own networks, and a reboot demand of the permanent block.
 */
public class NsVpnCenter {
    public static volatile long addressConflictTime;
    public static volatile long rebootDemandTime;

    /** Until the device reboots nothing passes the vpn: the block is enforced at once. */
    public static void onRebootDemand() {
        rebootDemandTime = SystemClock.elapsedRealtime();
        AppLogger.info("NsVpnCenter", "reboot demand - enforcing block on vpn");
        VpnController.enforceBlock();
    }
}
