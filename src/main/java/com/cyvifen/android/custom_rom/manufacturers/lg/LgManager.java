package com.cyvifen.android.custom_rom.manufacturers.lg;

import android.os.Bundle;

import com.cyvifen.android.custom_rom.manufacturers.samsung.SendCommands;
import com.cyvifen.android.utils.Utils;

import app.manufacturer.ManufacturerFeaturesManager;
import config.AppConfig;
import config.PrefKeys;

import java.util.ArrayList;
import java.util.List;

/**
 * LG devices: the LG manager app holds the MDM rights and applies the features for this app.
 */
public class LgManager extends ManufacturerFeaturesManager {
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
