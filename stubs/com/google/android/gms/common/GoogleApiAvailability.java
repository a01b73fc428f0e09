// Stand-in for Play services' availability check: the registry serves its library, but it asks
// the Play services app, which cannot run here. What the app uses of Play services here (the served
// tasks library and the Firebase stand-ins) needs no such app, so it counts as available (0).
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }
}
