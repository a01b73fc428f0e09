package com.cyvifen.android.netsvpn;

import android.text.TextUtils;

/**
 * Keeps the install referrer that the plugin hands over, for the server registration.
 */
public final class ReferrerCatcher {
    private ReferrerCatcher() {
    }

    public static void handleReferrer(String referrer) {
        if (!TextUtils.isEmpty(referrer))
            PrefsStore.getInstance().putString("referrer", referrer);
    }
}
