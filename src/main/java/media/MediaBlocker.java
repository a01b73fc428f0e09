package media;

import android.content.Intent;

import com.cyvifen.android.apps.BlockerPopupService;
import com.cyvifen.android.netsvpn.CyviFenApplication;

import java.io.File;

import app.manufacturer.ManufacturerFeaturesManager;
import logging.AppLogger;

/**
 * The actions of the media block pages: a movie that waits for a check (type 7) is cancelled by
 * stopping the app that plays it, a blocked movie (type 8) is deleted.
 */
public class MediaBlocker {
    private static final String TAG = "MediaBlocker";

    /**
     * With allow set, the app is allowed for a minute instead. Either way the page goes away.
     */
    public static void handleMediaAction(String packageName, int blockType, boolean allow) {
        try {
            String path = null;
            Intent pageIntent = BlockerPopupService.getCurrentBlocker() == null ? null : BlockerPopupService.getCurrentBlocker().getIntent();
            if (pageIntent != null)
                path = pageIntent.getStringExtra("ExtraBlockedPath");

            if (allow)
                BlockerPopupService.allowPackageTemporarily(packageName, 60 * 1000);
            else if (blockType == 7) {
                CyviFenApplication.instance.goToHomeScreen();
                ManufacturerFeaturesManager.stopPackageIfManagerActive(packageName);
            } else if (path != null && !path.isEmpty() && !new File(path).delete())
                AppLogger.log(TAG, "could not delete " + path);

            BlockerPopupService.dismissPage(blockType, null);
        } catch (Throwable t) {
            AppLogger.log(TAG, "handleMediaAction got error: " + t);
        }
    }
}
