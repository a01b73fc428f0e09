package com.cyvifen.android.netsvpn;

import logging.AppLogger;

/**
 * Enforces the permanent block over the vpn: while the block is active the interface's packets
 * are dropped instead of being routed to the vpn server.
 */
public class VpnController {
    private static volatile boolean blockEnforced;

    public static void enforceBlock() {
        AppLogger.info("VpnController", "enforcing block");
        blockEnforced = true;
        // the vpn must be up, with its interface, to hold the traffic
        NsVpnService.restartVpn(NsVpnService.tunDescriptor == null);
    }

    static boolean isBlocking() {
        if (blockEnforced && !AdminActivity.PermanentBlock.isActive()) {
            blockEnforced = false;
        }
        return blockEnforced;
    }
}
