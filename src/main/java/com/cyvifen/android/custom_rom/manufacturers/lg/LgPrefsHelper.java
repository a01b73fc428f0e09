package com.cyvifen.android.custom_rom.manufacturers.lg;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvifen.android.netsvpn.CyviFenApplication;

import java.util.Map;
import java.util.Set;

/**
 * Keeps a copy of a preferences file in device-protected storage, readable before the user
 * unlocks the device.
 */
public class LgPrefsHelper {
    private LgPrefsHelper() {
    }

    /**
     * Copies every entry of prefs into the device-protected file called name. Without
     * keepExisting the copy is cleared first, so keys missing from prefs are dropped.
     */
    public static void savePreferences(SharedPreferences prefs, String name, boolean keepExisting) {
        Context storage = CyviFenApplication.appContext.createDeviceProtectedStorageContext();
        SharedPreferences.Editor editor = storage.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        if (!keepExisting) {
            editor.clear();
        }
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            Object value = entry.getValue();
            String key = entry.getKey();
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else if (value instanceof Set) {
                editor.putStringSet(key, (Set<String>) value);
            } else if (value != null) {
                editor.putString(key, value.toString());
            }
        }
        editor.apply();
    }
}
