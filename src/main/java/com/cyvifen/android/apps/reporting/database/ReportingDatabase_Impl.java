/*
 * Implements the reporting database for Room: it creates the two DAOs on demand and tells Room how
 * to create, drop, open and check the DAILY_USAGE and EVENTS tables. Room calls createOpenHelper
 * and createInvalidationTracker while setting the database up. The delegate passed to
 * RoomOpenHelper then runs on first creation, on each open and around migrations. Its schema check
 * must agree with the CREATE statements it issues. Each DAO receives this object and runs its
 * queries and transactions through it.
 */
package com.cyvifen.android.apps.reporting.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ReportingDatabase_Impl extends ReportingDatabase {
    /**
     * Volatile so a DAO published by one thread is seen fully built by other threads that skip the
     * lock.
     */
    private volatile DailyUsageDao usageDao;

    private volatile EventDao eventDaoField;

    @Override
    public DailyUsageDao dailyUsageDao() {
        // Double-checked locking: the unlocked read serves the common case, and the second check
        // inside the lock stops two threads from each creating a DAO.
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
    protected InvalidationTracker createInvalidationTracker() {
        // There are no shadow tables or views; the tracker watches the two named tables so
        // observers learn when either one changes.
        HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "DAILY_USAGE","EVENTS");
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Schema version 1. RoomOpenHelper compares the hash strings passed after the delegate
        // with the one stored in room_master_table to decide whether the schema on disk matches.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // IF NOT EXISTS keeps these statements harmless when a table is already present.
                // The column types, NOT NULL flags and keys must match the TableInfo entries in
                // onValidateSchema.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `DAILY_USAGE` (`day` TEXT NOT NULL, `duration` INTEGER NOT NULL, PRIMARY KEY(`day`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `EVENTS` (`package_name` TEXT NOT NULL, `title` TEXT, `start_time` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // This identity hash must equal the first hash passed to RoomOpenHelper below. Change both
                // together with any change to these CREATE statements.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1a22c80803d3031a128af2bbd32ae065')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Runs for a destructive migration, and after the drop each registered callback is
                // told through onDestructiveMigration.
                _db.execSQL("DROP TABLE IF EXISTS `DAILY_USAGE`");
                _db.execSQL("DROP TABLE IF EXISTS `EVENTS`");
                List _callbacks = ReportingDatabase_Impl.this.mCallbacks;
                if (_callbacks != null) {
                    Iterator _iterator = _callbacks.iterator();
                    while (_iterator.hasNext()) {
                        ((Callback) _iterator.next()).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                List _callbacks = ReportingDatabase_Impl.this.mCallbacks;
                if (_callbacks != null) {
                    Iterator _iterator = _callbacks.iterator();
                    while (_iterator.hasNext()) {
                        ((Callback) _iterator.next()).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The database handle and invalidation tracker are set up before the user
                // callbacks run, so an onOpen callback can already work through Room.
                ReportingDatabase_Impl.this.mDatabase = _db;
                ReportingDatabase_Impl.this.internalInitInvalidationTracker(_db);
                List _callbacks = ReportingDatabase_Impl.this.mCallbacks;
                if (_callbacks != null) {
                    Iterator _iterator = _callbacks.iterator();
                    while (_iterator.hasNext()) {
                        ((Callback) _iterator.next()).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Clears any FTS sync triggers before migration steps touch the tables.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Builds the expected shape of each table and compares it with what TableInfo.read
                // finds on disk. The fourth Column argument is the primary key position: 1 for day
                // and id, 0 for every other column. DAILY_USAGE is checked first, and any
                // difference returns a failed result with the expected and found descriptions.
                final HashMap _columnsDAILYUSAGE = new HashMap(2);
                _columnsDAILYUSAGE.put("day", new TableInfo.Column("day", "TEXT", true, 1, null, 1));
                _columnsDAILYUSAGE.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, 1));
                final HashSet _foreignKeysDAILYUSAGE = new HashSet(0);
                final HashSet _indicesDAILYUSAGE = new HashSet(0);
                final TableInfo _infoDAILYUSAGE = new TableInfo("DAILY_USAGE", _columnsDAILYUSAGE, _foreignKeysDAILYUSAGE, _indicesDAILYUSAGE);
                final TableInfo _existingDAILYUSAGE = TableInfo.read(_db, "DAILY_USAGE");
                if (! _infoDAILYUSAGE.equals(_existingDAILYUSAGE)) {
                    return new RoomOpenHelper.ValidationResult(false, "DAILY_USAGE(com.cyvifen.android.apps.reporting.database.DailySummary).\n"
                            + " Expected:\n" + _infoDAILYUSAGE + "\n"
                            + " Found:\n" + _existingDAILYUSAGE);
                }
                final HashMap _columnsEVENTS = new HashMap(5);
                _columnsEVENTS.put("package_name", new TableInfo.Column("package_name", "TEXT", true, 0, null, 1));
                // title is the only nullable column, matching the CREATE statement.
                _columnsEVENTS.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, 1));
                _columnsEVENTS.put("start_time", new TableInfo.Column("start_time", "INTEGER", true, 0, null, 1));
                _columnsEVENTS.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, 1));
                _columnsEVENTS.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                final HashSet _foreignKeysEVENTS = new HashSet(0);
                final HashSet _indicesEVENTS = new HashSet(0);
                final TableInfo _infoEVENTS = new TableInfo("EVENTS", _columnsEVENTS, _foreignKeysEVENTS, _indicesEVENTS);
                final TableInfo _existingEVENTS = TableInfo.read(_db, "EVENTS");
                if (! _infoEVENTS.equals(_existingEVENTS)) {
                    return new RoomOpenHelper.ValidationResult(false, "EVENTS(com.cyvifen.android.apps.reporting.database.ReportEvent).\n"
                            + " Expected:\n" + _infoEVENTS + "\n"
                            + " Found:\n" + _existingEVENTS);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "1a22c80803d3031a128af2bbd32ae065", "37b7cbdd1dc5fb24e8393a2b78c1f3a9");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public void clearAllTables() {
        // Refuses to run on the main thread and empties the tables through the writable database.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // Both deletes share one transaction, so either both tables are emptied or neither is.
            // DELETE does not reset the AUTOINCREMENT counter, so new event ids keep rising past
            // the old ones.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `DAILY_USAGE`");
            _db.execSQL("DELETE FROM `EVENTS`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    public List getAutoMigrations(Map map) {
        // No auto-migrations are declared.
        return new ArrayList();
    }

    @Override
    public Set getRequiredAutoMigrationSpecs() {
        return new HashSet<Class<?>>();
    }

    @Override
    protected Map getRequiredTypeConverters() {
        // Maps each DAO to an empty list, declaring that neither one needs type converters.
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(DailyUsageDao.class, DailyUsageDao_Impl.emptyList());
        _typeConvertersMap.put(EventDao.class, EventDao_Impl.emptyList());
        return _typeConvertersMap;
    }
}
