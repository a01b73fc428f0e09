package consent;

import com.cyvifen.android.netsvpn.PrefsStore;
import com.cyvifen.android.netsvpn.ServerApi;

/**
 * Keeps the user's consent and tells the filter server about it.
 */
public class ConsentManager {
    private static final String KEY = "UserConsentGiven";

    /**
     * Stores the consent; with report set the server is told on a background thread.
     */
    public static void apply(boolean consented, boolean report) {
        PrefsStore.getInstance().putBoolean(KEY, consented);
        if (report) {
            new Thread(() -> ServerApi.send(new ServerApi.ServerRequest("consent", consented ? "1" : "0"))).start();
        }
    }
}
