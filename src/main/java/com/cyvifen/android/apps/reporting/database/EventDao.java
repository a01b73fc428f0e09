package com.cyvifen.android.apps.reporting.database;

import androidx.room.Dao;

/**
 * Events of app use in EVENTS; EventDao_Impl holds the queries.
 */
@Dao
public interface EventDao {
    void insert(ReportEvent event);

    DailySummary getDailySummary(long day);

    long getLatestStartTimeOfDay(long day);

    ReportEvent.AppLastUsage[] getLastUsedApps(long day, int limit);

    long getFirstStartTime();

    ReportEvent.HourlyUsage[] getHourlyAppUsage(long day);

    void deleteOlderThan(long time);

    long getFirstStartTimeOfDay(long day);

    ReportEvent.AppDuration[] getTopAppsByDuration(long day, int limit);

    ReportEvent.HourlyUsage[] getHourlyTitleUsage(long day);

    int hasEvents(long prevDay);
}
