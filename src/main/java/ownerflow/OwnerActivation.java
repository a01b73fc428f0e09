package ownerflow;

import android.app.Activity;

import com.cyvifen.android.custom_rom.activate_owner.OwnerJs;
import com.cyvifen.android.netsvpn.NsVpnClient;

/**
 * The device-owner activation process: its page is the web site, which OwnerJs drives while the
 * process is on.
 */
public final class OwnerActivation {
    private OwnerActivation() {
    }

    public static void start(Activity activity) {
        OwnerJs.setActivateOwnerProcess(true);
        NsVpnClient.openWebSite(activity);
    }
}
