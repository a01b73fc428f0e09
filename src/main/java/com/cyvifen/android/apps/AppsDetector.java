package com.cyvifen.android.apps;

import android.os.SystemClock;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Shared state of app detection: the foreground app as last reported by the accessibility
 * service or the foreground detector, the packages seen in the foreground, and block page
 * bookkeeping.
 */
public class AppsDetector {
    public static final ForegroundInfo foregroundInfo = new ForegroundInfo();
    public static final AppsDetector instance = new AppsDetector();
    public static final ForegroundAppDetector detector = ForegroundAppDetector.getInstance();
    /** usage times, null until usage is known */
    public static UsageInfo usage;
    public static volatile boolean isInteractive = true;
    /** app detection works (accessibility service connected or usage events read) */
    public static volatile boolean active;
    public static volatile boolean suspended;
    public static volatile long lastCheckTime;
    public static Thread detectorThread;
    private static volatile boolean blockPageVisible;

    /** packages seen in the foreground since the start */
    public final Set<String> packages = Collections.synchronizedSet(new HashSet<String>());
    private int blockCount;

    public static class ForegroundInfo {
        public volatile String packageName = "";
        public volatile String activityName = "";
    }

    public static class UsageInfo {
        public final UsageTimes times = new UsageTimes();
    }

    public static class UsageTimes {
        public long dayTimeMillis;
        public long weekTimeMillis;
    }

    /** Records a foreground change; an empty activity keeps the package's name only. */
    public static void onForeground(String packageName, String activityName) {
        if (packageName == null || packageName.isEmpty()) return;
        synchronized (foregroundInfo) {
            foregroundInfo.packageName = packageName;
            foregroundInfo.activityName = activityName == null ? "" : activityName;
        }
        instance.packages.add(packageName);
        lastCheckTime = SystemClock.elapsedRealtime();
    }

    public static boolean isRunning() {
        Thread thread = detectorThread;
        return thread != null && thread.isAlive();
    }

    public static void setBlockPageVisible(boolean visible) {
        blockPageVisible = visible;
    }

    public synchronized int getBlockCount() {
        return blockCount;
    }

    public synchronized void setBlockCount(int count) {
        blockCount = count;
    }
}
