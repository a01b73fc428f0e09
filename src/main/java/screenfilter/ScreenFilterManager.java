package screenfilter;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Display;

import com.cyvifen.android.apps.AppInfoHelper;
import com.cyvifen.android.apps.BlockerPopupService;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.ServerApi;
import com.cyvifen.android.onDeviceFiltration.imageClassifier.ImageClassifier;
import com.cyvifen.android.onDeviceFiltration.imageClassifier.SkinDetector;

import config.AppConfig;
import config.PrefKeys;
import logging.AppLogger;
import server.HashUtil;
import server.ServerRequest;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/**
 * State of the screen filter that shows the filter-screen block pages (type 13): the period the
 * user disabled it for, its resumption after a page, and the mistake reports of its pages. Its
 * image classifier is made from the account's settings and scores the screenshots that the
 * accessibility service takes.
 */
public class ScreenFilterManager {
    private static final String TAG = "ScreenFilterManager";

    /**
     * A second report of each mistake is also sent, marked as secondary.
     */
    public static boolean secondaryReportEnabled = false;

    private static ScreenFilterManager instance;
    private static long disabledUntil = 0;

    private long lastReportTime = 0;

    /** Seconds that the page of a filtered screen stays up. */
    private static final double BLOCK_DURATION = 3;
    private static final int SKIN_THRESHOLD = 30;
    private final Executor scoring = Executors.newSingleThreadExecutor();
    private volatile Classifier classifier;
    private String definition;
    private int screenshotId = 0;

    public static synchronized ScreenFilterManager getInstance() {
        return instance == null ? (instance = new ScreenFilterManager()) : instance;
    }

    // a server answer that brings the classifier's settings makes it anew
    static {
        new AppInfoHelper.SettingWatcher(PrefKeys.IMAGE_CLASSIFIER.name) {
            @Override
            public void onUpdate(ServerApi.ServerResponse response) {
                getInstance().createClassifier();
            }
        };
    }

    private ScreenFilterManager() {
        createClassifier();
    }

    /**
     * Makes the classifier anew when the account's settings for it changed (settings watchers that
     * come first have stored them), and downloads its models.
     */
    private synchronized void createClassifier() {
        String models = AppConfig.getInstance().getString(PrefKeys.IMAGE_CLASSIFIER), threshold = AppConfig.getInstance().getString(PrefKeys.IMAGE_THRESHOLD);
        if ((models + "/" + threshold).equals(definition))
            return;
        definition = models + "/" + threshold;
        ImageClassifier.closeIfNotNull(classifier);
        try {
            classifier = new Classifier(new JSONArray(models), Integer.parseInt(threshold));
            classifier.downloadModels(null);
        } catch (Exception e) {
            classifier = null;
            AppLogger.log(TAG, "no image classifier: " + e);
        }
    }

    /**
     * While the filter is active and the classifier's models are ready, takes a screenshot through
     * the accessibility service and scores it off the main thread; a blocking answer shows the page.
     */
    public void checkScreen(AccessibilityService service) {
        final Classifier current = classifier;
        if (current == null || !isActive() || !current.isAllReady() || Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return;
        service.takeScreenshot(Display.DEFAULT_DISPLAY, service.getMainExecutor(), new AccessibilityService.TakeScreenshotCallback() {
            @Override
            public void onSuccess(AccessibilityService.ScreenshotResult screenshot) {
                final Bitmap screen = Bitmap.wrapHardwareBuffer(screenshot.getHardwareBuffer(), screenshot.getColorSpace());
                screenshot.getHardwareBuffer().close();
                scoring.execute(() -> {
                    screenshotId++;
                    current.pageUp = false;
                    ImageClassifier.ImgAns answer = current.getImageScore(screen, 0);
                    // onImageBlocked came only after a temporary page; a first classifier that blocks leaves the answer here
                    if (!current.pageUp && answer.imageScore > answer.imgThreshold)
                        current.onImageBlocked(answer);
                });
            }

            @Override
            public void onFailure(int errorCode) {
                AppLogger.log(TAG, "screenshot failed: " + errorCode);
            }
        });
    }

    private void showPage(ImageClassifier.ImgAns imgAns, boolean loaderOnly) {
        Bundle debugData = new Bundle();
        debugData.putString("answer", imgAns.toString());
        debugData.putStringArray("order", new String[]{"answer", "blockDuration"});
        BlockerPopupService.launchBlockerService(new Intent(CyviFenApplication.instance, BlockerPopupService.class)
                .putExtra("BlockType", 13).putExtra("loaderOnly", loaderOnly).putExtra("blockDuration", BLOCK_DURATION)
                .putExtra("screenshot_id", screenshotId).putExtra("debug_data", debugData));
    }

    /**
     * Scores with SkinDetector first, then the account's models; a temporary action puts up the
     * page as loader until the answer shows it.
     */
    private class Classifier extends ImageClassifier {
        boolean pageUp;

        Classifier(JSONArray models, int imgThreshold) throws Exception {
            super("screen filter", imgThreshold, new SkinDetector(SKIN_THRESHOLD), models);
        }

        @Override
        public boolean onTemporaryAction(ImgAns imgAns) {
            showPage(imgAns, true);
            return pageUp = true;
        }

        @Override
        public void onImageBlocked(ImgAns imgAns) {
            showPage(imgAns, false);
        }
    }

    /**
     * Stops filtering the screen for the given number of minutes from now.
     */
    public static synchronized void disableFor(int minutes) {
        disabledUntil = SystemClock.elapsedRealtime() + minutes * 60_000L;
        AppLogger.log(TAG, "screen filter disabled for " + minutes + " minutes");
    }

    public static synchronized boolean isActive() {
        return SystemClock.elapsedRealtime() >= disabledUntil;
    }

    /**
     * Filtering goes on once the page of a filtered screen was closed.
     */
    public void resume() {
        AppLogger.log(TAG, "screen filter resumed" + (isActive() ? "" : " (still disabled)"));
    }

    /**
     * The page of the given id closed after its block duration.
     */
    public void onCheckFinished(int pageId) {
        AppLogger.log(TAG, "check of page " + pageId + " finished");
        resume();
    }

    public synchronized long getLastReportTime() {
        return lastReportTime;
    }

    /**
     * Reports that the page of the given id blocked a screen by mistake: to the server when
     * useServer is set, else only to the log (debug builds, which show their own data).
     */
    public void reportMistake(boolean useServer, int pageId, int screenshotId, boolean secondary) {
        synchronized (this) {
            lastReportTime = SystemClock.elapsedRealtime();
        }
        final String data = "page=" + pageId + "&screenshot=" + screenshotId + "&secondary=" + (secondary ? 1 : 0);
        if (!useServer) {
            AppLogger.log(TAG, "mistake report (local): " + data);
            return;
        }
        new Thread(() -> {
            try {
                HashUtil.getInstance().send(new ServerRequest(1, "report_screen_filter_mistake", data));
            } catch (Throwable t) {
                AppLogger.log(TAG, "reportMistake got error: " + t);
            }
        }).start();
    }
}
