package config;

import com.cyvifen.android.apps.AppInfoHelper;
import com.cyvifen.android.apps.TimeUtils;
import com.cyvifen.android.interProcessCommunication.InterProcessBoolean;
import com.cyvifen.android.netsvpn.PrefsStore;
import com.cyvifen.android.netsvpn.ServerApi;

import config.PrefKeys.SettingKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The settings the filter server sends. Each server answer that carries a setting of PrefKeys
 * stores it in PrefsStore under the setting's name and records the update time; a setting that
 * was never sent reads as its default.
 */
public class AppConfig {
    private static final AppConfig instance = new AppConfig();
    // cleared when the user leaves a block page for the web site
    private static volatile boolean active = true;

    private AppConfig() {
        for (Field field : PrefKeys.class.getFields()) {
            if (field.getType() == SettingKey.class && Modifier.isStatic(field.getModifiers())) {
                try {
                    watch((SettingKey) field.get(null));
                } catch (IllegalAccessException ignored) {
                }
            }
        }
    }

    private static void watch(SettingKey key) {
        new AppInfoHelper.SettingWatcher(key.name) {
            @Override
            public void onUpdate(ServerApi.ServerResponse response) {
                PrefsStore store = PrefsStore.getInstance();
                if (store != null) {
                    store.putString(key.name, response.get(key.name))
                            .putLong("stringLastUpdateAllSettingsTime", TimeUtils.getCurrentTime());
                }
            }
        };
    }

    public static AppConfig getInstance() {
        return instance;
    }

    /**
     * A value the store holds under another type (boolean, int, long) is read as its text.
     */
    public String getString(SettingKey key) {
        if (key == null) {
            return null;
        }
        if (PrefsStore.getInstance() == null || !PrefsStore.contains(key.name)) {
            return key.defaultValue;
        }
        try {
            return PrefsStore.getString(key.name, key.defaultValue);
        } catch (ClassCastException notText) {
            try {
                return PrefKeys.toStringValue(PrefsStore.getBoolean(key.name, false));
            } catch (ClassCastException notBoolean) {
                try {
                    return String.valueOf(PrefsStore.getLong(key.name, 0L));
                } catch (ClassCastException notLong) {
                    return String.valueOf(PrefsStore.getInt(key.name, 0));
                }
            }
        }
    }

    /**
     * "1" and "true" (any case) count as on; anything else, a null key included, as off.
     */
    public static boolean isEnabled(SettingKey key) {
        String value = instance.getString(key);
        return value != null && (value.trim().equals("1") || value.trim().equalsIgnoreCase("true"));
    }

    public static boolean isFlagSet(SettingKey key) {
        return isEnabled(key);
    }

    public static boolean getBoolean(SettingKey key) {
        return isEnabled(key);
    }

    /**
     * Reads the shared value afresh, so a change made by another process is seen.
     */
    public static boolean getBoolean(InterProcessBoolean setting) {
        String value = setting.getValue();
        return value != null && (value.trim().equals("1") || value.trim().equalsIgnoreCase("true"));
    }

    /**
     * True once at least millis have passed since all settings were last updated. With no
     * recorded update, the time counts from 0 and so has elapsed.
     */
    public static boolean hasElapsed(long millis) {
        long lastUpdate = PrefsStore.getInstance() != null ? PrefsStore.getLong("stringLastUpdateAllSettingsTime", 0L) : 0L;
        return TimeUtils.getCurrentTime() - lastUpdate >= millis;
    }

    public static void setActive(boolean isActive) {
        active = isActive;
    }
}
