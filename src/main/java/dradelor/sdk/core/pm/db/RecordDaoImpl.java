/*
 * Reads and writes rows of the SQLite table record through Room, mapping each row to an AppRecord
 * keyed by package name. The constructor builds one insertion adapter, one delete-by-record
 * adapter and one shared delete statement, all on the same RoomDatabase. Each query method
 * acquires a pooled RoomSQLiteQuery and runs it. In a finally block it closes the cursor before
 * releasing the query. getAll first lists package names and then loads each full row through get,
 * so it runs one query per row plus one.
 */
package dradelor.sdk.core.pm.db;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings("unchecked")
public class RecordDaoImpl implements RecordDao {
    /**
     * Shared by every adapter and statement built here; every read and the insert transaction go
     * through it.
     */
    public final RoomDatabase __db;

    /**
     * Writes a whole AppRecord with INSERT OR REPLACE, so a row that clashes on a unique or
     * primary key is replaced rather than raising a conflict.
     */
    public final EntityInsertionAdapter __insertionAdapterOfAppRecord;

    /**
     * Deletes by the packageName of the given record; that is the only field bound.
     */
    public final EntityDeletionOrUpdateAdapter __deletionAdapterOfAppRecord;

    /**
     * A single compiled DELETE by package name, which can be acquired and released for reuse
     * instead of being prepared on each call.
     */
    public final SharedSQLiteStatement __preparedStmtOfDeleteByPackage;

    public RecordDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfAppRecord = new EntityInsertionAdapter<AppRecord>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `record`(`packageName`,`appName`,`versionName`,`versionCode`,`signatureSha256`,`md5`,`appPath`,`appCodePath`,`appIconPath`,`firstInstallTime`,`firstInstallTimeF`,`lastUpdateTime`,`lastUpdateTimeF`,`lastStartTime`,`lastStartTimeF`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, AppRecord value) {
                if (value.packageName == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.packageName);
                }
                if (value.appName == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.appName);
                }
                if (value.versionName == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.versionName);
                }
                stmt.bindLong(4, value.versionCode);
                if (value.signatureSha256 == null) {
                    stmt.bindNull(5);
                } else {
                    // The signature is stored as raw bytes in a BLOB column, not as text, and get
                    // reads it back with getBlob.
                    stmt.bindBlob(5, value.signatureSha256);
                }
                if (value.md5 == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.md5);
                }
                if (value.appPath == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.appPath);
                }
                if (value.appCodePath == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.appCodePath);
                }
                if (value.appIconPath == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.appIconPath);
                }
                stmt.bindLong(10, value.firstInstallTime);
                if (value.firstInstallTimeF == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.firstInstallTimeF);
                }
                stmt.bindLong(12, value.lastUpdateTime);
                if (value.lastUpdateTimeF == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindString(13, value.lastUpdateTimeF);
                }
                stmt.bindLong(14, value.lastStartTime);
                if (value.lastStartTimeF == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindString(15, value.lastStartTimeF);
                }
            }
        };
        this.__deletionAdapterOfAppRecord = new EntityDeletionOrUpdateAdapter<AppRecord>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `record` WHERE `packageName` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, AppRecord value) {
                if (value.packageName == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.packageName);
                }
            }
        };
        this.__preparedStmtOfDeleteByPackage = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM record WHERE packageName = ?";
                return _query;
            }
        };
    }

    @Override
    public void insertRecords(AppRecord... records) {
        // All records go in one transaction. If any insert throws, setTransactionSuccessful is
        // skipped and endTransaction rolls back the whole batch, so the call is all-or-nothing.
        __db.beginTransaction();
        try {
            __insertionAdapterOfAppRecord.insert(records);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public String getAppCodePathByPackage(String packageName) {
        final String _sql = "SELECT appCodePath FROM record WHERE packageName = ?";
        // The second argument is the number of ? placeholders. The query object comes from a pool
        // and has to be released, which the finally block does after the cursor is closed.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (packageName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, packageName);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            final String _result;
            // Only the first matching row is read. The result is null when no row matches, and
            // also when the stored appCodePath is NULL.
            if(_cursor.moveToFirst()) {
                _result = _cursor.getString(0);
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
    public List<String> getAllRecords() {
        // Selects only the appPath column, so the list holds one path string per row, in whatever
        // order SQLite returns them.
        final String _sql = "SELECT appPath FROM record";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = __db.query(_statement);
        try {
            // Sized from getCount so the list needn't grow. An empty table yields an empty list,
            // never null, and a NULL appPath adds a null entry.
            final List<String> _result = new ArrayList<String>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final String _item;
                _item = _cursor.getString(0);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<String> getAllPackageNames() {
        final String _sql = "SELECT packageName FROM record";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = __db.query(_statement);
        try {
            // An empty table gives an empty list, and names come in whatever order SQLite returns
            // them.
            final List<String> _result = new ArrayList<String>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final String _item;
                _item = _cursor.getString(0);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Every record, each read through get by its package name.
     */
    @Override
    public List<AppRecord> getAll() {
        final List<AppRecord> _result = new ArrayList<AppRecord>();
        // If a row is removed between listing the names and reading it, get returns null and that
        // null is added to the list.
        for (String packageName : getAllPackageNames()) {
            _result.add(get(packageName));
        }
        return _result;
    }

    @Override
    public AppRecord get(String packageName) {
        final String _sql = "SELECT * FROM record WHERE packageName = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (packageName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, packageName);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            // Column positions are looked up by name because SELECT * gives no fixed order.
            // getColumnIndexOrThrow throws IllegalArgumentException for a missing column before
            // any row is mapped.
            final int _cursorIndexOfPackageName = _cursor.getColumnIndexOrThrow("packageName");
            final int _cursorIndexOfAppName = _cursor.getColumnIndexOrThrow("appName");
            final int _cursorIndexOfVersionName = _cursor.getColumnIndexOrThrow("versionName");
            final int _cursorIndexOfVersionCode = _cursor.getColumnIndexOrThrow("versionCode");
            final int _cursorIndexOfSignatureSha256 = _cursor.getColumnIndexOrThrow("signatureSha256");
            final int _cursorIndexOfMd5 = _cursor.getColumnIndexOrThrow("md5");
            final int _cursorIndexOfAppPath = _cursor.getColumnIndexOrThrow("appPath");
            final int _cursorIndexOfAppCodePath = _cursor.getColumnIndexOrThrow("appCodePath");
            final int _cursorIndexOfAppIconPath = _cursor.getColumnIndexOrThrow("appIconPath");
            final int _cursorIndexOfFirstInstallTime = _cursor.getColumnIndexOrThrow("firstInstallTime");
            final int _cursorIndexOfFirstInstallTimeF = _cursor.getColumnIndexOrThrow("firstInstallTimeF");
            final int _cursorIndexOfLastUpdateTime = _cursor.getColumnIndexOrThrow("lastUpdateTime");
            final int _cursorIndexOfLastUpdateTimeF = _cursor.getColumnIndexOrThrow("lastUpdateTimeF");
            final int _cursorIndexOfLastStartTime = _cursor.getColumnIndexOrThrow("lastStartTime");
            final int _cursorIndexOfLastStartTimeF = _cursor.getColumnIndexOrThrow("lastStartTimeF");
            final AppRecord _result;
            // With no row for the package name the method returns null. With more than one row,
            // only the first is mapped.
            if(_cursor.moveToFirst()) {
                _result = new AppRecord();
                _result.packageName = _cursor.getString(_cursorIndexOfPackageName);
                _result.appName = _cursor.getString(_cursorIndexOfAppName);
                _result.versionName = _cursor.getString(_cursorIndexOfVersionName);
                _result.versionCode = _cursor.getInt(_cursorIndexOfVersionCode);
                _result.signatureSha256 = _cursor.getBlob(_cursorIndexOfSignatureSha256);
                _result.md5 = _cursor.getString(_cursorIndexOfMd5);
                _result.appPath = _cursor.getString(_cursorIndexOfAppPath);
                _result.appCodePath = _cursor.getString(_cursorIndexOfAppCodePath);
                _result.appIconPath = _cursor.getString(_cursorIndexOfAppIconPath);
                _result.firstInstallTime = _cursor.getLong(_cursorIndexOfFirstInstallTime);
                _result.firstInstallTimeF = _cursor.getString(_cursorIndexOfFirstInstallTimeF);
                _result.lastUpdateTime = _cursor.getLong(_cursorIndexOfLastUpdateTime);
                _result.lastUpdateTimeF = _cursor.getString(_cursorIndexOfLastUpdateTimeF);
                _result.lastStartTime = _cursor.getLong(_cursorIndexOfLastStartTime);
                _result.lastStartTimeF = _cursor.getString(_cursorIndexOfLastStartTimeF);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
