package customrom;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.cyvifen.android.netsvpn.CyviFenApplication;

import app.manufacturer.ManufacturerFeaturesManager;

/**
 * The manager for devices whose ROM carries this app as device owner. It has no manager package
 * of its own, so it installs and downloads nothing.
 */
public class CustomRomManager extends ManufacturerFeaturesManager {

    public CustomRomManager() {
        super(null, null, null, null);
    }

    /**
     * The ROM declares this app's package plus ".rom" as a system feature.
     */
    public static boolean isRunningOnCustomRom() {
        try {
            Context context = CyviFenApplication.appContext;
            return context.getPackageManager().hasSystemFeature(context.getPackageName() + ".rom");
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * True once this app is the device owner.
     */
    public static boolean isCustomRomAvailable() {
        try {
            Context context = CyviFenApplication.appContext;
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            return dpm != null && dpm.isDeviceOwnerApp(context.getPackageName());
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Owner activation needs device admin support.
     */
    public static boolean isRomSupported() {
        try {
            return CyviFenApplication.appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_DEVICE_ADMIN);
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public void installManagerIfNeeded() {
    }

    @Override
    public boolean isSupported() {
        return isRunningOnCustomRom();
    }

    @Override
    public boolean isActive(ManufacturerFeaturesManager.ActiveMode mode) {
        return isRunningOnCustomRom() && isCustomRomAvailable();
    }
}
