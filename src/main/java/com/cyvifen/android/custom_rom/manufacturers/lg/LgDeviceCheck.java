package com.cyvifen.android.custom_rom.manufacturers.lg;

import app.manufacturer.ManufacturerFeaturesManager;

/**
 * LG device check for code that runs before the features manager is chosen.
 */
public class LgDeviceCheck {
    private LgDeviceCheck() {
    }

    // An "lge" manufacturer with the LG MDM library present.
    public static boolean isLgDevice() {
        return ManufacturerFeaturesManager.isLgDevice();
    }
}
