package com.cyvifen.android.accessibility;

/**
 * Counts the times the accessibility service was overloaded. Once the count reaches the current
 * threshold, the accessibility overload page (type 6) is due and waits for the block time.
 */
public class AccessibilityMonitor {
    private static final int DEFAULT_THRESHOLD = 3;
    private static final int DEFAULT_BLOCK_TIME = 5 * 60 * 1000;

    private static AccessibilityMonitor instance;
    private static int threshold = DEFAULT_THRESHOLD;
    private static int overloadCount = 0;

    private final int defaultThreshold;
    private final int blockTime;

    private AccessibilityMonitor(int defaultThreshold, int blockTime) {
        this.defaultThreshold = defaultThreshold;
        this.blockTime = blockTime;
    }

    public static synchronized AccessibilityMonitor getInstance() {
        return instance == null ? (instance = new AccessibilityMonitor(DEFAULT_THRESHOLD, DEFAULT_BLOCK_TIME)) : instance;
    }

    /**
     * @return how long, in ms, the overload page stays before it goes away by itself
     */
    public int getBlockTime() {
        return blockTime;
    }

    /**
     * @return the threshold the monitor starts with
     */
    public int getThreshold() {
        return defaultThreshold;
    }

    public static synchronized void setThreshold(int newThreshold) {
        threshold = newThreshold;
    }

    public static synchronized void setOverloadCount(int count) {
        overloadCount = count;
    }

    public static synchronized boolean isOverloaded() {
        return overloadCount >= threshold;
    }
}
