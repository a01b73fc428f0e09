package rom;

import android.text.TextUtils;

import config.AppConfig;
import config.PrefKeys;
import plugin.PluginManagerBase;

import java.lang.reflect.Method;

/**
 * Xiaomi devices running MIUI: the Xiaomi manager app applies the features, the way the Samsung
 * plugin does on Samsung devices.
 */
public class SamsungRomManager extends PluginManagerBase {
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
}
