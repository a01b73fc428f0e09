package com.cyvifen.android.netsvpn;

import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Counts tunnel errors by kind: 5 connect, 6 read, 7 write.
 */
public class StatsCounter {
    private static final StatsCounter instance = new StatsCounter();
    private final AtomicLongArray counts = new AtomicLongArray(16);

    public static StatsCounter getInstance() {
        return instance;
    }

    public void increment(int index) {
        counts.incrementAndGet(index);
    }
}
