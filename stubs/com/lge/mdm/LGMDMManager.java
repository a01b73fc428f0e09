// Stand-in for the LG MDM device library (com.lge.mdm), which exists only on LG devices. Holds the
// members the app calls; here the library always counts as present.
package com.lge.mdm;

public class LGMDMManager {
    private static LGMDMManager instance;

    private LGMDMManager() {
    }

    public static synchronized LGMDMManager getInstance() {
        if (instance == null) {
            instance = new LGMDMManager();
        }
        return instance;
    }
}
