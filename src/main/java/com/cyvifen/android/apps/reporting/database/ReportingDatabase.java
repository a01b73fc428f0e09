/*
 * Declares the Room database for the EVENTS and DAILY_USAGE tables and wraps its two DAOs in
 * static helpers, so callers never handle the database object. Every helper goes through
 * getInstance, which builds the database from the application context on first use and reuses it
 * afterwards.
 */
package com.cyvifen.android.apps.reporting.database;

import com.cyvifen.android.netsvpn.CyviFenApplication;

import logging.AppLogger;

import androidx.room.Room;
import androidx.room.RoomDatabase;

public abstract class ReportingDatabase extends RoomDatabase {
    public abstract EventDao eventDao();
    public abstract DailyUsageDao dailyUsageDao();

    /**
     * Turns the DAO's 0 or 1 EXISTS result into a boolean.
     */
    public static boolean hasEvents(long day){
        return ReportingDatabase.getInstance().eventDao().hasEvents(day) == 1;
    }

    /**
     * Runs two separate transactions. Events from the local day of time and every earlier day are
     * removed, while daily totals are removed only when dated 14 or more days before it.
     */
    public static void deleteOldData(long time) {
        ReportingDatabase.getInstance().eventDao().deleteOlderThan(time);
        ReportingDatabase.getInstance().dailyUsageDao().deleteOlderThan(time);
    }

    public static long getFirstEventTime() {
        return ReportingDatabase.getInstance().eventDao().getFirstStartTime();
    }

    public static long getLatestEventTimeOfDay(long day){
        return ReportingDatabase.getInstance().eventDao().getLatestStartTimeOfDay(day);
    }

    private static ReportingDatabase instance;

    /**
     * Built lazily on the first call. fallbackToDestructiveMigration drops and recreates the
     * tables when the schema version changes without a migration, losing stored data.
     * allowMainThreadQueries lets these helpers run on the UI thread. If building throws, the
     * error is logged, null is returned, and the next call tries again.
     */
    static ReportingDatabase getInstance(){
        if (instance == null) {
            try {
                instance = Room.databaseBuilder(CyviFenApplication.getInstance().getApplicationContext(),
                        ReportingDatabase.class, "reporting")
                        .fallbackToDestructiveMigration()
                        .allowMainThreadQueries()
                        .build();
            } catch (Exception e) {
                AppLogger.log("ReportingDatabase", "getInstance got error: " + e);
            }
        }
        return instance;
    }

    // Stores the day's total usage and returns the daily durations of the last 14 days.
    public static long[] getRecentDailyDurations(long day) {
        // The insert has to come before the read so the day's fresh total is among the returned
        // durations. Running this again for the same day replaces the stored total rather than
        // adding a second row.
        DailySummary summary = ReportingDatabase.getInstance().eventDao().getDailySummary(day);
        ReportingDatabase.getInstance().dailyUsageDao().insert(summary);
        return ReportingDatabase.getInstance().dailyUsageDao().getRecentDurations(day);
    }

    public static void insertEvent(ReportEvent event){
        ReportingDatabase.getInstance().eventDao().insert(event);
    }

    public static ReportEvent.AppLastUsage[] getLastUsedApps(long day, int limit) {
        return ReportingDatabase.getInstance().eventDao().getLastUsedApps(day, limit);
    }

    public static ReportEvent.AppDuration[] getTopAppsByDuration(long day, int limit) {
        return ReportingDatabase.getInstance().eventDao().getTopAppsByDuration(day, limit);
    }

    public static long getFirstEventTimeOfDay(long day) {
        return ReportingDatabase.getInstance().eventDao().getFirstStartTimeOfDay(day);
    }

    public static ReportEvent.HourlyUsage[] getHourlyAppUsage(long day) {
        return ReportingDatabase.getInstance().eventDao().getHourlyAppUsage(day);
    }

    public static ReportEvent.HourlyUsage[] getHourlyTitleUsage(long day){
        return ReportingDatabase.getInstance().eventDao().getHourlyTitleUsage(day);
    }
}
