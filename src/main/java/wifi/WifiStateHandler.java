package wifi;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.cyvifen.android.netsvpn.CyviFenApplication;

import logging.AppLogger;

/**
 * Turns the device's Wi-Fi hotspot on or off.
 */
public class WifiStateHandler {
    private static final String TAG = "WifiStateHandler";

    /**
     * The hotspot has no public API; the platform's hidden setWifiApEnabled is used where the
     * device lets the app call it.
     *
     * @return true if the device took the request
     */
    public static boolean setHotspotEnabled(boolean enabled) {
        try {
            WifiManager wifiManager = (WifiManager) CyviFenApplication.instance.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            Object result = WifiManager.class.getMethod("setWifiApEnabled", android.net.wifi.WifiConfiguration.class, boolean.class)
                    .invoke(wifiManager, null, enabled);
            return Boolean.TRUE.equals(result);
        } catch (Throwable t) {
            AppLogger.log(TAG, "setHotspotEnabled(" + enabled + ") got error: " + t);
            return false;
        }
    }
}
