package com.cyvifen.android.netsvpn;

import android.os.SystemClock;

import logging.AppLogger;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Tells whether the device reaches the network over IPv6 only (no IPv4 address on any up,
 * non-loopback, non-tun interface), so the tunnels use the servers' IPv6 addresses.
 */
public class IpVersionChecker {
    private static final String TAG = "IpVersionChecker";
    private static final IpVersionChecker instance = new IpVersionChecker();

    private static volatile boolean v6;
    private static volatile long lastCheckTime;
    private static volatile String lastCheckResult = "none";
    private volatile int state;
    private volatile Thread checkThread;

    public static IpVersionChecker getInstance() {
        return instance;
    }

    public static boolean isV6() {
        return v6;
    }

    /** The result of the last check; with refresh a new check is started as well. */
    public static String getLastCheckResult(boolean refresh) {
        if (refresh) {
            instance.startCheck();
        }
        return lastCheckResult + (lastCheckTime == 0 ? "" : " (" + (SystemClock.elapsedRealtime() - lastCheckTime) / 1000 + " s ago)");
    }

    /** Records the net loop's progress: 2 new addresses, 3 tunnels created, 4 awaiting the server's answer. */
    public void notifyState(int state) {
        if (this.state != state) {
            AppLogger.debug(TAG, "state " + this.state + " -> " + state);
        }
        this.state = state;
    }

    public synchronized void startCheck() {
        if (checkThread != null && checkThread.isAlive()) {
            return;
        }
        checkThread = new Thread(this::check, "IpVersionCheck");
        checkThread.start();
    }

    private void check() {
        boolean hasV4 = false;
        boolean hasV6 = false;
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback() || ni.getName().startsWith("tun")) {
                    continue;
                }
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a.isLinkLocalAddress() || a.isLoopbackAddress()) {
                        continue;
                    }
                    if (a instanceof Inet4Address) {
                        hasV4 = true;
                    } else if (a instanceof Inet6Address) {
                        hasV6 = true;
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.warn(TAG, "check failed " + e);
            lastCheckResult = "error";
            return;
        }
        boolean newV6 = !hasV4 && hasV6;
        lastCheckResult = hasV4 ? (hasV6 ? "v4+v6" : "v4") : (hasV6 ? "v6" : "none");
        lastCheckTime = SystemClock.elapsedRealtime();
        if (newV6 != v6) {
            v6 = newV6;
            AppLogger.info(TAG, "ip version changed, v6=" + v6);
            NetServiceHelper.refreshAddresses(v6);
            NetServiceHelper.requestRestart(16);
        }
    }
}
