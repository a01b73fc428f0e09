package layout;

import com.cyvifen.android.netsvpn.CyviFenApplication;

/**
 * Whether the app may put up one of its own prompt screens now: none while it is powered off or
 * set not to run.
 */
public final class LayoutResources {
    private LayoutResources() {
    }

    public enum Item {OVERLAY, VPN_DIALOG}

    public static boolean isAvailable(Item item) {
        return !CyviFenApplication.isDisabled() && !CyviFenApplication.isSetToDontRun();
    }
}
