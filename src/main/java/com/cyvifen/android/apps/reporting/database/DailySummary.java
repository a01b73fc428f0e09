package com.cyvifen.android.apps.reporting.database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One day's total use: day is the local date text (yyyy-MM-dd), duration the sum of the day's
 * event durations.
 */
@Entity(tableName = "DAILY_USAGE")
public class DailySummary {
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "day")
    public String day;

    @ColumnInfo(name = "duration")
    public long duration;
}
