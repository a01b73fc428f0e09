package rom;

import android.os.Bundle;
import android.text.TextUtils;

import com.cyvifen.android.custom_rom.manufacturers.samsung.SendCommands;

import app.manufacturer.ManufacturerFeaturesManager;
import config.AppConfig;
import config.PrefKeys;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Xiaomi devices running MIUI: the Xiaomi manager app applies the features, the way the Samsung
 * plugin does on Samsung devices.
 */
public class SamsungRomManager extends ManufacturerFeaturesManager {
    public SamsungRomManager() {
        super(PrefKeys.XIAOMI_MANAGER_ENABLED, PrefKeys.XIAOMI_MANAGER_PACKAGE, PrefKeys.XIAOMI_PLUGIN_URL, PrefKeys.XIAOMI_PLUGIN_PAGE);
    }

    /**
     * The ROM reports a MIUI version.
     */
    public static boolean isSupportedDevice() {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            return !TextUtils.isEmpty((String) get.invoke(null, "ro.miui.ui.version.name"));
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public boolean isSupported() {
        return isXiaomi() && isSupportedDevice();
    }

    @Override
    public boolean isActive(ActiveMode mode) {
        return mode != ActiveMode.ACTIVE_ON_APP && AppConfig.isEnabled(PrefKeys.XIAOMI_MANAGER_ENABLED) && isManagerInstalled();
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
