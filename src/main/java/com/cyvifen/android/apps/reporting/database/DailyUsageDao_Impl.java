package com.cyvifen.android.apps.reporting.database;

import android.database.Cursor;

import f1.i_2;
import f1.q_2;
import f1.t_2;
import f1.w_2;

import g1.b_2;

import i1.k_2;

import java.util.Collections;
import java.util.List;

/**
 * Reads and writes the per-day totals in DAILY_USAGE.
 */
public final class DailyUsageDao_Impl implements DailyUsageDao {
    private final q_2 database;

    private final i_2 insertionAdapter;

    private final w_2 deleteAdapter;

    public DailyUsageDao_Impl(q_2 database) {
        this.database = database;
        this.insertionAdapter = new i_2(database) {
            @Override
            protected String e() {
                // OR REPLACE: day is the primary key, so storing the same day again overwrites
                // that day's duration instead of failing.
                return "INSERT OR REPLACE INTO `DAILY_USAGE` (`day`,`duration`) VALUES (?,?)";
            }

            @Override
            protected void i(k_2 stmt, Object value) {
                bind(stmt, (DailySummary) value);
            }

            protected void bind(k_2 stmt, DailySummary value) {
                if (value.day == null) {
                    stmt.d0(1);
                } else {
                    stmt.P(1, value.day);
                }
                stmt.J0(2, value.duration);
            }
        };
        this.deleteAdapter = new w_2(database) {
            @Override
            public String e() {
                // Deletes totals whose day is 14 or more days before the local date of the bound
                // time. For the 20th, the 6th and every earlier day are removed.
                return "DELETE from DAILY_USAGE where day <= date(?, 'unixepoch', '-14 day', 'localtime')";
            }
        };
    }

    public static List emptyList() {
        return Collections.emptyList();
    }

    @Override
    public void deleteOlderThan(long time) {
        this.database.d();
        k_2 _stmt = this.deleteAdapter.b();
        _stmt.J0(1, time);
        try {
            this.database.e();
            try {
                _stmt.X();
                this.database.A();
            } finally {
                this.database.j();
            }
        } finally {
            // The statement goes back to the adapter even when the delete throws.
            this.deleteAdapter.h(_stmt);
        }
    }

    @Override
    public void insert(DailySummary daily) {
        this.database.d();
        this.database.e();
        try {
            this.insertionAdapter.j(daily);
            this.database.A();
        } finally {
            this.database.j();
        }
    }

    @Override
    public long[] getRecentDurations(long prevDay) {
        // Selects rows from 14 days before the local date of prevDay onward, inclusive. For the
        // 20th that is the 6th through the 20th, so up to 15 values. There is no ORDER BY, so the
        // query does not fix the order of the durations.
        final String _sql = "SELECT duration from DAILY_USAGE where day >= date(?, 'unixepoch', '-14 day', 'localtime')";
        final t_2 _statement = t_2.c(_sql, 1);
        _statement.J0(1, prevDay);
        this.database.d();
        final Cursor _cursor = b_2.b(this.database, _statement, false, null);
        try {
            final long[] _result = new long[_cursor.getCount()];
            int _index = 0;
            while(_cursor.moveToNext()) {
                _result[_index] = _cursor.getLong(0);
                _index ++;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.h();
        }
    }
}
