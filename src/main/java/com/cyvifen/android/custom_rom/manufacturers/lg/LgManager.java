package com.cyvifen.android.custom_rom.manufacturers.lg;

import com.cyvifen.android.utils.Utils;

import config.AppConfig;
import config.PrefKeys;
import plugin.PluginManagerBase;

/**
 * LG devices: the LG manager app holds the MDM rights and applies the features for this app.
 */
public class LgManager extends PluginManagerBase {
    public LgManager() {
        super(PrefKeys.LG_MANAGER_ENABLED, PrefKeys.LG_MANAGER_PACKAGE, PrefKeys.LG_PLUGIN_URL, PrefKeys.LG_PLUGIN_PAGE);
    }

    /**
     * The LG manager app is installed and the server enables it.
     */
    public static boolean isPluginActive() {
        return AppConfig.isEnabled(PrefKeys.LG_MANAGER_ENABLED) && Utils.isPackageInstalled(AppConfig.getInstance().getString(PrefKeys.LG_MANAGER_PACKAGE));
    }

    @Override
    public boolean isSupported() {
        return isLgDevice();
    }

    @Override
    public boolean isActive(ActiveMode mode) {
        // The app holds no MDM rights itself, so only the manager app makes it active.
        return mode != ActiveMode.ACTIVE_ON_APP && isPluginActive();
    }
}
