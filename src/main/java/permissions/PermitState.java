package permissions;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.PrefsStore;

/**
 * The user's permission to use the app on this device, as granted by the permit request.
 */
public final class PermitState {
    private PermitState() {
    }

    /**
     * @param permitted whether the user may use the app
     * @param save      keep it in preferences for the next start
     */
    public static void update(boolean permitted, boolean save) {
        CyviFenApplication.userPermitted = permitted;
        if (save)
            PrefsStore.getInstance().putBoolean("UserPermitted", permitted);
    }
}
