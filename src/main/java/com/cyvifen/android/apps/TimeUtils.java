package com.cyvifen.android.apps;

/**
 * Wall-clock time in milliseconds since the epoch.
 */
public final class TimeUtils {
    private TimeUtils() {
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public static long currentTimeMillis() {
        return getCurrentTime();
    }

    public static long now() {
        return getCurrentTime();
    }
}
