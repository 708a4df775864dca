/*
 * Data-access contract that EsPackageDB hands out: bulk AppRecord insert, lookups by package name,
 * and full listings.
 */
package dradelor.sdk.core.pm.db;

import java.util.List;

public interface RecordDao {
    void insertRecords(AppRecord... records);

    String getAppCodePathByPackage(String packageName);

    List getAllRecords();

    List getAllPackageNames();

    List<AppRecord> getAll();

    AppRecord get(String packageName);
}
