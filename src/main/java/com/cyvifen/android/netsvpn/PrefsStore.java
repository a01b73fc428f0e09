/*
 * Wraps the private "SharedData" preferences behind static getters and a single instance that init
 * creates once. On creation it wipes data left from an earlier install, records the install time,
 * and sets the last-version and first-run values. Instance put methods apply asynchronously
 * through one shared editor, while commit methods write synchronously and report success.
 */
package com.cyvifen.android.netsvpn;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.cyvifen.android.apps.TimeUtils;
import com.cyvifen.android.custom_rom.manufacturers.lg.LgDeviceCheck;
import com.cyvifen.android.custom_rom.manufacturers.lg.LgPrefsHelper;
import com.cyvifen.android.utils.Utils;

import logging.AppLogger;

import java.util.Set;

public class PrefsStore {
    /**
     * Volatile so the unlocked first check in init sees the value written inside the lock.
     */
    private static volatile boolean initialized;
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor editor;
    private static PrefsStore instance;

    private PrefsStore(Context context) {
        prefs = context.getSharedPreferences("SharedData", Context.MODE_PRIVATE);
        editor = prefs.edit();
        validateData();
        // The default 0 means the key was never written, which is treated as a first run.
        int lastApplicationVersion = prefs.getInt("LastApplicationVersion", 0);
        CyviFenApplication.AppInfo.lastApplicationVersion = lastApplicationVersion;
        CyviFenApplication.setFirstRun(lastApplicationVersion == 0);
    }

    /**
     * The static getters require init to have run, because instance is null before that.
     */
    public static boolean contains(String pKey) {
        return instance.prefs.contains(pKey);
    }

    public static boolean getBoolean(String pKey, boolean defVal) {
        return instance.prefs.getBoolean(pKey, defVal);
    }

    public static PrefsStore getInstance() {
        return instance;
    }

    public static int getInt(String pKey, int defVal) {
        return instance.prefs.getInt(pKey, defVal);
    }

    public static long getLong(String pKey, long defVal) {
        return instance.prefs.getLong(pKey, defVal);
    }

    public static String getString(String pKey, String defVal) {
        return instance.prefs.getString(pKey, defVal);
    }

    public static Set getStringSet(String pKey, Set defVal) {
        return instance.prefs.getStringSet(pKey, defVal);
    }


    /**
     * initialized becomes true only after initAfterPreferences returns or fails, so isInitialized
     * reads false while it runs. LG devices skip that call here.
     */
    public static void init(Application context) {
        if (!initialized) {
            synchronized (PrefsStore.class) {
                if (!initialized) {
                    instance = new PrefsStore(context);
                    try {
                        if (!LgDeviceCheck.isLgDevice()) {
                            ((CyviFenApplication) context).initAfterPreferences();
                        }
                    } catch (Throwable e) {
                        AppLogger.log("SharedPreferencesManage", "error onCreate: " + e);
                    }
                    initialized = true;
                }
            }
        }
    }

    public static void resetLegacy() {
        LgPrefsHelper.savePreferences(instance.prefs, "SharedData", false);
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Unlike the other static helpers, this quietly does nothing before init.
     */
    public static void removeKeys(String ... keys){
        PrefsStore instance = PrefsStore.instance;
        if(instance == null)
            return;

        instance.removeKeysFromEditor(keys);
    }

    /**
     * On failure the estimate is not stored as FIRST_INSTALL_TIME. In both cases the last-settings
     * time is only raised. For example, stored 1000 and res 1500 gives 1500, while an absent key
     * takes res as its default and stays unwritten.
     */
    private void saveFirstInstallTime(){
        long res;
        try {
            res = Utils.getPackageInfo(CyviFenApplication.getInstance()).firstInstallTime;
            putLong("FIRST_INSTALL_TIME",res);
        } catch (Throwable th){
            // estimate from the current time minus the time elapsed since the application started
            res = TimeUtils.getCurrentTime() - (SystemClock.elapsedRealtime() - CyviFenApplication.startElapsedRealtime);
        }
        if (res > prefs.getLong("stringLastUpdateAllSettingsTime",res)) {
            editor.putLong("stringLastUpdateAllSettingsTime",res).apply();
        }
    }

    // Clears all stored data when it does not belong to the current installation.
    private synchronized void validateData(){
        String message = "setIsValidData ";
        int invalidReason = 0;
        try{
            long firstInstallTime = Utils.getPackageInfo(CyviFenApplication.getInstance()).firstInstallTime;
            message += "firstInstallTime: " + firstInstallTime;
            // Reason 1 is a stored install time that differs from the package's. Reason 2 is
            // settings last updated no later than the install, for example install 2000 and update
            // 1500, meaning they predate this install.
            if(prefs.contains("FIRST_INSTALL_TIME")) {
                long storedInstallTime = prefs.getLong("FIRST_INSTALL_TIME", Long.MAX_VALUE);
                if (firstInstallTime != storedInstallTime) {
                    invalidReason = 1;
                }
                message += " - pFit: " + storedInstallTime + ", tDataIsValid: " + invalidReason;
            } else if(prefs.contains("stringLastUpdateAllSettingsTime")){
                long lastSettingsUpdate = prefs.getLong("stringLastUpdateAllSettingsTime",firstInstallTime);
                if (firstInstallTime >= lastSettingsUpdate) {
                    invalidReason = 2;
                }
                message += " - lastUSTime: " + lastSettingsUpdate + ", tDataIsValid: " + invalidReason;
            }

        } catch (Throwable e){
            AppLogger.log("SharedPreferencesManage","setIsValidData - detect invalid data got error: "+ e);
        } finally {
            // Runs even if reading package info threw. In that case invalidReason is still 0 and
            // nothing is cleared.
            if(invalidReason > 0) {
                editor.clear().apply();
            }
            saveFirstInstallTime();
        }
        if(invalidReason != 0) {
            Utils.logByLevel("SharedPreferencesManage", message, 3);
        }
    }

    /**
     * Removes all keys, then applies once.
     */
    private void removeKeysFromEditor(String ... keys){
        for (String key : keys){
            editor.remove(key);
        }
        editor.apply();
    }

    public boolean hasEditor(){
        return editor != null;
    }

    public PrefsStore putBoolean(String key, boolean value) {
        editor.putBoolean(key, value).apply();
        return this;
    }
    /**
     * commit writes synchronously and returns whether the write succeeded. The put methods apply
     * in the background.
     */
    public boolean commitBoolean(String key, boolean value) {
        return editor.putBoolean(key, value).commit();
    }

    public PrefsStore putInt(String key, int value) {
        editor.putInt(key, value).apply();
        return this;
    }

    public PrefsStore putLong(String key, long value) {
        editor.putLong(key, value).apply();
        return this;
    }

    public PrefsStore putString(String key, String value) {
        editor.putString(key, value).apply();
        return this;
    }
    public boolean commitString(String key, String value) {
        return editor.putString(key, value).commit();
    }

    public PrefsStore putStringSet(String key, Set<String> values) {
        editor.putStringSet(key, values).apply();
        return this;
    }
    public boolean commitStringSet(String key, Set<String> values) {
        return editor.putStringSet(key, values).commit();
    }

    public PrefsStore remove(String pKey) {
        editor.remove(pKey).apply();
        return this;
    }
}
