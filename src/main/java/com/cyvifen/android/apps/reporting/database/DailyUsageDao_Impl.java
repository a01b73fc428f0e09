/*
 * Runs the SQL for the DAILY_USAGE table, which holds one total duration per local calendar day,
 * keyed by a date string. The constructor builds a reusable insert adapter and a shared delete
 * statement on the given Room database. insert and deleteOlderThan each run inside their own
 * transaction, and getRecentDurations runs a one-off read. The delete and the read compare against
 * the same boundary date: the delete removes that date and older, and the read returns that date
 * and newer.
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

public final class DailyUsageDao_Impl implements DailyUsageDao {
    private final RoomDatabase database;

    private final EntityInsertionAdapter insertionAdapter;

    private final SharedSQLiteStatement deleteAdapter;

    public DailyUsageDao_Impl(RoomDatabase database) {
        this.database = database;
        // INSERT OR REPLACE on the day primary key means storing a second summary for the same day
        // overwrites its duration instead of failing.
        this.insertionAdapter = new EntityInsertionAdapter(database) {
            @Override
            protected String createQuery() {
                return "INSERT OR REPLACE INTO `DAILY_USAGE` (`day`,`duration`) VALUES (?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, Object value) {
                // Room hands entities over as Object, and this cast routes them to the typed
                // overload below, so any value that is not a DailySummary throws
                // ClassCastException.
                bind(stmt, (DailySummary) value);
            }

            protected void bind(SupportSQLiteStatement stmt, DailySummary value) {
                // Parameter indices are 1-based and follow the INSERT column list: 1 is day and 2
                // is duration.
                if (value.day == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.day);
                }
                stmt.bindLong(2, value.duration);
            }
        };
        // Modifiers apply left to right: the epoch-second time is moved back 14 days, then
        // converted to local time. date() yields fixed-width YYYY-MM-DD text, which compares
        // correctly as text against stored day strings. For a time on local day D, this removes D
        // minus 14 and every older day.
        this.deleteAdapter = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE from DAILY_USAGE where day <= date(?, 'unixepoch', '-14 day', 'localtime')";
            }
        };
    }

    /**
     * Supplies the empty converter list that ReportingDatabase_Impl registers for this DAO.
     */
    public static List emptyList() {
        return Collections.emptyList();
    }

    @Override
    public void deleteOlderThan(long time) {
        this.database.assertNotSuspendingTransaction();
        // The shared statement is compiled once and reused, and the outer finally returns it even
        // when the delete or the transaction throws.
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
    public void insert(DailySummary daily) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.insertionAdapter.insert(daily);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public long[] getRecentDurations(long prevDay) {
        // Uses >= against the same boundary as the delete, so for day D it can return up to 15
        // values, from D minus 14 through D. There is no ORDER BY, so the order is whatever SQLite
        // produces.
        final String _sql = "SELECT duration from DAILY_USAGE where day >= date(?, 'unixepoch', '-14 day', 'localtime')";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindLong(1, prevDay);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            // The array is sized from the row count before reading; with no matching rows it is
            // empty rather than null.
            final long[] _result = new long[_cursor.getCount()];
            int _index = 0;
            while(_cursor.moveToNext()) {
                _result[_index] = _cursor.getLong(0);
                _index ++;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
