/*
 * Switches Wi-Fi on or off through WifiManager and reports a network snapshot. The change methods
 * are static synchronized, so they run one at a time. Each brackets its change with
 * beginNetworkChange and endNetworkChange, which are empty. Mobile data and airplane mode always
 * read as off.
 */
package com.cyvifen.android.netsvpn;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import com.cyvifen.android.network.NetworkChecker;

import logging.AppLogger;
import model.NetworkStatus;

public abstract class NetworkModeServices {
    /**
     * setWifi waits 1s if it changed anything. After a further 500ms pause,
     * NetworkChecker.isConnected is polled every 500ms until it is true or 5000ms have passed
     * since startWork. Any exception, including an interrupt, ends the wait silently.
     */
    static synchronized void enableWifiAndWait() {
        try {
            beginNetworkChange();
            setWifi(true);
            endNetworkChange();
            long startWork = SystemClock.elapsedRealtime();
            Thread.sleep(500);
            // Wait up to 5 seconds for a connection
            do {
                long elapsed = SystemClock.elapsedRealtime();
                if (5000 + startWork <= elapsed) {
                    return;
                }
                Thread.sleep(500);
            } while (!NetworkChecker.isConnected());
        } catch (Exception e) {
        }
    }

    /**
     * Only wifiOn is applied; airplaneOn and mobileOn are just logged.
     */
    public static synchronized void applyNetworkStatus(NetworkStatus status) {
        try {
            beginNetworkChange();
            setWifi(status.wifiOn);
            endNetworkChange();
            AppLogger.log("NetworkModeServices", "setting network status: airplane=" + status.airplaneOn + ", wifi=" + status.wifiOn + ", mobile=" + status.mobileOn);
        } catch (Exception e) {
        }
    }

    private static void beginNetworkChange() {
    }

    private static void endNetworkChange() {
    }

    public static synchronized void disableWifi() {
        try {
            beginNetworkChange();
            setWifi(false);
            endNetworkChange();
        } catch (Throwable e) {
        }
    }

    private static void setWifi(boolean on) {
        setWifiState(on, true);
    }

    /**
     * Does nothing when Wi-Fi is already in the requested state. After a change it sleeps 1s when
     * waitAfter is set, and an interrupt restores the thread's interrupt flag.
     */
    private static void setWifiState(boolean on, boolean waitAfter) {
        try {
            if (isWifiOn() == on) {
                return;
            }
            ((WifiManager) CyviFenApplication.instance.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(on);
            if (waitAfter) {
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The mobile and airplane fields come from methods that return false.
     */
    public static NetworkStatus currentNetworkStatus() {
        NetworkStatus result = new NetworkStatus();
        result.set(isWifiOn(), isMobileDataOn(), isAirplaneModeOn());
        return result;
    }

    public static boolean isAirplaneModeOn() {
        return false;
    }

    private static boolean isMobileDataOn() {
        return false;
    }

    /**
     * Any exception is reported as Wi-Fi off.
     */
    private static boolean isWifiOn() {
        try {
            return ((WifiManager) CyviFenApplication.instance.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
        } catch (Exception e) {
            return false;
        }
    }
}
