package com.cyvifen.android.tcp_direct;

import com.cyvifen.android.netsvpn.PrefsStore;

/**
 * Direct mode: the traffic is not carried to a vpn server; the vpn keeps the packets on the device.
 */
public class TcpDirectMode {
    public static final String KEY = "TcpDirectMode";

    public static boolean isEnabled() {
        return PrefsStore.getBoolean(KEY, false);
    }
}
