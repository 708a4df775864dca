/*
 * Holds one shared EsPackageDB whose Room database, file dradelor.db, is built on first access to
 * SingletonHolder. getInstance rebuilds it whenever the stored database is null or reports not
 * open, and getRecordDao returns that database's RecordDao.
 */
package dradelor.sdk.core.pm.db;

import com.talterio.toolkit.utils.Utils;

import androidx.room.Room;
import androidx.room.RoomDatabase;

public class EsPackageDB {

    public abstract static class SingletonHolder{
        public static final EsPackageDB instance = new EsPackageDB();

        public static EsPackageDB get() {
            return instance;
        }
    }

    public DB database;
    public synchronized static EsPackageDB getInstance() {
        EsPackageDB manager = SingletonHolder.get();
        if (manager.database == null || !manager.database.isOpen())
            manager.ensureOpen();
        return manager;
    }

    public final synchronized void ensureOpen() {
        if (database != null && database.isOpen())return;

        // fallbackToDestructiveMigration lets Room drop and recreate the tables when the stored
        // schema version has no migration path, so saved records are lost instead of opening
        // failing.
        database = Room.databaseBuilder(Utils.getApp(), DB.class, "dradelor.db").fallbackToDestructiveMigration().build();
    }

    /**
     * Reads the field at call time, so it returns the DAO of whichever database object ensureOpen
     * built last.
     */
    public RecordDao getRecordDao() {
        return database.recordDao();
    }

    /**
     * Opening happens here, so the first SingletonHolder access already builds dradelor.db.
     */
    public EsPackageDB() {
        ensureOpen();
    }


    public abstract static class DB extends RoomDatabase {
        public abstract RecordDao recordDao();
    }

}
