package com.cyvifen.android.custom_rom.manufacturers.samsung;

import app.manufacturer.ManufacturerFeaturesManager;

public class SamsungHelper {
    /**
     * True when the given manager is the Samsung one and its manager is active.
     */
    public static boolean isSamsungManaged(ManufacturerFeaturesManager manager) {
        return manager instanceof SamsungManager && manager.isManagerActive();
    }
}
