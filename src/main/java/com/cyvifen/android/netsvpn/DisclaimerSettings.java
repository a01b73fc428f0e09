package com.cyvifen.android.netsvpn;

/**
 * Whether the user must agree to the disclaimers (privacy, accessibility, admin) before the app
 * runs, and whether they have. Both are kept in preferences.
 */
public class DisclaimerSettings {
    public static volatile boolean needsAgreement = true;
    public static volatile boolean userAgreed;

    public static void load() {
        needsAgreement = PrefsStore.getBoolean("DisclaimersNeeded", true);
        userAgreed = PrefsStore.getBoolean("DisclaimersAgreed", false);
    }

    public static void setUserAgreed(boolean agreed) {
        userAgreed = agreed;
        PrefsStore.getInstance().putBoolean("DisclaimersAgreed", agreed);
    }
}
