package com.cyvifen.android.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyvifen.android.netsvpn.CyviFenApplication;

/**
 * Reads the device's active network. A failed read counts as not connected.
 */
public class NetworkChecker {
    private static NetworkChecker instance;

    public static synchronized NetworkChecker getInstance() {
        if (instance == null) {
            instance = new NetworkChecker();
        }
        return instance;
    }

    private static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) CyviFenApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public NetworkInfo getActiveNetworkInfo() {
        try {
            return getConnectivityManager().getActiveNetworkInfo();
        } catch (Exception e) {
            return null;
        }
    }

    /** The active network, which identifies it for per-network values such as a cached port. */
    public NetworkInfo getNetworkId() {
        return getActiveNetworkInfo();
    }

    public static boolean isConnected() {
        NetworkInfo info = getInstance().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when data saver keeps this app from using data in the background. */
    public static boolean hasBackgroundDataRestriction() {
        try {
            return getConnectivityManager().getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Type and extra info (wifi SSID or mobile APN) of a network, "none" for no network.
     */
    public static String getNetworkKey(NetworkInfo info) {
        if (info == null) return "none";
        return info.getTypeName() + ":" + info.getExtraInfo();
    }
}
