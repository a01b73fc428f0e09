package com.cyvifen.android.custom_rom.manufacturers.samsung;

import com.cyvifen.android.utils.Utils;

import app.manufacturer.ManufacturerFeaturesManager;
import config.AppConfig;
import config.PrefKeys;
import plugin.PluginManagerBase;

/**
 * Samsung devices: the Samsung manager app (plugin) applies the features for this app.
 */
public class SamsungManager extends PluginManagerBase {
    public SamsungManager() {
        super(PrefKeys.SAMSUNG_MANAGER_ENABLED, PrefKeys.SAMSUNG_MANAGER_PACKAGE, PrefKeys.SAMSUNG_PLUGIN_URL, PrefKeys.SAMSUNG_PLUGIN_PAGE);
    }

    /**
     * True when manager is the Samsung manager and works through its plugin app.
     */
    public static boolean usesPlugin(ManufacturerFeaturesManager manager) {
        return manager instanceof SamsungManager && manager.isActive(ActiveMode.ACTIVE_ON_PLUGIN);
    }

    /**
     * A Samsung device whose manager is enabled by the server or already installed.
     */
    @Override
    public boolean isSupported() {
        return isSamsung() && (AppConfig.isEnabled(PrefKeys.SAMSUNG_MANAGER_ENABLED) || Utils.isPackageInstalled(getManagerPackage()));
    }

    @Override
    public boolean isActive(ActiveMode mode) {
        // The app holds no device rights itself, so only the plugin makes it active.
        return mode != ActiveMode.ACTIVE_ON_APP && AppConfig.isEnabled(PrefKeys.SAMSUNG_MANAGER_ENABLED) && isManagerInstalled();
    }
}
