package com.cyvifen.android.apps.reporting.database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One use of an app: its package, the window title if any, the start as Unix seconds and the
 * duration. An id of 0 lets AUTOINCREMENT pick one.
 */
@Entity(tableName = "EVENTS")
public class ReportEvent {
    @NonNull
    @ColumnInfo(name = "package_name")
    private final String packageName;

    @ColumnInfo(name = "title")
    public String title;

    @ColumnInfo(name = "start_time")
    private final long startTime;

    @ColumnInfo(name = "duration")
    private final long duration;

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public long id;

    public ReportEvent(@NonNull String packageName, String title, long startTime, long duration) {
        this.packageName = packageName;
        this.title = title;
        this.startTime = startTime;
        this.duration = duration;
    }

    @NonNull
    public String getPackageName() {
        return packageName;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getDuration() {
        return duration;
    }

    /** An app with the start and duration of its latest event of a day. */
    public static class AppLastUsage {
        public String packageName;
        public long startTime;
        public long duration;
    }

    /** An app with its total duration of a day. */
    public static class AppDuration {
        public String packageName;
        public long duration;
    }

    /** The total duration of an app (or a title) within one hour ("00".."23") of a day. */
    public static class HourlyUsage {
        public String packageName;
        public String title;
        public String hour;
        public long duration;
    }
}
