package screenfilter;

import android.os.SystemClock;

import logging.AppLogger;
import server.HashUtil;
import server.ServerRequest;

/**
 * State of the screen filter that shows the filter-screen block pages (type 13): the period the
 * user disabled it for, its resumption after a page, and the mistake reports of its pages.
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

    public static synchronized ScreenFilterManager getInstance() {
        return instance == null ? (instance = new ScreenFilterManager()) : instance;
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
