package plugin;

import android.os.Bundle;

import com.cyvifen.android.custom_rom.manufacturers.samsung.SendCommands;

import app.manufacturer.ManufacturerFeaturesManager;
import config.PrefKeys.SettingKey;

import java.util.ArrayList;
import java.util.List;

/**
 * A manufacturer manager whose features are applied by a separate manager app (plugin): it
 * installs or updates that app and passes package stops on to it.
 */
public abstract class PluginManagerBase extends ManufacturerFeaturesManager {
    protected PluginManagerBase(SettingKey capabilitySetting, SettingKey packageSetting, SettingKey pluginSetting, SettingKey urlSetting) {
        super(capabilitySetting, packageSetting, pluginSetting, urlSetting);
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
