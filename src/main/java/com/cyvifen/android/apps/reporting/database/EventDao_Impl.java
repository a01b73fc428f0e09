/*
 * Runs the SQL for the EVENTS table, where each row is one usage interval: a package, an optional
 * title, a start time in epoch seconds and a duration. The constructor builds an insert adapter
 * and a shared delete statement once, and insert and deleteOlderThan run them inside their own
 * transactions. Each read acquires a pooled RoomSQLiteQuery, binds an epoch-second time, copies
 * the cursor into a value or array, and closes and releases both in a finally block. Every read
 * except getFirstStartTime keeps only events whose local start date equals the local date of the
 * bound time. It does this by applying date(..., 'unixepoch', 'localtime') to both sides. These
 * reads produce per-day totals, per-hour totals, per-package rankings and first or last start
 * times.
 */
package com.cyvifen.android.apps.reporting.database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

public final class EventDao_Impl implements EventDao {
    private final RoomDatabase database;

    private final EntityInsertionAdapter insertionAdapter;

    private final SharedSQLiteStatement deleteAdapter;

    public EventDao_Impl(RoomDatabase database) {
        this.database = database;
        // INSERT OR ABORT makes a duplicate id fail with a constraint error, and insert then rolls
        // back because setTransactionSuccessful is never reached. nullif(?, 0) turns an id of 0
        // into NULL, so SQLite assigns the next AUTOINCREMENT id. For example, id 0 stores a new
        // row, while id 5 is stored as 5, or fails if 5 is already taken.
        this.insertionAdapter = new EntityInsertionAdapter(database) {
            @Override
            protected String createQuery() {
                return "INSERT OR ABORT INTO `EVENTS` (`package_name`,`title`,`start_time`,`duration`,`id`) VALUES (?,?,?,?,nullif(?, 0))";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, Object value) {
                bind(stmt, (ReportEvent) value);
            }

            protected void bind(SupportSQLiteStatement stmt, ReportEvent value) {
                // Bind indices follow the INSERT column list: package, title, start time,
                // duration, and id last so nullif can wrap it.
                if (value.getPackageName() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getPackageName());
                }
                if (value.title == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.title);
                }
                stmt.bindLong(3, value.getStartTime());
                stmt.bindLong(4, value.getDuration());

                // The raw id is bound here; mapping 0 to NULL happens in the SQL.
                stmt.bindLong(5, value.id);
            }
        };
        // Compares local dates rather than instants. Every event that started on the local day of
        // the given time is removed, even one later on that same day, along with every event from
        // any earlier day.
        this.deleteAdapter = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE from EVENTS where date(start_time, 'unixepoch', 'localtime') <= date(?, 'unixepoch', 'localtime')";
            }
        };
    }

    public static List emptyList() {
        return Collections.emptyList();
    }

    @Override
    public void insert(ReportEvent event) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.insertionAdapter.insert(event);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public DailySummary getDailySummary(long day) {
        // In the WHERE clause, day is the select alias for the event's local start date, which
        // SQLite accepts, so only that day's events are summed. Grouping by that single date
        // yields at most one row.
        final String _sql = "SELECT date(start_time, 'unixepoch', 'localtime') as day, sum(duration) as duration from EVENTS where day = date(?, 'unixepoch', 'localtime') group by day";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindLong(1, day);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            final DailySummary _result;
            // No row means the day has no events, and null is returned instead of a zero summary.
            if(_cursor.moveToFirst()) {
                _result = new DailySummary();
                if (_cursor.isNull(0)) {
                    _result.day = null;
                } else {
                    _result.day = _cursor.getString(0);
                }
                _result.duration = _cursor.getLong(1);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public long getLatestStartTimeOfDay(long day) {
        // max() without GROUP BY returns one row even when no event matches, holding NULL. So a
        // day with no events reaches getLong with a NULL value rather than the 0 fallback below.
        final String _sql = "SELECT max(start_time) from EVENTS where date(start_time, 'unixepoch', 'localtime') = date(?, 'unixepoch', 'localtime') ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindLong(1, day);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            final long _result;
            if(_cursor.moveToFirst()) {
                _result = _cursor.getLong(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public ReportEvent.AppLastUsage[] getLastUsedApps(long day, int limit) {
        // With max(start_time) per package group, SQLite takes the bare duration column from the
        // row holding that maximum, so each package reports its latest event. For example, one
        // package's events at 100 (duration 5) and 300 (duration 9) give a single row of 300 and
        // 9. Rows come latest first, at most limit of them.
        final String _sql = "SELECT package_name, max(start_time) as start_time, duration from EVENTS where date(start_time, 'unixepoch', 'localtime') = date(?, 'unixepoch', 'localtime') GROUP by package_name ORDER by start_time DESC limit ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        _statement.bindLong(1, day);
        _statement.bindLong(2, limit);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            // The array is sized from getCount before iterating, so its length equals the number
            // of rows returned, up to limit.
            final ReportEvent.AppLastUsage[] _result = new ReportEvent.AppLastUsage[_cursor.getCount()];
            int _index = 0;
            while(_cursor.moveToNext()) {
                final ReportEvent.AppLastUsage _item;
                _item = new ReportEvent.AppLastUsage();
                if (_cursor.isNull(0)) {
                    _item.packageName = null;
                } else {
                    _item.packageName = _cursor.getString(0);
                }
                _item.startTime = _cursor.getLong(1);
                _item.duration = _cursor.getLong(2);
                _result[_index] = _item;
                _index ++;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public long getFirstStartTime() {
        // Looks at every event regardless of day, and only column 0 is read, so the duration
        // column has no effect on the result. On an empty table, min() still yields one row
        // holding NULL.
        final String _sql = "SELECT min(start_time) as start_time, duration from EVENTS";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            final long _result;
            if(_cursor.moveToFirst()) {
                _result = _cursor.getLong(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public ReportEvent.HourlyUsage[] getHourlyAppUsage(long day) {
        // strftime('%H') gives a two-digit hour text, 00 to 23, from the local start time, so an
        // event counts wholly in the hour it starts. Zero-padding makes the descending text sort
        // match the numeric order: latest hour first, then larger totals, then package names as a
        // tiebreak.
        final String _sql = "SELECT package_name, strftime('%H',datetime(start_time, 'unixepoch', 'localtime')) as hour, sum(duration) as duration from EVENTS where date(start_time, 'unixepoch', 'localtime') = date(?, 'unixepoch', 'localtime') group by package_name,hour order by hour desc,duration desc, package_name asc ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindLong(1, day);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            final ReportEvent.HourlyUsage[] _result = new ReportEvent.HourlyUsage[_cursor.getCount()];
            int _index = 0;
            while(_cursor.moveToNext()) {
                final ReportEvent.HourlyUsage _item;
                _item = new ReportEvent.HourlyUsage();
                if (_cursor.isNull(0)) {
                    _item.packageName = null;
                } else {
                    _item.packageName = _cursor.getString(0);
                }
                if (_cursor.isNull(1)) {
                    _item.hour = null;
                } else {
                    _item.hour = _cursor.getString(1);
                }
                _item.duration = _cursor.getLong(2);
                _result[_index] = _item;
                _index ++;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void deleteOlderThan(long time) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.deleteAdapter.acquire();
        _stmt.bindLong(1, time);
        try {
            this.database.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                this.database.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
            }
        } finally {
            this.deleteAdapter.release(_stmt);
        }
    }

    @Override
    public long getFirstStartTimeOfDay(long day) {
        // Same shape as getLatestStartTimeOfDay but with min(), giving the earliest start on that
        // local day; a day with no events again reaches getLong with NULL.
        final String _sql = "SELECT min(start_time) from EVENTS where date(start_time, 'unixepoch', 'localtime') = date(?, 'unixepoch', 'localtime') ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindLong(1, day);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            final long _result;
            if(_cursor.moveToFirst()) {
                _result = _cursor.getLong(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public ReportEvent.AppDuration[] getTopAppsByDuration(long day, int limit) {
        // Sums durations per package for the day and returns the largest totals first, at most
        // limit rows. Packages with equal totals have no set order between them.
        final String _sql = "SELECT package_name, sum(duration) as duration from EVENTS where date(start_time, 'unixepoch', 'localtime') = date(?, 'unixepoch', 'localtime') group by package_name ORDER by duration DESC limit ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        _statement.bindLong(1, day);
        _statement.bindLong(2, limit);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            final ReportEvent.AppDuration[] _result = new ReportEvent.AppDuration[_cursor.getCount()];
            int _index = 0;
            while(_cursor.moveToNext()) {
                final ReportEvent.AppDuration _item;
                _item = new ReportEvent.AppDuration();
                if (_cursor.isNull(0)) {
                    _item.packageName = null;
                } else {
                    _item.packageName = _cursor.getString(0);
                }
                _item.duration = _cursor.getLong(1);
                _result[_index] = _item;
                _index ++;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public ReportEvent.HourlyUsage[] getHourlyTitleUsage(long day) {
        // title <> '' drops empty titles and also NULL titles, because comparing with NULL gives
        // NULL rather than true. Rows are grouped by title and hour, so the same title seen under
        // several packages is summed into one row.
        final String _sql = "SELECT title, strftime('%H',datetime(start_time, 'unixepoch', 'localtime')) as hour, sum(duration) as duration from EVENTS where title <> '' AND date(start_time, 'unixepoch', 'localtime') = date(?, 'unixepoch', 'localtime') group by title,hour order by hour desc,duration desc, package_name asc ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindLong(1, day);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            final ReportEvent.HourlyUsage[] _result = new ReportEvent.HourlyUsage[_cursor.getCount()];
            int _index = 0;
            while(_cursor.moveToNext()) {
                final ReportEvent.HourlyUsage _item;
                _item = new ReportEvent.HourlyUsage();
                // Only title, hour and duration are filled; packageName keeps the value
                // HourlyUsage starts with.
                if (_cursor.isNull(0)) {
                    _item.title = null;
                } else {
                    _item.title = _cursor.getString(0);
                }
                if (_cursor.isNull(1)) {
                    _item.hour = null;
                } else {
                    _item.hour = _cursor.getString(1);
                }
                _item.duration = _cursor.getLong(2);
                _result[_index] = _item;
                _index ++;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int hasEvents(long prevDay) {
        // EXISTS always yields exactly one row holding 0 or 1, which ReportingDatabase.hasEvents
        // compares with 1.
        final String _sql = "SELECT EXISTS(SELECT 1 FROM EVENTS where date(start_time, 'unixepoch', 'localtime') = date(?, 'unixepoch', 'localtime'))";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindLong(1, prevDay);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            final int _result;
            if(_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
