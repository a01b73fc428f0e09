package com.cyvifen.android.custom_rom.manufacturers.samsung;

import android.os.Bundle;

import com.cyvifen.android.utils.Utils;

import app.manufacturer.ManufacturerFeaturesManager;
import config.AppConfig;
import config.PrefKeys;

import java.util.ArrayList;
import java.util.List;

/**
 * Samsung devices: the Samsung manager app (plugin) applies the features for this app.
 */
public class SamsungManager extends ManufacturerFeaturesManager {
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

    @Override
    protected void onActivated() {
        if (!isManagerInstalled()) {
            installPlugin(false);
        } else {
            applyAllFeatures();
        }
    }

    /**
     * A non-zero level asks for a manager update when the installed one is older than required.
     */
    @Override
    public boolean isUpdateNeeded(int level) {
        boolean needed = level > 0 && isManagerInstalled() && getManagerVersionCode() < getRequiredVersion();
        if (needed) {
            installPlugin(true);
        }
        return needed;
    }

    @Override
    protected void stopPackagesHook(List packages) {
        Bundle extras = new Bundle();
        extras.putStringArrayList("packages", new ArrayList<String>(packages));
        SendCommands.send("STOP_PACKAGES", extras);
    }
}
