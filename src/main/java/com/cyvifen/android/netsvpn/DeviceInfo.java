package com.cyvifen.android.netsvpn;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;

import com.cyvifen.android.utils.Utils;

import java.lang.reflect.Method;
import java.util.Locale;

import gps.GpsSetup;
import logging.AppLogger;

/**
 * Static helpers that gather device details. Lazily filled fields stay cached for the life of the
 * process, except hardwareId, which keeps the sentinel "-" until a read succeeds.
 */
public class DeviceInfo {
    /**
     * "-" means not read yet or the last read failed, and getHardwareId retries while it holds
     * this value.
     */
    private static String hardwareId = "-";
    private static String blankValue;
    /**
     * Boxed so that null can mean not queried yet. isAndroidGo leaves it null after a failed query
     * so the next call tries again.
     */
    private static Boolean lowRamDevice;
    private static String wifiMacAddress;

    /**
     * Builds a block of key/value lines. Any exception discards the partial text and returns ""
     * instead of a half-built block.
     */
    public static String getDeviceInfo() {
        String r = "";

        try {
            String dI = "_________________________________________\n\n" +
            "Device info:\n\n";
            dI += Utils.keyValueLine("MyVersion", "41.41");
            dI += Utils.keyValueLine("MyVersionInt", String.valueOf(4141));
            // Calling the getter here triggers the lazy read, so building this report can also
            // store the hardware id and start a change report.
            dI += Utils.keyValueLine("MyDeviceHardwareId", getHardwareId()); // hardwareId
            dI += Utils.keyValueLine("MyWifiMacAddress", getWifiMacAddress()); // wifiMacAddress
            dI += Utils.keyValueLine("DefaultLang", getDefaultLanguage());
            dI += Utils.keyValueLine("DefaultCountry", getDefaultCountry());
            dI += Utils.keyValueLine("CountryCodeByIp", PrefsStore.getString("country_code_by_ip", ""));
            dI += Utils.keyValueLine("RTL", String.valueOf(isRtl()));
            dI += Utils.keyValueLine("GOOGLE_PLAY_APK", String.valueOf(true));
            r = dI;
        } catch (Exception e) {}

        return r;
    }

    /**
     * gets all the account names on device that are email addresses
     *
     * @return string of all emails separated by comma
     */
    static synchronized String getAccountEmails() {
        String accountDescription = "";
        AccountManager accMgr;

        try {
            accMgr = AccountManager.get(CyviFenApplication.instance.getBaseContext());
            Account[] accounts = accMgr.getAccounts();
            for (Account acc : accounts) {
                String acname = acc.name;

                // keep only account names that are email addresses
                if (Patterns.EMAIL_ADDRESS.matcher(acname).matches()) {
                    accountDescription += acname + ",";
                }
            }

            // remove comma from end of string
            if (accountDescription.endsWith(",")) {
                accountDescription = accountDescription.substring(0, accountDescription.length() - 1);
            }
        } catch (Exception e) {}

        return accountDescription;
    }

    /**
     * checks whether current language is hebrew
     *
     * @return true if it is hebrew
     */
    public static boolean isHebrewLanguage() {
        String defaultLang = getDefaultLanguage();

        // Only "iw" is compared, so a locale that reports "he" is not treated as Hebrew here.
        return defaultLang.equals("iw");
    }
    public static boolean isRtl() {
        return isHebrewLanguage();
    }

    /**
     * gets the default country (NOT BY IP)
     *
     * @return two letter country code
     */
    private static String getDefaultCountry() {
        String defaultCountry = "";

        try {
            defaultCountry = Locale.getDefault().getCountry();
        } catch (Exception e) {}

        return defaultCountry;
    }

    /**
     * gets the Android ID, left-padded with zeros to at least 16 chars
     *
     * @return the Android ID as string (at least 16 chars)
     */
    private static String getAndroidId() {
        ContentResolver c_resolver = CyviFenApplication.instance.getBaseContext().getContentResolver();
        String androidId = Settings.Secure.getString(c_resolver,
                Settings.Secure.ANDROID_ID);

        // Left-pads to 16 chars, so "a1b2" becomes "000000000000a1b2". Ids of 16 or more chars are
        // kept as they are.
        while (androidId.length() < 16) {
            androidId = "0" + androidId;
        }

        return androidId;
    }

    /**
     * gets the default language of the phone by user
     *
     * @return two letter  string
     */
    public static String getDefaultLanguage() {
        String defaultLang = "";

        try {
            defaultLang = Locale.getDefault().getLanguage();
        } catch (Exception e) {}

        return defaultLang;
    }

    /**
     * gets the location
     *
     * @return the location given by GpsSetup
     */
    public static Location getLocation() {
        Location resultLocation = GpsSetup.getLocation();
        AppLogger.logDebug("DeviceInfo", "getLocation: " + resultLocation);

        return resultLocation;
    }

    /**
     * gets the hardware id from the Android id
     *
     * @return the hardware id, or "-" if it could not be read
     */
    public static synchronized String getHardwareId() {
        //returns a hardware id in the form of a zero-padded Android id

        if (hardwareId.equals("-")) {
            //means we hadn't tried to init it yet
            try {
                String result  = getAndroidId();
                // Before preferences are ready, the id is returned without caching. hardwareId
                // stays "-", so the comparison with the stored id happens on a later call.
                if (!PrefsStore.isInitialized()) return result;

                // A stored id that differs from the fresh one is kept under LAST_HwID, and a
                // background report starts that runs until that key is removed.
                String previous = PrefsStore.getString("MY_HwID", "-");
                if (previous.equals("-")) {
                    // initialization
                    PrefsStore.getInstance().putString("MY_HwID", result);
                } else if (!previous.equals(result)) {
                    //problem
                    String errorMessage = "change HwID detect: last - " + previous + ", new - " + result;
                    Utils.logAndReport(new Exception(errorMessage), "DeviceInfo", errorMessage, Log.DEBUG);
                    // Both keys are written before the report starts, because reportHwIdChange
                    // returns at once when LAST_HwID is absent.
                    PrefsStore.getInstance().putString("MY_HwID", result)
                            .putString("LAST_HwID", previous);

                    startHwIdReport();
                } else if (PrefsStore.contains("LAST_HwID")) {
                    // a change detected before a restart that the server has not acknowledged yet
                    startHwIdReport();
                }

                //update global variable
                hardwareId = result;
            } catch (Throwable e) {
                // Throwable is caught so that even errors keep the sentinel and allow a retry. The
                // nested try stops a failing report from escaping.
                hardwareId = "-"; //make sure that we will try again
                try { Utils.logAndReport(e, "DeviceInfo", "trying to get device hardware id " + e, Log.DEBUG); } catch (Exception ex) {}
            }
        }

        return hardwareId;
    }

    /**
     * returns the blankValue value, initializing it if needed
     *
     * @return the blank value
     */
    static String getBlankValue() {
        if (blankValue == null) {
            initBlankValue();
        }

        return blankValue;
    }

    /**
     * returns the wifiMacAddress value, loading it if needed
     *
     * @return the wifi MAC address, or an empty string
     */
    static String getWifiMacAddress() {
        if (wifiMacAddress == null) {
            loadWifiMacAddress();
        }

        return wifiMacAddress;
    }

    public static String getHardwareIdPrefix() {
        String hardwareId = DeviceInfo.getHardwareId();

        // Takes the first 8 chars. A successfully read id has at least 16 after padding; the
        // one-char "-" of a failed read is returned whole.
        return hardwareId.substring(0, Math.min(8, hardwareId.length()));
    }

    public static boolean isChromeBook() {
        try {
            PackageManager pm = CyviFenApplication.instance.getPackageManager();
            return pm.hasSystemFeature("org.chromium.arc.device_management");
        } catch (Exception e) {
            AppLogger.logDebug("DeviceInfo", "isChromeBook got error: " + e);
            return false;
        }
    }

    public static boolean supportsMultipleUsers() {
        boolean isDeviceSupportsMultiUsers = true;
        try {
            int sdkVersion = Build.VERSION.SDK_INT;
            if (sdkVersion >= Build.VERSION_CODES.N) {
                // from N on there is a public API for this
                isDeviceSupportsMultiUsers = UserManager.supportsMultipleUsers();
            } else {
                // we call via reflection the hidden api (private api) because at
                // version codes prior to API N the are no official API to get supported users.

                Method m_supportsMultipleUsers = null;
                // Before API 24 the static method is found by reflection. Any failure keeps the
                // default true, and a null result is ignored.
                m_supportsMultipleUsers = UserManager.class.getDeclaredMethod("supportsMultipleUsers");


                // Invoked with a null receiver because the method is static.
                Object value = m_supportsMultipleUsers.invoke(null);
                if (value != null) {
                    isDeviceSupportsMultiUsers = (boolean) value;
                }
            }
        } catch(Throwable e) {
            AppLogger.logThrowable("DeviceInfo", "on isDeviceSupportsMultiUsers", e, 0);
        } finally {
            // Logged in finally so the result is recorded on both the success and the failure
            // path.
            AppLogger.logInfo("DeviceInfo", "device supports multiple users: " + isDeviceSupportsMultiUsers);
        }

        return isDeviceSupportsMultiUsers;
    }

    public static boolean isAndroidGo() {
        if (lowRamDevice == null) {
            try {
                ActivityManager activityManager =
                    (ActivityManager) CyviFenApplication.instance.getSystemService(Context.ACTIVITY_SERVICE);

                lowRamDevice = activityManager.isLowRamDevice();
                AppLogger.logDebug("DeviceInfo", "checkIsAndroidGo - isLowRamDevice: " + lowRamDevice);
            } catch (Exception e) {
                AppLogger.logDebug("DeviceInfo", "checkIsAndroidGo got error: " + e);
                // Returns false without caching, so the query runs again on the next call.
                return false;
            }
        }

        return lowRamDevice;
    }

    /**
     * Runs on its own thread until the server answers. LAST_HwID is both the work flag and the
     * exit condition: only a non-empty "ok" value removes it, and any other outcome is retried.
     */
    private static void reportHwIdChange() {
        try {
            Utils.logByLevel("DeviceInfo", "reportServerAboutChangeHwIDIfNeeded - do request", Log.DEBUG);
            int sleepSeconds = 1;

            while (true) {
                if (PrefsStore.contains("LAST_HwID")) {
                    try {
                        ServerApi.ServerRequest request = new ServerApi.ServerRequest("changeHardwareId");
                        ServerApi.sendRequest(request);

                        if (request.success) {
                            String responseSegment = request.getValue("ok");
                            if (!Utils.isEmptyString(responseSegment)) {
                                //got ok from server on hw change
                                Utils.logByLevel("DeviceInfo", "reportServerAboutChangeHwIDIfNeeded - got ok response", Log.DEBUG);
                                PrefsStore.getInstance().remove("LAST_HwID");
                                return;// mean finish the change
                            }
                        }
                    } catch (Throwable e) {
                        AppLogger.logDebug("DeviceInfo", "reportServerAboutChangeHwIDIfNeeded - run - Error: "
                            + Log.getStackTraceString(e));
                    }
                } else {
                    // mean do not need report change hwID to server
                    return;
                }

                // back off quadratically (in steps of 500 ms), capped at 5 minutes
                SystemClock.sleep(Math.min((long) sleepSeconds * sleepSeconds * 500, 300000));
                // The delay is n²×500 ms: 0.5 s, 2 s, 4.5 s, 8 s and so on. It reaches the 300000
                // ms cap at n = 25, where 312500 is clipped.
                sleepSeconds++;
            }
        } catch (Throwable e) {
            Utils.logAndReport(e, "DeviceInfo",
                "reportServerAboutChangeHwIDIfNeeded got error (inside thread): " + e, 1);
        }
    }

    private static void startHwIdReport() {
        try {
            new Thread(() -> {
                    DeviceInfo.reportHwIdChange();
                }).start();
        } catch (Throwable e) {
            Utils.logAndReport(e, "DeviceInfo",
                "reportServerAboutChangeHwIDIfNeeded got error (outside thread): " + e, 1);
        }
    }

    private static void initBlankValue() {
        blankValue = "";
    }

    /**
     * Stores "" when the service is missing, a call throws or the address is null. The field is
     * therefore never null after the first load, and the load runs only once.
     */
    private static void loadWifiMacAddress() {
        /* the MAC address loaded here might be null or unavailable;
         * an empty string is stored in that case.
         */
        String result = "";
        WifiManager wifiMan = null;
        WifiInfo wifiInf = null;
        String wifiMacAddress = "";

        try {
            wifiMan = (WifiManager) CyviFenApplication.instance.getSystemService(Context.WIFI_SERVICE);
            if (wifiMan != null) {
                wifiInf = wifiMan.getConnectionInfo();
                wifiMacAddress = wifiInf.getMacAddress();
            }
        } catch (Exception ignored) {}

        DeviceInfo.wifiMacAddress = wifiMacAddress != null ? wifiMacAddress : result;
    }
}
