// Stand-in for Play services' availability check. The host here has no Play services APK: the
// answer is 0 (available) unless a test's own call sets another code.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();
    private static int availability = 0;

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public static void setAvailability(int code) {
        availability = code;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return availability;
    }
}
