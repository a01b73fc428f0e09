package com.cyvifen.android.apps.reporting.database;

import androidx.room.InvalidationTracker;

import f1.f_2;
import f1.s_2;

import i1.g_2;
import i1.h_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Creates the two tables, checks their layout when the database is opened, and hands out one
 * instance of each DAO.
 */
public final class ReportingDatabase_Impl extends ReportingDatabase {
    /**
     * Volatile so the unlocked null check in the getters never sees a DAO before its construction
     * is visible. Creation happens under the lock, so each DAO is built only once.
     */
    private volatile DailyUsageDao usageDao;

    private volatile EventDao eventDaoField;

    @Override
    public DailyUsageDao dailyUsageDao() {
        if (usageDao != null) {
            return usageDao;
        } else {
            synchronized(this) {
                if(usageDao == null) {
                    usageDao = new DailyUsageDao_Impl(this);
                }
                return usageDao;
            }
        }
    }

    @Override
    public EventDao eventDao() {
        if (eventDaoField != null) {
            return eventDaoField;
        } else {
            synchronized(this) {
                if(eventDaoField == null) {
                    eventDaoField = new EventDao_Impl(this);
                }
                return eventDaoField;
            }
        }
    }

    @Override
    protected InvalidationTracker h() {
        HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // These table names must match the CREATE statements below, or changes to those tables are
        // not reported through the tracker.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "DAILY_USAGE","EVENTS");
    }

    @Override
    protected h_2 i(f_2 configuration) {
        final s_2 _openCallback = new s_2(configuration, new s_2.b_2(1) {
            @Override
            public void a(g_2 _db) {
                // Runs on a fresh database. DAILY_USAGE is keyed by its day text, so it holds one
                // row per day. EVENTS ids come from AUTOINCREMENT.
                _db.O("CREATE TABLE IF NOT EXISTS `DAILY_USAGE` (`day` TEXT NOT NULL, `duration` INTEGER NOT NULL, PRIMARY KEY(`day`))");
                _db.O("CREATE TABLE IF NOT EXISTS `EVENTS` (`package_name` TEXT NOT NULL, `title` TEXT, `start_time` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
                _db.O("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // This identity hash must equal the first hash passed to s_2 below. Change both
                // together with any change to these CREATE statements.
                _db.O("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1a22c80803d3031a128af2bbd32ae065')");
            }

            @Override
            public void b(g_2 _db) {
                // Drops both tables, so all stored events and daily totals are lost whenever this
                // path runs.
                _db.O("DROP TABLE IF EXISTS `DAILY_USAGE`");
                _db.O("DROP TABLE IF EXISTS `EVENTS`");
                List _callbacks = ReportingDatabase_Impl.this.h;
                if (_callbacks != null) {
                    Iterator _iterator = _callbacks.iterator();
                    if (_iterator.hasNext()) {
                        android.support.v4.media.a_2.a(_iterator.next());
                        throw null;
                    }
                }
            }

            @Override
            public void c(g_2 _db) {
                List _callbacks = ReportingDatabase_Impl.this.h;
                if (_callbacks != null) {
                    Iterator _iterator = _callbacks.iterator();
                    if (_iterator.hasNext()) {
                        android.support.v4.media.a_2.a(_iterator.next());
                        throw null;
                    }
                }
            }

            @Override
            public void d(g_2 _db) {
                ReportingDatabase_Impl.this.a = _db;
                ReportingDatabase_Impl.this.v(_db);
                List _callbacks = ReportingDatabase_Impl.this.h;
                if (_callbacks != null) {
                    Iterator _iterator = _callbacks.iterator();
                    if (_iterator.hasNext()) {
                        android.support.v4.media.a_2.a(_iterator.next());
                        throw null;
                    }
                }
            }

            @Override
            public void e(g_2 _db) {
            }

            @Override
            public void f(g_2 _db) {
                g1.b_2.a(_db);
            }

            @Override
            public s_2.c_2 g(g_2 _db) {
                // This expected layout must mirror the CREATE statements above. Any difference in
                // column name, type, nullability or key makes the open check fail, and the message
                // shows both the expected and the found layout.
                final HashMap _columnsDAILYUSAGE = new HashMap(2);
                // The fourth argument is 1 only for each table's primary-key column: day here and
                // id in EVENTS.
                _columnsDAILYUSAGE.put("day", new g1.d_2.a_2("day", "TEXT", true, 1, null, 1));
                _columnsDAILYUSAGE.put("duration", new g1.d_2.a_2("duration", "INTEGER", true, 0, null, 1));
                final HashSet _foreignKeysDAILYUSAGE = new HashSet(0);
                final HashSet _indicesDAILYUSAGE = new HashSet(0);
                final g1.d_2 _infoDAILYUSAGE = new g1.d_2("DAILY_USAGE", _columnsDAILYUSAGE, _foreignKeysDAILYUSAGE, _indicesDAILYUSAGE);
                final g1.d_2 _existingDAILYUSAGE = g1.d_2.a(_db, "DAILY_USAGE");
                if (! _infoDAILYUSAGE.equals(_existingDAILYUSAGE)) {
                    return new s_2.c_2(false, "DAILY_USAGE(com.cyvifen.android.apps.reporting.database.DailySummary).\n"
                            + " Expected:\n" + _infoDAILYUSAGE + "\n"
                            + " Found:\n" + _existingDAILYUSAGE);
                }
                final HashMap _columnsEVENTS = new HashMap(5);
                _columnsEVENTS.put("package_name", new g1.d_2.a_2("package_name", "TEXT", true, 0, null, 1));
                // title is the only column declared nullable, matching its CREATE statement.
                _columnsEVENTS.put("title", new g1.d_2.a_2("title", "TEXT", false, 0, null, 1));
                _columnsEVENTS.put("start_time", new g1.d_2.a_2("start_time", "INTEGER", true, 0, null, 1));
                _columnsEVENTS.put("duration", new g1.d_2.a_2("duration", "INTEGER", true, 0, null, 1));
                _columnsEVENTS.put("id", new g1.d_2.a_2("id", "INTEGER", true, 1, null, 1));
                final HashSet _foreignKeysEVENTS = new HashSet(0);
                final HashSet _indicesEVENTS = new HashSet(0);
                final g1.d_2 _infoEVENTS = new g1.d_2("EVENTS", _columnsEVENTS, _foreignKeysEVENTS, _indicesEVENTS);
                final g1.d_2 _existingEVENTS = g1.d_2.a(_db, "EVENTS");
                if (! _infoEVENTS.equals(_existingEVENTS)) {
                    return new s_2.c_2(false, "EVENTS(com.cyvifen.android.apps.reporting.database.ReportEvent).\n"
                            + " Expected:\n" + _infoEVENTS + "\n"
                            + " Found:\n" + _existingEVENTS);
                }
                return new s_2.c_2(true, null);
            }
        }, "1a22c80803d3031a128af2bbd32ae065", "37b7cbdd1dc5fb24e8393a2b78c1f3a9");
        final h_2.b_2 _sqliteConfig = h_2.b_2.a(configuration.a)
                .c(configuration.b)
                .b(_openCallback)
                .a();
        final h_2 _helper = configuration.c.a(_sqliteConfig);
        return _helper;
    }

    @Override
    public List k(Map map) {
        return new ArrayList();
    }

    @Override
    public Set p() {
        return new HashSet<Class<?>>();
    }

    @Override
    protected Map q() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(DailyUsageDao.class, DailyUsageDao_Impl.emptyList());
        _typeConvertersMap.put(EventDao.class, EventDao_Impl.emptyList());
        return _typeConvertersMap;
    }
}
