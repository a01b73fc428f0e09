package com.cyvifen.android.apps.reporting.database;

import androidx.room.Dao;

/**
 * Per-day totals in DAILY_USAGE; DailyUsageDao_Impl holds the queries.
 */
@Dao
public interface DailyUsageDao {
    void deleteOlderThan(long time);

    void insert(DailySummary daily);

    long[] getRecentDurations(long prevDay);
}
