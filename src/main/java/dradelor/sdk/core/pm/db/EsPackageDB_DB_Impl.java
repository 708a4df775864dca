/*
 * Implements the EsPackageDB.DB database for a version-1 schema holding a single record table.
 * createOpenHelper wires a RoomOpenHelper delegate that creates, drops and validates that table
 * and forwards create and open events to any registered callbacks. It then passes that callback to
 * the configured SQLite helper factory. The invalidation tracker, clearAllTables and the lazily
 * built RecordDao all use the same record table. A schema change must therefore touch
 * createAllTables, validateMigration, dropAllTables and clearAllTables together.
 */
package dradelor.sdk.core.pm.db;

import java.util.HashMap;
import java.util.HashSet;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

@SuppressWarnings({"unchecked", "deprecation"})
public class EsPackageDB_DB_Impl extends EsPackageDB.DB {
    // Volatile, so the unlocked first read in recordDao() sees a DAO that another thread fully
    // built under the lock.
    public volatile RecordDao recordDaoCache;

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // Delegate(1) declares schema version 1; the two strings are the identity hashes that
        // RoomOpenHelper compares with the one stored in room_master_table when an existing file
        // is opened.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                // The callback list mCallbacks may be null, and then no callback runs.
                if (EsPackageDB_DB_Impl.this.mCallbacks != null) {
                    int _size = EsPackageDB_DB_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((RoomDatabase.Callback) EsPackageDB_DB_Impl.this.mCallbacks.get(_i)).onCreate(_db);
                    }
                }
            }

            // Stores the opened handle and sets up invalidation tracking before the callbacks run,
            // so a callback that queries or observes the table already works against this handle.
            public void onOpen(SupportSQLiteDatabase _db) {
                EsPackageDB_DB_Impl.this.mDatabase = _db;
                EsPackageDB_DB_Impl.this.internalInitInvalidationTracker(_db);
                if (EsPackageDB_DB_Impl.this.mCallbacks != null) {
                    int _size = EsPackageDB_DB_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((RoomDatabase.Callback) EsPackageDB_DB_Impl.this.mCallbacks.get(_i)).onOpen(_db);
                    }
                }
            }

            public void createAllTables(SupportSQLiteDatabase _db) {
                // The columns and NOT NULL flags must match the expected map in validateMigration(), or opening
                // fails with IllegalStateException.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `record` (`packageName` TEXT NOT NULL, `appName` TEXT, `versionName` TEXT, `versionCode` INTEGER NOT NULL, `signatureSha256` BLOB, `md5` TEXT, `appPath` TEXT, `appCodePath` TEXT, `appIconPath` TEXT, `firstInstallTime` INTEGER NOT NULL, `firstInstallTimeF` TEXT, `lastUpdateTime` INTEGER NOT NULL, `lastUpdateTimeF` TEXT, `lastStartTime` INTEGER NOT NULL, `lastStartTimeF` TEXT, PRIMARY KEY(`packageName`))");
                // Holds the single row written next, which RoomOpenHelper reads to check the
                // schema identity.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The same hash string is the first hash argument given to RoomOpenHelper, so change both
                // together.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"f325da25b4fcbeb35568576e0192e78f\")");
            }

            // Drops only record and leaves room_master_table; Room calls this during destructive
            // migration, which EsPackageDB enables.
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `record`");
            }

            // Builds the expected shape of record and compares it with what TableInfo.read finds.
            // Each Column takes a name, a type, a NOT NULL flag and a primary-key position, where
            // 1 marks packageName as the only key column. The empty foreign-key and index sets
            // mean that an index added to the table also fails the comparison.
            public void validateMigration(SupportSQLiteDatabase _db) {
                final HashMap<String, TableInfo.Column> _columnsRecord = new HashMap<String, TableInfo.Column>(15);
                _columnsRecord.put("packageName", new TableInfo.Column("packageName", "TEXT", true, 1));
                _columnsRecord.put("appName", new TableInfo.Column("appName", "TEXT", false, 0));
                _columnsRecord.put("versionName", new TableInfo.Column("versionName", "TEXT", false, 0));
                _columnsRecord.put("versionCode", new TableInfo.Column("versionCode", "INTEGER", true, 0));
                _columnsRecord.put("signatureSha256", new TableInfo.Column("signatureSha256", "BLOB", false, 0));
                _columnsRecord.put("md5", new TableInfo.Column("md5", "TEXT", false, 0));
                _columnsRecord.put("appPath", new TableInfo.Column("appPath", "TEXT", false, 0));
                _columnsRecord.put("appCodePath", new TableInfo.Column("appCodePath", "TEXT", false, 0));
                _columnsRecord.put("appIconPath", new TableInfo.Column("appIconPath", "TEXT", false, 0));
                _columnsRecord.put("firstInstallTime", new TableInfo.Column("firstInstallTime", "INTEGER", true, 0));
                _columnsRecord.put("firstInstallTimeF", new TableInfo.Column("firstInstallTimeF", "TEXT", false, 0));
                _columnsRecord.put("lastUpdateTime", new TableInfo.Column("lastUpdateTime", "INTEGER", true, 0));
                _columnsRecord.put("lastUpdateTimeF", new TableInfo.Column("lastUpdateTimeF", "TEXT", false, 0));
                _columnsRecord.put("lastStartTime", new TableInfo.Column("lastStartTime", "INTEGER", true, 0));
                _columnsRecord.put("lastStartTimeF", new TableInfo.Column("lastStartTimeF", "TEXT", false, 0));
                final HashSet _foreignKeysRecord = new HashSet(0);
                final HashSet _indicesRecord = new HashSet(0);
                final TableInfo _infoRecord = new TableInfo("record", _columnsRecord, _foreignKeysRecord, _indicesRecord);
                final TableInfo _existingRecord = TableInfo.read(_db, "record");
                if (!_infoRecord.equals(_existingRecord)) {
                    throw new IllegalStateException("Migration didn't properly handle record(dradelor.sdk.core.pm.db.InstalledRecord).\n"
                            + " Expected:\n" + _infoRecord + "\n"
                            + " Found:\n" + _existingRecord);
                }
            }
        }, "f325da25b4fcbeb35568576e0192e78f", "0027a4c8262785cf8fc2ddf491dc477f");
        // The helper gets the configured name and the callback above; the factory from the
        // configuration picks the concrete SQLite implementation.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
        final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        // Only record is tracked, so observers are notified of writes to that table alone.
        return new InvalidationTracker(this, "record");
    }

    @Override
    public void clearAllTables() {
        // Opening the writable database before the try block means a failure to open throws before
        // any transaction begins, so the finally block never ends a transaction that was never
        // started.
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // If the delete throws, setTransactionSuccessful is skipped and endTransaction in the
            // finally block rolls the delete back.
            _db.execSQL("DELETE FROM `record`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    public RecordDao recordDao() {
        // Double-checked locking: the common path returns the cached DAO without locking, and the
        // second null test inside the lock stops two threads that both saw null from building two
        // instances.
        if (recordDaoCache != null) {
            return recordDaoCache;
        } else {
            synchronized(this) {
                if(recordDaoCache == null) {
                    recordDaoCache = new RecordDaoImpl(this);
                }
                return recordDaoCache;
            }
        }
    }
}
