package dradelor.sdk.core.pm.db;

import java.util.HashMap;
import java.util.HashSet;

import n3.f_2;
import n3.o_2;
import n3.u_2;
import n3.w_2;

import p3.e_2;

import r3.g_2;
import r3.h_2;

@SuppressWarnings({"unchecked", "deprecation"})
public class EsPackageDB_DB_Impl extends EsPackageDB.DB {
    // Volatile so that the unlocked read in recordDao sees a fully built RecordDaoImpl.
    public volatile RecordDao recordDaoCache;

    @Override
    public h_2 h(f_2 config) {
        final w_2 _openCallback = new w_2(config, new w_2.b_2(1) {
            @Override
            public void c(g_2 _db) {
                // The callback list h may be null, and then no callback runs.
                if (EsPackageDB_DB_Impl.this.h != null) {
                    int _size = EsPackageDB_DB_Impl.this.h.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((u_2.b_2) EsPackageDB_DB_Impl.this.h.get(_i)).a(_db);
                    }
                }
            }

            public void d(g_2 _db) {
                EsPackageDB_DB_Impl.this.a = _db;
                EsPackageDB_DB_Impl.this.v(_db);
                if (EsPackageDB_DB_Impl.this.h != null) {
                    int _size = EsPackageDB_DB_Impl.this.h.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((u_2.b_2) EsPackageDB_DB_Impl.this.h.get(_i)).c(_db);
                    }
                }
            }

            public void a(g_2 _db) {
                // The columns and NOT NULL flags must match the expected map in h(), or opening
                // fails with IllegalStateException.
                _db.v("CREATE TABLE IF NOT EXISTS `record` (`packageName` TEXT NOT NULL, `appName` TEXT, `versionName` TEXT, `versionCode` INTEGER NOT NULL, `signatureSha256` BLOB, `md5` TEXT, `appPath` TEXT, `appCodePath` TEXT, `appIconPath` TEXT, `firstInstallTime` INTEGER NOT NULL, `firstInstallTimeF` TEXT, `lastUpdateTime` INTEGER NOT NULL, `lastUpdateTimeF` TEXT, `lastStartTime` INTEGER NOT NULL, `lastStartTimeF` TEXT, PRIMARY KEY(`packageName`))");
                _db.v("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The same hash string is the first hash argument given to w_2, so change both
                // together.
                _db.v("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"f325da25b4fcbeb35568576e0192e78f\")");
            }

            public void b(g_2 _db) {
                _db.v("DROP TABLE IF EXISTS `record`");
            }

            public void h(g_2 _db) {
                // The boolean mirrors NOT NULL. The number is the primary-key position, which is 1
                // only for packageName and 0 elsewhere.
                final HashMap<String, e_2.a_2> _columnsRecord = new HashMap<String, e_2.a_2>(15);
                _columnsRecord.put("packageName", new e_2.a_2("packageName", "TEXT", true, 1));
                _columnsRecord.put("appName", new e_2.a_2("appName", "TEXT", false, 0));
                _columnsRecord.put("versionName", new e_2.a_2("versionName", "TEXT", false, 0));
                _columnsRecord.put("versionCode", new e_2.a_2("versionCode", "INTEGER", true, 0));
                _columnsRecord.put("signatureSha256", new e_2.a_2("signatureSha256", "BLOB", false, 0));
                _columnsRecord.put("md5", new e_2.a_2("md5", "TEXT", false, 0));
                _columnsRecord.put("appPath", new e_2.a_2("appPath", "TEXT", false, 0));
                _columnsRecord.put("appCodePath", new e_2.a_2("appCodePath", "TEXT", false, 0));
                _columnsRecord.put("appIconPath", new e_2.a_2("appIconPath", "TEXT", false, 0));
                _columnsRecord.put("firstInstallTime", new e_2.a_2("firstInstallTime", "INTEGER", true, 0));
                _columnsRecord.put("firstInstallTimeF", new e_2.a_2("firstInstallTimeF", "TEXT", false, 0));
                _columnsRecord.put("lastUpdateTime", new e_2.a_2("lastUpdateTime", "INTEGER", true, 0));
                _columnsRecord.put("lastUpdateTimeF", new e_2.a_2("lastUpdateTimeF", "TEXT", false, 0));
                _columnsRecord.put("lastStartTime", new e_2.a_2("lastStartTime", "INTEGER", true, 0));
                _columnsRecord.put("lastStartTimeF", new e_2.a_2("lastStartTimeF", "TEXT", false, 0));
                final HashSet _foreignKeysRecord = new HashSet(0);
                final HashSet _indicesRecord = new HashSet(0);
                final e_2 _infoRecord = new e_2("record", _columnsRecord, _foreignKeysRecord, _indicesRecord);
                final e_2 _existingRecord = e_2.a(_db, "record");
                // The table on disk must match exactly, with no foreign keys or indices. Any
                // difference aborts, and the message shows both layouts.
                if (!_infoRecord.equals(_existingRecord)) {
                    throw new IllegalStateException("Migration didn't properly handle record(dradelor.sdk.core.pm.db.InstalledRecord).\n"
                            + " Expected:\n" + _infoRecord + "\n"
                            + " Found:\n" + _existingRecord);
                }
            }
        }, "f325da25b4fcbeb35568576e0192e78f", "0027a4c8262785cf8fc2ddf491dc477f");
        final h_2.b_2 _sqliteConfig = h_2.b_2.a(config.a).d(config.b).c(_openCallback).b();
        final h_2 _helper = config.c.a(_sqliteConfig);
        return _helper;
    }

    @Override
    public o_2 g() {
        return new o_2(this, "record");
    }

    @Override
    public RecordDao recordDao() {
        // Double-checked locking. The second check under the lock means only one RecordDaoImpl is
        // created per instance.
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
